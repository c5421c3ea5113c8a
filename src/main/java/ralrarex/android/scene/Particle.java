/*
 * Base class for the scene's widgets. Subclasses paint themselves and call setArea while painting
 * to declare touchable rectangles, and Scene clears those before every paint. Scene then uses
 * findArea, getArea, getExtra and setPressed to route a touch, and onEvent turns it into input for
 * the top screen. Areas are kept in local units: toLocalX and toLocalY divide frame offsets by
 * scale/100, and drawAreas multiplies back. Each area is an int array {id, x, y, w, h, value}, and
 * its extra sits at the same index in a parallel list.
 */
package ralrarex.android.scene;

import java.util.ArrayList;

import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.view.HitArea;
import ralrarex.android.view.InputEvent;
import ralrarex.android.widget.WidgetEvent;

/**
 * A widget of the scene: a rectangle in frame pixels with a scale (percent) for its own
 * units, and the touch areas registered while it paints (in its own units, relative to its
 * position; cleared before each paint).
 */
public class Particle {

    /**
     * Key bit sent through Dialogs.press after a tap on a button, row or choice has set its
     * option.
     */
    private static final int KEY_SELECT = 0x100000;

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Percent; setScale only ever stores a positive value, so the divisions in toLocalX and
     * toLocalY never divide by zero.
     */
    private int scale = 100;
    public boolean visible = true;
    /**
     * The extra at index i belongs to the area at index i, which is how getExtra pairs with
     * findArea's result.
     */
    private final ArrayList<int[]> areas = new ArrayList<int[]>();
    private final ArrayList<Object> extras = new ArrayList<Object>();
    /**
     * Id of the area under a held finger, or -1; Scene sets it on press and resets it on release.
     */
    private int pressedArea = -1;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setHeight(int h) {
        height = h;
    }

    public void setScale(int percent) {
        // Zero or a negative value becomes 100.
        scale = percent <= 0 ? 100 : percent;
    }

    public int getScale() {
        return scale;
    }

    public boolean isReady() {
        return true;
    }

    public void paint(Canvas2 g) {
    }

    public void onHide() {
    }

    /** A transparent widget lets touches outside its areas through to the widgets below. */
    public boolean isTransparent() {
        return true;
    }

    /**
     * Registers (or replaces) area id; the id is also the kind of the touch target, value its
     * tag. extra may be a HitArea whose padding widens the area.
     */
    public void setArea(int id, int x, int y, int w, int h, int value, Object extra) {
        // Padding order follows the arithmetic: left, top, right, bottom. Padding {2, 3, 4, 5} on
        // (10, 10, 20, 20) gives (8, 7, 26, 28).
        int[] a = {id, x, y, w, h, value};
        if (extra instanceof HitArea) {
            int[] p = ((HitArea) extra).padding;
            a[1] -= p[0];
            a[2] -= p[1];
            a[3] += p[0] + p[2];
            a[4] += p[1] + p[3];
        }
        // Adding never removes an earlier area with the same id; findArea searches from the
        // newest, so the later area wins where they overlap.
        areas.add(a);
        extras.add(extra);
    }

    /** True while a finger is down on an area with this id. */
    public boolean isAreaPressed(int id) {
        return pressedArea == id;
    }

    protected void clearAreas() {
        areas.clear();
        extras.clear();
    }

    void drawAreas(Canvas2 g) {
        g.setColorRgb(255, 0, 255);
        for (int[] a : areas) {
            // Converts local units back to frame pixels; at scale 150, an area at local x 20 is
            // drawn 30 pixels right of the widget.
            g.drawRect(x + a[1] * scale / 100, y + a[2] * scale / 100, a[3] * scale / 100, a[4] * scale / 100);
        }
    }

    boolean contains(float px, float py) {
        // Half-open bounds in frame pixels with no scaling; Scene.press uses it to stop touches at
        // opaque widgets.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    float toLocalX(float px) {
        // With x 40 and scale 200, frame x 100 maps to local (100 - 40) * 100 / 200 = 30.
        return (px - x) * 100 / scale;
    }

    float toLocalY(float py) {
        return (py - y) * 100 / scale;
    }

    /** The last area containing the point (frame pixels), or -1. */
    int findArea(float px, float py) {
        float lx = toLocalX(px);
        float ly = toLocalY(py);
        for (int i = areas.size() - 1; i >= 0; i--) {
            int[] a = areas.get(i);
            if (lx >= a[1] && ly >= a[2] && lx < a[1] + a[3] && ly < a[2] + a[4]) {
                return i;
            }
        }
        return -1;
    }

    int[] getArea(int i) {
        return areas.get(i);
    }

    Object getExtra(int i) {
        return extras.get(i);
    }

    void setPressed(int id) {
        pressedArea = id;
    }

    /**
     * By default a touch goes to the top screen: handleInput first, and on a tap, unless it was
     * handled, setOption with the linked tag and then the area's tag. The area's kind tells what
     * the tag is: a key button's (4) is the key's bit, which the tap presses, as it does a key
     * option's (0x10000|bit: soft keys, arrows) on any screen; a choice's (25) is its index, set
     * as option 0x20000|index. A button or row (2, 3, 10, 11) or a choice is then chosen with
     * SELECT, as its key path does; other kinds (drags, scroll bars, settings rows, sliders) only
     * set their option.
     */
    protected void onEvent(WidgetEvent event) {
        // Uses the screen on top when the event arrives, which may not be the one on top when the
        // area was painted.
        Screen top = IApplication.getInstance().getCallback().getCurrent();
        if (top == null) {
            return;
        }
        // Only a tap (type 5) that handleInput accepted goes on to set options; every other event
        // type stops after handleInput.
        if (top.handleInput(new InputEvent(event.target, event.type, event.x, event.y)) && event.type == 5) {
            int link = event.target instanceof Target ? ((Target) event.target).link : -1;
            if (link >= 0) {
                // The linked tag sets its own option first, with its low 16 bits as the value,
                // before the area's tag is applied.
                top.setOption(link, link & 0xffff);
            }
            int kind = event.target.kind;
            int tag = event.target.tag;
            // Key taps skip setOption: the low 16 bits give the bit index, so tag 3 presses 1 << 3
            // = 8.
            if (kind == 4 || (tag & ~0xffff) == 0x10000) {
                Dialogs.getInstance().press(1 << (tag & 0xffff));
                return;
            }
            if (kind == 25) {
                // A choice index becomes its option: index 2 gives 0x20002, and setOption gets the
                // value 2.
                tag = 0x20000 | tag;
            }
            top.setOption(tag, tag & 0xffff);
            if (kind == 2 || kind == 3 || kind == 10 || kind == 11 || kind == 25) {
                Dialogs.getInstance().press(KEY_SELECT);
            }
        }
    }

    /** The touch target of an area, with its linked tag. */
    static final class Target extends Sprite {

        /**
         * The tag of the HitArea's link, or -1 when the area had none.
         */
        final int link;

        Target(int kind, int tag, int link) {
            super(kind, tag);
            this.link = link;
        }
    }
}
