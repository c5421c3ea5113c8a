/*
 * A lazily created singleton particle drawn as a strip along the bottom of the window. setSize
 * records the particle's full height, and paint puts the strip's top at that height minus
 * formHeight before drawing two half-width buttons. Each button that has a label gets a touch
 * area, registered again on every paint so it follows the current height and labels. The mode is
 * only stored here.
 */
package game;

import ralrarex.android.scene.Particle;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.util.ArchiveReader;

/**
 * The soft-key form (secondary layer): a band at the bottom of the window with the two soft-key
 * labels; a tap on one presses soft key bit 21 (left) or 22 (right). The particle spans the
 * window; getHeight()/setHeight() are the band's height, 0 hides it. Mode 0 keeps the default
 * height, 1 fills the gap under the game area, 2 collapses the band.
 */
public final class BaseForm extends Particle {

    private static BaseForm instance;
    /** Cap of the band height in mode 1, percent of the scale. */
    public static int barRatio = 90;

    private int mode;
    private int formHeight;
    private int fullHeight;

    private BaseForm() {
    }

    public static BaseForm getInstance() {
        if (instance == null) {
            instance = new BaseForm();
        }
        return instance;
    }

    /** Builds the layer; system.dat holds no entry for it. */
    public static void load(ArchiveReader archive) {
        getInstance();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getHeight() {
        return formHeight;
    }

    @Override
    public void setHeight(int h) {
        // Negative heights clamp to 0, which paint treats as hidden and skips entirely.
        formHeight = h < 0 ? 0 : h;
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        fullHeight = h;
    }

    @Override
    public void paint(Canvas2 g) {
        if (formHeight <= 0) {
            return;
        }
        Dialogs dialogs = Dialogs.getInstance();
        int x = getX();
        // With fullHeight 400 and formHeight 48, the strip spans 352 to 400 below the layer's top.
        int top = getY() + fullHeight - formHeight;
        int w = getWidth();
        // pushState and popState bracket the drawing so the reset translation and colours do not
        // leak into later layers.
        g.pushState(false, 0, 0);
        g.resetTranslate();
        g.setColorRgb(24, 24, 40);
        g.fillRect(x, top, w, formHeight);
        // scale is a percent: area values divide pixels by scale/100, so a 120 px button at scale
        // 150 becomes 80 units.
        int scale = getScale();
        for (int side = 0; side < 2; side++) {
            String label = dialogs.getSoftKey(side);
            // Side 0 starts 4 px inside the left edge and side 1 at the midpoint; each button is
            // half the width minus 8, leaving a 4 px margin on both sides.
            int bx = x + side * w / 2 + 4;
            int bw = w / 2 - 8;
            g.setColorRgb(70, 28, 142);
            g.fillRect(bx, top + 4, bw, formHeight - 8);
            g.setColorRgb(255, 255, 255);
            g.drawRect(bx, top + 4, bw, formHeight - 8);
            if (label != null && label.length() > 0) {
                g.drawString(label, bx + bw / 2, top + formHeight / 2, Canvas2.HCENTER | Canvas2.VCENTER);
                // Areas are in the layer's own units, relative to its position.
                setArea(1, (bx - x) * 100 / scale, (top + 4 - getY()) * 100 / scale, bw * 100 / scale,
                        (formHeight - 8) * 100 / scale, 0x10000 | (21 + side), null);
            }
        }
        g.popState();
    }
}
