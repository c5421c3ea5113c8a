/*
 * Presets comboCount one below a threshold, then deals a hand whose first card matches the pile by
 * suit and drags it, so the throw lands exactly on the count under test. The 15th card in a row
 * pays 1 per coin bet. The 52nd pays 100 and moves play to stage 2, with the count reset and a
 * fresh deck. On stage 2 the very first card already pays 110.
 */
package net.pelratra.android.ccbokujou;


import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Chain payouts by the number of cards in a row, and the next stage once all 52 cards are out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class CardStageTest {

    // The first two match the pile (ace of suit 0) by suit, so the round goes on; the pair keeps a deal from making a hand.
    static final int[] HAND = {0x00001, 0x00002, 0x20002, 0x30004, 0x10006};

    @Test
    public void chainsPayAndTheStageAdvances() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            table.startRound();
            GameMenuScreen.Popup popup = GameMenuScreen.getInstance().popup;

            // 14 plus the throw below makes 15.
            CardTable.set("comboCount", 14);
            table.deal(0x00000, HAND);
            table.drag(0);
            assertEquals(15, CardTable.get("comboCount"));
            assertEquals("15 in a row pays 1 a coin bet", 1, CardTable.get("chainWinnings"));
            assertEquals("達成:15枚連続つながる!", popup.title);
            assertEquals("+1枚", popup.text);
            table.toTurn();

            // 51 plus one throw reaches 52, every card of the deck.
            CardTable.set("comboCount", 51);
            table.deal(0x00000, HAND);
            table.drag(0);
            assertEquals("all 52 pay 100", 100, CardTable.get("chainWinnings"));
            table.toTurn();
            assertEquals("the next stage", 2, CardTable.get("stageNumber"));
            assertEquals(0, CardTable.get("comboCount"));
            // Five cards of the new deck are dealt to the hand, so the next draw comes from index
            // 5.
            assertEquals("a new deck is dealt", 5, CardTable.get("deckIndex"));

            // comboCount is 0 here, so this throw is the first card of stage 2.
            table.deal(0x00000, HAND);
            table.drag(0);
            assertEquals("on stage 2 one card pays 110", 110, CardTable.get("chainWinnings"));
        } finally {
            game.close();
        }
    }
}
