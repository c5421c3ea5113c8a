/*
 * Keeps its own drawing state and pushes it into two Paints: paint for shapes and text, imagePaint
 * for bitmaps. Every setter that changes colour, blend or tint calls applyPaint so that both stay
 * in step. Coordinates are offset by originX and originY before they reach the native canvas.
 * Clips use the canvas save stack, with clipSave holding the count to restore. pushState and
 * popState stack these fields as int arrays, so nested drawing can change them and put them back.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Drawing surface in the style of a J2ME Graphics over an Android Canvas: one current colour,
 * a movable origin, a clip, a blend mode (0 normal, 1 alpha a over 255-a, 2 additive) and an
 * additive tint for images. Anchors, as the game's code passes them: 1 LEFT, 2 HCENTER, 4 RIGHT,
 * 16 TOP, 32 VCENTER, 64 BOTTOM; 0 is TOP|LEFT.
 */
public class Canvas2 {

    public static final int LEFT = 1;
    public static final int HCENTER = 2;
    public static final int RIGHT = 4;
    public static final int TOP = 16;
    public static final int VCENTER = 32;
    public static final int BOTTOM = 64;

    private Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    /**
     * Always opaque: setColor ORs in 0xff000000, and getColor strips the alpha off again.
     * Transparency comes from the blend alpha instead.
     */
    private int color = 0xff000000;
    private int originX;
    private int originY;
    private int blendMode;
    private int blendA = 255;
    private int blendB;
    /**
     * -1 means no tint. rgb() never returns a negative value because its top byte is 0, so every
     * real colour, black included, is told apart from -1.
     */
    private int addColor = -1;
    private Font font = Font.getDefault();
    /**
     * Save count returned by canvas.save() for the current clip, or -1 when no clip is set.
     */
    private int clipSave = -1;
    private float lineWidth = 1;
    private final ArrayList<int[]> states = new ArrayList<int[]>();

    public Canvas2(Canvas canvas) {
        this.canvas = canvas;
        paint.setAntiAlias(false);
        applyPaint();
    }

    public Canvas2(Bitmap bitmap) {
        this(new Canvas(bitmap));
    }

