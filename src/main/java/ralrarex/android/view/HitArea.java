/*
 * Describes one touch area through public fields and a small builder: a static factory picks the
 * kind and preset, and flags, margin, link and bounds each set one field and return the same
 * object, so the calls can be chained.
 */
package ralrarex.android.view;

/**
 * How a touch area behaves: its kind, flags, the padding that widens it, a linked option tag
 * set on a tap before the area's own tag, the extra values of a scroll bar, and whether it
 * shows the press effect (plain ones do not).
 */
public class HitArea {

    public int kind;
    public int flags;
    public boolean slider;
    public boolean plain;
    /**
     * Stays -1 until link() is called.
     */
    public int link = -1;
    /**
     * Ordered left, top, right, bottom, as margin() sets it; all zero by default.
     */
    public int[] padding = new int[4];
    public int[] values;
    public int[] bounds;

    private HitArea(int kind) {
        this.kind = kind;
    }

    public static HitArea normal() {
        return new HitArea(0);
    }

    public static HitArea plain() {
        HitArea a = new HitArea(0);
        a.plain = true;
        return a;
    }

    public static HitArea create(int kind) {
        return new HitArea(kind);
    }

    /** A scroll bar: {count, page size, option tag}. */
    public static HitArea of(int[] values) {
        // Kind 12 marks the scroll bar; the array is kept by reference, so later changes the
        // caller makes to it show here.
        HitArea a = new HitArea(12);
        a.values = values;
        return a;
    }

    public static HitArea slider() {
        HitArea a = new HitArea(0);
        a.slider = true;
        return a;
    }

    public HitArea flags(int f) {
        flags = f;
        return this;
    }

    public HitArea margin(int left, int top, int right, int bottom) {
        // A new array replaces the old one, so an array taken earlier from padding keeps its old
        // values.
        padding = new int[] {left, top, right, bottom};
        return this;
    }

    public HitArea link(int tag) {
        link = tag;
        return this;
    }

    public HitArea bounds(int[] b) {
        bounds = b;
        return this;
    }
}
