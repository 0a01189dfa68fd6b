package com.torvotix.payment;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PaymentFlowCase {
	public PaymentTest() {
		super(payment.class);
	}
}
