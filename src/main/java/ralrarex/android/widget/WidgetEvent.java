/*
 * Bundles one widget touch as public fields, set as given by the constructor and left for the
 * receiving widget to read or change.
 */
package ralrarex.android.widget;

import ralrarex.android.scene.Sprite;

/**
 * A touch on one of a widget's areas: type 0 press, 1 release, 5 tap, 8 move; x and y in the
 * widget's own units.
 */
public class WidgetEvent {

    public Sprite target;
    public int type;
    public float x;
    public float y;

    public WidgetEvent(Sprite target, int type, float x, float y) {
        this.target = target;
        this.type = type;
        this.x = x;
        this.y = y;
    }
}
