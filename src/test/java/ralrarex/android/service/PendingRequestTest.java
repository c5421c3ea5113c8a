/*
 * Tests how ServerClient sends the requests queued in pendingRequests once it has connected to a
 * local GameServerStub. One test checks that a refusal keeps a request without counting an
 * attempt. The other checks that transport failures use up maxAttempts and then drop the request.
 * The stub is stopped after every test.
 */
package ralrarex.android.service;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.util.SafeString;
import server.GameServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The requests kept in the client's state are sent once it is connected; failures are retried or dropped by its rules. */
@RunWith(RobolectricTestRunner.class)
public class PendingRequestTest {

    /**
     * save and load do nothing, so queue changes stay in memory only and the two tests cannot
     * affect each other through storage.
     */
    private final ServerClient client = new ServerClient() {
        @Override
        public void save() {
        }

        @Override
        public void load() {
        }
    };

    /**
     * Queues a request directly with the current time. The URL is wrapped in SafeString and ends
     * with the script and query the stub receives.
     */
    private ServerClient.PendingRequest request(String script) {
        ServerClient.PendingRequest r = new ServerClient.PendingRequest();
        r.url = SafeString.of("http://game-api.example/android/gm37/cgi/" + script);
        r.timestamp = System.currentTimeMillis();
        client.pendingRequests.addElement(r);
        return r;
    }

    /**
     * start(0) lets the stub pick a free port and returns it. The property points the client at
     * that port, and syncClock must succeed before requests are sent.
     */
    private void connect() throws IOException {
        System.setProperty("ccbokujou.server", "127.0.0.1:" + GameServerStub.start(0));
        client.start("game-portal.example", "game-api.example", null);
        assertTrue(client.syncClock());
    }

    @After
    public void stop() {
        GameServerStub.stop();
    }

    @Test
    public void sentOnceConnectedAndKeptWhenTheServerRefuses() throws Exception {
        connect();
        request("regist.php?name=a");
        // The stub refuses this counter request with status 2. Even with maxAttempts at 1 it stays
        // queued with attempts still 0, while the regist request is sent with an empty userid and
        // removed.
        ServerClient.PendingRequest refused = request("counter.php?_1=AAAA&_2=bad");
        refused.maxAttempts = 1;
        client.sendCounters(null, null, false);
        assertTrue(GameServerStub.requests.toString(), GameServerStub.requests.contains("regist.php?{name=a, userid=}"));
        assertEquals("a refusal (status 2) keeps the request and does not count", 1, client.pendingRequests.size());
        assertEquals(0, refused.attempts);
    }

    @Test
    public void droppedWhenItsAttemptsRunOut() throws Exception {
        connect();
        ServerClient.PendingRequest r = request("regist.php?name=b");
        r.maxAttempts = 2;
        // With the server down, every send fails. The first pass uses one of two attempts and
        // keeps the request; the second uses the last attempt and drops it.
        GameServerStub.stop();
        client.sendCounters(null, null, false);
        assertEquals(1, client.pendingRequests.size());
        client.sendCounters(null, null, false);
        assertEquals(0, client.pendingRequests.size());
    }
}
