package com.drarovex.iap;

import android.os.Handler;

/**
 * The game's purchase calls; the market's answers reach the observer.
 */
public class DrarovexIAP {

    private final BillingService mBillingService;

    public DrarovexIAP(Handler handler, PurchaseObserver observer) {
        mBillingService = new BillingService(observer.mActivity, observer);
    }

    /** False when the market's billing service can't be reached. */
    public boolean checkBillingSupported() {
        return mBillingService.checkBillingSupported();
    }

    public boolean purchaseObject(String productId, String developerPayload) {
        return mBillingService.requestPurchase(productId, developerPayload);
    }

    public boolean restoreTransactions() {
        return mBillingService.restoreTransactions();
    }
}
