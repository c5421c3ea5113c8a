/*
 * Checks that the boot screen actually draws pixels, that boot ends on the title and that the
 * server time gets stored. A watcher thread is started before the harness because boot can finish
 * while the activity is still being set up. It copies the first frame drawn while a BootForm is on
 * top.
 */
package net.pelratra.android.ccbokujou;

import android.graphics.Bitmap;

import app.game.BootForm;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Dialogs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bootDrawsItsScreenAndOpensTheTitle() throws Exception {
        // Boot may end while the activity is still being set up, so its frame is caught as it is drawn.
        AtomicReference<Bitmap> bootFrame = new AtomicReference<Bitmap>();
        // Polls until a frame is caught. The bitmap is copied under the frame lock, so a draw in
        // progress cannot change it mid-copy. The thread is a daemon so it cannot keep the JVM
        // alive if no boot frame ever appears.
        Thread watcher = new Thread(() -> {
            while (bootFrame.get() == null) {
                Bitmap2 frame = Dialogs.getInstance().getFrame();
                if (GameHarness.top() instanceof BootForm && frame != null) {
                    synchronized (Dialogs.getInstance().getFrameLock()) {
                        bootFrame.set(frame.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
                    }
                }
                Thread.yield();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            Bitmap frame = bootFrame.get();
            assertNotNull("the boot screen was drawn", frame);
            int first = frame.getPixel(0, 0);
            boolean varied = false;
            // Samples every 7th pixel on both axes and stops at the first one that differs from
            // the top-left pixel. A frame of one flat colour fails the check.
            for (int y = 0; y < frame.getHeight() && !varied; y += 7) {
                for (int x = 0; x < frame.getWidth() && !varied; x += 7) {
                    varied = frame.getPixel(x, y) != first;
                }
            }
            assertTrue("the boot screen draws something", varied);
            // A positive times[3] shows that the server time from boot was written into the save
            // data.
            assertTrue("the server time is stored", GameMenuScreen.getInstance().saveData.times[3] > 0);
        } finally {
            game.close();
        }
    }
}
