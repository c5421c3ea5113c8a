/*
 * Fills each store the client keeps (a friend record, the shared table bytes and the ad setting)
 * and saves. It then overwrites the in-memory copies and replays a boot: it reloads the local save
 * and starts the client again. The private started flag is cleared by reflection so that start
 * runs a second time in the same process. Each store must read back what was saved, and the stub
 * server must have counted one first boot and two boots in all.
 */
package net.pelratra.android.ccbokujou;

import app.ads.Ads;
import app.data.SharedTable;
import app.friend.FriendRequestMessages;
import app.friend.store.FriendRecord;
import app.game.TitleForm;
import app.menu.GameMenuScreen;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.service.ServerClient;
import ralrarex.android.util.Flags;
import ralrarex.android.util.SafeString;
import save.SaveManager;
import server.GameServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClientStateTest {

    /** The client's state rides in the game's save: friends, shared table, ad setting and boot count come back. */
    @Test
    public void clientStateSurvivesARestart() throws Exception {
        GameHarness game = new GameHarness();
        try {
            game.waitFor("the title", () -> GameHarness.top() instanceof TitleForm);
            GameMenuScreen gms = GameMenuScreen.getInstance();
            SaveManager client = SaveManager.getInstance();
            FriendRequestMessages friends = FriendRequestMessages.getInstance();
            FriendRecord friend = new FriendRecord();
            friend.name = SafeString.of("Hanako");
            friend.coins = new Flags(700);
            friends.records.addElement(friend);
            SharedTable.getInstance().readFrom(new byte[] {0, 2, 5, 9});
            Ads.getInstance().restore(new byte[] {1});
            // The save must follow every write above, since the restore returns the values present
            // at this call.
            client.save();

            // the restart: what the app held in memory is gone; the boot reads the save and starts the client from it
            friends.records.clear();
            // Different values are written, so a pass shows the restore worked and not leftover
            // memory.
            SharedTable.getInstance().readFrom(new byte[] {0, 0});
            Ads.getInstance().restore(new byte[] {0});
            Field started = ServerClient.class.getDeclaredField("started");
            started.setAccessible(true);
            started.set(client, false);
            assertTrue(gms.loadLocal());
            // The account id comes from the save data that loadLocal has just read.
            client.start("game-portal.example", "game-api.example", gms.saveData.accountIds[0]);
            client.ensureReady();

            assertEquals(1, friends.records.size());
            FriendRecord back = (FriendRecord) friends.records.elementAt(0);
            assertEquals("Hanako", SafeString.unwrap(back.name));
            assertEquals(700, back.coins.value());
            assertArrayEquals(new byte[] {0, 2, 5, 9}, SharedTable.getInstance().toBytes());
            assertTrue(Ads.getInstance().getSettings().isDisabled());
            // The first boot plus the replayed one make two boots; only the first counts as a
            // first boot.
            assertEquals("the boot count came back", Long.valueOf(1), GameServerStub.counters.get("first_boot"));
            assertEquals(Long.valueOf(2), GameServerStub.counters.get("boot"));
        } finally {
            game.close();
        }
    }
}
