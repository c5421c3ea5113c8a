/*
 * Walks the how-to-play screen, sub-form 17. SELECT advances a page in place, and LEFT wraps
 * backwards onto the last page, which holds the credits. The right soft key then steps back from
 * how-to to the menu (13), from the menu to the bet screen (9), and from the bet screen into the
 * menu again.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.SubForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuHowToTest {

    @Test
    public void howToPlayPagesToTheCreditsAndBackToTheMenu() throws Exception {
        GameHarness game = new GameHarness();
        try {
            InGame.toMenu(game);
            InGame.choose(game, 2);
            game.waitFor("how to play", () -> InGame.sub(17) != null);
            SubForm howTo = InGame.sub(17);
            int pages = GameMenuScreen.getInstance().howToPages.length;
            assertTrue("text pages and the credits", pages > 1);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // From page 0 a single SELECT gives page 1. The identity check below shows the same
            // form instance stays on top rather than a new one replacing it.
            assertEquals("SELECT turns the page and stays", 1, howTo.pageIndex);
            assertTrue(InGame.sub(17) == howTo);
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
            // From page 1 the first LEFT reaches page 0 and the second wraps to pages - 1. For
            // example, with 5 pages it lands on index 4.
            game.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("LEFT wraps to the credits page", pages - 1, howTo.pageIndex);
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the menu again", () -> InGame.sub(13) != null);
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the bet screen again", () -> InGame.sub(9) != null);
            game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            game.waitFor("the bet screen's menu key opens the menu again", () -> InGame.sub(13) != null);
        } finally {
            game.close();
        }
    }
}
