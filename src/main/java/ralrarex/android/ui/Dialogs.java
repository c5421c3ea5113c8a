/*
 * Singleton between the Android host and the game loop. Host callbacks (postKey, postTouch) write
 * pending state. beginFrame, run once per frame on the game thread, turns that state into this
 * frame's pressed, released and held bits and the repeat count, and endStep clears presses between
 * logic steps. Touches are queued and polled one at a time. drawFrame renders the scene into a
 * back bitmap and swaps it with the shown frame under frameLock. The host view takes the same lock
 * when drawing, so it never sees a half-drawn frame.
 */
package ralrarex.android.ui;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.ConcurrentLinkedQueue;

import ralrarex.android.ad.AdView;
import ralrarex.android.scene.Scene;

/**
 * The display and input manager: key state (the bits IApplication.keyBit gives the keys),
 * soft-key labels, the installed scene and the frame it is drawn into, and the screen sizes.
 * Keys and touches arrive from the UI thread and are latched once per frame by the game thread.
 */
public class Dialogs {

    /**
     * Frames a key set must stay unchanged before isRepeat starts firing; after that it fires
     * every second frame.
     */
    private static final int REPEAT_DELAY = 6;

    private static Dialogs instance;
    /**
     * Returned by getScreenWidth and getScreenHeight while no IApplication exists; setDisplaySize
     * overwrites them.
     */
    private static int displayWidth = 240;
    private static int displayHeight = 240;

    private IApplication app;
    private Scene scene;
    private int backgroundColor;
    private final String[] softKeys = {"", ""};
    private final AdView adView = new AdView();
    private boolean compact;
    private boolean smallScreen;
    private boolean autoMode;
    private boolean navShown;
    private boolean barShown;

    /**
     * Keys physically down right now. pendingDown and pendingUp collect the edges seen since the
     * last latch.
     */
    private int rawHeld;
    private int pendingDown;
    private int pendingUp;
    /**
     * Keys still down that must be ignored until they are released and pressed again.
     */
    private int suppressed;
    /**
     * The values latched by beginFrame, which the is* queries read for the current frame.
     */
    private int held;
    private int pressed;
    private int released;
    private int holdFrames;
    private final ConcurrentLinkedQueue<float[]> touches = new ConcurrentLinkedQueue<float[]>();
    private volatile boolean touchDown;
    private volatile boolean dragging;

    private final Object frameLock = new Object();
    private Bitmap2 frame;
    private Bitmap2 backFrame;

    public static synchronized Dialogs getInstance() {
        if (instance == null) {
            instance = new Dialogs();
        }
        return instance;
    }

    public void setApplication(IApplication app) {
        this.app = app;
    }

    public void setBackgroundColor(int rgb) {
        backgroundColor = rgb;
    }

    // ---- keys

    /** Called by the host when a key goes down or up. */
    public synchronized void postKey(int mask, boolean down) {
        if (down) {
            rawHeld |= mask;
            pendingDown |= mask;
            // A fresh press lifts the suppression on that key, so it counts again.
            suppressed &= ~mask;
        } else {
            rawHeld &= ~mask;
            // A key held across clearKeys was pressed on another screen: its release is not this one's.
            if ((suppressed & mask) == 0) {
                pendingUp |= mask;
            }
            // The suppress bit is cleared on every release, so the next press of that key counts
            // normally.
            suppressed &= ~mask;
        }
    }

    /** Latches the keys for the frame that starts; while the loop is paused input is dropped. */
    public synchronized void beginFrame(boolean paused) {
        if (paused) {
            // Edges that arrived while paused are dropped so they do not fire on resume, but
            // rawHeld still feeds held.
            pendingDown = 0;
            pendingUp = 0;
        }
        pressed = pendingDown;
        released = pendingUp;
        pendingDown = 0;
        pendingUp = 0;
        // pressed is ORed in, so a key pressed and released within one frame still counts as held
        // for that frame.
        int now = (rawHeld | pressed) & ~suppressed;
        // Counts consecutive frames with the same non-empty set; any change resets it to 0.
        // Holding one key gives 0 on the press frame, then 1, 2 and so on, so isRepeat is true on
        // the press frame and then at 6, 8, 10.
        holdFrames = now != 0 && now == held ? holdFrames + 1 : 0;
        held = now;
    }

