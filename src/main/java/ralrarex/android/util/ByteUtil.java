/*
 * Hashes bytes with MD5 and renders each digest byte as two lower-case hex digits, giving a
 * 32-character string.
 */
package ralrarex.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ByteUtil {
    private ByteUtil() {
    }

    /** The MD5 digest of b as lower-case hex. */
    public static String digest(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(b);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                // Masking with 15 after the shift drops the sign extension from negative bytes.
                sb.append(Character.forDigit((d[i] >> 4) & 15, 16)).append(Character.forDigit(d[i] & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
