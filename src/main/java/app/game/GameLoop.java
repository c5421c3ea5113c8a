/*
 * Singleton frame driver that paces each tick to a target rate, measures frames per second, runs a
 * two-step display refresh and then hands off to GameCallback's tick. Pushes, switches, pauses and
 * resets all set the dirty flag, and screen changes record a timestamp from which tick and onEnd
 * publish elapsed times to GameConfig. The rate is stored as one more than the value setFps
 * receives, and getFps subtracts it again.
 */
package app.game;

import ralrarex.android.screen.GameCallback;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.scene.Scene;
import ralrarex.app.config.GameConfig;

public final class GameLoop extends GameCallback {
  public int tickCount;
  private int timer;
  private int fps;
  private int fpsValue;
  private int frameCount;
  private long startMillis;
  private long lastUpdateTime;
  private long lastFpsTime;
  private int lastScreenType;
  private int lastSubType;
  /**
   * 1 refreshes on the next tick and moves to 2; 2 counts timer down by elapsed milliseconds and
   * refreshes once more when it runs out, returning to 0.
   */
  private int loopState;
  private boolean skipSleep;
  protected boolean dirty;
  private static GameLoop instance = null;

  protected GameLoop() {
    this.startMillis = System.currentTimeMillis();
    // Stored as rate + 1, so the default 21 reads back from getFps as 20 and gives frames of 1000
    // / 21 = 47 ms.
    this.fps = 21;
    this.fpsValue = 1;

    this.lastScreenType = -1;
    this.lastSubType = -1;
  }

  public static synchronized GameLoop getInstance() {
    if (instance == null) {
      instance = new GameLoop();
    }
    return instance;
  }

  public final void setFps(int rate) {
    fps = rate + 1;
  }

  @Override
  public final void setPaused(boolean flag) {
    super.setPaused(flag);
    dirty = true;
  }

  @Override
  public final boolean onPush(Screen s) {
    super.onPush(s);
    dirty = true;
    return true;
  }

  @Override
  public final boolean onSwitch(Screen from, Screen to, boolean flag) {
    super.onSwitch(from, to, flag);
    // The screen shown again after a close gets no key pressed on the closed one.
    Dialogs.getInstance().clearKeys();
    dirty = true;
    return true;
  }

  @Override
  public final void reset() {
    super.reset();
    dirty = true;
  }

  @Override
  protected final void onScreenChange() {
    super.onScreenChange();
    Screen s = getCurrent();
    if (s.getType() == 4) {
      SubForm sub = (SubForm) s;
      // A SubForm of screenType 0 reached straight from a type 2 screen gets shownAt stamped now.
      if (lastScreenType == 2 && sub.screenType == 0) {
        sub.shownAt = System.currentTimeMillis();
      }
      lastSubType = sub.screenType;
    }
    lastScreenType = s.getType();
    lastUpdateTime = System.currentTimeMillis();
  }

  @Override
  protected final void tick() {
    // Milliseconds since the last screen change or loop start.
    GameConfig.lastSyncTime = System.currentTimeMillis() - lastUpdateTime;

    int frameTime = 1000 / fps;

    if (!skipSleep) {
      try {
        // Wait out the rest of the frame while handling pending events
        Scene scene = Dialogs.getInstance().getScene();
        // Busy-waits with sleep(0) while pumping scene events until frameTime has passed since the
        // previous tick; a clock that jumps backwards makes the difference negative and ends the
        // wait, and any exception skips the rest of it.
        while (0L <= System.currentTimeMillis() - startMillis
            && System.currentTimeMillis() - startMillis < frameTime) {
          Thread.sleep(0L);
          scene.processEvents();
        }
      } catch (Exception ignored) {
      }
    }

    long elapsed = System.currentTimeMillis() - startMillis;
    startMillis = System.currentTimeMillis();
    // A negative difference counts as one full frame so timer still moves.
    if (elapsed < 0L) {
      elapsed = frameTime;
    }
    // Once a second the frames counted since become fpsValue, never below 1.
    if (System.currentTimeMillis() - lastFpsTime >= 1000L) {
      fpsValue = frameCount;
      if (fpsValue <= 0) {
        fpsValue = 1;
      }
      frameCount = 0;
      lastFpsTime = System.currentTimeMillis();
    } else {
      frameCount++;
    }
    int state = loopState;
    if (state == 1) {
      Dialogs.refreshDisplay();
      loopState = 2;
    } else if (state == 2) {
      timer -= elapsed;
      if (timer <= 0) {
        Dialogs.refreshDisplay();
        loopState = 0;
        timer = 0;
      }
    }

    tickCount = (tickCount + 1) % Integer.MAX_VALUE;

    super.tick();
  }

  @Override
  protected final void onStart() {
    super.onStart();
    lastUpdateTime = System.currentTimeMillis();
  }

  @Override
  protected final void onEnd() {
    super.onEnd();
    GameConfig.lastCheckTime = System.currentTimeMillis() - lastUpdateTime;
  }

  public final int getFps() {
    return fps - 1;
  }

  @Override
  protected final boolean confirmExit() {
    AlertDialog dialog = new AlertDialog(3, "確認");
    dialog.setMessage("ゲームを終了します");
    // Exit is confirmed only when the dialog returns 4.
    return dialog.show() == 4;
  }

  @Override
  public final boolean stopScreens() {
    return super.stopScreens();
  }
}
