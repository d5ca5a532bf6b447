/*
 * Runs HTTP GET and POST requests off the caller's thread. A lazily created singleton owns one
 * Apache HttpClient and a fixed pool of five threads. httpGet and httpPost wrap their arguments in
 * a task and submit it to that pool, then return at once. On a pool thread, each task runs the
 * request and hands the status, body stream and response to the ConnectionListener, then closes
 * the stream. Any exception raised along the way is passed to the listener's
 * onConnectionException.
 */
package com.meldelix.sdk.util;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ConnectionManager {

    protected static final String TAG = ConnectionManager.class.getSimpleName();

    /**
     * Both timeouts are in milliseconds: up to 60 s waiting for data and up to 10 s to connect.
     */
    private static final int SOCKET_TIMEOUT = 60000;
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * At most five requests run at once; further submissions wait in the executor's queue.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * A single client is shared by every task on the pool, which is why it is built on a
     * thread-safe connection manager.
     */
    protected HttpClient mHttpClient;
    private ExecutorService mExecutor;

    private static ConnectionManager instance;

    /**
     * synchronized makes concurrent first calls create only one instance and one thread pool.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }

        return (instance);
    }

    /**
     * The client is built before the executor exists, so no task can run against a missing client.
     */
    private ConnectionManager() {
        initHttpClient();
        mExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

    private void initHttpClient() {

        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Sets the default charset for request content that does not state its own.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        // Turns off the Expect: 100-continue handshake, so POST bodies are sent right away without
        // waiting for an interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);

        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // The params, with their timeouts, are shared by the connection manager and the client.
        mHttpClient = new DefaultHttpClient(cm, params);
    }

    /**
     * Returns before the request starts; the listener is called later on a pool thread.
     */
    public void httpPost(String url, List<Header> headers, HttpEntity body, ConnectionListener listener) {
        HttpPostTask task = new HttpPostTask(url, headers, body, listener);
        mExecutor.submit(task);
    }

    public void httpGet(String url, List<Header> headers, ConnectionListener listener) {
        HttpGetTask task = new HttpGetTask(url, headers, listener);
        mExecutor.submit(task);
    }

    /**
     * Inner class with access to the outer mHttpClient; subclasses supply only the
     * request-specific doRequest.
     */
    abstract class ConnectionTask implements Runnable {

        protected String mUrl;
        protected ConnectionListener mListener;

        public ConnectionTask(String url, ConnectionListener listener) {
            mUrl = url;
            mListener = listener;
        }

        /**
         * Catching here also catches exceptions thrown from inside onConnection, so a listener may
         * see onConnection and then onConnectionException for the same request.
         */
        public void run() {
            try {
                doRequest();
            } catch (Exception e) {
                e.printStackTrace();
                mListener.onConnectionException(e);
            }
        }

        // Do whatever network task is desired
        abstract void doRequest() throws Exception;

    }

    /**
     * mHeaders must be a non-null list, because doRequest iterates over it; an empty list sends no
     * extra headers.
     */
    class HttpPostTask extends ConnectionTask {

        protected HttpEntity mBody;
        protected List<Header> mHeaders;

        public HttpPostTask(String url, List<Header> headers, HttpEntity body, ConnectionListener listener) {
            super(url, listener);

            mHeaders = headers;
            mBody = body;
        }

        @Override
        void doRequest() throws Exception {
            HttpPost httpPost = new HttpPost(mUrl);

            // Set the headers
            for (Header header : mHeaders) {
                httpPost.setHeader(header);
            }

            // Set the body
            if (mBody != null) {
                httpPost.setEntity(mBody);
            }

            // make the request
            HttpResponse response = mHttpClient.execute(httpPost);
            // The status code is passed on unchecked, so error statuses such as 404 still go to
            // onConnection.
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A response without a body gives the listener a null stream.
            InputStream is = (entity != null) ? entity.getContent() : null;
            // The stream is closed as soon as onConnection returns, so the listener has to read
            // what it needs before returning.
            try {
                mListener.onConnection(status, is, response);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * Same flow as HttpPostTask, without a body; mHeaders again has to be non-null.
     */
    class HttpGetTask extends ConnectionTask {

        protected List<Header> mHeaders;
        protected InputStream mInputStream;

        public HttpGetTask(String url, List<Header> headers, ConnectionListener listener) {
            super(url, listener);

            mHeaders = headers;
        }

        @Override
        void doRequest() throws Exception {
            HttpGet httpGet = new HttpGet(mUrl);

            // Set the headers
            for (Header header : mHeaders) {
                httpGet.setHeader(header);
            }

            // make the request
            HttpResponse response = mHttpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            InputStream is = (entity != null) ? entity.getContent() : null;
            try {
                mListener.onConnection(status, is, response);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }
}
