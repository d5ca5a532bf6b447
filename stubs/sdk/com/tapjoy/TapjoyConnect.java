// Stand-in (not the real SDK): Tapjoy's TapjoyConnect; see the class comment.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy ad SDK (not served): only the members that the game calls. It logs what
 * it is asked, under the tag "TapjoyConnect".
 */
public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";

    private static TapjoyConnect sInstance;

    private final String mAppId;

    private TapjoyConnect(String appId) {
        mAppId = appId;
    }

    /**
     * This stub only logs and keeps appId, while Tapjoy's SDK connects to its servers.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i(TAG, "requestTapjoyConnect appId=" + appId + " package=" + context.getPackageName());
        sInstance = new TapjoyConnect(appId);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public void enablePaidAppWithActionID(String actionId) {
        Log.i(TAG, "enablePaidAppWithActionID appId=" + mAppId + " actionId=" + actionId);
    }
}
