package com.meldelix.sdk.svcs;

/**
 * Receives the raw JSON result of a DAPI call, or the exception that kept it from arriving.
 */
public interface DAPIListener {

  public void onResult(String result);

  public void onException(Exception ex);
}
