/*
 * Static helpers that take a running GameHarness from the title to given screens by keys, and read
 * screens' private fields through reflection. They also stand in for the club app: installClub
 * registers its activities and actions with the package manager, bonusReply builds the result it
 * sends back, and nextIntent catches what the game starts. SubForms are told apart by screenType;
 * the waits here name 1 the resume message, 9 the bet screen, 13 the menu and 27 the item gift.
 */
package net.pelratra.android.ccbokujou;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import app.game.CardBattleView;
import app.game.SubForm;
import app.game.TitleForm;

import game.util.Crypto;

import java.io.ByteArrayOutputStream;

import ralrarex.android.util.DataIO;

/** Steps from the start to the game's screens, by keys as a player gives them. */
final class InGame {

    private InGame() {
    }

    /** The top screen when it is a SubForm of the given type, else null. */
    static SubForm sub(int type) {
        // Both the class and screenType must match, so a SubForm of another type on top gives
        // null.
        return GameHarness.top() instanceof SubForm && ((SubForm) GameHarness.top()).screenType == type
                ? (SubForm) GameHarness.top() : null;
    }

    /** From the start: the title's スタート, then SELECT through the daily gift and the messages to the bet screen. */
    static void toBetScreen(GameHarness game) {
        game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
        new CardTable(game).toBetScreen();
    }

    /** On the title with a suspended game: スタート, the resume message, then the game (the day's item gift, which
     * opens over it on its first frame, closed with SELECT). */
    static void resume(GameHarness game) {
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Each SELECT is followed by a wait for the screen it should bring, so no press is spent
        // on a screen still opening.
        game.waitFor("the resume message", () -> sub(1) != null);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the resumed game", () -> {
            // The gift can open over the game on its first frame, so the condition itself presses
            // SELECT to close it and keeps waiting until the game view is on top.
            if (sub(27) != null) {
                game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            }
            return GameHarness.top() instanceof CardBattleView;
        });
    }

    /** From the start: the bet screen's menu soft key opens the in-game menu (SubForm 13). */
    static SubForm toMenu(GameHarness game) {
        // When the bet screen is already on top, the walk from the title is skipped.
        if (sub(9) == null) {
            toBetScreen(game);
        }
        game.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        game.waitFor("the menu", () -> sub(13) != null);
        return sub(13);
    }

    /** Installs the club app's two activities (the install bonus Main and LobiMain). */
    static void installClub(android.app.Activity game) {
        // Each row gives the activity's class name first, then the intent actions it answers.
        String[][] actions = { { "Main", "net.pelratra.android.INSTALL_BONUS" },
            { "LobiMain", "net.pelratra.android.LOBI_CHAT", "net.pelratra.android.LOBI_RANKING" } };
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(game.getPackageManager());
        for (String[] activity : actions) {
            ComponentName name = new ComponentName("net.pelratra.android.kairoclub", "net.pelratra.android.kairoclub." + activity[0]);
            pm.addActivityIfNotPresent(name);
            for (int i = 1; i < activity.length; i++) {
                pm.addIntentFilterForActivity(name, new android.content.IntentFilter(activity[i]));
            }
        }
    }

    /** The club app's answer: serial, amount, time, type, entry id. */
    static Intent bonusReply(int amount, long time, int entryId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // InstallBonusTest expects the amount, 7 there, as the tickets added, and the time and
        // entry id inside the saved claim.
        DataIO.writeInt(out, 1);
        DataIO.writeInt(out, amount);
        DataIO.writeLong(out, time);
        DataIO.writeInt(out, 0);
        DataIO.writeInt(out, entryId);
        // Response 0 goes with the payload, passed as the string value of Crypto.encode's result.
        return new Intent().putExtra("net.pelratra.android.Response", 0)
                .putExtra("net.pelratra.android.InstallBonusData", Crypto.encode(out.toByteArray()).getValue());
    }

    /** The next intent the game starts, waiting for it. */
    static Intent nextIntent(GameHarness game) {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait;
        // getNextStartedActivity takes it off the queue, so each call returns the next intent.
        game.waitFor("a started intent", () -> (started[0] = org.robolectric.Shadows.shadowOf(
                game.activity.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A screen's own field, read as the screen draws it. */
    static Object field(Object screen, String name) {
        try {
            // getDeclaredField searches only the screen's own class, so a field declared in a
            // superclass is not found and the lookup fails as an AssertionError.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu's cursor to a row (0 チケット .. 5 中断する) and presses SELECT. */
    static void choose(GameHarness game, int row) {
        // The count of DOWNs starts from the top row, so the cursor must be on row 0 when this is
        // called.
        for (int i = 0; i < row; i++) {
            game.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }
}
