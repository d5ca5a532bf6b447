package com.drarovex.objcproxy;

import com.drarovex.iap.Consts;

/**
 * The values that go with a selector to the engine, as one argument string: the values in order,
 * separated by ':'.
 */
public class CallbackPayload {

    private final Object[] mValues;

    public CallbackPayload(Object value) {
        mValues = new Object[] { value };
    }

    public CallbackPayload(String developerPayload, Consts.PurchaseState purchaseState) {
        mValues = new Object[] { developerPayload, purchaseState };
    }

    public String getArgument() {
        StringBuilder argument = new StringBuilder();
        for (int i = 0; i < mValues.length; i++) {
            if (i > 0) {
                argument.append(':');
            }
            argument.append(mValues[i]);
        }
        return argument.toString();
    }
}
