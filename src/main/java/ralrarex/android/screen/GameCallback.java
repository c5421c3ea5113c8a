/*
 * Owns the stack of screens, with the bottom at index 0 and the current screen on top, and runs
 * one frame at a time. showForm, changeForm and close only queue a request; applyPending carries
 * the queue out after the top screen has run, so the stack never changes during a screen's init or
 * update. The stack and the queue each have their own lock, so other threads can read the stack or
 * queue changes while a frame runs. After any change, the new top gets its soft keys and, if
 * needed, its init, and the scene is marked for layout.
 */
package ralrarex.android.screen;

import java.util.ArrayList;

import ralrarex.android.scene.Scene;
import ralrarex.android.service.ServerClient;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;

/**
 * The screen stack and the frame: runFrame() paces (tick), latches the keys, runs the top
 * screen, lets the server client look at the stack (checkCheat), applies the pushes,
 * replacements and closes queued during the frame, and draws the scene. Subclasses hook in
 * through the protected methods.
 */
public class GameCallback {

    private static final int PUSH = 0;
    private static final int CHANGE = 1;
    private static final int CLOSE = 2;

    private final ArrayList<Screen> stack = new ArrayList<Screen>();
    /**
     * Each entry is {kind, screen}; the screen is null for a close of the current top.
     */
    private final ArrayList<Object[]> pending = new ArrayList<Object[]>();
    /**
     * Both flags are volatile, so a value set outside the frame thread is seen by the next
     * runFrame.
     */
    private volatile boolean paused;
    private volatile boolean exitRequested;
    /** Set when a screen is pushed; the top screen dims what is under it once and clears it. */
    public boolean dimPending;

    protected GameCallback() {
    }

    public void startWith(Screen s) {
        synchronized (stack) {
            stack.add(s);
        }
        // Bypasses the queue: the screen is on the stack as soon as the synchronized block ends.
        s.shown = true;
        onPush(s);
        onScreenChange();
    }

