/*
 * Queues JSON server calls and posts them in batches from a background worker thread until the
 * server acknowledges each one. addTransaction stamps each call with an MD5 auth hash, appends it
 * to mQueue and starts the worker if none is running. run repeatedly calls flushQueue, which posts
 * the whole queue as one body built by createTransactionBody and hands the reply to
 * parseHttpResponse. The reply is read token by token with Jackson: an entry under "responses"
 * whose authHash matches a queued call removes that call, and a user key field changes the header
 * sent with the next batch. mQueue and mPostThread are shared between callers and the worker and
 * are read and written under the instance lock. init creates two instances, each with its own
 * queue, worker and counters, but both post to the one static server URL.
 */
package com.meldelix.sdk.svcs;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionManager implements Runnable {
	
	private static final String TAG = TransactionManager.class.getSimpleName();
	
	private static final String CONTENT_TYPE = "content-type";
	private static final String APPLICATION_JSON = "application/json";
    private static final String SERVER_URL = "https://game-server.example/zoo_game.json?authentication=none";
    /**
     * Shared by both instances and read on each post, so setServerUrl changes where either manager
     * sends its next batch, including a batch that is being retried.
     */
    private static String sServerUrl = SERVER_URL;

    /** Pause before a batch that still holds an unacknowledged transaction is posted again. */
    private static final long RETRY_DELAY_MS = 5000;

    private static final String USER_AGENT = "User-Agent";
	private static final String X_HAS_PERSISTENT_STORAGE = "X-Has-Persistent-Storage";
    private static final String X_USER_KEY = "X-User-Key";


	// These are constants used to communicate with the game server
    private static final String	TRANSACTIONS	= "transactions";
    private static final String	SIGNED_PARAMS   = "signedParams";
	
    // These are HEADER Name/Value pairs
    private static final String	HEADERS			= "headers";
    private static final String	UDID 			= "udid";
    private static final String	BUNDLE_VERSION 			= "bundle_version";
    private static final String	BUNDLE_IDENTIFIER 		= "bundle_identifier";
    private static final String	BATCH_FORMAT_VERSION 	= "batch_format_version";
    private static final String	DEVICE_FAMILY 			= "device_family";
    private static final String	DEVICE_TYPE 			= "device_type";
    private static final String	DEVICE_NAME 			= "device_name";
    private static final String	DEVICE_MODEL 			= "device_model";
    private static final String	OS_VERSION 				= "os_version";
    private static final String	BATCH_SEQUENCE 			= "batch_sequence";
    private static final String	LOCALE 					= "locale";
    private static final String	USER_KEY 					= "userKey";

    // These are for the signedParams node
    private static final String ZYUID = "zyUid";
    private static final String ZYSNUID = "zySNuid";
    private static final String ZYSNID = "zySnid";
    private static final String ZYSIG = "zySig";



    // These are FIELD Name/Value pairs
    private static final String	FUNCTION_NAME	= "functionName";
    private static final String	PARAMS = "params";
    private static final String	SEQUENCE= "sequence";
    private static final String	AUTH_HASH = "authHash";


	/**
	 * Created by init; both getters return null until init has been called.
	 */
	private static TransactionManager sGameInstance;
	private static TransactionManager sSharedInstance;
	
	protected Context 	mContext;
    protected HttpClient mHttpClient;
    /**
     * Calls awaiting acknowledgement, oldest first; every post sends all of them, and an entry
     * leaves only when a reply carries its auth hash.
     */
    protected ArrayList<QueuedTransaction> mQueue;
    /**
     * Written as batch_sequence and advanced by every createTransactionBody call, whether or not
     * the post that follows succeeds.
     */
    protected int mBatchNumber;
    /**
     * Mixed into each auth hash and advanced once per queued call, so two calls to one function in
     * the same millisecond still hash differently.
     */
    protected int mCreateSequence;
    /**
     * Non-null while a worker runs; run clears it under the lock when the queue drains, so the
     * next addTransaction starts a fresh thread.
     */
    protected Thread mPostThread;
    /**
     * Sent as userKey in each batch header and replaced whenever a reply carries current_user_key.
     */
    protected String mUserKey;
    protected String mUserZid;

    /**
     * One object reused for every batch; createTransactionBody overwrites its batch sequence,
     * locale and user key on each call.
     */
    protected JSONObject mTransactionHeader;
    protected JSONObject mTransactionZYParams;



    /**
     * Repeated calls keep the existing instances, so only the first call's context is used.
     */
    public static void init(Context context) {
    	if (sGameInstance == null) {
        	sGameInstance = new TransactionManager(context);
    	}

    	if (sSharedInstance == null) {
    		sSharedInstance = new TransactionManager(context);
    	}
    }
	
	/**
	 * Sets the game server URL that the batches are posted to.
	 */
	public static void setServerUrl(String url) {
		sServerUrl = url;
	}

	public static TransactionManager getGameInstance() {
		return sGameInstance;
	}
	
	public static TransactionManager getSharedInstance() {
		return sSharedInstance;
	}

	private TransactionManager(Context context) {
		// Keeps the application context rather than the caller's, so this long-lived manager does
		// not hold on to an activity.
		mContext = context.getApplicationContext();
	    mHttpClient = new DefaultHttpClient();

		mQueue = new ArrayList<TransactionManager.QueuedTransaction>();
	    mBatchNumber = 0;
	    mCreateSequence = 0;
	    mPostThread = null;
	    mUserKey = "";

	    mTransactionHeader = new JSONObject();
	    try {
			// Fixed device and bundle values carried in the headers node of every batch.
			mTransactionHeader.put(UDID, "A1F864E4-E6C9-53E1-A9AA-B9F8C9D4312E");
			mTransactionHeader.put(BUNDLE_VERSION, "1.0.1");
			mTransactionHeader.put(BUNDLE_IDENTIFIER, "com.meldelix.zooville");
			mTransactionHeader.put(BATCH_FORMAT_VERSION, "1");
			mTransactionHeader.put(DEVICE_FAMILY, "Android");
			mTransactionHeader.put(DEVICE_TYPE, "4");
			mTransactionHeader.put(DEVICE_NAME, "Nexus One");
			mTransactionHeader.put(DEVICE_MODEL, "passion");
			mTransactionHeader.put(OS_VERSION, "2.3.6");

		} catch (JSONException e) {
			Log.e(TAG," Error creating common headers: ", e);
		}



        mTransactionZYParams = new JSONObject();
        try {
            // Sent unchanged as the signedParams node of every batch.
            mTransactionZYParams.put(ZYUID, "0");
            mTransactionZYParams.put(ZYSNUID, "0");
            mTransactionZYParams.put(ZYSNID, "0");
            mTransactionZYParams.put(ZYSIG, "0");

        } catch (JSONException e) {
			Log.e(TAG," Error creating common headers: ", e);
		}
	}
	
	/**
	 * Only the function name and params are read, so the listener and persistence flag take no
	 * part in queuing; a null transaction queues nothing and returns null.
	 */
	public String addTransaction(Transaction t) {
		if (t != null) {
			return addTransaction(t.getFunctionName(), t.getParams());
		}
		return null;
	}

	/**
	 * Returns the auth hash that identifies the call in the server's reply, or null if MD5 is
	 * unavailable, in which case nothing is queued and the sequence does not advance. It is
	 * synchronized so that the queue, the sequence and the worker check cannot interleave with run
	 * or with another caller.
	 */
	public synchronized String addTransaction(String functionName, JSONObject params) {
		Time now = new Time();
		now.setToNow();
		long createdDate = now.toMillis(false);
		
		// create the authorization hash
		String authHash = createdDate + " " + functionName + " " + mCreateSequence;
		try {
			MessageDigest d = MessageDigest.getInstance("MD5");
			d.update(authHash.getBytes());
			byte[] hash = d.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; ++i) {
				// Masking with 0xFF turns the signed byte into a value from 0 to 255, so a byte of
				// -1 prints as ff rather than ffffffff; two digits per byte give 32 characters for
				// the 16-byte digest.
				hexString.append(String.format("%02x", 0xFF & hash[i]));
			}
			authHash = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		
		mCreateSequence ++;
		QueuedTransaction q = new QueuedTransaction(functionName, params, authHash);
		mQueue.add(q);

		// now that we have work to do start up the thread
		if (mPostThread == null) {
			mPostThread = new Thread(this);
			mPostThread.start();
		}
		
		return authHash;
	}
	
	/**
	 * Each pass posts the entire queue, and the loop ends only when acknowledgements have emptied
	 * it. The result of flushQueue is ignored, so a failed post is simply retried.
	 */
	public void run() {
		
		// Head of the queue at the previous post, compared by identity to tell whether that post
		// removed it.
		QueuedTransaction posted = null;
		while (true) {

			QueuedTransaction first;
			synchronized(this) {
				// Clearing mPostThread in the same locked block as the emptiness check is what
				// lets addTransaction restart the worker.
				if (mQueue.size() == 0) {
					mPostThread = null;
					return;
				}
				first = mQueue.get(0);
			}
			
			// The oldest transaction outlived its post (no answer, or no acknowledgement for it),
			// so wait before posting it again.
			if (first == posted) {
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException e) {
					// An interrupt only cuts the wait short; the loop carries on and posts.
					e.printStackTrace();
				}
			}
			// Example: after posting [A, B], an acknowledgement for A makes B the head, so the
			// next batch goes out at once; with no acknowledgement A stays at the head, and the
			// next pass sleeps first.
			posted = first;
			flushQueue();
		}
	}
	
	/**
	 * Returns false when the request cannot be built or sent, or when the reply has no readable
	 * body; true means a reply was parsed, not that any call was acknowledged.
	 */
	private boolean flushQueue() {
		
		// The body reflects the queue at this moment, so calls added during the post wait for the
		// next pass.
		String entityBody = createTransactionBody();
		HttpPost request = new HttpPost(sServerUrl);
		try {
			request.setHeader(X_USER_KEY, "");
			request.setHeader(X_HAS_PERSISTENT_STORAGE, "true");
			request.setHeader(CONTENT_TYPE, APPLICATION_JSON);
			request.setHeader(USER_AGENT, "");

			// UTF-8 support is required on every Java platform, so the catch below only satisfies
			// the checked exception that getBytes declares.
			ByteArrayEntity s = new ByteArrayEntity(entityBody.getBytes("UTF-8"));
			request.setEntity(s);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
		
		HttpResponse response;
		try {
			// Network and protocol failures leave the queue untouched, so run sends the same calls
			// again.
			response = mHttpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// We've gotten a response from the server lets parse it
		HttpEntity responseBody = response.getEntity();
		if (responseBody == null) {
			return false; // no body, such as a 204
		}
		InputStream is = null;
		try {
			is = responseBody.getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
		// Parse errors are caught inside parseHttpResponse, so the stream is still closed below;
		// any acknowledgements read before an error have already removed their calls.
		parseHttpResponse(is);
		
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Drains the stream into one debug log entry, reading up to 4096 bytes at a time; the stream
	 * is used up afterwards, so it cannot also be parsed.
	 */
	private void debugHttpResponse(InputStream is) {
    	try {
    		StringBuffer out = new StringBuffer();
    	    byte[] b = new byte[4096];
    	    for (int n; (n = is.read(b)) > 0; ) {
    	        out.append(new String(b, 0, n));
    	    }
    	    String result = out.toString();
    	    Log.d(TAG, result);
    	} catch (IOException e1) {
    		e1.printStackTrace();
		}
	}
	
	/**
	 * Walks the reply token by token and tracks nesting in objectDepth, so the loop stops once the
	 * value that opened it closes. Scalars outside the two delegated fields are matched by name
	 * alone, at any depth. The "responses" and "update_game_data" values are handed to helpers,
	 * which advance the shared parser themselves.
	 */
	private void parseHttpResponse(InputStream is) {
        JsonFactory f = new JsonFactory();
        JsonParser jp;
		try {
			jp = f.createJsonParser(is);

	        JsonToken token = JsonToken.NOT_AVAILABLE;
	        int objectDepth = 0;
	        // Example: for {"current_user_key":"k","responses":[...]} the depth becomes 1 at the
	        // opening brace, stays 1 while the helper reads the array, and returns to 0 at the
	        // closing brace, which ends the loop.
	        do {
	        	token = jp.nextToken();
	        	if (token == null) {
	        		break; // end of input
	        	}
	        	
	        	switch(token) {
	        		case START_OBJECT:
	        		case START_ARRAY: {
	        			++ objectDepth;
	        			break;
	        		}
	        		
	        		case END_OBJECT:
	        		case END_ARRAY: {
	        			-- objectDepth;
	        			break;
	        		}
	        		
	        		case VALUE_STRING:
	        		case VALUE_NUMBER_INT:
	        		case VALUE_NUMBER_FLOAT:
	        		case VALUE_NULL:
	        		case VALUE_TRUE:
	        		case VALUE_FALSE:
	        		case VALUE_EMBEDDED_OBJECT: {
	        			String name = jp.getCurrentName();
	        			String value = jp.getText();
						if ("current_user_zid".equals(name)) {
							mUserZid = value;
							Log.d(TAG, "FIELD " + name +" --> " + value);
						} else if ("server_time".equals(name)) {
							Log.d(TAG, "FIELD " + name +" --> " + value);
						} else if ("current_user_key".equals(name)) {
							// Takes effect from the next createTransactionBody call, which writes
							// it into the headers node as userKey.
							mUserKey = value;
							Log.d(TAG, "FIELD " + name +" received");
						} else{
							Log.d(TAG, "Unexpected FIELD " + name +" --> " + value);
						}
			        break;
	        		}

	        		case FIELD_NAME: {
						String fieldName = jp.getCurrentName();
						if ("responses".equals(fieldName)) {
							Log.d(TAG, "FOUND " + fieldName +" Object!!!!!");
							parseResponsesField(jp);
						} else if ("update_game_data".equals(fieldName)) {
							Log.d(TAG, "FOUND " + fieldName +" Object!!!!!");
							parseGameDataField(jp);
						}
	        			break;
	        		}

	        		default: {
	        			break;
	        		}
	        	}
	        	
	        } while (objectDepth > 0);

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one response entry, removes the queued call whose auth hash matches the entry's
	 * authHash field, and returns the hash that was read.
	 */
	private String parseResponseText(JsonParser jp) {
        String currentHash = "";
		
		try {				
	        JsonToken token = JsonToken.NOT_AVAILABLE;
	        // Inside an array, the caller has already read the next element's START_OBJECT.
	        int objectDepth = (jp.getCurrentToken() == JsonToken.START_OBJECT) ? 1 : 0;
	        // Before the first array entry, or for an entry keyed inside an object, the current
	        // token is START_ARRAY or FIELD_NAME, so the depth starts at 0 and the entry's own
	        // brace raises it to 1; in every case the loop ends at the entry's closing brace.
	        do {
	        	token = jp.nextToken();
	        	if (token == null) {
	        		break; // end of input
	        	}

	        	switch(token) {
	        	case START_OBJECT:
	            case START_ARRAY: {
	                ++ objectDepth;
	                break;
	            }

	            case END_OBJECT:
	            case END_ARRAY: {
	                -- objectDepth;
	                break;
	            }

	            case VALUE_STRING:
	            case VALUE_NUMBER_INT:
	            case VALUE_NUMBER_FLOAT:
	            case VALUE_NULL:
	            case VALUE_TRUE:
	            case VALUE_FALSE:
	            case VALUE_EMBEDDED_OBJECT: {
	            	String name = jp.getCurrentName();
	            	String value = jp.getText();

	            	if ("Status".equals(name)) {
						Log.d(TAG, "FIELD " + name +" --> " + value);
					} else if (AUTH_HASH.equals(name)) {
						Log.d(TAG, "FIELD " + name +" --> " + value);
						// If an entry carries several authHash fields, the last one read wins.
						currentHash = value;
					} else {
						Log.d(TAG, "Unexpected FIELD " + name +" --> " + value);
					}
	            	break;
	            }

	        	default: {
	        		break;
	        	}

	        	}
	        	
	        } while (objectDepth > 0);

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        if (currentHash != null) {
        	synchronized(this) {
        		// Only the first matching entry is removed. Breaking straight after remove stops
        		// the for-each from going on over the changed list, which may otherwise throw
        		// ConcurrentModificationException.
        		for (QueuedTransaction t : mQueue) {
        			if (t.getAuthHash().equals(currentHash)) {
        				mQueue.remove(t);
        				break;
        			}
        		}
        	}
        }

        return currentHash;
	}
	
	/**
	 * Expects the parser to be on the responses field name. It accepts either an array of entry
	 * objects or an object whose values are entries, and passes each entry to parseResponseText.
	 */
	private void parseResponsesField(JsonParser jp) {
		try {
			JsonToken token = jp.nextToken();

			if (token == JsonToken.START_ARRAY) {
				// lets iterate over the elements of the array
				do {				
					// parseResponseText leaves the parser on the entry's closing token, so the
					// next token is either the next entry's START_OBJECT or the array's END_ARRAY.
					parseResponseText(jp);

					// move to the next one
					token = jp.nextToken();
				} while (token != JsonToken.END_ARRAY && token != null);
			} else if (token == JsonToken.START_OBJECT) {
				// lets iterate over the elements of the object
				token = jp.nextToken();
				while (token != JsonToken.END_OBJECT && token != null) {
					// Here the key has already been read, so parseResponseText starts by reading
					// that key's value.
					parseResponseText(jp);

					// move to the next one
					token = jp.nextToken();
				}
			} else {
		        // oh no.. if we get here then there is something unexpected inside this block
		        // from the passed in jp we know that were were the beginning of the responses
		        // so lets skip to the end and get outta this block
		        int objectDepth = 0;
		        do {				
		            token = jp.nextToken();
		            if (token == null) {
		                break; // end of input
		            }

		            switch(token) {
			            case START_OBJECT:
			            case START_ARRAY: {
			                ++ objectDepth;
			                break;
			            }
			                
			            case END_OBJECT:
			            case END_ARRAY: {
			                -- objectDepth;
			                break;
			            }
		            }		            
		        } while (objectDepth>0);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs the update_game_data value as an indented tree, one space per nesting level, and
	 * changes no state.
	 */
	private void parseGameDataField(JsonParser jp) {
		try {	
			JsonToken token = JsonToken.NOT_AVAILABLE;
	        int objectDepth = 0;
	        String indent = "";
	        // Example: {"a":{"b":1}} logs "{", " a:{", "  b:1", " }" and "}", one entry each.
	        do {
	        		
	        	token = jp.nextToken();
	        	if (token == null) {
	        		break; // end of input
	        	}
	        	String fieldName = jp.getCurrentName();

	        	switch(token) {
		        	case START_OBJECT: {
			        	// The depth test prints the outermost value as a bare brace, since its
			        	// current name is update_game_data itself; array elements have no name and
			        	// print bare as well.
			        	if (objectDepth>0 && fieldName != null) {
							Log.d(TAG, indent + fieldName + ":{");
			        	} else {
							Log.d(TAG, indent + "{");
			        	}
			        	indent += ' ';
		                ++ objectDepth;
		                break;
		            }
	        		
		            case START_ARRAY: {
		            	if (objectDepth>0 && fieldName != null) {
		            		Log.d(TAG, indent + fieldName +":[");
		            	} else {
		            		Log.d(TAG, indent + "[");
		            	}
		            	indent += ' ';
		                ++ objectDepth;
		                break;
		            }

		            case END_OBJECT: {
		            	// The length check stops an unmatched closing token from cutting into an
		            	// empty indent.
		            	if (indent.length() > 0) {
		            		indent = indent.substring(0, indent.length()-1);
		            	}
						Log.d(TAG, indent + "}");

		            	-- objectDepth;
		                break;
		            }

		            
		            case END_ARRAY: {
		            	if (indent.length() > 0) {
		            		indent = indent.substring(0, indent.length()-1);
		            	}
		            	Log.d(TAG, indent + "]");

		            	-- objectDepth;
		                break;
		            }

		            case VALUE_STRING:
		            case VALUE_NUMBER_INT:
		            case VALUE_NUMBER_FLOAT:
		            case VALUE_NULL:
		            case VALUE_TRUE:
		            case VALUE_FALSE:
		            case VALUE_EMBEDDED_OBJECT: {
		            	String value = jp.getText();
						Log.d(TAG, indent + fieldName + ":" + value);
		            	break;
		            }
	        	}	            
	        } while (objectDepth > 0);

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the batch body from every queued call: a headers node, a transactions node keyed by
	 * position, and signedParams. Each call advances mBatchNumber and updates the shared
	 * mTransactionHeader in place.
	 */
	public synchronized String createTransactionBody() {
		JSONObject transactionParent = new JSONObject();
		JSONObject transactionsNode = new JSONObject();
		
		// Positions restart at 0 in every batch, so a call that is resent may get a different
		// sequence; for example, once A is acknowledged, B moves from "1" to "0". The auth hash is
		// what identifies a call.
		int sequence = 0;
		for (QueuedTransaction qTransaction : mQueue) {
			JSONObject node = new JSONObject();

			try {
				node.put(FUNCTION_NAME, qTransaction.getFunctionName());  
				node.put(PARAMS, qTransaction.getParams());
				node.put(SEQUENCE, Integer.toString(sequence));
				node.put(AUTH_HASH, qTransaction.getAuthHash());
				
				// Example: the queue [A, B] gives transactions {"0": A's node, "1": B's node}; a
				// node that fails to build is skipped without using up a number.
				transactionsNode.put(Integer.toString(sequence), node);
				++sequence;
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		try {
			// The post-increment writes the current count and then advances it, so an instance's
			// first batch is numbered 0.
			mTransactionHeader.put(BATCH_SEQUENCE, mBatchNumber++);
			mTransactionHeader.put(LOCALE,  "English (United States)");
			mTransactionHeader.put(USER_KEY, mUserKey);

			transactionParent.put(HEADERS, mTransactionHeader);
			transactionParent.put(TRANSACTIONS, transactionsNode);
			transactionParent.put(SIGNED_PARAMS, mTransactionZYParams);

		} catch (JSONException e) {
			Log.e(TAG,"Unable to build headers", e);
		}

		return transactionParent.toString();
	}
	
	/**
	 * One queued call; run compares entries by identity, so two entries with equal contents still
	 * count as separate calls.
	 */
	class QueuedTransaction {
		String mFunctionName;
		JSONObject mParams;
		String mAuthHash;
		
		QueuedTransaction(String functionName, JSONObject params, String authHash) {
			mFunctionName = functionName;
			mParams = params;
			mAuthHash = authHash;
		}
		
		public String getFunctionName() {
			return mFunctionName;
		}
		
		public String getAuthHash() {
			return mAuthHash;
		}
		
		public JSONObject getParams() {
			return mParams;
		}
		
		@Override
		public String toString() {
			return mAuthHash;
		}

	}

}
