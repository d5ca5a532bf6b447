package com.meldelix.sdk.svcs;

import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.net.ConnectionManager;
import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.net.request.Request;
import com.meldelix.sdk.util.DAPIEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Services API ("DAPI") client endpoint.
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
public class DAPIEndpoint {

  /**
   * Log tag, also used by the inner RequestProcessor.
   */
  private static final String TAG = DAPIEndpoint.class.getSimpleName();

  /** DAPI interface URL */
  private String mUrl = "https://api.dapi.example/";

  /** DAPI namespace for a specific client application, e.g. "poker.classic" */
  private String mAppId;

  /** DAPI user ID of the player associated with this player, or 0 */
  private String mUser;

  /** DAPI social network ID associated with this player, e.g. "facebook" */
  private String mSnid;

  /** DAPI session identifier of the player associated with this player, or 0 */
  private String mSession;

  /** The raw secret associated with application */
  private String mAppSecret;

  /** List of queued DAPI requests. */
  private List<DAPIRequest> mRequestQueue;

  /** List of queued DAPI listeners. */
  private List<DAPIListener> mListenerQueue;

  /** Connection manager instance */
  private static ConnectionManager sConnectionMgr = ConnectionManager.INSTANCE;

  /**
   * Creates a new DAPIEndpoint instance.
   */
  public DAPIEndpoint(String appId, String user, String snid)
  {
    mAppId = appId;
    mUser = user;
    mSnid = snid;
    mSession = "";
    mAppSecret = "";
    mRequestQueue = new ArrayList<DAPIRequest>();
    mListenerQueue = new ArrayList<DAPIListener>();
  }

  /**
   * Creates a new uninitialized DAPIEndpoint instance.
   */
  public DAPIEndpoint()
  {
    mAppId = "";
    mUser = "";
    mSnid = "";
    mSession = "";
    mAppSecret = "";
    mRequestQueue = new ArrayList<DAPIRequest>();
    mListenerQueue = new ArrayList<DAPIListener>();
  }

  /**
   * @return API URL associated with this endpoint.
   */
  public String getUrl()
  {
    return mUrl;
  }

  /**
   * @return app id associated with this endpoint.
   */
  public String getAppId()
  {
    return mAppId;
  }

  /**
   * @return user associated with this endpoint.
   */
  public String getUser()
  {
    return mUser;
  }

  /**
   * @return snid associated with this endpoint.
   */
  public String getSnid()
  {
    return mSnid;
  }

  /**
   * @return session associated with this endpoint.
   */
  public String getSession()
  {
    return mSession;
  }

  /**
   * @return secret associated with this endpoint.
   */
  public String getAppSecret()
  {
    return mAppSecret;
  }