    public void runFrame() {
        tick();
        Dialogs.getInstance().beginFrame(paused);
        // The request is consumed before asking, so a refused confirmation drops it until Back is
        // pressed again.
        if (exitRequested) {
            exitRequested = false;
            if (confirmExit()) {
                ralrarex.android.ui.IApplication.getInstance().quit();
                return;
            }
        }
        try {
            Screen top = getCurrent();
            if (top != null) {
                onStart();
                // A screen's first frame only runs init, and update starts on the next one; if
                // init returns false, it is tried again next frame.
                if (!top.initialized) {
                    top.initialized = top.init();
                } else if (top.isReady()) {
                    top.update();
                }
                onEnd();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ServerClient client = ServerClient.getInstance();
        // checkCheat runs under the stack lock, so no other thread changes the stack while the
        // client looks at it.
        synchronized (stack) {
            if (client != null && client.isStarted() && !stack.isEmpty()) {
                client.checkCheat();
            }
        }
        // Queued changes are applied after the screen has run and before drawing, so the frame
        // drawn already shows the new top.
        applyPending();
        Dialogs.getInstance().drawFrame();
    }

    private void applyPending() {
        boolean changed = false;
        // Screens pushed in one frame show in the order they were pushed: each goes under the
        // ones pushed before it in that run, so the first is on top. A close or change ends the run.
        int runBase = -1;
        while (true) {
            Object[] op;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    break;
                }
                op = pending.remove(0);
            }
            int kind = (Integer) op[0];
            Screen s = (Screen) op[1];
            Screen from = getCurrent();
            if (kind == PUSH) {
                synchronized (stack) {
                    // The first push of a run records the slot above the stack and pauses the
                    // covered screen once. With [A] and pushes B, C queued, B goes to index 1,
                    // then C is inserted at 1, giving [A, C, B] with B on top.
                    if (runBase < 0) {
                        runBase = stack.size();
                        if (from != null) {
                            from.onPause();
                        }
                    }
                    stack.add(runBase, s);
                }
                s.shown = true;
                dimPending = true;
                onPush(s);
            } else {
                runBase = -1;
                // A change removes the current top; a close removes the named screen or, when none
                // is named, the current top.
                Screen gone = kind == CHANGE ? from : (s == null ? from : s);
                // onSwitch with back = true fires only when a close removed something; closing a
                // screen that is not on the stack does nothing.
                if (gone != null && remove(gone) && kind == CLOSE) {
                    onSwitch(gone, getCurrent(), true);
                }
                // A change adds the new screen even when there was nothing to remove, in which
                // case onSwitch gets a null from.
                if (kind == CHANGE) {
                    synchronized (stack) {
                        stack.add(s);
                    }
                    s.shown = true;
                    onSwitch(gone, s, false);
                }
            }
            // Any queued request counts as a change, even a close that found nothing.
            changed = true;
        }
        if (changed) {
            Screen top = getCurrent();
            if (top != null) {
                // Soft keys are replaced only when the new top defines its own; otherwise the
                // previous ones stay.
                if (top.softKeys != null) {
                    Dialogs.getInstance().setSoftKeys(top.softKeys[0], top.softKeys[1]);
                }
                onScreenChange();
                // init runs here rather than on the next runFrame, so renderTop can draw the new
                // top in this frame; a false result is retried by runFrame.
                if (!top.initialized) {
                    try {
                        top.initialized = top.init();
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            Scene scene = Dialogs.getInstance().getScene();
            if (scene != null) {
                scene.setDirty(true);
            }
        }
    }

    private boolean remove(Screen s) {
        synchronized (stack) {
            if (!stack.remove(s)) {
                return false;
            }
        }
        // Resetting shown and initialized makes a screen that is pushed again run init anew;
        // onExit always comes before release.
        s.shown = false;
        s.initialized = false;
        s.onExit();
        s.release();
        return true;
    }

    private void queue(int kind, Screen s) {
        synchronized (pending) {
            pending.add(new Object[] {kind, s});
        }
    }

    /** Pushes a screen at the end of this frame. */
    public boolean showForm(Screen s) {
        // shown is set at once, before the queued push puts the screen on the stack.
        s.shown = true;
        queue(PUSH, s);
        return true;
    }

    /** Replaces the top screen at the end of this frame; on an empty stack it starts with it at once. */
    public boolean changeForm(Screen s) {
        // On an empty stack the screen is added at once and onPush is called, instead of the
        // onSwitch that a queued change would give.
        if (stackSize() == 0) {
            startWith(s);
            return true;
        }
        queue(CHANGE, s);
        return true;
    }

    /** Closes the top screen at the end of this frame. */
    public boolean close() {
        queue(CLOSE, null);
        return true;
    }

    boolean close(Screen s) {
        queue(CLOSE, s);
        return true;
    }

    /** Removes every screen at once (the app quits). */
    public void clear() {
        // The queue is emptied first, so requests made before the clear are discarded rather than
        // carried out later.
        synchronized (pending) {
            pending.clear();
        }
        Screen s;
        // Removes from the top down, so each screen's onExit and release run top first.
        while ((s = getCurrent()) != null) {
            remove(s);
        }
    }

    /** True while a push, replacement or close waits for the end of the frame. */
    public boolean hasPending() {
        synchronized (pending) {
            return !pending.isEmpty();
        }
    }

    public int stackSize() {
        synchronized (stack) {
            return stack.size();
        }
    }

    /** The i-th screen, 0 being the bottom; null past the ends. */
    public Screen getScreen(int i) {
        synchronized (stack) {
            return i >= 0 && i < stack.size() ? stack.get(i) : null;
        }
    }

    public int indexOf(Screen s) {
        synchronized (stack) {
            return stack.indexOf(s);
        }
    }

    public Screen getCurrent() {
        synchronized (stack) {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
    }

    public String describeScreen(int i) {
        return String.valueOf(getScreen(i));
    }

    /** Draws the top screen once it has been set up. */
    public void renderTop(Canvas2 g) throws Exception {
        Screen top = getCurrent();
        if (top != null && top.initialized) {
            top.render(g);
        }
    }

    /** Lays the scene out again on the next frame. */
    public boolean refresh() {
        Scene scene = Dialogs.getInstance().getScene();
        if (scene != null) {
            scene.setDirty(true);
        }
        return true;
    }

    /** Re-reads the display and lays everything out again (after a layout or setting change). */
    public void reloadAll() {
        Dialogs.refreshDisplay();
    }

    /** True while a native dialog is over the game. */
    public boolean isOverlayOpen() {
        return AlertDialog.isOpen();
    }

    /** While paused, key and touch input is dropped. */
    public void setPaused(boolean flag) {
        paused = flag;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Stops the running screens: the stack empties, so the frame loop ends unless a screen is
     * started. True if any ran.
     */
    public boolean stopScreens() {
        boolean running = stackSize() > 0;
        clear();
        return running;
    }

    /** Back was pressed: the next frame asks confirmExit() and quits on yes. */
    public void requestExit() {
        exitRequested = true;
    }

    /** The waiting indicator: a dark box with a running dot. */
    public static void drawWaiting(Canvas2 g) {
        // The step goes 0 to 3, moving every 200 ms; at 1000650 ms, 1000650 / 200 = 5003 and 5003
        // % 4 = 3, so the last dot is lit.
        int step = (int) (System.currentTimeMillis() / 200 % 4);
        g.setColor(Canvas2.rgb(0, 0, 0));
        g.fillRect(90, 110, 60, 20);
        for (int i = 0; i < 4; i++) {
            g.setColor(i == step ? Canvas2.rgb(255, 255, 255) : Canvas2.rgb(96, 96, 96));
            // The dots are 12 pixels apart, starting at x 99, and stay inside the box that spans x
            // 90 to 150.
            g.fillRect(99 + i * 12, 118, 6, 4);
        }
    }

    protected void tick() {
    }

    /**
     * onStart and onEnd bracket the top screen's init or update and run only when there is a
     * screen on the stack.
     */
    protected void onStart() {
    }

    protected void onEnd() {
    }

    /**
     * Called for each pushed screen and for the screen given to startWith; the return value is not
     * used here.
     */
    public boolean onPush(Screen s) {
        return true;
    }

    /**
     * back is true when a close uncovered the new top and false for a replacement; either side may
     * be null when the stack was empty.
     */
    public boolean onSwitch(Screen from, Screen to, boolean back) {
        return true;
    }

    protected void onScreenChange() {
    }

    public void reset() {
        // Only forgets a pending exit request; the stack and the pause state stay as they are.
        exitRequested = false;
    }

    protected boolean confirmExit() {
        // The default quits without asking.
        return true;
    }
}
