/*
 * Stand-in for the in-app billing helper's SkuDetails: title, description and price string of one
 * product, from the stand-in's own product list (IabHelper.PRODUCTS).
 */
package com.sellaren.billing.helpers;

public class SkuDetails {

	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	SkuDetails(String title, String description, String price) {
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
