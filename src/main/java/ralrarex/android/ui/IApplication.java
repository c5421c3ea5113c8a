/*
 * Abstract base Activity; subclasses supply runGame, stopGame and the GameCallback. onCreate reads
 * the display size and installs FrameView, and onPostCreate starts runGame on a thread named
 * "game". Lifecycle calls switch the callback's pause state. Keys become bits through keyBit and
 * go to Dialogs.postKey, while touches go through FrameView to Dialogs.postTouch. FrameView draws
 * whatever frame Dialogs last swapped in, under the same frame lock. The last constructed instance
 * is kept in a static field that the rest of the framework reads through getInstance.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import ralrarex.android.screen.GameCallback;
import ralrarex.android.service.ServerClient;

/**
 * The game Activity. It shows the frames the game thread draws, turns keys and touches into
 * the framework's key bits and touch events, runs runGame() on its own thread and hands
 * pause, resume and back to the game's GameCallback.
 */
public abstract class IApplication extends Activity implements Scene {

    private static IApplication instance;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread whichever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameView view;
    private Thread gameThread;
    /**
     * volatile because onResume and onPause write it on the UI thread while the game thread reads
     * it through getState and isActive.
     */
    private volatile boolean active;
    /**
     * Makes quit do its work only once.
     */
    private volatile boolean quitting;
    private int width;
    private int height;
    /**
     * Percent of the baseline density, 100 until refreshSize reads the real value.
     */
    private int density = 100;

    protected IApplication() {
        instance = this;
    }

