/*
 * Starts a round at the default bet of 1. For each hand in a table, it overwrites the five slots,
 * lets the game check them again, and reads the popup and the handWinnings counter. Cards are
 * written with the suit in the upper 16 bits and the rank in the lower, so 0x1000A is rank 10 of
 * suit 1. A scoring hand must show its name and payout in the ja locale and add its multiple. A
 * hand that scores nothing must leave the popup hidden and the counter unchanged.
 */
package net.pelratra.android.ccbokujou;


import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The five slots are scored as a poker hand after a deal: the payout message and the payout (stage 1, bet 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class CardHandsTest {

    @Test
    public void handRanksPayTheirMultiple() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            table.startRound();
            GameMenuScreen.Popup popup = GameMenuScreen.getInstance().popup;
            // The last row runs ranks 9 to 12 plus the ace (0) with suits mixed. That makes it a
            // plain straight paying 2, where the same ranks in one suit above are the royal flush
            // paying 30.
            int[][] hands = {
                {0x10000, 0x00001, 0x00002, 0x00003, 0x00004},
                {0x00000, 0x00001, 0x00003, 0x00004, 0x00005},
                {0x00000, 0x10000, 0x20000, 0x10001, 0x20001},
                {0x00000, 0x10000, 0x20000, 0x30000, 0x00005},
                {0x00008, 0x00009, 0x0000A, 0x0000B, 0x0000C},
                {0x00009, 0x0000A, 0x0000B, 0x0000C, 0x00000},
                {0x10009, 0x0000A, 0x0000B, 0x0000C, 0x00000},
            };
            String[] names = {"ストレート", "フラッシュ", "フルハウス", "フォーカード", "ストレートフラッシュ", "ロイヤルフラッシュ", "ストレート"};
            int[] pays = {2, 2, 3, 4, 8, 30, 2};
            for (int i = 0; i < hands.length; i++) {
                // Hiding the popup first means the title and text read after the deal can only
                // come from this hand.
                popup.hide();
                int before = CardTable.get("handWinnings");
                table.deal(-1, hands[i]);
                assertEquals(names[i], "達成:" + names[i] + "!", popup.title);
                assertEquals("+" + pays[i] + "枚", popup.text);
                assertEquals(names[i], before + pays[i], CardTable.get("handWinnings"));
                // toTurn confirms the scored-hand effect with SELECT, so the next deal starts from
                // the player's turn again.
                table.toTurn();
            }
            // Three of a kind, and a straight or a flush holding a wild card (suit 4), score nothing.
            int[][] none = {
                {0x00000, 0x10000, 0x20000, 0x00005, 0x10006},
                {0x40000, 0x00001, 0x00002, 0x00003, 0x00004},
                {0x40000, 0x00001, 0x00003, 0x00005, 0x00007},
            };
            for (int[] hand : none) {
                popup.hide();
                int before = CardTable.get("handWinnings");
                table.deal(-1, hand);
                table.toTurn();
                assertFalse(popup.visible);
                assertEquals(before, CardTable.get("handWinnings"));
            }
        } finally {
            game.close();
        }
    }
}
