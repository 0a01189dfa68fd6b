package com.torvotix.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NRExpansionActivityTest {
	static void placeExpansionFile(long size) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.torvotix.xfile");
		dir.mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(new File(dir, "main.8.com.torvotix.xfile.obb"), "rw")) {
			file.setLength(size);
		}
	}

	@Test
	public void launchWithDeliveredExpansionFileStartsTheGame() throws Exception {
		placeExpansionFile(NRExpansionActivity.FULL_EXPANSION_SIZE);
		Activity activity = Robolectric.buildActivity(NRExpansionActivity.class).create().get();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(XfileActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expansionFileOfAnotherSizeIsNotDelivered() throws Exception {
		placeExpansionFile(NRExpansionActivity.FULL_EXPANSION_SIZE - 1);
		Activity activity = Robolectric.buildActivity(NRExpansionActivity.class).create().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(NRDownloaderService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
}
