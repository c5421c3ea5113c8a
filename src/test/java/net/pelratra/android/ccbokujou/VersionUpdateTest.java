/*
 * Makes the server report version 116 so that boot stops at the update message. BootForm stays
 * under it and does not move on to the title. SELECT then opens the store page for this package
 * and ends the app, with ads left on.
 */
package net.pelratra.android.ccbokujou;

import android.content.Intent;
import android.view.KeyEvent;

import app.ads.Ads;
import app.game.BootForm;
import app.game.GameLoop;
import app.game.SubForm;
import app.game.TitleForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    /** A newer version on the server stops the boot at the update message, then opens the store page and ends the app. */
    @Test
    public void newerServerVersionShowsTheUpdateMessageAndOpensTheStore() throws Exception {
        // The support info in SupportSendTest reports ver=115, so 116 is one above it and counts
        // as newer.
        GameServerStub.version = 116;
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the update message", () -> GameHarness.top() instanceof SubForm);
            assertTrue(GameLoop.getInstance().getScreen(0) instanceof BootForm);
            // Half a second later the message is still on top, which shows the boot does not
            // continue behind it.
            game.pause(500);
            assertTrue("the boot waits for the message", GameHarness.top() instanceof SubForm);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            Intent[] store = new Intent[1];
            game.waitFor("the store page", () -> (store[0] = shadowOf(game.activity.getApplication()).getNextStartedActivity()) != null);
            // Only the part before the first ampersand is compared, so extra query parameters on
            // the store link do not affect the check.
            assertEquals("market://details?id=net.pelratra.android.ccbokujou", store[0].getDataString().split("&")[0]);
            assertTrue("the ads stay on", Ads.getInstance().isEnabled());
            game.waitFor("the app to end", () -> game.activity.isFinishing());
            assertFalse(GameLoop.getInstance().getScreen(0) instanceof TitleForm);
        } finally {
            game.close();
        }
    }
}
