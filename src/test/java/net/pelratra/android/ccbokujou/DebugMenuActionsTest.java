/*
 * Each action opens a new debug MenuScreen over the running round, moves down to a row with
 * DPAD_DOWN presses, presses SELECT and closes the menu before the card view is checked. Rows are
 * named by their index from the top. Row 10 toggles the preview of the deck's next card, 11 makes
 * every hand card throwable, 13 deals and scores a straight, 19 advances the stage, 12 ends the
 * game (mode 4), 9 starts a new one (mode 3), and 0 opens the double-up (mode 2). counts is the
 * loaded data's live values array, so index 17 can be read before and after the straight.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.MenuScreen;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The debug menu's rows that act on the running card game, opened over it as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuActionsTest {

    private GameHarness game;

    /** Opens the menu over the game, presses SELECT on the row and closes the menu again. */
    private void run(int row) {
        MenuScreen menu = new MenuScreen();
        GameHarness.top().open(menu);
        game.waitFor("the debug menu", () -> GameHarness.top() == menu);
        game.pause(300);
        // The row is counted from the cursor's starting place in a newly opened menu.
        for (int i = 0; i < row; i++) {
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The menu is closed from code; only its SELECT comes from a key.
        menu.close();
        game.waitFor("the menu to close", () -> GameHarness.top() != menu);
        game.pause(300);
    }

    @Test
    public void theRowsDriveTheRound() throws Exception {
        game = new GameHarness();
        try {
            CardTable table = new CardTable(game);
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            game.pause(1500);
            table.toBetScreen();
            table.startRound();
            int[] counts = GameMenuScreen.getInstance().loadedData.values;

            // The first press shows the preview; the second hides it again, back to -1.
            run(10);
            assertNotEquals("the deck's next card is shown", -1, CardTable.get("previewCard"));
            run(10);
            assertEquals(-1, CardTable.get("previewCard"));

            run(11);
            assertTrue("every hand card can be thrown",
                    Arrays.stream(CardTable.ints("handFlags")).allMatch(flag -> flag == 1));

            // Row 13 with its first hand, the straight: the hand is dealt and scored.
            int straights = counts[17];
            run(13);
            table.toTurn();
            assertEquals(straights + 1, counts[17]);

            int stage = CardTable.get("stageNumber");
            run(19);
            game.waitFor("the next stage", () -> {
                // SELECT is pressed on every poll, confirming the effects between the row's action
                // and the stage change.
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
                return CardTable.get("stageNumber") == stage + 1;
            });

            run(12);
            game.waitFor("the game-over screen", () -> CardTable.get("mode") == 4);
            run(9);
            game.waitFor("a new game", () -> CardTable.get("mode") == 3);
            // After a new game the bet screen must be reached and a round started again before row
            // 0 can act.
            table.toBetScreen();
            table.startRound();

            run(0);
            game.waitFor("the double-up", () -> CardTable.get("mode") == 2);
        } finally {
            game.close();
        }
    }
}
