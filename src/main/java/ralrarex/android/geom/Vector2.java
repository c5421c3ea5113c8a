/*
 * A mutable 2D float vector with public fields; the no-argument constructor gives (0, 0), and
 * normalize() rescales it in place.
 */
package ralrarex.android.geom;

// A 2D float vector; the card game uses it for the direction of a thrown card.
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
        this(0.0F, 0.0F);
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    // Scales the vector to length 1; a zero vector stays as it is.
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y);
        // The check keeps the division away from zero; for example (3, 4) has length 5 and becomes
        // (0.6, 0.8).
        if (length != 0.0F) {
            x /= length;
            y /= length;
        }
    }
}
