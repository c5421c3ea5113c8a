/*
 * Plays to a running round, empties item slots by using them up, and buys them back through the
 * item picker with keys, checking tickets (getStamina) and slot counts.
 * PlayerResources.DEFAULT_SLOTS supplies each item's ticket price. The second purchase is set up
 * one ticket short, so the shortage message must show and nothing may be spent or added.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;
import app.menu.GameMenuScreen;
import app.state.PlayerResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** An item used up is bought again with tickets from the item picker: three uses for its price. */
@RunWith(RobolectricTestRunner.class)
public class BuyItemTest {

    @Test
    public void anEmptyItemIsBoughtWithTicketsOrTheShortageShows() throws Exception {
        GameHarness game = new GameHarness();
        try {
            CardTable table = new CardTable(game);
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            game.pause(1500);
            table.toBetScreen();
            table.startRound();
            PlayerResources resources = GameMenuScreen.getInstance().playerResources;
            // Uses slot 0 until none remain, so the picker offers to buy it.
            while (resources.getSlot(0) > 0) {
                resources.useSlot(0);
            }
            int tickets = resources.getStamina();

            // The left soft key opens the picker (dialog 10); centre then opens the buy screen
            // (23) and confirms the purchase (24).
            game.key(KeyEvent.KEYCODE_SOFT_LEFT);
            game.waitFor("the item picker", () -> CardTable.dialog() == 10);
            game.pause(500);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the item's buy screen", () -> CardTable.dialog() == 23);
            game.pause(500);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the items added", () -> CardTable.dialog() == 24);
            // One purchase costs DEFAULT_SLOTS[0] tickets and refills the slot to 3.
            assertEquals(tickets - PlayerResources.DEFAULT_SLOTS[0], resources.getStamina());
            game.waitFor("the picker again", () -> {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
                return CardTable.dialog() == 10;
            });
            assertEquals(3, resources.getSlot(0));

            // Too few tickets for the card change.
            resources.spendStamina(resources.getStamina() - (PlayerResources.DEFAULT_SLOTS[1] - 1));
            // Tickets were cut to one fewer than the second item's price before its slot is
            // emptied.
            while (resources.getSlot(1) > 0) {
                resources.useSlot(1);
            }
            // Right moves the picker, still open from the first purchase, to the second item.
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the item's buy screen", () -> CardTable.dialog() == 23);
            game.pause(500);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the shortage message", () -> CardTable.dialog() == 1);
            // A refused purchase spends no tickets and adds no items.
            assertEquals(PlayerResources.DEFAULT_SLOTS[1] - 1, resources.getStamina());
            assertEquals(0, resources.getSlot(1));
        } finally {
            game.close();
        }
    }
}
