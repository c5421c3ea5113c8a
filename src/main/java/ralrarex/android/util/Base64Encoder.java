/*
 * Thin static wrappers around java.util.Base64's basic encoder and decoder, with padding.
 */
package ralrarex.android.util;

import java.util.Base64;

public final class Base64Encoder {
    private Base64Encoder() {
    }

    public static String encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
