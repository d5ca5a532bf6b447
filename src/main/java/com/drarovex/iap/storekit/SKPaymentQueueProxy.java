/*
 * Bridges in-app purchase requests between native code and the billing service, and reports
 * results back through the native performSelector, always on the GL thread. The constructor builds
 * an observer and a DrarovexIAP around one main-looper Handler and starts the billing-support
 * check. canMakePayments blocks until the observer records that check's outcome. purchaseObject
 * returns a random developer payload, and each later callback sends that payload with a purchase
 * state so the native side can match them. Purchases of "android.test" products are serialized:
 * only one may be pending, and its payload is kept in debugDeveloperPayload until the observer
 * consumes it.
 */
package com.drarovex.iap.storekit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.iap.DrarovexIAP;
import com.drarovex.iap.BillingService;
import com.drarovex.iap.BillingService.RestoreTransactions;
import com.drarovex.iap.Consts;
import com.drarovex.iap.Consts.PurchaseState;
import com.drarovex.iap.Consts.ResponseCode;
import com.drarovex.iap.PurchaseObserver;
import com.drarovex.objcproxy.AbstractObjCProxy;
import com.drarovex.objcproxy.CallbackPayload;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class SKPaymentQueueProxy extends AbstractObjCProxy {
	public static String TAG = "SKPaymentQueueProxy";
	private DrarovexIAP iap;
	/**
	 * Payload of the single pending "android.test" purchase, or null when none is pending; guarded
	 * by this proxy's monitor.
	 */
	private String debugDeveloperPayload = null;
	/**
	 * When set from activity metadata, replaces every product id passed to purchaseObject.
	 */
	private String staticResponse = null;
	/**
	 * Stays BILLING_NOT_INITIALIZED until onBillingSupported runs, unless the constructor's check
	 * fails first.
	 */
	private Consts.BillingState billingState = Consts.BillingState.BILLING_NOT_INITIALIZED;
	private Object billingLock = new Object();
	
	private class DrarovexPurchaseObserver extends PurchaseObserver {

		public DrarovexPurchaseObserver(Handler handler) {
			super(VerdeActivity.getActivity(), handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			synchronized (billingLock) {
				if (supported) {
					billingState = Consts.BillingState.BILLING_SUPPORTED;
				} else {
					billingState = Consts.BillingState.BILLING_NOT_SUPPORTED;
				}
				// Wakes callers blocked in canMakePayments now that the state is no longer
				// BILLING_NOT_INITIALIZED.
				billingLock.notifyAll();
			}
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState
					+ " developerPayload: " + developerPayload);
			
			// For test products the received payload is replaced by the stored one, and the slot
			// is cleared so a waiting purchaseObject can start the next test purchase.
			if (itemId.startsWith("android.test")) {
				synchronized (SKPaymentQueueProxy.this) {
					developerPayload = debugDeveloperPayload;
					debugDeveloperPayload = null;
					SKPaymentQueueProxy.this.notifyAll();
				}
			}
			
			String trimmedpayload = developerPayload;
			// Restored transactions carry RESTORE_PREFIX; it is stripped so the result holds the
			// bare payload, e.g. RESTORE_PREFIX + "42" becomes "42", and purchased restores are
			// also reported by item id.
			if (developerPayload.startsWith(Consts.RESTORE_PREFIX)) {
				trimmedpayload = trimmedpayload.substring(Consts.RESTORE_PREFIX.length());
				CallbackPayload payload = new CallbackPayload(itemId);
				if (purchaseState == PurchaseState.PURCHASED) {
					sendProductPreviouslyPurchased(payload);
				}
			}
			
			CallbackPayload payload = new CallbackPayload(trimmedpayload, purchaseState);
			sendTransactionResult(payload);
		}
		
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				//nothing to do
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				// A cancelled test purchase frees the test slot the same way before USER_CANCELED
				// is reported.
				String developerPayload = request.mDeveloperPayload;
				if (request.mProductId.startsWith("android.test")) {
					synchronized (SKPaymentQueueProxy.this) {
						developerPayload = debugDeveloperPayload;
						debugDeveloperPayload = null;
						SKPaymentQueueProxy.this.notifyAll();
					}
				}
				CallbackPayload payload = new CallbackPayload(developerPayload, PurchaseState.USER_CANCELED);
				sendTransactionResult(payload);
			} else if (responseCode == ResponseCode.RESULT_ERROR) {
				// On a billing error the observer requests a restore of transactions.
				iap.restoreTransactions();
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request,
				ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				//nothing to do
			}
		}
		
		/**
		 * Native callbacks are posted to the GL thread rather than run on the thread that
		 * delivered the billing event.
		 */
		private void sendTransactionResult(final CallbackPayload payload) {
			VerdeActivity.getActivity().runOnThread(new Runnable() {

				@Override
				public void run() {
					performSelector("purchaseStateDidChange:state:", payload);
					
				}
				
			}, VerdeActivity.GL_THREAD);
		}
		
		private void sendProductPreviouslyPurchased(final CallbackPayload payload) {
			VerdeActivity.getActivity().runOnThread(new Runnable() {

				@Override
				public void run() {
					performSelector("productPreviouslyPurchased:", payload);
				}

			}, VerdeActivity.GL_THREAD);
		}
	}
	
	public SKPaymentQueueProxy(long delegate) {
		super(delegate);
		Handler handler = new Handler(Looper.getMainLooper());
		
		PurchaseObserver purchaseObserver = new DrarovexPurchaseObserver(handler);
		iap = new DrarovexIAP(handler, purchaseObserver);
		// A failed check marks billing unsupported at once, so canMakePayments returns instead of
		// waiting for a callback.
		if (!iap.checkBillingSupported()) {
			billingState = Consts.BillingState.BILLING_NOT_SUPPORTED;
		}
		CharSequence c = VerdeActivity.getActivity().getMetaData().getCharSequence("drarovex.iap.static_response");
		if (c != null) {
			staticResponse = c.toString();
		}
	}

	@Override
	public native String performSelector(long classPointer, String method, String argument, boolean closeAfter);
	
	/**
	 * 
	 * @return canMakePayments returns true if this device is able to make a payment
	 */
	public String canMakePayments(JSONObject payload) {
		// Blocks the caller until the billing state is known, then returns "true" or "false";
		// returns null if interrupted.
		synchronized (billingLock) {
			while (billingState == Consts.BillingState.BILLING_NOT_INITIALIZED) {
				try {
					billingLock.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "App thread was interrupted waiting for billing initialization", e);
					return null;
				}
			}
			return Boolean.toString(billingState == Consts.BillingState.BILLING_SUPPORTED);
		}
	}
	
	public String purchaseObject(JSONObject payload) throws JSONException {
		if (payload == null) {
			throw new RuntimeException(TAG + " purchaseObject requires a non-null parameter");
		}
		
		// Returns null without waiting while billing is still uninitialized or unsupported.
		if (billingState != Consts.BillingState.BILLING_SUPPORTED) {
			return null;
		}

		String productIdentifier = payload.getString("productIdentifier");
		
		if (staticResponse != null) {
			productIdentifier = staticResponse;
		}
		
		// A random long as a decimal string, which may be negative.
		String developerPayload = Long.toString(new SecureRandom().nextLong());
		if (productIdentifier.startsWith("android.test")) {
			synchronized(this) {
				// Waits until the previous test purchase's payload has been consumed by the
				// observer.
				while (debugDeveloperPayload != null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
				
				debugDeveloperPayload = developerPayload;
			}
		}
		
		// On success the payload is returned so the caller can match the later
		// purchaseStateDidChange callback.
		boolean success = iap.purchaseObject(productIdentifier, developerPayload);
		if (success) {
			return developerPayload;
		} else {
			return null;
		}
	}
}
