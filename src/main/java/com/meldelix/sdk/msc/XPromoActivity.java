package com.meldelix.sdk.msc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.meldelix.oss.casper.Tracking;
import com.meldelix.sdk.sgs.R;
import com.meldelix.sdk.util.BridgeTestListener;
import com.meldelix.sdk.util.JavascriptBridgeTest;
import com.meldelix.sdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * XPromo Activity Class for displaying the web interface for the propmo page.
 *
 */
public class XPromoActivity extends Activity
{
	private static final String TAG = XPromoActivity.class.getSimpleName();
	
	public static class PromoWebView extends WebView 
	{
		//hacking a 2 tier state machine		
		
		/**
		 * This state is set when the SGS page is first loaded it defaults to this state
		 */
		static final int STATE_LOADING = 0;
		
		/**
		 * This state represents that the SGS page has loaded in the web view and sent a page load
		 * complete message via the api to the app, the app now should be ready to receive a pageView message
		 */
		static final int STATE_LOADED = 5;
		
		/**
		 * This static variable holds the loading state of the page, defaults to STATE_LOADING
		 */
		private static int sLoadState = STATE_LOADING; 
		
		
		/**
		 * Default constructor for PromoWebView
		 * @param context	context to use
		 * @param attrs		attributes to use
		 * @param defStyle	Style to use
		 */
		public PromoWebView(Context context, AttributeSet attrs, int defStyle) 
		{
	        super(context, attrs, defStyle);
	    }

		/**
		 * Default constructor for PromoWebView
		 * @param context	context to use
		 * @param attrs		attributes to use
		 */
	    public PromoWebView(Context context, AttributeSet attrs) 
	    {
	        super(context, attrs);
	    }

	    /**
	     * Default constructor for PromoWebView
	     * @param context 	context to use
	     */
	    public PromoWebView(Context context) 
	    {
	        super(context);
	    }

	    /**
	     * Used to set the loading state of the web view
	     * @param loadState
	     */
		public static void setLoadState(int loadState) 
		{
			// Since this is all done in memory no need to do the write to persist storage
			if (loadState == STATE_LOADED || loadState == STATE_LOADING) {
				sLoadState = loadState;
			} else {
				Log.d(TAG, "Invalid state sent to setLoadState in PromoWebView, ignoring state change");
			}
		}

		/**
		 * Get state of the webview
		 * @return current state, 0 = loading, 5 = loaded
		 */
		public static int getLoadState() {
			return sLoadState;
		}
	}

	/**
	 * Chrome client that handles JavaScript alerts raised by the promo page
	 */
	public final static class MyChromeClient extends WebChromeClient
	{
		Context mContext 	= null;
		
		/**
		 * Default constructor for MyChromeClient
		 * @param context 	Context to use
		 */
		MyChromeClient(Context context) 
		{
			// Holding the application context keeps the client from pinning any one activity,
			// since the web view outlives instances.
			mContext = context.getApplicationContext();
		}

