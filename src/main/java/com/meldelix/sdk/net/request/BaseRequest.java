package com.meldelix.sdk.net.request;

import com.meldelix.sdk.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

/**
 * Sends one HTTP request with Apache HttpClient. Subclasses read getResponse() in onPostExecute;
 * a failed exchange (no answer, or an HTTP error status) sets the error instead.
 */
public abstract class BaseRequest<T> implements Request {
    private static final String LOG_TAG = "BaseRequest";

    private final String mUrl;
    private final Type mType;
    private final boolean mIsImmediate;
    private final ResponseListener<T> mListener;
    private final List<BasicHeader> mHeaders = new ArrayList<BasicHeader>();
    private HttpEntity mRequestEntity;
    private HttpResponse mResponse;
    private boolean mHasErrors = false;
    private int mErrorCode;
    private String mErrorMessage;

    public BaseRequest(String url, Type type, boolean isImmediate, ResponseListener<T> listener) {
        mUrl = url;
        mType = type;
        mIsImmediate = isImmediate;
        mListener = listener;
    }

    public boolean isImmediate() {
        return mIsImmediate;
    }

    public void addHeader(String name, String value) {
        mHeaders.add(new BasicHeader(name, value));
    }

    public void setRequestEntity(HttpEntity entity) {
        mRequestEntity = entity;
    }

    public boolean hasListener() {
        return mListener != null;
    }

    public ResponseListener<T> getListener() {
        return mListener;
    }

    public synchronized void setError(int code, String message) {
        mHasErrors = true;
        mErrorCode = code;
        mErrorMessage = message;
    }

    public synchronized boolean hasErrors() {
        return mHasErrors;
    }

    public synchronized int getErrorCode() {
        return mErrorCode;
    }

    public synchronized String getErrorMessage() {
        return mErrorMessage;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * The listener hears of a cancelled request through onError, with the code and message set
     * before cancelling.
     */
    public void cancel() {
        if (hasListener()) {
            mListener.onError(getErrorCode(), getErrorMessage(), null);
        }
    }

    public void onPreExecute() {
    }

    public void execute() {
        HttpRequestBase request;
        if (mType == Type.POST) {
            HttpEntityEnclosingRequestBase post = new HttpPost(mUrl);
            post.setEntity(mRequestEntity);
            request = post;
        } else {
            request = new HttpGet(mUrl);
        }
        for (BasicHeader header : mHeaders) {
            request.addHeader(header);
        }

        CloseableHttpClient client = HttpClients.createDefault();
        try {
            HttpResponse response = client.execute(request);
            // The body is read in full here, so the connection is free before onPostExecute.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            mResponse = response;
            int status = response.getStatusLine().getStatusCode();
            if (status >= 400) {
                setError(status, response.getStatusLine().getReasonPhrase());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "request to " + mUrl + " failed: " + e);
            setError(600, e.toString());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    public void onPostExecuteExecutionThread() {
    }

    public abstract void onPostExecute();
}
