/*
 * Drives NRExpansionActivity through its launch paths under Robolectric: a main expansion file of
 * exactly FULL_EXPANSION_SIZE bytes sends it straight to XfileActivity and finishes it, while a
 * wrongly sized file or none makes it start NRDownloaderService. placeExpansionFile must run
 * before the activity is built, because the size check already takes effect in create. The licence
 * test starts and binds the download service by hand, so that the downloader library's Messenger
 * exchange can reach the activity's client callbacks. The last test has the activity restart
 * itself after a completed download.
 */
package com.torvotix.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NRExpansionActivityTest {
	/**
	 * Writes the main OBB file where Helpers.doesFileExist looks for it, under the app's OBB
	 * folder on external storage; the name is what getExpansionAPKFileName gives for a main file
	 * with version code 8.
	 */
	static void placeExpansionFile(long size) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.torvotix.xfile");
		dir.mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(new File(dir, "main.8.com.torvotix.xfile.obb"), "rw")) {
			// setLength grows the file to size bytes without writing any content, which is enough
			// because doesFileExist compares only the length.
			file.setLength(size);
		}
	}

	@Test
	public void launchWithDeliveredExpansionFileStartsTheGame() throws Exception {
		placeExpansionFile(NRExpansionActivity.FULL_EXPANSION_SIZE);
		Activity activity = Robolectric.buildActivity(NRExpansionActivity.class).create().get();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(XfileActivity.class.getName(), started.getComponent().getClassName());
		// The launcher has called finish(), so it does not stay behind the game.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void expansionFileOfAnotherSizeIsNotDelivered() throws Exception {
		// One byte short fails the exact length comparison in doesFileExist, so the activity takes
		// the download path instead of starting the game.
		placeExpansionFile(NRExpansionActivity.FULL_EXPANSION_SIZE - 1);
		Activity activity = Robolectric.buildActivity(NRExpansionActivity.class).create().get();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(NRDownloaderService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launchWithoutExpansionFileAsksTheDownloadServiceWhichIsRefusedItsLicence() {
		ActivityController<NRExpansionActivity> controller = Robolectric.buildActivity(NRExpansionActivity.class).create();
		NRExpansionActivity activity = controller.get();
		assertNotNull(activity.findViewById(R.id.download_progress));
		// The keep-screen-on flag is already set after create alone.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(NRDownloaderService.class.getName(), started.getComponent().getClassName());

		// the host runs the started service and binds it
		NRDownloaderService service = Robolectric.buildService(NRDownloaderService.class, started).create().startCommand(0, 1).get();
		// Makes bindService for this component hand back the service's Messenger binder, so the
		// client stub's connection passes it to onServiceConnected.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, NRDownloaderService.class), service.onBind(started));
		controller.start().resume();
		// Idling delivers the bind callback and the queued messages; the service can only report a
		// state after it is sent MSG_REQUEST_CLIENT_UPDATE, and it then answers with
		// FAILED_UNLICENSED, which the activity logs.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowLog.getLogsForTag(NRExpansionActivity.TAG).stream().anyMatch(l -> l.msg.equals("failed unlicensed")));
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent wraps the broadcast that the service addresses to
		// getAlarmReceiverClassName, which must be NRAlarmReceiver.
		assertEquals(NRAlarmReceiver.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void downloadProgressFillsTheBar() {
		NRExpansionActivity activity = Robolectric.buildActivity(NRExpansionActivity.class).create().get();
		// mOverallTotal becomes the bar's max and mOverallProgress its progress, so 1000 and 250
		// show the bar a quarter full.
		activity.onDownloadProgress(new DownloadProgressInfo(1000, 250));
		ProgressBar bar = activity.findViewById(R.id.download_progress);
		assertEquals(1000, bar.getMax());
		assertEquals(250, bar.getProgress());
	}

	@Test
	public void completedDownloadRestartsTheActivityWhichThenStartsTheGame() throws Exception {
		NRExpansionActivity activity = Robolectric.buildActivity(NRExpansionActivity.class).create().get();
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(NRExpansionActivity.class.getName(), restart.getComponent().getClassName());
		// The restart is asked to run without a transition animation.
		assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
		assertTrue(activity.isFinishing());

		// The file is placed only after the restart intent has been captured, as a finished
		// download would leave it; building from that intent shows that the restarted activity
		// goes to the game.
		placeExpansionFile(NRExpansionActivity.FULL_EXPANSION_SIZE);
		Activity again = Robolectric.buildActivity(NRExpansionActivity.class, restart).create().get();
		assertEquals(XfileActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
