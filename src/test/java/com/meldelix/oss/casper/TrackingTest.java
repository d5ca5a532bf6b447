/*
 * Tests install tracking against the stub server's /dapi/ endpoint: the first launch is sent once
 * as AppFireFirstTime, and every ad click is sent as its own AdClick event. The first-launch event
 * carries the source game id and the device's ANDROID_ID, and the fact that it was sent is stored
 * in OSSTrack_Prefs.
 */
package com.meldelix.oss.casper;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.drarovex.activity.VerdeActivity;
import com.galtalor.InstallTracker;
import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void firstLaunchIsReportedOnceAndAdClicksEachTime() throws Exception {
        final StubServer server = StubServer.start();
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // Setting ANDROID_ID lets the test check the zDID field against a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Tracking tracking = Tracking.getInstance(activity);
        // The singleton's URL must be set before startTracking, or the launch would go elsewhere.
        tracking.setUrl(server.url("/dapi/"));

        InstallTracker.startTracking("g7");
        Wait.until("the first launch", () -> server.events.size() == 1);
        JSONObject launch = server.events.get(0);
        assertEquals("AppFireFirstTime", launch.getString("userAction"));
        assertEquals("g7", launch.getString("sourceGameId"));
        assertEquals("a1b2", launch.getString("zDID"));
        // Once app_first_fire is stored, the appLaunch below must send nothing more.
        Wait.until("the launch to be remembered", () -> activity.getSharedPreferences("OSSTrack_Prefs", 0).contains("app_first_fire"));

        tracking.appLaunch("g7");
        tracking.adClicked("g7", "g8", "com.other.game");
        tracking.adClicked("g7", "g9", "market://x", "web", "aff", "cr", "camp");
        Wait.until("the ad clicks", () -> server.events.size() == 3);
        JSONObject first = click(server, "g8");
        JSONObject second = click(server, "g9");
        assertEquals("AdClick", first.getString("userAction"));
        assertEquals("com.other.game", first.getString("targetGame"));
        assertEquals("camp", second.getString("campaign"));
        assertEquals("g9", second.getString("targetGameId"));
        // The pause leaves time for a stray event; a total of 3 (launch plus two clicks) shows
        // appLaunch sent nothing.
        Thread.sleep(200);
        assertEquals(3, server.events.size());
        server.stop();
    }

    /** The two clicks go out on their own threads, so they may reach the server in either order. */
    private static JSONObject click(StubServer server, String targetGameId) throws Exception {
        // subList(1, 3) skips the launch event at index 0 and looks only at the two clicks.
        for (JSONObject event : server.events.subList(1, 3)) {
            if (targetGameId.equals(event.optString("targetGameId"))) return event;
        }
        throw new AssertionError("no ad click for " + targetGameId);
    }
}
