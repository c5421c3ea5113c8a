/*
 * Non-instantiable pair of static helpers: encode wraps the Base64 text of the bytes in a
 * SafeString, and decode turns Base64 text back into bytes.
 */
package game.util;

import ralrarex.android.util.Base64Encoder;
import ralrarex.android.util.SafeString;

/** The club app's payload encoding: Base64 text of the payload bytes. */
public final class Crypto {
	private Crypto() {
	}

	public static SafeString encode(byte[] data) {
		return new SafeString(Base64Encoder.encode(data));
	}

	public static byte[] decode(String text) {
		return Base64Encoder.decode(text);
	}
}
