/*
 * Stores a string's chars XOR-ed with a fixed char and undoes the XOR on every read, so each
 * getValue, matches or toString call builds a new plain String.
 */
package ralrarex.android.util;

/** A string kept masked in memory; getValue() and toString() give the plain text. */
public final class SafeString {
    private static final char MASK = 0x5A3C;
    private final char[] masked;

    public SafeString(String value) {
        masked = value.toCharArray();
        for (int i = 0; i < masked.length; i++) {
            // XOR is its own inverse, so applying MASK again in getValue restores each char.
            masked[i] ^= MASK;
        }
    }

    public static SafeString of(String value) {
        return new SafeString(value);
    }

    /** The plain text of s; "" for null. */
    public static String unwrap(SafeString s) {
        return s == null ? "" : s.getValue();
    }

    public String getValue() {
        char[] plain = new char[masked.length];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (char) (masked[i] ^ MASK);
        }
        return new String(plain);
    }

    public boolean matches(String value) {
        // Compares against a fresh plain copy; a null argument gives false.
        return getValue().equals(value);
    }

    @Override
    public String toString() {
        return getValue();
    }
}
