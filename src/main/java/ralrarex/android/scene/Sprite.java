/*
 * A plain holder for a touch target's kind and tag, both public and mutable.
 */
package ralrarex.android.scene;

/**
 * A touch target: the area a touch landed on, with its tag (option<<16|value) and kind.
 */
public class Sprite {

    public int tag;
    public int kind;

    public Sprite(int kind, int tag) {
        this.kind = kind;
        this.tag = tag;
    }
}
