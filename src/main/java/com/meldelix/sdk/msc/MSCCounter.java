package com.meldelix.sdk.msc;

import com.meldelix.sdk.util.ConnectionListener;
import com.meldelix.sdk.util.ConnectionManager;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSCCounter {

  /**
	 * Version of the SGS interface sent with the badge count request.
	 */
	private static final String SGS_BADGE_COUNT_VER = "2.0";

  /**
   * The clientId identifying an Android client.
   */
  private static final String ANDROID_CLIENT_ID = "3";

  /**
   * Facebook snId.
   */
  private static final String SNID_FB = "1";

  /**
   * Meldelix snId.
   */
  private static final String SNID_MELDELIX = "18";

  /** debugging tag */
  private static final String TAG = MSCCounter.class.getSimpleName();

  /** DAPI URL that the counts are asked of */
  private static String sUrl = DAPIEncoder.DAPI_BASE_URL;

  /**
   * Sets the DAPI URL that the counts are asked of.
   */
  public static void setUrl(String url) {
    sUrl = url;
  }

  /**
   * Does an asynchronous remote call to get the number of inbox items for this Facebook user.
   * An optional "last viewed timestamp" allows you to filter the inbox so items that
   * come before the 'last viewed' stamp are not returned, returning a smaller inbox count.
   *
	 * @param gameId The gameID for the server to tally for this user
   * @param fbUid The facebook ID of the user to get the inbox count for
   * @param fbAccessToken The facebook access token from logging in to facebook
   * @param fbExpires not used
   * @param zid not used
   * @param masterId An optional master id for a user if the session user is logged in
   * @param lastViewedTime A string representation of a unix timestamp value for
   * the last viewed date of the user's inbox.  this may be null if it has never been viewed.
   * @param listener the callback listener to pass in results
   * @throws Exception if an error occurs during remote call
   */
	public void getInboxCount(String gameId, String fbUid, String fbAccessToken, String fbExpires, String zid, String masterId, String lastViewedTime, final XPromoCountListener listener) throws Exception {
		ArrayList<Header> headers = new ArrayList<Header>();

		// The current time in milliseconds serves as the request id, so two calls in the same
		// millisecond share an id.
		String req_id = Long.toString(System.currentTimeMillis());
		String src_id = gameId;

		// session data passed to the encoder
		JSONObject sessionJSON = new JSONObject();
    sessionJSON.put("access_token", fbAccessToken);
    sessionJSON.put("oauth", true);
		sessionJSON.put("user_id", fbUid);

		String wireName = "sgs.getRequestCount";

		JSONObject requestJSON = new JSONObject();

		requestJSON.put("snId", SNID_FB);
		requestJSON.put("snuId", fbUid);
    requestJSON.put("displaySnid", SNID_FB);
    requestJSON.put("clientId", ANDROID_CLIENT_ID);
    requestJSON.put("caller_gameId", gameId);

		if(masterId != null ){
			requestJSON.put("masterZid", masterId);
		}

    // Get the 'gameIDs'
    JSONArray vals = new JSONArray();
    vals.put(0,gameId);
    requestJSON.put("gameIDs", vals);

    // Filters
    JSONObject filtersJSON = new JSONObject();
    // The startTime filter is added only for a non-empty timestamp. Otherwise "filters" is sent as
    // an empty object.
    if ((null != lastViewedTime) && (lastViewedTime.length() > 0)) {
      filtersJSON.put("startTime", lastViewedTime);
    }
    requestJSON.put("filters", filtersJSON);

		// The session key is SNID_FB, ":" and the Facebook uid, e.g. uid 123 gives "1:123".
		String sessionKey = SNID_FB + ":" + fbUid;
		String encodedJSON = DAPIEncoder.encode(sUrl, wireName, requestJSON.toString(), req_id, src_id, SNID_FB, sessionJSON.toString(), sessionKey, null);
		// The payload carries the access token from the session JSON, so only the method is logged.
		Log.d(TAG, "getRequestCount method=" + wireName);

		ConnectionManager cm = ConnectionManager.getInstance();
		cm.httpPost(encodedJSON, headers, null, new InboxResponseHandler(listener));
	}

	/**
   * Does an asynchronous remote call to get the number of inbox items for this Meldelix user.
   * An optional "last viewed timestamp" allows you to filter the inbox so items that
   * come before the 'last viewed' stamp are not returned, returning a smaller inbox count.
	 * @param gameId The gameID for the server to tally for this user
	 * @param zid not used
	 * @param masterId An optional master id for a user if the session user is logged in
	 * @param lastViewedTime A string representation of a unix timestamp value for
	 *  the last viewed date of the user's inbox.
   * @param listener the callback listener to pass in results
	 * @throws Exception if an error occurs during remote call
	 */
	public void getInboxCount(String gameId, String zid, String masterId, String lastViewedTime, final XPromoCountListener listener) throws Exception {

		ArrayList<Header> headers = new ArrayList<Header>();

		String req_id = Long.toString(System.currentTimeMillis());
		String src_id = gameId;

		String wireName = "sgs.getRequestCount";

		JSONObject requestJSON = new JSONObject();

		requestJSON.put("snId", SNID_MELDELIX);
		requestJSON.put("displaySnid", SNID_MELDELIX);
		requestJSON.put("clientId", ANDROID_CLIENT_ID);
		requestJSON.put("caller_gameId", gameId);

		if(masterId != null ){
			requestJSON.put("masterZid", masterId);
		}

		// Get the 'gameIDs'
		JSONArray vals = new JSONArray();
		vals.put(0,gameId);
		requestJSON.put("gameIDs", vals);


        // Filters
        JSONObject filtersJSON = new JSONObject();
        if ((null != lastViewedTime) && (lastViewedTime.length() > 0)) {
          filtersJSON.put("startTime", lastViewedTime);
        }
        requestJSON.put("filters", filtersJSON);

		// Unlike the Facebook variant, this sends no session JSON and no session key.
		String encodedJSON = DAPIEncoder.encode(sUrl, wireName, requestJSON.toString(), req_id, src_id, SNID_MELDELIX, null, null, null);
		Log.d(TAG, "getRequestCount url=" + URLDecoder.decode(encodedJSON, "UTF-8"));

		ConnectionManager cm = ConnectionManager.getInstance();
		cm.httpPost(encodedJSON, headers, null, new InboxResponseHandler(listener));
	}

  /**
   * Gets the xpromo badge count from the server and passes it to the listener
   * @param gameId The string id of the game to self tally
   * @param lastModifiedTime the previously received 'mdt' value
   * @param lastViewedTime the 'mdt' value the user last viewed
   * @param listener the callback listener to pass in results
   * @throws Exception if an error occurs during remote call
   */
  public void getBadgeCount(String gameId,final String lastModifiedTime,final String lastViewedTime,final XPromoBadgeCountListener listener) throws Exception {

    final ArrayList<Header> headers = new ArrayList<Header>();

    final String req_id = Long.toString(System.currentTimeMillis());
    final String src_id = gameId;

    final JSONObject requestJSON = new JSONObject();
    requestJSON.put("clientId", ANDROID_CLIENT_ID);
    requestJSON.put("caller_gameId", gameId);
    requestJSON.put("ver", SGS_BADGE_COUNT_VER);
    // Locale.toString gives a form like "en_US", which is what the server receives.
    requestJSON.put("locale", Locale.getDefault().toString());

    final String encodedJSON = DAPIEncoder.encode(sUrl, "sgs.getBadgeCounter", requestJSON.toString(), req_id, src_id, SNID_MELDELIX, null, null, null);

    Log.d(TAG, "getBadgeCounter url=" + URLDecoder.decode(encodedJSON, "UTF-8"));
    final ConnectionManager cm = ConnectionManager.getInstance();
    cm.httpPost(encodedJSON, headers, null, new BadgeCountResponseHandler(listener, lastModifiedTime, lastViewedTime));
  }

  /**
   * Simple ConnectionListener to handle our badge count response
   */

  class BadgeCountResponseHandler implements ConnectionListener {

    private final XPromoBadgeCountListener mListener;
    private final String mPrevModifyTime;
    private final String mPrevViewedModifyTime;
    public BadgeCountResponseHandler(XPromoBadgeCountListener listener,final String prevModifyTime,final String prevViewedModifyTime) {
      mListener = listener;
      mPrevModifyTime = prevModifyTime;
      mPrevViewedModifyTime = prevViewedModifyTime;
    }

    public void onConnection(int statusCode, InputStream result, HttpMessage msg) {

      // The stream is never closed here, and the status code is not checked before parsing.
      BufferedReader reader = new BufferedReader(new InputStreamReader(result));
      StringBuilder builder = new StringBuilder();
      String line = null;

      try {
        while ((line = reader.readLine()) != null) {
          builder.append(line + "\n");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      final String theResult = builder.toString();

      try {
        final JSONObject json = new JSONObject(theResult);
        // The first three checks let a missing or non-success "result" fall through to the error
        // log. A non-JSON body throws and is caught at the outer catch.
        if (json!=null && json.has("result") && "success".equals(json.getString("result"))) {
          if (json.has("data")) {
            final JSONObject data = json.optJSONObject("data");
            if (data!=null &&
                data.has("sdt") &&
                data.has("edt") &&
                data.has("mdt") &&
                data.has("val")) {
              /*
               * Allow forcing of an update when both "sdt" and "edt" are "default".
               */

              boolean force = false;
              try {
                // Both sdt and edt must equal "default". A missing key compares as "" and does not
                // force.
                force = (
                  data.optString("sdt", "").equals("default")
                      &&
                  data.optString("edt", "").equals("default")
                );
              } catch (Throwable t) {
                Log.w(TAG, "Error evaulating force condition for MSC Badge Count", t);
              }

              try {
                // Data counts as new when either previous time is missing, when the server's mdt
                // differs from the last stored one, or when the last viewed mdt lags behind the
                // last received one. For example, prev=100 and viewed=90 count as new even if mdt
                // is 100.
                boolean isNewData = !force && (mPrevModifyTime==null || mPrevViewedModifyTime==null || !mPrevModifyTime.equals(data.getString("mdt")) || !mPrevViewedModifyTime.equals(mPrevModifyTime));

                if (force || isNewData) {
                  final int badgeCount = data.optInt("val",0);
                  // The listener is called only for a positive count, so a drop to zero is never
                  // reported.
                  if (badgeCount>0) mListener.updateCount(badgeCount, data.getString("mdt"));
                }
              } catch (Throwable t) {
                Log.e(TAG, "Error updating badage count", t);
              }
            }
          } else {
            Log.e(TAG, "Missing data element from DAPI response");
          }
        } else {
          Log.e(TAG, "Bad result from DAPI badge count: " + theResult);
        }
      } catch (Throwable t) {
        Log.e(TAG, "Could not parse badge count response: " + t);
      }

      Log.d(TAG, "result = " + theResult);
    }

    public void onConnectionException(Exception e) {
      Log.e(TAG, "Error Connecting to DAPI in MSCCounter", e);
    }
  }

  /**
   * Simple ConnectionListener to handle our inbox count response
   */
  class InboxResponseHandler implements ConnectionListener {

    private final XPromoCountListener mListener;

    public InboxResponseHandler(XPromoCountListener listener) {
      mListener = listener;
    }

    public void onConnection(int statusCode, InputStream result, HttpMessage msg) {

      // Reads with the platform default charset. A read error keeps whatever text was read so far
      // and tries to parse it.
      BufferedReader reader = new BufferedReader(new InputStreamReader(result));
      StringBuilder builder = new StringBuilder();
      String line = null;

      try {
        while ((line = reader.readLine()) != null) {
          builder.append(line + "\n");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      final String theResult = builder.toString();


      try {
        final JSONObject json = new JSONObject(theResult);
        JSONObject data, resSection;
        if (json!=null && json.has("result") && "success".equals(json.getString("result"))) {
          if (json.has("data")) {
            data = json.getJSONObject("data");
            if (data!=null && data.has("res")) {
              resSection = data.getJSONObject("res");
              if (resSection!=null && resSection.has("t")) {
                // "t" holds the inbox total. A non-numeric value falls back to 0, and unlike the
                // badge handler, 0 is still reported.
                final int badgeCount = resSection.optInt("t",0);
                mListener.updateCount(badgeCount);
              } else {
                Log.e(TAG, "res unparseable or missing res:t");
              }

            } else {
              Log.e(TAG, "Data unparseable or missing data:res");
            }
          } else {
            Log.e(TAG, "Missing data element from DAPI response");
          }
        } else {
          Log.e(TAG, "Bad result from DAPI badge count: " + theResult);
        }
      } catch (Throwable t) {
        Log.e(TAG, "Could not parse badge count response: " + t);
      }

      Log.d(TAG, "result = " + theResult);
    }

    public void onConnectionException(Exception e) {
      Log.e(TAG, "Error Connecting to DAPI in MSCCounter", e);
    }
  }
}
