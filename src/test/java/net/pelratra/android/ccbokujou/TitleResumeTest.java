/*
 * Writes a save holding a game suspended in its round, then resumes from the title through
 * InGame.resume. It checks that the round's phase and data come back and that the suspend flag in
 * the save data is cleared.
 */
package net.pelratra.android.ccbokujou;

import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TitleResumeTest {

    @Test
    public void aSuspendedRoundResumesAfterTheMessage() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            GameMenuScreen gms = GameMenuScreen.getInstance();
            // A save that holds a game suspended in its round (phase 3), as the menu's 中断する writes it.
            gms.loadedData = new GameMenuScreen.PlayData();
            // values[10] = 3 marks the round phase, and longValues[0] = 777 is a marker value.
            // loadedData is nulled after save(), so the 777 seen after resume can only come from
            // the saved data.
            gms.loadedData.values[10] = 3;
            gms.loadedData.longValues[0] = 777;
            gms.save();
            gms.loadedData = null;
            InGame.resume(game);
            assertEquals(3, gms.startMode);
            assertEquals(777L, gms.loadedData.longValues[0]);
            // After the suspended game is taken, settings[6] must read 0.
            assertEquals("the suspended game is taken", 0, gms.saveData.settings[6]);
        } finally {
            game.close();
        }
    }
}
