/*
 * Both queries always return false, and show does nothing, so callers never see an ad.
 */
package ralrarex.android.ad;

/**
 * The banner ad slot under the game. It is a placeholder here: it shows no ad, so it never
 * blocks the strip and the house banners keep turning.
 */
public class AdView {

    public boolean isBlocking() {
        return false;
    }

    public boolean isShown() {
        return false;
    }

    public void show() {
    }
}