    public static int rgb(int r, int g, int b) {
        // Each channel is masked to 8 bits, so rgb(256, 0, 0) gives 0 and rgb(-1, 0, 0) gives
        // 0xff0000.
        return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    public Canvas getNativeCanvas() {
        return canvas;
    }

    public void dispose() {
        canvas = null;
    }

    public void setColor(int rgb) {
        color = 0xff000000 | rgb;
        applyPaint();
    }

    public void setColorRgb(int r, int g, int b) {
        setColor(rgb(r, g, b));
    }

    public void resetColor() {
        setColor(0);
    }

    public int getColor() {
        return color & 0xffffff;
    }

    public void setBlend(int mode, int a, int b) {
        blendMode = mode;
        blendA = a;
        blendB = b;
        applyPaint();
    }

    public void resetBlend() {
        setBlend(0, 255, 0);
    }

    public int getBlendMode() {
        // Packs mode, a and b into one int for setBlendMode to unpack. Mode 1 with a 128 and b 127
        // gives 0x1807f. Values of a or b above 255 lose their high bits here.
        return (blendMode << 16) | ((blendA & 0xff) << 8) | (blendB & 0xff);
    }

    public void setBlendMode(int packed) {
        setBlend(packed >> 16, (packed >> 8) & 0xff, packed & 0xff);
    }

    public void setAddColor(int r, int g, int b) {
        addColor = rgb(r, g, b);
        applyPaint();
    }

    public void clearAddColor() {
        addColor = -1;
        applyPaint();
    }

    private void applyPaint() {
        // Mode 0 ignores blendA and draws fully opaque. The other modes clamp blendA to 0..255
        // before it becomes the Paint alpha.
        int alpha = blendMode == 0 ? 255 : Math.max(0, Math.min(255, blendA));
        // Mode 2 draws with PorterDuff ADD; every other mode uses the default source-over.
        PorterDuffXfermode mode = blendMode == 2 ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null;
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setXfermode(mode);
        imagePaint.setAlpha(alpha);
        imagePaint.setXfermode(mode);
        // LightingColorFilter with multiplier 0xffffff keeps each pixel's colour and adds the tint
        // per channel, clamped at 255.
        imagePaint.setColorFilter(addColor < 0 ? null : new LightingColorFilter(0xffffff, addColor));
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        font = f == null ? Font.getDefault() : f;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void resetTranslate() {
        originX = 0;
        originY = 0;
    }

    public void setClip(float x, float y, float w, float h) {
        // A new clip replaces the old one: the previous save is restored first, or else the clips
        // would intersect and save levels would pile up.
        resetClip();
        clipSave = canvas.save();
        canvas.clipRect(originX + x, originY + y, originX + x + w, originY + y + h);
    }

    public void resetClip() {
        if (clipSave >= 0) {
            canvas.restoreToCount(clipSave);
            clipSave = -1;
        }
    }

    /**
     * Limits drawing to the area (a new one replaces the last) without moving the origin: the
     * game redraws a part of its background by drawing the whole picture at (0, 0) inside it.
     */
    public void setViewport(float x, float y, float w, float h) {
        setClip(x, y, w, h);
    }

    public void resetViewport() {
        resetClip();
    }

    /**
     * Saves origin, colour, blend, tint and clip until popState; the flag also saves the
     * native canvas state (any scaling or clipping done on it).
     */
    public void pushState(boolean saveCanvas, int x, int y) {
        // Index layout matches popState's reads: 0-1 origin, 2 colour, 3-5 blend, 6 tint, 7 clip
        // save count, 8 canvas save count or -1. The font and line width are not saved.
        states.add(new int[] {originX, originY, color, blendMode, blendA, blendB, addColor, clipSave,
                saveCanvas ? canvas.save() : -1});
        // The saved clip stays in force for the pushed level. Clearing clipSave stops a resetClip
        // inside that level from restoring past the push.
        clipSave = -1;
    }

    public void popState() {
        if (states.isEmpty()) {
            return;
        }
        // Drops any clip set since the push before the saved clip count comes back.
        resetClip();
        int[] s = states.remove(states.size() - 1);
        originX = s[0];
        originY = s[1];
        color = s[2];
        blendMode = s[3];
        blendA = s[4];
        blendB = s[5];
        addColor = s[6];
        clipSave = s[7];
        // restoreToCount also undoes any native saves made after the push, its own included.
        if (s[8] >= 0) {
            canvas.restoreToCount(s[8]);
        }
        applyPaint();
    }

    public void clear() {
        // CLEAR makes every pixel transparent. clear(r, g, b) instead fills opaque and also leaves
        // the current colour set to that value.
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
    }

    public void clear(int r, int g, int b) {
        setColorRgb(r, g, b);
        canvas.drawColor(0xff000000 | rgb(r, g, b));
    }

    public void fillRect(float x, float y, float w, float h) {
        // A zero or negative size draws nothing, which drawRect relies on for its thin sides.
        if (w <= 0 || h <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(originX + x, originY + y, originX + x + w, originY + y + h, paint);
    }

    /** Outline covering w+1 by h+1 pixels, as J2ME's Graphics.drawRect draws it. */
    public void drawRect(float x, float y, float w, float h) {
        // drawRect(0, 0, 10, 5) fills row 0 and row 5 from x 0 to 10, and the columns at x 0 and x
        // 10 from y 1 to 4: 11 by 6 pixels with none drawn twice. When h is 0 or 1 the side calls
        // have no height and are skipped.
        if (w < 0 || h < 0) {
            return;
        }
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    public void setLineWidth(float w) {
        lineWidth = w;
    }

    public void drawLine(float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        // The half-pixel offset puts the stroke on pixel centres, so a 1-wide line covers whole
        // pixels instead of blurring across two.
        canvas.drawLine(originX + x1 + 0.5f, originY + y1 + 0.5f, originX + x2 + 0.5f, originY + y2 + 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawString(String s, float x, float y) {
        drawString(s, x, y, 0);
    }

    public void drawString(String s, float x, float y, int anchor) {
        paintText(font, 0, s, x, y, anchor, paint);
    }

    public void drawString(String s, float x, float y, TextStyle style, int anchor) {
        drawString(style, s, x, y, anchor);
    }

    public void drawString(TextStyle style, String s, float x, float y) {
        drawString(style, s, x, y, 0);
    }

    public void drawString(TextStyle style, String s, float x, float y, int anchor) {
        Font f = style == null ? font : style.fontFor(font);
        paintText(f, style == null ? 0 : style.getGap(), s, x, y, anchor, paint);
    }

    public void drawStringOutlined(String s, float x, float y, int edge) {
        drawStringOutlined(s, x, y, edge, 0);
    }

    public void drawStringOutlined(String s, float x, float y, int edge, int anchor) {
        // The edge colour is stamped at the eight neighbouring offsets, then the text is drawn in
        // the kept colour on top, giving a one-pixel outline.
        int keep = color;
        setColor(edge);
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0) {
                    drawString(s, x + dx, y + dy, anchor);
                }
            }
        }
        // Restored directly rather than through setColor, then applyPaint brings both Paints back
        // in step.
        color = keep;
        applyPaint();
        drawString(s, x, y, anchor);
    }

    /** Draws a setting's value centred over the settings slider at row y. */
    public void drawValue(long value, float y) {
        drawString(String.valueOf(value), 152, y, HCENTER | TOP);
    }

    private void paintText(Font f, int gap, String s, float x, float y, int anchor, Paint p) {
        if (s == null || canvas == null) {
            return;
        }
        // Text is drawn with the font's own Paint, so the current colour, alpha and blend are
        // copied onto it on every call. That Paint is shared by everyone drawing with the same
        // Font.
        Paint fp = f.paint;
        fp.setColor(p.getColor());
        fp.setAlpha(p.getAlpha());
        fp.setXfermode(p.getXfermode());
        // Limit -1 keeps trailing empty strings, so "a\n" counts as two lines for the vertical
        // anchors.
        String[] lines = s.split("\n", -1);
        int lineH = f.getHeight();
        float top = y;
        if ((anchor & BOTTOM) != 0) {
            // With 3 lines of height 16, BOTTOM puts the block's top at y - 48 and VCENTER puts it
            // at y - 24.
            top = y - lineH * lines.length;
        } else if ((anchor & VCENTER) != 0) {
            top = y - lineH * lines.length / 2f;
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The gap is added once between each pair of characters: "abc" with gap 2 gets 4 extra
            // pixels, matching Font.stringWidth(TextStyle, String).
            float w = f.stringWidth(line) + gap * Math.max(0, line.length() - 1);
            float left = x;
            if ((anchor & HCENTER) != 0) {
                left = x - w / 2f;
            } else if ((anchor & RIGHT) != 0) {
                left = x - w;
            }
            // drawText takes a baseline, so the ascent is added to the line's top.
            float base = originY + top + i * lineH + f.getAscent();
            if (gap == 0) {
                canvas.drawText(line, originX + left, base, fp);
            } else {
                float cx = originX + left;
                for (int k = 0; k < line.length(); k++) {
                    String ch = line.substring(k, k + 1);
                    canvas.drawText(ch, cx, base, fp);
                    cx += fp.measureText(ch) + gap;
                }
            }
        }
    }

    public void drawImage(Bitmap2 image, float x, float y) {
        if (image == null || image.bitmap == null) {
            return;
        }
        // Drawn at natural size; the tint and blend come from imagePaint.
        canvas.drawBitmap(image.bitmap, originX + x, originY + y, imagePaint);
    }

    public void drawScaledImage(Bitmap2 image, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
        if (image == null || image.bitmap == null || dw <= 0 || dh <= 0) {
            return;
        }
        // The source rectangle is in image pixels and is not moved by the origin; only the
        // destination is.
        srcRect.set(sx, sy, sx + sw, sy + sh);
        dstRect.set(originX + dx, originY + dy, originX + dx + dw, originY + dy + dh);
        canvas.drawBitmap(image.bitmap, srcRect, dstRect, imagePaint);
    }
}
