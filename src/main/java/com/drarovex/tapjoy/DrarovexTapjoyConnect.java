/*
 * Starts a Tapjoy connect session with the current activity; the three-argument form also enables
 * paid-app tracking when the action id is neither null nor empty.
 */
package com.drarovex.tapjoy;

import com.drarovex.activity.VerdeActivity;
import com.tapjoy.TapjoyConnect;

public class DrarovexTapjoyConnect {
	private static String TAG = "DrarovexTapjoyConnect";
	
	public static void requestTapjoyConnect(String appId, String secretKey) {
		TapjoyConnect.requestTapjoyConnect(VerdeActivity.getActivity(), appId, secretKey);
	}

	public static void requestTapjoyConnect(String appId, String secretKey, String actionId) {
		TapjoyConnect.requestTapjoyConnect(VerdeActivity.getActivity(), appId, secretKey);
		
		if (actionId != null && !actionId.equals("")) {
			TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
			tapjoy.enablePaidAppWithActionID(actionId);
		}
	}

}
