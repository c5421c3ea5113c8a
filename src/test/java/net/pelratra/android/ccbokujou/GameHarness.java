/*
 * Boots Main under Robolectric against a local server stub and gives the tests their clock.
 * waitFor and pause both sleep in 20 ms steps and idle the main looper between sleeps, so work the
 * game thread posts to the UI thread runs while a test waits. key sends a down and then an up
 * through the activity, with pauses between them. close quits the activity and clears the held
 * keys kept by Dialogs, so the next test starts with none.
 */
package net.pelratra.android.ccbokujou;

import android.os.Looper;

import app.game.GameLoop;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Dialogs;
import server.GameServerStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the real Main activity with its game thread and waits on the game, as the launcher does. */
final class GameHarness {

    final ActivityController<Main> controller;
    final Main activity;

    GameHarness() throws java.io.IOException {
        this(true);
    }

    /** Without the server, the setting points at a port where nothing answers. */
    GameHarness(boolean withServer) throws java.io.IOException {
        // The stub asks for port 0 and so gets a free port, and the setting is written before the
        // activity is built so the game reads it.
        System.setProperty("ccbokujou.server", "127.0.0.1:" + GameServerStub.start(0));
        if (!withServer) {
            GameServerStub.stop();
        }
        controller = Robolectric.buildActivity(Main.class).setup();
        activity = controller.get();
    }

    /** Runs the UI thread's queued work until the condition holds, failing after 20 s. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first sleep, so a condition already true returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; top screen: " + top());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling runs only what is queued on the main looper; the game's own thread runs on
            // during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Screen top() {
        return GameLoop.getInstance().getCurrent();
    }

    /** Presses and releases a key bit through the activity's key handling. */
    void key(int androidKeyCode) {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, androidKeyCode));
        // The 150 ms pauses give the game thread time to pick up the down before the up arrives,
        // and the up before the next key.
        pause(150);
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, androidKeyCode));
        pause(150);
    }

    void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Ends the game thread: the stack empties and the frame loop returns. */
    void close() {
        activity.quit();
        pause(200);
        // Dialogs is reached through getInstance, so keys still marked as held would otherwise
        // carry over into the next test.
        Dialogs.getInstance().clearKeys();
    }
}
