/*
 * Stand-in for Google Play's In-app Billing service (version 3), which can't be had here. It owns
 * nothing, so there is nothing to consume, and its purchase screen takes no payment: the host
 * answers that screen as cancelled. bind() registers it as the host would bind the real service.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingService extends IInAppBillingService.Stub {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Application app;
	/** The developer payloads that buy intents were asked for, in order. */
	public final List<String> buyPayloads = new CopyOnWriteArrayList<String>();
	/** The purchase tokens that were asked to be consumed, in order. */
	public final List<String> consumeTokens = new CopyOnWriteArrayList<String>();

	BillingService(Application app) {
		this.app = app;
	}

	public static BillingService bind(Application app) {
		BillingService service = new BillingService(app);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
		return service;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only inapp at version 3 is supported here; Play also supports subs.
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", RESULT_OK);
		owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return owned;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		buyPayloads.add(developerPayload);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle buy = new Bundle();
		buy.putInt("RESPONSE_CODE", RESULT_OK);
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		consumeTokens.add(purchaseToken);
		return RESULT_ITEM_NOT_OWNED;
	}
}
