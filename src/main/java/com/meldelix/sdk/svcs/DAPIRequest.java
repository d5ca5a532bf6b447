/*
 * Builds a form-encoded POST for the services API and turns the reply into a DAPIResponse for its
 * ResponseListener. Constructors differ only in how the body is made: from a ready entity, from a
 * ready payload and signature, or by encoding a method and args with a fresh request id and then
 * leaving the request unsigned, signing it with a secret, or adding a session/user pair. Every
 * string-based path ends in setBody. After execution, onPostExecute reads the body and reports
 * either success with the HTTP status or an error.
 */
package com.meldelix.sdk.svcs;

import android.text.TextUtils;

import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.net.request.Request;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.util.DAPIEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Represents a DAPI request sent as a form-encoded POST.
 */
public class DAPIRequest extends BaseRequest<DAPIResponse> {
  /**
   * Shared across all instances; each encoding constructor takes the next id from it.
   */
  private static int sCounter = 0;

  /**
   * Stays null for the first two constructors, which take an already built body.
   */
  protected String mMethod = null;

  protected String mArgs = null;

  public DAPIRequest(String url, UrlEncodedFormEntity payload, boolean isImmediate,
      ResponseListener<DAPIResponse> listener) {
    super(url, Request.Type.POST, isImmediate, listener);

    setRequestEntity(payload);
  }

  public DAPIRequest(String url, String payload, String signature, boolean isImmediate,
      ResponseListener<DAPIResponse> listener) throws UnsupportedEncodingException {
    super(url, Request.Type.POST, isImmediate, listener);

    setBody(payload, signature);
  }

  public DAPIRequest(String url, String method, String args, String namespace, String snid,
      boolean isImmediate, ResponseListener<DAPIResponse> listener) throws Exception {
    super(url, Request.Type.POST, isImmediate, listener);

    // The id is drawn before encoding so the payload carries it; the empty signature makes setBody
    // leave out "s".
    String requestId = DAPIRequest.requestCounter();
    String signature = "";
    mMethod = method;
    mArgs = args;
    String payload = DAPIEncoder.encodePayload(method, args, requestId, namespace, snid);

    setBody(payload, signature);
  }

  /**
   * Creates a new DAPIRequest using a secret token
   */
  public DAPIRequest(String url, String method, String args, String namespace, String snid,
      String secret, boolean isImmediate, ResponseListener<DAPIResponse> listener)
      throws Exception {
    super(url, Request.Type.POST, isImmediate, listener);

    String requestId = DAPIRequest.requestCounter();
    String signature = "";
    mMethod = method;
    mArgs = args;
    String payload = DAPIEncoder.encodePayload(method, args, requestId, namespace, snid);
    // The signature covers the same request id as the payload; an empty or null secret gives the
    // same body as the unsigned constructor.
    if (TextUtils.isEmpty(secret) == false) {
      signature = DAPIEncoder.encodeSignature(method, args, requestId, namespace, snid, secret);
    }

    setBody(payload, signature);
  }

  /**
   * Creates a new DAPIRequest using a session/user pair
   */
  public DAPIRequest(String url, String method, String args, String namespace, String snid,
      String session, String user, boolean isImmediate, ResponseListener<DAPIResponse> listener)
      throws Exception {
    super(url, Request.Type.POST, isImmediate, listener);

    String requestId = requestCounter();
    mMethod = method;
    mArgs = args;
    // Session and user go into the payload, and the signature is computed without any secret.
    String payload = DAPIEncoder.encodePayload(method, args, requestId, namespace, snid, session,
        user);
    String signature = DAPIEncoder.encodeSignature(method, args, requestId, namespace, snid);

    setBody(payload, signature);
  }

  public String getMethod() {
    return mMethod;
  }

  public String getArgs() {
    return mArgs;
  }

  /**
   * This call as one entry of a batch.multiCall, in the payload's form.
   */
  @Override
  public String toString() {
    // quote turns args into an escaped JSON string literal, while the method is inserted raw;
    // method "a.b" with args {"x":1} gives {"a":"a.b","al":"{\"x\":1}"}.
    return "{\"a\":\"" + mMethod + "\",\"al\":" + JSONObject.quote(mArgs) + "}";
  }

  @Override
  public void onPostExecute() {
    if (hasListener()) {
      // The error code and message are passed on without reading the body.
      if (hasErrors()) {
        getListener().onError(getErrorCode(), getErrorMessage(), null);
      } else {
        String response = readResponse();
        try {
          // A body that does not parse as a JSON object ends up in the catch and is reported as an
          // error carrying the exception text.
          DAPIResponse dapiResponse = new DAPIResponse(response);
          getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), dapiResponse);
        } catch (Exception e) {
          getListener().onError(getErrorCode(), e.toString(), null);
        }
      }
    }
  }

  private String readResponse() {
    String result = null;
    HttpResponse response = getResponse();

    // With no HTTP response the method returns null.
    if (response != null) {
      HttpEntity entity = response.getEntity();

      try {
        InputStream in = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder str = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          // Each line gets a newline added back, so the text always ends with one.
          str.append(line + "\n");
        }
        reader.close();

        result = str.toString();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  private void setBody(String payload, String signature) throws UnsupportedEncodingException {
    ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
    postParams.add(new BasicNameValuePair("v", DAPIEncoder.DAPI_VERSION)); // version
    postParams.add(new BasicNameValuePair("p", payload)); // payload
    // The "s" field is left out when the signature is empty or null.
    if (TextUtils.isEmpty(signature) == false) {
      postParams.add(new BasicNameValuePair("s", signature)); // signature
    }
    // Its UnsupportedEncodingException passes up through the constructors to the caller.
    UrlEncodedFormEntity payloadEntity = new UrlEncodedFormEntity(postParams);

    this.setRequestEntity(payloadEntity);
  }

  protected static String requestCounter() {
    // Pre-increment, so the first id is "1".
    return Integer.toString(++sCounter);
  }
}
