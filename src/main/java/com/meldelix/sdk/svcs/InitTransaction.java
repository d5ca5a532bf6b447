package com.meldelix.sdk.svcs;

import org.json.JSONObject;

/**
 * Transaction for the MobileGameController.init call; results are ignored.
 */
public class InitTransaction implements Transaction, TransactionListener {

  @Override
  public String getFunctionName() {
    // Remote method name that the transaction layer sends.
    return "MobileGameController.init";
  }

  @Override
  public JSONObject getParams() {
    // The init call takes no parameters, so the object stays empty.
    return new JSONObject();
  }

  @Override
  public boolean isPersistent() {
    // Not persistent.
    return false;
  }

  @Override
  public TransactionListener getListener() {
    // The transaction is its own listener, and all of its outcomes, including reaching max
    // retries, are ignored.
    return this;
  }

  @Override
  public void transactionSucceeded(JSONObject response) {
    // Nothing to do...
  }

  @Override
  public void transactionFailed(JSONObject response) {
    // Nothing to do...
  }

  @Override
  public void transactionMaxRetries() {
    // Nothing to do...
  }

}
