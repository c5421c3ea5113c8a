/*
 * Without the club app, SELECT on the menu's first row opens the guide page as a VIEW intent, and
 * the menu comes back with working soft keys. With the app registered, the bonus intent goes out.
 * A RESULT_CANCELED answer then leaves the menu in place: no ticket popup (SubForm 22), no
 * InstallForm, and stamina as before.
 */
package net.pelratra.android.ccbokujou;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import app.billing.InstallForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallBonusRefusedTest {

    @Test
    public void withoutTheClubAppTheGuideOpensAndACancelAddsNothing() throws Exception {
        GameHarness game = new GameHarness();
        try {
            InstallBonusTest.openMenu(game);
            // Stamina is the value a bonus raises, read before any press so it can be compared at
            // the end.
            int before = GameMenuScreen.getInstance().playerResources.getStamina();
            // The menu opens with the cursor on チケット, the row that starts the bonus request.
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Intent[] started = new Intent[1];
            game.waitFor("the guide", () -> (started[0] = shadowOf(game.activity).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals(ralrarex.android.service.AppLauncher.guideUrl, started[0].getDataString());
            game.waitFor("the menu again", () -> InstallBonusTest.isSubForm(13));
            // the menu's own soft keys are back: Back leaves it, Menu opens it again
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the bet screen", () -> InstallBonusTest.isSubForm(9));
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the menu", () -> InstallBonusTest.isSubForm(13));

            InstallBonusTest.installClubApp(game);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the club app", () -> (started[0] = shadowOf(game.activity).getNextStartedActivity()) != null);
            assertEquals("net.pelratra.android.INSTALL_BONUS", started[0].getAction());
            // receiveResult delivers the cancel to the activity as the result for that very
            // intent.
            shadowOf(game.activity).receiveResult(started[0], Activity.RESULT_CANCELED, new Intent());
            game.waitFor("the menu after the cancel", () -> InstallBonusTest.isSubForm(13));
            // The pause gives any popup that would open late time to appear before the checks that
            // it did not.
            game.pause(500);
            assertFalse(InstallBonusTest.isSubForm(22));
            assertFalse(GameHarness.top() instanceof InstallForm);
            assertEquals(before, GameMenuScreen.getInstance().playerResources.getStamina());
        } finally {
            game.close();
        }
    }
}
