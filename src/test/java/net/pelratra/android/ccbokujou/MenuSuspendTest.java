package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.CardBattleView;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MenuSuspendTest {

    @Test
    public void suspendSavesEndsAndTheNextStartResumes() throws Exception {
        GameHarness game = new GameHarness();
        InGame.toBetScreen(game);
        game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, GameMenuScreen.getInstance().loadedData.values[1]);
        // The phase the card game stores once a round has been played (a first bet screen resumes as a new game).
        GameMenuScreen.getInstance().loadedData.values[10] = 2;
        InGame.toMenu(game);
        InGame.choose(game, 5);
        game.waitFor("the suspend confirm", () -> InGame.sub(1) != null);
        game.key(KeyEvent.KEYCODE_DPAD_LEFT);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the save screen", () -> InGame.sub(14) != null);
        game.pause(300);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the end", () -> game.activity.isFinishing());
        assertEquals(1, GameMenuScreen.getInstance().saveData.settings[6]);
        game.close();

        GameHarness next = new GameHarness();
        try {
            next.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            GameMenuScreen.getInstance().loadedData = null;
            next.key(KeyEvent.KEYCODE_DPAD_CENTER);
            next.waitFor("the game", () -> GameMenuScreen.getInstance().loadedData != null);
            assertEquals(2, GameMenuScreen.getInstance().loadedData.values[1]);
        } finally {
            next.close();
        }
    }
}
