/*
 * Part of a small stand-in for Google's APK expansion downloader library, which is not served:
 * the members the game calls, working over Messengers in the app's own process.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	/** Hands the service the client's Messenger; the service answers with its state and progress. */
	void onClientUpdated(Messenger clientMessenger);
}
