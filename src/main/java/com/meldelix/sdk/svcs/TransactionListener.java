/*
 * Callbacks for a transaction's outcome: success or failure with JSON data, or exhausted retries.
 */
package com.meldelix.sdk.svcs;

import org.json.JSONObject;

public interface TransactionListener {
	public void transactionSucceeded(JSONObject data);
	public void transactionFailed(JSONObject data);
	public void transactionMaxRetries();

}
