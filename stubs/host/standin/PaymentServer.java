/*
 * Stand-in for the game's payment server, which can't be had here: an HTTP server on
 * 127.0.0.1:80 that checks each request with sign.check and answers in the same signed form.
 * checkUniqueKeyValid answers 200 for a purchase whose unique key (its developerPayload) it has
 * not seen and 600 for one it has; completePayment records the purchase and answers 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvotix.payment.sign;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PaymentServer implements HttpHandler {
	private final HttpServer server;
	private final Set<String> seenKeys = ConcurrentHashMap.newKeySet();
	/** The paths of the requests received, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The purchase data of each completed payment. */
	public final List<String> completed = new CopyOnWriteArrayList<String>();

	public PaymentServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/gateway/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		if (!sign.check(body)) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		String purchase = (String) ((JSONObject) ((JSONObject) JSONValue.parse(body)).get("data")).get("purchaseInfo");
		String uniqueKey = (String) ((JSONObject) JSONValue.parse(purchase)).get("developerPayload");
		int code = 404;
		if (path.equals("/gateway/checkUniqueKeyValid")) {
			code = seenKeys.add(uniqueKey) ? 200 : 600;
		} else if (path.equals("/gateway/completePayment")) {
			completed.add(purchase);
			code = 200;
		}
		byte[] reply = sign.pack("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}
}
