package com.drarovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.burstly.Burstly;
import com.drarovex.tapjoy.DrarovexTapjoyConnect;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Wait;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallbacksTest {

    VerdeActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        ShadowLog.clear();
    }

    /** Waits for the engine's line and checks that it came on the GL thread. */
    static String engine(String part) throws Exception {
        String line = Wait.forLog("Engine", part);
        assertTrue(line, line.contains("[thread=GLThread"));
        return line;
    }

    @Test
    public void runOnThreadUsesTheUiThreadForZeroAndTheGlThreadForOne() throws Exception {
        assertEquals(activity, VerdeActivity.getActivity());
        final AtomicReference<Thread> gl = new AtomicReference<Thread>();
        final CountDownLatch ran = new CountDownLatch(1);
        activity.runOnThread(new Runnable() {
            public void run() {
                gl.set(Thread.currentThread());
                ran.countDown();
            }
        }, 1);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(gl.get().getName().startsWith("GLThread"));

        final List<Thread> ui = new ArrayList<Thread>();
        activity.runOnThread(new Runnable() {
            public void run() {
                ui.add(Thread.currentThread());
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ui.get(0));
    }

    @Test
    public void dialogOutcomesReachTheEngineOnTheGlThread() throws Exception {
        FacebookDialogHandler handler = new FacebookDialogHandler(7);
        Bundle values = new Bundle();
        values.putString("post_id", "42");
        handler.onComplete(values);
        handler.onFacebookError(new FacebookError("token expired"));
        handler.onError(new DialogError("no network", -2, "http://m.example/dialog"));
        handler.onCancel();

        assertTrue(engine("FacebookDialogHandler.nativeOnComplete delegate=7").contains("post_id=42"));
        assertTrue(engine("FacebookDialogHandler.nativeOnFacebookError delegate=7").contains("token expired"));
        assertTrue(engine("FacebookDialogHandler.nativeOnError delegate=7").contains("no network"));
        engine("FacebookDialogHandler.nativeOnCancel delegate=7");
    }

    @Test
    public void requestOutcomesReachTheEngineWithObjectAndState() throws Exception {
        FacebookRequestHandler handler = new FacebookRequestHandler(9);
        handler.onComplete("{\"id\":\"1\"}", "me");
        handler.onIOException(new IOException("reset"), "io");
        handler.onFileNotFoundException(new FileNotFoundException("gone"), "fnf");
        handler.onMalformedURLException(new MalformedURLException("bad url"), "url");
        handler.onFacebookError(new FacebookError("denied"), "fb");

        engine("nativeOnComplete object=9 response={\"id\":\"1\"} state=me");
        assertTrue(engine("nativeOnIOException object=9").contains("reset state=io"));
        assertTrue(engine("nativeOnFileNotFoundException object=9").contains("gone state=fnf"));
        assertTrue(engine("nativeOnMalformedURLException object=9").contains("bad url state=url"));
        assertTrue(engine("FacebookRequestHandler.nativeOnFacebookError object=9").contains("denied state=fb"));
    }

    @Test
    public void orientationForwardsAChangedAngleAtMostOncePer400Ms() throws Exception {
        OrientationEventHandler handler = new OrientationEventHandler(activity);
        handler.onOrientationChanged(90);
        Thread.sleep(200);
        assertTrue("no delegate, nothing sent", Wait.logs("Engine", "Orientation").isEmpty());

        handler.setDelegate(3);
        handler.onOrientationChanged(90);
        engine("nativeOnOrientationChanged delegate=3 orientation=90");
        handler.onOrientationChanged(180); // within 400 ms of the last one
        Thread.sleep(450);
        handler.onOrientationChanged(90); // a repeat
        handler.onOrientationChanged(270);
        engine("orientation=270");
        Thread.sleep(200);
        assertEquals(2, Wait.logs("Engine", "nativeOnOrientationChanged").size());
    }

    @Test
    public void downloadTrackingSendsTheHashedDeviceIdAndHandsOnTheAnswer() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        StubServer server = StubServer.start();
        Burstly.setTrackerUrl(server.url("/tracker"));

        new Burstly(5).burstlyDownloadTracking();
        engine("Burstly.callback delegate=5 result=confirmed com.meldelix.zombiesmash");
        Map<String, String> query = server.trackerQueries.get(0);
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest("356938035643809".getBytes("ISO-8859-1"))) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals(sha1.toString(), query.get("deviceId"));
        assertEquals("com.meldelix.zombiesmash", query.get("bundleId"));
        assertEquals("1", query.get("version"));

        server.stop();
        new Burstly(6).burstlyDownloadTracking();
        engine("Burstly.callback delegate=6 result=null");
    }

    @Test
    public void tapjoyPaidAppActionOnlyForANonEmptyId() throws Exception {
        DrarovexTapjoyConnect.requestTapjoyConnect("app1", "secret");
        DrarovexTapjoyConnect.requestTapjoyConnect("app2", "secret", "");
        DrarovexTapjoyConnect.requestTapjoyConnect("app3", "secret", "action9");
        assertEquals(3, Wait.logs("TapjoyConnect", "requestTapjoyConnect").size());
        assertTrue(Wait.logs("TapjoyConnect", "requestTapjoyConnect appId=app1 package=com.meldelix.zombiesmash").size() == 1);
        assertEquals(1, Wait.logs("TapjoyConnect", "enablePaidAppWithActionID").size());
        assertEquals(1, Wait.logs("TapjoyConnect", "enablePaidAppWithActionID appId=app3 actionId=action9").size());
    }
}
