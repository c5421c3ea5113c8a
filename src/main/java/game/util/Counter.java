/*
 * A mutable int box shared by reference, so every holder sees each change; add wraps on overflow
 * like plain int arithmetic.
 */
package game.util;

/**
 * A mutable int value.
 */
public final class Counter {

    private int value;

    public Counter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void add(int n) {
        value += n;
    }
}
