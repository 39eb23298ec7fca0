/*
 * Stand-in for the in-app billing helper's Purchase: a paid product, made only while the stand-in
 * answers paid. Its original JSON holds packageName, productId, orderId, purchaseToken,
 * developerPayload, purchaseTime and purchaseState (0 = purchased); the signature is a local
 * placeholder, not a store signature.
 */
package com.sellaren.billing.helpers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {

	private final String mSku;
	private final int mPurchaseState = 0;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String packageName, String sku, String developerPayload) {
		String token = UUID.randomUUID().toString();
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", packageName);
			json.put("productId", sku);
			json.put("orderId", "LOCAL." + token.substring(0, 8));
			json.put("purchaseToken", token);
			json.put("developerPayload", developerPayload);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", mPurchaseState);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		mSku = sku;
		mOriginalJson = json.toString();
		mSignature = "local-signature-" + token;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
