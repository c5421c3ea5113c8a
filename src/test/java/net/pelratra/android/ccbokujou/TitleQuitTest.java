/*
 * Checks the title's soft keys: the left one starts an intent for GameConfig.portalUrl, and the
 * right one opens the quit confirm (sub form 18). いいえ returns to the title with the activity still
 * running. はい, the default choice, ends the app.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;
import ralrarex.app.config.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TitleQuitTest {

    @Test
    public void portalLinkAndQuitConfirmNoStaysYesEnds() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            game.key(KeyEvent.KEYCODE_SOFT_LEFT);
            assertEquals(GameConfig.portalUrl, InGame.nextIntent(game).getDataString());
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the quit confirm", () -> InGame.sub(18) != null);
            // RIGHT moves to the second choice, いいえ. Later, SELECT pressed on a freshly opened
            // confirm with no move takes はい and finishes the activity.
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.pause(500);
            assertTrue("いいえ returns to the title", GameHarness.top() instanceof TitleForm);
            assertFalse(game.activity.isFinishing());
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the quit confirm again", () -> InGame.sub(18) != null);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the end", () -> game.activity.isFinishing());
        } finally {
            game.close();
        }
    }
}
