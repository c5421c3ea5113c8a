package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * A text box of a given size. With typing on, update() reveals the text two characters at a
 * time until isFinished(); otherwise the whole text shows at once. With wrapping on, lines are
 * broken to the box width.
 */
public class TextWindow {

    private final boolean typing;
    private float width;
    private float height;
    private boolean wrap;
    private int color;
    private int lineGap;
    private String text = "";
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
        text = s == null ? "" : s;
        shown = typing ? 0 : text.length();
        layout();
    }

    public void layout() {
        lines = split(Font.getDefault(), text, wrap ? width : 0);
    }

    public void update() {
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
        float ty = y;
        for (int i = 0; i < lines.length && left > 0; i++) {
            if (height > 0 && ty - y + f.getHeight() > height) {
                break;
            }
            String line = lines[i];
            g.drawString(line.length() > left ? line.substring(0, left) : line, x, ty);
            left -= line.length();
            ty += f.getHeight() + lineGap;
        }
    }

    public static void drawWrapped(Canvas2 g, String s, float x, float y, float w, float h, int color, int lineGap, int anchor) {
        Font f = g.getFont();
        String[] ls = split(f, s == null ? "" : s, w);
        float lineH = f.getHeight() + lineGap;
        float total = ls.length * lineH - lineGap;
        float top = y;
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
        for (int i = 0; i < ls.length; i++) {
            g.drawString(ls[i], lx, top + i * lineH, a);
        }
    }

    /** Splits at line breaks and, when width is above 0, wherever a line would overflow it. */
    private static String[] split(Font f, String s, float width) {
        ArrayList<String> out = new ArrayList<String>();
        for (String para : s.split("\n", -1)) {
            if (width <= 0) {
                out.add(para);
                continue;
            }
            int start = 0;
            for (int i = 1; i <= para.length(); i++) {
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
