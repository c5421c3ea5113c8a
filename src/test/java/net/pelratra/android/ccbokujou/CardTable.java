/*
 * Reads and writes the card view's private fields by reflection, and plays the game only through
 * key events and touches sent to the activity's content view. The turn and dialog helpers poll the
 * view's frame value and press SELECT while its upper half reads 0xA0000, so tests step past
 * scored hands and effects without knowing their timing. Touch points are given in the game area's
 * 240-unit space and turned into pixels using the area's offset and percentage scale. All state is
 * reached through the GameMenuScreen singleton, so the helpers work only once that screen and its
 * card view exist.
 */
package net.pelratra.android.ccbokujou;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.game.CardBattleView;
import app.game.SubForm;
import app.menu.GameMenuScreen;
import game.BaseForm;
import game.Sound;

import java.lang.reflect.Field;

import ralrarex.android.ui.Dialogs;

/** Reaches into the card game screen (its state is private) and plays it by keys and touches, as a player would. */
final class CardTable {

    /**
     * TURN is the frame value that toTurn waits for; CHECK is written by deal so the view checks
     * the slots and pile again.
     */
    static final int TURN = 0x60001;
    static final int CHECK = 0x40001;

    final GameHarness game;

    CardTable(GameHarness game) {
        this.game = game;
    }

    /**
     * Looked up on every call, so each helper sees whichever card view is current at that moment.
     */
    static CardBattleView view() {
        return GameMenuScreen.getInstance().cardBattleView;
    }

