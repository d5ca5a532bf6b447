package com.meldelix.sdk.util;

import java.io.InputStream;

import org.apache.http.HttpMessage;

/**
 * Receives the answer of a ConnectionManager request: the status, the body stream (open only
 * during the call) and the response message, or the exception that ended the request.
 */
public interface ConnectionListener {

    public void onConnection(int statusCode, InputStream result, HttpMessage msg);

    public void onConnectionException(Exception e);
}
