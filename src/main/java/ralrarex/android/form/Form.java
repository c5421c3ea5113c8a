/*
 * update runs on the game thread, and the dialog is built and shown through the application's
 * Handler; the two sides share only the volatile showing and pressed fields. showing is set before
 * posting, so repeated update calls post only one dialog. A click copies the edited texts back,
 * stores the item in pressed and clears showing. The next update delivers onAction and returns,
 * and the call after that shows the dialog again. Items are read when the dialog is built, so
 * items added later appear only the next time it is shown.
 */
package ralrarex.android.form;

import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

/**
 * A panel of widgets shown as a native dialog: the labels are its message, the text fields its
 * edit boxes and the first three buttons its positive, negative and neutral buttons. The game
 * thread calls update() in a loop; it shows the dialog when it is not up and hands a pressed
 * button to onAction(button, 1) on the calling thread, after the edited texts are copied back.
 */
public class Form {

    public static final int BUTTON_PRESSED = 1;

    private final Vector<FormItem> items = new Vector<FormItem>();
    private volatile boolean showing;
    private volatile FormItem pressed;

    public void add(FormItem item) {
        items.addElement(item);
    }

    public void update() {
        // pressed is read once into a local, so the null check and the delivery see the same item
        // even if a click lands in between.
        FormItem item = pressed;
        if (item != null) {
            pressed = null;
            onAction(item, BUTTON_PRESSED);
            return;
        }
        if (!showing) {
            final IApplication app = IApplication.getInstance();
            if (app == null) {
                return;
            }
            // Set before posting, so update calls made while the dialog is still pending do not
            // post a second one.
            showing = true;
            app.getHandler().post(new Runnable() {
                public void run() {
                    build(app).show();
                }
            });
        }
    }

    /** Called on the thread that runs update() when a button is pressed (action 1). */
    public void onAction(FormItem item, int action) {
    }

    private android.app.AlertDialog build(IApplication app) {
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(app);
        // With cancel disabled the dialog closes only through a button, so a click is what always
        // clears showing.
        b.setCancelable(false);
        String message = "";
        final Vector<EditText> edits = new Vector<EditText>();
        final Vector<TextField> fields = new Vector<TextField>();
        LinearLayout layout = new LinearLayout(app);
        layout.setOrientation(LinearLayout.VERTICAL);
        int buttons = 0;
        for (int i = 0; i < items.size(); i++) {
            FormItem item = items.elementAt(i);
            if (item instanceof Label) {
                // Labels are joined into one message, separated by newlines, in the order they
                // were added.
                message = message.length() > 0 ? message + "\n" + item.text : item.text;
            } else if (item instanceof TextField) {
                TextField field = (TextField) item;
                EditText edit = new EditText(app);
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                // A maxLength of 0 or less means no length limit.
                if (field.maxLength > 0) {
                    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(field.maxLength) });
                }
                edit.setText(field.text);
                layout.addView(edit);
                edits.addElement(edit);
                fields.addElement(field);
            } else if (item instanceof Button) {
                // Buttons past the third still get a listener but no slot, so they never appear.
                DialogInterface.OnClickListener listener = press(item, edits, fields);
                if (buttons == 0) {
                    b.setPositiveButton(item.text, listener);
                } else if (buttons == 1) {
                    b.setNegativeButton(item.text, listener);
                } else if (buttons == 2) {
                    b.setNeutralButton(item.text, listener);
                }
                buttons++;
            }
        }
        b.setMessage(message);
        // The edit layout is attached only when there is at least one text field.
        if (edits.size() > 0) {
            b.setView(layout);
        }
        return b.create();
    }

    private DialogInterface.OnClickListener press(final FormItem item, final Vector<EditText> edits,
            final Vector<TextField> fields) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // edits and fields were filled in the same order, so index i pairs each EditText
                // with its TextField.
                for (int i = 0; i < edits.size(); i++) {
                    fields.elementAt(i).text = edits.elementAt(i).getText().toString();
                }
                // pressed is set before showing is cleared, so an update that runs in between
                // delivers the press and does not re-show the dialog.
                pressed = item;
                showing = false;
            }
        };
    }
}
