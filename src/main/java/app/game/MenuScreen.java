/*
 * Debug menu listing 20 test rows of a label and a live value, 12 at a time, where a cursor picks
 * a row and keys change or trigger game state through GameMenuScreen and its actions. update first
 * scrolls the window to the cursor, then moves the cursor and runs the selected row's action;
 * render draws the visible rows, a cursor marker, four bobbing arrows and a decide button,
 * registering hit areas by tag. Cursor and scroll offset are read and written through getOption
 * and setOption under tags 0x20000 and 0x40000, so those areas can use them.
 */
package app.game;

import java.io.IOException;

import app.menu.GameMenuScreen;
import game.util.GameUtil;
import game.Sound;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.view.HitArea;

public final class MenuScreen extends BaseScreen {

  private int cursor;
  private int state;
  private int frameCount;
  private int scrollOffset;
  private long startNanos = System.nanoTime();

  public MenuScreen() {
    super(5);
  }

  /**
   * Rebuilt on each call, so coins, stage, sound names and the other values show current state;
   * the row index is the cursor value tested in update.
   */
  private String[][] menuItems() {
    return new String[][] {
      {"ﾀﾞﾌﾞﾙｱｯﾌﾟ", "決定ｷｰで移行"},
      {"コイン", GameMenuScreen.formatNumber(gameState.loadedData.longValues[0]) + " 枚"},
      {"チケット", GameMenuScreen.formatNumber(gameState.playerResources.getStamina()) + " 枚"},
      {"ランク", gameState.playerResources.getEnergy() + ""},
      {"起動ボーナス", "決定ｷｰで表示"},
      {"ステージ", gameState.loadedData.values[2] + "面"},
      {
        "フレーム",
        GameMenuScreen.sparkleFrames[gameState.frameIntervalIndex] + " フレームに１回"
      },
      {"FPS表示", gameState.fpsText},
      {"設置ｴﾘｱ表示", gameState.placementAreaText},
      {"リスタート", "決定ｷｰでﾘｽﾀｰﾄ"},
      {"ﾃﾞｯｷのｶｰﾄﾞ表示", "決定ｷｰでON、OFF"},
      {"手札を開く", "決定ｷｰで開く"},
      {"ゲームオーバー", "決定ｷｰで移行"},
      {"ﾎﾟｰｶｰ役発生", gameState.actions.pokerHandName()},
      {"会話ｳｨﾝﾄﾞｳ表示", "決定ｷｰで表示"},
      {"賭け金セット", "決定ｷｰで実行"},
      {"無限ﾁｬﾘﾁｬﾘ", "決定ｷｰで♪"},
      {"BGMテスト", gameState.currentBgmName()},
      {"SEテスト", gameState.currentSeName()},
      {"ステージクリア", "決定ｷｰで表示"}
    };
  }

  @Override
  public final int getOption(int tag, int param) {
    // The upper 16 bits of the tag select the option
    int option = ~0xffff & tag;
    // 131072 is 0x20000 and 262144 is 0x40000; any other tag falls to BaseScreen's settings.
    int value;
    switch (option) {
      case 131072:
        value = cursor;
        break;
      case 262144:
        value = scrollOffset;
        break;
      default:
        value = super.getOption(option, param);
        break;
    }
    return value;
  }

  @Override
  public final void render(Canvas2 c) {
    c.setColor(Canvas2.rgb(0, 0, 0));
    // Clears a 240-wide strip from the top of the visible area down the full layer height before
    // drawing.
    c.fillRect(0.0F, -c.getOriginY(), 240.0F, screenInfo.getHeight());

    if (this.state == 0) {
      String[][] items = menuItems();
      int buttonX = 0;
      int y = 0;

      c.setColor(Canvas2.rgb(255, 255, 255));

      // Rows are 14 px apart starting at y 10, with labels at x 20, values at x 120 and the cursor
      // marker at x 5.
      for (int i = scrollOffset;
          i < scrollOffset + 12 && i < items.length;
          i++) {
        c.drawString(items[i][0], 20.0F, (i - scrollOffset) * 14 + 10);
        c.drawString(items[i][1], 120.0F, (i - scrollOffset) * 14 + 10);

        if (cursor == i) {
          c.drawString("○", 5.0F, (i - scrollOffset) * 14 + 10);
        }
      }

      int maxVisible = 12;

      // The scroll area carries 262144, the scroll-offset tag, plus the item count, the 12 visible
      // rows and 131072, the cursor tag.
      Sound.addAreaWithEffect(
          c,
          12,
          232,
          10,
          5,
          170,
          262144,
          HitArea.of(new int[] {items.length, maxVisible, 131072}).flags(512));

      y = screenInfo.getHeight() - 20;
      // frameCount / 10 % 2 alternates between 0 and 1 every 10 updates, so each arrow bobs 1 px
      // in its own direction.
      Sound.addArrowWithEffect(
          c,
          23,
          20 - frameCount / 10 % 2 * 1,
          y,
          gameState.spriteSheet.anims[4],
          3,
          16,
          HitArea.normal().margin(30, 10, 20, 20));
      Sound.addArrowWithEffect(
          c,
          29,
          60,
          y - frameCount / 10 % 2 * 1,
          gameState.spriteSheet.anims[4],
          2,
          17,
          HitArea.normal().margin(15, 15, 20, 20));
      Sound.addArrowWithEffect(
          c,
          29,
          100,
          y + frameCount / 10 % 2 * 1,
          gameState.spriteSheet.anims[4],
          0,
          19,
          HitArea.normal().margin(15, 15, 20, 20));
      Sound.addArrowWithEffect(
          c,
          23,
          140 + frameCount / 10 % 2 * 1,
          y,
          gameState.spriteSheet.anims[4],
          1,
          18,
          HitArea.normal().margin(10, 20, 20, 20));
      buttonX = screenInfo.getWidth() - 60;
      y = screenInfo.getHeight() - 30;
      c.setColor(GameMenuScreen.colorPaleYellow);
      c.drawRect(buttonX, y, 61.0F, 31.0F);

      // Filled cyan while 1048576 is held, the same key the rows test with isPressed to trigger
      // actions.
      if (this.uiManager.isHeld(1048576)) {
        c.setColorRgb(0, 255, 255);
        c.fillRect(buttonX + 1, y + 1, 60.0F, 30.0F);
      }
      GameUtil.drawText(c, "決定", buttonX, y);
      Sound.addAreaWithEffect(
          c, 4, buttonX, y, 60, 30, 20, HitArea.normal().margin(0, 0, 0, 0));
    }
  }

