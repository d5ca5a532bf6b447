// Stand-in (not the real service): the market's billing service; see the class comment.
package com.meldelix.stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.drarovex.iap.Consts;
import com.drarovex.iap.Consts.PurchaseState;
import com.drarovex.iap.Consts.ResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the market's billing service (billing is not rebuilt), bound through Robolectric.
 * As it starts, billing is unsupported and nothing is paid; only a test's own call to
 * setSupported and setPurchaseOutcome changes that. It keeps the purchases that went through,
 * for restoring.
 */
public class MarketBilling extends Binder {

    private boolean mSupported = false;
    private ResponseCode mPurchaseResponse = ResponseCode.RESULT_USER_CANCELED;
    private PurchaseState mPurchaseState = null;
    private final List<String[]> mPurchases = new ArrayList<String[]>();

    public synchronized void setSupported(boolean supported) {
        mSupported = supported;
    }

    /** What the next purchases end in: the answer, and the state it reports (null for none). */
    public synchronized void setPurchaseOutcome(ResponseCode response, PurchaseState state) {
        mPurchaseResponse = response;
        mPurchaseState = state;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        Bundle request = data.readBundle(getClass().getClassLoader());
        Bundle answer = new Bundle();
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        if (!mSupported) {
            answer.putInt(Consts.BILLING_RESPONSE_CODE, ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal());
        } else if (Consts.METHOD_REQUEST_PURCHASE.equals(method)) {
            answer.putInt(Consts.BILLING_RESPONSE_CODE, mPurchaseResponse.ordinal());
            if (mPurchaseState != null) {
                answer.putInt(Consts.BILLING_RESPONSE_PURCHASE_STATE, mPurchaseState.ordinal());
                answer.putLong(Consts.BILLING_RESPONSE_PURCHASE_TIME, System.currentTimeMillis());
                if (mPurchaseState == PurchaseState.PURCHASED) {
                    mPurchases.add(new String[] { request.getString(Consts.BILLING_REQUEST_ITEM_ID),
                            request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD) });
                }
            }
        } else if (Consts.METHOD_RESTORE_TRANSACTIONS.equals(method)) {
            answer.putInt(Consts.BILLING_RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal());
            String[] itemIds = new String[mPurchases.size()];
            String[] payloads = new String[mPurchases.size()];
            int[] states = new int[mPurchases.size()];
            for (int i = 0; i < mPurchases.size(); i++) {
                itemIds[i] = mPurchases.get(i)[0];
                payloads[i] = mPurchases.get(i)[1];
                states[i] = PurchaseState.PURCHASED.ordinal();
            }
            answer.putStringArray(Consts.BILLING_RESPONSE_ITEM_IDS, itemIds);
            answer.putStringArray(Consts.BILLING_RESPONSE_DEVELOPER_PAYLOADS, payloads);
            answer.putIntArray(Consts.BILLING_RESPONSE_PURCHASE_STATES, states);
        } else {
            answer.putInt(Consts.BILLING_RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal());
        }
        reply.writeBundle(answer);
        return true;
    }
}
