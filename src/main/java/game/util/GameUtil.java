/*
 * Static helpers used while screens draw, plus two shared objects: one Random and one Calendar.
 * The calendar holds whatever time updateDate last read from ClockTime; before the first call it
 * holds the time the class was loaded. getMonth, getDay and getHour therefore need a call to
 * updateDate first to report the current server time. Colours are packed 0xRRGGBB ints, and the
 * class cannot be instantiated.
 */
package game.util;

import java.util.Calendar;
import java.util.Random;

import android.content.pm.PackageManager;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.ClockTime;
import save.SaveManager;

/**
 * Static drawing, colour, date and random helpers of the screens.
 */
public final class GameUtil {

    /** Colour of the dimmed (unavailable) rows. */
    public static int dimColor = Canvas2.rgb(64, 64, 64);

    private static final Random random = new Random();
    private static final Calendar calendar = Calendar.getInstance();

    private GameUtil() {
    }

    public static int color(int r, int g, int b) {
        return Canvas2.rgb(r, g, b);
    }

    /** 0 .. n-1. */
    public static int randomInt(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException for 0 or less.
        return random.nextInt(n);
    }

    public static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /** Translucent drawing until resetAlpha: alpha 0..255. */
    public static void setAlpha(Canvas2 g, int alpha) {
        // The source and destination weights always sum to 255; alpha 200 gives 200 and 55.
        g.setBlend(1, alpha, 255 - alpha);
    }

    public static void resetAlpha(Canvas2 g) {
        g.resetBlend();
    }

    /** A panel: outer border c1, inner border c2, body c3. */
    public static void drawPanel(Canvas2 g, int x, int y, int w, int h, int c1, int c2, int c3) {
        // Each fill sits on top of the previous one: c1 shows as a 1 px frame, c2 as a 2 px frame,
        // and c3 fills the rest, so a 10x10 panel has a 4x4 body.
        g.setColor(c1);
        g.fillRect(x, y, w, h);
        g.setColor(c2);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(c3);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    /** Panel colours (border, line, body) for the rows drawn next: the canvas takes the body colour. */
    public static void setPanelColors(Canvas2 g, int c1, int c2, int c3) {
        g.setColor(c3);
    }

    /** A button: border c1, body c2. */
    public static void drawButton(Canvas2 g, int x, int y, int w, int h, int c1, int c2) {
        g.setColor(c1);
        g.fillRect(x, y, w, h);
        g.setColor(c2);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /** From c1 to c2: mode 2 top to bottom, otherwise left to right. */
    public static void fillGradient(Canvas2 g, int x, int y, int w, int h, int c1, int c2, int mode) {
        // One 1 px line is drawn per step. Dividing by steps-1 makes the last line exactly c2, and
        // max(1, ...) avoids dividing by zero for a 1 px span. Three steps from red 0 to 255 give
        // 0, 127 and 255.
        int steps = mode == 2 ? h : w;
        for (int i = 0; i < steps; i++) {
            int r = ((c1 >> 16) & 0xff) + (((c2 >> 16) & 0xff) - ((c1 >> 16) & 0xff)) * i / Math.max(1, steps - 1);
            int gg = ((c1 >> 8) & 0xff) + (((c2 >> 8) & 0xff) - ((c1 >> 8) & 0xff)) * i / Math.max(1, steps - 1);
            int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * i / Math.max(1, steps - 1);
            g.setColorRgb(r, gg, b);
            if (mode == 2) {
                g.fillRect(x, y + i, w, 1);
            } else {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    public static void fillRectColor(Canvas2 g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** Brackets the shadowed caption of a button: the canvas state is saved until endShadow. */
    public static void beginShadow(Canvas2 g) {
        g.pushState(false, 0, 0);
    }

    public static void endShadow(Canvas2 g) {
        g.popState();
    }

    /** Dims the whole display. */
    public static void drawShadow(Canvas2 g) {
        int ox = g.getOriginX();
        int oy = g.getOriginY();
        // The weights 96 and 159 sum to 255, darkening everything underneath by about
        // three-eighths.
        g.setBlend(1, 96, 159);
        g.setColorRgb(0, 0, 0);
        // Starting at minus the origin makes the rect cover the display from its top-left,
        // whatever origin is current.
        g.fillRect(-ox, -oy, Dialogs.getDisplayWidth(), Dialogs.getDisplayHeight());
        g.resetBlend();
    }

    public static void drawText(Canvas2 g, String text, int x, int y) {
        g.setColorRgb(255, 255, 255);
        g.drawStringOutlined(text, x, y, Canvas2.rgb(0, 0, 0));
    }

    public static void setFontSize(Canvas2 g, Font font, int size) {
        // Reuses the given font when its size already matches, so no new Font is created for the
        // common case.
        g.setFont(size == font.getSize() ? font : new Font(size));
    }

    /** Origin so that a w x h box is centred on the display. */
    public static void centerOrigin(Canvas2 g, int w, int h) {
        // A 240x320 display and a 200x100 box give the origin (20, 110).
        g.setOrigin((Dialogs.getDisplayWidth() - w) / 2, (Dialogs.getDisplayHeight() - h) / 2);
    }

    /** As centerOrigin, in an area areaH high, moved down by dy. */
    public static void centerOriginIn(Canvas2 g, int w, int h, int dy, int areaH) {
        g.setOrigin((Dialogs.getDisplayWidth() - w) / 2, (areaH - h) / 2 + dy);
    }

    /**
     * {x, y} of a w x h box in an areaW x areaH area, moved by offset: anchor 2 centres it across,
     * 32 down (34 both), 4 right, 64 bottom, else left/top.
     */
    public static int[] alignRect(int w, int h, int offset, int areaW, int areaH, int anchor) {
        // A width of 40 in an areaW of 240 with HCENTER gives x 100; offset is then added to both
        // x and y.
        int x = (anchor & Canvas2.HCENTER) != 0 ? (areaW - w) / 2 : ((anchor & Canvas2.RIGHT) != 0 ? areaW - w : 0);
        int y = (anchor & Canvas2.VCENTER) != 0 ? (areaH - h) / 2 : ((anchor & Canvas2.BOTTOM) != 0 ? areaH - h : 0);
        return new int[] { x + offset, y + offset };
    }

    /** Covers w x h with the anim's cell every tile pixels, rows shifted up by offset. */
    public static void drawTiled(Canvas2 g, Sprite.Anim anim, int offset, int w, int h, int tile) {
        if (anim == null) {
            return;
        }
        // Rows start at -(offset % tile): with tile 16, offset 20 starts at -4 and offset 16 at 0
        // again, so a growing offset scrolls the tiles and wraps. tile must be above 0.
        for (int y = -(offset % tile); y < h; y += tile) {
            for (int x = 0; x < w; x += tile) {
                anim.draw(g, x, y);
            }
        }
    }

    /** Reads the server clock into the date fields. */
    public static void updateDate() {
        calendar.setTimeInMillis(ClockTime.getTime());
    }

    /** 1..12. */
    public static int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /** "H:MM:SS" of a duration. */
    public static String formatTime(long ms) {
        // Negative durations show as 0:00:00, and hours are not capped at 24; 3725000 ms gives
        // 1:02:05.
        long s = Math.max(0L, ms) / 1000L;
        long m = s / 60L % 60L;
        long sec = s % 60L;
        return (s / 3600L) + ":" + (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec;
    }

    public static boolean isInstalled(String packageId) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false.
            IApplication.getInstance().getPackageManager().getPackageInfo(packageId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Counts one event on the game server (boot counters). */
    public static void countEvent(String name) {
        SaveManager.getInstance().count(name);
    }
}
