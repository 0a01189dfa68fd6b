/*
 * Runs the shared PaymentFlowCase checks against NRFBPaymentActivity, and adds a check that after
 * recreate, as on rotation, the static getActivity returns the new instance rather than the
 * destroyed one.
 */
package com.torvotix.xfile;

import static org.junit.Assert.assertSame;

import com.torvotix.payment.PaymentFlowCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NRFBPaymentActivityTest extends PaymentFlowCase {
	public NRFBPaymentActivityTest() {
		super(NRFBPaymentActivity.class);
	}

	@Test
	public void activityMadeAgainAfterRotationTakesTheStaticCalls() {
		ActivityController<NRFBPaymentActivity> screen = Robolectric.buildActivity(NRFBPaymentActivity.class).setup();
		screen.recreate();
		assertSame(screen.get(), NRFBPaymentActivity.getActivity());
	}
}
