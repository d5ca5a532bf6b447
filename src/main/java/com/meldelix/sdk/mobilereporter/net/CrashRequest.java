/*
 * Sends a batch of crash reports as one form-encoded POST and reads back an XML reply. The
 * constructor builds the URL, headers and a single "xmlstring" field holding every crash's XML
 * inside <crashes>; onPostExecute then unpacks the reply, gzip or plain, and tells the listener
 * whether a non-negative <result> value was seen.
 */
package com.meldelix.sdk.mobilereporter.net;

import com.meldelix.sdk.mobilereporter.model.CrashData;
import com.meldelix.sdk.net.request.BaseRequest;
import com.meldelix.sdk.net.request.Request;
import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CrashRequest extends BaseRequest<Boolean> {

  private static final String LOG_TAG     = "CrashRequest";
  private static final String SCRIPT_PATH = "/crash_v200.php";
  private static final String CRASH_DATA_KEY  = "xmlstring";

  public CrashRequest(String endPoint, List<CrashData> crashData, ResponseListener<Boolean> listener) {
    // The script path is appended as is, so an endpoint X becomes X/crash_v200.php.
    super(endPoint + CrashRequest.SCRIPT_PATH, Request.Type.POST, false, listener);

    addHeader("User-Agent", "Quincy/Android");
    addHeader("Accept", "text/xml");
    // Asking for gzip is why onPostExecute checks Content-Encoding before parsing.
    addHeader("Accept-Encoding", "gzip");

    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(configureCrashes(crashData));

    // Stays null if the form encoding is rejected, and that null is then set as the entity.
    UrlEncodedFormEntity formEntity = null;

    try {
      formEntity = new UrlEncodedFormEntity(nameValuePairs);
    } catch (UnsupportedEncodingException e) {
      Log.e(LOG_TAG, e.getMessage());
    }

    setRequestEntity(formEntity);
  }

  /**
   * An empty list yields just "<crashes></crashes>"; the list itself must not be null, since the
   * loop iterates it.
   */
  private BasicNameValuePair configureCrashes(List<CrashData> crashes) {
    StringBuilder buffer = new StringBuilder();

    buffer.append("<crashes>");

      for (CrashData crashData: crashes) {
        buffer.append(crashData.toXml());
      }

    buffer.append("</crashes>");

    return new BasicNameValuePair(CRASH_DATA_KEY, buffer.toString());
  }

  @Override
  public void onPostExecute() {
    if (hasListener()) {
      boolean result = false;
      int statusCode = 0;

      if (!hasErrors()) {
        HttpEntity entity = getResponse().getEntity();

        if (entity != null) {
          InputStream inputStream = null;

          try {
            Header contentEncoding = entity.getContentEncoding();

            // The encoding is matched case-insensitively, so "GZIP" is also decompressed; any
            // other or missing encoding reads the body as is.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
              inputStream = new GZIPInputStream(new BufferedInputStream(entity.getContent()));
            }
            else {
              inputStream = entity.getContent();
            }

            XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = xppFactory.newPullParser();
            pullParser.setInput(inputStream, "UTF8");

            int event = pullParser.getEventType();

            while(event != XmlPullParser.END_DOCUMENT) {
              switch (event) {
                case XmlPullParser.START_TAG:
                  if (pullParser.getName().equalsIgnoreCase("result")) {
                    // nextText moves the parser to the closing result tag, and next() below then
                    // continues after it.
                    String value = pullParser.nextText();
                    // A non-numeric value throws NumberFormatException. That is caught below, and
                    // the listener then gets onError.
                    int response = Integer.parseInt(value);

                    // Once set, result stays true: two result tags holding 0 and -1 still give
                    // true. A single -1 gives false yet still reaches onSuccess.
                    if (response >= 0) {
                      result = true;
                    }
                  }
                  break;
                default:
                  break;
              }
              event = pullParser.next();
            }

            // onSuccess fires only when parsing completes. On any caught exception the listener
            // gets onError instead.
            statusCode = getResponse().getStatusLine().getStatusCode();

            getListener().onSuccess(statusCode, result);
          }
          catch (XmlPullParserException | NumberFormatException | IllegalStateException | IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            // The status code is still read from the response here, and result carries whatever
            // was decided before the failure.
            getListener().onError(getResponse().getStatusLine().getStatusCode(), e.getMessage(), result);
          }
          finally {
            // A close error is only logged, after the listener has already been called.
            try {
              if (inputStream != null) {
                inputStream.close();
              }
            }
            catch (IOException e) {
              Log.e(LOG_TAG, e.getMessage());
            }
          }
        }
        else {
          // 600 is passed as the code when the response has no body.
          getListener().onError(600, "Response entity is null", result);
        }
      }
      else {
        getListener().onError(getErrorCode(), getErrorMessage(), result);
      }
    }
  }
}
