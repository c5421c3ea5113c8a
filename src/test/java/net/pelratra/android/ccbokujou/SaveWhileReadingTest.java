/*
 * Runs writeSaveSlot 300 times on a second thread while the test thread calls loadLocal 300 times.
 * Every load must return true, and the writer must finish without an exception. The writer's
 * exception comes back through a one-element array, because the lambda can only capture
 * effectively final variables.
 */
package net.pelratra.android.ccbokujou;

import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveWhileReadingTest {

    /** A save written on one thread (the frame thread's, the server client's) never shows half-written to a reader. */
    @Test
    public void theSaveReadsWholeWhileAnotherThreadWritesIt() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            final GameMenuScreen gms = GameMenuScreen.getInstance();
            final Exception[] failed = new Exception[1];
            Thread writer = new Thread(() -> {
                try {
                    for (int i = 0; i < 300; i++) {
                        gms.writeSaveSlot();
                    }
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            writer.start();
            for (int i = 0; i < 300; i++) {
                assertTrue("read " + i, gms.loadLocal());
            }
            // join comes before failed[0] is read, so whatever the writer stored is visible to
            // this thread.
            writer.join();
            assertTrue(String.valueOf(failed[0]), failed[0] == null);
        } finally {
            game.close();
        }
    }
}
