/*
 * Enters shop codes on the ticket list opened by ShopPurchaseTest.openTicketShop. It checks three
 * cases: a code with a refused character is rejected locally, a gift code held by GameServerStub
 * delivers each of its known products, and a used-up code shows the server's message. enterCode,
 * dialogSaying, find and field read the native dialogs and the private SubForm text through
 * Robolectric shadows and reflection. SupportReceiveTest and ShopPurchaseTest reuse field.
 */
package net.pelratra.android.ccbokujou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import app.billing.BillingForm;
import app.game.SubForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GameServerStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopRestoreTest {

    /** The shop code entry: the left soft key, then the code typed into the native dialog and 決定. */
    static void enterCode(GameHarness game, String code) {
        // The soft key opens a native AlertDialog. A one-element array is used because a lambda
        // cannot assign a local variable. The wait also needs the custom view, since the dialog
        // can be showing before its content is attached.
        game.key(KeyEvent.KEYCODE_SOFT_LEFT);
        AlertDialog[] dialog = new AlertDialog[1];
        game.waitFor("the code entry", () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing() && dialog[0].findViewById(android.R.id.custom) != null);
        EditText edit = find((android.view.ViewGroup) dialog[0].findViewById(android.R.id.custom));
        edit.setText(code);
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.pause(300);
    }

    /**
     * Matches the latest showing dialog whose message contains the text; a partial match is
     * enough. SupportSendTest.dialog instead requires an exact match.
     */
    static AlertDialog dialogSaying(GameHarness game, String text) {
        AlertDialog[] dialog = new AlertDialog[1];
        game.waitFor("a dialog saying " + text, () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && dialog[0].isShowing() && String.valueOf(shadowOf(dialog[0]).getMessage()).contains(text));
        return dialog[0];
    }

    /**
     * Depth-first search that returns the first EditText at any depth, or null if the tree holds
     * none. A nested group is searched again to return its result.
     */
    static EditText find(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View v = group.getChildAt(i);
            if (v instanceof EditText) {
                return (EditText) v;
            }
            if (v instanceof android.view.ViewGroup && find((android.view.ViewGroup) v) != null) {
                return find((android.view.ViewGroup) v);
            }
        }
        return null;
    }

    /**
     * Reads a private field declared on SubForm by reflection and throws if no field has that
     * name. String arrays are joined with tabs, so one contains() checks every message line at
     * once.
     */
    static String field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = SubForm.class.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(o);
        return v instanceof String[] ? String.join("\t", (String[]) v) : (String) v;
    }

    @Test
    public void aShopCodeRestoresItsProductsAndAnUnknownOneShowsTheServerMessage() throws Exception {
        GameHarness game = new GameHarness();
        try {
            BillingForm list = ShopPurchaseTest.openTicketShop(game);
            // a code with a character the entry refuses: the entry says so and asks again; 戻る restores nothing
            enterCode(game, "GI/FT");
            dialogSaying(game, "/ | < >").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialogSaying(game, "ｼｮｯﾌﾟｺｰﾄﾞ").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            game.pause(1000);
            assertEquals(list, GameHarness.top());

            // Of the three codes, only the two ticket products are reported. Sorting them in a
            // TreeSet makes the check independent of report order. Stamina rises by 10 + 55 = 65.
            GameServerStub.gifts.put("GIFT77", new String[] {"ticket_10", "ticket_55", "nothing"});
            int before = GameMenuScreen.getInstance().playerResources.getStamina();
            enterCode(game, "GIFT77");
            java.util.Set<String> reported = new java.util.TreeSet<String>();
            for (int i = 0; i < 2; i++) {
                game.waitFor("a report", () -> ShopPurchaseTest.isShop(4));
                reported.add(((BillingForm) GameHarness.top()).product.code);
                game.pause(3000);
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
                game.pause(300);
            }
            assertEquals("[ticket_10, ticket_55]", reported.toString());
            game.waitFor("the list again", () -> GameHarness.top() == list);
            assertEquals(before + 65, GameMenuScreen.getInstance().playerResources.getStamina());

            // the code was used up: the server answers NG 210 with its message
            enterCode(game, "GIFT77");
            game.waitFor("the server's message", () -> InstallBonusTest.isSubForm(1));
            String message = field(GameHarness.top(), "titleText");
            assertEquals(ralrarex.android.util.LocaleUtil.isJapanese() ? "このコードは使えません" : "This code cannot be used.",
                    message);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the list after the message", () -> GameHarness.top() == list);
            assertEquals(before + 65, GameMenuScreen.getInstance().playerResources.getStamina());
        } finally {
            game.close();
        }
    }
}
