/*
 * Thin client that turns a batch of crash reports into one queued POST request.
 */
package com.meldelix.sdk.mobilereporter.net;

import android.content.Context;

import com.meldelix.sdk.mobilereporter.model.CrashData;
import com.meldelix.sdk.net.BaseClient;
import com.meldelix.sdk.net.request.ResponseListener;

import java.util.List;

public class CrashClient extends BaseClient {
  public CrashClient(Context context) {
    super(context);
  }

  /**
   * Every crash in the list goes out in a single request; the listener gets the parsed outcome.
   */
  public void submitCrashLogs(String endPoint, List<CrashData> crashes, ResponseListener<Boolean> listener) {
    addRequestToQueue(new CrashRequest(endPoint, crashes, listener));
  }
}
