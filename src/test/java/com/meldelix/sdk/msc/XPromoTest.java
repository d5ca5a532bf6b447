/*
 * Tests cross-promotion. MSCCounter fetches badge and inbox counts from the stub server and hands
 * them to listeners. XPromoBadgeQuery passes a badge count on to the engine. XPromoActivity hosts
 * a static PromoWebView that loads the promo page, injects the user's details when the page
 * finishes, and exposes ZJavaScriptInterface. When the JavaScript bridge is broken, the same calls
 * arrive instead as sgs:bridgeFix: URLs. Both listeners write into counts, and tests read the
 * values back in order with next(). tearDown removes the inbox listener and clears the static web
 * view so they cannot reach the next test.
 */
package com.meldelix.sdk.msc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.drarovex.activity.VerdeActivity;
import com.galtalor.XPromoBadgeQuery;
import com.meldelix.oss.casper.Tracking;
import com.meldelix.sdk.msc.XPromoActivity.PromoWebView;
import com.meldelix.sdk.msc.XPromoActivity.ZJavaScriptInterface;
import com.meldelix.sdk.util.JavascriptBridgeTest;
import com.meldelix.sdk.util.Log;
import com.meldelix.stubs.StubServer;
import com.meldelix.testing.Results;
import com.meldelix.testing.Wait;
import com.meldelix.zombiesmash.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XPromoTest {

    StubServer server;
    Application app;
    /**
     * Shared by both listeners below; badge results are strings and inbox results are integers.
     */
    final Results<Object> counts = new Results<Object>();

    final XPromoBadgeCountListener badges = new XPromoBadgeCountListener() {
        public void updateCount(int count, String modifyTime) {
            // "count@modifyTime" lets one string check both the count and the time reported with
            // it.
            counts.add(count + "@" + modifyTime);
        }
    };

    final XPromoCountListener inbox = new XPromoCountListener() {
        public void updateCount(int count) {
            counts.add(count);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The counter's URL is static, so it is pointed at each test's new server.
        MSCCounter.setUrl(server.url("/dapi/"));
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        XPromoActivity.removeCountListener(inbox);
        // The web view is held statically; without clearing it, the next test's open() could reuse
        // this one.
        XPromoActivity.setWebView(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void badgeCountIsReportedOnlyForNewOrForcedPromotions() throws Exception {
        // g1 has two promotions, so its count is 2, reported with the newest of their last values,
        // 310.
        server.addPromotion("g1", "100", "200", "300");
        server.addPromotion("g1", "150", "250", "310");
        server.addPromotion("g2", "default", "default", "5");
        MSCCounter counter = new MSCCounter();
        // With null previous times the promotions count as new, so a count is reported.
        counter.getBadgeCount("g1", null, null, badges);
        assertEquals("2@310", counts.next());
        // It is still reported while either previous time is behind 310; at the call below where
        // both are 310, nothing comes.
        counter.getBadgeCount("g1", "310", "300", badges);
        assertEquals("2@310", counts.next());
        counter.getBadgeCount("g2", "5", "5", badges);
        // The "default" values still yield a count for g2's one promotion.
        assertEquals("1@5", counts.next());
        counter.getBadgeCount("g1", "310", "310", badges);
        // g3 has no promotions, so no count is reported.
        counter.getBadgeCount("g3", null, null, badges);
        // This path does not return a badge response, so parsing fails and the failure is logged
        // instead of a count.
        MSCCounter.setUrl(server.url("/tracker"));
        Log.init(app, true); // as a debug build, so the line below reaches the system log
        counter.getBadgeCount("g1", null, null, badges);
        Wait.forLog("MSCCounter", "Could not parse badge count response");
        // The pause lets any late report arrive before the empty check.
        Thread.sleep(300);
        assertTrue("seen, empty and bad badges are not reported", counts.isEmpty());
    }

    @Test
    public void badgeQueryHandsTheCountToTheEngine() throws Exception {
        server.addPromotion("g1", "100", "200", "300");
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // Both stored times match the newest promotion, so the first query must reach the engine
        // with nothing.
        activity.getSharedPreferences("XPromoActivity_Prefs", 0).edit().putString("prevModifyTime", "300")
                .putString("prevViewedModifyTime", "300").commit();
        new XPromoBadgeQuery("g1", 12).getBadgeCount();
        Thread.sleep(500);
        assertTrue("nothing new, nothing sent", Wait.logs("Engine", "XPromoBadgeQuery").isEmpty());
        // A newer promotion makes the next query new; it reaches the engine on the GLThread with
        // g1's count of 2.
        server.addPromotion("g1", "100", "200", "400");
        new XPromoBadgeQuery("g1", 12).getBadgeCount();
        String line = Wait.forLog("Engine", "XPromoBadgeQuery.callback object=12");
        assertTrue(line, line.contains("count=2 [thread=GLThread"));
    }

    @Test
    public void inboxCountsComeFromTheRequestsToTheUser() throws Exception {
        server.addRequest("m1", "g1", 1000);
        server.addRequest("m1", "g1", 2000);
        server.addRequest("m1", "g3", 3000);
        server.addRequest("fb1", "g1", 10);
        MSCCounter counter = new MSCCounter();
        // Of m1's g1 requests, only the one at 2000 is after 1500, so the count is 1.
        counter.getInboxCount("g1", "z1", "m1", "1500", inbox);
        assertEquals(1, counts.next());
        // An empty time counts every g1 request for m1: 2.
        counter.getInboxCount("g1", "z1", "m1", "", inbox);
        assertEquals(2, counts.next());
        Log.init(app, true); // as a debug build, so the lines below reach the system log
        // The longer form counts the g1 requests for the uid fb1, of which there is one.
        counter.getInboxCount("g1", "fb1", "token-4711", "3600", "z1", null, null, inbox);
        assertEquals(1, counts.next());
        assertTrue(!Wait.logs("MSCCounter", "getRequestCount").isEmpty());
        // The token is passed in but must not appear in any MSCCounter log line.
        assertTrue("the access token stays out of the log", Wait.logs("MSCCounter", "token-4711").isEmpty());
    }

    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    ActivityController<XPromoActivity> controller;

    XPromoActivity open() {
        // The ids, access token and expiry go in as extras; the page script later exposes them as
        // window variables.
        Intent intent = new Intent(app, XPromoActivity.class).putExtra(XPromoActivity.BUNDLE_ZID, "z1")
                .putExtra(XPromoActivity.BUNDLE_MASTER_ZID, "m1").putExtra(XPromoActivity.BUNDLE_GAME_ID, "g1")
                .putExtra(XPromoActivity.BUNDLE_UID, "fb1").putExtra(XPromoActivity.BUNDLE_ACCESS_TOKEN, "tok")
                .putExtra(XPromoActivity.BUNDLE_EXPIRES, "3600");
        controller = Robolectric.buildActivity(XPromoActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static String lastUrl() {
        return shadowOf(XPromoActivity.getWebView()).getLastLoadedUrl();
    }

    static WebViewClient client() {
        return shadowOf(XPromoActivity.getWebView()).getWebViewClient();
    }

    @Test
    public void promoPageIsBuiltAndItsCallsAct() throws Exception {
        // Clearing the static view makes open() build a new one.
        XPromoActivity.setWebView(null);
        XPromoActivity activity = open();
        PromoWebView web = XPromoActivity.getWebView();
        assertSame(activity.findViewById(R.id.x_promo_inner_layout), web.getParent());
        View overlay = activity.findViewById(R.id.webview_loading_overlay);
        // The loading overlay stays visible until the page calls hideLoading.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(XPromoActivity.AUTH_FB_ZID, XPromoActivity.getAuthMode());
        assertEquals(XPromoActivity.getPromoUrl(), lastUrl());
        // The promo URL is loaded with a gLocale query parameter.
        assertTrue(lastUrl(), lastUrl().contains("?gLocale="));

        client().onPageFinished(web, lastUrl());
        // On page finish the user's extras are injected as window variables, followed by the
        // setUpDAPI() and pageView() calls.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:window.gZid='z1'; window.gMasterZid='m1'; "
                + "window.gUid='fb1'; window.gAccessToken='tok'; window.gExpires='3600'; "));
        assertTrue(lastUrl(), lastUrl().contains("window.gGameId='g1'; ") && lastUrl().endsWith("setUpDAPI();gSGS.pageView();"));
        // Kept to show that a URL update from another thread does not load until the UI thread
        // runs.
        String script = lastUrl();

        ZJavaScriptInterface js = (ZJavaScriptInterface) shadowOf(web).getJavascriptInterface(XPromoActivity.SGS_PACKAGE_NAME);
        js.setPreference("lastViewed", "99");
        // Preferences set through the bridge can be read back through it.
        assertEquals("99", js.getPreference("lastViewed"));
        XPromoActivity.addCountListener(inbox);
        js.updateCount("4");
        js.updateCount("");
        assertEquals(4, counts.next());
        // An empty string is reported as a count of 0.
        assertEquals(0, counts.next());
        js.pageLoadState("5");
        assertEquals(5, PromoWebView.getLoadState());
        js.hideLoading();
        idle();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertTrue("no market app here", js.isAmazonMarket());

        Thread bridge = new Thread(() -> js.updateStoredUrl("http://promo.test/page.html"));
        bridge.start();
        bridge.join();
        // updateStoredUrl was called off the UI thread, so the view has not loaded anything new
        // yet; the load happens at the next idle.
        assertEquals("the web view loads on its own thread", script, lastUrl());
        idle();
        assertTrue(lastUrl(), lastUrl().startsWith("http://promo.test/page.html?gLocale="));
        // another site's page gets neither the user's details nor the bridged view
        String page = lastUrl();
        // A page from another site does not get the injected script.
        client().onPageFinished(web, "http://other.test/");
        // A link to another site leaves the view on its page and is opened by an outside activity
        // instead.
        client().shouldOverrideUrlLoading(web, "http://other.test/page");
        assertEquals(page, lastUrl());
        assertEquals("http://other.test/page", shadowOf(app).getNextStartedActivity().getDataString());
        // openURL always goes to an outside activity, even for the promo site.
        js.openURL("http://promo.test/other");
        assertEquals("http://promo.test/other", shadowOf(app).getNextStartedActivity().getDataString());

        // Ad-click events from launchApplication go to this test's server.
        Tracking.getInstance(app).setUrl(server.url("/dapi/"));
        ComponentName game = new ComponentName("com.other.game", "com.other.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // With a launcher filter registered, com.other.game counts as installed and launchable.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // For an installed package, its launcher activity is started and an ad click is sent with
        // its id, g8.
        js.launchApplication("{\"packages\":[\"com.other.game\"],\"ids\":[\"g8\"]}");
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());
        Wait.until("the ad click", () -> server.events.size() == 1);
        assertEquals("g8", server.events.get(0).getString("targetGameId"));

        // A package that is not installed opens marketUrl instead, and the ad click's targetGame
        // is that URL.
        js.launchApplication("{\"packages\":[\"com.missing.game\"],\"marketUrl\":\"market://details?id=com.missing.game\"}");
        assertEquals("market://details?id=com.missing.game", shadowOf(app).getNextStartedActivity().getDataString());
        Wait.until("the market ad click", () -> server.events.size() == 2);
        assertEquals("market://details?id=com.missing.game", server.events.get(1).getString("targetGame"));

        js.close();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity releases the static web view.
        assertNull("the closed screen is let go", XPromoActivity.getWebView());
    }

    @Test
    public void pageErrorAsksAndCloses() throws Exception {
        XPromoActivity activity = open();
        // A load error brings up the no-connection dialog; its neutral button finishes the
        // activity.
        client().onReceivedError(XPromoActivity.getWebView(), WebViewClient.ERROR_CONNECT, "down", "http://promo.test/");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_connection_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.no_connection_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brokenBridgeIsWorkedAroundThroughUrls() throws Exception {
        String release = Build.VERSION.RELEASE;
        // An old release string sends the activity down its broken-bridge path; finally puts back
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "2.3.6");
        try {
            XPromoActivity.setWebView(null);
            open();
            // the launcher of an earlier test may have decided the bridge already
            ReflectionHelpers.setStaticField(JavascriptBridgeTest.class, "sTestComplete", false);
            // Runs the bridge test, whose result is given by the alert below.
            XPromoActivity.runBridgeTest(app);
            // the browser's part: the test page's alert names the JavaScript engine
            new JavascriptBridgeTest.MyChromeClient().onJsAlert(null, "", "10", new JsResult(result -> { }));
            // Marking the page as still loading makes the next open() load it again, now with the
            // broken flag.
            PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
            open(); // the page, not loaded yet, loads again with the bridge found broken
            assertTrue(lastUrl(), lastUrl().contains("&gIsJSBridgeBroken=1"));

            XPromoActivity.setWebView(null);
            XPromoActivity activity = open();
            String site = lastUrl().substring(0, lastUrl().indexOf('/', lastUrl().indexOf("//") + 2));
            // With the bridge broken, no JavaScript interface is attached and the page's calls
            // come as sgs:bridgeFix: URLs.
            assertNull(shadowOf(XPromoActivity.getWebView()).getJavascriptInterface(XPromoActivity.SGS_PACKAGE_NAME));
            assertTrue(lastUrl(), lastUrl().contains("&gIsJSBridgeBroken=1"));
            client().onPageFinished(XPromoActivity.getWebView(), lastUrl());

            client().shouldOverrideUrlLoading(XPromoActivity.getWebView(), "sgs:bridgeFix:setPreference:k1:v1");
            // The URL form of setPreference stores the value where readPreference finds it.
            assertEquals("v1", XPromoActivity.readPreference("k1"));
            new ZJavaScriptInterface().getPreference("k1");
            // With no bridge to return through, getPreference answers by loading a script that
            // sets window.gPrefResult.
            assertEquals("javascript: window.gPrefResult=\"v1\"", lastUrl());
            client().shouldOverrideUrlLoading(XPromoActivity.getWebView(), "sgs:bridgeFix:getPreference:k1");
            // The URL form of getPreference moves the page's call queue on to its next entry.
            assertEquals("javascript: window.gSGS.advanceQueue('getPreference');", lastUrl());
            XPromoActivity.addCountListener(inbox);
            client().shouldOverrideUrlLoading(XPromoActivity.getWebView(), "sgs:bridgeFix:updateCount:6");
            assertEquals(6, counts.next());
            client().shouldOverrideUrlLoading(XPromoActivity.getWebView(), site + "/next");
            // Links on the promo site itself still load in the view.
            assertEquals(site + "/next", lastUrl());
            client().shouldOverrideUrlLoading(XPromoActivity.getWebView(), "sgs:bridgeFix:close");
            assertTrue(activity.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
            // sJSBroken is static, so it is reset here to keep later tests on the working bridge.
            ReflectionHelpers.setStaticField(XPromoActivity.class, "sJSBroken", false);
        }
    }
}
