/*
 * Starts Main fully under Robolectric, finds the MainView it sets as its content, and taps that
 * view with a down and an up at (50, 50). The tap must start the game's own Main activity in the
 * other package and finish this one, so the redirect screen does not stay behind.
 */
package com.braronia.dnasdw;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RedirectTest {

    @Test
    public void aTapOnMainViewStartsTheGameAndFinishes() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View view = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof MainView);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        // The shadow records the intent that startActivity was given, so the target class can be
        // checked without running that activity.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("net.pelratra.android.ccbokujou.Main", started.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
