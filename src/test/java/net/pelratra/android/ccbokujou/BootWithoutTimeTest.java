/*
 * Boots the game with a harness built with false, which this test's name ties to having no server
 * time. The boot must stop at an error SubForm above the BootForm, still be off the title after a
 * further wait, and leave saveData.times[3] at -1.
 */
package net.pelratra.android.ccbokujou;

import app.game.BootForm;
import app.game.SubForm;
import app.game.TitleForm;
import app.game.GameLoop;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BootWithoutTimeTest {

    @Test
    public void firstBootWithoutServerStopsAtItsErrorMessage() throws Exception {
        GameHarness game = new GameHarness(false);
        try {
            game.waitFor("the error message", () -> GameHarness.top() instanceof SubForm);
            assertTrue(GameLoop.getInstance().getScreen(0) instanceof BootForm);
            game.pause(500);
            assertFalse(GameHarness.top() instanceof TitleForm);
            assertEquals(-1L, GameMenuScreen.getInstance().saveData.times[3]);
        } finally {
            game.close();
        }
    }
}
