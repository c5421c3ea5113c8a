/*
 * Walks the debug menu from top to bottom in one pass, pressing LEFT, RIGHT or SELECT on each row
 * and checking the value it changes. The cursor wraps: UP from row 0 lands on row 19, and the next
 * DOWN returns to 0. After that, each DOWN moves one row, so the row under test is the number of
 * DOWN presses so far. Coins step by 100 within 0 to 999999999, tickets by 10, and the rank and
 * the stage by 1. Rows 4 and 14 open windows 27 and 0, row 16 turns on the endless jingle, and
 * rows 17 and 18 choose the BGM and the SE.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.CardBattleView;
import app.game.MenuScreen;
import app.game.SubForm;
import app.game.TitleForm;
import app.menu.GameMenuScreen;
import app.state.PlayerResources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The debug menu's rows for the player's values, the display and sound settings and its windows. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuRowsTest {

    private GameHarness game;
    private MenuScreen menu;

    private int cursor() throws ReflectiveOperationException {
        // cursor is private to MenuScreen, so it is read by reflection on each call.
        Field f = MenuScreen.class.getDeclaredField("cursor");
        f.setAccessible(true);
        return f.getInt(menu);
    }

    private void key(int code) {
        game.key(code);
        // A 100 ms pause after each key lets the menu act before the next assertion.
        game.pause(100);
    }

    /** SELECT opens a window over the menu; SELECT closes it again. */
    private void window(int type) {
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("window " + type, () -> CardTable.dialog() == type);
        // SELECT is pressed on every poll until the menu is back on top, which closes the window.
        game.waitFor("the menu again", () -> {
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            return GameHarness.top() == menu;
        });
    }

    @Test
    public void theRowsChangeWhatTheirLabelsSay() throws Exception {
        game = new GameHarness();
        try {
            CardTable table = new CardTable(game);
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            game.pause(1500);
            table.toBetScreen();
            table.startRound();
            GameMenuScreen state = GameMenuScreen.getInstance();
            PlayerResources resources = state.playerResources;
            menu = new MenuScreen();
            GameHarness.top().open(menu);
            game.waitFor("the debug menu", () -> GameHarness.top() == menu);
            game.pause(300);

            key(KeyEvent.KEYCODE_DPAD_UP);
            assertEquals("up from the first row goes to the last", 19, cursor());
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals(0, cursor());

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            long coins = CardTable.coins();
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(coins + 100, CardTable.coins());
            // 999999950 + 100 would pass 999999999, so the result shows the upper limit.
            state.loadedData.longValues[0] = 999999950L;
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(999999999L, CardTable.coins());
            // 50 - 100 would be negative; the row stops at 0.
            state.loadedData.longValues[0] = 50L;
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(0L, CardTable.coins());

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            int tickets = resources.getStamina();
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(tickets + 10, resources.getStamina());
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(tickets, resources.getStamina());

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            int rank = resources.getEnergy();
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(rank + 1, resources.getEnergy());
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(rank, resources.getEnergy());

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            window(27);

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            int stage = CardTable.get("stageNumber");
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(stage + 1, CardTable.get("stageNumber"));
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals(stage, CardTable.get("stageNumber"));

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // RIGHT on row 6 moves frameIntervalIndex to the sparkleFrames entry holding 2.
            assertEquals(2, GameMenuScreen.sparkleFrames[state.frameIntervalIndex]);
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // RIGHT on row 7 and LEFT on row 8 each turn their setting to ON.
            assertEquals("ON", state.fpsText);
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertEquals("ON", state.placementAreaText);

            // One press for each of rows 9 to 14 leaves the cursor on row 14 for window 0.
            for (int row = 9; row <= 14; row++) {
                key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            window(0);

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            // Row 15 is passed over; SELECT acts on row 16.
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue("the endless jingle is on", CardBattleView.endlessJingle);

            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_LEFT);
            // LEFT on row 17 changes only the BGM name; musicId takes 7 at the SELECT that
            // follows.
            assertEquals("BGM 7", state.currentBgmName());
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(7, state.musicId);
            key(KeyEvent.KEYCODE_DPAD_DOWN);
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals("SE 1", state.currentSeName());
            // The walk ends on row 18, one row short of the last.
            assertEquals(18, cursor());
        } finally {
            game.close();
        }
    }
}
