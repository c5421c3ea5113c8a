/*
 * One static test: whether value shares any bit with mask.
 */
package ralrarex.android.util;

public final class BitUtil {
    private BitUtil() {
    }

    public static boolean isSet(int value, int mask) {
        return (value & mask) != 0;
    }
}
