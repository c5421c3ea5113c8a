/*
 * Seeds GameServerStub with a save pack, crashes the game into the support screen through
 * SupportSendTest.crashIntoSupport, then enters three codes in turn. An unknown code and a
 * truncated pack are each reported in a dialog. The good code imports the record, after which the
 * app ends and the server file is gone. enterCode reads the native code dialog through its
 * Robolectric shadow.
 */
package net.pelratra.android.ccbokujou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.io.ResourceReader;
import ralrarex.android.util.DataIO;
import server.GameServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportReceiveTest {

    /** The support screen takes a support code: an unknown one or a broken save is reported, a held one is downloaded, imported and deleted. */
    @Test
    public void supportCodeReceivesTheSaveTheServerHolds() throws Exception {
        // The pack is laid out as the ASCII bytes "save0", then the bytes 2 and 0, then the record
        // written by DataIO.writeBytes. A code's file on the stub is the code plus ".bin".
        byte[] record = {1, 2, 3, 4, 5, 6, 7};
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        pack.write("save0".getBytes("US-ASCII"));
        pack.write(2);
        pack.write(0);
        DataIO.writeBytes(pack, record, true);
        GameServerStub.files.put("A1B2.bin", pack.toByteArray());
        GameHarness game = new GameHarness();
        try {
            SupportSendTest.crashIntoSupport(game);
            // UP moves the support screen's cursor off the row it opens on; each enterCode then
            // presses SELECT on the row reached.
            game.key(KeyEvent.KEYCODE_DPAD_UP);
            enterCode(game, "NOSUCH");
            SupportSendTest.answer(game, "該当するデータが存在しません。", DialogInterface.BUTTON_POSITIVE);
            // BAD1 is the same pack with its last two bytes cut off, so the record cannot be read
            // in full and is reported as incompatible.
            GameServerStub.files.put("BAD1.bin", java.util.Arrays.copyOf(pack.toByteArray(), pack.size() - 2));
            enterCode(game, "BAD1");
            SupportSendTest.answer(game, "データに互換性がありません", DialogInterface.BUTTON_POSITIVE);
            enterCode(game, "A1B2");
            SupportSendTest.answer(game, "受信完了しました。", DialogInterface.BUTTON_POSITIVE);
            game.waitFor("the app to end", () -> game.activity.isFinishing());
            // After import, slot (0, 1) of ResourceReader holds exactly the seven record bytes.
            assertArrayEquals(record, ResourceReader.load(0, 1));
            assertFalse("the server deletes what was received", GameServerStub.files.containsKey("A1B2.bin"));
        } finally {
            game.close();
        }
    }

    /** お問合せコードを入力: the code is typed into the text entry and confirmed. */
    private static void enterCode(GameHarness game, String code) {
        game.key(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog[] d = new AlertDialog[1];
        game.waitFor("the code entry", () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && shadowOf(d[0]).getView() != null);
        ((EditText) ((ViewGroup) shadowOf(d[0]).getView()).getChildAt(0)).setText(code);
        d[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.pause(100);
    }
}
