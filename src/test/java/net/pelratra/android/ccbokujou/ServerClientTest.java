/*
 * Drives the real game under Robolectric through GameHarness against GameServerStub. It first
 * checks the counters that boot sends and that ads are off. It then slows every server reply so
 * the session's ConnectForm wait screen stays up long enough to be seen. Finally it presses SELECT
 * until that screen is gone and checks that the session started and that the cheat counter reached
 * both the global and the per-user tallies. waiting() looks through the whole GameLoop stack,
 * because other forms can sit on top of the ConnectForm.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.ads.Ads;
import app.billing.ConnectForm;
import app.game.CardBattleView;
import app.game.GameLoop;
import app.ads.session.SessionManager;
import app.game.TitleForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    /** Boot sends the boot counters; starting the game starts the session behind "通信中", which sends the cheat counter. */
    @Test
    public void countersReachTheServerAndTheSessionStartsBehindItsWaitScreen() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            assertEquals(Long.valueOf(1), GameServerStub.counters.get("first_boot"));
            assertEquals(Long.valueOf(1), GameServerStub.counters.get("boot"));
            assertFalse("equal versions turn the ads off", Ads.getInstance().isEnabled());
            // A 300 ms delay on every stub reply keeps the session start pending long enough for
            // waitFor to see the ConnectForm; with no delay the screen could open and close
            // between polls.
            GameServerStub.delay = 300;
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The day's item gift may open in the same frame, over the wait screen.
            game.waitFor("the wait screen", ServerClientTest::waiting);
            assertTrue(GameLoop.getInstance().getScreen(0) instanceof CardBattleView);
            // This gives at most 10 rounds of 300 ms, about 3 s. SELECT is pressed only when
            // something other than the ConnectForm is on top, such as the gift, so the wait screen
            // itself never receives the key.
            for (int i = 0; i < 10 && waiting(); i++) {
                if (!(GameHarness.top() instanceof ConnectForm)) {
                    game.key(KeyEvent.KEYCODE_DPAD_CENTER);
                }
                game.pause(300);
            }
            assertFalse("the wait screen closes", waiting());
            assertTrue(SessionManager.getInstance().isStarted());
            assertEquals(Long.valueOf(1), GameServerStub.counters.get("cheat"));
            assertEquals(Long.valueOf(1), GameServerStub.userCounters.get("cheat"));
            System.out.println("requests " + GameServerStub.requests);
        } finally {
            game.close();
        }
    }

    /**
     * Scans every stack position instead of only the top, since a gift form opened in the same
     * frame can cover the ConnectForm while it is still waiting.
     */
    static boolean waiting() {
        GameLoop loop = GameLoop.getInstance();
        for (int i = 0; i < loop.stackSize(); i++) {
            if (loop.getScreen(i) instanceof ConnectForm) {
                return true;
            }
        }
        return false;
    }
}
