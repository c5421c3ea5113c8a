/*
 * Throws one card to get a round under way, then suspends it from the menu's entry 5 through the
 * confirm (sub-form 1) and the save screen (14). It checks that the activity finishes with
 * settings[6] set to 1. A second game then resumes, and it must come back in startMode 3 with the
 * coins the bet left.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MenuSuspendTest {

    @Test
    public void aRoundSuspendedFromTheMenuResumesAfterTheMessageWithItsCoins() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
        table.toBetScreen();
        table.startRound();
        // A card thrown: the round is under way. The card it draws matches neither pile, so the round goes on.
        table.deal(0x00000, 0x10000, 0x00005, 0x20005, 0x30004, 0x10006);
        // The deck entry at deckIndex is the next card drawn, so overwriting it fixes what the
        // throw below draws.
        CardTable.ints("deck")[CardTable.get("deckIndex")] = 0x20008;
        table.drag(0);
        table.toTurn();
        game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        game.waitFor("the menu", () -> InGame.sub(13) != null);
        InGame.choose(game, 5);
        game.waitFor("the suspend confirm", () -> InGame.sub(1) != null);
        // LEFT moves the confirm's choice before SELECT accepts it, and that choice leads on to
        // the save screen.
        game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the save screen", () -> InGame.sub(14) != null);
        game.pause(300);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the end", () -> game.activity.isFinishing());
        assertEquals(1, GameMenuScreen.getInstance().saveData.settings[6]);
        game.close();

        GameHarness next = new GameHarness();
        try {
            next.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            // Clearing loadedData makes the resume depend on what the suspend wrote, not on data
            // still held in memory from the first game.
            GameMenuScreen.getInstance().loadedData = null;
            InGame.resume(next);
            assertEquals(3, GameMenuScreen.getInstance().startMode);
            assertEquals("the coins left after the bet", 49, CardTable.coins());
        } finally {
            next.close();
        }
    }
}
