/*
 * Runs every PaymentFlowCase case against the payment activity under Robolectric, and checks that
 * its static getActivity returns the activity built in start.
 */
package com.torvotix.payment;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PaymentFlowCase {
	public PaymentTest() {
		super(payment.class);
	}

	@Test
	public void getActivityIsTheRunningActivity() {
		assertSame(activity, payment.getActivity());
	}
}
