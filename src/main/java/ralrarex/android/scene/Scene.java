/*
 * Holds the ordered widgets of a frame and turns queued touches into widget events. draw lays out
 * when the scene is dirty; then each child clears its areas and repaints, which rebuilds the touch
 * areas every frame. processEvents reads touches from Dialogs. A press finds the topmost area and
 * remembers its owner and target. Later moves and the release go to that same owner, even away
 * from it. A release that is still on a matching area also sends a tap.
 */
package ralrarex.android.scene;

import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.util.ObjectList;
import ralrarex.android.view.HitArea;
import ralrarex.android.widget.WidgetEvent;

/**
 * The widgets drawn into each frame, in order, and the touches sent to their areas.
 */
public class Scene {

    /** When set, the touch areas are outlined over the frame. */
    public static boolean showAreas;

    public ObjectList children = new ObjectList();
    /**
     * Starts true, so the first draw lays the scene out.
     */
    private boolean dirty = true;
    private Particle pressedOwner;
    private Particle.Target pressedTarget;

    /** Places the children; called before a frame whenever the scene is dirty. */
    public void layout() {
    }

    public void setDirty(boolean flag) {
        dirty = flag;
    }

    /** True while a native dialog covers the game. */
    public boolean isCovering() {
        return AlertDialog.isOpen();
    }

    /** Lays out if needed and draws one frame. */
    public void draw(Canvas2 g) {
        if (dirty) {
            // Cleared before layout runs, so a setDirty(true) made during layout causes another
            // layout on the next frame.
            dirty = false;
            layout();
        }
        render(g);
        drawOverlay(g);
    }

    public void render(Canvas2 g) {
        for (int i = 0; i < children.size; i++) {
            Particle p = (Particle) children.items[i];
            // Hidden children lose their areas too, so they cannot take touches until they paint
            // again.
            p.clearAreas();
            if (p.visible) {
                p.paint(g);
            }
        }
    }

    public void drawOverlay(Canvas2 g) {
        if (showAreas) {
            for (int i = 0; i < children.size; i++) {
                ((Particle) children.items[i]).drawAreas(g);
            }
        }
    }

    /** Sends the queued touches to the widgets' areas. */
    public void processEvents() {
        Dialogs d = Dialogs.getInstance();
        float[] t;
        while ((t = d.pollTouch()) != null) {
            // Each touch is {action, x, y} in frame pixels; 0 starts a press, 8 is forwarded as a
            // move, and any other action ends the press.
            int action = (int) t[0];
            float x = t[1];
            float y = t[2];
            if (action == 0) {
                press(x, y);
            } else if (pressedOwner != null) {
                Particle p = pressedOwner;
                Particle.Target target = pressedTarget;
                float lx = p.toLocalX(x);
                float ly = p.toLocalY(y);
                if (action == 8) {
                    p.onEvent(new WidgetEvent(target, 8, lx, ly));
                } else {
                    // The release counts as a tap when it lands on any area of the same widget
                    // whose value equals the pressed target's tag.
                    boolean inside = p.findArea(x, y) >= 0 && p.getArea(p.findArea(x, y))[5] == target.tag;
                    // The press state is cleared before the events are sent, so a handler that
                    // reacts to the release finds no press in progress.
                    pressedOwner = null;
                    pressedTarget = null;
                    p.setPressed(-1);
                    p.onEvent(new WidgetEvent(target, 1, lx, ly));
                    if (inside) {
                        p.onEvent(new WidgetEvent(target, 5, lx, ly));
                    }
                }
            }
        }
    }

    private void press(float x, float y) {
        // Walks from the last child, painted last, back to the first, so the widget painted on top
        // gets the touch first.
        for (int i = children.size - 1; i >= 0; i--) {
            Particle p = (Particle) children.items[i];
            if (!p.visible) {
                continue;
            }
            int a = p.findArea(x, y);
            if (a >= 0) {
                int[] area = p.getArea(a);
                Object extra = p.getExtra(a);
                int link = extra instanceof HitArea ? ((HitArea) extra).link : -1;
                pressedOwner = p;
                pressedTarget = new Particle.Target(area[0], area[5], link);
                p.setPressed(area[0]);
                p.onEvent(new WidgetEvent(pressedTarget, 0, p.toLocalX(x), p.toLocalY(y)));
                return;
            }
            // An opaque widget swallows a touch on its rectangle even outside its areas; a
            // transparent one lets it fall through to the widgets below.
            if (p.contains(x, y) && !p.isTransparent()) {
                return;
            }
        }
    }
}
