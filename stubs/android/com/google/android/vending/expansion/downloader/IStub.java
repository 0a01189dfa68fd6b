/*
 * Part of a small stand-in for Google's APK expansion downloader library, which is not served:
 * the members the game calls, working over Messengers in the app's own process.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
