/*
 * Keeps the signed JSON as given and reads the product id and purchase token from it. Invalid JSON
 * throws JSONException, while optString turns a missing field into an empty string, not null.
 */
package com.torvotix.payment.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, from the JSON that the billing service signed.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
