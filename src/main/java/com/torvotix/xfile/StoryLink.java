package com.torvotix.xfile;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Hands a post to the KakaoStory app through a storylink:// view intent.
 */
public class StoryLink extends KakaoLink {
	static final String STORY_LINK_URI = "storylink://posting";
	static final String STORY_API_VERSION = "1.0";

	StoryLink(Context context) {
		super(context, STORY_LINK_URI);
	}

	public static StoryLink getLink(Context context) {
		return new StoryLink(context);
	}

	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName,
			String encoding, Map<String, Object> urlInfo) {
		// urlInfo is sent as a JSON object string under "urlinfo", URL-encoded like the other
		// values.
		openLink(activity, encoding, "post", post, "appid", appId, "appver", appVer, "appname", appName,
				"apiver", STORY_API_VERSION, "urlinfo", new JSONObject(urlInfo).toString());
	}
}
