/*
 * Stand-in for Google Play's licence server and the licensing library's checker, which can't be
 * had here: every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
	public static boolean checkAccess(Context context, String publicKey, byte[] salt) {
		Log.w("LicenseChecker", "licence server unavailable: access refused for " + context.getPackageName());
		return false;
	}
}
