/*
 * Stand-in for the in-app billing helper's Inventory: what an inventory query found. It holds no
 * purchases; it holds the details of the asked products the stand-in's product list knows.
 */
package com.sellaren.billing.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Inventory {

	private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	void addSkuDetails(String sku, SkuDetails details) {
		mSkuDetails.put(sku, details);
	}

	/** Null for a product the stand-in does not know. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
