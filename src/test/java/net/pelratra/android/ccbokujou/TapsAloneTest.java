/*
 * Plays from the title to the save screen by taps alone through CardTable, since a phone has no
 * SELECT key. Each tap point is worked out from the display size and a panel of fixed size centred
 * on it. Each step waits for the sub form or screen the tap should open before tapping again.
 */
package net.pelratra.android.ccbokujou;

import app.game.RankForm;
import app.game.TitleForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;

/** A phone has no SELECT key: from the title to a saved game by taps alone, the soft keys tapped too. */
@RunWith(RobolectricTestRunner.class)
public class TapsAloneTest {

    @Test
    public void buttonsRowsAndChoicesAnswerTaps() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            // The quit question is a 240 by 240 panel centred on the display. On a 480 by 800
            // display, left = 120 and top = 280, so いいえ is tapped at (285, 440).
            int width = Dialogs.getDisplayWidth();
            int height = Dialogs.getDisplayHeight();
            int left = (width - 240) / 2;
            int top = (height - 240) / 2;
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            // 終了, then いいえ (the second choice of the quit question) stays on the title.
            table.tapSoftKey(1);
            game.waitFor("the quit question", () -> InGame.sub(18) != null);
            table.tap(left + 165, top + 160);
            game.waitFor("the title again", () -> GameHarness.top() instanceof TitleForm);

            // スタート, then a tap anywhere through the day's gift and the first-visit messages.
            table.tap(width / 2, height - 96);
            // Taps near the top at most 30 times to click through the gift and first-visit
            // messages. The waitFor after the loop fails if the bet screen (sub form 9) never
            // opens.
            for (int i = 0; i < 30 && InGame.sub(9) == null; i++) {
                table.tap(width / 2, 40);
            }
            game.waitFor("the bet screen", () -> InGame.sub(9) != null);
            // The bet panel's スタート (its first button, centred on the panel).
            table.tap(width / 2, (height - 126) / 2 + 102);
            game.waitFor("the player's turn", () -> GameHarness.top() == CardTable.view() && CardTable.get("frame") == CardTable.TURN);

            // The menu soft key, its ハイスコア row, back; then 中断する answered はい saves the game.
            int menuLeft = (width - 226) / 2;
            int menuTop = (height - 158) / 2;
            table.tapSoftKey(1);
            game.waitFor("the menu", () -> InGame.sub(13) != null);
            table.tap(menuLeft + 114, menuTop + 68);
            game.waitFor("the high scores", () -> GameHarness.top() instanceof RankForm);
            table.tapSoftKey(1);
            game.waitFor("the menu again", () -> InGame.sub(13) != null);
            table.tap(menuLeft + 166, menuTop + 138);
            game.waitFor("the suspend question", () -> InGame.sub(1) != null);
            // The suspend question is a 186 by 135 panel; はい is at (48, 107) inside it and leads
            // to the save screen (sub form 14).
            table.tap((width - 186) / 2 + 48, (height - 135) / 2 + 107);
            game.waitFor("the save screen", () -> InGame.sub(14) != null);
        } finally {
            game.close();
        }
    }
}
