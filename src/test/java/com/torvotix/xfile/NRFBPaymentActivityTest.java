package com.torvotix.xfile;

import com.torvotix.payment.PaymentFlowCase;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NRFBPaymentActivityTest extends PaymentFlowCase {
	public NRFBPaymentActivityTest() {
		super(NRFBPaymentActivity.class);
	}
}
