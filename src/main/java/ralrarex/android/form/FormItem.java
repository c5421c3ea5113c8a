/*
 * Base of the form widgets: one public text, which the constructor sets to an empty string when
 * given null.
 */
package ralrarex.android.form;

/**
 * One widget of a Form: its text is the label, the prompt or the edited text.
 */
public abstract class FormItem {

    public String text;

    protected FormItem(String text) {
        this.text = text == null ? "" : text;
    }
}
