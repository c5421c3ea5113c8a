/*
 * Runs the whole game in GameHarness and checks the banner strip from outside. Private
 * BannerPainter fields are read by reflection: bannerIndex tells which banner shows and
 * lastLoadTime when it loaded, and turn backdates lastLoadTime to force the next banner. The shop
 * is opened midway so that the same rotation is checked under a different top form, and the final
 * tap goes through the real view so the whole touch path down to the portal launch is covered.
 */
package net.pelratra.android.ccbokujou;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.banner.BannerPainter;
import app.billing.BillingForm;
import app.game.GameLoop;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;
import ralrarex.app.config.GameConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /** The strip under the game shows friend_banner first, then a different banner each turn; ad_off not while the shop is open; a tap opens the portal. */
    @Test
    public void stripTurnsItsBannersAndATapOpensThePortal() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            BannerPainter strip = BannerPainter.getInstance();
            Field index = BannerPainter.class.getDeclaredField("bannerIndex");
            Field loaded = BannerPainter.class.getDeclaredField("lastLoadTime");
            index.setAccessible(true);
            loaded.setAccessible(true);
            // lastLoadTime stays 0 until the first banner has loaded.
            game.waitFor("the first banner", () -> get(loaded, strip) != 0);
            assertEquals("friend_banner_00 comes first", 0L, get(index, strip));
            int y = strip.getY() + strip.getHeight() / 2;
            // The strip's middle row must lie on the drawing surface, or getPixel below would
            // fail.
            assertTrue(y < Dialogs.getInstance().getHeight());
            // An opaque black pixel at the strip's centre is taken to mean that nothing was drawn.
            assertNotEquals("the banner is drawn", 0xff000000, Dialogs.getInstance().getFrame().getBitmap().getPixel(strip.getWidth() / 2, y));

            boolean adOff = false;
            for (int i = 0; i < 40; i++) {
                // Index 1 is ad_off_banner; across 40 turns it must appear at least once.
                adOff |= turn(game, strip, index, loaded) == 1;
            }
            assertTrue("ad_off_banner is offered", adOff);
            BillingForm shop = new BillingForm();
            shop.mode = 5;
            // The shop is also made the menu screen's firstItem before it is shown.
            GameMenuScreen.getInstance().firstItem = shop;
            GameLoop.getInstance().showForm(shop);
            game.waitFor("the shop", () -> GameHarness.top() == shop);
            for (int i = 0; i < 25; i++) {
                assertNotEquals("no ad_off_banner in the shop", 1, turn(game, strip, index, loaded));
            }

            View view = ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0);
            touch(view, MotionEvent.ACTION_DOWN, y);
            game.pause(100);
            touch(view, MotionEvent.ACTION_UP, y);
            Intent[] portal = new Intent[1];
            // The one-slot array lets the lambda pass the started intent out of waitFor.
            game.waitFor("the portal", () -> (portal[0] = shadowOf(game.activity.getApplication()).getNextStartedActivity()) != null);
            assertEquals(GameConfig.portalUrl, portal[0].getDataString());
        } finally {
            game.close();
        }
    }

    /** Lets the shown banner age past its 20 s and returns the next one, never the same. */
    private static int turn(GameHarness game, BannerPainter strip, Field index, Field loaded) throws Exception {
        int before = (int) get(index, strip);
        // Setting the load time 20001 ms back makes the banner 1 ms older than 20 s, so the strip
        // should load the next one.
        loaded.setLong(strip, System.currentTimeMillis() - 20001L);
        // A load time within the last 20 s means the strip has loaded again.
        game.waitFor("the next banner", () -> System.currentTimeMillis() - get(loaded, strip) < 20000L);
        int after = (int) get(index, strip);
        assertNotEquals(before, after);
        return after;
    }

    private static long get(Field f, Object o) {
        try {
            // Going through Number lets one helper read the field whether it holds an int or a
            // long.
            return ((Number) f.get(o)).longValue();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static void touch(View view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, view.getWidth() / 2, y, 0);
        view.dispatchTouchEvent(ev);
        // The event came from obtain, so it goes back to the pool after dispatch.
        ev.recycle();
    }
}
