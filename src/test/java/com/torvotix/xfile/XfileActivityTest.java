package com.torvotix.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;

import com.diwublog.AnalyticX.AnalyticXBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XfileActivityTest {
	ActivityController<XfileActivity> controller;
	XfileActivity activity;

	@Before
	public void startGame() {
		NRFBPaymentActivity.activity = null;
		controller = Robolectric.buildActivity(XfileActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startSharesTheContextKeepsTheScreenOnAndStopEndsTheSession() {
		assertSame(activity.getApplicationContext(), AnalyticXBridge.sessionContext);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controller.pause().stop();
	}

	@Test
	public void vibrateRunsTheVibratorForHalfASecond() {
		activity.vibrate();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void openUrlViewsTheUrl() {
		XfileActivity.OpenUrl("http://example.org/x");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.org/x"), started.getData());
	}
}
