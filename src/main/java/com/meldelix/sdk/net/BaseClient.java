package com.meldelix.sdk.net;

import android.content.Context;

import com.meldelix.sdk.net.request.Request;
import com.meldelix.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 *
 * Allows queue'ing of request objects with a maximum queue size. Once the queue size is reached,
 * all objects inside will be executed for you. You may override setMaxQueueSize(), if you wish to use
 * a queue size other than the default. This class does not perform any caching on the request objects
 * provided to it. They will always be sent to the server, even if the same request object is passed to
 * this class multiple times
 *
 */
public abstract class BaseClient implements Observer {
    private static final String LOG_TAG = "BaseClient";
    /**
     * Flush threshold for non-immediate requests; flushing checks >=, so a size of 0 or 1 sends
     * each request as soon as it is queued.
     */
    private int mMaxQueueSize = 10;
    private List<Request> mRequestQueue;
    private Context mContext;
    private ConnectionManager mConnectionManager = ConnectionManager.INSTANCE;

    private BatchingHandler mBatchingHandler = null;

    public BaseClient(Context context) {
        mRequestQueue = new ArrayList<Request>();
        if (context != null) {
            // The application context is kept so the client does not hold an activity alive. With
            // a null context the client is never registered for bursts, and every request fails
            // the network check.
            mContext = context.getApplicationContext();
            mConnectionManager.addObserver(this);
        }
    }

    protected void setBatchingHandler(BatchingHandler handler) {
        mBatchingHandler = handler;
    }

    protected synchronized int getCurrentQueueSize() {
        return mRequestQueue.size();
    }

    /**
     * Takes a request object into the queue. Non-immediate requests are queued, and once the queue
     * size is >= mMaxQueueSize, all queued request objects are executed.
     *
     * Immediate requests are put at the front of a partially filled queue which is then executed,
     * otherwise they are executed directly.
     *
     * Without an active network, the request and all queued requests are cancelled.
     *
     * @param request Request object to execute
     */
    protected synchronized void addRequestToQueue(Request request) {

        if (mConnectionManager.hasActiveNetwork(mContext)) {
            if (!request.isImmediate()) {
                mRequestQueue.add(request);

                // Batch: if graph queue hits it's threshold, execute all tasks in the queue
                if (getCurrentQueueSize() >= mMaxQueueSize) {
                    executeRequestQueue(this);
                }
            } else {
                // An immediate request skips the queue when nothing is waiting. It also skips the
                // queue when the queue already holds exactly mMaxQueueSize entries.
                if (getCurrentQueueSize() == 0 || getCurrentQueueSize() == mMaxQueueSize) {
                    mConnectionManager.executeRequest(request, this);
                } else {
                    // Put at index 0 so that the immediate request is the first one handed to the
                    // executor in the flush that follows.
                    mRequestQueue.add(0, request);
                    executeRequestQueue(this);
                }
            }
        } else {
            // Before the network check, queued work is only held, not sent. So when there is no
            // network, both this request and everything queued are failed, and their error
            // handlers run.
            request.setError(600, "No active network");
            cancelQueuedRequests();
            request.cancel();
        }

    }

    /**
     * Clear request queue
     * Cancel request objects in the queue so that
     * their error handlers fire with proper messaging
     */
    public synchronized void cancelQueuedRequests() {
        for (Request request : mRequestQueue) {
            request.setError(600,
                    "Client queue has been cleared upon request: cancelQueuedRequests()");
            request.cancel();
        }
        mRequestQueue.clear();
    }

    /**
     * This number of mRequestQueue objects to hold, before we begin executing requests
     *
     * @param size An integer representing how many request objects you want to store in the queue before flushing it
     */
    public synchronized void setMaxQueueSize(int size) {
        mMaxQueueSize = size;
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
        // either NULL, or the value of the original (this) object
        if (data != this) {
            executeRequestQueue(null);
            if (data != null) {
                Log.i(LOG_TAG, "Observer update initiated by: " + data);
            }
        }
    }

    /**
     * Hand the (optionally batched) request queue to the connection manager and clear it
     */
    protected synchronized void executeRequestQueue(Observer initiator) {
        // When a handler returns null, the connection manager sends nothing, yet the queue is
        // still cleared, so those requests are dropped without being cancelled.
        mConnectionManager.executeRequestQueue(mBatchingHandler != null ? mBatchingHandler.batchTransactionsForQueue(mRequestQueue) : mRequestQueue, initiator);
        mRequestQueue.clear();
    }
}
