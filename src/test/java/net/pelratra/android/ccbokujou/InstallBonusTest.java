/*
 * With the club app registered, SELECT on the menu's first row sends the bonus request. The test
 * reads the request back, answers it with a paid reply, and checks the popup, the stamina and the
 * saved claim. openMenu, reachBetScreen, isSubForm and installClubApp are shared with
 * InstallBonusRefusedTest. The request's payload is read with the same Crypto and DataIO calls the
 * reply is built with, so its fields come back in the order they were written.
 */
package net.pelratra.android.ccbokujou;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import app.game.SubForm;
import app.menu.GameMenuScreen;

import game.util.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.util.DataIO;

import static org.junit.Assert.fail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallBonusTest {

    /** From the title to the in-game menu (SubForm 13), as a player goes: start, close the popups, Menu. */
    static void openMenu(GameHarness game) {
        // The right soft key opens the menu only from the bet screen, so that screen is reached
        // first.
        reachBetScreen(game);
        game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        game.waitFor("the menu", () -> isSubForm(13));
    }

    static void reachBetScreen(GameHarness game) {
        game.waitFor("the title", () -> GameHarness.top() instanceof app.game.TitleForm);
        // SELECT every 800 ms walks through the daily gift and the messages; at the 40th try the
        // test fails and names the top screen.
        for (int i = 0; !isSubForm(9); i++) {
            if (i == 40) {
                fail("no bet screen; top screen: " + GameHarness.top());
            }
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.pause(800);
        }
    }

    static boolean isSubForm(int type) {
        return GameHarness.top() instanceof SubForm && ((SubForm) GameHarness.top()).screenType == type;
    }

    /** Makes the club app's bonus activity known to the package manager, as if it were installed. */
    static void installClubApp(GameHarness game) throws Exception {
        // Only the Main activity and its INSTALL_BONUS filter are added, which is enough for the
        // bonus request to resolve to it.
        ComponentName club = new ComponentName("net.pelratra.android.kairoclub", "net.pelratra.android.kairoclub.Main");
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(club);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(club,
                new IntentFilter("net.pelratra.android.INSTALL_BONUS"));
    }

    @Test
    public void paidBonusAddsTicketsAndSavesTheClaim() throws Exception {
        GameHarness game = new GameHarness();
        try {
            openMenu(game);
            installClubApp(game);
            int before = GameMenuScreen.getInstance().playerResources.getStamina();
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Intent[] started = new Intent[1];
            game.waitFor("the club app", () -> (started[0] = shadowOf(game.activity).getNextStartedActivity()) != null);
            assertEquals("net.pelratra.android.INSTALL_BONUS", started[0].getAction());
            assertEquals("net.pelratra.android.kairoclub", started[0].getComponent().getPackageName());
            // The request carries data version 100, and its payload holds 37 followed by the
            // game's own package name.
            assertEquals(100, started[0].getIntExtra("net.pelratra.android.InstallBonusDataVersion", 0));
            ByteArrayInputStream payload = new ByteArrayInputStream(
                    Crypto.decode(started[0].getStringExtra("net.pelratra.android.InstallBonusData")));
            assertEquals(37, DataIO.readInt(payload));
            assertEquals(game.activity.getPackageName(), DataIO.readString(payload));

            // The reply grants 7 at time 123456789 for entry 4.
            shadowOf(game.activity).receiveResult(started[0], Activity.RESULT_OK, InGame.bonusReply(7, 123456789L, 4));
            game.waitFor("the ticket popup", () -> isSubForm(22));
            // The popup keeps the granted amount in selectedIndex.
            assertEquals(7, ((SubForm) GameHarness.top()).selectedIndex);
            assertEquals(before + 7, GameMenuScreen.getInstance().playerResources.getStamina());

            // the claim history (time, first claim id, the entry) is in the saved client state
            ByteArrayOutputStream claim = new ByteArrayOutputStream();
            // Built with the same DataIO writers as the save, so the widths match: one byte, then
            // a long, an int, a short, an int and a long.
            claim.write(1);
            DataIO.writeLong(claim, 123456789L);
            DataIO.writeInt(claim, 0);
            DataIO.writeShort(claim, (short) 1);
            DataIO.writeInt(claim, 4);
            DataIO.writeLong(claim, 123456789L);
            // The record may sit anywhere in accountIds[0], so bytes around it do not matter.
            assertTrue(contains(GameMenuScreen.getInstance().saveData.accountIds[0], claim.toByteArray()));
        } finally {
            game.close();
        }
    }

    static boolean contains(byte[] data, byte[] part) {
        // Every start i with room for the whole part is tried. A part longer than data gives
        // false, and an empty part matches at i 0.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }
}
