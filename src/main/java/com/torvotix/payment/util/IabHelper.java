/*
 * Wraps the Play billing service binding for in-app items. startSetup binds and checks v3 support,
 * and the later queries, buys and consumes all call through the bound mService, so setup must have
 * connected first. Owned-item queries and consumption run on a new thread and post their result
 * back to the main looper through mMainHandler. The buy flow comes back through the activity's
 * result, which the caller must pass to handleActivityResult. Purchase data from both queries and
 * buys goes through verifiedPurchase before a Purchase is built, and dispose unbinds and clears
 * the service and the pending buy listener.
 */
package com.torvotix.payment.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's In-app Billing service (version 3) for in-app items: setup, the owned
 * items, the buy flow and consumption. Every purchase's data is verified against its signature
 * with the app's public key; what doesn't verify is dropped or failed.
 */
public class IabHelper {
	/**
	 * Success code of the billing service; IabResult.isSuccess compares against it. The negative
	 * codes below are this helper's own: a RemoteException, a malformed reply, a signature that
	 * fails, an intent that can't be sent, or a buy the user left.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final String TAG = "IabHelper";
	/**
	 * Billing API version passed on every service call and in the support check.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Keys of the Bundle and intent extras in the service's replies.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set on connection and cleared on disconnect or dispose. Methods other than startSetup use it
	 * without a null check, so setup must have connected before they run.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Handler on the main looper. The worker threads post listener calls through it, so listeners
	 * run on the main thread.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Request code and listener of the buy in progress. handleActivityResult matches on the code
	 * and clears the listener, so each buy reports once.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, not the caller's, for binding and for the package name
		// sent on every call.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The callback reports setup once bindService has succeeded. The listener gets the
		// isBillingSupported code: 0 gives "Setup successful." and any other code an error result.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// asInterface returns null for a null binder. That case is reported as a bad
					// response instead of calling through it.
					int response = mService == null ? IABHELPER_BAD_RESPONSE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only clears the service and tells no listener. Calls made before a reconnection
				// find mService null.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, as bindService requires, and limits the
		// binding to the Play Store package.
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, onServiceConnected never runs, so the failure is reported here
		// directly. mServiceConn is nulled so that dispose doesn't unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// A second call finds mServiceConn null and does nothing.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Runs the blocking service call off the calling thread. The listener gets the inventory
		// only on success; otherwise it gets null.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				final IabResult queryResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queryResult, queryResult.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Fills inv from one getPurchases call. A non-OK code is returned as is, and a bundle missing
	 * any of the three lists is a bad response. Data and signature lists are paired by index. An
	 * entry that doesn't verify is logged and skipped, and the result is still OK.
	 */
	IabResult queryPurchases(Inventory inv) throws RemoteException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
		if (owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST) == null || dataList == null || signatureList == null) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
		}
		for (int i = 0; i < dataList.size(); ++i) {
			// Assumes the signature list is at least as long as the data list.
			Purchase purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
			if (purchase != null) inv.addPurchase(purchase);
			else Log.w(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * On an OK response, records requestCode and the listener and starts the Play purchase screen;
	 * the outcome arrives later through handleActivityResult. A failure before that is reported to
	 * the listener at once, if one was given.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult failure;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				// Stored before the intent starts, so the result that comes back is matched
				// against this request.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		if (listener != null) listener.onIabPurchaseFinished(failure, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results that aren't this buy's, so the caller can handle them itself.
		// The listener is taken and cleared first, so each buy reports once.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Any result code other than RESULT_OK counts as the user cancelling, e.g. RESULT_CANCELED
		// (0).
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra defaults to OK, so only an explicit error code fails here.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
			return true;
		}
		// Missing data or signature extras make verifiedPurchase return null, which is reported as
		// a verification failure.
		Purchase purchase = verifiedPurchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Consumes by the purchase's token on a new thread and posts the outcome to the main thread.
	 * The listener hears success and failure alike.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.mSku : "Error consuming sku " + purchase.mSku);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult consumeResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}

	/** The purchase when its data verifies against its signature with the app's key, else null. */
	Purchase verifiedPurchase(String signedData, String signature) {
		// Null input returns before any key work.
		if (signedData == null || signature == null) return null;
		try {
			// The RSA public key is decoded from mSignatureBase64 as X.509 on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, which on Android is UTF-8.
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) return null;
			return new Purchase(signedData);
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification error: " + e);
			return null;
		}
	}
}
