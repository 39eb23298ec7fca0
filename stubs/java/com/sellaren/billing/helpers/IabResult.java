/*
 * Stand-in for the in-app billing helper's IabResult: a response code (0 = success) and a message.
 */
package com.sellaren.billing.helpers;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return mMessage + " (response " + mResponse + ": " + IabHelper.getResponseDesc(mResponse) + ")";
	}
}
