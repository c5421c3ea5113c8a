/*
 * A form item with editable text and two settings, inputMode and maxLength, both starting at 0.
 */
package ralrarex.android.form;

/** An editable text field. inputMode 0 is plain text; maxLength 0 means no limit. */
public class TextField extends FormItem {

    public int inputMode;
    public int maxLength;

    public TextField(String text) {
        super(text);
    }
}