    /** Ends a logic step: a frame may run two, and a press counts in the first only. */
    public synchronized void endStep() {
        // A second logic step in the same frame sees the key as held but not as newly pressed.
        pressed = 0;
    }

    /** The keys held down right now (read while the frame loop waits, e.g. under a native dialog). */
    public synchronized int getKeyState() {
        return rawHeld;
    }

    public synchronized boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public synchronized boolean isRepeat(int mask) {
        if ((pressed & mask) != 0) {
            return true;
        }
        return (held & mask) != 0 && holdFrames >= REPEAT_DELAY && holdFrames % 2 == 0;
    }

    public synchronized boolean isHeld(int mask) {
        return ((held | pressed) & mask) != 0;
    }

    public synchronized boolean isKeyReleased(int mask) {
        return (released & mask) != 0;
    }

    /** Presses keys from code (a touch button, a menu); they count from the next latch. */
    public synchronized void press(int mask) {
        // Setting both edges makes the next latch see a press and a release in the same frame.
        // Since rawHeld lacks the key, it counts as held for that one frame only.
        pendingDown |= mask;
        pendingUp |= mask;
    }

    /** Lets go of keys: they stop counting as held or repeating until pressed again. */
    public synchronized void release(int mask) {
        // Only keys physically down are suppressed, so postKey swallows their later key-up.
        suppressed |= mask & rawHeld;
        held &= ~mask;
        pressed &= ~mask;
        pendingDown &= ~mask;
    }

    public synchronized void clearKeys() {
        // Every key now down stays ignored, key-up included, until it is released and pressed
        // anew.
        suppressed |= rawHeld;
        held = 0;
        pressed = 0;
        released = 0;
        pendingDown = 0;
        pendingUp = 0;
        holdFrames = 0;
    }

