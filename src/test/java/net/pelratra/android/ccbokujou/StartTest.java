package net.pelratra.android.ccbokujou;

import android.graphics.Bitmap;

import app.game.BootForm;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bootDrawsItsScreenAndOpensTheTitle() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the boot screen", () -> GameHarness.top() instanceof BootForm);
            game.waitFor("a drawn frame", () -> Dialogs.getInstance().getFrame() != null);
            Bitmap frame = Dialogs.getInstance().getFrame().getBitmap();
            int first = frame.getPixel(0, 0);
            boolean varied = false;
            for (int y = 0; y < frame.getHeight() && !varied; y += 7) {
                for (int x = 0; x < frame.getWidth() && !varied; x += 7) {
                    varied = frame.getPixel(x, y) != first;
                }
            }
            assertTrue("the boot screen draws something", varied);
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            assertTrue("the server time is stored", GameMenuScreen.getInstance().saveData.times[3] > 0);
        } finally {
            game.close();
        }
    }
}
