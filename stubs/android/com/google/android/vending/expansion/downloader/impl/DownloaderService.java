/*
 * Part of a small stand-in for Google's APK expansion downloader library, which is not served:
 * the members the game calls, working over Messengers in the app's own process.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Checks the app's licence, which names the expansion files to fetch, and reports its state and
 * progress to the connected client. A refused licence fails the download and sets a retry alarm
 * for the subclass's receiver.
 */
public abstract class DownloaderService extends Service {
	public static final long RETRY_DELAY_MS = 60 * 1000;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	int mState = IDownloaderClient.STATE_IDLE;
	DownloadProgressInfo mProgress = new DownloadProgressInfo(0, 0);
	Messenger mClient;
	final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				mClient = msg.replyTo;
				notifyClient();
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		// Checked synchronously on each start; the licensing library answers through a callback.
		if (!LicenseChecker.checkAccess(this, getPublicKey(), getSALT())) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			Intent retry = new Intent().setClassName(getPackageName(), getAlarmReceiverClassName());
			retry.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT,
					(PendingIntent) intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
			AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RETRY_DELAY_MS,
					PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return START_NOT_STICKY;
	}

	void setState(int state) {
		mState = state;
		notifyClient();
	}

	void notifyClient() {
		if (mClient == null) return;
		try {
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, mProgress));
		} catch (RemoteException e) {
			mClient = null;
		}
	}
}