  @Override
  public final boolean init() throws IOException {
    super.init();
    // update and render act only in state 0; the cursor returns to the first row on each init, but
    // scrollOffset is kept.
    setSoftKeys(GameMenuScreen.softKeyLabels[0], GameMenuScreen.softKeyLabels[3]);

    this.state = 0;
    this.cursor = 0;

    return true;
  }

  @Override
  public final void setOption(int tag, int value) {
    switch (~0xffff & tag) {
      case 131072:
        this.cursor = value;
        break;
      case 262144:
        this.scrollOffset = value;
        break;
      default:
        // The tag is passed on already masked to its upper 16 bits.
        super.setOption(~0xffff & tag, value);
        break;
    }
  }

  @Override
  public final boolean update() {
    String[][] items = menuItems();
    int itemCount = items.length;
    // Scrolling uses the cursor from before this update's key handling, so a move is scrolled into
    // view on the next update.
    int c = cursor;

    // スクロール計算
    if (itemCount > 0) {
      // Example with 20 rows: cursor 15 and offset 0 give offset 4, showing rows 4 to 15; cursor 2
      // with offset 4 gives offset 2.
      if (c >= scrollOffset + 12) {
        scrollOffset = c - 11;
      }
      if (c < scrollOffset) {
        scrollOffset = c;
      }
      // Pulls the offset back so the window stays full, at most itemCount - 12 = 8 for 20 rows;
      // with 12 or fewer rows it ends at 0.
      while (scrollOffset > 0 && itemCount < scrollOffset + 12) {
        --scrollOffset;
      }
    }

    if (this.state == 0) {
      // 131072 and 524288 move the cursor back and forward with key repeat and wrap, so going back
      // from row 0 lands on row 19.
      if (this.uiManager.isRepeat(131072)) {
        this.cursor = (this.cursor - 1 + items.length) % items.length;
      }

      if (uiManager.isRepeat(524288)) {
        this.cursor = (this.cursor + 1) % items.length;
      }

      if (cursor == 0 && this.uiManager.isPressed(1048576)) {
        this.gameState.actions.startDoubleUp();
        // Sets the same soft-key pair init sets, after startDoubleUp.
        this.setSoftKeys(GameMenuScreen.softKeyLabels[0], GameMenuScreen.softKeyLabels[3]);
        return loop.refresh();
      }

      // On adjustable rows 65536 lowers and 262144 raises; coins move by 100 and are clamped to 0
      // through 999999999 before setCoins.
      if (cursor == 1) {
        if (uiManager.isRepeat(65536)) {
          this.gameState.loadedData.longValues[0] -= 100L;
          if (this.gameState.loadedData.longValues[0] < 0L) {
            this.gameState.loadedData.longValues[0] = 0L;
          }

          this.gameState.actions.setCoins(this.gameState.loadedData.longValues[0]);
        }

        if (uiManager.isRepeat(262144)) {
          this.gameState.loadedData.longValues[0] += 100L;
          if (this.gameState.loadedData.longValues[0] > 999999999L) {
            this.gameState.loadedData.longValues[0] = 999999999L;
          }

          this.gameState.actions.setCoins(gameState.loadedData.longValues[0]);
        }
      }

      if (cursor == 2) {
        if (uiManager.isRepeat(262144)) {
          this.gameState.playerResources.addStamina(10);
        } else if (this.uiManager.isRepeat(65536)) {
          this.gameState.playerResources.spendStamina(10);
        }
      }

      if (cursor == 3) {
        if (uiManager.isRepeat(262144)) {
          this.gameState.playerResources.addEnergy();
        } else if (uiManager.isRepeat(65536)) {
          this.gameState.playerResources.useEnergy();
        }
      }

      if (cursor == 4 && this.uiManager.isPressed(1048576)) {
        // Returns open's result at once, so no later row, jingle or frameCount step runs on this
        // update.
        return open(new SubForm(27));
      }

      if (cursor == 5) {
        if (uiManager.isRepeat(65536)) {
          this.gameState.actions.changeStage(-1);
        }

        if (uiManager.isRepeat(262144)) {
          this.gameState.actions.changeStage(1);
        }
      }

      if (cursor == 6) {
        // Rows 6 to 8 use isPressed instead of isRepeat, so holding a key gives one step
        // per press, not auto-repeat.
        if (uiManager.isPressed(65536)) {
          this.gameState.advanceSparkle(-1);
        }

        if (uiManager.isPressed(262144)) {
          this.gameState.advanceSparkle(1);
        }
      }

      if (cursor == 7
          && (uiManager.isPressed(65536)
              || uiManager.isPressed(262144))) {
        gameState.toggleFps();
      }

      if (cursor == 8
          && (uiManager.isPressed(65536)
              || uiManager.isPressed(262144))) {
        gameState.toggleAreas();
      }

      if (cursor == 9 && uiManager.isPressed(1048576)) {
        // Each triggering row returns loop.refresh() at once, which skips the jingle and the
        // frameCount step for that update.
        gameState.actions.restart();
        return loop.refresh();
      }

      if (cursor == 10 && uiManager.isPressed(1048576)) {
        gameState.actions.toggleDeckCards();
        return loop.refresh();
      }

      if (cursor == 11 && uiManager.isPressed(1048576)) {
        gameState.actions.openHand();
        return loop.refresh();
      }

      if (cursor == 12 && uiManager.isPressed(1048576)) {
        gameState.actions.gameOver();
        return loop.refresh();
      }

      // 65536 and 262144 step the hand through changePokerHand with repeat, and 1048576 triggers
      // the selected one.
      if (cursor == 13) {
        if (uiManager.isRepeat(65536)) {
          this.gameState.actions.changePokerHand(-1);
        } else if (uiManager.isRepeat(262144)) {
          this.gameState.actions.changePokerHand(1);
        }

        if (uiManager.isPressed(1048576)) {
          gameState.actions.triggerPokerHand();
          return loop.refresh();
        }
      }

      if (cursor == 14 && this.uiManager.isPressed(1048576)) {
        // Opens a dialog SubForm with fixed text and returns open's result.
        return open(
            SubForm.createDialog(
                "はじめまして!!<br>この\u30b2\u30fc\u30e0\u306f同じマークか数字の\u30ab\u30fcドを\u51fa\u3057\u3066\u3044くト\u30e9\u30f3\u30d7\u30b2\u30fc\u30e0です。\n\t\u3059べての\u30ab\u30fcドを\u51fa\u3059には\u904b\u3068共に、ち密な\u6226\u7565も必\u8981になってきます。\u9811張って下さいね!!"));
      }

      // Row 15 only refreshes the loop; no other action is taken for it here.
      if (cursor == 15 && this.uiManager.isPressed(1048576)) {
        return loop.refresh();
      }

      if (cursor == 16 && this.uiManager.isPressed(1048576)) {
        // This static flag stays set after leaving the menu. While it is set, the coin jingle
        // (actions.playJingle) runs at the end of every update.
        CardBattleView.endlessJingle = !CardBattleView.endlessJingle;
      }

      // Rows 17 and 18 step through BGM and sound effects with 65536 and 262144 and play the
      // chosen one on 1048576; playing does not return early.
      if (cursor == 17) {
        if (uiManager.isRepeat(65536)) {
          gameState.selectPreviousBgm();
        } else if (this.uiManager.isRepeat(262144)) {
          gameState.selectNextBgm();
        }

        if (uiManager.isPressed(1048576)) {
          gameState.playCurrentBgm();
        }
      }

      if (cursor == 18) {
        if (uiManager.isRepeat(65536)) {
          gameState.selectPreviousSe();
        } else if (uiManager.isRepeat(262144)) {
          gameState.selectNextSe();
        }

        if (uiManager.isPressed(1048576)) {
          gameState.playCurrentSe();
        }
      }

      if (cursor == 19 && this.uiManager.isPressed(1048576)) {
        gameState.actions.stageClear();
        return loop.refresh();
      }

      // Checked after every row, so command 3 from GameMenuScreen refreshes the loop whichever row
      // is selected.
      if (this.gameState.isCommand(3)) {
        return loop.refresh();
      }
    }

    // Runs in every state, after the rows, while the static flag stays on.
    if (CardBattleView.endlessJingle) {
      gameState.actions.playJingle();
    }

    // Counts only updates that reach the end, and drives the arrow bobbing in render.
    ++this.frameCount;
    return true;
  }

  @Override
  public final boolean isReady() {
    return super.isReady();
  }

  @Override
  public final boolean onExit() {
    super.onExit();
    return true;
  }
}
