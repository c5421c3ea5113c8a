/*
 * Only passes its label to FormItem; Form shows items of this type as dialog buttons.
 */
package ralrarex.android.form;

/** A button; pressing it reports onAction(button, 1) to the form. */
public class Button extends FormItem {

    public Button(String label) {
        super(label);
    }
}
