/*
 * Wraps one immutable int; the copy constructor takes another holder's value, and the no-argument
 * form holds 0.
 */
package ralrarex.android.util;

/** An int value holder. */
public final class Flags {
    private final int value;

    public Flags() {
        this(0);
    }

    public Flags(int value) {
        this.value = value;
    }

    public Flags(Flags other) {
        this(other.value);
    }

    public int value() {
        return value;
    }
}
