/*
 * Puts three record values into the save, opens play records (sub-form 16) from the menu's entry
 * 3, and checks the form built its statValues from them. It then checks that the four pages wrap
 * in both directions.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.SubForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MenuRecordsTest {

    @Test
    public void playRecordsShowTheRecordsOnFourPages() throws Exception {
        GameHarness game = new GameHarness();
        try {
            InGame.toMenu(game);
            GameMenuScreen gms = GameMenuScreen.getInstance();
            // What played rounds leave in the records: best chain, games, straights.
            gms.saveData.settings[8] = 31;
            gms.saveData.settings[10] = 7;
            gms.loadedData.values[17] = 4;
            InGame.choose(game, 3);
            game.waitFor("play records", () -> InGame.sub(16) != null);
            SubForm records = InGame.sub(16);
            // Read reflectively through InGame.field. Element [0] of rows 0, 1 and 2 holds
            // settings[8], settings[10] and loadedData.values[17] respectively.
            long[][] values = (long[][]) InGame.field(records, "statValues");
            assertEquals(31L, values[0][0]);
            assertEquals(7L, values[1][0]);
            assertEquals(4L, values[2][0]);
            // Pages run from 0 to 3. LEFT from page 0 wraps to 3, and RIGHT from 3 wraps back to
            // 0.
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("LEFT wraps to the last page", 3, InGame.field(records, "statPage"));
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(0, InGame.field(records, "statPage"));
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the menu again", () -> InGame.sub(13) != null);
        } finally {
            game.close();
        }
    }
}
