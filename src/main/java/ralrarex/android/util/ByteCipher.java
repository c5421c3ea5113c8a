/*
 * A repeating-key XOR; applying it twice with the same key restores the data.
 */
package ralrarex.android.util;

public final class ByteCipher {
    private ByteCipher() {
    }

    /** XORs data in place with the repeating key. */
    public static void apply(byte[] data, byte[] key) {
        // An empty key leaves the data unchanged.
        if (key.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
    }
}
