/*
 * Builds a view-intent URI from the link base plus name=value pairs and starts it from an
 * activity. isAvailableIntent tells whether any installed activity resolves the bare base link.
 * openKakaoAppLink packs its meta info maps into one JSON array string, sent as a single pair.
 */
package com.torvotix.xfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a url link to the KakaoTalk app through a kakaolink:// view intent.
 */
public class KakaoLink {
	static final String KAKAO_LINK_URI = "kakaolink://sendurl";
	static final String API_VERSION = "2.0";

	private Context context;
	private String linkUri;

	KakaoLink(Context context, String linkUri) {
		this.context = context;
		this.linkUri = linkUri;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context, KAKAO_LINK_URI);
	}

	/** Whether an installed app resolves this link. */
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		JSONArray metaInfo = new JSONArray();
		// metaInfoArray must not be null; each map becomes one JSON object in the array.
		for (Map<String, String> info : metaInfoArray) {
			metaInfo.put(new JSONObject(info));
		}
		openLink(activity, encoding, "msg", message, "url", url, "appid", appId, "appver", appVer,
				"appname", appName, "apiver", API_VERSION, "type", "app", "metainfo", metaInfo.toString());
	}

	/** Starts the view intent on this link with the given name and value pairs, each value URL-encoded. */
	void openLink(Activity activity, String encoding, String... pairs) {
		StringBuilder uri = new StringBuilder(linkUri);
		for (int i = 0; i < pairs.length; i += 2) {
			uri.append(i == 0 ? '?' : '&').append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], Charset.forName(encoding)));
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
	}
}
