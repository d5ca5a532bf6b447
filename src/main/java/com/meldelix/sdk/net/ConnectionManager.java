package com.meldelix.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.sdk.net.request.Request;
import com.meldelix.sdk.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 *
 * Use this class to execute requests on a fixed thread pool. On a burst
 * interval, observing clients are notified so they can flush their queues
 */
public class ConnectionManager extends Observable {

    private static final String LOG_TAG = "ZConnectionManager";
    private static final int POOL_SIZE = 5;
    /**
     * Shared by every restart; a change through setBurstTimer only takes effect at the next
     * restartBurstTimer call.
     */
    private static long sBurstInterval = 30 * 1000;

    public static final ConnectionManager INSTANCE = new ConnectionManager();

    private Timer mBurstTimer;
    private ConcurrentLinkedQueue<RequestTask> mQueue;

    private ExecutorService mExecutor;

    private class RequestTask extends FutureTask<Void> {
        private Request mRequest;
        public RequestTask(final Request request) {
            super(new Runnable() {
                public void run() {
                    request.onPreExecute();
                    request.execute();
                    request.onPostExecuteExecutionThread();
                }
            }, null);

            mRequest = request;
            // The task registers itself on construction, so it is tracked before it reaches the
            // executor and can be cancelled while still pending.
            mQueue.add(this);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Always false, so a request that is already running is never interrupted. Cancelling
            // only succeeds for tasks that have not finished, and only then are the request and
            // its queue entry cleaned up.
            boolean cancel = super.cancel(false);
            if (cancel) {
                mRequest.cancel();
                mQueue.remove(this);

                //restart the burst timer
                ConnectionManager.this.restartBurstTimer();
            }

            return cancel;
        }

        @Override
        protected void done() {
            // done() also runs after a successful cancel; the check keeps onPostExecute from
            // firing for cancelled requests, whose cleanup cancel() has already done.
            if (!isCancelled()) {
                mRequest.onPostExecute();
                mQueue.remove(this);

                //restart the burst timer
                ConnectionManager.this.restartBurstTimer();
            }
        }

    }

    private ConnectionManager() {
        mQueue = new ConcurrentLinkedQueue<RequestTask>();

        // The timer starts here, so burst notifications flow from the moment the singleton exists,
        // even before any client registers.
        restartBurstTimer();

        mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public boolean hasActiveNetwork(Context context) {
        boolean result = false;
        if (context == null) {
            Log.w(LOG_TAG, "Active network is missing a valid context, will always return false");
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // Only checks that some active network is reported; it does not check whether that
            // network is actually connected.
            if (info != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The actual async work of sending the request is handled here
     *
     * @param request Request object to execute
     */
    private void execute(Request request) {
        RequestTask task = new RequestTask(request);
        mExecutor.execute(task);
    }

    /**
     * Notify any listeners that we're starting up some work
     */
    public void executeRequest(Request request, Observer initiator) {
        // Observers flush their own queues alongside this request, and the burst timer stays
        // stopped until a task finishes and restarts it.
        cancelBurstTimer();
        sendPiggyBackBurst(initiator);
        execute(request);
    }

    private void sendPiggyBackBurst(final Observer initiator) {
        // Observers are told on a pool thread: the initiator holds its own lock while it calls
        // here, and each observer's update takes that observer's lock.
        mExecutor.execute(new Runnable() {
            public void run() {
                setChanged();
                notifyObservers(initiator);
                Log.i(LOG_TAG, "Notifying observers of piggy-back burst from: " + initiator);
            }
        });
    }

    /**
     * Walk through the request queue, and execute each request
     */
    public void executeRequestQueue(List<Request> queue, Observer initiator) {
        if (queue != null && queue.size() > 0) {
            // A null initiator means the flush was itself caused by a burst. Notifying again would
            // start a burst loop, so in that case the requests are simply run.
            if (initiator != null) {
                cancelBurstTimer();
                sendPiggyBackBurst(initiator);
            }

            for (Request request : queue) {
                execute(request);
            }
        }
    }

    /**
     * Kills the timer, and restarts it
     * Burst notifications shall be sent out on an interval
     */
    public synchronized void restartBurstTimer() {
        cancelBurstTimer();
        try {
            Log.i(LOG_TAG, "Restarting burst timer");

            mBurstTimer = new Timer();
            // The first notification comes one full interval after scheduling, e.g. 30 000 ms with
            // the default, then repeats every interval. Each finished or cancelled task pushes the
            // next burst back by restarting the timer.
            mBurstTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    setChanged();
                    notifyObservers(null);
                    Log.i(LOG_TAG, "Burst notification to observing clients sent");
                }
            }, sBurstInterval, sBurstInterval);

            Log.i(LOG_TAG, "Burst timer has been started");
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * kills the timer
     */
    private synchronized void cancelBurstTimer() {
        if (mBurstTimer != null) {
            mBurstTimer.cancel();
            mBurstTimer.purge();
            mBurstTimer = null;
            Log.i(LOG_TAG, "Cancelled burst timer");
        }
    }

    /** Set the burst timer's interval time **/
    public synchronized void setBurstTimer(long milliseconds) {
        sBurstInterval = milliseconds;
    }

    /**
     * Cancel all pending request tasks in the queue
     */
    public void cancelQueuedRequests() {
        Log.i(LOG_TAG, "Cancelling all queued requests");
        for (Iterator<RequestTask> iterator = mQueue.iterator(); iterator.hasNext();) {
            RequestTask task = iterator.next();
            // Tasks that are already running are not stopped. A successful cancel removes the task
            // from mQueue while it is being iterated, which ConcurrentLinkedQueue's weakly
            // consistent iterator tolerates.
            task.cancel(false);
        }
    }

}
