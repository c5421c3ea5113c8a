package net.pelratra.android.ccbokujou;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.game.GameLoop;
import app.game.SubForm;
import app.menu.GameMenuScreen;

import game.data.ScriptTable;
import game.data.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartnerClaimTest {

    /** Taps a point of the view, in its pixels. */
    static void tap(GameHarness game, int x, int y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
            ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(ev);
            ev.recycle();
            game.pause(150);
        }
    }

    static Stage install(GameHarness game, int tickets) {
        for (Stage stage : ScriptTable.getInstance().stages) {
            if (stage.isAvailable() && stage.cost.getValue() == tickets) {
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
                    assertEquals(stage.getPackageId(), stage == three || stage == two ? 0 : 1, stage.scale);
                }
            }
            int before = GameMenuScreen.getInstance().playerResources.getStamina();
            tap(game, 222, 280);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the claim", () -> InstallBonusTest.isSubForm(21));
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the ticket popup", () -> InstallBonusTest.isSubForm(22));
            assertEquals(before + 5, GameMenuScreen.getInstance().playerResources.getStamina());
            game.pause(800);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the list again", () -> InstallBonusTest.isSubForm(20));

            // the same day the claim box no longer opens the claim
            tap(game, 222, 280);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.pause(500);
            assertFalse(InstallBonusTest.isSubForm(21));
            assertEquals(before + 5, GameMenuScreen.getInstance().playerResources.getStamina());
        } finally {
            game.close();
        }
    }
}