		@Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) 
		{
			Log.d(TAG, "JS Alert: " + message);
			
			// Toasts for alerts appear only in debug mode. The alert is always logged.
			if (sDebugMode) {
				Toast myToast = Toast.makeText(mContext, "JavaScript Alert: " + message, Toast.LENGTH_LONG);
				myToast.show();
			}
			
			// Confirming the result and returning true releases the page's alert() call without
			// showing WebView's own dialog.
			result.confirm();
			
			return true;
        }
	}
	
	
	/**
	 * Web view client that also implements the URL based workaround for a broken JavaScript bridge
	 */
	public final static class MyWebClient extends WebViewClient
	{
		//dumb but Java doesn't have enums
		private static final int METHOD_CLOSE 		= 0;
		private static final int METHOD_UPDATEURL 	= 1;
		private static final int METHOD_LAUNCHAPP 	= 2;
		private static final int METHOD_SHOWLOADING	= 3;
		private static final int METHOD_HIDELOADING	= 4;
		private static final int METHOD_ISAMZMARKET	= 5;
		private static final int METHOD_GETPREF 	= 6;
		private static final int METHOD_SETPREF 	= 7;
		private static final int METHOD_OPENURL 	= 8;
		private static final int METHOD_UPCOUNT		= 9;
		private static final int METHOD_PAGESTATE	= 10;
		
		/**
		 * Map containing string -> method key mappings
		 */
		private static HashMap<String, Integer> sMethodMap = null;

		Context mContext = null;
		
		/**
		 * default constructor for MyWebClient
		 * @param context
		 */
		MyWebClient(Context context) 
		{
			mContext = context.getApplicationContext();
		}
		
		/**
		 * Method used to invoke a method on the js interface.
		 * @param url
		 */
		private void invokeMethod(String url)
		{
			Log.d(TAG, "invoke Method: " + url);
			
			//get rid of http occurrence
			StringTokenizer tk = new StringTokenizer(url, ":");
			
			//pop
			tk.nextToken();
			tk.nextToken();
			
			//get method
			String methodName = tk.nextToken();
			
			//create parameters list
			ArrayList<String> params = new ArrayList<String>();
			while (tk.hasMoreElements()) 
			{
				params.add(tk.nextToken());
			}
			
			//invoke method
			if (sMethodMap == null) {
				// The map is normally built in onPageFinished. This covers a bridge URL that
				// arrives before any page has finished.
				setupBridgeWorkaround(null);
			}
			if (sMethodMap.containsKey(methodName)) {
				
				int method = sMethodMap.get(methodName);
				
					Method m = null;
					
					// Methods are grouped by how many String arguments they take: none, one or
					// two. Reflection looks the method up by the map key itself, so every key in
					// sMethodMap must match a public ZJavaScriptInterface method name and arity
					// exactly.
					switch(method) 
					{
					case METHOD_CLOSE:
					case METHOD_SHOWLOADING:
					case METHOD_HIDELOADING:
					case METHOD_ISAMZMARKET:
						try {
							m = ZJavaScriptInterface.class.getMethod(methodName);
							m.invoke(sJSBrokenInterface);
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
						
					case METHOD_UPDATEURL:
					case METHOD_LAUNCHAPP:
						try {
							// Decoding happens after the split, so a parameter can carry colons
							// only in percent-encoded form. The decoded value then falls through
							// and is passed as the one String argument.
							params.set(0, URLDecoder.decode(params.get(0), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "Error unescaping parameter string", e);
						}
						// intentional fall through
					
					case METHOD_GETPREF:
					case METHOD_OPENURL:
					case METHOD_UPCOUNT:
					case METHOD_PAGESTATE:
						try {
							m = ZJavaScriptInterface.class.getMethod(methodName, String.class);
							m.invoke(sJSBrokenInterface, params.get(0));
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
						
					case METHOD_SETPREF:
						try {
							m = ZJavaScriptInterface.class.getMethod(methodName, String.class, String.class);
							m.invoke(sJSBrokenInterface, params.get(0), params.get(1));
						} catch (Throwable t) {
							Log.e(TAG, "Error invoking method " + methodName, t);
						}
						break;
								
					}
				
			} else {
				Log.e(TAG, "Undefined method: " + methodName);
			}
			
			//create a buffer String
			StringBuilder result = new StringBuilder();
			
			//append method calls
			result.append("javascript: window.gSGS.advanceQueue('");
			// advanceQueue is sent after every call, including undefined or failed ones, so the
			// page's queue always moves on to its next call.
			result.append(methodName);
			result.append("');");
			
			//notify javascript that method was complete!
			if (sWebView != null) {
				sWebView.loadUrl(result.toString());
			}
			
			Log.i(TAG, "notify function complete: " + result.toString());
		}
		
		/**
		 * Method used to determine whether this particular URL (string) can be handled or has to be reported back to Java
		 */
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Returning true always keeps WebView from navigating on its own. Bridge URLs never
			// navigate, promo-site URLs are loaded explicitly, and anything else goes to the
			// browser. While no instance is resumed, other URLs are dropped.
			if (sJSBroken && url.contains(BRIDGE_FIX_URL_ID)) {
				invokeMethod(url);
			} else if (isPromoSite(url)) {
				
				//just load the URL
				view.loadUrl(url);
			} else if (sCurrentInstance != null) {
				// other sites go to the browser, away from the page's bridge
				sCurrentInstance.openUrl(url);
			}
			
            return true; 
        }
		
		/**
		 * Method used to notify the user if the are having connectivity issues
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			//TODO Add proper error reporting.
			if (sDebugMode) {
				Toast myToast = Toast.makeText(mContext, "Page Error: " + description, Toast.LENGTH_LONG);
				myToast.show();
			}
			
			// Only these connection-type errors show the dialog. All others are only logged.
			switch(errorCode) 
			{
			case ERROR_BAD_URL:
			case ERROR_TIMEOUT:
			case ERROR_CONNECT:
			case ERROR_AUTHENTICATION:
			case ERROR_HOST_LOOKUP:
			case ERROR_UNKNOWN:
				// The dialog needs an activity context rather than the application context in
				// mContext, so it is only built while an instance is visible. It is shown from a
				// post rather than from inside the callback.
				if (isActivityVisible()) {
					
			    	final AlertDialog.Builder builder = new AlertDialog.Builder(sCurrentInstance);
			    	builder.setTitle(R.string.no_connection_title);
			    	builder.setMessage(R.string.no_connection_message);
			    	builder.setCancelable(false);
			    	builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() 
					{
			           	public void onClick(DialogInterface dialog, int id) 
						{
			           		dialog.dismiss();
			           		// onPause may have cleared sCurrentInstance by the time the button is
			           		// pressed. The resulting exception is caught here.
			           		try {
			           			sCurrentInstance.finish();
			           		} catch(Throwable t) {
			           			Log.e(TAG, "Error closing x-promo window", t);
			           		}
			           	}
			       	});
			    	
			    	//post runnable to do activity stuff at later time
			    	view.post(new Runnable() 
			    	{

						@Override
						public void run() 
						{
							builder.show();
						}
			    		
			    	});

				}
				
				break;
			}
			Log.e(TAG, "Web View Error: (" + errorCode + ") " + description);
		}
		
		/**
		 * Method used to set up the Java Script Interface String -> Function mapping used by the Sandbox Bridge work around.
		 */
		private void setupBridgeWorkaround(WebView view) 
		{
			sMethodMap = new HashMap<String, Integer>();
			sMethodMap.put("close", 			METHOD_CLOSE);
			sMethodMap.put("updateStoredUrl", 	METHOD_UPDATEURL);
			sMethodMap.put("launchApplication", METHOD_LAUNCHAPP);
			sMethodMap.put("showLoading", 		METHOD_SHOWLOADING);
			sMethodMap.put("hideLoading", 		METHOD_HIDELOADING);
			sMethodMap.put("isAmazonMarket", 	METHOD_ISAMZMARKET);
			sMethodMap.put("getPreference", 	METHOD_GETPREF);
			sMethodMap.put("setPreference", 	METHOD_SETPREF);
			sMethodMap.put("openURL", 			METHOD_OPENURL);
			sMethodMap.put("updateCount", 		METHOD_UPCOUNT);
			sMethodMap.put("pageLoadState", 	METHOD_PAGESTATE);
			
		}
		
		/**
		 * Method called when page finishes loading in web view
		 */
		@Override
        public void onPageFinished (WebView view, String url) 
		{
			Log.d(TAG, "Page load complete, push JS details");
			
			// The map is rebuilt on every page finish while the bridge is broken.
			if (sJSBroken) {
				setupBridgeWorkaround(view);
			}
			
			// the user's details and the bridge set up are for the promo site's pages only
			if (!isPromoSite(url)) {
				return;
			}
			
			//push information to webview.
			StringBuilder sb = new StringBuilder();
			sb.append("javascript:");
			
			//append various logic for injecting variables into JS space
			switch(sAuthMode) 
			{
			case AUTH_ZID:
				sb.append("window.gZid='");
				sb.append(sZid);
				sb.append("'; ");
				
				sb.append("window.gMasterZid='");
				sb.append(sMasterZid);
				sb.append("'; ");
				
				break;
			
			// AUTH_FB_ZID sets the zid variables, then falls through to also set the Facebook
			// ones. AUTH_NONE injects no user variables.
			case AUTH_FB_ZID:
				sb.append("window.gZid='");
				sb.append(sZid);
				sb.append("'; ");
				
				sb.append("window.gMasterZid='");
				sb.append(sMasterZid);
				sb.append("'; ");
				// intentional fall through
			case AUTH_FB_NO_ZID:
				sb.append("window.gUid='");
				sb.append(sUid);
				sb.append("'; ");
				
				sb.append("window.gAccessToken='");
				sb.append(sAccessToken);
				sb.append("'; ");
				
				sb.append("window.gExpires='");
				sb.append(sExpires);
				sb.append("'; ");
				
				break;
				
			}
			
            sb.append("window.gDapiServer='");
            sb.append(sDapiServerUrl);
            sb.append("'; ");
            
            sb.append("window.gGameId='");
            sb.append(sGameId);
            sb.append("'; ");
            
            sb.append("window.gDeviceId='");
            sb.append(sAndroidDeviceId);
            sb.append("'; ");
            
            sb.append("window.gLocale='");
            sb.append(Locale.getDefault().toString());
            sb.append("'; ");
            
            sb.append("window.gAuthContext='");
            sb.append(getAuthContextString(sAuthMode));
            sb.append("'; ");
            
            //push set up daapi 
            sb.append("setUpDAPI();");
			
			//only send pageview message if the screen is actually shown
			if (sCurrentInstance != null && sCurrentInstance.mVisible) {
				// pageView is only sent while an instance is visible. Otherwise the page gets it
				// from onResume once it has reported loaded.
				sb.append("gSGS.pageView();");
			}
			
			// the script carries the access token, so only the auth context is logged
			Log.i(TAG, "push details, auth context: " + getAuthContextString(sAuthMode));
			view.loadUrl(sb.toString());
			// After the details are injected the state goes back to loading. Only the page calling
			// pageLoadState with 5 marks it loaded. Until then onResume sends no pageView and
			// onCreate reloads the URL.
			PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
			
        }
	}

	
	/**
	 * Java call back interface exposed to the promo page, either as a JavaScript interface or through the bridge workaround.
	 */
	public final static class ZJavaScriptInterface 
	{
		
		/**
		 * Close activity
		 */
		public void close() 
		{
	        Log.i(TAG, "Close window!");
	        if (sCurrentInstance != null) 
	        {
	            sCurrentInstance.finish();
	        }
	    }
	 
		/**
		 * Updates the apps local url to the new url passed in.
		 * @param newUrl	new url string to set the url equal to
		 */
		public void updateStoredUrl(String newUrl)
		{
			updateUrl(newUrl);
		}

		
		/**
		 * Opens an application with the given info JSON and tracks the ad click, falls back to the market url
		 * @param infoJSON json string containing a packages array and game id array (optional)
		 */
		public void launchApplication(String infoJSON) 
		{
	        if (sCurrentInstance == null) 
	        {
	            Log.e(TAG, "Attempt to launch application without displaying page to user!");
	        }
	        else
	        {
	        	// show embedded loading
	            showLoadingOverlay();
	        	
	        	Log.i(TAG, "Launch app string: " + infoJSON);
	        	
	        	JSONObject jsonObj = null;
	        	
	        	// "{}" is the shortest JSON object, so shorter strings are not parsed.
	        	if (infoJSON != null && infoJSON.length() >= 2) {
	        		//try to build json object!
	        		try {
	        			jsonObj = new JSONObject(infoJSON);
	        		} catch (JSONException e) {
	        			Log.e(TAG, "Error parsing JSON Object from server", e);
	        			jsonObj = null;
	        		}
	        		
	        		if (jsonObj != null) {
	        			
	        			//try getting packages array.
	        			JSONArray packages;
	        			
		        		try {
		        			packages = jsonObj.getJSONArray("packages");
		        		} catch (JSONException e) {
		        			Log.e(TAG, "Error parsing JSON Array packages", e);
		        			packages = null;
		        		}
		        		
		        		//gameIds is optional
		        		JSONArray gameids = null;
		        			        		
		        		if (jsonObj.has("ids")) 
		        		{
		        			try {
		        				gameids = jsonObj.getJSONArray("ids");
		        			} catch (JSONException e) {
		        				Log.e(TAG, "Error parsing JSON Array gameids", e);
		        				gameids = null;
		        			}
		        		}
		        		 
		        		// made it here, try to launch each of the retrieved packages in turn
		        		if (packages != null && packages.length() > 0) {
		        			
		        			// The first package that has a launch intent wins. ids is
		        			// index-aligned with packages, and the click is tracked only if ids
		        			// has an entry at the same index.
		        			for (int i = 0; i < packages.length(); i++) 
		        			{
		        				try
		        				{
		        					String currentPackage = packages.getString(i);
		        					// try to launch application with the current package,  continue to the loop if an app is not installed to launch
		        					if (sCurrentInstance.openApplication(currentPackage))
		        					{
		        						try {
		        							if (gameids != null && gameids.length() > i) {
		        								
		        								//track app!
				        						Tracking t = Tracking.getInstance(sCurrentInstance);
				        						t.adClicked(sGameId, gameids.getString(i), currentPackage);
		        							}
		        						} catch(Throwable t) {
		        							Log.e(TAG, "error tracking ad click", t);
		        						}
		        						
		        						// Returning here skips the market fallback below.
		        						return;
		        					}
		        					
		        				}catch (JSONException e) 
		        				{
		        					Log.e(TAG, "Error retrieving string package name from packages array", e);
		        				}
		        			}
		        		}
		        		
		        		
		        	    // if this is reached, then no applications are installed, launch the market url
		        		try
		        		{
		        			// Without a marketUrl nothing is opened and nothing is tracked.
		        			// openUrl reports no failure, so the click is tracked even if no
		        			// activity was started.
		        			String marketUrl = jsonObj.getString("marketUrl");
		        			sCurrentInstance.openUrl(marketUrl);
		        			 
		        			Tracking t = Tracking.getInstance(sCurrentInstance);
		 
		        			//track the ad click hopefully!
		        			t.adClicked(sGameId, null, marketUrl);
		        						
		        		}catch (JSONException e) 
		        		{
		        			Log.e(TAG, "Error retrieving market url from json object", e);
		        		}
		        		
	        		}
	        	}
	        }
	    }
		
		/**
		 * Show the loading overlay 
		 */
		public void showLoading() 
		{
	        XPromoActivity.showLoadingOverlay();
	    }

		/**
		 * Hide the loading overlay
		 */
		public void hideLoading() 
		{
	        XPromoActivity.hideLoadingOverlay();
	    }
		
		/**
		 * Use this for compatilibity with the sandbox js bridge fix!
		 * @return
		 */
		public boolean isBridgeBroken()
		{
			// Always false here. The page can call it to find a working bridge.
			return false;
		}
		
		/**
		 * Method that tries to determine if the current installation is the Amazon or Google market
		 * @return returns false if it is not sure it IS the amazon market
		 * @note uses a hack in order to determine the market, uses the default intent for market://search if no market is found then it's amazon!
		 */
		public boolean isAmazonMarket() 
		{
			boolean retVal = false;
	        
	    	if (sCurrentInstance != null) 
	    	{
	    		//try to install app via market
	    		Intent marketIntent = new Intent();
	    		marketIntent.setAction(Intent.ACTION_VIEW);
	    		marketIntent.setData(Uri.parse("market://search?q=foo"));
	    		
	    		//try to query package manager to see if it's the amazon market
	    		PackageManager pkgMgr = sCurrentInstance.getPackageManager();
	    		List<ResolveInfo> listResolve = pkgMgr
	    	            .queryIntentActivities(marketIntent, 0);
	    		// No activity answering a market: link is taken to mean the Amazon store.
	    		retVal = (listResolve.size() <= 0);
	    	}
	        
	        return retVal;
	    }
		
		/**
		 * Method to get preferences stored on client device
		 * @param key preference key to retrieve value for
		 * @return result string
		 */
		public String getPreference(String key) 
		{
			String result = readPreference(key);
			
			Log.i(TAG, "Get Pref called: " + key + " Value: " + result);
			
			if (sJSBroken && sWebView != null) {
				// With a broken bridge the return value cannot reach the page, so it is pushed
				// into window.gPrefResult. quote escapes the string, and a missing value becomes
				// the JavaScript literal null.
				sWebView.loadUrl("javascript: window.gPrefResult=" + ((result != null) ? JSONObject.quote(result) : null));
			}
			
			return result;
	    }
		
		/**
		 * Method to set preferences for the provided key
		 * @param key	key of the preference to set
		 * @param value	value of string to store in preference		
		 */
		public void setPreference(String key, String value) 
		{
			Log.i(TAG, "Write pref: " + value + " to key: " + key);
			writePreference(key, value);
	    }
		
		/**
		 * Method to urls form web
		 * @param url
		 */
		public void openURL(String url) 
		{
			sCurrentInstance.openUrl(url);
	    }
		
		/**
		 * Used update the count badge on the promo button
		 * @param count string representation of the number count to update the badge too.
		 */
		public void updateCount(String count) 
		{
			Log.i(TAG, "Update Button Count: " + count);
			
			// Empty or unparseable input is reported to listeners as 0.
			if (count == null || count.equals("")) {
				count = "0";
			}
			
			int iCount = 0;
			try {
				iCount = Integer.parseInt(count);
			} catch (Throwable t) {
				Log.e(TAG, "Error parsing count", t);
				iCount = 0;
			}
			
			notifyCountListeners(iCount);
	    }
		
		/**
		 * Used to notify the app that the page has set up and the DAPI is ready
		 * @param state string value ot the page load state number
		 */
		public void pageLoadState(String state) 
		{
			// Empty or unparseable input becomes 0, which sets the loading state.
			if (state == null || state.equals("")) {
				state = "0";
			}
			
			int iState = 0;
			try {
				iState = Integer.parseInt(state);
			} catch(Throwable t) {
				Log.e(TAG, "Error parsing pageLoadState", t);
				iState = 0;
			}
			
			Log.i(TAG, "Set page state: " + iState);
			PromoWebView.setLoadState(iState);
	    }
	}
	
	
	public static final String URL_PREF_KEY = "X_Promo_Url";
	public static final String BUNDLE_UID 	        = "uid";
	public static final String BUNDLE_ZID 	        = "zid";
	public static final String BUNDLE_EXPIRES 	    = "exp";
	public static final String BUNDLE_MASTER_ZID 	= "mzid";
	public static final String BUNDLE_ACCESS_TOKEN 	= "aToken";
	public static final String BUNDLE_GAME_ID 		= "gid";
	public static final String BUNDLE_UUID 		= "uuid";
	public static final String BUNDLE_APP_ID 		= "appId";
	
	/**
	 * Shared Prefs to use for persisting URL, can be used generically to read-write things to.
	 */
	public static final String SHARED_PREFS_KEY 	= "XPromoActivity_Prefs";
	
	/**
	 * Package name of SGS Java Scripts
	 */
	public static final String SGS_PACKAGE_NAME		= "gSGS_Android";
	
	/**
	 * Xpromo Activity Authentication Modes
	 */
	public static final int AUTH_NONE				= 0;
	public static final int AUTH_ZID				= 1;
	public static final int AUTH_FB_NO_ZID			= 2;
	public static final int AUTH_FB_ZID				= 3;
	
	/**
	 * The static variable used to represent the current authentication mode of the activity
	 */
	private static int sAuthMode;
	
	/**
	 * Private id used to determine if the JavaScript bridge needs to be fixed
	 */
	private static final String BRIDGE_FIX_URL_ID 		= "bridgeFix";
	
	/**
	 * This is the url for the default SGS page, it's used when no url has been stored or set
	 */
	private static final String DEFAULT_PROMO_URL 	= "https://promo.example/sgs/index.html";
    
    /**
     * Params for the class, most are for client authentication, passed in via the bundle.
     */
    private static String sUid 						= null;
    private static String sZid						= null;
    private static String sExpires					= null;
    private static String sMasterZid       			= null;
    private static String sAccessToken     			= null;
    private static String sGameId					= null;
    private static String sUuid						= null;
    private static String sAppId					= null;
    
    
    /**
     * The Static server url that is used for DAPI server calls.
     */
    private static String sDapiServerUrl = "https://dapi.example/";
    
    /**
     * Sets the Device ID used for DAPI versions, default is the android device id of '3'
     */
    private static String sAndroidDeviceId = "3";
    
    /**
     * Managed debug mode variable
     */
    private static boolean sDebugMode = false;
    
    
    /**
     * Frame used to overlay the loading web view
     */
    private static FrameLayout sLoadingOverlay = null;
    
    /**
     * static member used to determine if the android browser is broken i.e does not load the js bridge
     */
    private static boolean sJSBroken = false;
    
    /**
     * Interface used for the broken bridge work around
     */
    private static ZJavaScriptInterface sJSBrokenInterface = new ZJavaScriptInterface();
    

    /**
     * Static WebView used for the XPromo page, This way it can be shared across
     * instances.
     */
    private static PromoWebView sWebView = null;

    /**
     * Used to store a reference to the currently visible instance of this
     * activity. Theoretically, there should never be more than one instance
     * visible to the user at a time.
     */
    private static XPromoActivity sCurrentInstance = null;
    
    /**
     * URL used for the promo
     */
    private static String sPromoUrl = null;
    
    /**
     * Listeners for the count
     */
    private static ArrayList<XPromoCountListener> sCountListeners = new ArrayList<XPromoCountListener>();
    
   
    private static SharedPreferences sPreferences = null;

    /**
     * True between onResume and onPause.
     */
    private boolean mVisible 	= false;
    
    /**
     * static method to get the current authentication context
     * @return returns an int representation of the current auth context
     */
    public static int getAuthMode()
    {
    	return sAuthMode;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_promo_activity);
        
        sLoadingOverlay = (FrameLayout)findViewById(R.id.webview_loading_overlay);
        sLoadingOverlay.setVisibility(View.INVISIBLE);
 
        //update authentication context
        sAuthMode = AUTH_NONE;
        
        Bundle extras = getIntent().getExtras();
        
        //call method to set class extras
        setExtras(extras);
        
        // A SharedPreferences given earlier through setupPreferences is kept.
        if(sPreferences == null) 
        {
            sPreferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        }
        
        FrameLayout webViewCont = (FrameLayout)findViewById(R.id.x_promo_inner_layout);
        boolean loadURL = false;
        
        // create a webview for this new instance
        if (sWebView == null) 
        {
        	// this is set to true so the URL is loaded later
        	sWebView = createWebView(this);
        	loadURL = true;
            showLoadingOverlay();
        }
        else 
        {
        	// The web view is shared across instances, for example across rotation. It is reloaded
        	// only if its page never reported loaded.
        	if (PromoWebView.getLoadState() != PromoWebView.STATE_LOADED) 
        	{
        		// this webView has not had its URL loaded yet, reload
        		// (happens when the device rotates)
        		Log.i(TAG, "Page wasn't loaded refreshing");
            	
        		loadURL = true;
        	}
        }
        
        // remove the webview from previous parents
        ViewParent parent = sWebView.getParent();
        
        // A view can have only one parent, and addView throws if the shared web view is still
        // attached to the previous instance's container.
        if (parent != null) 
        {
        	try 
        	{
        		((FrameLayout)parent).removeView(sWebView);
        	} 
            catch (Throwable e) 
            {
        		Log.e(TAG, "Unable to remove webview from parent");
        	}
        }
        
        // add the webview to this instance
        webViewCont.addView(sWebView);
        
        webViewCont.requestLayout();
        sWebView.requestLayout();        
         
        if (loadURL)
        {
        	// The URL is loaded only after the view is attached to this instance's container.
        	sWebView.loadUrl(getPromoUrl());
        }
    }
    
    /**
     * Method to run the Sandbox JS bridge Test
     * @param context context of the current class, can pass in null to try and do it off the app context, call after binding
     * a context to the class.
     */
    public static void runBridgeTest(Context context) 
    {
    	JavascriptBridgeTest t = JavascriptBridgeTest.getInstance(context);
    	t.isBridgeBroken(new BridgeTestListener(){

			public void testResult(boolean isBridgeBroken) 
			{
				// The result only affects web views created later, URL building and bridge URL
				// handling.
				sJSBroken = isBridgeBroken;
			}
    		
    	});
    }
    
    /**
     * Creates a PromoWebview off the provided context. This could be useful if you wanted to make your
     * own custom SGS activity.
     * @param context Context to use.
     * @return Newly constructed PromoWebView
     */
    public static PromoWebView createWebView(Context context)
    {
    	PromoWebView retVal = new PromoWebView(context);
    	
    	android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT);
    	
    	retVal.setLayoutParams(layoutParams);

    	//don't save passwords
        WebSettings wSettings = retVal.getSettings();
        wSettings.setSavePassword(false);
        wSettings.setSaveFormData(true);
        wSettings.setJavaScriptEnabled(true);
        
        // This is a prefix match on the release string, so "2.2.1" matches too.
        if(!Build.VERSION.RELEASE.startsWith("2.2")) 
        {
        	wSettings.setAppCacheEnabled(true);
        }
        
        wSettings.setAllowFileAccess(true);
        wSettings.setSupportZoom(false);
        
        //setup web clients
        retVal.setWebChromeClient(new MyChromeClient(context));
        retVal.setWebViewClient(new MyWebClient(context));

        // Whether the JavaScript interface is attached is fixed when the web view is built.
        // runBridgeTest must have reported before this call for its result to count here.
        if (! sJSBroken) 
        {
            // The name given here is the global object the page calls in JavaScript.
            retVal.addJavascriptInterface(new ZJavaScriptInterface(), SGS_PACKAGE_NAME);
        } 
        else 
        {
    		// With a broken bridge no interface is attached. Bridge URLs go to this shared
    		// instance instead.
    		sJSBrokenInterface = new ZJavaScriptInterface();
        }
        
        // hide the scroll bar
        retVal.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        return retVal;        
    }
    
    /**
     * Use this method to write data to shared preferences on the android client
     * @param prefs shared preferences object to write data into
     */
    public static void setupPreferences(SharedPreferences prefs) 
    {
    	sPreferences = prefs;
    }

    /**
     * Set up the extras for this call. extras include UID, ZID, Master ZID, and Session
     * @param extras bundle containing data.
     */
	public static void setExtras(Bundle extras) 
	{
		if(extras != null) 
        {
            sUid = extras.getString(BUNDLE_UID);
            sZid = extras.getString(BUNDLE_ZID);
            sAccessToken = extras.getString(BUNDLE_ACCESS_TOKEN);
            sExpires = extras.getString(BUNDLE_EXPIRES);
            sGameId  = extras.getString(BUNDLE_GAME_ID);
            sMasterZid = extras.getString(BUNDLE_MASTER_ZID);
            sUuid = extras.getString(BUNDLE_UUID);
            sAppId = extras.getString(BUNDLE_APP_ID);
            
            // Without this, StringBuilder.append would inject the text "null" as gMasterZid.
            if(sMasterZid == null) 
            {
            	sMasterZid  = "";
            }
            
            // set the auth mode (used for JS)
            if(sZid != null) 
            {
            	// A zid alone gives AUTH_ZID. A zid plus uid, access token and expires gives
            	// AUTH_FB_ZID. Those three without a zid give AUTH_FB_NO_ZID. Otherwise the mode
            	// is left as it was, which is why onCreate resets it first.
            	sAuthMode = AUTH_ZID;
            	
            	if(sUid != null && sAccessToken != null && sExpires != null) 
            	{
            		sAuthMode = AUTH_FB_ZID;
            	}
            } 
            else if (sUid != null && sAccessToken != null && sExpires != null) 
            {
                sAuthMode = AUTH_FB_NO_ZID;
            }
        }	
	}
	
	/**
	 * Static method to set a 'WebView' used for displaying and loading the promo page.
	 * @param newView new promo web view to set for use.
	 */
	public static void setWebView(PromoWebView newView) 
	{
		sWebView = newView;
	}
	
	/**
	 * Static method to return the 'static' variable that represents the current PromoWebView
	 * @return current PromoWebView
	 */
	public static PromoWebView getWebView() 
	{
		return sWebView;
	}
    
	/**
	 * Android instance method, do not use publicly
	 */
    @Override
    public void onPause() 
    {
    	super.onPause();
    	hideLoadingOverlay();
        mVisible 				= false;
        // While paused, bridge calls that need an activity see no current instance.
        sCurrentInstance 		= null;
    }
    
    
    /**
     * Android instance method, do not use publicly
     */
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	// the shared web view and overlay hold this screen's context; once it closes, let them go
    	FrameLayout webViewCont = (FrameLayout)findViewById(R.id.x_promo_inner_layout);
    	// The web view is destroyed only on a real close, not a rotation, and only if it still
    	// sits in this instance's container. A newer instance that has already adopted it keeps
    	// it. The load state is reset so the next web view loads its page again.
    	if (isFinishing() && sWebView != null && sWebView.getParent() == webViewCont) 
    	{
    		webViewCont.removeView(sWebView);
    		sWebView.destroy();
    		sWebView = null;
    		PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
    	}
    	// A newer instance's onCreate may already have replaced the overlay, so it is cleared only
    	// if it is still this instance's.
    	if (sLoadingOverlay == findViewById(R.id.webview_loading_overlay)) 
    	{
    		sLoadingOverlay = null;
    	}
    }
    
    /**
     * Android instance method, do not use publicly
     */
    @Override
    public void onResume() 
    {
    	super.onResume();
        
        mVisible = true;
        
        if (sWebView != null && PromoWebView.getLoadState() == PromoWebView.STATE_LOADED) 
    	{
        	Log.d(TAG, "CALL gSGS.pageView()!");
        	
        	// change for larger windows for tablets
        	StringBuilder sb = new StringBuilder();
        	sb.append("javascript: window.android_height=");
        	
        	// get density and screen width/height in dp
        	DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float density = dm.density;
            int screenWidth  = (int) (dm.widthPixels / density);
            int screenHeight = (int) (dm.heightPixels / density);
            
            // Sizes are compared in dp but pushed in pixels. At density 2.0 on a 1920x1200 screen,
            // that is 960x600 dp. The height is under 720, so the landscape branch pushes height
            // 574 and width 976. The cast on each dp value truncates.
            if (screenWidth >= 960 && screenHeight >= 720) 
            {
            	sb.append((int)(437 * density));
            	sb.append(";window.android_width=");
            	sb.append((int)(318 * density));
            } 
            else 
            {
            	if (screenWidth > screenHeight) 
            	{
            		sb.append((int)(287 * density));
    	        	sb.append(";window.android_width=");
    	        	sb.append((int)(488 * density));
    	        	
            	} 
            	else 
            	{
            		sb.append((int)(437 * density));
    	        	sb.append(";window.android_width=");
    	        	sb.append((int)(318 * density));
            	}
            }

            //append dapi refresh call
            sb.append("; gSGS.pageView();");
                        
        	sWebView.loadUrl(sb.toString());
    	}
        
        sCurrentInstance = this;
    }
    
    private static boolean isActivityVisible() 
    {
    	return sCurrentInstance != null && sCurrentInstance.mVisible;
    }
    
    /**
     * Whether url is on the promo page's own site: same scheme, host and port as the promo url
     */
    private static boolean isPromoSite(String url) 
    {
    	Uri promo = Uri.parse(String.valueOf(sPromoUrl));
    	Uri page = Uri.parse(url);
    	return TextUtils.equals(promo.getScheme(), page.getScheme())
    			&& TextUtils.equals(promo.getHost(), page.getHost()) && promo.getPort() == page.getPort();
    }
    
    /**
     * Method UI used to update it's count of something
     * @param listener object to register with this static class.
     */
    public static synchronized void addCountListener(XPromoCountListener listener)
    {
    	// Registering the same listener twice has no effect.
    	if (!sCountListeners.contains(listener)) 
    	{
    		sCountListeners.add(listener);
    	}
    }
    
    /**
     * Method to remove a count listener
     * @param listener listener to remove
     */
    public static synchronized void removeCountListener(XPromoCountListener listener)
    {
    	if (sCountListeners.contains(listener)) 
    	{
    		sCountListeners.remove(listener);
    	}
    }
    
    /**
     * Method used to notify all known listeners
     * @param newCount count to notify
     */
    private static synchronized void notifyCountListeners(int newCount) 
    {
    	// An exception from one listener is logged, and the remaining listeners are still
    	// notified.
    	int total = sCountListeners.size();
    	
    	for (int i = 0; i < total; i++)
    	{
    		try {
    			sCountListeners.get(i).updateCount(newCount);
    		} catch(Throwable t) {
    			Log.w(TAG, "Error notifying listener of count update", t);
    		}
    	}
    }    
    
    /**
     * Method to show the loading view overlay
     */
    public static void showLoadingOverlay() 
    {
    	if (sLoadingOverlay != null) 
    	{
        	// Bridge calls arrive on a thread other than the UI thread, so the visibility change
        	// is posted to the view.
        	sLoadingOverlay.post(new Runnable() 
        	{
    			
    			public void run() 
    			{
    				sLoadingOverlay.setVisibility(View.VISIBLE);
    			}
    		});
    	}
    }
    
    /**
     * Method to hide the view loading overlay
     */
    public static void hideLoadingOverlay() 
    {
    	if (sLoadingOverlay != null) 
    	{
        	sLoadingOverlay.post(new Runnable() 
        	{
    			
    			public void run() 
    			{
    				sLoadingOverlay.setVisibility(View.INVISIBLE);
    			}
    		});
    	}
    }
    
    /**
     * Write API server method, only works in debug mode.
     * @param newUrl to use instead of the default
     * @return the api server string that is currently being used
     */
    public static String overrideDAPIurl(String newUrl)
    {
    	// Outside debug mode, or for a null or empty url, nothing changes and the current url is
    	// returned.
    	if (sDebugMode && newUrl != null && !newUrl.equals("")) 
    	{
    		sDapiServerUrl = newUrl;
    	} 
        else 
        {
        	newUrl = sDapiServerUrl;
        }
    	
    	return newUrl;
    }
    
    /**
     * This method is used to set the url of the xpromo page. Only works in debug mode,
     * otherwise the current url is returned unchanged.
     * @param newUrl
     * @return the promo url that is currently being used
     */
    public static String overridePromoUrl(String newUrl)
    {
    	// Outside debug mode, or for a null or empty url, nothing changes and the current promo
    	// url is returned, which may be null.
    	if (sDebugMode && newUrl != null && !newUrl.equals("")) 
    	{
    		sPromoUrl = newUrl;
    	} 
        else 
        {
        	newUrl = sPromoUrl;
        }
    	
    	return newUrl;
    }
    
    /**
     * Method that is used to construct the class wide x promo URL which should point to the server!
     * @return returns the promo url that should be used to call into jsbridges with
     */
    public static String getPromoUrl() 
    {
    	// The string "null" counts as unset, just like null or empty. The order is the in-memory
    	// url, then the stored preference, then the default. Whatever is chosen is cached in
    	// sPromoUrl.
    	if (sPromoUrl == null || sPromoUrl.equals("") || sPromoUrl.equals("null")) 
    	{
    		String url = null;
    		if (sPreferences != null) 
    		{
    			url = sPreferences.getString(URL_PREF_KEY, null);
    		}
    		
    		if (url == null || url.equals("") || url.equals("null")) 
    		{
    			url = DEFAULT_PROMO_URL;
    		}
    		
    		sPromoUrl = url;
    	}
    	
    	StringBuilder urlBuilder = new StringBuilder();
    	urlBuilder.append(sPromoUrl);
    	
    	if (sPromoUrl.contains("?")) 
    	{
    		urlBuilder.append("&");
    	} 
        else 
        {
    		urlBuilder.append("?");
    	}
    	
    	//append variables
    	urlBuilder.append("gLocale=");
    	
    	// use Locate.string
    	urlBuilder.append(Locale.getDefault().toString());
    	
    	//Depending on JS Supprt we should append some variables to the url
    	if (sJSBroken) 
    	{
    		// With a broken bridge the page cannot call getPreference itself, so these values
    		// travel as query parameters. A missing value is sent as "0".
    		String lViewed = sJSBrokenInterface.getPreference("lastViewed");
    		
    		urlBuilder.append("&gLastViewed=");
    		urlBuilder.append((lViewed != null) ? lViewed : "0");
    		
    		String version = sJSBrokenInterface.getPreference("sgs_ver");
    		urlBuilder.append("&gSGSVersion=");
    		urlBuilder.append((version != null) ? version : "0");
    		
    		
    		urlBuilder.append("&gIsAmazonMarket=");
    		urlBuilder.append(sJSBrokenInterface.isAmazonMarket() ? "1" : "0");

    		urlBuilder.append("&gIsJSBridgeBroken=1");
    		
    		String modTime = sJSBrokenInterface.getPreference("prevModifyTime");
    		urlBuilder.append("&gPrevModifyTime=");
    		urlBuilder.append((modTime != null) ? modTime : "0");
    		
    		String viewTime = sJSBrokenInterface.getPreference("prevViewedModifyTime");
    		urlBuilder.append("&gPrevViewedModifyTime=");
    		urlBuilder.append((viewTime != null) ? viewTime : "0");
    		
    		String viewed = sJSBrokenInterface.getPreference("sgs_xpromo_viewed");
    		urlBuilder.append("&gSgs_xpromo_viewed=");
    		urlBuilder.append((viewed != null) ? viewed : "0");
    	}
    	
    	Log.i(TAG, "PromoUrl: " + urlBuilder.toString());
    	
    	return urlBuilder.toString();
    }
    
    /**
     * Method to read values from client prefs
     * @param key key of value to retrieve from preferences
     * @return string value for the passed in key, null if not found or key doesn't exist
     */
    public static String readPreference(String key) 
    {
    	String value = null; 
    	
    	// A null or empty key returns null without reading. Otherwise sPreferences must already be
    	// set, by onCreate or setupPreferences.
    	if (key != null && key.length() >= 1) 
    	{
    		value = sPreferences.getString(key,null);
    	}
    	
    	return value; 
    }
    
    /**
     * Method to write value for key to client prefs
     * @param key key to write value
     * @param value value to write
     * @return true if write was successful, false if value could not be written
     */
    public static boolean writePreference(String key, String value) 
    {
    	boolean result = false;
    	
    	//save prefs
    	if (key != null && key.length() >= 1) 
    	{
    		//put key/value and commit changes
    		result = sPreferences.edit().putString(key, value).commit(); 
    	}
    	
    	return result; 
    }
    
    /**
     * Class wide method for setting the device Id, as above
     * this requires debug mode to work or it will have no affect
     * @param deviceId, android device id to use, default of '3'
     * @return the device id that is currently being used
     */
    public static String setDeviceId(String deviceId)
    {
    	// Outside debug mode the argument is ignored and the current id is returned.
    	if (! sDebugMode) 
        {
    		deviceId = sAndroidDeviceId;
    	} 
        else 
        {
    		sAndroidDeviceId = deviceId;
    		
    	}
    	return deviceId;
    }
    
    /**
     * Manages debug mode setting and returns it's current setting.
     * @param onOff whether debug mode is on or off
     * @return true if debug mode is now on
     */
    public static boolean setDebugMode(boolean onOff)
    {
    	 Log.i(TAG, "Debug mode set: " + onOff);
    	 
    	 sDebugMode = onOff;
    	 
         return sDebugMode;
    }
    
    /**
     * Returns the value of the static debug_mode variable
     * @return
     */
    public static boolean getDebugMode() 
    {
    	return sDebugMode;
    }
    
    /**
     * Method that tries to open an application via the passed in package string
     * @param packageString Package to open
     * @return true if a launch intent for the package was found and started
     */
    private boolean openApplication(String packageString)
    {
        // Returns true only when the package has a launch intent and it was started. A null or
        // empty name gives false.
        boolean openSuccessful = true;
        
        if (packageString == null || packageString.length() < 1 ) 
        {
        	openSuccessful = false;
        } 
        else 
        {
        	PackageManager manager = getPackageManager();
        	Intent launchIntent = manager.getLaunchIntentForPackage(packageString);
        	
        	if( null != launchIntent )
        	{
	        	getApplicationContext().startActivity(launchIntent);
        	}
        	else
        	{
        		openSuccessful = false;
        	}
        }
            
        return openSuccessful;
    }

    /**
     * Method that creates an intent to open a webview using the system browser
     * @param url string url to try and launch
     */
    private void openUrl(String url)
    {
    	// null, and strings of three characters or fewer, are ignored.
    	if (url != null && url.length() > 3)
    	{
    		try
    		{
    			Intent viewUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			// Starting an activity from the application context, not an activity, requires
    			// FLAG_ACTIVITY_NEW_TASK.
    			viewUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  ;
    			getApplicationContext().startActivity(viewUrl);
    		}
    		catch( Throwable t )
    		{
    			Log.e(TAG, "Error launching URL",t);
    		}
    	}
    }
    
    /**
     * Update the promo url with a new value.
     * Also, stores the new url in the SGS preferences area so we can use the custom url if need be
     * @param url
     */
    public static void updateUrl(String url) 
    {
    	//if we have prefs but check for null
    	if(sPreferences != null) 
    	{
    		// The url is persisted so getPromoUrl can recover it after sPromoUrl is lost.
    		sPreferences.edit().putString(URL_PREF_KEY, url).commit();
    	}
    	
    	//set private object variable
    	sPromoUrl = url;
    	
    	final PromoWebView view = sWebView;
    	if (view != null) 
    	{
    		// the page's bridge calls come on another thread than the web view's
    		view.post(new Runnable() 
    		{
    			public void run() 
    			{
    				// A fresh URL is built so the query parameters are current. The load state is
    				// reset so the new page must report loaded again.
    				view.loadUrl(getPromoUrl());
    				
    				//reset the page load state
    				PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
    			}
    		});
    	}
    }
	
	/**
	 * Static method that switches on the auth mode and determines the 'auth context'
	 * @param authMode auth mode for decoding to a string auth context
	 * @return the string representation of the auth mode, ie AuthNone -> No Auth, AuthIdentified -> Zid auth
	 */
	public static String getAuthContextString(int authMode) 
	{
		// Any unrecognised mode, including AUTH_NONE, maps to "AuthNone".
		String retVal;
		
		switch(authMode) 
		{
		case AUTH_ZID:
			retVal = "AuthIdentified";
			break;
		
		case AUTH_FB_NO_ZID:
			retVal = "AuthFacebookNoZid";
			break;
			
		case AUTH_FB_ZID:
			retVal = "AuthFacebook";
			break;
			
		default:
			retVal = "AuthNone";
			break;
		}
		
		return retVal;
	}
}
