/*
 * Drives a scripted session of the app for looking at by hand. play() starts the game server stub,
 * sets the JVM locale, starts a recorder thread and builds the activity, then hands each
 * space-separated step to run(). run() turns each step into key events, touches, dialog answers,
 * activity results or saved frames. Every step advances time through idle(), which sleeps a frame,
 * drains the main looper, and collects started intents into lastIntent and bonusIntent for later
 * result and bonus steps. The recorder fills firstFrames from the moment the app starts, and the
 * first step reads from it.
 */
package net.pelratra.android.ccbokujou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.GameLoop;
import ralrarex.android.ui.Bitmap2;
import ralrarex.android.ui.Dialogs;
import server.GameServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host: builds the real Main activity under Robolectric, lets its game thread run, types the
 * keys and taps given in -Dplay="...", answers native dialogs, prints the intents the game starts and saves the
 * frames asked for as PNG under target/frames/. Steps, separated by spaces:
 * LEFT RIGHT UP DOWN SELECT SOFT1 SOFT2 # BACK 0-9 (a key press), tap:x,y and drag:x1,y1,x2,y2 (in view pixels),
 * wait:n (n frames of 50 ms), shot:name (save target/frames/name.png), first:n:name (save the n-th frame the game
 * drew from its start, n < 60, as target/frames/name.png), yes / no / ok (answer the open native
 * dialog with its positive, negative or neutral button), result:code (hand the last started intent back with
 * that result code), stop (stop the game server stand-in; as the first step, the game starts without it), club
 * (install the club app: its Main and LobiMain take the intents the game sends them), bonus:n (answer the last
 * install bonus intent as the club app does: n tickets), restart (end the game and start Main again on the same
 * files folder).
 * -Dactivity=<class> starts another activity of the app instead of Main (e.g. com.braronia.dnasdw.Main).
 * Not a test: the suite skips it (its name does not end in Test); run it with -Dtest=Play.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    /**
     * One idle frame sleeps this long, so wait:40 lasts about two seconds plus the looper work.
     */
    static final int FRAME_MS = 50;

    /**
     * Both controller and activity are replaced by restart, so steps always act on the running
     * instance.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * Holds the newest intent any step saw started, which result:code hands back. bonusIntent
     * keeps only the newest one with the INSTALL_BONUS action, for bonus:n.
     */
    Intent lastIntent;
    Intent bonusIntent;

    /** Copies of the first frames the game draws, by frame number, so the start's frames can be saved. */
    final List<Bitmap> firstFrames = new ArrayList<Bitmap>();
    /**
     * Cleared at the end of play() to stop the recorder. It is volatile because the recorder
     * thread reads it.
     */
    volatile boolean recording = true;

    @Test
    public void play() throws Exception {
        // The stub is started on port 0, and its return value becomes the port in the server
        // property, set before the activity is built.
        System.setProperty("ccbokujou.server", "127.0.0.1:" + GameServerStub.start(0));
        // With no -Dplay given, the script waits 40 frames and saves boot.png.
        String script = System.getProperty("play", "wait:40 shot:boot");
        // A leading stop stops the stub before the activity exists. The step loop below still runs
        // that stop step as well.
        if (script.startsWith("stop")) {
            GameServerStub.stop();
        }
        // The game runs in the machine's locale (user.language, user.country), not Robolectric's en-US.
        Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
        // Started before the activity is built so the recorder can catch the earliest frames.
        Thread recorder = new Thread(this::record, "recorder");
        recorder.start();
        controller = Robolectric.buildActivity(
                Class.forName(System.getProperty("activity", Main.class.getName())).asSubclass(Activity.class)).setup();
        activity = controller.get();
        // Steps run in order on the test thread. An unknown word falls through to keyCode, which
        // throws and ends the run.
        for (String step : script.trim().split("\\s+")) {
            run(step);
        }
        recording = false;
    }

    void record() {
        int last = -1;
        // Ends after 60 stored frames or once play() has finished.
        while (recording && firstFrames.size() < 60) {
            int tick = GameLoop.getInstance().tickCount;
            Bitmap2 frame = Dialogs.getInstance().getFrame();
            // A frame is copied only when the tick count has changed since the last copy, so each
            // stored frame is from a different tick. The copy is taken while holding the frame
            // lock that Dialogs hands out.
            if (tick != last && frame != null) {
                synchronized (Dialogs.getInstance().getFrameLock()) {
                    firstFrames.add(frame.getBitmap().copy(Bitmap.Config.ARGB_8888, false));
                }
                last = tick;
            }
            // Polls every 5 ms, well inside the 50 ms frame the script advances by.
            SystemClock.sleep(5);
        }
    }

    void run(String step) throws Exception {
        System.out.println("play: " + step);
        // Splits on the first colon only, so first:n:name keeps n:name together in p[1].
        String[] p = step.split(":", 2);
        switch (p[0]) {
            case "wait": idle(Integer.parseInt(p[1])); return;
            case "shot": shot(p[1]); return;
            case "first": {
                String[] c = p[1].split(":");
                // n must be below 60, because the recorder stores at most 60 frames.
                while (firstFrames.size() <= Integer.parseInt(c[0])) {
                    idle(1);
                }
                save(firstFrames.get(Integer.parseInt(c[0])), c[1]);
                return;
            }
            case "tap": {
                String[] xy = p[1].split(",");
                // Holds the touch down for one frame, then gives the game two frames after the
                // release.
                touch(MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                idle(1);
                touch(MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                idle(2);
                return;
            }
            case "drag": {
                String[] c = p[1].split(",");
                float x1 = Float.parseFloat(c[0]), y1 = Float.parseFloat(c[1]);
                float x2 = Float.parseFloat(c[2]), y2 = Float.parseFloat(c[3]);
                touch(MotionEvent.ACTION_DOWN, x1, y1);
                // Five MOVE events land at even fifths of the way, one frame apart. For example,
                // 0,0 to 100,50 gives 20,10, 40,20, 60,30, 80,40 and 100,50 before the UP.
                for (int i = 1; i <= 5; i++) {
                    idle(1);
                    touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
                }
                touch(MotionEvent.ACTION_UP, x2, y2);
                idle(2);
                return;
            }
            // Each answer acts on the latest dialog, and only if it is showing.
            case "yes": answer(DialogInterface.BUTTON_POSITIVE); return;
            case "no": answer(DialogInterface.BUTTON_NEGATIVE); return;
            case "ok": answer(DialogInterface.BUTTON_NEUTRAL); return;
            case "result": {
                // Hands lastIntent back with the given result code and an empty data intent.
                shadowOf(activity).receiveResult(lastIntent, Integer.parseInt(p[1]), new Intent());
                idle(2);
                return;
            }
            case "stop": GameServerStub.stop(); return;
            case "club": InGame.installClub(activity); return;
            case "bonus": {
                // Answers the newest INSTALL_BONUS intent with RESULT_OK and the reply that
                // InGame.bonusReply builds for n tickets at the current time.
                shadowOf(activity).receiveResult(bonusIntent, Activity.RESULT_OK,
                        InGame.bonusReply(Integer.parseInt(p[1]), System.currentTimeMillis(), 1));
                idle(2);
                return;
            }
            case "restart": restart(); return;
            // Anything not matched above is treated as a key name.
            default: key(step);
        }
    }

    int keyCode(String name) {
        switch (name) {
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "SELECT": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "SOFT1": return KeyEvent.KEYCODE_SOFT_LEFT;
            case "SOFT2": return KeyEvent.KEYCODE_SOFT_RIGHT;
            case "#": return KeyEvent.KEYCODE_POUND;
            case "*": return KeyEvent.KEYCODE_STAR;
            case "BACK": return KeyEvent.KEYCODE_BACK;
            default:
                // A single digit maps to KEYCODE_0 plus its value, since the digit key codes are
                // consecutive. For example, "7" gives KEYCODE_7.
                if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                    return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
                }
                throw new IllegalArgumentException("unknown step " + name);
        }
    }

    void key(String name) throws Exception {
        int code = keyCode(name);
        // The press and the release each get two frames, so the game handles them on different
        // frames.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(2);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(2);
    }

    /**
     * The game's view is the first child of the content frame. Both touch and shot go through it.
     */
    View gameView() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        gameView().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Runs the UI thread's queued work while the game thread runs n frames; prints started intents. */
    void idle(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            Thread.sleep(FRAME_MS);
            // Runs the UI work queued during the sleep, then handles whatever was started
            // meanwhile.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // getNextStartedActivity removes each intent it returns, so this loop empties the
            // queue and leaves lastIntent on the newest.
            while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
                lastIntent = started;
                if ("net.pelratra.android.INSTALL_BONUS".equals(started.getAction())) {
                    bonusIntent = started;
                }
                System.out.println("play: intent " + started + " " + started.getExtras());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog that has a message is printed.
            if (dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null) {
                System.out.println("play: dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
        }
    }

    /** Ends the game as the test harness does and starts Main again; the app's files stay. */
    void restart() throws Exception {
        ((Main) activity).quit();
        // Four frames pass after quit before Dialogs' keys are cleared and a new Main is built on
        // the same files.
        idle(4);
        Dialogs.getInstance().clearKeys();
        // Always builds Main here, even when -Dactivity chose another class at start.
        controller = Robolectric.buildActivity(Main.class).setup();
        activity = controller.get();
    }

    void answer(int which) throws Exception {
        // Waits two frames first so a dialog opened by the previous step is shown. If none is
        // showing, the step only waits.
        idle(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(which).performClick();
        }
        idle(4);
    }

    void shot(String name) throws Exception {
        idle(1);
        View view = gameView();
        // A view not yet laid out has a zero size. Math.max keeps the bitmap at least 1x1, because
        // createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    void save(Bitmap bitmap, String name) throws Exception {
        // The path is relative to the working directory. An existing file of the same name is
        // overwritten.
        File dir = new File("target/frames");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("play: saved " + file);
    }
}
