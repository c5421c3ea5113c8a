/*
 * Gives callers one static entry point to the time that ClockTime reports.
 */
package ralrarex.android.util;

public final class TimeUtil {
    private TimeUtil() {
    }

    /** The server time in ms, or -1 while it is unknown. */
    public static long now() {
        return ClockTime.getTime();
    }
}
