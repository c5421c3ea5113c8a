/*
 * Plays the standard double-up after a won round, writing the dealer's card and the player's four
 * cards into the table before each pick so the outcome is fixed. A won double-up doubles the
 * payout and adds one each to the saved record's attempt and success counts. A half double then
 * banks half in bonusScore and stakes the other half. That stake is lost, and only the banked half
 * reaches the coins.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** After a won round: the standard double-up won, then a half double lost; the banked half stays and the next round opens. */
@RunWith(RobolectricTestRunner.class)
public class DoubleUpTest {

    @Test
    public void standardDoubleUpAfterAWin() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            table.startRound();
            table.winAndEndRound();
            table.tapSecondChoice();
            game.waitFor("the double-up offer", () -> CardTable.dialog() == 11);
            assertEquals("the payout is the stake", 30, CardTable.get("betAmount"));

            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the game choice", () -> CardTable.dialog() == 12);
            // SELECT on the game choice takes its first row, the standard game.
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            pick(game, 0x00001, 0x0000C);
            table.confirmUntil("the offer again", () -> CardTable.dialog() == 11);
            assertEquals("a king beats a two: the payout doubles", 60, CardTable.get("betAmount"));
            // values[24] and values[25] are the record's attempt and success counts, each 1 after
            // a single won try.
            int[] record = GameMenuScreen.getInstance().loadedData.values;
            assertEquals("attempts", 1, record[24]);
            assertEquals("successes", 1, record[25]);

            // DOWN moves the offer's cursor from ダブルアップ to the half double.
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            pick(game, 0x00000, 0x0000C);
            assertEquals("half double banks half", 30, CardTable.get("bonusScore"));
            assertEquals("and stakes the other half", 30, CardTable.get("betAmount"));
            table.confirmUntil("the next round's bet", () -> CardTable.dialog() == 9);
            // 49 plus the banked 30 gives 79, because the staked 30 is gone.
            assertEquals("the ace beats the king: the stake is lost, the banked half paid", 49 + 30, CardTable.coins());
        } finally {
            game.close();
        }
    }

    /** In the standard game: the dealer's card and the player's four, then the player picks the selected card. */
    private static void pick(GameHarness game, int dealer, int player) {
        game.waitFor("the pick", () -> GameHarness.top() == CardTable.view() && CardTable.get("standardState") == 0x40005);
        ((int[][]) CardTable.raw("fieldCards"))[0][2] = dealer;
        int[] deck = CardTable.ints("deck");
        // Deck slots 1 to 4 all hold the player's card, so the pick shows it whichever card is
        // selected.
        for (int i = 1; i < 5; i++) {
            deck[i] = player;
        }
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }
}
