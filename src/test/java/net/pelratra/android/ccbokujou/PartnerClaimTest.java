/*
 * Checks the partner list, sub-form 20. After the packages of a 3-ticket and a 2-ticket stage are
 * installed in the package manager shadow, the list must mark exactly those two as installed. A
 * tap on the claim box must open the claim (21), then the ticket popup (22), and add 5 tickets. A
 * second tap on the same day must open nothing and pay nothing. Opening the menu and checking the
 * top sub-form are done through InstallBonusTest's helpers.
 */
package net.pelratra.android.ccbokujou;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.game.GameLoop;
import app.game.SubForm;
import app.menu.GameMenuScreen;

import game.Sound;
import game.data.ScriptTable;
import game.data.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartnerClaimTest {

    /** Taps the list's claim box (133,215 103x22 on the list, centred in the game area). */
    static void tapClaim(GameHarness game) {
        // The list is drawn on a 240-pixel square centred in the display, so its left edge sits at
        // (width - 240) / 2. The box centre is at 184 = 133 + 103 / 2 and 226 = 215 + 22 / 2.
        // Scale is a percentage applied on top of the area's offset. For example, with a width of
        // 480 and a scale of 200, x = area x + (120 + 184) × 2 = area x + 608.
        Sound area = Sound.getInstance();
        float x = area.getX() + ((Dialogs.getDisplayWidth() - 240) / 2 + 184) * area.getScale() / 100f;
        float y = area.getY() + ((Dialogs.getDisplayHeight() - 240) / 2 + 226) * area.getScale() / 100f;
        // DOWN and UP are sent as two separate events straight to the game view, with a 150 ms
        // pause after each.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
            ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(ev);
            ev.recycle();
            game.pause(150);
        }
    }

    /**
     * Installs the package of the first available stage whose dailyTickets value equals tickets,
     * and returns that stage, or null when none matches. The caller asserts non-null, so the
     * script table must offer both a 3-ticket and a 2-ticket stage.
     */
    static Stage install(GameHarness game, int tickets) {
        for (Stage stage : ScriptTable.getInstance().stages) {
            if (stage.isAvailable() && stage.dailyTickets.getValue() == tickets) {
                PackageInfo info = new PackageInfo();
                info.packageName = stage.getPackageId();
                shadowOf(game.activity.getPackageManager()).installPackage(info);
                return stage;
            }
        }
        return null;
    }

    @Test
    public void theListMarksInstalledGamesAndTheClaimPaysOnceADay() throws Exception {
        GameHarness game = new GameHarness();
        try {
            InstallBonusTest.openMenu(game);
            Stage three = install(game, 3);
            Stage two = install(game, 2);
            assertNotNull(three);
            assertNotNull(two);
            GameLoop.getInstance().showForm(new SubForm(20));
            game.waitFor("the partner list", () -> InstallBonusTest.isSubForm(20));
            game.pause(500);
            for (Stage stage : ScriptTable.getInstance().stages) {
                if (stage.isAvailable()) {
                    // installState must be 0 for the two installed stages and 1 for every other
                    // available one. Unavailable stages are not checked.
                    assertEquals(stage.getPackageId(), stage == three || stage == two ? 0 : 1, stage.installState);
                }
            }
            int before = GameMenuScreen.getInstance().playerResources.getStamina();
            tapClaim(game);
            game.waitFor("the claim", () -> InstallBonusTest.isSubForm(21));
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the ticket popup", () -> InstallBonusTest.isSubForm(22));
            // The 5 tickets are already paid by the time the popup shows, before it is closed.
            assertEquals(before + 5, GameMenuScreen.getInstance().playerResources.getStamina());
            // The popup stays up for 800 ms before SELECT closes it back to the list.
            game.pause(800);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the list again", () -> InstallBonusTest.isSubForm(20));

            // the same day the claim box no longer opens the claim
            tapClaim(game);
            game.pause(500);
            assertFalse(InstallBonusTest.isSubForm(21));
            assertEquals(before + 5, GameMenuScreen.getInstance().playerResources.getStamina());
        } finally {
            game.close();
        }
    }
}
