/*
 * A lazily created singleton particle that hosts the top screen. paint computes the logical size
 * as pixels times 100 over the scale percent and passes it to Dialogs. It then clips and
 * translates the native canvas to the particle, scales it, and calls the application's renderTop.
 * While that screen draws, the static helpers add touch areas to this same singleton, offset by
 * the canvas origin so each area lands where its drawing went. flush clears the areas, and a paint
 * counter yields a frame rate refreshed about once a second.
 */
package game;

import android.graphics.Canvas;
import app.menu.GameMenuScreen;
import lombok.SneakyThrows;
import ralrarex.android.scene.Particle;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.ArchiveReader;
import ralrarex.android.view.HitArea;

/**
 * The game area (primary layer): a particle whose paint draws the top screen in the screens'
 * own 240-based units (scaled by getScale() percent), and the static helpers that register the
 * screens' touch areas on it while they draw.
 */
public final class Sound extends Particle {

    private static Sound instance;
    /** Debug: draw the frame rate in the corner. */
    public static boolean showFps;
    // Key bit of SELECT; an arrow or tap-anywhere area presses its key through option 0x10000|bit.
    private static final int KEY_SELECT_BIT = 20;

    private int frames;
    private int fps;
    private long fpsTime;

    private Sound() {
    }

    public static Sound getInstance() {
        if (instance == null) {
            instance = new Sound();
        }
        return instance;
    }

    /** Builds the layer; system.dat holds no entry for it. */
    public static void load(ArchiveReader archive) {
        getInstance();
    }

    /** Mode 2: a tap anywhere on the game area presses SELECT (registered last, so it wins). */
    public static void setMode(int mode) {
        if (mode == 2) {
            Sound layer = getInstance();
            // Covers the whole layer in logical units: at 480 px wide and scale 200, the area is
            // 240 units wide.
            layer.setArea(0, 0, 0, layer.getWidth() * 100 / layer.getScale(), layer.getHeight() * 100 / layer.getScale(),
                    0x10000 | KEY_SELECT_BIT, null);
        }
    }

    /** A touch area at (x, y) in the screen's units (plus the canvas origin) with its tag. */
    public static void addArea(Canvas2 g, int kind, int x, int y, int w, int h, int tag) {
        getInstance().setArea(kind, g.getOriginX() + x, g.getOriginY() + y, w, h, tag, null);
    }

    /** As addArea, with a touch-area style (padding, flags, scroll values). */
    public static void addAreaWithEffect(Canvas2 g, int kind, int x, int y, int w, int h, int tag, HitArea style) {
        getInstance().setArea(kind, g.getOriginX() + x, g.getOriginY() + y, w, h, tag, style);
    }

    /** Draws an arrow (dir as Sprite.Anim.drawFlipped) and makes it press key bit keyBit. */
    public static void addArrow(Canvas2 g, int x, int y, Sprite.Anim arrow, int dir, int keyBit) {
        // Plain arrows always use area kind 23 and no style.
        addArrowWithEffect(g, 23, x, y, arrow, dir, keyBit, null);
    }

    public static void addArrowWithEffect(Canvas2 g, int kind, int x, int y, Sprite.Anim arrow, int dir, int keyBit, HitArea style) {
        Sprite sheet = GameMenuScreen.getInstance().spriteSheet;
        // Without an anim or a loaded sprite sheet nothing is drawn, but the touch area below is
        // still registered.
        if (arrow != null && sheet != null) {
            arrow.drawFlipped(g, x, y, sheet.image, dir);
        }
        // The hit box is a fixed 20 by 20 units, starting 2 units up and left of the drawn
        // position.
        getInstance().setArea(kind, g.getOriginX() + x - 2, g.getOriginY() + y - 2, 20, 20, 0x10000 | keyBit, style);
    }

    /** Drops the touch areas registered so far (no taps reach the screen this frame). */
    public void flush() {
        clearAreas();
    }

    @Override
    @SneakyThrows
    public void paint(Canvas2 g) {
        int scale = getScale();
        int width = getWidth() * 100 / scale;
        int height = getHeight() * 100 / scale;
        Dialogs.setDisplaySize(width, height);
        Canvas nc = g.getNativeCanvas();
        // The save count lets the finally block undo the clip, translation and scale even if
        // renderTop throws.
        int save = nc.save();
        g.pushState(false, 0, 0);
        try {
            nc.clipRect(getX(), getY(), getX() + getWidth(), getY() + getHeight());
            nc.translate(getX(), getY());
            nc.scale(scale / 100.0F, scale / 100.0F);
            g.resetTranslate();
            IApplication.getInstance().getCallback().renderTop(g);
            if (showFps) {
                g.resetTranslate();
                g.setColorRgb(255, 255, 0);
                g.drawString("FPS " + fps, 2.0F, 2.0F);
            }
        } finally {
            g.popState();
            nc.restoreToCount(save);
        }
        // Each paint adds one frame; once 1000 ms have passed since fpsTime, the count becomes fps
        // and restarts. The first paint sees fpsTime 0, so fps reads 1 until a full second has
        // passed.
        frames++;
        if (System.currentTimeMillis() - fpsTime >= 1000L) {
            fps = frames;
            frames = 0;
            fpsTime = System.currentTimeMillis();
        }
    }
}
