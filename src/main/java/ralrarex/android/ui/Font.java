/*
 * Wraps an antialiased Paint at a fixed text size. Canvas2 draws with that Paint directly, copying
 * its colour onto it, and lays out lines with getHeight, getAscent and stringWidth. The default
 * font, size 12, is made once on first use and shared.
 */
package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font of one pixel size, measured with an Android Paint.
 */
public class Font {

    private static Font defaultFont;

    private final int size;
    final Paint paint;

    public Font(int size) {
        this.size = size;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTypeface(Typeface.DEFAULT);
        this.paint.setTextSize(size);
    }

    public static Font getDefault() {
        if (defaultFont == null) {
            defaultFont = new Font(12);
        }
        return defaultFont;
    }

    public int getSize() {
        return size;
    }

    public int getHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Ascent is negative, so an ascent of -11 and a descent of 3 give a height of 14.
        return fm.descent - fm.ascent;
    }

    int getAscent() {
        return -paint.getFontMetricsInt().ascent;
    }

    public int stringWidth(String s) {
        if (s == null) {
            return 0;
        }
        // Rounded up so a measured width never falls short of the drawn text by a fraction of a
        // pixel.
        return (int) Math.ceil(paint.measureText(s));
    }

    public int stringWidth(TextStyle style, String s) {
        if (s == null) {
            return 0;
        }
        Font f = style == null ? this : style.fontFor(this);
        int gap = style == null ? 0 : style.getGap();
        // Uses the same gap rule as Canvas2.paintText, so measured and drawn widths agree.
        return f.stringWidth(s) + gap * Math.max(0, s.length() - 1);
    }
}
