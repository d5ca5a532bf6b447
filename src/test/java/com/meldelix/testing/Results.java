package com.meldelix.testing;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** What listeners hear on other threads, taken in order with a bounded wait. */
public class Results<T> {

    private final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<Object>();

    /** null is kept as a marker, since the queue takes no nulls. */
    private static final Object NULL = new Object();

    public void add(Object result) {
        mQueue.add(result == null ? NULL : result);
    }

    @SuppressWarnings("unchecked")
    public T next() throws InterruptedException {
        // Waits at most 10 s and fails the test rather than hang, so a missing callback shows up
        // as a timeout.
        Object result = mQueue.poll(10, TimeUnit.SECONDS);
        assertNotNull("timed out waiting for a result", result);
        // The marker is turned back into null.
        return result == NULL ? null : (T) result;
    }

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }
}
