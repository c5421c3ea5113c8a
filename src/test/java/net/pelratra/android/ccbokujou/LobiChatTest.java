/*
 * With the club app registered and the locale set to ja-rJP, key 1 on the in-game menu starts the
 * club app's chat activity. The test decodes the intent's payload and checks it holds 37, then a
 * long of 0, and nothing more.
 */
package net.pelratra.android.ccbokujou;

import android.content.Intent;
import android.view.KeyEvent;

import game.util.Crypto;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP")
public class LobiChatTest {

    @Test
    public void theMenuChatButtonStartsLobiChat() throws Exception {
        GameHarness game = new GameHarness();
        try {
            // installClub also registers the chat action, which the started intent must resolve
            // to.
            InGame.installClub(game.activity);
            InGame.toMenu(game);
            game.key(KeyEvent.KEYCODE_1);
            Intent chat = InGame.nextIntent(game);
            assertEquals("net.pelratra.android.LOBI_CHAT", chat.getAction());
            assertEquals("net.pelratra.android.kairoclub.LobiMain", chat.getComponent().getClassName());
            assertEquals(100, chat.getIntExtra("net.pelratra.android.LobiDataVersion", 0));
            byte[] payload = Crypto.decode(chat.getStringExtra("net.pelratra.android.LobiData"));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            assertEquals(37, in.readInt());
            assertEquals(0L, in.readLong());
            // available() reaching 0 after one int and one long means the payload is exactly 12
            // bytes.
            assertEquals("chat carries no table", 0, in.available());
        } finally {
            game.close();
        }
    }
}
