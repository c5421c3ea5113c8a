/*
 * Opens the ticket shop on the bet screen and buys the first ticket twice, first unpaid and then
 * paid. It then checks that a purchase past the 999 stamina cap and a sold-out item are both
 * refused. talkUntil presses SELECT through the shopkeeper's talk until a BillingForm in the
 * wanted mode is on top. openTicketShop builds on it and is reused by ShopRestoreTest.
 * InAppBillingService, GameMenuScreen and Ads are singletons shared across steps, so the paid flag
 * is reset in finally.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.billing.BillingForm;
import app.game.GameLoop;
import app.menu.GameMenuScreen;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShopPurchaseTest {

    /**
     * True only when the top screen is a BillingForm in the given mode. The labels in this file
     * use 5 for the shop choice, 2 for the ticket list, 3 for the purchase confirm and 4 for the
     * delivery report.
     */
    static boolean isShop(int mode) {
        return GameHarness.top() instanceof BillingForm && ((BillingForm) GameHarness.top()).mode == mode;
    }

    /** Presses SELECT through the shopkeeper's talk until the given shop screen is on top. */
    static void talkUntil(GameHarness game, String what, int mode) {
        // Gives a 20 s deadline. SELECT is sent only while InstallBonusTest.isSubForm(0) holds, so
        // the key is never given to the shop screen itself. The final waitFor fails with the label
        // if the deadline passes first.
        long end = System.currentTimeMillis() + 20000;
        while (!isShop(mode) && System.currentTimeMillis() < end) {
            if (InstallBonusTest.isSubForm(0)) {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            game.pause(300);
        }
        game.waitFor(what, () -> isShop(mode));
    }

    /** The shop as a caller opens it on the running game: the shop choice, then the ticket shop. */
    static BillingForm openTicketShop(GameHarness game) {
        // The shop choice is pushed straight onto the running game in mode 5. DOWN and then SELECT
        // pick its second entry, which leads to the ticket list in mode 2.
        InstallBonusTest.reachBetScreen(game);
        BillingForm choice = new BillingForm();
        choice.mode = 5;
        GameLoop.getInstance().showForm(choice);
        game.waitFor("the shop choice", () -> GameHarness.top() == choice);
        game.pause(300);
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        talkUntil(game, "the ticket shop", 2);
        BillingForm list = (BillingForm) GameHarness.top();
        // The list screen appears before its items are filled, so the prices are awaited
        // separately; callers may index items right away.
        game.waitFor("the prices", () -> list.items != null);
        return list;
    }

    @Test
    public void anUnpaidPurchaseDeliversNothingAndAPaidOneDeliversTheTickets() throws Exception {
        GameHarness game = new GameHarness();
        try {
            BillingForm list = openTicketShop(game);
            assertEquals(3, list.items.length);
            assertEquals("ticket_10", list.items[0].getId());
            assertEquals(InAppBillingService.getInstance().getPrice("ticket_10"), list.items[0].getPrice());
            int before = GameMenuScreen.getInstance().playerResources.getStamina();

            // With the store unpaid, the confirm (mode 3) returns to the list and no report (mode
            // 4) appears even after a second's wait. Stamina is unchanged.
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            talkUntil(game, "the purchase confirm", 3);
            game.pause(300);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the list after the unpaid purchase", () -> GameHarness.top() == list);
            game.pause(1000);
            assertFalse(isShop(4));
            assertEquals(before, GameMenuScreen.getInstance().playerResources.getStamina());

            // Once paid, the same SELECT reaches the mode 4 report for ticket_10. Closing it gives
            // 10 stamina, leaves no pending purchase in the store and records ticket_10 as
            // delivered in Ads.
            InAppBillingService.getInstance().setPaid(true);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the report", () -> isShop(4));
            assertEquals("ticket_10", ((BillingForm) GameHarness.top()).product.code);
            game.pause(3000);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the list after the delivery", () -> GameHarness.top() == list);
            assertEquals(before + 10, GameMenuScreen.getInstance().playerResources.getStamina());
            assertEquals(0, InAppBillingService.getInstance().getPurchases().length);
            assertTrue(app.ads.Ads.getInstance().delivered.contains("ticket_10"));

            // 10 more tickets would pass the 999 cap: refused, with the cap in the message
            GameMenuScreen.getInstance().playerResources.addStamina(990 - (before + 10));
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the refusal", () -> InstallBonusTest.isSubForm(0));
            String message = ShopRestoreTest.field(GameHarness.top(), "messageLines");
            assertTrue(message, message.contains("999") && !message.contains("<0>"));
            talkUntil(game, "the list after the refusal", 2);

            // an item the store reports sold out is refused before the cap is looked at
            list.items[1].setStatus(1);
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the sold-out talk", () -> InstallBonusTest.isSubForm(0));
            assertTrue(ShopRestoreTest.field(GameHarness.top(), "messageLines").contains("売り切れ"));
            talkUntil(game, "the list after the sold-out talk", 2);
            assertEquals(990, GameMenuScreen.getInstance().playerResources.getStamina());
        } finally {
            // The billing singleton outlives this test, so the paid flag is cleared even when an
            // assertion fails.
            InAppBillingService.getInstance().setPaid(false);
            game.close();
        }
    }
}