  /**
   * Sets DAPI URL for this endpoint.
   *
   * @param url URL of the DAPI interface.
   */
  public void setUrl(String url)
  {
    // Pending requests are flushed first so they go out with the old URL. If flushing fails, the
    // error is only printed and the URL still changes.
    try {
      // need to flush any pending requests
      flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // set URL
    mUrl = url;
  }

  /**
   * Sets app namespace for this endpoint.
   *
   * @param appId app namespace (e.g. "poker.classic").
   */
  public void setAppId(String appId)
  {
    try {
      // need to flush any pending requests
      flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // set app namespace
    mAppId = appId;
  }

  /**
   * Sets user for this endpoint.
   *
   * @param user DAPI user ID of the player associated with this player.
   */
  public void setUser(String user)
  {
    // Pending requests are sent with the user in place when they were queued.
    try {
      // need to flush any pending requests
      flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // set user
    mUser = user;
  }

  /**
   * Sets snid for this endpoint.
   *
   * @param snid DAPI social network ID associated with this player, e.g.
   *        "facebook".
   */
  public void setSnid(String snid)
  {
    try {
      // need to flush any pending requests
      flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // set snid
    mSnid = snid;
  }

  /**
   * Sets session for this endpoint.
   *
   * @param session session associated with the user
   */
  public void setSession(String session)
  {
    try {
      // need to flush any pending requests
      flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // set session
    mSession = session;
  }

  /**
   * Sets secret for this endpoint.
   *
   * @param appSecret raw secret associated with access to this endpoint
   */
  public void setAppSecret(String appSecret)
  {
    try {
      // need to flush any pending requests
      flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // set secret
    mAppSecret = appSecret;
  }

  /**
   * Calls DAPI using JSON string for method arguments.
   */
  public void call(String method, String args, DAPIListener listener)
      throws Exception
  {
    // Queues the request and sends immediately, so call goes out together with any earlier queued
    // entries.
    queue(method, args, listener);
    flush();
  }

  /**
   * Queues DAPI using JSON string for method arguments.
   */
  public void queue(String method, String args, DAPIListener listener)
      throws Exception
  {
    // store request and listener
    mRequestQueue.add(new DAPIRequest(mUrl, method, args, mAppId, mSnid, false, null));
    mListenerQueue.add(listener);
  }

  /**
   * Calls any queued DAPI requests.
   */
  public void flush() throws Exception
  {
    DAPIRequest request;
    DAPIListener listener;
    RequestProcessor processor;

    // do we have any queued requests?
    if (mRequestQueue.size() == 0) return;

    // generate unique request identifier
    String requestId = requestCounter();
    String payload;
    String signature = "";

    // check for multi-call
    String method = "";
    String args = "";
    // A single queued entry goes out as its own call. Two or more are wrapped in
    // "batch.multiCall".
    if (mRequestQueue.size() == 1) {
      // extract request/listener
      request = mRequestQueue.get(0);
      method = request.getMethod();
      args = request.getArgs();
      listener = mListenerQueue.get(0);
      mListenerQueue.clear();
    }
    else {
      // perform multi-call
      method = DAPIEncoder.DAPI_BATCH_CALL;
      args = DAPIEncoder.encodeMultiCall(mRequestQueue);
      // MultiCallListener keeps the old list, and the field gets a fresh one. Clearing the list
      // instead would empty the list the batch listener holds.
      listener = new MultiCallListener(mListenerQueue);
      mListenerQueue = new ArrayList<DAPIListener>();
    }
    // The queue is emptied before encoding, so an exception below drops these requests instead of
    // resending them.
    mRequestQueue.clear();

    // create DAPI payload
    if (!TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mSession)) {
      payload = DAPIEncoder.encodePayload(method, args, requestId, mAppId, mSnid, mSession, mUser);
      signature = DAPIEncoder.encodeSignature(method, args, requestId, mAppId, mSnid);
    }
    else {
      payload = DAPIEncoder.encodePayload(method, args, requestId, mAppId, mSnid);
      if (!TextUtils.isEmpty(mAppSecret)) {
        signature = DAPIEncoder.encodeSignature(method, args, requestId, mAppId, mSnid, mAppSecret);
      }
    }

    // start request processor
    processor = new RequestProcessor(mUrl, payload, signature, listener);
    processor.start();
  }

  /**
   * Allows multiple DAPI requests to be batched together into a single DAPI
   * request.
   */
  class MultiCallListener implements DAPIListener {
    /** List of listeners */
    private List<DAPIListener> mListeners;

    /** Constructs a MultiCallListener instance */
    MultiCallListener(List<DAPIListener> listeners)
    {
      mListeners = listeners;
    }

    /**
     * Splits the batched result and hands each sub-response to its listener.
     */
    @Override
    public void onResult(String result)
    {
      // Stays null if parsing fails. In that case every listener has already been told through
      // onException, and the loop below is skipped.
      JSONArray data = null;

      try {
        // extract data
        JSONObject obj = new JSONObject(result);
        data = obj.getJSONArray("data");
      }
      catch (Exception ex) {
        // report exception
        ex.printStackTrace();
        onException(ex);
      }

      // make sure we have data
      if (data != null) {
        // for each listener:
        // 1. extract regular sub-response
        // 2. DAPIListener.onResult
        for (int i = 0; i < data.length(); i++) {
          // get listener (make sure to still process sub-response)
          DAPIListener listener = null;
          // Results beyond the number of listeners still get parsed, but they reach no one.
          try {
            listener = mListeners.get(i);
          }
          catch (Exception ex) {
            // report exception
            ex.printStackTrace();
          }

          try {
            // Result i is matched to listener i, so the server must return results in the order
            // they were queued.
            JSONObject subData = data.getJSONObject(i);

            if (listener != null) {
              listener.onResult(subData.toString());
            }
          }
          catch (Exception ex) {
            // report exception
            ex.printStackTrace();

            // forward to listener
            if (listener != null) {
              listener.onException(ex);
            }
          }
        }
      }
    }

    /**
     * forwards to all listeners.
     */
    @Override
    public void onException(Exception ex)
    {
      // forward to all listeners
      for (DAPIListener listener : mListeners) {
        // One failing listener must not stop the others from being notified.
        try {
          listener.onException(ex);
        }
        catch (Exception ignore) {
        }
      }
    }
  }

  /**
   * Processes pending DAPI request. Specifically, takes a request and makes HTTP
   * POST to dAPI server. The result is returned to the listener.
   */
  class RequestProcessor extends BaseRequest<HttpEntity> {
    /** Server URL (for dAPI) */
    String mServerUrl;

    /** DAPI payload */
    String mPayload;

    /** DAPI signature */
    String mSignature;

    /** Listener receiving the result */
    DAPIListener mListener;

    /** Constructor */
    RequestProcessor(String serverUrl, String payload, String signature,
        DAPIListener listener)
    {
      // isImmediate is true, and no ResponseListener is passed, because results go to the
      // DAPIListener instead.
      super(serverUrl, Request.Type.POST, true, null);
      mServerUrl = serverUrl;
      mPayload = payload;
      mSignature = signature;
      mListener = listener;
    }

    /** Builds the POST body and executes the request */
    void start()
    {
      UrlEncodedFormEntity urlEntity = null;

      ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
      // The version is always DAPI_VERSION. "s" is added only when a signature exists.
      postParams.add(new BasicNameValuePair("v", DAPIEncoder.DAPI_VERSION)); // version
      postParams.add(new BasicNameValuePair("p", mPayload)); // payload
      if (!TextUtils.isEmpty(mSignature)) {
        postParams.add(new BasicNameValuePair("s", mSignature)); // signature
      }
      try {
        // If encoding fails, the entity is never set, but the request is still executed.
        urlEntity = new UrlEncodedFormEntity(postParams);
        this.setRequestEntity(urlEntity);
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      // log for debugging (payload and signature carry credentials)
      Log.d(TAG, "url= " + mServerUrl + " v=" + DAPIEncoder.DAPI_VERSION);

      // execute request
      sConnectionMgr.executeRequest(this, null);
    }

    @Override
    public void onPostExecute() {
      final HttpResponse response = this.getResponse();
      final HttpEntity entity = response.getEntity();

      try {
        InputStream in = entity.getContent();
        // Every line, including the last, gets a trailing "\n", so results end with a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder str = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          str.append(line + "\n");
        }

        String result = str.toString();
        Log.d(TAG, "result = " + result);
        if (mListener != null)
          mListener.onResult(result);
      }
      catch (IOException e) {
        e.printStackTrace();

        if (mListener != null)
          mListener.onException(e);
      }
    }
  }

  /** Retrieves/increments request counter */
  private static int sCounter = 0;

  /**
   * This counter is synchronized and shared by all endpoints. The first id is "1".
   */
  private static synchronized String requestCounter()
  {
    return Integer.toString(++sCounter);
  }

}
