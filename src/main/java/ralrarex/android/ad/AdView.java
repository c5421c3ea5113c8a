package ralrarex.android.ad;

/**
 * The banner ad slot under the game. It is a placeholder here: it never blocks the strip and
 * only remembers whether it was asked to show.
 */
public class AdView {

    private boolean shown;

    public boolean isBlocking() {
        return false;
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        shown = true;
    }
}
