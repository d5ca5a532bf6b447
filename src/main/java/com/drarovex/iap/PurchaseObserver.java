package com.drarovex.iap;

import android.app.Activity;
import android.os.Handler;

import com.drarovex.iap.Consts.PurchaseState;
import com.drarovex.iap.Consts.ResponseCode;

/**
 * Hears the market's answers; each one is delivered on the observer's handler.
 */
public abstract class PurchaseObserver {

    final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode);

    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
