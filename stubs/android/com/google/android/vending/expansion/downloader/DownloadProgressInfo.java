/*
 * Part of a small stand-in for Google's APK expansion downloader library, which is not served:
 * the members the game calls, working over Messengers in the app's own process.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
