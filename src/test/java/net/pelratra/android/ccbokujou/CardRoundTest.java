/*
 * Plays the opening of a round from the title. It checks the starting purse of 50, the bet of 1
 * being paid, and a random deal of five cards whose suits are all below 4, so there is no wild
 * card. It then forces a hand against a known pile and checks three things: which slots are
 * flagged throwable, that dragging a card that matches neither is refused, and that dragging a
 * matching card makes it the pile and counts a combo. Finally, RIGHT must skip to the only
 * throwable slot before SELECT throws it.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A round from the title's start: bet, deal, throws by key and by drag, a refused card. */
@RunWith(RobolectricTestRunner.class)
public class CardRoundTest {

    @Test
    public void roundFromTheTitle() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            assertEquals(50, CardTable.coins());
            table.startRound();
            assertEquals("the bet of 1 is paid", 49, CardTable.coins());
            assertEquals(1, CardTable.get("betAmount"));
            for (int card : CardTable.ints("slots")) {
                assertTrue("five hand cards are dealt", card >= 0 && (card >> 16) < 4);
            }

            // Pile: ace of suit 0. Rank match, suit match, then three that match neither.
            table.deal(0x00000, 0x10000, 0x00005, 0x20005, 0x30004, 0x10006);
            // A flag of 1 marks a throwable slot. Slot 0 (0x10000) shares rank 0 with the pile,
            // slot 1 (0x00005) shares suit 0, and slots 2 to 4 share neither.
            assertArrayEquals(new int[] {1, 1, 0, 0, 0}, CardTable.ints("handFlags"));
            table.drag(2);
            assertEquals("a card that matches neither stays in the hand", 0x20005, CardTable.ints("slots")[2]);
            assertEquals(0x00000, CardTable.get("pileCard"));

            // The deck is shuffled: the two cards the throws draw are set, the first matching neither pile, the
            // second the last pile (by rank), so the round goes on.
            int next = CardTable.get("deckIndex");
            CardTable.ints("deck")[next] = 0x20008;
            CardTable.ints("deck")[next + 1] = 0x30006;
            table.drag(0);
            table.toTurn();
            assertEquals("the dragged card is the pile card", 0x10000, CardTable.get("pileCard"));
            assertEquals(1, CardTable.get("comboCount"));

            // Only the last card matches the new pile (by suit): RIGHT skips to it, SELECT throws it.
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // After the first throw the pile is suit 1, rank 0. Slots 0 to 3 now hold 0x20008,
            // 0x00005, 0x20005 and 0x30004, none of which match, so RIGHT lands on slot 4.
            assertEquals(4, CardTable.get("currentSlot"));
            // startRound is used here only for its SELECT and the wait for the next turn; no new
            // bet screen is involved.
            table.startRound();
            assertEquals(0x10006, CardTable.get("pileCard"));
            assertEquals(2, CardTable.get("comboCount"));
        } finally {
            game.close();
        }
    }
}
