/*
 * Broadcast receiver that runs when its alarm fires and asks the downloader library to start
 * NRDownloaderService again if a download is still needed. A package lookup failure is only
 * printed.
 */
package com.torvotix.xfile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class NRAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(
					context, intent, NRDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
