/*
 * Plays one round using the three items counted in PlayerResources: slot 0 through the item picker
 * with keys, and slots 1 and 2 by touch on their boxes. Each use is checked in two ways: its count
 * drops by one, and its effect shows in the table's fields. The effects are the wild card 0x40000
 * reaching the hand or the pile, a changed hand, and previewCard being set.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;
import app.menu.GameMenuScreen;
import app.state.PlayerResources;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The three items in one round: the wild card, the card change and the next card. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    @Test
    public void eachItemDoesItsEffectInARound() throws Exception {
        GameHarness game = new GameHarness();
        try {
            CardTable table = new CardTable(game);
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            game.pause(1500);
            table.toBetScreen();
            table.startRound();
            PlayerResources items = GameMenuScreen.getInstance().playerResources;

            // The wild card through the item picker (its soft key), on the first item.
            int wild = items.getSlot(0);
            game.key(KeyEvent.KEYCODE_SOFT_LEFT);
            game.waitFor("the item picker", () -> CardTable.dialog() == 10);
            game.pause(500);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The count dropping by one is what marks the item as used.
            game.waitFor("the wild card used", () -> items.getSlot(0) == wild - 1);
            table.toTurn();
            // The SELECT that ends the banner may still be held on the turn and throw a card itself.
            if (CardTable.get("comboCount") == 0) {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            game.waitFor("a card thrown", () -> CardTable.get("comboCount") >= 1);
            table.toTurn();
            // The wild card may already have been played onto the pile, so either place counts.
            assertTrue("the thrown card's place got the wild card",
                    Arrays.stream(CardTable.ints("slots")).anyMatch(card -> card == 0x40000)
                            || CardTable.get("pileCard") == 0x40000);

            // The card change, by touch on its item box: the cards not kept are dealt anew.
            // The item boxes sit 64 below the board's top, which is centred in the game area's height.
            int boxes = (Dialogs.getDisplayHeight() - 240) / 2 + 64;
            int change = items.getSlot(1);
            // clone keeps the old hand, because slots is the live array the change rewrites.
            int[] hand = CardTable.ints("slots").clone();
            // y boxes + 18 falls inside the row of item boxes; x 61 is the card change's box and
            // 101 below is the next card's.
            table.tap(61, boxes + 18);
            assertEquals(change - 1, items.getSlot(1));
            table.toTurn();
            assertFalse(Arrays.equals(hand, CardTable.ints("slots")));

            // The next card: the card to come is shown.
            int next = items.getSlot(2);
            // -1 means no upcoming card is shown yet.
            assertEquals(-1, CardTable.get("previewCard"));
            table.tap(101, boxes + 18);
            assertEquals(next - 1, items.getSlot(2));
            assertNotEquals(-1, CardTable.get("previewCard"));
            assertEquals(5, items.streak);
        } finally {
            game.close();
        }
    }
}
