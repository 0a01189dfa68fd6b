/*
 * Exercises XfileActivity under Robolectric; startGame builds a fully set-up activity for each
 * test. The static entry points (OpenUrl and the Kakao link calls) are checked through what they
 * start, which is recorded on that activity, and vibrate is checked through the vibrator shadow.
 * The Kakao tests first show that with no app resolving the kakaolink or storylink schemes, the
 * can-open checks answer "false" and the send calls start nothing. They then register matching
 * viewers with install and decode the URIs those viewers would receive.
 */
package com.torvotix.xfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;

import com.diwublog.AnalyticX.AnalyticXBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XfileActivityTest {
	ActivityController<XfileActivity> controller;
	XfileActivity activity;

	@Before
	public void startGame() {
		controller = Robolectric.buildActivity(XfileActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startSharesTheContextKeepsTheScreenOnAndStopEndsTheSession() {
		// The activity hands its application context to AnalyticXBridge while it is being set up.
		assertSame(activity.getApplicationContext(), AnalyticXBridge.sessionContext);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Running pause and stop goes through the activity's stop path; the test passes if that
		// does not throw.
		controller.pause().stop();
	}

	@Test
	public void vibrateRunsTheVibratorForHalfASecond() {
		activity.vibrate();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// vibrate asks for a single 500 ms run.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void openUrlViewsTheUrl() {
		XfileActivity.OpenUrl("http://example.org/x");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.org/x"), started.getData());
	}

	@Test
	public void kakaoLinksWithoutTheAppsStartNothing() throws Exception {
		// The checks return the strings "true" and "false", not booleans.
		assertEquals("false", XfileActivity.canOpenKakaoLink());
		assertEquals("false", XfileActivity.canOpenStoryLink());
		XfileActivity.sendUrlLink("http://x.example/u", "hello", "Xfile");
		XfileActivity.openStoryLinkWithPost("post", "http://x.example/i.png", "title", "desc");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Installs an app whose activity views links of the scheme, as KakaoTalk or KakaoStory would. */
	void install(String packageName, String scheme) {
		ComponentName viewer = new ComponentName(packageName, packageName + ".LinkActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit activity intents match only filters that carry CATEGORY_DEFAULT, so without it
		// the viewer would not resolve.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// The activity must be known to the package manager before a filter can be attached to it.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void kakaoLinksCarryTheGamesDetailsToTheApps() throws Exception {
		install("com.kakao.talk", "kakaolink");
		install("com.kakao.story", "storylink");
		assertEquals("true", XfileActivity.canOpenKakaoLink());
		assertEquals("true", XfileActivity.canOpenStoryLink());

		XfileActivity.sendUrlLink("http://x.example/u?a=1&b=2", "hello", "Xfile");
		Uri talk = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("kakaolink://sendurl", talk.getScheme() + "://" + talk.getHost());
		assertEquals("hello", talk.getQueryParameter("msg"));
		// The url parameter comes back whole with its own ? and &, so it must have been
		// percent-encoded inside the link, and getQueryParameter decodes it.
		assertEquals("http://x.example/u?a=1&b=2", talk.getQueryParameter("url"));
		// Five parameters are joined with | so that one assertion covers them: the app id is the
		// package, the app version 1.0, the name as passed, the API version 2.0 and the type app.
		assertEquals("com.torvotix.xfile|1.0|Xfile|2.0|app", talk.getQueryParameter("appid") + "|" + talk.getQueryParameter("appver")
				+ "|" + talk.getQueryParameter("appname") + "|" + talk.getQueryParameter("apiver") + "|" + talk.getQueryParameter("type"));
		JSONArray metaInfo = new JSONArray(talk.getQueryParameter("metainfo"));
		assertEquals("ios", metaInfo.getJSONObject(0).getString("os"));
		// metainfo is a JSON array with an ios entry first, and its second entry's install URL is
		// the Play Store market link for this package.
		assertEquals("market://details?id=com.torvotix.xfile", metaInfo.getJSONObject(1).getString("installurl"));

		XfileActivity.openStoryLinkWithPost("post", "http://x.example/i.png", "title", "desc");
		Uri story = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("storylink://posting", story.getScheme() + "://" + story.getHost());
		// Unlike the talk link, the story link sends the lowercase name xfile and API version 1.0,
		// whatever name the caller passes elsewhere.
		assertEquals("post|com.torvotix.xfile|1.0|xfile|1.0", story.getQueryParameter("post") + "|" + story.getQueryParameter("appid")
				+ "|" + story.getQueryParameter("appver") + "|" + story.getQueryParameter("appname") + "|" + story.getQueryParameter("apiver"));
		JSONObject urlInfo = new JSONObject(story.getQueryParameter("urlinfo"));
		assertEquals("title|desc|article", urlInfo.getString("title") + "|" + urlInfo.getString("desc") + "|" + urlInfo.getString("type"));
		// The single image URL is sent as the first element of the imageurl array.
		assertEquals("http://x.example/i.png", urlInfo.getJSONArray("imageurl").getString(0));
	}
}
