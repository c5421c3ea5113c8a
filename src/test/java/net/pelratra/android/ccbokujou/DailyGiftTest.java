/*
 * Starts the game three times in one test. Each start clears the static known flag of ClockTime
 * and the client's ready flag, so the boot asks the stub server for the time again, as a new
 * process would. The first start must show gift dialog 27 and add 5 to each of the three item
 * slots. After a round has begun, which saves the game, a second start on the same server day must
 * show no gift and keep the items. Moving the stub's clock one day ahead brings the gift back.
 * sawGift watches only 1.5 seconds after the card view is reached, so a later gift would count as
 * none.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.CardBattleView;
import app.game.GameLoop;
import app.game.SubForm;
import app.game.TitleForm;
import app.menu.GameMenuScreen;
import app.state.PlayerResources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.util.ClockTime;
import server.GameServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The daily item gift: +5 of each item once per server day, also across a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class DailyGiftTest {

    @Test
    public void theGiftComesOncePerServerDay() throws Exception {
        GameHarness first = startGame();
        assertEquals("the gift opens on the first game of the day", true, sawGift(first));
        int[] items = items();
        // A new player begins with the default slots, so the +5 below is measured from a known
        // base.
        assertArrayEquals("a new player's items", PlayerResources.DEFAULT_SLOTS, items);
        // The condition presses SELECT on each poll while the gift is still on top, and returns
        // true once it has gone.
        first.waitFor("the gift to close", () -> {
            if (!isGift(GameHarness.top())) {
                return true;
            }
            first.key(KeyEvent.KEYCODE_DPAD_CENTER);
            return false;
        });
        int[] after = items();
        for (int i = 0; i < 3; i++) {
            assertEquals("item " + i, items[i] + 5, after[i]);
        }
        // Through the first-game messages to the bet screen; the round's start saves the game.
        first.waitFor("the bet screen", () -> {
            if (GameHarness.top() instanceof SubForm && ((SubForm) GameHarness.top()).screenType == 9) {
                return true;
            }
            first.key(KeyEvent.KEYCODE_DPAD_CENTER);
            return false;
        });
        first.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // A stack of one screen marks the bet screen as closed and the round begun, which is when
        // the save happens.
        first.waitFor("the round", () -> GameLoop.getInstance().stackSize() == 1);
        first.pause(500);
        first.close();

        // A new process: the clock is unknown again until the boot asks the server.
        GameHarness game = startGame();
        assertFalse("no second gift on the same server day", sawGift(game));
        assertEquals(after[0], items()[0]);
        game.close();

        // 86400000 ms is one day, which moves the stub's time into the next server day.
        GameServerStub.timeOffset = 86400000L;
        game = startGame();
        assertEquals("the next server day brings the gift again", true, sawGift(game));
        game.close();
    }

    private static GameHarness startGame() throws Exception {
        Field known = ClockTime.class.getDeclaredField("known");
        known.setAccessible(true);
        // The field is static, so null is passed as the target.
        known.setBoolean(null, false);
        Field ready = ralrarex.android.service.ServerClient.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.setBoolean(save.SaveManager.getInstance(), false);
        GameHarness game = new GameHarness();
        game.waitFor("the title", () -> GameLoop.getInstance().getScreen(0) instanceof TitleForm);
        game.pause(1500);
        // A new game, or on a later start the suspended one after its notice.
        game.waitFor("the card game", () -> {
            if (GameLoop.getInstance().getScreen(0) instanceof CardBattleView) {
                return true;
            }
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            return false;
        });
        return game;
    }

    /** Watches the first second and a half of the card game for the gift screen. */
    private static boolean sawGift(GameHarness game) {
        // A wall-clock deadline, polled every 50 ms.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            if (isGift(GameHarness.top())) {
                return true;
            }
            game.pause(50);
        }
        return false;
    }

    private static boolean isGift(Object screen) {
        return screen instanceof SubForm && ((SubForm) screen).screenType == 27;
    }

    private static int[] items() {
        PlayerResources resources = GameMenuScreen.getInstance().playerResources;
        // A fresh array each call, so the earlier snapshot stays as it was for the comparison.
        return new int[] {resources.getSlot(0), resources.getSlot(1), resources.getSlot(2)};
    }
}