    public void setAutoMode(boolean flag) {
        autoMode = flag;
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    // ---- touches

    /** Called by the host: action 0 press, 1 release, 8 move; x and y in frame pixels. */
    public void postTouch(int action, float x, float y) {
        if (action == 0) {
            touchDown = true;
            dragging = false;
        } else if (action == 8) {
            // A move counts as a drag only while a press is down.
            dragging = touchDown;
        } else if (action == 1) {
            touchDown = false;
            dragging = false;
        }
        // Queued as {action, x, y} after the flags are updated on the host thread. pollTouch
        // returns null once the queue is empty.
        touches.add(new float[] {action, x, y});
    }

    public float[] pollTouch() {
        return touches.poll();
    }

    public static boolean isDragging() {
        return getInstance().dragging;
    }

    /** Feature 17 is the touch screen. */
    public static boolean hasFeature(int feature) {
        return feature == 17;
    }

    // ---- soft keys

    public void setSoftKeys(String left, String right) {
        softKeys[0] = left == null ? "" : left;
        softKeys[1] = right == null ? "" : right;
    }

    public String getSoftKey(int side) {
        // Side 0 is left and 1 is right; any other index throws ArrayIndexOutOfBoundsException.
        return softKeys[side];
    }

    // ---- scene and frame

    public void addScene(Scene scene) {
        this.scene = scene;
        // Marked dirty so the next drawFrame draws it in full.
        scene.setDirty(true);
    }

    public Scene getScene() {
        return scene;
    }

    /** Draws the scene into the back frame and shows it. */
    public void drawFrame() {
        int w = getScreenWidth();
        int h = getScreenHeight();
        // The back buffer is rebuilt when the view size changes. The scene is marked dirty because
        // what it drew for the old size no longer fits.
        if (backFrame == null || backFrame.getWidth() != w || backFrame.getHeight() != h) {
            if (backFrame != null) {
                backFrame.recycle();
            }
            backFrame = Bitmap2.create(w, h);
            if (scene != null) {
                scene.setDirty(true);
            }
        }
        Canvas2 c = backFrame.getCanvas();
        c.setColor(backgroundColor);
        // The background is filled every frame before the scene draws over it.
        c.fillRect(0, 0, w, h);
        if (scene != null) {
            scene.draw(c);
        }
        // The buffers are swapped only under frameLock, and the old front becomes the next back
        // buffer, so two bitmaps alternate. The recycle above touches only the back buffer, which
        // the view does not read.
        synchronized (frameLock) {
            Bitmap2 t = frame;
            frame = backFrame;
            backFrame = t;
        }
        refresh();
    }

    /** The last finished frame; the host view draws it. */
    public Bitmap2 getFrame() {
        return frame;
    }

    public Object getFrameLock() {
        return frameLock;
    }

    /** Shows the last frame again. */
    public void refresh() {
        if (app != null) {
            app.invalidateView();
        }
    }

    /** Re-reads the display size and lays the scene out again. */
    public static void refreshDisplay() {
        Dialogs d = getInstance();
        if (d.app != null) {
            d.app.refreshSize();
        }
        if (d.scene != null) {
            d.scene.setDirty(true);
        }
    }

    public int getWidth() {
        // Size of the last finished frame, which can lag behind the view after a resize until the
        // next drawFrame.
        return frame != null ? frame.getWidth() : getScreenWidth();
    }

    public int getHeight() {
        return frame != null ? frame.getHeight() : getScreenHeight();
    }

    public static int getScreenWidth() {
        IApplication a = IApplication.getInstance();
        return a == null ? displayWidth : a.getViewWidth();
    }

    public static int getScreenHeight() {
        IApplication a = IApplication.getInstance();
        return a == null ? displayHeight : a.getScreenHeight();
    }

    /** Sets the size of the top screen's drawing area, in the screens' 240-based units. */
    public static void setDisplaySize(int w, int h) {
        displayWidth = w;
        displayHeight = h;
    }

    public static int getDisplayWidth() {
        return displayWidth;
    }

    public static int getDisplayHeight() {
        return displayHeight;
    }

    /** The ad bar under the game: once shown, a standard banner's 50 dp high. */
    public boolean isBarShown() {
        return barShown;
    }

    public void showBar() {
        barShown = true;
    }

    public int getBarHeight() {
        IApplication a = IApplication.getInstance();
        // Density is in percent, so at 200 the bar is 100 pixels high; with no application it is
        // 50.
        return !barShown ? 0 : a == null ? 50 : 50 * a.getDensity() / 100;
    }

    public boolean isNavShown() {
        return navShown;
    }

    public void showNav() {
        navShown = true;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean flag) {
        compact = flag;
    }

    public void setSmallScreen(boolean flag) {
        smallScreen = flag;
    }

    public boolean isSmallScreen() {
        return smallScreen;
    }

    public AdView getAdView() {
        return adView;
    }

    public void showError(String text) {
        AlertDialog d = new AlertDialog(0, "ｴﾗｰ");
        d.setMessage(text);
        // Blocks the caller until OK is pressed, except on the main thread, where AlertDialog
        // returns at once.
        d.show();
    }

    // ---- outside

    public static boolean openUrl(String url) {
        IApplication a = IApplication.getInstance();
        if (a == null || url == null) {
            return false;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void finish() {
        final IApplication a = IApplication.getInstance();
        if (a != null) {
            // Posted so that the game thread can call it while finish itself runs on the UI
            // thread.
            a.runOnUiThread(new Runnable() {
                public void run() {
                    a.finish();
                }
            });
        }
    }
}
