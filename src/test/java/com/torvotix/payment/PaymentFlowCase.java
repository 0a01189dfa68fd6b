/*
 * Shared JUnit cases for the payment activities. Each subclass passes an activity class, whose
 * static payment methods are called by name and whose fields are read through reflection. start
 * clears GameNative's recorded codes, binds the billing service and starts the payment server
 * before building the activity, so each case begins with empty recorders. The cases drive
 * initPayment, buys and server replies. They then wait with await, which pumps the main looper,
 * until the recorded result codes, consumed tokens or server requests show the outcome.
 */
package com.torvotix.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torvotix.payment.util.IabHelper;
import com.torvotix.payment.util.IabResult;
import com.torvotix.payment.util.Purchase;
import com.torvotix.xfile.NRDownloaderService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingService;
import standin.GameNative;
import standin.PaymentServer;

/**
 * The billing and payment-server jobs, run through each activity class that carries its own copy
 * of that code. The key handed to initPayment is one whose private half nobody here holds.
 */
public abstract class PaymentFlowCase {
	final Class<? extends Activity> type;
	protected Activity activity;
	protected BillingService billing;
	protected PaymentServer server;

	protected PaymentFlowCase(Class<? extends Activity> type) {
		this.type = type;
	}

	@Before
	public void start() throws Exception {
		GameNative.buyProductCodes.clear();
		billing = BillingService.bind(RuntimeEnvironment.getApplication());
		server = new PaymentServer();
		activity = Robolectric.buildActivity(type).setup().get();
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/**
	 * Invokes the first declared method with that name as a static method (null receiver), so
	 * overloads aren't told apart. An exception thrown inside arrives wrapped in
	 * InvocationTargetException.
	 */
	protected Object call(String name, Object... args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name)) return m.invoke(null, args);
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Reads a declared field of the activity class on the running activity. setAccessible allows
	 * private fields, and static fields ignore the instance.
	 */
	protected Object field(String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Polls every 20 ms for up to 20 seconds. It idles the main looper each time, so posted
	 * callbacks run before the condition is checked.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	protected void initPayment() throws Exception {
		call("initPayment", NRDownloaderService.PAID_PUBLIC_KEY, new String[] {"gem"}, "person", "23", "fb");
		// Waits until the activity's inventory field is no longer null.
		await(() -> field("inventory") != null);
	}

	/** A paid buy of the item, from where the billing check has passed it on. */
	protected void purchaseBehindTheCheck(boolean managed, String uniqueKey) throws Exception {
		// Starts the buy so the activity records it. It then calls the activity's purchase
		// listener directly with an OK result and a Purchase built from JSON. The unique key
		// serves as both the payload and the token suffix.
		call("PurchaseProduct", "gem", managed);
		String json = "{\"productId\":\"gem\",\"purchaseToken\":\"token-" + uniqueKey + "\",\"developerPayload\":\"" + uniqueKey + "\"}";
		((IabHelper.OnIabPurchaseFinishedListener) field("mPurchaseFinishedListener"))
				.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(json));
	}

	/** Waits until the last server call and its reply are done, so the next one starts alone. */
	protected void awaitServerCall() throws Exception {
		await(() -> {
			// Null or a finished thread means no server call is running. The extra idle then runs
			// the reply it posted.
			Thread call = (Thread) field("serverThreadObj");
			return call == null || !call.isAlive();
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected HttpServer replaceServer(HttpHandler handler) throws Exception {
		server.stop();
		server = null;
		HttpServer rogue = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		rogue.createContext("/", handler);
		rogue.start();
		return rogue;
	}

	@Test
	public void initPaymentQueriesTheInventory() throws Exception {
		initPayment();
		assertFalse((Boolean) call("IsPurchased", "gem"));
	}

	@Test
	public void buyFlowCarriesTheUniqueKeyAndTheUnpaidEndFails() throws Exception {
		initPayment();
		call("PurchaseProduct", "gem", true);
		// The buy payload is Base64. Decoded, it must start with the fixed prefix and end with
		// ":gem".
		String key = new String(Base64.decodeBase64(billing.buyPayloads.get(0)));
		assertTrue(key, key.startsWith("HJYJYPZW:") && key.endsWith(":gem"));
		ShadowActivity screen = shadowOf(activity);
		// Returns a cancelled result for the last intent-sender request, whose code the activity
		// chose. 601 must be the only code reported.
		screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(601), GameNative.buyProductCodes);
	}

	@Test
	public void unmanagedItemIsConsumedManagedIsNotAndBothAreChecked() throws Exception {
		initPayment();
		purchaseBehindTheCheck(false, "key-1");
		// Waits for the unmanaged buy's whole path: one reported code, one consumed token and one
		// completed payment.
		await(() -> GameNative.buyProductCodes.size() == 1 && billing.consumeTokens.size() == 1 && server.completed.size() == 1);
		awaitServerCall();
		purchaseBehindTheCheck(true, "key-2");
		await(() -> GameNative.buyProductCodes.size() == 2);
		// Only the unmanaged item's token is consumed, and both buys report 200.
		assertEquals(Arrays.asList("token-key-1"), billing.consumeTokens);
		assertEquals(Arrays.asList(200, 200), GameNative.buyProductCodes);
	}

	@Test
	public void freshKeyIsCompletedAndTheSameKeyAgainIsRefused() throws Exception {
		initPayment();
		purchaseBehindTheCheck(true, "key-1");
		await(() -> GameNative.buyProductCodes.size() == 1 && server.completed.size() == 1);
		assertTrue(server.completed.get(0).contains("key-1"));
		awaitServerCall();
		purchaseBehindTheCheck(true, "key-1");
		await(() -> GameNative.buyProductCodes.size() == 2);
		// With the same key a second time, the check is refused, so 600 is reported and no second
		// completePayment request is made.
		assertEquals(Arrays.asList(200, 600), GameNative.buyProductCodes);
		assertEquals(Arrays.asList("/gateway/checkUniqueKeyValid", "/gateway/completePayment",
				"/gateway/checkUniqueKeyValid"), server.requests);
	}

	@Test
	public void replyThatFailsTheSignCheckGives601() throws Exception {
		initPayment();
		HttpServer rogue = replaceServer(exchange -> {
			// A well-formed reply whose sign doesn't pass the check; the buy must end in 601.
			byte[] reply = "{\"data\":{\"code\":200},\"sign\":\"@@@00000000000000000000000000000000@@@\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		try {
			purchaseBehindTheCheck(true, "key-1");
			await(() -> GameNative.buyProductCodes.size() == 1);
			assertEquals(Arrays.asList(601), GameNative.buyProductCodes);
		} finally {
			rogue.stop(0);
		}
	}

	@Test
	public void timeOutIsSentAgainOnceThenGives602() throws Exception {
		initPayment();
		AtomicInteger calls = new AtomicInteger();
		HttpServer rogue = replaceServer(exchange -> {
			calls.incrementAndGet();
			try {
				// Each request sleeps 5.6 seconds and closes without a reply. The test expects
				// exactly two requests, the first plus one resend, then code 602.
				Thread.sleep(5600);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		try {
			purchaseBehindTheCheck(true, "key-1");
			await(() -> GameNative.buyProductCodes.size() == 1);
			assertEquals(Arrays.asList(602), GameNative.buyProductCodes);
			assertEquals(2, calls.get());
		} finally {
			rogue.stop(0);
		}
	}
}
