/*
 * Describes one server call as a function name, JSON parameters, listener and persistence flag.
 */
package com.meldelix.sdk.svcs;

import org.json.JSONObject;

public interface Transaction {
	public String	getFunctionName();
	public JSONObject getParams();

	public TransactionListener getListener();
	public boolean isPersistent();
}
