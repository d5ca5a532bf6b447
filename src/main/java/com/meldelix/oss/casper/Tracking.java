/*
 * Sends two kinds of events, a first-launch registration and ad clicks, as JSON payloads to a DAPI
 * endpoint under the method "casper.publish". getInstance builds one instance whose constructor
 * fills static fields that every report method reads: the application context, a private
 * SharedPreferences file, the endpoint set up with a fixed snid and app id, and one listener per
 * event kind. Each report names the device by its Android ID, or else by a SHA1 hex of the Wi-Fi
 * MAC plus a salt, and sends nothing when neither can be found. appLaunch sends the first-launch
 * event only while a preference flag is absent, and the listener sets that flag on any result, so
 * the event repeats on later launches until a call succeeds.
 */
package com.meldelix.oss.casper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.meldelix.sdk.svcs.DAPIEndpoint;
import com.meldelix.sdk.svcs.DAPIListener;
import com.meldelix.sdk.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Simple singleton for tracking events
 */
public class Tracking
{
    private static final String TAG = Tracking.class.getSimpleName();
    private static final String KEY_SHARED_PREFS = "OSSTrack_Prefs";
    /**
     * Only the presence of this key is checked, not its stored value.
     */
    private static final String KEY_APP_FIRST_FIRE = "app_first_fire";
    private static final String DAPI_METHOD = "casper.publish";
    /**
     * Used both as the endpoint snid and as the "snId" field of every payload.
     */
    private static final String CASPER_SNID = "24";
    private static final String CASPER_ZLIVE_APP_ID = "YOUR_ZLIVE_APP_ID";
    /**
     * Sent as the "clientId" field of both event kinds.
     */
    private static final String ANDROID_DEVICE_ID = "3";
    private static final String ACTIONS_APP_LAUNCH = "AppFireFirstTime";
    private static final String ACTIONS_AD_CLICK = "AdClick";

    /**
     * Appended to the MAC address before hashing in getSaltedMac.
     */
    private static final String CASPER_SALT = "YOUR_CASPER_SALT";

    private static DAPIEndpoint sDAPIEndpoint;
    private static Context sContext;
    private static SharedPreferences sPreferences;
    private static DAPIListener sFirstLaunchListener;
    private static DAPIListener sAdClickListener;
	private static Tracking singleton = null;

    /**
     * Creates the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static Tracking getInstance(Context context) {
        if (singleton == null) {
            singleton = new Tracking(context);
        }
        return singleton;
    }
    
	/**
	 * The argument becomes "sourceGameId" in the payload.
	 */
	public void appLaunch(String callingAppSNGameId) {
    	// Report the first launch only until it has been registered successfully
        if(!sPreferences.contains(KEY_APP_FIRST_FIRE)) {
            firstLaunch(callingAppSNGameId);
        }
    }
    
    /**
     * Sets the DAPI URL that the events are published to.
     */
    public void setUrl(String url) {
        sDAPIEndpoint.setUrl(url);
    }

    /**
     * Passes null for source, affiliate, creative and campaign; org.json's put with a null value
     * removes the key, so these fields are left out of the payload.
     */
    public void adClicked(String callingAppSNGameId, String targetGameId, String targetGame) {
        reportAdClick(callingAppSNGameId, targetGameId, targetGame, null, null, null, null);
    }

    public void adClicked(String callingAppSNGameId, String targetGameId, String targetGame, String source, String affiliate, String creative, String campaign) {
        reportAdClick(callingAppSNGameId, targetGameId, targetGame, source, affiliate, creative, campaign);
    }

    /**
     * The constructor must run before any report, since firstLaunch and reportAdClick read
     * sContext, sPreferences, sDAPIEndpoint and the listeners that it sets.
     */
    private Tracking(Context context)
    {
        // Init context and shared prefs
        sContext = context.getApplicationContext();
        sPreferences = sContext.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);

        // Setup DAPI endpoint
        sDAPIEndpoint = new DAPIEndpoint();
        sDAPIEndpoint.setSnid(CASPER_SNID);
        sDAPIEndpoint.setAppId(CASPER_ZLIVE_APP_ID);
        
        sFirstLaunchListener = new DAPIListener()
        {
            public void onException(Exception e)
            {
                // Failure leaves the flag unset, so appLaunch sends the event again on a later
                // launch.
                onRegistrationFailed();
            }

            public void onResult(String response)
            {
                Log.i(TAG, "response: " + response);
                // Any result counts as success, whatever the response text says.
                onRegistrationSuccess(response);
            }
        };
        
