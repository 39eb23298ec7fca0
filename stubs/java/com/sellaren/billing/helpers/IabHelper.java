/*
 * Stand-in for the in-app billing helper the app talks to for its paid packages: a billing service
 * stand-in that answers unpaid and charges nothing. Setup succeeds at once. An inventory query
 * holds no purchases and, when details are asked for, the details of the asked products found in
 * PRODUCTS below. A purchase flow opens no screen and ends as cancelled by the user (response
 * -1005), which the app passes over silently.
 * Only tests may make it answer paid, through the package-private switch `paid` (set it from a
 * test in this package or reflectively; app code must never set it): a purchase flow then ends
 * with a Purchase of the product and consume() succeeds.
 */
package com.sellaren.billing.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class IabHelper {

	/** Test-facing switch: true makes purchase flows end paid and consume() succeed. */
	static boolean paid = false;

	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELLED = -1005;

	/** The stand-in's own product list: product id, title, description, price. */
	private static final String[][] PRODUCTS = {
		{ "com.sellaren.activity.20", "20 activities", "Adds 20 activities to your account.", "$0.99" },
		{ "com.sellaren.activity.20.bettingdouble", "20 activities + double pool points", "Adds 20 activities and doubles the points of your betting pool bets.", "$1.99" },
		{ "com.sellaren.activity.50.bettingdouble", "50 activities + double pool points", "Adds 50 activities and doubles the points of your betting pool bets.", "$2.99" },
		{ "com.sellaren.activity.50.bettingfive", "50 activities + five times pool points", "Adds 50 activities and multiplies the points of your betting pool bets by five.", "$3.99" },
		{ "com.sellaren.20k10kpoints", "20K + 10K points", "Adds 20,000 points and 10,000 bonus points to your account.", "$4.99" },
	};

	private boolean mDebugLog = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Setup");
		listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
	}

	/** The listener is called on the main thread after this returns. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				for (String[] product : PRODUCTS) {
					if (product[0].equals(sku))
						inventory.addSkuDetails(sku, new SkuDetails(product[1], product[2], product[3]));
				}
			}
		}
		logDebug("Inventory query for " + moreSkus);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase flow for " + sku + (paid ? ": paid" : ": unpaid"));
		if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELLED, "User cancelled."), null);
			return;
		}
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success."), new Purchase(activity.getPackageName(), sku, extraData));
	}

	/** The purchase flow opens no screen, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consume(Purchase purchase) throws IabException {
		if (!paid)
			throw new IabException("Item not owned: " + purchase.getSku());
		logDebug("Consumed " + purchase.getSku());
	}

	public void dispose() {
		logDebug("Disposed");
	}

	public static String getResponseDesc(int code) {
		switch (code) {
			case RESPONSE_OK:
				return "OK";
			case RESPONSE_USER_CANCELLED:
				return "User cancelled";
			default:
				return "Unknown response " + code;
		}
	}

	private void logDebug(String message) {
		if (mDebugLog)
			Log.d("IabHelper", message);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
}
