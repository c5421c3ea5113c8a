/*
 * A form item that only carries its text to show and adds nothing to FormItem.
 */
package ralrarex.android.form;

/** A line of text shown above the form's fields. */
public class Label extends FormItem {

    public Label(String text) {
        super(text);
    }
}