        sAdClickListener = new DAPIListener()
        {
            public void onException(Exception e)
            {
                onAdClickFailed();
            }

            public void onResult(String response)
            {
                Log.i(TAG, "response: " + response);
                onAdClickSuccess(response);
            }
        };
    }

    private void firstLaunch(String callingAppSNGameId)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("snId", CASPER_SNID);
            // The Android ID is preferred, and the hashed MAC is only a fallback.
            String zdid = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(TextUtils.isEmpty(zdid))
                zdid = getSaltedMac();
            // With no identifier at all, the method returns before any call, so the flag stays
            // unset and the next launch tries again.
            if(TextUtils.isEmpty(zdid))
            {
                Log.e(TAG, "No valid device unique identifier found!");
                return;
            }
            params.put("snuId", zdid);
            params.put("zDID", zdid);
            params.put("sourceGameId", callingAppSNGameId);
            params.put("clientId", ANDROID_DEVICE_ID);
            params.put("userAction", ACTIONS_APP_LAUNCH);
        }
        catch(Throwable e)
        {
            // Any error while building the payload nulls params, which skips the call below.
            params = null;
            Log.e(TAG, "Unable to create first launch registration!", e);
        }
        if(params != null)
        {
            try
            {
                // The outcome reaches sFirstLaunchListener; an exception thrown by the call itself
                // is only logged and leaves the flag unset.
                sDAPIEndpoint.call(DAPI_METHOD, params.toString(), sFirstLaunchListener);
            }
            catch(Throwable e)
            {
                Log.e(TAG, "Error calling dapi", e);
            }
        }

    }

    /**
     * Utility to get hex string from byte array
     *
     * @param hash byte array to convert to hex string
     * @return hex string
     */
    private static String byteArray2Hex(final byte[] hash)
    {
        // Each byte becomes two lowercase hex digits, so a 20-byte SHA1 digest yields 40
        // characters.
        StringBuffer hex = new StringBuffer();
        for (int i=0; i < hash.length; i++)
        {
            // Masking with 0xFF turns the signed byte into 0 to 255; for example, byte -1 gives
            // "ff", and byte 10 gives "a", which is padded to "0a".
            String hexValue = Integer.toHexString(hash[i] & 0xFF);
            if (hexValue.length() < 2)
            {
                hex.append("0");
            }
            hex.append(hexValue);
        }
        return hex.toString();
    }
    
    /**
     * Builds the same identity fields as firstLaunch, plus the target and campaign fields; the
     * result goes to sAdClickListener and has no retry.
     */
    private void reportAdClick(String callingAppSNGameId, String targetGameId, String targetGame, String source, String affiliate, String creative, String campaign)
    {
        JSONObject params = new JSONObject();
        try
        {
        	params.put("snId", CASPER_SNID);
            String zdid = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(TextUtils.isEmpty(zdid))
                zdid = getSaltedMac();
            if(TextUtils.isEmpty(zdid))
            {
                Log.e(TAG, "No valid device unique identifier found!");
                return;
            }
            params.put("snuId", zdid);
            params.put("zDID", zdid);
            params.put("sourceGameId", callingAppSNGameId);
            params.put("clientId", ANDROID_DEVICE_ID);
            params.put("userAction", ACTIONS_AD_CLICK);            
            params.put("targetGameId", targetGameId);
            params.put("targetGame", targetGame);
            params.put("source", source);
            params.put("affiliate", affiliate);
            params.put("creative", creative);
            params.put("campaign", campaign);
        }
        catch(Throwable e)
        {
            params = null;
            Log.e(TAG, "Unable to create ad click registration!", e);
        }
        if(params != null)
        {
            try
            {
                sDAPIEndpoint.call(DAPI_METHOD, params.toString(), sAdClickListener);
            }
            catch(Throwable e)
            {
                Log.e(TAG, "Error calling dapi", e);
            }
        }

    }

    /**
     * Returns null when no MAC is available or when SHA1 cannot be created; firstLaunch and
     * reportAdClick treat that null as having no identifier.
     */
    private String getSaltedMac()
    {
        String mac = getMacAddress();
        String salted = null;
        if(!TextUtils.isEmpty(mac))
        {
            mac += CASPER_SALT;
            MessageDigest md = null;
            try
            {
                md = MessageDigest.getInstance("SHA1");
            }
            catch(NoSuchAlgorithmException e)
            {
                Log.e(TAG, "Error instantiating SHA1", e);
            }
            if(md != null)
            {
                // getBytes without a charset encodes with the platform default charset.
                md.update(mac.getBytes());
                byte[] hash = md.digest();
                salted = byteArray2Hex(hash);
            }
        }
        return salted;
    }

    /**
     * Returns null if the Wi-Fi service, its connection info, or the address is missing, or if any
     * of these lookups throws.
     */
    private String getMacAddress()
    {
        String macAddress = null;
        try
        {
            WifiManager wifiMan = (WifiManager) sContext.getSystemService(
                    Context.WIFI_SERVICE);

            if(wifiMan != null)
            {
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                if(wifiInfo != null)
                {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }
        catch(Throwable e)
        {
            Log.w(TAG, "Error getting wifi mac address", e);
        }
        return macAddress;
    }

    private void onRegistrationFailed()
    {
        // Nothing to do; the registration is retried on the next launch.
    }

    private void onRegistrationSuccess(String response)
    {
        try
        {
            // commit writes the flag synchronously, and once it is stored appLaunch stops sending
            // the first-launch event.
            sPreferences.edit().putBoolean(KEY_APP_FIRST_FIRE, true).commit();
        }
        catch(Throwable e)
        {
            // If saving fails, the flag stays absent and every later appLaunch registers again.
            Log.e(TAG, "Error saving preference for first launch registration on " +
                    "successful completion! Re-registration will continue to occur!");
        }
    }
    
    /**
     * Ad click outcomes are discarded, both on failure and on success.
     */
    private void onAdClickFailed()
    {
    }

    private void onAdClickSuccess(String response)
    {
    }
}
