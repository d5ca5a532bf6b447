package com.meldelix.sdk.svcs;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.net.BaseClient;
import com.meldelix.sdk.net.request.ResponseListener;

/**
 * Services API ("DAPI") client. Requests are built as {@link DAPIRequest}s and
 * handed to the client's request queue.
 */
public class DAPIClient extends BaseClient {
  /** DAPI interface URL */
  private String mUrl;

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

  /**
   * Creates a new DAPIClient instance.
   */
  public DAPIClient(Context context, String url, String appId, String user, String snid)
  {
    super(context);
    mUrl = url;
    mAppId = appId;
    mUser = user;
    mSnid = snid;
    // Session and secret start empty, so call and queue build unauthenticated requests until a
    // setter supplies one.
    mSession = "";
    mAppSecret = "";
  }

  /**
   * Creates a DAPIClient instance using the default URL.
   */
  public DAPIClient(Context context, String appId, String user, String snid)
  {
    // Delegates to the main constructor, so both constructors start from the same empty session
    // and secret.
    this(context, "https://api.dapi.example/", appId, user, snid);
  }

  /**
   * Calls DAPI using JSON string for method arguments.
   */
  public void call(String method, String args, ResponseListener<DAPIResponse> listener)
      throws Exception
  {
    DAPIRequest request;

    // create request
    if (!TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mSession)) {
      request = new DAPIRequest(mUrl, method, args, mAppId, mSnid, mSession, mUser, true, listener);
    }
    else if (TextUtils.isEmpty(mAppSecret)) {
      // No secret is set, so the request is sent with a payload but no "s" signature field.
      request = new DAPIRequest(mUrl, method, args, mAppId, mSnid, true, listener);
    }
    else {
      request = new DAPIRequest(mUrl, method, args, mAppId, mSnid, mAppSecret, true, listener);
    }

    // queue for processing
    addRequestToQueue(request);
  }

  /**
   * Queues DAPI using JSON string for method arguments.
   */
  public void queue(String method, String args, ResponseListener<DAPIResponse> listener)
      throws Exception
  {
    DAPIRequest request;

    // create request
    if (!TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mSession)) {
      request = new DAPIRequest(mUrl, method, args, mAppId, mSnid, mSession, mUser, false, listener);
    }
    else if (TextUtils.isEmpty(mAppSecret)) {
      request = new DAPIRequest(mUrl, method, args, mAppId, mSnid, false, listener);
    }
    else {
      request = new DAPIRequest(mUrl, method, args, mAppId, mSnid, mAppSecret, false, listener);
    }

    // queue for processing
    addRequestToQueue(request);
  }

  public void setUrl(String url)
  {
    mUrl = url;
  }

  public void setSession(String session)
  {
    // Takes effect on the next call or queue. Requests already built keep the session they were
    // created with.
    mSession = session;
  }

  public void setAppSecret(String appSecret)
  {
    mAppSecret = appSecret;
  }
}
