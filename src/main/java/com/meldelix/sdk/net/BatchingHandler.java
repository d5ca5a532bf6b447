package com.meldelix.sdk.net;

import com.meldelix.sdk.net.request.Request;

import java.util.List;

/**
 * Allows you to manipulate the contents/structure of the queue of Requests, prior to execution.
 */
public interface BatchingHandler {
    /**
     * Called before a queue of Requests is submitted to the connection manager
     *
     * @return The list of Requests. To cancel the submission, return null
     */
    public List<Request> batchTransactionsForQueue(List<Request> requests);
}
