/*
 * Carries one touch to a screen as plain public fields; the constructor only stores its four
 * arguments and does not check the action code.
 */
package ralrarex.android.view;

import ralrarex.android.scene.Sprite;

/**
 * A touch handed to the top screen: the area touched, action 0 press, 1 release, 5 tap,
 * 8 move, and the point in the screen's units.
 */
public class InputEvent {

    public Sprite sprite;
    public int action;
    public float x;
    public float y;

    public InputEvent(Sprite sprite, int action, float x, float y) {
        this.sprite = sprite;
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
