/*
 * Makes a game screen throw during its frame while the # key is held, which logs the error into
 * saveData.texts[11] and leaves only the support screen (a SaveForm) running. The test fills the
 * log past its limit to check the 1024-character cut. It then sends the support data with the
 * server stopped, retries after restarting it on the same port, and checks what info.bin and
 * save.bin received. crashIntoSupport, dialog and answer are reused by SupportReceiveTest.
 */
package net.pelratra.android.ccbokujou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.game.CardBattleView;
import app.game.GameLoop;
import app.game.SaveForm;
import app.game.SubForm;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.screen.Screen;
import server.GameServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportSendTest {

    /** A screen that breaks in its frame, as damaged data would. */
    static final class Broken extends Screen {
        Broken() {
            super(6);
        }

        @Override
        public boolean update() {
            throw new IllegalStateException("damaged data");
        }
    }

    /** In a game, a frame breaks with # held; the error message is confirmed and the support screen runs alone. */
    static void crashIntoSupport(GameHarness game) {
        game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        game.waitFor("the game", () -> GameLoop.getInstance().getScreen(0) instanceof CardBattleView
                && GameMenuScreen.getInstance().loadedData != null);
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        game.pause(200);
        GameLoop.getInstance().showForm(new Broken());
        answer(game, "エラーが発生しました。", DialogInterface.BUTTON_POSITIVE);
        game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
        game.waitFor("the support screen", () -> GameHarness.top() instanceof SaveForm && GameLoop.getInstance().stackSize() == 1);
    }

    /**
     * Needs the exact message text, not a part of it; answer clicks the given button and waits 100
     * ms.
     */
    static AlertDialog dialog(GameHarness game, String message) {
        AlertDialog[] d = new AlertDialog[1];
        game.waitFor(message, () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && message.equals(String.valueOf(shadowOf(d[0]).getMessage())));
        return d[0];
    }

    static void answer(GameHarness game, String message, int button) {
        dialog(game, message).getButton(button).performClick();
        game.pause(100);
    }

    @Test
    public void crashLogsTheErrorAndTheSupportScreenSendsAllDataWithARetry() throws Exception {
        GameHarness game = new GameHarness();
        try {
            GameMenuScreen gms = GameMenuScreen.getInstance();
            StringBuilder old = new StringBuilder();
            // The log is seeded with 1100 x characters. Adding the error pushes it past 1024, and
            // the front is cut, so the kept 1024 characters still begin with x and end with the
            // exception text, including the SubForm:27 frame.
            for (int i = 0; i < 1100; i++) {
                old.append('x');
            }
            gms.saveData.texts[11] = old.toString();
            crashIntoSupport(game);
            String log = gms.saveData.texts[11];
            assertEquals("the log keeps its newest 1024 characters", 1024, log.length());
            assertTrue(log.startsWith("xxx"));
            assertTrue(log, log.contains("IllegalStateException: damaged data") && log.contains("SubForm:27"));
            // loadLocal re-reads the saved data, so the equality shows the cut log was written to
            // storage and not only kept in memory.
            assertTrue("the log is saved", gms.loadLocal() && log.equals(gms.saveData.texts[11]));

            // The port is read from the host:port system property, so the stub can be restarted on
            // the same address the client uses.
            int port = Integer.parseInt(System.getProperty("ccbokujou.server").split(":")[1]);
            GameServerStub.stop();
            // Four DOWN presses reach the send row. With the server stopped, the send confirm is
            // followed by a different SubForm, the retry prompt, and nothing has arrived on the
            // server yet.
            for (int i = 0; i < 4; i++) {
                game.key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the send confirm", () -> GameHarness.top() instanceof SubForm);
            Screen confirm = GameHarness.top();
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            game.waitFor("the retry", () -> GameHarness.top() instanceof SubForm && GameHarness.top() != confirm);
            assertTrue(GameServerStub.files.isEmpty());
            GameServerStub.start(port);
            game.key(KeyEvent.KEYCODE_DPAD_CENTER);
            answer(game, "送信を完了しました。\nご協力ありがとうございます。\nサポートへのご連絡も\nお願い致します。", DialogInterface.BUTTON_POSITIVE);
            game.waitFor("the app to end", () -> game.activity.isFinishing());
            // info.bin must carry ver=115 and an err= entry starting with the seeded x characters.
            // save.bin must start with "save0" and have -1 at index 6. The log is emptied once the
            // send succeeds.
            String info = new String(GameServerStub.files.get("info.bin"), "UTF-8");
            assertTrue(info, info.contains("\nver=115,") && info.contains("\nerr=x"));
            byte[] sent = GameServerStub.files.get("save.bin");
            assertEquals("save0", new String(sent, 0, 5, "US-ASCII"));
            assertEquals(-1, sent[6]);
            assertEquals("the log is cleared once sent", "", gms.saveData.texts[11]);
        } finally {
            game.close();
        }
    }
}
