package com.torvotix.payment.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that the billing service reports as owned, by product id.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/**
	 * A later purchase with the same product id replaces the earlier one.
	 */
	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.mSku, p);
	}
}