    /**
     * A missing or inaccessible field fails the test with an AssertionError instead of returning a
     * value.
     */
    static int get(String name) {
        try {
            return field(name).getInt(view());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, int value) {
        try {
            field(name).setInt(view(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object raw(String name) {
        try {
            return field(name).get(view());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the view's own array, so writes into it, as deal and the deck setup in the tests do,
     * change the game's state directly.
     */
    static int[] ints(String name) {
        return (int[]) raw(name);
    }

    static Field field(String name) {
        try {
            Field f = CardBattleView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static long coins() {
        return GameMenuScreen.getInstance().loadedData.longValues[0];
    }

    /** The open dialog's type, or -1 when the top screen is no dialog. */
    static int dialog() {
        // Any top screen that is not a SubForm gives -1, including the card view itself.
        return GameHarness.top() instanceof SubForm ? ((SubForm) GameHarness.top()).screenType : -1;
    }

    /** From the title: スタート, then SELECT through the daily gift and the first-visit pages up to the bet screen. */
    void toBetScreen() {
        // Up to 30 SELECT presses, 300 ms apart, step through whatever pages lie between the title
        // and dialog 9. The final wait fails the test if that was not enough.
        for (int i = 0; i < 30 && dialog() != 9; i++) {
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.pause(300);
        }
        game.waitFor("the bet screen", () -> dialog() == 9);
    }

    /** SELECT on the bet screen bets and deals; then the player's turn. */
    void startRound() {
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        toTurn();
    }

    /** Waits for the player's turn, confirming the effects (a scored hand) that wait for SELECT. */
    void toTurn() {
        // Up to 20 polls, 400 ms apart. SELECT is pressed only while the card view is on top in a
        // frame whose upper half is 0xA0000.
        for (int i = 0; i < 20 && !(GameHarness.top() == view() && get("frame") == TURN); i++) {
            if (GameHarness.top() == view() && (get("frame") & 0xFFFF0000) == 0xA0000) {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            game.pause(400);
        }
        game.waitFor("the player's turn", () -> GameHarness.top() == view() && get("frame") == TURN);
        game.pause(300);
    }

    /** Confirms the effects that wait for SELECT until the dialog of this type opens. */
    void toDialog(int type) {
        for (int i = 0; i < 20 && dialog() != type; i++) {
            if (GameHarness.top() == view() && (get("frame") & 0xFFFF0000) == 0xA0000) {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            game.pause(400);
        }
        game.waitFor("dialog " + type, () -> dialog() == type);
        game.pause(300);
    }

    /** Confirms with SELECT (an effect that waits for it) until the condition holds. */
    void confirmUntil(String what, java.util.function.BooleanSupplier condition) {
        // Unlike toTurn, SELECT is pressed on every poll, whatever screen is on top.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.pause(400);
        }
        game.waitFor(what, condition);
        game.pause(300);
    }

    /** Scores a royal flush (30 a coin bet), then ends the round with nothing playable: the offer of type 25. */
    void winAndEndRound() {
        // With a pile of -1 the royal flush is only scored. The next deal then puts the ace of
        // suit 0 against a hand that shares no suit or rank with it, so nothing can be played.
        deal(-1, 0x00009, 0x0000A, 0x0000B, 0x0000C, 0x00000);
        toTurn();
        deal(0x00000, 0x10001, 0x10002, 0x20003, 0x30004, 0x20006);
        toDialog(25);
    }

    /** Deals this hand and pile card and lets the game check them again (the state after a deal). */
    void deal(int pile, int... hand) {
        // Only the first five values are copied; a shorter hand makes arraycopy throw.
        System.arraycopy(hand, 0, ints("slots"), 0, 5);
        set("pileCard", pile);
        set("frame", CHECK);
        game.pause(500);
    }

    /** On the open choice panel (type 25), taps the second choice. */
    void tapSecondChoice() {
        // The point is 179 units across and 25 above the bottom of the display, passed through the
        // same 240-unit scaling as tap.
        tap(179, Dialogs.getDisplayHeight() - 25);
    }

    /** Drags hand card slot onto the pile with the finger, in view pixels. */
    void drag(int slot) {
        // The game area is a 240-unit square centred in the display. Slot n's card centre sits 48n
        // + 24 units from its left edge and 202 down; the pile target is at (120, 130). For slot 2
        // this gives left + 120, straight below the pile.
        int left = (Dialogs.getDisplayWidth() - 240) / 2;
        int top = (Dialogs.getDisplayHeight() - 240) / 2;
        float fromX = pixelX(left + slot * 48 + 3 + 21);
        float fromY = pixelY(top + 172 + 30);
        float toX = pixelX(left + 120);
        float toY = pixelY(top + 130);
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Five MOVE events 60 ms apart, each a fifth of the way, so the view receives a drag
        // rather than a jump.
        for (int i = 1; i <= 5; i++) {
            game.pause(60);
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5);
        }
        game.pause(60);
        touch(MotionEvent.ACTION_UP, toX, toY);
        game.pause(800);
    }

    /** A tap at a point of the game area, in its 240-based units. */
    void tap(int x, int y) {
        tapPixel(pixelX(x), pixelY(y));
    }

    /** A tap on a soft key's label (0 left, 1 right), in the band under the game area. */
    void tapSoftKey(int side) {
        BaseForm keys = BaseForm.getInstance();
        // Side 0 gives a quarter of the width and side 1 three quarters, the centres of the left
        // and right halves. The y lies half the keys' height below the game area's bottom edge.
        float x = keys.getX() + keys.getWidth() * (1 + 2 * side) / 4f;
        float y = Sound.getInstance().getY() + Sound.getInstance().getHeight() + keys.getHeight() / 2f;
        tapPixel(x, y);
    }

    private void tapPixel(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        game.pause(60);
        touch(MotionEvent.ACTION_UP, x, y);
        game.pause(400);
    }

    private static float pixelX(int x) {
        Sound area = Sound.getInstance();
        // getScale is a percentage: with a scale of 200, one unit is 2 pixels.
        return area.getX() + x * area.getScale() / 100f;
    }

    private static float pixelY(int y) {
        Sound area = Sound.getInstance();
        return area.getY() + y * area.getScale() / 100f;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        ((ViewGroup) game.activity.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(ev);
        // The event is recycled only after dispatch returns.
        ev.recycle();
    }
}
