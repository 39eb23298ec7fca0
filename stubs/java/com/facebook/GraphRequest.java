/*
 * Stand-in for the Facebook SDK's GraphRequest: a Graph request for "me" (or "/me") made with the
 * current access token answers from the local identity that LoginManager's setting names: id,
 * first_name, last_name, email and birthday, limited to the comma-separated "fields" parameter
 * when one is given; empty values are left out. Nothing is sent anywhere.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.login.LoginManager;

public class GraphRequest {

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final Bundle mParameters;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mParameters = parameters;
	}

	public GraphResponse executeAndWait() {
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (mAccessToken == null || current == null || !current.getToken().equals(mAccessToken.getToken())
				|| !("me".equals(mGraphPath) || "/me".equals(mGraphPath)))
			return new GraphResponse(null);

		String fields = mParameters != null ? mParameters.getString("fields") : null;
		JSONObject json = new JSONObject();
		try {
			put(json, fields, "id", LoginManager.identityId);
			put(json, fields, "first_name", LoginManager.identityFirstName);
			put(json, fields, "last_name", LoginManager.identityLastName);
			put(json, fields, "email", LoginManager.identityEmail);
			put(json, fields, "birthday", LoginManager.identityBirthday);
		} catch (JSONException e) {
			return new GraphResponse(null);
		}
		return new GraphResponse(json);
	}

	private static void put(JSONObject json, String fields, String key, String value) throws JSONException {
		if (value != null && !value.equals("") && (fields == null || ("," + fields.replace(" ", "") + ",").contains("," + key + ",")))
			json.put(key, value);
	}
}
