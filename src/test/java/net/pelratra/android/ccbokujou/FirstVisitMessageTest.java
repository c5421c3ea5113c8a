/*
 * Presses SELECT from the title until the first-visit talk is on top, then checks the lines its
 * messageWindow laid out. That talk is SubForm 0, and its first message line starts with はじめまして.
 * The first line must be the greeting alone, and no line may keep a '<', so the markup in the text
 * breaks lines and is never drawn.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.SubForm;
import app.game.TitleForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstVisitMessageTest {

    /**
     * When another screen is on top this returns false without reading messageLines.
     */
    static boolean firstVisit() {
        SubForm talk = InGame.sub(0);
        return talk != null && ((String[]) InGame.field(talk, "messageLines"))[0].startsWith("はじめまして");
    }

    @Test
    public void theFirstVisitMessageBreaksItsLinesAtTheMarkupAndShowsNoneOfIt() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            // The loop stops after at most 30 presses, 300 ms apart; the waitFor after it fails
            // with a timeout if the message never came.
            for (int i = 0; i < 30 && !firstVisit(); i++) {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
                game.pause(300);
            }
            game.waitFor("the first-visit message", FirstVisitMessageTest::firstVisit);
            String[] lines = (String[]) InGame.field(InGame.field(GameHarness.top(), "messageWindow"), "lines");
            assertEquals("はじめまして!!", lines[0]);
            assertTrue(lines[1], lines[1].startsWith("このゲームは"));
            for (String line : lines) {
                assertFalse(line, line.contains("<"));
            }
        } finally {
            game.close();
        }
    }
}
