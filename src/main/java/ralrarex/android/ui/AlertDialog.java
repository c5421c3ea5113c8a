/*
 * Blocking native dialogs. The game thread asks, the UI thread builds and shows an Android dialog,
 * and the pressed button's listener hands its code back through this object's monitor. openCount
 * counts the show() calls still waiting, so isOpen() lets other code see that a dialog is up.
 */
package ralrarex.android.ui;

import android.content.DialogInterface;
import android.os.Looper;

/**
 * A native dialog shown on the UI thread. show() blocks the calling (game) thread until a
 * button is pressed and returns its code: type 0 OK gives 1; type 3 yes 4, no 8; type 4 yes 4,
 * no 8, cancel 2.
 */
public class AlertDialog {

    /**
     * Raised while a show() call waits and lowered in its finally, so it drops back whether show
     * returns normally or through an interrupt.
     */
    private static volatile int openCount;

    private final int type;
    private final String title;
    private String message = "";
    private int result;
    /**
     * Guarded by this object's monitor: the UI-thread listener sets it together with result and
     * notifies, and show() waits until it turns true.
     */
    private boolean answered;

    public AlertDialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public static boolean isOpen() {
        return openCount > 0;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int show() {
        final IApplication app = IApplication.getInstance();
        // On the main thread, waiting would block the very thread that must show the dialog and
        // run its listener. So it returns at once as if OK (type 0) or no had been chosen, and the
        // same answer applies when there is no application.
        if (app == null || Looper.myLooper() == Looper.getMainLooper()) {
            return type == 0 ? 1 : 8;
        }
        // Reset so the same object can be shown again.
        answered = false;
        openCount++;
        try {
            app.getHandler().post(new Runnable() {
                public void run() {
                    build(app).show();
                }
            });
            synchronized (this) {
                // The loop guards against spurious wakeups. If the listener answered before the
                // wait began, answered is already true and no wait happens.
                while (!answered) {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored above so callers can see it, and the default answer
            // is returned.
            return type == 0 ? 1 : 8;
        } finally {
            openCount--;
        }
        return result;
    }

    private android.app.AlertDialog build(IApplication app) {
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(app);
        b.setTitle(title);
        b.setMessage(message);
        // Not cancelable, so only a button can end the dialog and wake show().
        b.setCancelable(false);
        if (type == 0) {
            b.setPositiveButton("OK", answer(1));
        } else {
            b.setPositiveButton("はい", answer(4));
            b.setNegativeButton("いいえ", answer(8));
            if (type == 4) {
                b.setNeutralButton("キャンセル", answer(2));
            }
        }
        return b.create();
    }

    private DialogInterface.OnClickListener answer(final int code) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Locks the AlertDialog wrapper, not the native dialog, because that is the
                // monitor show() waits on.
                synchronized (AlertDialog.this) {
                    result = code;
                    answered = true;
                    AlertDialog.this.notifyAll();
                }
            }
        };
    }
}
