/*
 * Opens the high-score form from the menu's entry 1 and pages through its three records with the
 * arrow keys. It then returns to the menu with the right soft key.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.RankForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MenuHighScoreTest {

    @Test
    public void highScoresPageThroughTheThreeRecords() throws Exception {
        GameHarness game = new GameHarness();
        try {
            InGame.toMenu(game);
            // A best chain a round has set.
            GameMenuScreen.getInstance().saveData.settings[8] = 30;
            InGame.choose(game, 1);
            game.waitFor("the high scores", () -> GameHarness.top() instanceof RankForm);
            RankForm rank = (RankForm) GameHarness.top();
            // The form opens on the record that getHighScore maps to the best chain, so it returns
            // the 30 placed in settings[8].
            assertEquals(30L, GameMenuScreen.getInstance().getHighScore((Integer) InGame.field(rank, "selectedIndex")));
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("LEFT wraps to the coin record", 2, InGame.field(rank, "selectedIndex"));
            // Starting from 2, two RIGHT presses wrap past the end, 2 to 0 and then 0 to 1. The
            // records are therefore indexed 0 to 2.
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(1, InGame.field(rank, "selectedIndex"));
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            // Sub-form 13 is the menu. The wait ends only once it is shown again.
            game.waitFor("the menu again", () -> InGame.sub(13) != null);
        } finally {
            game.close();
        }
    }
}
