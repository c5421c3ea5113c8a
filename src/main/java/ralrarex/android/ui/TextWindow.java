/*
 * Converts marked-up text into plain text plus a parallel per-character colour array, splits it
 * into lines and paints those lines in coloured runs. setText strips the markup and resets the
 * reveal count, and layout re-splits whenever the size, wrap or text change. paint walks the
 * lines, spending the revealed-character budget and tracking each line's start index in the
 * stripped text so that colours stay aligned. drawWrapped does the same work in one call without
 * keeping state.
 */
package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * A text box of a given size. With typing on, update() reveals the text two characters at a
 * time until isFinished(); otherwise the whole text shows at once. With wrapping on, lines are
 * broken to the box width. The text's markup is never drawn: "<br>" breaks the line and
 * "<co=R,G,B>...</co>" draws its run in that colour, the rest in the window's text colour.
 */
public class TextWindow {

    private final boolean typing;
    private float width;
    private float height;
    private boolean wrap;
    private int color;
    private int lineGap;
    private String text = "";
    /**
     * One entry per stripped character: an RGB value, or -1 for the window's own colour.
     */
    private int[] colors = new int[0];
    /**
     * The number of stripped characters revealed so far; line breaks are included in the text it
     * counts against.
     */
    private int shown;
    private String[] lines = new String[0];

    public TextWindow(boolean typing) {
        this.typing = typing;
    }

    public void setSize(float w, float h) {
        width = w;
        height = h;
        layout();
    }

    public void enableWrap() {
        wrap = true;
        layout();
    }

    public void setTextColor(int rgb) {
        color = rgb;
    }

    public void setLineGap(int gap) {
        lineGap = gap;
    }

    public void setText(String s) {
        s = s == null ? "" : s;
        // Sized to the raw length, which is never shorter than the stripped text.
        colors = new int[s.length()];
        text = strip(s, colors);
        // A typing window starts empty; a plain one shows everything.
        shown = typing ? 0 : text.length();
        layout();
    }

    public void layout() {
        lines = split(Font.getDefault(), text, wrap ? width : 0);
    }

    public void update() {
        // Two characters per call, so 7 characters finish after four updates (2, 4, 6, 7).
        shown = Math.min(text.length(), shown + 2);
    }

    public boolean isFinished() {
        return shown >= text.length();
    }

    public void showAll() {
        shown = text.length();
    }

    public void paint(Canvas2 g, float x, float y) {
        g.setColor(color);
        Font f = g.getFont();
        int left = shown;
        int start = 0;
        float ty = y;
        // left is the remaining reveal budget, and the loop stops when it runs out or the lines
        // end.
        for (int i = 0; i < lines.length && left > 0; i++) {
            // Height 0 means no limit; otherwise the loop stops at the first line that would start
            // at or below the box's bottom.
            if (height > 0 && ty - y >= height) {
                break;
            }
            String line = lines[i];
            drawRuns(g, line.length() > left ? line.substring(0, left) : line, x, ty, colors, start);
            left -= line.length();
            // start skips the line's newline so the next line's colour lookup lines up; a wrapped
            // line has no newline, so start moves by its length only.
            start = lineEnd(text, start + line.length());
            ty += f.getHeight() + lineGap;
        }
    }

