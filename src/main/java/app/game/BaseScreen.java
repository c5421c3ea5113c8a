/*
 * Shared base for the game's screens. init caches the application, menu state, dialog manager,
 * loop and the two scene layers, and every later method reads them, so init must run before
 * render, update or the panel helpers. drawPanel draws a window centred in a 240-pixel area,
 * optionally with swaying side arrows and an inner frame, and returns one reused array of edge
 * coordinates. getOption and setOption route tags whose upper 16 bits pick a setting in save or
 * loaded data, and setting one can also change volume, screen mode or trigger reloads.
 */
package app.game;

import java.io.IOException;

import app.menu.GameMenuScreen;
import game.BaseForm;
import game.EffectManager;
import game.GameScene;
import game.Sound;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.view.InputEvent;

public class BaseScreen extends Screen {

  protected IApplication app;
  protected GameMenuScreen gameState;
  protected Dialogs uiManager;
  protected GameLoop loop;
  protected Sound screenInfo;
  protected BaseForm resources;
  protected int tick;
  protected int animTick;
  protected SubForm pendingScreen;
  protected int selected;
  /**
   * Reused by every drawPanel call and returned to the caller, so a held array is overwritten by
   * the next panel drawn.
   */
  private int[] layoutCache;
  /**
   * Advances only while this screen is on top, so these arrows stop swaying while another screen
   * covers it.
   */
  protected int arrowTick;

  protected BaseScreen(int type) {
    super(type);
  }

  /**
   * The info screen stays in pendingScreen as well as being opened, so subclasses can reach it
   * after open returns.
   */
  protected final boolean startScreen(String message, String labels) {
    pendingScreen = SubForm.createInfoScreen(message, labels);
    return open(pendingScreen);
  }

  protected final int[] drawPanelSimple(Canvas2 c, int width, int height, String title, int insetX, int insetTop, int insetBottom, int flags) {
    return drawPanel(c, width, height, title, insetX, insetTop, insetBottom, -1, flags);
  }

  protected int[] drawTitle(Canvas2 c, int height, String title) {
    // Fixed 220-wide panel with insets 6, 6 and 21, arrows 80 px from the centre, and mode 4,
    // which draws the inner frame but neither arrow.
    return drawPanel(c, 220, height, title, 6, 6, 21, 80, 4);
  }

