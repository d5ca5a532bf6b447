/*
 * Checks the DAPI layer through three entry points against a local StubServer: DAPIClient with its
 * ResponseListener, the static DAPI facade and a DAPIEndpoint with queue and flush. Each publish
 * call sends {"userAction": ...}, and server.events records each publish the server accepted. So a
 * test checks both what the listener heard and what reached the server. The clients share the
 * ConnectionManager.INSTANCE singleton, whose burst timer one test shortens; tearDown puts it back
 * to 30000 ms and restarts it so later tests see the usual timing.
 */
package com.meldelix.sdk.svcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.sdk.net.ConnectionManager;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Results;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DapiTest {

    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // Restarting is needed for the new interval to take effect, as the queue test does with
        // 200 ms.
        ConnectionManager.INSTANCE.setBurstTimer(30000);
        ConnectionManager.INSTANCE.restartBurstTimer();
    }

    /** Hands each outcome on: the response, or the error code and message. */
    static ResponseListener<DAPIResponse> into(final Results<Object> results) {
        return new ResponseListener<DAPIResponse>() {
            public void onSuccess(int statusCode, DAPIResponse result) {
                results.add(result);
            }

            public void onError(int errorCode, String errorMessage, DAPIResponse result) {
                results.add(errorCode + ": " + errorMessage);
            }
        };
    }

    /**
     * Prefixes each outcome with name so a test can tell which queued call produced which line;
     * results are trimmed, exceptions kept as their toString.
     */
    static DAPIListener into(final Results<String> results, final String name) {
        return new DAPIListener() {
            public void onResult(String result) {
                results.add(name + " " + result.trim());
            }

            public void onException(Exception e) {
                results.add(name + " " + e);
            }
        };
    }

    static String publish(String action) throws Exception {
        return new JSONObject().put("userAction", action).toString();
    }

    @Test
    public void clientCallReachesTheServiceAndItsListenerGetsTheResponse() throws Exception {
        // The server has no secret for app1 in this test, and the client sets none, and the call
        // succeeds.
        DAPIClient client = new DAPIClient(app, server.url("/dapi/"), "app1", null, "18");
        Results<Object> results = new Results<Object>();
        client.call("casper.publish", publish("call"), into(results));
        DAPIResponse response = (DAPIResponse) results.next();
        assertTrue(response.isSuccess());
        // getData gives only the data part of the reply as text, unlike the full envelope that
        // DAPIListener receives.
        assertEquals("{\"status\":true}", response.getData());
        assertEquals("call", server.events.get(0).getString("userAction"));
    }

    @Test
    public void clientSignsWithTheAppSecret() throws Exception {
        // Once the server holds a secret for app1, it checks each request's signature against it.
        server.setAppSecret("app1", "s3cret");
        DAPIClient client = new DAPIClient(app, server.url("/dapi/"), "app1", null, "18");
        Results<Object> results = new Results<Object>();
        client.setAppSecret("s3cret");
        client.call("casper.publish", publish("signed"), into(results));
        assertTrue(((DAPIResponse) results.next()).isSuccess());

        // A wrong secret is refused by the server but still arrives through onSuccess, as a
        // response whose isSuccess is false and whose msg explains why.
        client.setAppSecret("wrong");
        client.call("casper.publish", publish("forged"), into(results));
        DAPIResponse refused = (DAPIResponse) results.next();
        assertFalse(refused.isSuccess());
        assertEquals("bad signature", refused.getMsg());
        // Only the signed publish was recorded; the forged one never became an event.
        assertEquals(1, server.events.size());
    }

    @Test
    public void queuedCallsWaitForAFullQueueOrTheBurst() throws Exception {
        DAPIClient client = new DAPIClient(app, server.url("/dapi/"), "app1", null, "18");
        // With room for two, the first queued call waits; the 300 ms sleep gives any early send
        // time to show, and the empty events list proves none happened.
        client.setMaxQueueSize(2);
        Results<Object> results = new Results<Object>();
        client.queue("casper.publish", publish("first"), into(results));
        Thread.sleep(300);
        assertTrue(server.events.isEmpty());
        client.queue("casper.publish", publish("second"), into(results));
        // The second call fills the queue, and both go out; one outcome arrives for each.
        results.next();
        results.next();
        assertEquals(2, server.events.size());

        // With the queue holding just one call it is never full, so the third goes out only when
        // the 200 ms burst timer fires.
        ConnectionManager.INSTANCE.setBurstTimer(200);
        ConnectionManager.INSTANCE.restartBurstTimer();
        client.queue("casper.publish", publish("third"), into(results));
        assertTrue(((DAPIResponse) results.next()).isSuccess());
        // Events build up across the test, so first, second and third sit at indexes 0, 1 and 2.
        assertEquals("third", server.events.get(2).getString("userAction"));
    }

    @Test
    public void twoClientsSendingAtOnceDoNotBlockEachOther() throws Exception {
        final DAPIClient a = new DAPIClient(app, server.url("/dapi/"), "app1", null, "18");
        final DAPIClient b = new DAPIClient(app, server.url("/dapi/"), "app1", null, "18");
        final Results<Object> results = new Results<Object>();
        // Runs b's call on its own thread so it can be started while a's monitor is already held.
        final Thread other = new Thread(() -> {
            try {
                b.call("casper.publish", publish("b"), into(results));
            } catch (Exception e) {
                results.add(e);
            }
        });
        // Holds a's monitor, starts b's call, waits for b to block or finish, then calls a while
        // still holding the monitor.
        Thread self = new Thread(() -> {
            try {
                // a is inside a call of its own when b's call tells the other clients
                synchronized (a) {
                    other.start();
                    // Polls every 5 ms; the loop also ends if b's call completes without ever
                    // blocking.
                    while (other.getState() != Thread.State.BLOCKED && other.getState() != Thread.State.TERMINATED) {
                        Thread.sleep(5);
                    }
                    a.call("casper.publish", publish("a"), into(results));
                }
            } catch (Exception e) {
                results.add(e);
            }
        });
        self.start();
        // Joins are bounded, so a deadlock shows as a thread still alive rather than a hung test.
        self.join(10000);
        other.join(10000);
        assertFalse("the two calls are stuck", self.isAlive() || other.isAlive());
        // Both calls must succeed, and both publishes must be recorded.
        assertTrue(((DAPIResponse) results.next()).isSuccess());
        assertTrue(((DAPIResponse) results.next()).isSuccess());
        assertEquals(2, server.events.size());
    }

    @Test
    public void unreachableServiceGivesTheListenerAnError() throws Exception {
        // The server is stopped before the client is built, so the request cannot connect and the
        // listener gets code 600.
        server.stop();
        DAPIClient client = new DAPIClient(app, server.url("/dapi/"), "app1", null, "18");
        Results<Object> results = new Results<Object>();
        client.call("casper.publish", publish("lost"), into(results));
        String error = (String) results.next();
        assertTrue(error, error.startsWith("600: "));
    }

    @Test
    public void dapiCallReachesTheServiceThroughTheEndpoint() throws Exception {
        // The facade is static and set up once with app id, an empty user and "18"; its URL is
        // pointed at the server before the call.
        DAPI.init("app1", "", "18");
        DAPI.setUrl(server.url("/dapi/"));
        Results<String> results = new Results<String>();
        DAPI.call("casper.publish", publish("one"), into(results, "one"));
        // DAPIListener receives the whole reply envelope, result plus data, as text.
        assertEquals("one {\"result\":\"success\",\"data\":{\"status\":true}}", results.next());
        assertEquals("one", server.events.get(0).getString("userAction"));
    }

    @Test
    public void queuedEndpointCallsGoAsOneBatchAndEachListenerGetsItsResult() throws Exception {
        DAPIEndpoint endpoint = DAPI.createEndpoint("app1", "", "18");
        endpoint.setUrl(server.url("/dapi/"));
        Results<String> results = new Results<String>();
        // Three calls wait in the endpoint; one names a method the server does not know.
        endpoint.queue("pushNotification.send",
                "{\"messageType\":\"1\",\"receiver\":{\"zid\":\"z2\"},\"messageBody\":\"hi\"}", into(results, "send"));
        endpoint.queue("casper.publish", publish("batched"), into(results, "publish"));
        endpoint.queue("no.such", "{}", into(results, "unknown"));
        assertTrue(server.events.isEmpty());
        // Flush sends the queued calls together; each listener gets its own entry in queue order.
        // The unknown method fails only its own entry, with result "failure" and a msg.
        endpoint.flush();
        assertEquals("send {\"result\":\"success\",\"data\":\"1\"}", results.next());
        assertEquals("publish {\"result\":\"success\",\"data\":{\"status\":true}}", results.next());
        assertEquals("unknown {\"result\":\"failure\",\"msg\":\"unknown method no.such\"}", results.next());
        // Only the publish becomes an event, so "batched" is at index 0 even though the send call
        // was queued first.
        assertEquals("batched", server.events.get(0).getString("userAction"));
    }

    @Test
    public void endpointSignsWithTheSessionOrTheAppSecret() throws Exception {
        // With user u1 and a session set, the call is accepted while the server still holds no
        // secret for app1.
        DAPIEndpoint endpoint = DAPI.createEndpoint("app1", "u1", "18");
        endpoint.setUrl(server.url("/dapi/"));
        endpoint.setSession("sess1");
        Results<String> results = new Results<String>();
        endpoint.call("casper.publish", publish("session"), into(results, "session"));
        assertTrue(results.next().contains("success"));

        // Clearing the user makes the endpoint use the app secret, and the server, holding none
        // for app1, answers "unknown app app1".
        endpoint.setUser("");
        endpoint.setAppSecret("s3cret");
        endpoint.call("casper.publish", publish("secret"), into(results, "secret"));
        assertEquals("secret {\"result\":\"failure\",\"msg\":\"unknown app app1\"}", results.next());
        // After the server learns the secret the same call succeeds.
        server.setAppSecret("app1", "s3cret");
        endpoint.call("casper.publish", publish("secret"), into(results, "secret"));
        assertTrue(results.next().contains("success"));
        // Two events: the session publish and the accepted secret publish; the refused one left
        // none.
        assertEquals(2, server.events.size());
    }
}
