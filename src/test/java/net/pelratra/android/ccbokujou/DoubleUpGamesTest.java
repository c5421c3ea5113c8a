/*
 * Drives the high & low and big or small double-up games end to end, by taps and keys on a running
 * game, after a won round whose payout is 30. Each game is reached through toGameChoice. It wins a
 * round, taps ダブルアップ on the offer (dialog 11) and then taps a row of the game choice (dialog 12).
 * guess waits for a given state value, then writes the card to beat and the next card straight
 * into the table's arrays, so every outcome is fixed in advance. The second test forces two logic
 * steps a frame and checks that one key press still moves the cursor only once.
 */
package net.pelratra.android.ccbokujou;

import android.view.KeyEvent;

import app.game.TitleForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.Dialogs;

import static org.junit.Assert.assertEquals;

/** By taps, ダブルアップ and the game: high & low won over a level of two hits (the second by a tap on "low") and banked
 * with やめる; big or small won, then lost. */
@RunWith(RobolectricTestRunner.class)
public class DoubleUpGamesTest {

    @Test
    public void highLowAndBigSmall() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            table.startRound();
            // 143 is the 240-based y of the high & low row on the game choice; 172 further down
            // picks big or small.
            toGameChoice(game, table, 143);
            table.confirmUntil("high & low", () -> GameHarness.top() == CardTable.view());

            // A ten (0x00009) follows a five (0x00004), so SELECT with the guess as it stands
            // scores the first hit, as the wait for the hit state below shows.
            guess(game, "highLowState", 0x40004, 0x00004, 0x00009);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The next SELECT must wait for both the hit state and effectCountdown reaching zero.
            game.waitFor("the hit", () -> CardTable.get("highLowState") == 0x60001 && CardTable.get("effectCountdown") <= 0);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the next card", () -> CardTable.get("highLowState") == 0x40004);
            assertEquals("one more hit to double up", 1, CardTable.get("hitsToDouble"));
            assertEquals("a hit alone does not double", 30, CardTable.get("betAmount"));
            // Second level: a three (0x00002) follows the ten, so only a guess of low wins it.
            guess(game, "highLowState", 0x40004, 0x00009, 0x00002);
            // The board is 240 square and centred on the display; (120, 149) on it is the ロー
            // button, and this one tap both picks low and answers.
            table.tap((Dialogs.getDisplayWidth() - 240) / 2 + 120, (Dialogs.getDisplayHeight() - 240) / 2 + 149);
            table.confirmUntil("the offer again", () -> CardTable.dialog() == 11);
            assertEquals("two hits double the payout", 60, CardTable.get("betAmount"));
            // The offer's cursor starts on ダブルアップ, so two DOWNs are needed to reach やめる.
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            table.confirmUntil("the next round's bet", () -> CardTable.dialog() == 9);
            // The balance the round left, 49, plus the doubled payout of 60 gives 109.
            assertEquals("やめる banks the doubled payout", 49 + 60, CardTable.coins());

            table.startRound();
            toGameChoice(game, table, 172);
            table.confirmUntil("big or small", () -> GameHarness.top() == CardTable.view());
            // -1 leaves the card to beat as dealt, because big or small looks only at the next
            // card, here a nine (0x00008).
            guess(game, "bigState", 0x40001, -1, 0x00008);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            table.confirmUntil("the offer again", () -> CardTable.dialog() == 11);
            assertEquals("a nine is big: the payout doubles", 60, CardTable.get("betAmount"));
            // SELECT on the offer takes ダブルアップ again, and the big or small guess comes back with
            // no game choice tapped.
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            guess(game, "bigState", 0x40001, -1, 0x00006);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            table.confirmUntil("the next round's bet", () -> CardTable.dialog() == 9);
            // A seven wins neither way, so the 60 payout is lost and the balance ends at 108, one
            // below 109.
            assertEquals("a seven is neither: the payout is lost", 49 + 60 - 1, CardTable.coins());
        } finally {
            game.close();
        }
    }

    /** With two logic steps a frame (as at a low frame rate), one key press moves once: RIGHT one card, DOWN to "low". */
    @Test
    public void oneStepPerKeyAtTwoStepsAFrame() throws Exception {
        GameHarness game = new GameHarness();
        CardTable table = new CardTable(game);
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            table.toBetScreen();
            table.startRound();
            // Pushing nextSampleTime to Long.MAX_VALUE and setting stepPattern to {2} pins the
            // loop at two logic steps a frame, the case in which a single press must still move
            // only once.
            CardTable.field("nextSampleTime").setLong(CardTable.view(), Long.MAX_VALUE);
            CardTable.field("stepPattern").set(CardTable.view(), new int[] {2});
            // These dealt cards make every card in hand playable, which the RIGHT check relies on.
            table.deal(0x00000, 0x00001, 0x10000, 0x00005, 0x20000, 0x00008);
            table.toTurn();
            int selected = CardTable.get("currentSlot");
            game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            // The modulo wraps the cursor from the last of the five slots back to the first.
            assertEquals("every card is playable: RIGHT selects the next", (selected + 1) % 5, CardTable.get("currentSlot"));

            toGameChoice(game, table, 143);
            table.confirmUntil("high & low", () -> GameHarness.top() == CardTable.view());
            guess(game, "highLowState", 0x40004, -1, 0x00009);
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals("DOWN lights ロー", 1, CardTable.get("guess"));
        } finally {
            game.close();
        }
    }

    /** Wins a round (30 coins), taps ダブルアップ on the offer and the game choice's row at y (240-based). */
    private static void toGameChoice(GameHarness game, CardTable table, int y) {
        // left and top turn 240-based board coordinates into screen ones; for example, a 480-wide
        // display gives left 120.
        int left = (Dialogs.getDisplayWidth() - 240) / 2;
        int top = (Dialogs.getDisplayHeight() - 240) / 2;
        table.winAndEndRound();
        table.tapSecondChoice();
        game.waitFor("the double-up offer", () -> CardTable.dialog() == 11);
        // (150, 118) on the board is the offer's ダブルアップ row.
        table.tap(left + 150, top + 118);
        game.waitFor("the game choice", () -> CardTable.dialog() == 12);
        table.tap(left + 150, top + y);
    }

    /** Waits for the guess and sets the card to beat (unless -1) and the next card. */
    private static void guess(GameHarness game, String state, int waiting, int previous, int next) {
        // The state alone is not enough: the view must also be on top, so that no dialog is still
        // open over it.
        game.waitFor("the guess", () -> GameHarness.top() == CardTable.view() && CardTable.get(state) == waiting);
        int slot = CardTable.get("currentSlot");
        if (previous != -1) {
            // backupSlots holds the card to beat and deck the card drawn next, both at the current
            // slot, so writing them before the guess fixes the result.
            CardTable.ints("backupSlots")[slot] = previous;
        }
        CardTable.ints("deck")[slot] = next;
    }
}
