/*
 * Stand-in for the game's native library "game", the cocos2d-x engine's C++ side, which is not
 * rebuilt: Robolectric shadows of the native callbacks that record what the Java side hands to C++.
 */
package standin;

import com.torvotix.payment.payment;
import com.torvotix.xfile.NRFBPaymentActivity;
import com.torvotix.xfile.XfileActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class GameNative {
	/** The codes buyProductCB received, in order. */
	public static final List<Integer> buyProductCodes = new CopyOnWriteArrayList<Integer>();

	@Implements(payment.class)
	public static class ShadowPayment extends ShadowActivity {
		@Implementation
		protected static void buyProductCB(int buyFlag) {
			buyProductCodes.add(buyFlag);
		}
	}

	@Implements(NRFBPaymentActivity.class)
	public static class ShadowNRFBPaymentActivity extends ShadowActivity {
		@Implementation
		protected static void buyProductCB(int cbID) {
			buyProductCodes.add(cbID);
		}
	}

	@Implements(XfileActivity.class)
	public static class ShadowXfileActivity extends ShadowNRFBPaymentActivity {
		@Implementation
		protected static void buyProductCB(int isOK) {
			buyProductCodes.add(isOK);
		}
	}
}
