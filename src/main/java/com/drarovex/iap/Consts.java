package com.drarovex.iap;

/**
 * The states and codes of in-app billing, and the keys of the requests to the market's billing
 * service and of its answers.
 */
public class Consts {

    public enum BillingState {
        BILLING_NOT_INITIALIZED, BILLING_SUPPORTED, BILLING_NOT_SUPPORTED
    }

    /** What a purchase ended in; the market reports the first three by their index. */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED, USER_CANCELED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            return (index >= 0 && index < values.length) ? values[index] : CANCELED;
        }
    }

    /** The market's answer to a request, by its index. */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE, RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
        }
    }

    /** Binds the market's billing service. */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // request keys and methods
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // answer keys
    public static final String BILLING_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_STATE = "PURCHASE_STATE";
    public static final String BILLING_RESPONSE_PURCHASE_TIME = "PURCHASE_TIME";
    public static final String BILLING_RESPONSE_ITEM_IDS = "ITEM_IDS";
    public static final String BILLING_RESPONSE_DEVELOPER_PAYLOADS = "DEVELOPER_PAYLOADS";
    public static final String BILLING_RESPONSE_PURCHASE_STATES = "PURCHASE_STATES";

    /** Prefix of the developer payload of a restored transaction. */
    public static final String RESTORE_PREFIX = "RESTORE";
}
