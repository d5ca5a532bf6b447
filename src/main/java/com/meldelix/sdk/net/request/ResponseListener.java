package com.meldelix.sdk.net.request;

/**
 * Receives the outcome of a request: onSuccess with the HTTP status and the parsed result, or
 * onError with an error code and message.
 */
public interface ResponseListener<T> {

    public void onSuccess(int statusCode, T result);

    public void onError(int errorCode, String errorMessage, T result);
}
