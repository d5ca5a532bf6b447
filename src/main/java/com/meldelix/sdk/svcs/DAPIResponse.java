package com.meldelix.sdk.svcs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the DAPI JSON response (in the proper JSONObject form). Provides
 * testability.
 */
public class DAPIResponse {

  /** DAPI response. */
  private JSONObject mResponse;

  /** Creates a new DAPIResponse instance. */
  DAPIResponse(String response) throws JSONException {
    mResponse = new JSONObject(response);
  }

  /** Creates a new DAPIResponse instance. */
  DAPIResponse(JSONObject response) {
    mResponse = response;
  }

  /** Gets JSON response. */
  public JSONObject getResponse() {
    return mResponse;
  }

  /**
   * Returns boolean indicating whether DAPI response was successful.
   */
  public boolean isSuccess() {
    String result;

    // A missing "result" field counts as failure.
    result = mResponse.optString("result", "failure");
    // Only the exact string "success" is treated as success.
    return "success".equals(result);
  }

  /**
   * Returns data field of DAPI response (if any), or null if undefined.
   */
  public String getData() {
    String data = null;

    try {
      // Returns null when "data" is absent, and does not throw.
      data = mResponse.getString("data");
    }
    catch (JSONException ex) {
    }

    return data;
  }

  /**
   * Returns msg field of DAPI response (if any), or null if undefined.
   */
  public String getMsg() {
    String msg = null;

    try {
      // Returns null when "msg" is absent.
      msg = mResponse.getString("msg");
    }
    catch (JSONException ex) {
    }

    return msg;
  }

  /**
   * Returns JSON message as string.
   */
  @Override
  public String toString() {
    return mResponse.toString();
  }
}