    public static void drawWrapped(Canvas2 g, String s, float x, float y, float w, float h, int color, int lineGap, int anchor) {
        Font f = g.getFont();
        s = s == null ? "" : s;
        int[] cs = new int[s.length()];
        s = strip(s, cs);
        String[] ls = split(f, s, w);
        float lineH = f.getHeight() + lineGap;
        // The total height leaves out the gap after the last line: 3 lines of 20 with gap 4 give
        // 68.
        float total = ls.length * lineH - lineGap;
        float top = y;
        // VCENTER in a 100-high box puts that 68-pixel block's top at y + 16.
        if ((anchor & Canvas2.VCENTER) != 0) {
            top = y + (h - total) / 2f;
        } else if ((anchor & Canvas2.BOTTOM) != 0) {
            top = y + h - total;
        }
        float lx = x;
        int a = 0;
        if ((anchor & Canvas2.HCENTER) != 0) {
            lx = x + w / 2f;
            a = Canvas2.HCENTER;
        } else if ((anchor & Canvas2.RIGHT) != 0) {
            lx = x + w;
            a = Canvas2.RIGHT;
        }
        g.setColor(color);
        for (int i = 0, start = 0; i < ls.length; start = lineEnd(s, start + ls[i].length()), i++) {
            float w0 = f.stringWidth(ls[i]);
            // Each line is placed by its own width, so a centred line starts at the middle minus
            // half its width.
            drawRuns(g, ls[i], a == Canvas2.HCENTER ? lx - w0 / 2f : a == Canvas2.RIGHT ? lx - w0 : lx, top + i * lineH, cs, start);
        }
    }

    /** Draws a line from left x, each run in its own colour (-1: the colour set before); line starts at text index start. */
    private static void drawRuns(Canvas2 g, String line, float x, float y, int[] colors, int start) {
        // Alpha is dropped here, and this base colour is restored after the runs.
        int base = g.getColor() & 0xffffff;
        Font f = g.getFont();
        for (int i = 0, j; i < line.length(); i = j) {
            // Extends j while the colour matches, so each drawString covers the longest run of one
            // colour.
            for (j = i + 1; j < line.length() && colors[start + j] == colors[start + i]; j++) {
            }
            // -1 marks uncoloured characters, which use the base colour.
            g.setColor(colors[start + i] < 0 ? base : colors[start + i]);
            g.drawString(line.substring(i, j), x, y);
            x += f.stringWidth(line.substring(i, j));
        }
        g.setColor(base);
    }

    /** Where the next line starts: past the line break that ends this one, if any. */
    private static int lineEnd(String text, int end) {
        // A wrap break has no '\n', so end is returned unchanged.
        return end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
    }

    /** The text as shown: "<br>" becomes a line break, "<co=R,G,B>" colours the run up to "</co>". */
    private static String strip(String s, int[] colors) {
        StringBuilder out = new StringBuilder();
        int color = -1;
        for (int i = 0; i < s.length(); i++) {
            // end is the next '>' from i, shared by all three tag checks.
            int end = s.indexOf('>', i);
            // A "<co=" with no '>' after it is copied as plain text; R, G and B are parsed as
            // base-10 ints.
            if (s.startsWith("<co=", i) && end > 0) {
                String[] c = s.substring(i + 4, end).split(",");
                color = Canvas2.rgb(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
                i = end;
            } else if (s.startsWith("</co>", i)) {
                color = -1;
                i = end;
            } else if (s.startsWith("<br>", i)) {
                // The break takes the current colour slot so that colour indices stay aligned with
                // the output.
                colors[out.length()] = color;
                out.append('\n');
                i = end;
            } else {
                // colors is indexed by output position, which never runs ahead of the input
                // position i.
                colors[out.length()] = color;
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    /** Splits at line breaks and, when width is above 0, wherever a line would overflow it. */
    private static String[] split(Font f, String s, float width) {
        ArrayList<String> out = new ArrayList<String>();
        // The -1 limit keeps empty trailing paragraphs, so text that ends in a break yields an
        // empty last line.
        for (String para : s.split("\n", -1)) {
            // A width of 0 or less keeps each paragraph as one line.
            if (width <= 0) {
                out.add(para);
                continue;
            }
            int start = 0;
            for (int i = 1; i <= para.length(); i++) {
                // Grows the line one character at a time, and when it overflows, the last
                // character starts the next line. A line always keeps at least one character, so
                // one glyph wider than the box still makes progress. Breaks can fall anywhere, not
                // only at spaces.
                if (f.stringWidth(para.substring(start, i)) > width && i - 1 > start) {
                    out.add(para.substring(start, i - 1));
                    start = i - 1;
                }
            }
            out.add(para.substring(start));
        }
        return out.toArray(new String[out.size()]);
    }
}
