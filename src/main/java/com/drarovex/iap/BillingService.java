package com.drarovex.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.drarovex.iap.Consts.PurchaseState;
import com.drarovex.iap.Consts.ResponseCode;

import java.util.LinkedList;

/**
 * Talks to the market's billing service, a bound service: each request goes to it as a Bundle
 * through its binder, and its answer is relayed to the observer. Requests made before the service
 * is connected wait for it.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";

    private final Context mContext;
    private final PurchaseObserver mObserver;
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    private IBinder mService;
    private boolean mBinding = false;

    public BillingService(Context context, PurchaseObserver observer) {
        mContext = context;
        mObserver = observer;
    }

    abstract class BillingRequest {

        /** False when the market's billing service can't be bound. */
        boolean runRequest() {
            synchronized (BillingService.this) {
                if (mService != null) {
                    run();
                    return true;
                }
                if (mBinding || bindToMarketBillingService()) {
                    mPendingRequests.add(this);
                    return true;
                }
                return false;
            }
        }

        void run() {
            Bundle request = makeRequestBundle();
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            Bundle answer = null;
            if (mService != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeBundle(request);
                    if (mService.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)) {
                        answer = reply.readBundle(getClass().getClassLoader());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "billing request failed", e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
            if (answer == null) {
                // No market answered.
                answer = new Bundle();
                answer.putInt(Consts.BILLING_RESPONSE_CODE, ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal());
            }
            onResponse(ResponseCode.valueOf(answer.getInt(Consts.BILLING_RESPONSE_CODE)), answer);
        }

        abstract Bundle makeRequestBundle();

        abstract void onResponse(ResponseCode responseCode, Bundle answer);
    }

    class CheckBillingSupported extends BillingRequest {
        Bundle makeRequestBundle() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, Consts.METHOD_CHECK_BILLING_SUPPORTED);
            return request;
        }

        void onResponse(ResponseCode responseCode, Bundle answer) {
            mObserver.postBillingSupported(responseCode == ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        Bundle makeRequestBundle() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            return request;
        }

        void onResponse(ResponseCode responseCode, Bundle answer) {
            mObserver.postRequestPurchaseResponse(this, responseCode);
            // A purchase that went through also tells what it ended in.
            if (answer.containsKey(Consts.BILLING_RESPONSE_PURCHASE_STATE)) {
                mObserver.postPurchaseStateChange(
                        PurchaseState.valueOf(answer.getInt(Consts.BILLING_RESPONSE_PURCHASE_STATE)),
                        mProductId, 1, answer.getLong(Consts.BILLING_RESPONSE_PURCHASE_TIME),
                        mDeveloperPayload);
            }
        }
    }

    public class RestoreTransactions extends BillingRequest {
        Bundle makeRequestBundle() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, Consts.METHOD_RESTORE_TRANSACTIONS);
            return request;
        }

        void onResponse(ResponseCode responseCode, Bundle answer) {
            mObserver.postRestoreTransactionsResponse(this, responseCode);
            String[] itemIds = answer.getStringArray(Consts.BILLING_RESPONSE_ITEM_IDS);
            String[] payloads = answer.getStringArray(Consts.BILLING_RESPONSE_DEVELOPER_PAYLOADS);
            int[] states = answer.getIntArray(Consts.BILLING_RESPONSE_PURCHASE_STATES);
            if (responseCode != ResponseCode.RESULT_OK || itemIds == null || payloads == null || states == null) {
                return;
            }
            for (int i = 0; i < itemIds.length; i++) {
                mObserver.postPurchaseStateChange(PurchaseState.valueOf(states[i]), itemIds[i], 1, 0,
                        Consts.RESTORE_PREFIX + payloads[i]);
            }
        }
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    private boolean bindToMarketBillingService() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        intent.setPackage(Consts.MARKET_PACKAGE);
        try {
            mBinding = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "can't bind the market's billing service", e);
            mBinding = false;
        }
        return mBinding;
    }

    /**
     * Runs the requests that waited; with no binder (no market) each is answered as unavailable.
     */
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        mBinding = false;
        mService = service;
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().run();
        }
    }

    public synchronized void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
