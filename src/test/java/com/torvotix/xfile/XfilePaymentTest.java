/*
 * Runs the shared PaymentFlowCase checks on XfileActivity and adds two in-app billing failures. A
 * purchase result whose signature does not verify against the key must report 601 to the native
 * callback, which GameNative records, and must send nothing to the server. A billing service that
 * cannot be bound must leave the inventory unset.
 */
package com.torvotix.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torvotix.payment.PaymentFlowCase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.GameNative;

@RunWith(RobolectricTestRunner.class)
public class XfilePaymentTest extends PaymentFlowCase {
	public XfilePaymentTest() {
		super(XfileActivity.class);
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
		initPayment();
		call("PurchaseProduct", "gem", true);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		ShadowActivity screen = shadowOf(activity);
		// Answers the purchase screen's request with a successful result that carries an arbitrary
		// signature.
		screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
		assertEquals(Arrays.asList(601), GameNative.buyProductCodes);
		assertEquals(0, server.requests.size());
	}

	@Test
	public void noBillingServiceFailsTheSetupAndQueriesNothing() throws Exception {
		// bindService for the billing action now fails, so the setup started by initPayment never
		// reaches a service.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		call("initPayment", NRDownloaderService.PAID_PUBLIC_KEY, new String[] {"gem"}, "person", "23", "fb");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(field("inventory"));
	}
}
