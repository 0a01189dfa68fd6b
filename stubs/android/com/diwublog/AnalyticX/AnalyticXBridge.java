/*
 * Stand-in for AnalyticX's bridge to Flurry, which is not served: the context the game's
 * activity hands it, for the native side's analytics calls.
 */
package com.diwublog.AnalyticX;

import android.content.Context;

public class AnalyticXBridge {
	public static Context sessionContext;
}
