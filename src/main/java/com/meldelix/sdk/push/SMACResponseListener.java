package com.meldelix.sdk.push;

/**
 * Receives a request's parsed result, or an error message on failure.
 */
public interface SMACResponseListener<T> {

    void onSuccess(T result);
    void onError(String errorMessage);
    
}
