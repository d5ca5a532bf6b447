/*
 * Runs SMACClient against a local StubServer, one feature area per test: device contacts,
 * permissions at user, game and message level, messages between two users, and failures. Each
 * client is pointed at the server's /dapi/ path. Each listener puts its outcome on one shared
 * Results queue, so a test reads outcomes back in call order with results.next(). setUp starts the
 * server and registers a secret for app1 before each test, and tearDown stops it.
 */
package com.meldelix.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.sdk.push.SMACClient.FilterType;
import com.meldelix.sdk.push.SMACClient.GroupType;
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
public class SMACClientTest {

    StubServer server;
    Application app;
    /**
     * Shared by every listener in a test; next() waits at most ten seconds for each outcome and
     * fails the test if none comes.
     */
    final Results<Object> results = new Results<Object>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Only app1 is known to the server, which is why a client built for app2 is refused in
        // failuresReachTheListener.
        server.setAppSecret("app1", "s3cret");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    SMACClient client(String zid) {
        // Every client made here carries the same app id and secret and differs only in zid, so z1
        // and z2 act as two users of one app.
        SMACClient client = new SMACClient(app, "app1", "s3cret", "18", zid);
        client.setUrl(server.url("/dapi/"));
        return client;
    }

    /** Hands on a result as it is, and an error as "error: message". */
    <T> SMACResponseListener<T> listener() {
        // The type parameter only satisfies the client's method signatures; Results stores every
        // outcome as Object, and callers cast it back.
        return new SMACResponseListener<T>() {
            public void onSuccess(T result) {
                results.add(result);
            }

            public void onError(String errorMessage) {
                results.add("error: " + errorMessage);
            }
        };
    }

    @Test
    public void contactsAreRegisteredListedAndRemoved() throws Exception {
        SMACClient client = client("z1");
        // Set before registering, so the listed contact carries it back as skuId.
        client.setMobileMasterGameId("sku9");
        client.registerToken("tok1", "udid1", this.<Boolean>listener());
        assertEquals(true, results.next());

        client.getDeviceList(FilterType.PRIMARY, this.<JSONObject>listener());
        JSONObject contact = ((JSONObject) results.next()).getJSONArray("contacts").getJSONObject(0);
        assertEquals("tok1", contact.getString("token"));
        assertEquals("udid1", contact.getString("udId"));
        assertEquals("sku9", contact.getString("skuId"));

        // The first removal reports true; the repeat reports false because the token is already
        // gone.
        client.removeDeviceFromList("tok1", FilterType.ALL, this.<Boolean>listener());
        assertEquals(true, results.next());
        client.removeDeviceFromList("tok1", FilterType.ALL, this.<Boolean>listener());
        assertEquals(false, results.next());
        // With no contacts left the result is null, which Results keeps as a marker and hands back
        // as null.
        client.getDeviceList(null, this.<JSONObject>listener());
        assertNull(results.next());
    }

    @Test
    public void permissionsAreSetAndListed() throws Exception {
        SMACClient client = client("z1");
        client.setUserLevelPermission(GroupType.MARKETING, true, this.<Boolean>listener());
        assertEquals(true, results.next());
        // The Boolean each setter returns matches the value set: true for the user-level call,
        // false here.
        client.setGameLevelPermission(GroupType.TRANSACTIONAL, false, this.<Boolean>listener());
        assertEquals(false, results.next());
        client.setMessageLevelPermission(3, false, this.<JSONObject>listener());
        assertEquals("off", ((JSONObject) results.next()).getString("permission"));

        // The listing groups by level: user by group name, game by app id and then group, and
        // message by the message type number as a string key.
        client.getPermissionList(this.<JSONObject>listener());
        JSONObject permissions = (JSONObject) results.next();
        assertEquals("on", permissions.getJSONObject("user").getString("marketing"));
        assertEquals("off", permissions.getJSONObject("game").getJSONObject("app1").getString("transactional"));
        assertEquals("off", permissions.getJSONObject("message").getString("3"));
    }

    @Test
    public void messagesAreSentReadAndRemoved() throws Exception {
        // On a freshly started server the first message gets id "1".
        client("z1").sendNotification(2, "z2", "come back", this.<String>listener());
        String id = (String) results.next();
        assertEquals("1", id);

        SMACClient receiver = client("z2");
        receiver.getMessage(id, this.<JSONObject>listener());
        assertEquals("come back", ((JSONObject) results.next()).getString("messageBody"));
        // A Void listener receives null on success; removing the same id again fails with the id
        // in the message.
        receiver.removeMessage(id, this.<Void>listener());
        assertNull(results.next());
        receiver.removeMessage(id, this.<Void>listener());
        assertEquals("error: no message 1", results.next());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // app2 is not registered on the server, so the refusal arrives through onError with the
        // app id in the text.
        SMACClient unknown = new SMACClient(app, "app2", "other", "18", "z1");
        unknown.setUrl(server.url("/dapi/"));
        unknown.getPermissionList(this.<JSONObject>listener());
        assertEquals("error: unknown app app2", results.next());

        // With the server down the request cannot connect, and the connection failure text reaches
        // onError; the whole message is the assertion text so a mismatch shows it.
        server.stop();
        client("z1").getPermissionList(this.<JSONObject>listener());
        String error = (String) results.next();
        assertTrue(error, error.startsWith("error: ") && error.contains("Connect"));
    }
}