    public static IApplication getInstance() {
        return instance;
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    /** Sleeps the calling thread for ms milliseconds; an interrupt ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a calling loop can still notice it.
            Thread.currentThread().interrupt();
        }
    }

    protected abstract void runGame();

    public abstract void stopGame();

    public abstract GameCallback getCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Read before the view exists, so getViewWidth and getScreenHeight fall back to the
        // display size until layout.
        refreshSize();
        view = new FrameView(this);
        setContentView(view);
        view.requestFocus();
        // Registered so that Dialogs can invalidate the view after each frame.
        Dialogs.getInstance().setApplication(this);
    }

    /** The game thread starts once the subclass's onCreate has run its start code. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        gameThread = new Thread(new Runnable() {
            public void run() {
                runGame();
            }
        }, "game");
        // The thread ends when runGame returns.
        gameThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Called from the lifecycle, so the subclass must return a callback by its first onResume.
        getCallback().setPaused(false);
    }

    @Override
    protected void onPause() {
        active = false;
        getCallback().setPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopGame();
        super.onDestroy();
    }

    /** Results of the activities the game started (purchase, install bonus) go to the server client. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ServerClient client = ServerClient.getInstance();
        if (client != null) {
            client.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the display size and marks the scene for a full redraw.
        Dialogs.refreshDisplay();
    }

    /** 0 while the activity is in front, 1 otherwise. */
    public int getState() {
        return active ? 0 : 1;
    }

    public boolean isActive() {
        return active;
    }

    public Handler getHandler() {
        return handler;
    }

    /** Ads need the ad library and a network. */
    public boolean canShowAds() {
        if (!isAdEnabled()) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing connectivity service or no active network counts as offline.
        return ni != null && ni.isConnected();
    }

    public boolean isAdEnabled() {
        try {
            // Probes for the ad class by name, so its absence yields false instead of a linking
            // error.
            Class.forName("com.google.android.gms.ads.InterstitialAd");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void refreshSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // A density of 1.5 gives 150; the fraction is truncated, so 1.33 gives 133.
        density = (int) (dm.density * 100);
    }

    /** The device display in pixels. */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The game view in pixels (the display until the view is laid out). */
    public int getViewWidth() {
        // Before layout the view's width is 0, so the display width is returned instead.
        return view != null && view.getWidth() > 0 ? view.getWidth() : width;
    }

    public int getScreenHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : height;
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public int getRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /** The display density in percent of the baseline (160 dpi = 100). */
    public int getDensity() {
        return density;
    }

    /** Mode -1 lets the screen turn freely; the others are ActivityInfo orientations. */
    public void setScreenMode(final int mode) {
        // Posted because setRequestedOrientation must run on the UI thread, while this may be
        // called from the game thread.
        handler.post(new Runnable() {
            public void run() {
                setRequestedOrientation(mode);
            }
        });
    }

    public int getDefaultScreenMode() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    void invalidateView() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** Empties the screen stack, so the frame loop ends, and closes the activity. */
    public void quit() {
        if (quitting) {
            return;
        }
        quitting = true;
        // Emptying the stack ends the frame loop on the game thread; finish is posted to run on
        // the UI thread.
        getCallback().clear();
        handler.post(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    private static int keyBit(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits map to bits 0-9, so KEYCODE_5 gives 0x20. Star and pound take bits 10 and 11,
            // the directions bits 16-19, select bit 20 and the soft keys bits 21-22; 0 means the
            // key is unmapped.
            return 1 << (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_STAR:
            return 0x400;
        case KeyEvent.KEYCODE_POUND:
            return 0x800;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return 0x10000;
        case KeyEvent.KEYCODE_DPAD_UP:
            return 0x20000;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return 0x40000;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return 0x80000;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            return 0x100000;
        case KeyEvent.KEYCODE_SOFT_LEFT:
        case KeyEvent.KEYCODE_F1:
        case KeyEvent.KEYCODE_MENU:
            return 0x200000;
        case KeyEvent.KEYCODE_SOFT_RIGHT:
        case KeyEvent.KEYCODE_F2:
            return 0x400000;
        default:
            return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never reaches the framework: it asks the game to exit, and onKeyUp swallows its
            // release too.
            getCallback().requestExit();
            return true;
        }
        int bit = keyBit(keyCode);
        if (bit == 0) {
            // Unmapped keys get the framework's default handling.
            return super.onKeyDown(keyCode, event);
        }
        // System auto-repeats are dropped, because Dialogs makes its own repeats from holdFrames.
        if (event.getRepeatCount() == 0) {
            Dialogs.getInstance().postKey(bit, true);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int bit = keyBit(keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (bit == 0) {
            return super.onKeyUp(keyCode, event);
        }
        Dialogs.getInstance().postKey(bit, false);
        return true;
    }

    @Override
    public void onBackPressed() {
        getCallback().requestExit();
    }

    /**
     * Shows the last frame the game thread finished, stretched to the view.
     */
    private static final class FrameView extends View {

        private final Rect dst = new Rect();

        FrameView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Dialogs d = Dialogs.getInstance();
            // The same lock guards drawFrame's swap, so the bitmap cannot change while it is being
            // drawn.
            synchronized (d.getFrameLock()) {
                Bitmap2 f = d.getFrame();
                Bitmap b = f == null ? null : f.getBitmap();
                if (b == null) {
                    // Black until the first frame is finished.
                    canvas.drawColor(0xff000000);
                    return;
                }
                // Stretched to fill the whole view; before layout it falls back to the bitmap's
                // own size.
                dst.set(0, 0, getWidth() > 0 ? getWidth() : b.getWidth(), getHeight() > 0 ? getHeight() : b.getHeight());
                canvas.drawBitmap(b, null, dst, null);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The next drawFrame sees the new size and rebuilds its back buffer.
            Dialogs.refreshDisplay();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action;
            // Uses the masked action, so extra-pointer events fall to default and are consumed
            // without being posted. Cancel counts as a release so touchDown does not stay set.
            switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 8;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                action = 1;
                break;
            default:
                return true;
            }
            // Coordinates are in view pixels, and drawFrame sizes the frame to the view, so they
            // match frame pixels.
            Dialogs.getInstance().postTouch(action, e.getX(), e.getY());
            return true;
        }
    }
}
