/*
 * Changes rows of the settings form (sub-form 15) with the arrow keys and checks that each change
 * takes effect at once on the screen mode and on both sound volumes. It then closes the game,
 * overwrites the in-memory values, and starts a new game to check that the values come back from
 * the save. The first game is closed outside a try because it must be closed before the second is
 * opened. The second half asserts on the same gms reference.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.SoundPlayer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {

    @Test
    public void settingsApplyAtOnceAndStayAfterARestart() throws Exception {
        GameHarness game = new GameHarness();
        InGame.toMenu(game);
        GameMenuScreen gms = GameMenuScreen.getInstance();
        InGame.choose(game, 4);
        game.waitFor("the settings", () -> InGame.sub(15) != null);
        int quality = gms.saveData.settings[23];
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first row toggles settings[23] between 0 and 1, so 1 - quality is the expected
        // value. A value of 0 must coincide with the small-screen mode.
        assertEquals(1 - quality, gms.saveData.settings[23]);
        assertEquals(gms.saveData.settings[23] == 0, Dialogs.getInstance().isSmallScreen());
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // DOWN then LEFT changes the second row, and DOWN then RIGHT changes the third, leaving
        // settings[3] at 2 and settings[4] at 4. Each volume equals 51 times its setting: 2 × 51 =
        // 102 and 4 × 51 = 204.
        assertEquals(2, gms.saveData.settings[3]);
        assertEquals(4, gms.saveData.settings[4]);
        assertEquals(102, SoundPlayer.getInstance().getVolume(0));
        assertEquals(204, SoundPlayer.getInstance().getVolume(1));
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the menu again", () -> InGame.sub(13) != null);
        game.close();
        // Only the saved copy can bring them back.
        gms.saveData.settings[3] = 5;
        gms.saveData.settings[4] = 5;

        GameHarness next = new GameHarness();
        try {
            next.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            // The values are checked only after this pause following the title, giving the new
            // game time to load its save and apply the volumes.
            next.pause(300);
            assertEquals(2, gms.saveData.settings[3]);
            assertEquals(4, gms.saveData.settings[4]);
            assertEquals(102, SoundPlayer.getInstance().getVolume(0));
            assertEquals(204, SoundPlayer.getInstance().getVolume(1));
        } finally {
            next.close();
        }
    }
}