  /**
   * Slots: 0 top, 3 left, 1 right, 2 bottom, 4 and 5 outer width and height counted inclusively,
   * 9, 6, 7 and 8 the inset left, top, right and bottom, 10 and 11 the inset width and height.
   */
  private int[] drawPanel(Canvas2 c, int width, int height, String title, int insetX, int insetTop, int insetBottom,
      int arrowOffset, int arrowMode) {
    if (layoutCache == null) {
      layoutCache = new int[12];
    }
    gameState.drawWindow(c, width, height, title);

    if (GameMenuScreen.isTop(this)) {
      // Modulo Integer.MAX_VALUE wraps the counter back to 0 instead of overflowing to a negative,
      // which keeps the % 20 sway non-negative.
      arrowTick = (arrowTick + 1) % Integer.MAX_VALUE;

      // The arrows sway by arrowTick % 20 / 5, that is 0 to 3 px. arrowOffset -1, the value
      // drawPanelSimple passes, places them from the panel edges instead of from the centre.
      int leftArrowX = 120 - arrowOffset - 6 - arrowTick % 20 / 5;
      int rightArrowX = 120 + arrowOffset + 3 + arrowTick % 20 / 5;
      // In this branch the sway follows animTick, which render advances, instead of arrowTick.
      if (arrowOffset == -1) {
        leftArrowX = 120 - width / 2 + 15 - animTick % 20 / 5;
        rightArrowX = 120 + width / 2 - 15 + animTick % 20 / 5 - 5;
      }
      // arrowMode is tested with BitUtil.isSet for 1 (left arrow), 2 (right arrow) and 4 (inner
      // frame); both arrows sit 7 px below the top of a height-tall box centred in 240.
      if (BitUtil.isSet(arrowMode, 1)) {
        Sound.addArrow(c, leftArrowX, (240 - height) / 2 + 7, gameState.spriteSheet.anims[4], 3, 16);
      }

      if (BitUtil.isSet(arrowMode, 2)) {
        Sound.addArrow(c, rightArrowX, (240 - height) / 2 + 7, gameState.spriteSheet.anims[4], 1, 18);
      }
    }

    // Example via drawTitle with height 100: top 86, left 10, right 230, bottom 170, outer sizes
    // 221 and 85, inset edges 16, 92, 224 and 149, inset sizes 209 and 58.
    layoutCache[0] = 120 - height / 2 + 16;
    layoutCache[3] = 120 - width / 2;
    layoutCache[1] = layoutCache[3] + width;
    layoutCache[2] = layoutCache[0] + height - 16;
    layoutCache[4] = layoutCache[1] - layoutCache[3] + 1;
    layoutCache[5] = layoutCache[2] - layoutCache[0] + 1;
    layoutCache[9] = layoutCache[3] + insetX;
    layoutCache[7] = layoutCache[1] - insetX;
    layoutCache[6] = layoutCache[0] + insetTop;
    layoutCache[8] = layoutCache[2] - insetBottom;
    layoutCache[10] = layoutCache[7] - layoutCache[9] + 1;
    layoutCache[11] = layoutCache[8] - layoutCache[6] + 1;

    if (BitUtil.isSet(arrowMode, 4)) {
      gameState.drawFrame(c, layoutCache[9], layoutCache[6], layoutCache[7], layoutCache[8]);
    }
    return layoutCache;
  }

  @Override
  public int getOption(int type, int param) {
    int value = 0;
    // Only the upper 16 bits choose the setting and param is unused; a tag with no case returns 0.
    switch (~0xffff & type) {
      case 0x60000:
        value = gameState.loadedData.values[29];
        break;
      case 0x70000:
        value = gameState.loadedData.values[30];
        break;
      case 0x80000:
        value = gameState.saveData.settings[3];
        break;
      case 0x90000:
        value = gameState.saveData.settings[4];
        break;
      case 0xa0000:
        value = gameState.saveData.settings[14];
        break;
      case 0xb0000:
        value = gameState.saveData.settings[13];
        break;
    }
    return value;
  }

  @Override
  public void setOption(int type, int param) {
    SoundPlayer player = SoundPlayer.getInstance();
    switch (~0xffff & type) {
      case 0x10000:
        // param is a bit position, so param 3 presses the key mask 8.
        uiManager.press(1 << param);
        break;
      case 0x60000:
        gameState.loadedData.values[29] = param;
        uiManager.setAutoMode(param == 1);
        gameState.actions.refreshLayout();
        loop.reloadAll();
        break;
      case 0x80000:
        if (gameState.saveData.settings[3] != param) {
          gameState.saveData.settings[3] = param;
          // Volume steps scale by 51, so setting 5 gives 255 and setting 0 also mutes channel 0;
          // nothing is reapplied when the value is unchanged.
          player.setVolume(0, gameState.saveData.settings[3] * 51);
          player.setMute(0, gameState.saveData.settings[3] == 0);
          player.applyVolume();
        }
        break;
      case 0x90000:
        if (gameState.saveData.settings[4] != param) {
          gameState.saveData.settings[4] = param;
          player.setVolume(1, gameState.saveData.settings[4] * 51);
          player.setMute(1, gameState.saveData.settings[4] == 0);
          player.applyVolume();
        }
        break;
      case 0x70000:
        gameState.loadedData.values[30] = param;
        break;
      case 0xa0000:
        gameState.saveData.settings[14] = param;
        loop.reloadAll();
        break;
      case 0xb0000:
        gameState.saveData.settings[13] = param;
        // -1 goes straight to setScreenMode and any other value restores the default mode; layout,
        // reload and a dirty scene then make the new mode redraw.
        if (param == -1) {
          app.setScreenMode(-1);
        } else {
          app.setScreenMode(app.getDefaultScreenMode());
        }
        gameState.actions.refreshLayout();
        loop.reloadAll();
        if (uiManager.getScene() != null) {
          uiManager.getScene().setDirty(true);
        }
        break;
    }
  }

