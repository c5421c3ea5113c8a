/*
 * Stores the difference between a set time and the local clock, so later reads follow local time
 * from that point.
 */
package ralrarex.android.util;

/** The server-synced clock: -1 until a time is set, then the set time advanced by the local clock. */
public final class ClockTime {
    private static boolean known;
    private static long offset;

    private ClockTime() {
    }

    public static long getTime() {
        return known ? System.currentTimeMillis() + offset : -1L;
    }

    public static void setTime(long time) {
        offset = time - System.currentTimeMillis();
        known = true;
    }
}
