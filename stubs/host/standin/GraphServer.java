/*
 * Stand-in for Facebook's Graph API server (v2.2), a sign-in service that can't be had here:
 * HTTPS on 127.0.0.1:443 for graph.<Settings.getFacebookDomain()>, with the certificate in the
 * keystore that javax.net.ssl.trustStore names. It answers the calls the game makes (me, fql,
 * me/feed, DELETE of a request id, batches, me/photos) from the user, access token and friends it
 * is given when it starts, and records each call it was sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class GraphServer implements HttpHandler {
	/** One call as the server understood it. */
	public static class Call {
		public final String method;
		public final String path;
		public final Map<String, String> params;

		Call(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}
	}

	private final HttpsServer server;
	private final String token;
	private final JSONObject user;
	private final JSONArray friends;
	public final List<Call> calls = new CopyOnWriteArrayList<Call>();

	/** user: the /me object (id, name); friends: fql rows (uid, name, pic_square, sex). */
	public GraphServer(String token, JSONObject user, JSONArray friends) throws Exception {
		this.token = token;
		this.user = user;
		this.friends = friends;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] raw = exchange.getRequestBody().readAllBytes();
		if (raw.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
		}
		String body = new String(raw, StandardCharsets.ISO_8859_1);
		Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data; boundary=")) {
			params.putAll(multipart(body, type.substring(type.indexOf('=') + 1)));
		} else {
			params.putAll(query(body));
		}
		String[] reply;
		try {
			if (params.containsKey("batch")) {
				JSONArray batch = new JSONArray(params.get("batch"));
				JSONArray replies = new JSONArray();
				for (int i = 0; i < batch.length(); i++) {
					JSONObject entry = batch.getJSONObject(i);
					String[] url = entry.getString("relative_url").split("\\?", 2);
					Map<String, String> entryParams = query(url.length > 1 ? url[1] : null);
					entryParams.putAll(query(entry.optString("body", null)));
					if (!entryParams.containsKey("access_token")) entryParams.put("access_token", params.get("access_token"));
					String[] one = answer(entry.getString("method"), url[0], entryParams);
					// Each batch reply carries only code and body, without the headers array that
					// Graph adds to every batch reply.
					replies.put(new JSONObject().put("code", Integer.parseInt(one[0])).put("body", one[1]));
				}
				reply = new String[] {"200", replies.toString()};
			} else {
				reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** {HTTP status, body} for one Graph API call. */
	String[] answer(String method, String path, Map<String, String> params) throws JSONException {
		path = path.replaceFirst("^/*(v2\\.2)?/*", "");
		calls.add(new Call(method, path, params));
		// The only check is equality with the token given at start: permissions such as the one
		// Graph requires for posting to a feed are never checked.
		if (!token.equals(params.get("access_token"))) return error(400, 190, "Invalid OAuth access token.");
		if (method.equals("GET") && path.equals("me")) return new String[] {"200", user.toString()};
		if (method.equals("GET") && path.equals("fql")) return new String[] {"200", new JSONObject().put("data", friends).toString()};
		if (method.equals("POST") && (path.equals("me/feed") || path.equals("me/photos"))) {
			// The post id is the user id, an underscore and the number of calls recorded so far,
			// so it counts every call and not only posts.
			return new String[] {"200", new JSONObject().put("id", user.getString("id") + "_" + calls.size()).toString()};
		}
		// Any single-segment path is deleted with true, even when no object has that id, whereas
		// Graph answers an unknown id with an error.
		if (method.equals("DELETE") && !path.isEmpty() && !path.contains("/")) return new String[] {"200", "true"};
		return error(404, 803, "Unknown path components: /" + path);
	}

	static String[] error(int status, int code, String message) throws JSONException {
		JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
		return new String[] {String.valueOf(status), new JSONObject().put("error", error).toString()};
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) return params;
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	/** Form fields by name; a file field's value is its bytes as ISO-8859-1 text. */
	static Map<String, String> multipart(String body, String boundary) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(headersEnd + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			boolean text = !part.substring(0, headersEnd).contains("filename=");
			fields.put(name, text ? new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : value);
		}
		return fields;
	}

	/**
	 * The SDK asks every connection for chunked streaming, which Android ignores on a GET and the
	 * JDK's HttpURLConnection refuses: the host's difference. The same connection, without it.
	 */
	@Implements(className = "com.facebook.Request")
	public static class ShadowRequest {
		@Implementation
		protected static HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The User-Agent is plain FBAndroidSDK, without the version that the SDK's own
			// createConnection appends to it.
			connection.setRequestProperty("User-Agent", "FBAndroidSDK");
			connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
			return connection;
		}
	}
}
