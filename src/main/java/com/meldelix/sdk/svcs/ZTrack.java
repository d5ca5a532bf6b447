/*
 * Turns analytics calls into queued stat transactions. Each public method copies its arguments, in
 * a fixed order, into a JSONArray of strings, with null strings sent as "" and ints sent as
 * decimal text. It then wraps the array in a ZTrackTransaction tagged with a stat kind such as
 * "count" or "economy", and hands it to TransactionManager's shared instance through
 * postTransaction. The transaction later builds the request parameters from that array and kind.
 * countStartupEvent is the only method that checks its input: it accepts just the six public
 * startup event names, adds the device model and OS level, and passes everything on as an
 * associate stat.
 */
package com.meldelix.sdk.svcs;

import android.os.Build;

import com.meldelix.sdk.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZTrack {

    /**
     * The six public startup event names are the only values countStartupEvent accepts; any other
     * value is logged and dropped.
     */
    public static final String ZTRACK_STARTUP_START = "device_start";
    public static final String ZTRACK_STARTUP_LAUNCH = "device_launch";
    public static final String ZTRACK_STARTUP_SESSION = "device_session";
    public static final String ZTRACK_STARTUP_LOGIN = "device_login";
    public static final String ZTRACK_STARTUP_LOGINCLICK = "device_login_click";
    public static final String ZTRACK_STARTUP_DEVICE_UNSUPPORTED = "device_unsupported";

    /**
     * Each private name is sent as the "statfunction" value of one stat and tells the receiver how
     * to read the positional "data" array.
     */
    private static final String ZTRACK_COUNT = "count";
    private static final String ZTRACK_COUNT_DTL_SAMPLE = "countDtlSample";
    private static final String ZTRACK_SAMPLE = "countSample";
    private static final String ZTRACK_ASSOCIATE = "associate";
    private static final String ZTRACK_PERF = "perf";
    private static final String ZTRACK_SET_USER_EXPERIMENT = "setUserExperimentVariant";
    private static final String ZTRACK_EXPERIMENT_GOAL = "experimentGoal";
    private static final String ZTRACK_MILESTONE = "milestone";
    private static final String ZTRACK_SOCIAL = "social";
    private static final String ZTRACK_ECONOMY = "economy";
    private static final String ZTRACK_MESSAGE_FROM_TO = "ztrackMessageFromTo";
    private static final String ZTRACK_MESSAGE_CLICK = "ztrackMessageClick";
    private static final String ZTRACK_LEVEL = "level";

    /**
     * getFunctionName returns this same name for every ZTrack transaction; the per-stat kind
     * travels inside the parameters instead.
     */
    private static final String FUNCTION_NAME = "RecordStatsController.default";

    private static final String TAG = ZTrack.class.getSimpleName();

    /**
     * Each call builds a fresh transaction, so two identical calls enqueue two separate stats.
     */
    private static void postTransaction(ZTrackTransaction transaction) {
        TransactionManager.getSharedInstance().addTransaction(transaction);
    }

    /**
     * Holds one stat kind and its positional data until the transaction manager asks for the
     * function name and parameters.
     */
    private static class ZTrackTransaction implements Transaction {

        private String mFunctionName;
        private JSONArray mData;

        ZTrackTransaction(String functionName, JSONArray data) {
            mFunctionName = functionName;
            mData = data;
        }

        /**
         * Returns the shared constant, not mFunctionName, which is read only by getParams.
         */
        public String getFunctionName() {
            return FUNCTION_NAME;
        }

        /**
         * Wraps the single stat in a one-element "stats" array, e.g. count with data ["USD", "",
         * ...] gives {"stats":[{"data":["USD","",...],"statfunction":"count"}]}.
         */
        public JSONObject getParams() {
            JSONObject params = new JSONObject();
            JSONArray stats = new JSONArray();
            try {
                JSONObject data = new JSONObject();
                data.put("data", mData);
                data.put("statfunction", mFunctionName);
                stats.put(data);
                params.put("stats", stats);
            } catch (Throwable t) {
                Log.e(TAG, "Could not create transaction parameters", t);
                params = null;
            }
            return params;
        }

        /**
         * Reports true for every ZTrack transaction, whatever the stat kind.
         */
        public boolean isPersistent() {
            return true;
        }

        /**
         * No result is reported back to the caller; the stat methods are fire-and-forget and
         * return void.
         */
        public TransactionListener getListener() {
            return null;
        }
    }

    /**
     * Positions in the array carry the meaning, so the argument order here must match what the
     * receiver expects for "count".
     */
    public static void count(String currency, String store, String store1, String category, String item1, String item2, String transmissionType) {
        JSONArray data = new JSONArray();

        // A null argument becomes "" rather than being skipped, which keeps the positions fixed:
        // count(null, "s", null, null, null, null, null) sends ["", "s", "", "", "", "", ""].
        data.put((currency == null) ? "" : currency);
        data.put((store == null) ? "" : store);
        data.put((store1 == null) ? "" : store1);
        data.put((category == null) ? "" : category);
        data.put((item1 == null) ? "" : item1);
        data.put((item2 == null) ? "" : item2);
        data.put((transmissionType == null) ? "" : transmissionType);

        postTransaction(new ZTrackTransaction(ZTRACK_COUNT, data));
    }

    /**
     * Same seven positions as count, except the last holds logprob instead of transmissionType,
     * and the stat kind is "countSample".
     */
    public static void countSample(String currency, String store, String store1, String category, String item1, String item2, String logprob) {
        JSONArray data = new JSONArray();

        data.put((currency == null) ? "" : currency);
        data.put((store == null) ? "" : store);
        data.put((store1 == null) ? "" : store1);
        data.put((category == null) ? "" : category);
        data.put((item1 == null) ? "" : item1);
        data.put((item2 == null) ? "" : item2);
        data.put((logprob == null) ? "" : logprob);

        postTransaction(new ZTrackTransaction(ZTRACK_SAMPLE, data));
    }

    /**
     * Sends six positional strings under "associate"; countStartupEvent also reuses this layout
     * for device startup data.
     */
    public static void associate(String link_type, String value, String store, String store1, String category, String item1) {
        JSONArray data = new JSONArray();
        data.put((link_type == null) ? "" : link_type);
        data.put((value == null) ? "" : value);
        data.put((store == null) ? "" : store);
        data.put((store1 == null) ? "" : store1);
        data.put((category == null) ? "" : category);
        data.put((item1 == null) ? "" : item1);

        postTransaction(new ZTrackTransaction(ZTRACK_ASSOCIATE, data));
    }

    /**
     * The measured value is taken as a String and sent unchanged as the seventh element.
     */
    public static void perf(String name, String store, String store1, String category, String server, String resource_name, String value) {
        JSONArray data = new JSONArray();
        data.put((name == null) ? "" : name);
        data.put((store == null) ? "" : store);
        data.put((store1 == null) ? "" : store1);
        data.put((category == null) ? "" : category);
        data.put((server == null) ? "" : server);
        data.put((resource_name == null) ? "" : resource_name);
        data.put((value == null) ? "" : value);

        postTransaction(new ZTrackTransaction(ZTRACK_PERF, data));
    }

    /**
     * Sends a two-element array: the experiment variant code and the variant.
     */
    public static void setUserExperiment(String userExperimentVariantCode, String variant) {
        JSONArray data = new JSONArray();
        data.put((userExperimentVariantCode == null) ? "" : userExperimentVariantCode);
        data.put((variant == null) ? "" : variant);

        postTransaction(new ZTrackTransaction(ZTRACK_SET_USER_EXPERIMENT, data));
    }

    /**
     * count arrives as text and is sent as-is, so the caller formats the number.
     */
    public static void experimentGoal(String userExperimentGoalCode, String goalIdentifier, String count) {
        JSONArray data = new JSONArray();
        data.put((userExperimentGoalCode == null) ? "" : userExperimentGoalCode);
        data.put((goalIdentifier == null) ? "" : goalIdentifier);
        data.put((count == null) ? "" : count);

        postTransaction(new ZTrackTransaction(ZTRACK_EXPERIMENT_GOAL, data));
    }

    /**
     * The shortest store-bearing layout: name, store and store1 only.
     */
    public static void milestone(String name, String store, String store1) {
        JSONArray data = new JSONArray();
        data.put((name == null) ? "" : name);
        data.put((store == null) ? "" : store);
        data.put((store1 == null) ? "" : store1);

        postTransaction(new ZTrackTransaction(ZTRACK_MILESTONE, data));
    }

    /**
     * Nine positional strings; amount and counter are caller-formatted text, not numbers.
     */
    public static void social(String currency, String network, String type, String amount, String req_identifier, String from_identifier, String to_identifier, String counter, String store1) {
        JSONArray data = new JSONArray();
        data.put((currency == null) ? "" : currency);
        data.put((network == null) ? "" : network);
        data.put((type == null) ? "" : type);
        data.put((amount == null) ? "" : amount);
        data.put((req_identifier == null) ? "" : req_identifier);
        data.put((from_identifier == null) ? "" : from_identifier);
        data.put((to_identifier == null) ? "" : to_identifier);
        data.put((counter == null) ? "" : counter);
        data.put((store1 == null) ? "" : store1);

        postTransaction(new ZTrackTransaction(ZTRACK_SOCIAL, data));
    }

    /**
     * Eight positional strings under "economy", with currency first and category last.
     */
    public static void economy(String currency, String supplier, String transaction, String sink, String sku, String server, String store, String category) {
        JSONArray data = new JSONArray();
        data.put((currency == null) ? "" : currency);
        data.put((supplier == null) ? "" : supplier);
        data.put((transaction == null) ? "" : transaction);
        data.put((sink == null) ? "" : sink);
        data.put((sku == null) ? "" : sku);
        data.put((server == null) ? "" : server);
        data.put((store == null) ? "" : store);
        data.put((category == null) ? "" : category);

        postTransaction(new ZTrackTransaction(ZTRACK_ECONOMY, data));
    }

    /**
     * Sends seventeen positions: the seven countSample fields, then campaign_id,
     * campaign_request_key and params0 to params7, with empty ones kept as "".
     */
    public static void countDtlSampleWithParams(String currency, String store, String store1, String category, String item1, String item2, String logprob,
                                                String campaign_id, String campaign_request_key, String params0, String params1, String params2, String params3,
                                                String params4, String params5, String params6, String params7) {
        JSONArray data = new JSONArray();
        data.put((currency == null) ? "" : currency);
        data.put((store == null) ? "" : store);
        data.put((store1 == null) ? "" : store1);
        data.put((category == null) ? "" : category);
        data.put((item1 == null) ? "" : item1);
        data.put((item2 == null) ? "" : item2);
        data.put((logprob == null) ? "" : logprob);
        data.put((campaign_id == null) ? "" : campaign_id);
        data.put((campaign_request_key == null) ? "" : campaign_request_key);
        data.put((params0 == null) ? "" : params0);
        data.put((params1 == null) ? "" : params1);
        data.put((params2 == null) ? "" : params2);
        data.put((params3 == null) ? "" : params3);
        data.put((params4 == null) ? "" : params4);
        data.put((params5 == null) ? "" : params5);
        data.put((params6 == null) ? "" : params6);
        data.put((params7 == null) ? "" : params7);

        postTransaction(new ZTrackTransaction(ZTRACK_COUNT_DTL_SAMPLE, data));
    }

    /**
     * The int arguments are turned into strings so that every element of the array is text.
     */
    public static void messageFromTo(int fromPlayerID, String channel, String category, String category1, String category2, String phase, String type, String category3, int campaignRunID) {
        JSONArray data = new JSONArray();

        // Appending "" gives the decimal form, e.g. 42 becomes "42" and -1 becomes "-1".
        data.put(fromPlayerID + "");
        data.put((channel == null) ? "" : channel);
        data.put((category == null) ? "" : category);
        data.put((category1 == null) ? "" : category1);
        data.put((category2 == null) ? "" : category2);
        data.put((phase == null) ? "" : phase);
        data.put((type == null) ? "" : type);
        data.put((category3 == null) ? "" : category3);
        data.put(campaignRunID + "");

        postTransaction(new ZTrackTransaction(ZTRACK_MESSAGE_FROM_TO, data));

    }

    /**
     * The field order differs from messageFromTo: the recipient id comes first and the sender id
     * is fifth, before category2.
     */
    public static void messageClick(int toPlayerID, String channel, String category, String category1, int fromPlayerID, String category2, String category3, String phase, String type, int campaignRunID) {
        JSONArray data = new JSONArray();

        data.put(toPlayerID + "");
        data.put((channel == null) ? "" : channel);
        data.put((category == null) ? "" : category);
        data.put((category1 == null) ? "" : category1);
        data.put(fromPlayerID + "");
        data.put((category2 == null) ? "" : category2);
        data.put((category3 == null) ? "" : category3);
        data.put((phase == null) ? "" : phase);
        data.put((type == null) ? "" : type);
        data.put(campaignRunID + "");

        postTransaction(new ZTrackTransaction(ZTRACK_MESSAGE_CLICK, data));

    }

    /**
     * Sends the new level id and then the player id, both as decimal strings.
     */
    public static void levelUp(int newLevelID, int playerID) {
        JSONArray data = new JSONArray();

        data.put(newLevelID + "");
        data.put(playerID + "");

        postTransaction(new ZTrackTransaction(ZTRACK_LEVEL, data));
    }

    /**
     * Validates event against the six startup constants, then records it as an associate stat in
     * the form event, deviceId, bundleVersion, "android", model_SDK, zid.
     */
    public static void countStartupEvent(String event, String deviceId, String bundleVersion, String zid) {
        // Calling equals on the constants means a null event matches none of them and falls
        // through to the error log.
        if (ZTRACK_STARTUP_DEVICE_UNSUPPORTED.equals(event)
                || ZTRACK_STARTUP_LAUNCH.equals(event)
                || ZTRACK_STARTUP_LOGIN.equals(event)
                || ZTRACK_STARTUP_LOGINCLICK.equals(event)
                || ZTRACK_STARTUP_SESSION.equals(event)
                || ZTRACK_STARTUP_START.equals(event)) {
            String modelAndOsVersion;
            // The model and SDK level are joined with "_", e.g. model M on SDK 30 gives "M_30".
            try {
                modelAndOsVersion = Build.MODEL + "_" + Build.VERSION.SDK_INT;
            } catch (Throwable t) {
                Log.e(TAG, "Error atempting to query model and version", t);
                // If the build properties cannot be read, nothing is posted for this event.
                return;
            }

            // The startup fields are mapped onto associate's slots: event becomes link_type,
            // deviceId becomes value, and the platform name is fixed to "android" in the store1
            // slot.
            ZTrack.associate(event, deviceId, bundleVersion, "android", modelAndOsVersion, zid);
        } else {
            // Unknown or null events are only logged; no transaction is queued.
            Log.e(TAG, "Unsupported countStartupEvent: " + event);
        }
    }

}
