/*
 * Stand-in for the cocos2d-x engine's activity, which is not served: the engine's GL view and
 * native side are not rebuilt, so the game's activities run here as plain Android activities.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