  /**
   * True only when the loop's current screen is this one, no screen change is pending and the
   * application is active.
   */
  protected final boolean isCurrent() {
    return this == GameLoop.getInstance().getCurrent() && !GameLoop.getInstance().hasPending() && app.isActive();
  }

  public boolean handleInput(InputEvent event) {
    return true;
  }

  /**
   * Builds the digits from the right, inserting a comma before every third one: -1234567 gives
   * -1,234,567.
   */
  private static String formatNumber(long n) {
    boolean neg = n < 0;
    String s = String.valueOf(Math.abs(n));
    String r = "";
    int c = 0;
    for (int i = s.length() - 1; i >= 0; i--) {
      if (c > 0 && c % 3 == 0) r = "," + r;
      r = s.charAt(i) + r;
      c++;
    }
    return neg ? "-" + r : r;
  }

  /**
   * The literal comparisons select the plain-yen branch: the US setting (settings[14] == 1) gives
   * $ and cents / 100, a non-Japanese locale gives ¥ and the full value, otherwise the full value
   * with a 円 suffix. Example: 123456 with the US setting gives $1,234.
   */
  public static String formatMoney(long cents) {
    boolean isUs = GameMenuScreen.getInstance().saveData.settings[14] == 1;
    for (;;) {
      if ("円".equals("万円") || "円".equals("万")) {
        if (isUs) return "$" + formatNumber(cents / 10) + "." + (cents % 10) + "k";
        if (!LocaleUtil.isJapanese()) return "¥" + formatNumber(cents * 10) + "k";
        break;
      } else if ("円".equals("円")) {
        if (isUs) return "$" + formatNumber(cents / 100);
        if (!LocaleUtil.isJapanese()) return "¥" + formatNumber(cents);
        break;
      } else if ("円".equals("\\")) {
        if (isUs) return "$" + formatNumber(cents / 100);
        if (!LocaleUtil.isJapanese()) return "¥" + formatNumber(cents);
        return "\\" + formatNumber(cents);
      }
      break;
    }
    return isUs ? formatNumber(cents / 100) + "円" : formatNumber(cents) + "円";
  }

  /**
   * Looks up a label by key and inserts the given value.
   */
  public static String formatIndexed(String key, int value) {
    return StringUtil.format(LocaleUtil.getString(key), String.valueOf(value));
  }

  public static String formatArgs(String key, String value) {
    return StringUtil.format(LocaleUtil.getString(key), value);
  }

  @Override
  public void render(Canvas2 c) throws Exception {
    this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;
  }

  @Override
  public boolean init() throws IOException {
    app = IApplication.getInstance();
    gameState = GameMenuScreen.getInstance();
    uiManager = Dialogs.getInstance();
    loop = GameLoop.getInstance();
    screenInfo = GameScene.primaryLayer;
    resources = GameScene.secondaryLayer;
    selected = -1;
    uiManager.clearKeys();
    // Effects tied to the primary layer are cleared on entry, as onExit does on leaving, so none
    // carry across screens.
    EffectManager.getInstance().removeFor(screenInfo);
    return true;
  }

  @Override
  public boolean update() throws IOException, InterruptedException {
    // Wraps to 0 at Integer.MAX_VALUE like the other counters.
    this.tick = (this.tick + 1) % Integer.MAX_VALUE;
    return true;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean onExit() {
    EffectManager.getInstance().removeFor(screenInfo);
    return true;
  }
}
