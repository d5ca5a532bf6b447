/*
 * Tests that a purchase queue, created with an engine handle, reports whether payments can be made
 * and passes purchase outcomes to the engine as logged performSelector calls. Before each test the
 * launcher activity is started, the log is cleared and a new MarketBilling object is made.
 * installMarket binds that object under the store's billing component name, and supportedQueue
 * adds a supported flag and a preset outcome before building the queue. buy submits a product and
 * drains the main looper so posted results run. engine then waits for the matching "Engine" log
 * line.
 */
package com.drarovex.iap.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.Consts.PurchaseState;
import com.drarovex.iap.Consts.ResponseCode;
import com.meldelix.stubs.MarketBilling;
import com.meldelix.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The test does the engine's part: it creates the queue with its handle and calls it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseQueueTest {

    /**
     * The launcher activity; its application is where the billing service binding is registered.
     */
    VerdeActivity activity;
    /**
     * A fresh one per test, so support flags and purchase outcomes never carry over between tests.
     */
    MarketBilling market;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        // Cleared after the launcher starts, so its startup lines cannot satisfy a later log wait.
        ShadowLog.clear();
        market = new MarketBilling();
    }

    void installMarket() {
        // Any bindService to this component name now gets market as the service; before this call
        // the queue finds no billing service at all.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), market);
    }

    SKPaymentQueueProxy queue() {
        // The 31 is the engine handle that every forwarded call carries as object=31; idling lets
        // work posted during construction finish before canMakePayments is asked.
        SKPaymentQueueProxy queue = new SKPaymentQueueProxy(31);
        shadowOf(Looper.getMainLooper()).idle();
        return queue;
    }

    /** A queue on the market stand-in set to supported, purchases ending as given. */
    SKPaymentQueueProxy supportedQueue(ResponseCode response, PurchaseState state) {
        market.setSupported(true);
        market.setPurchaseOutcome(response, state);
        installMarket();
        SKPaymentQueueProxy queue = queue();
        // canMakePayments answers with the string "true" or "false"; checking it here makes every
        // caller fail early if the binding or the supported flag did not take.
        assertEquals("true", queue.canMakePayments(null));
        return queue;
    }

    String buy(SKPaymentQueueProxy queue, String product) throws Exception {
        // The product goes in a JSON object under productIdentifier; the returned payload is later
        // echoed back to the engine, and it is null when payments are not possible.
        String payload = queue.purchaseObject(new JSONObject().put("productIdentifier", product));
        shadowOf(Looper.getMainLooper()).idle();
        return payload;
    }

    static String engine(String part) throws Exception {
        // The selector part passed in carries a trailing space so that one argument cannot match
        // as the prefix of a longer one.
        return Wait.forLog("Engine", "SKPaymentQueueProxy.performSelector object=31 selector=" + part);
    }

    @Test
    public void withoutAMarketOrAsTheStandInStartsNothingCanBePaid() throws Exception {
        SKPaymentQueueProxy queue = queue();
        // Nothing has been bound yet, so the queue says no and a purchase yields no payload.
        assertEquals("false", queue.canMakePayments(null));
        assertNull(buy(queue, "gold"));

        installMarket();
        queue = queue();
        // Bound now, but setSupported was never called, so the answer is still "false".
        assertEquals("false", queue.canMakePayments(null));
        assertNull(buy(queue, "gold"));
        // The pause gives late callbacks time to log; zero Engine lines for the proxy shows
        // nothing was forwarded.
        Thread.sleep(100);
        assertEquals(0, Wait.logs("Engine", "SKPaymentQueueProxy").size());
    }

    @Test
    public void purchaseResultsReachTheEngine() throws Exception {
        SKPaymentQueueProxy queue = supportedQueue(ResponseCode.RESULT_OK, PurchaseState.PURCHASED);
        String paid = buy(queue, "gold");
        assertNotNull(paid);
        // A completed purchase reaches the engine as the payload followed by ":PURCHASED ".
        engine("purchaseStateDidChange:state: argument=" + paid + ":PURCHASED ");

        // With a null state, the response code name (USER_CANCELED) takes the state's place in the
        // argument.
        market.setPurchaseOutcome(ResponseCode.RESULT_USER_CANCELED, null);
        String canceled = buy(queue, "silver");
        engine("purchaseStateDidChange:state: argument=" + canceled + ":USER_CANCELED ");

        // an error restores the transactions: gold comes back as previously purchased
        market.setPurchaseOutcome(ResponseCode.RESULT_ERROR, null);
        buy(queue, "bronze");
        engine("productPreviouslyPurchased: argument=gold ");
        // The count reaches 2: once from the first purchase, and once more when the restore
        // reports gold again.
        Wait.until("the restored state", () -> Wait.logs("Engine", "argument=" + paid + ":PURCHASED ").size() == 2);
    }

    @Test
    public void testProductsUseTheStoredPayloadOneAtATime() throws Exception {
        SKPaymentQueueProxy queue = supportedQueue(ResponseCode.RESULT_OK, PurchaseState.PURCHASED);
        // The same test product is bought twice in a row; each purchase gets its own payload, and
        // both have to be reported.
        String first = buy(queue, "android.test.purchased");
        String second = buy(queue, "android.test.purchased");
        engine("purchaseStateDidChange:state: argument=" + first + ":PURCHASED ");
        engine("purchaseStateDidChange:state: argument=" + second + ":PURCHASED ");
    }

    @Test
    public void staticResponseMetaDataReplacesTheProduct() throws Exception {
        Bundle metaData = new Bundle();
        // With this application meta-data set, the requested product "gold" is replaced by
        // android.test.refunded, as the proxy's own log line shows.
        metaData.putString("drarovex.iap.static_response", "android.test.refunded");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        SKPaymentQueueProxy queue = supportedQueue(ResponseCode.RESULT_OK, PurchaseState.REFUNDED);
        String payload = buy(queue, "gold");
        Wait.forLog("SKPaymentQueueProxy", "itemId: android.test.refunded REFUNDED");
        engine("purchaseStateDidChange:state: argument=" + payload + ":REFUNDED ");
    }
}
