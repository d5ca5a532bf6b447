/*
 * Generic request callback that delivers either a typed response or an error message, each tagged
 * with the request code.
 */
package com.meldelix.sdk.util;

public class SocialUtil {
	
	public interface SocialResponseListener<ResponseType> {
		public void onRequestComplete( int requestCode, ResponseType response );
		public void onError( int requestCode, String errorMsg );
	}
	
}
