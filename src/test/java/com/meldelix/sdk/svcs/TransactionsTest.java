/*
 * Checks that TransactionManager posts queued transactions in batches to the game server URL and
 * drops each from its queue once acknowledged. It also checks that ZTrack stats travel through the
 * shared instance. The static server URL is set before init, and each wait goes through
 * waitForAcks. That helper polls, under the manager's own lock, until mQueue is empty and
 * mPostThread is null, meaning all work is acknowledged and no post is in flight.
 */
package com.meldelix.sdk.svcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Wait;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    static void waitForAcks(final TransactionManager manager) throws Exception {
        // Polls every 20 ms for at most ten seconds; reading both fields under the manager's lock
        // keeps them consistent with the post thread.
        Wait.until("the queue to be acknowledged", () -> {
            synchronized (manager) {
                return manager.mQueue.isEmpty() && manager.mPostThread == null;
            }
        });
    }

    /**
     * Transactions in a batch are keyed by their sequence number as a string, starting at "0".
     */
    static JSONObject transaction(JSONObject batch, int sequence) throws Exception {
        return batch.getJSONObject("transactions").getJSONObject(Integer.toString(sequence));
    }

    @Test
    public void batchesReachTheGameServerAndAcknowledgedOnesLeaveTheQueue() throws Exception {
        StubServer server = StubServer.start();
        TransactionManager.setServerUrl(server.url("/game/zoo_game.json?authentication=none"));
        TransactionManager.init(RuntimeEnvironment.getApplication());
        TransactionManager game = TransactionManager.getGameInstance();

        String hash;
        synchronized (game) { // the post thread waits, so one batch and one answer carry all three
            // Only the first hash is kept; it must reappear as authHash of sequence 0.
            hash = game.addTransaction(new InitTransaction());
            game.addTransaction(new InitTransaction());
            game.addTransaction(new InitTransaction());
        }
        waitForAcks(game);
        JSONObject first = server.batches.get(0);
        // The first batch carries all three transactions; no answer has given a key yet, so
        // userKey is empty and zyUid is "0".
        assertEquals(3, first.getJSONObject("transactions").length());
        assertEquals("MobileGameController.init", transaction(first, 0).getString("functionName"));
        assertEquals(hash, transaction(first, 0).getString("authHash"));
        assertEquals("", first.getJSONObject("headers").getString("userKey"));
        assertEquals("0", first.getJSONObject("signedParams").getString("zyUid"));

        ZTrack.countStartupEvent("device_reboot", "dev1", "1.0", "z1");
        // The null argument goes out as an empty string in the data array, as the check below
        // shows.
        ZTrack.count("coins", "shop", "", "weapons", "axe", null, "buy");
        waitForAcks(TransactionManager.getSharedInstance());
        ZTrack.levelUp(5, 42);
        ZTrack.countStartupEvent(ZTrack.ZTRACK_STARTUP_LAUNCH, "dev1", "1.0", "z1");
        waitForAcks(TransactionManager.getSharedInstance());

        // Batch 1 is the first stats batch; the count stat is the first entry in its stats array.
        JSONObject stats = transaction(server.batches.get(1), 0);
        assertEquals("RecordStatsController.default", stats.getString("functionName"));
        JSONObject count = stats.getJSONObject("params").getJSONArray("stats").getJSONObject(0);
        assertEquals("count", count.getString("statfunction"));
        assertEquals("[\"coins\",\"shop\",\"\",\"weapons\",\"axe\",\"\",\"buy\"]", count.getJSONArray("data").toString());

        // Batches after index 1 carry the level and launch stats, two transactions in all; each
        // must carry a userKey, which the first answer supplied.
        int sent = 0;
        for (int b = 2; b < server.batches.size(); b++) {
            sent += server.batches.get(b).getJSONObject("transactions").length();
            String key = server.batches.get(b).getJSONObject("headers").getString("userKey");
            assertTrue("the key that the first answer gave goes out next", key.length() > 0);
        }
        assertEquals(2, sent);
        // Joining all batches into one text lets the substring checks search every batch at once.
        String statfunctions = server.batches.toString();
        assertTrue(statfunctions.contains("\"statfunction\":\"level\""));
        assertTrue(statfunctions.contains("device_launch"));
        // The reboot startup event never reaches the server, while the launch one does.
        assertTrue(!statfunctions.contains("device_reboot"));
        server.stop();
    }

    @Test
    public void batchWithNoAnswerIsPostedAgainOnlyAfterAPause() throws Exception {
        final AtomicInteger posts = new AtomicInteger();
        // Port 0 lets the system pick a free port.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            posts.incrementAndGet();
            // Status 200 with length -1 sends an answer with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        StubServer server = StubServer.start();
        TransactionManager.setServerUrl("http://127.0.0.1:" + empty.getAddress().getPort() + "/zoo_game.json");
        TransactionManager.init(RuntimeEnvironment.getApplication());
        TransactionManager game = TransactionManager.getGameInstance();

        game.addTransaction(new InitTransaction());
        // After the first post, a full second passes with no second post, so a batch with no
        // answer is not resent at once.
        Wait.until("the first post", () -> posts.get() == 1);
        Thread.sleep(1000);
        assertEquals(1, posts.get());
        // Pointing the manager at the StubServer lets the held transaction be acknowledged;
        // exactly one batch arrives there.
        TransactionManager.setServerUrl(server.url("/game/zoo_game.json?authentication=none"));
        waitForAcks(game);
        assertEquals(1, server.batches.size());
        empty.stop(0);
        server.stop();
    }
}
