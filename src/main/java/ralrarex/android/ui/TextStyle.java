/*
 * Parses a comma spec into three ints, each 0 when absent, empty or non-numeric, and later derives
 * a font size from a base font.
 */
package ralrarex.android.ui;

/**
 * A text style from a spec "size,scale,gap": size is a pixel size (empty keeps the canvas
 * font), scale a signed percent change of that size ("+40" is 140%), gap extra pixels between
 * letters. Every field may be empty.
 */
public class TextStyle {

    private final int size;
    private final int scale;
    private final int gap;

    private TextStyle(int size, int scale, int gap) {
        this.size = size;
        this.scale = scale;
        this.gap = gap;
    }

    public static TextStyle of(String spec) {
        // The -1 limit keeps trailing empty fields, and a null spec parses like an empty one.
        String[] f = (spec == null ? "" : spec).split(",", -1);
        return new TextStyle(field(f, 0), field(f, 1), field(f, 2));
    }

    private static int field(String[] f, int i) {
        if (i >= f.length) {
            return 0;
        }
        String s = f[i].trim();
        // Only a leading + is stripped; Integer.parseInt handles a minus sign itself.
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        try {
            return s.length() == 0 ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    int getGap() {
        return gap;
    }

    Font fontFor(Font base) {
        int px = size > 0 ? size : base.getSize();
        // Integer arithmetic: base 20 with scale +40 gives 28, while scale -100 gives 0, which is
        // clamped to 1 below.
        px = px * (100 + scale) / 100;
        if (px == base.getSize()) {
            // Returns the same object when the size is unchanged instead of building a new Font.
            return base;
        }
        return new Font(Math.max(1, px));
    }
}
