/*
 * Checks that NRDownloaderService picks its key and salt by package name, and that NRAlarmReceiver
 * starts that service.
 */
package com.torvotix.xfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NRDownloaderServiceTest {
	static NRDownloaderService serviceIn(final String packageName) throws Exception {
		// Wraps the application so getPackageName reports the given name. getApplicationContext
		// returns the wrapper itself, so code that reaches the app context still sees that name.
		Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return packageName;
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		NRDownloaderService service = new NRDownloaderService();
		// attachBaseContext is protected, so reflection attaches the wrapper to the service as its
		// base context.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(service, app);
		return service;
	}

	@Test
	public void keyAndSaltFollowThePackage() throws Exception {
		// The paid package gets the paid key and salt, and the lite package gets the lite key and
		// the free salt. Any other package gets null for both.
		NRDownloaderService paid = serviceIn("com.torvotix.xfile");
		assertEquals(NRDownloaderService.PAID_PUBLIC_KEY, paid.getPublicKey());
		assertArrayEquals(NRDownloaderService.PAID_SALT, paid.getSALT());
		NRDownloaderService lite = serviceIn("com.torvotix.xfilelite");
		assertEquals(NRDownloaderService.LITE_PUBLIC_KEY, lite.getPublicKey());
		assertArrayEquals(NRDownloaderService.FREE_SALT, lite.getSALT());
		NRDownloaderService other = serviceIn("org.example.other");
		assertNull(other.getPublicKey());
		assertNull(other.getSALT());
	}

	@Test
	public void alarmRestartsTheDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		// An empty intent is enough; the next started service must be the downloader.
		new NRAlarmReceiver().onReceive(app, new Intent());
		assertEquals(NRDownloaderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
