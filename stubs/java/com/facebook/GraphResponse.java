/*
 * Stand-in for the Facebook SDK's GraphResponse: what a GraphRequest answered.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject mJSONObject;

	GraphResponse(JSONObject jsonObject) {
		mJSONObject = jsonObject;
	}

	/** Null when the request had no answer (not signed in, or a path other than "me"). */
	public JSONObject getJSONObject() {
		return mJSONObject;
	}
}
