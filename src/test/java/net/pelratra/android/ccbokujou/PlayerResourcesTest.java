/*
 * Checks PlayerResources against a clock fixed through ClockTime.setTime. It covers the 999 cap
 * and spending, the refill and weekly gates that open when the day changes, the daily gate that
 * needs a full 24 hours, and how a loaded timestamp is judged against the clock.
 */
package net.pelratra.android.ccbokujou;

import app.state.PlayerResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.util.ClockTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the tickets and the once-a-day gates, on the server clock. */
@RunWith(RobolectricTestRunner.class)
public class PlayerResourcesTest {

    /**
     * Builds a local time on one fixed calendar day with the seconds set to 0.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 10, hour, minute, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void ticketsStopAt999AndAreNotSpentWhenShort() {
        PlayerResources resources = new PlayerResources();
        // A new instance starts at 10. Adding 985 gives 995, and adding 10 more stops at 999
        // rather than reaching 1005.
        assertEquals(10, resources.getStamina());
        resources.addStamina(985);
        assertEquals(995, resources.getStamina());
        resources.addStamina(10);
        assertEquals(999, resources.getStamina());
        // Spending more than is held returns false and leaves the count unchanged. Spending
        // exactly all of it returns true and leaves 0.
        assertFalse(resources.spendStamina(1000));
        assertEquals(999, resources.getStamina());
        assertTrue(resources.spendStamina(999));
        assertEquals(0, resources.getStamina());
    }

    @Test
    public void theDailyGiftAndTheChallengeWaitForTheNextServerDay() {
        PlayerResources resources = new PlayerResources();
        // Both timestamps are taken at 23:50, so they count as today until the clock passes
        // midnight.
        ClockTime.setTime(at(23, 50));
        resources.setStaminaTimestamp(PlayerResources.now());
        resources.setWeeklyTimestamp(PlayerResources.now());
        assertFalse(resources.isStaminaRefillDue());
        assertFalse(resources.isWeeklyDue());
        // Ten minutes later it is the next day.
        ClockTime.setTime(at(23, 50) + 20 * 60000L);
        assertTrue(resources.isStaminaRefillDue());
        assertTrue(resources.isWeeklyDue());
    }

    @Test
    public void theRankUpWaitsAFull24Hours() {
        PlayerResources resources = new PlayerResources();
        ClockTime.setTime(at(23, 50));
        resources.setDailyTimestamp(PlayerResources.now());
        // One minute short of 24 hours, at 23:49 the next day, the daily gate is still shut even
        // though the day has changed. It opens at exactly 24 hours.
        ClockTime.setTime(at(23, 50) + 86400000L - 60000L);
        assertFalse(resources.isDailyReady());
        ClockTime.setTime(at(23, 50) + 86400000L);
        assertTrue(resources.isDailyReady());
    }

    @Test
    public void aStoredTimeAheadOfTheServerClockMakesTheGiftDue() throws Exception {
        PlayerResources resources = new PlayerResources();
        ClockTime.setTime(at(12, 0));
        resources.setStaminaTimestamp(at(11, 0));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The stamp goes through save and load, so the checks below run on a stored value.
        resources.save(saved);
        PlayerResources loaded = new PlayerResources();
        loaded.load(new ByteArrayInputStream(saved.toByteArray()));
        assertFalse("a time of the same day stays", loaded.isStaminaRefillDue());
        // The clock set back a day: the stored time is ahead of it.
        ClockTime.setTime(at(12, 0) - 86400000L);
        // Loading again after the clock moves back puts the 11:00 stamp a day ahead of the clock,
        // and the refill is then due.
        loaded.load(new ByteArrayInputStream(saved.toByteArray()));
        assertTrue(loaded.isStaminaRefillDue());
    }
}
