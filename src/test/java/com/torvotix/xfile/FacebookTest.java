/*
 * Drives NRFBPaymentActivity's Facebook calls with the Facebook SDK pointed at facebook.stub and a
 * GraphServer that accepts one token and knows one user and two friends. Each test first resets
 * the active session and static singletons. It then opens a session from a saved token, or none,
 * calls the activity, and checks the outcome through FacebookData, the graph server's recorded
 * calls, toasts, logs or the started login activity. Asynchronous work is awaited by pumping the
 * main looper.
 */
package com.torvotix.xfile;

import static com.torvotix.payment.PaymentFlowCase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	static final String TOKEN = "token-of-a-returning-player";
	GraphServer graph;
	NRFBPaymentActivity activity;

	/** Static state outlives Robolectric's application between tests. */
	static void clear(Class<?> type, String staticField) throws Exception {
		Field field = type.getDeclaredField(staticField);
		field.setAccessible(true);
		// A null receiver is what sets a static field.
		field.set(null, null);
	}

	@Before
	public void start() throws Exception {
		// Sends the SDK's graph host to facebook.stub and clears the session and singletons an
		// earlier test left behind.
		Settings.setFacebookDomain("facebook.stub");
		Session.setActiveSession(null);
		clear(FacebookData.class, "instance");
		clear(Session.class, "staticContext");
		// The server accepts TOKEN and answers with user 100 "Kim" and two friend rows. Park has
		// no sex field, and the login test expects that to come back as female.
		graph = new GraphServer(TOKEN, new JSONObject().put("id", "100").put("name", "Kim"), new JSONArray()
				.put(new JSONObject().put("uid", "201").put("name", "Lee").put("pic_square", "http://p/201").put("sex", "male"))
				.put(new JSONObject().put("uid", "202").put("name", "Park").put("pic_square", "http://p/202")));
		activity = Robolectric.buildActivity(NRFBPaymentActivity.class).setup().get();
	}

	@After
	public void stop() {
		graph.stop();
	}

	/** A player who logged in before: the session opens from the token, behind Facebook's login UI. */
	void loggedIn(String token, String... permissions) {
		// No permissions are granted unless passed. The publishFeed tests rely on publish_actions
		// being present or absent.
		Session.openActiveSessionWithAccessToken(activity,
				AccessToken.createFromExistingAccessToken(token, null, null, null, Arrays.asList(permissions)), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean logged(String message) {
		// True when the activity logged exactly this message under its TAG.
		return ShadowLog.getLogsForTag(NRFBPaymentActivity.TAG).stream().anyMatch(l -> l.msg.equals(message));
	}

	GraphServer.Call call(String method, String path) {
		// First recorded graph call with that method and path, or null.
		return graph.calls.stream().filter(c -> c.method.equals(method) && c.path.equals(path)).findFirst().orElse(null);
	}

	@Test
	public void loginWithSavedTokenLoadsUserAndFriends() throws Exception {
		loggedIn(TOKEN);
		activity.loginFacebook();
		FacebookData data = FacebookData.getInstance();
		await(data::isLogin);
		// The thumbnail is built from the graph host and the user id. Friends are keyed by uid,
		// with gender and the "thumnail" key as the activity stores them.
		assertEquals("100|Kim|http://graph.facebook.com/100/picture?type=large",
				data.getMyFbId() + "|" + data.getMyName() + "|" + data.getMyThumbnail());
		assertEquals(2, data.getFriendList().size());
		Map<String, String> park = data.getFriendMap().get("202");
		assertEquals("Park|female|http://p/202", park.get("name") + "|" + park.get("gender") + "|" + park.get("thumnail"));
		assertEquals("male", data.getFriendMap().get("201").get("gender"));
	}

	@Test
	public void loginWhoseGraphCallsFailLeavesNoUserAndDoesNotCrash() throws Exception {
		loggedIn("revoked-token");
		activity.loginFacebook();
		ThreadPoolExecutor requests = (ThreadPoolExecutor) Settings.getExecutor();
		// With a rejected token nothing marks the end. So the test waits for the fql call and for
		// the SDK's request executor to go idle, then runs posted callbacks before checking that
		// no login happened.
		await(() -> call("GET", "fql") != null && requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FacebookData.getInstance().isLogin());
	}

	@Test
	public void loginWithoutTokenStartsLoginActivityWhoseResultGoesToTheSession() {
		activity.loginFacebook();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		// A cancelled login result closes the session as CLOSED_LOGIN_FAILED.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
	}

	@Test
	public void publishFeedWithoutPublishPermissionAsksForIt() {
		loggedIn(TOKEN);
		activity.publishFeed("n", "c", "d", "http://l.example", "http://p.example");
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Without publish_actions, the activity asks for it through the login activity and sends
		// no graph call.
		assertEquals(0, graph.calls.size());
	}

	@Test
	public void publishFeedPostsTheGivenTextsAndToastsThePostIdOrTheError() throws Exception {
		loggedIn(TOKEN, "publish_actions");
		activity.publishFeed("n", "c", "d", "http://l.example", "http://p.example");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		Map<String, String> post = call("POST", "me/feed").params;
		assertEquals("n|c|d|http://l.example|http://p.example", post.get("name") + "|" + post.get("caption") + "|"
				+ post.get("description") + "|" + post.get("link") + "|" + post.get("picture"));
		// The toast shows the post id from the graph reply. With a rejected token, the second
		// toast shows the error message instead.
		assertEquals("100_1", ShadowToast.getTextOfLatestToast());

		loggedIn("revoked-token", "publish_actions");
		activity.publishFeed("n", "c", "d", "http://l.example", "http://p.example");
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Invalid OAuth access token.", ShadowToast.getTextOfLatestToast());
	}

	static WebView requestsPage() throws Exception {
		// Reads WebDialog's private webView from the latest dialog, to see the loaded URL and
		// drive its WebViewClient.
		Field page = WebDialog.class.getDeclaredField("webView");
		page.setAccessible(true);
		return (WebView) page.get(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sendRequestShowsTheRequestsDialogAndLogsItsEnd() throws Exception {
		loggedIn(TOKEN);
		activity.sendRequest("come-play", "level-3");
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = requestsPage();
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.contains("apprequests") && url.contains("message=come-play") && url.contains("data=level-3"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=555");
		assertTrue(logged("Request sent"));

		activity.sendRequest("come-play", "level-3");
		shadowOf(Looper.getMainLooper()).idle();
		page = requestsPage();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://cancel");
		assertTrue(logged("Request cancelled"));
	}

	@Test
	public void deleteRequestDeletesEachId() throws Exception {
		loggedIn(TOKEN);
		// deleteReuqest is the activity's method name as spelled. Each id gets its own DELETE
		// call.
		activity.deleteReuqest(new String[] {"req1", "req2"});
		await(() -> call("DELETE", "req1") != null && call("DELETE", "req2") != null);
	}

	@Test
	public void publishPhotoUploadsTheFileAndSendsNothingForAMissingOne() throws Exception {
		loggedIn(TOKEN);
		// A missing file is logged and sends nothing. The real file's bytes arrive as the picture
		// param, and the call count stays at one.
		activity.publishPhoto("/no/such/photo.png");
		assertTrue(logged("photoFile not exist !!!"));
		File photo = File.createTempFile("photo", ".png");
		Files.write(photo.toPath(), "photo-bytes".getBytes());
		activity.publishPhoto(photo.getPath());
		await(() -> call("POST", "me/photos") != null);
		assertEquals("photo-bytes", call("POST", "me/photos").params.get("picture"));
		assertEquals(1, graph.calls.size());
	}
}
