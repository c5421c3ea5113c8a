/*
 * Base class for the screens a GameCallback stacks: every hook returns a default that lets the
 * loop go on, so a subclass overrides only the steps it needs. Moves on the stack go through the
 * application's callback, with open handing a screen to showForm and close asking for this
 * screen's removal. setSoftKeys both shows the labels through Dialogs and keeps them here. The
 * stack code in this package sets initialized and shown.
 */
package ralrarex.android.screen;

import java.io.IOException;

import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.view.InputEvent;

/**
 * One screen on the GameCallback's stack. The loop calls init() once it is on top (again each
 * frame until it returns true), then update() every frame while it is on top; game.Sound draws
 * the top screen with render().
 */
public class Screen {

    /**
     * Fixed by the creator and never changed; getType hands it back so screens on the stack can be
     * told apart.
     */
    private final int type;
    boolean initialized;
    boolean shown;
    /** The soft-key labels this screen set last (null until it sets some). */
    String[] softKeys;

    public Screen(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** True from the push being asked for until the screen leaves the stack. */
    public boolean isShowing() {
        return shown;
    }

    /**
     * Returning false makes the loop call it again next frame, so setup can be spread over several
     * frames; the default finishes at once.
     */
    public boolean init() throws IOException {
        return true;
    }

    public boolean update() throws IOException, InterruptedException {
        return true;
    }

    public void render(Canvas2 c) throws Exception {
    }

    public boolean isReady() {
        return true;
    }

    /** Called when the screen leaves the stack. */
    public boolean onExit() {
        return true;
    }

    /** Called when another screen is pushed over this one. */
    public boolean onPause() {
        return true;
    }

    /** Called after onExit, to let go of what the screen holds. */
    public boolean release() {
        return true;
    }

    /** The value a touch control tagged option<<16 shows. */
    public int getOption(int tag, int param) {
        return 0;
    }

    /** A tap on a touch control tagged option<<16|value. */
    public void setOption(int tag, int value) {
    }

    /** A touch on one of the screen's areas; false when handled, true to let setOption run. */
    public boolean handleInput(InputEvent event) {
        return true;
    }

    public boolean open(Screen s) {
        // Returns whatever the callback's showForm reports.
        return callback().showForm(s);
    }

    public boolean close() {
        return callback().close(this);
    }

    /** Shows the labels and keeps them, so they come back when this screen is on top again. */
    public void setSoftKeys(String left, String right) {
        softKeys = new String[] {left, right};
        Dialogs.getInstance().setSoftKeys(left, right);
    }

    /**
     * Looked up on every call, so open and close need an IApplication instance to exist already.
     */
    private static GameCallback callback() {
        return IApplication.getInstance().getCallback();
    }
}
