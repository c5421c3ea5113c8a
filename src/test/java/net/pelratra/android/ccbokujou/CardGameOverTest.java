/*
 * Plays a round holding exactly one coin, so paying the bet empties the purse, then deals a hand
 * that neither matches the pile nor scores. With nothing won, the game opens the continue offer
 * (dialog 25). Tapping its second choice must leave the card view on top in mode 4, the game over
 * screen.
 */
package net.pelratra.android.ccbokujou;

import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The last coin bet and lost: the continue offer (type 25), then the game over screen. */
@RunWith(RobolectricTestRunner.class)
public class CardGameOverTest {

    @Test
    public void noCoinsLeftEndsTheGame() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            // Set before startRound, so the bet of 1 leaves 0, which the next assertion checks.
            GameMenuScreen.getInstance().loadedData.longValues[0] = 1;
            table.startRound();
            assertEquals(0, CardTable.coins());

            // Nothing matches the pile and the hand scores nothing: the round ends with no winnings.
            table.deal(0x00000, 0x10001, 0x10002, 0x20003, 0x30004, 0x20006);
            table.toDialog(25);
            table.tapSecondChoice();
            game.waitFor("the game over screen", () -> GameHarness.top() == CardTable.view() && CardTable.get("mode") == 4);
        } finally {
            game.close();
        }
    }
}
