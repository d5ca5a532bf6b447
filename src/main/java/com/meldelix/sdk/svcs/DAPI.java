package com.meldelix.sdk.svcs;

/**
 * Services API ("DAPI") client endpoint (singleton).
 *
 * <PRE class="code">
 * // Set DAPI callback listener class. DAPIResponse is the response wrapper
 * // class that wraps JSONObject class and provides testability.
 * public class MyListener implements DAPIListener {
 *     public void onResult(String result)
 *     {
 *         String status;
 *         JSONObject data;
 *         DAPIResponse response;
 * 
 *         // create a response wrapper from JSON result
 *         response = null;
 *         try {
 *             response = new DAPIResponse(result);
 *         }
 *         catch (JSONException ex) {
 *             // handle exception
 *         }
 * 
 *         // example: check for success
 *         if (response != null && response.isSuccess() == true) { ... }
 *     }
 * 
 *     public void onException(Exception ex)
 *     {
 *         // handle exception
 *     }
 * }
 * </PRE>
 *
 */
public class DAPI {

  /** Singleton instance */
  private static DAPIEndpoint sInstance = null;

  /**
   * Log tag for this class.
   */
  private static final String TAG = DAPI.class.getSimpleName();

  /**
   * Creates a new DAPIEndpoint instance.
   */
  public static DAPIEndpoint createEndpoint(String appId, String user, String snid)
  {
    // Returns a separate endpoint that the singleton does not track, so calls made on it never
    // change what the static methods below use.
    return new DAPIEndpoint(appId, user, snid);
  }

  /**
   * Initializes singleton instance.
   */
  public static void init(String appId, String user, String snid)
  {
    // Replaces any earlier instance. Every static method below requires this call first, otherwise
    // sInstance is null and the call throws NullPointerException.
    sInstance = new DAPIEndpoint(appId, user, snid);
  }

  /**
   * @return user associated with this endpoint.
   */
  public static String getUser()
  {
    return sInstance.getUser();
  }

  /**
   * @return session associated with this endpoint.
   */
  public static String getSession()
  {
    return sInstance.getSession();
  }

  /**
   * Sets session associated with this endpoint.
   */
  public static void setSession(String session)
  {
    sInstance.setSession(session);
  }

  /**
   * Sets secret associated with this endpoint.
   */
  public static void setAppSecret(String secret)
  {
    sInstance.setAppSecret(secret);
  }

  /**
   * Delegates to DAPIEndpoint.setUrl, which flushes pending requests before switching URLs.
   */
  public static void setUrl(String url)
  {
    sInstance.setUrl(url);
  }

  /**
   * Calls DAPI using JSON string for method arguments.
   */
  public static void call(String method, String args, DAPIListener listener)
      throws Exception
  {
    sInstance.call(method, args, listener);
  }

  /**
   * Only static access is intended, so instances are never created.
   */
  private DAPI()
  {
  }
}
