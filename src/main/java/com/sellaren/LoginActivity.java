/*
 * Signs the user in with email and password, or through Facebook, and sends them on to
 * HomeActivity. A Facebook sign-in first tries the server's Facebook login with the current token
 * and profile id. If that fails, the code reads the user's profile fields from the Graph API and
 * passes them to TermsActivity so sign-up can continue. Any share data given through getData is
 * forwarded to HomeActivity once and then cleared. The screen also opens a password-recovery
 * dialog and a sign-up link.
 */
package com.sellaren;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.sellaren.home.HomeActivity;
import com.sellaren.profile.User;
import com.sellaren.terms.TermsActivity;
import com.sellaren.view.dialogs.DialogMain;
import com.sellaren.view.dialogs.DialogRecoverPassword;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.SoftKeyboardStateListener;
import com.dalmeria.studio.data.Record;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends AppActivity {
	private EditText mEditEmail, mEditPassword;
	/**
	 * Set through getData before sign-in; after a successful email login, a copy is passed to
	 * HomeActivity and the field is reset to null.
	 */
	private Record mDataFromShare = null;
	
	public void getData(Record data) {
		mDataFromShare = data;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestExitConfirmation(R.string.tap_again_to_exit);
		overridePendingTransition(R.anim.fade_in, 0);
		super.onCreate(savedInstanceState);

		layout = null;
		setContentView(R.layout.login__index);

		hideKeyboard();
		View login_container = findViewById(R.id.login_container);
		// login_container fades in; the exit fade is added in finish.
		animateIn(findViewById(R.id.login_container), android.R.anim.fade_in);	
		
		mEditEmail = (EditText) login_container.findViewById(R.id.edit_email);
		mEditPassword = (EditText) login_container.findViewById(R.id.edit_password);
		// Both fields need only to be non-empty; the email format itself is not checked on this
		// screen.
		prepareField(mEditEmail, false, new Rule[] { new Rule(Rule.NOT_EMPTY, getString(R.string.Email_address__empty)) });
		prepareField(mEditPassword, false, new Rule[] { new Rule(Rule.NOT_EMPTY, getString(R.string.Password_empty)) });
		prepareOtherButtons();
		
		setSoftKeyboardStateListener(new SoftKeyboardStateListener() {
			// The view is looked up once, when the listener is created, and is hidden for as long
			// as the keyboard is open.
			final View loginOther = findViewById(R.id.login_other);
			@Override
			public void onShow() {
				loginOther.setVisibility(View.GONE);
			}

			@Override
			public void onHide() {
				loginOther.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.fade_out);
	}
	
	private void prepareOtherButtons() {
		TextView txtView = (TextView) findViewById(R.id.txt_forgot_pass);
		txtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogRecoverPassword(LoginActivity.this, new DialogMain.OnActionListener() {
					@Override
					public void onSuccess(final Object... result) {
						new PleaseWait<Record>(LoginActivity.this) {
							@Override
							public Record doInBackground() throws Exception {
								// result[0] from the dialog is turned into a string and sent as
								// the address for recovery.
								return Services.recoverPassword(LoginActivity.this, result[0].toString());
							}

							@Override
							public void onSuccess(Record result) {
								if (result.getBool("success"))
									;
								// The server's "message" text is shown as a toast.
								showToast(result.get("message"));
							}
						};
					}

					@Override
					public void onError() {
					}
				});
			}
		});

		TextView txt_sign_up = (TextView) findViewById(R.id.txt_sign_up);
		txt_sign_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerActivity(TermsActivity.class);
			}
		});

		String text = txt_sign_up.getText().toString();
		SpannableString span = new SpannableString(text);
		String mark = getString(R.string.Youre_new_here__mark);
		// The blue span runs from the first occurrence of the mark string to the end of the text.
		// For example, if the text is 20 characters and the mark starts at index 14, characters 14
		// to 19 turn blue. The mark must appear in the text, because indexOf returns -1 otherwise.
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), text.indexOf(mark), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		txt_sign_up.setText(span);
	}

	public void onClick_Sign_In(View v) {
		if (validatePreparedInputFields(mEditEmail, mEditPassword)) {
			new PleaseWait<Record>(this) {
				@Override
				public Record doInBackground() throws Exception {
					return Services.login(LoginActivity.this, mEditEmail.getText().toString(), mEditPassword.getText().toString());
				}

				@Override
				public void onSuccess(Record result) {
					if (result.getBool("success")) {
						User.login(LoginActivity.this, result.getRecord("data"));
						if (mDataFromShare != null) {
							// Passes a clone, then clears the field so the share data is forwarded
							// only once.
							triggerActivityAsFirst(HomeActivity.class, mDataFromShare.clone());
							mDataFromShare = null;
						} else {
							triggerActivityAsFirst(HomeActivity.class);
						}
						finish();
					} else {
						showToast(result.get("message"));
					}
				}
			};
		}
	}
	
	/**
	 * Created on each Facebook login click; onActivityResult passes the login activity's result to
	 * it.
	 */
	private CallbackManager callbackManager;
	public void onClick_Login_by_FaceBook(View v) {
		if (checkNetworkConnection()) {
			try {
				// Logs out any earlier Facebook session. A failure ends this click; the user may tap
				// again.
				LoginManager.getInstance().logOut();
				// Any earlier session is logged out before a new login, so the profile tracker
				// below sees a change.
				FacebookSdk.sdkInitialize(getApplicationContext());		
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends", "user_birthday"));
			// Profile changes from the login start the automatic sign-in; the tracker is kept in a
			// field so onDestroy can stop it.
			profileTracker = new ProfileTracker() {
				@Override
				protected void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile) {
					// AUTO LOGIN
					new PleaseWait<Record>(LoginActivity.this) {
						// Returns "" for any key that is missing or unreadable, so the profile
						// fields below are never null.
						private String getFromJSON(JSONObject data, String key) {
							String out = "";
							try {
								out = data.getString(key);
							} catch (Exception e) {}
							return out;
						}

						@Override
						public Record doInBackground() throws Exception {
							String token = AccessToken.getCurrentAccessToken().getToken();
							final String fb_id = currentProfile.getId();
							Record data = Services.fb_login(LoginActivity.this, token, fb_id);
							// When the server does not accept the Facebook login, a sign-up record
							// is built from the Graph "me" fields instead.
							if (!data.getBool("success")) {
								// GET NEW DATA FROM FACEBOOK
								Bundle params = new Bundle();
								params.putString("fields", "id,first_name,last_name,email,birthday");
								params.putString("access_token", token);

								GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET);
								GraphResponse response = request.executeAndWait();
								JSONObject json = response.getJSONObject();
								android.util.Log.d("", "data:\n" + json.toString());

								Record record = new Record();
								record.put("fb_id", getFromJSON(json, "id"));
								record.put("nickname", getFromJSON(json, "first_name") + " " + getFromJSON(json, "last_name"));
								String email = getFromJSON(json, "email");
								if (email.equals("")) {
									email = "f+" + record.get("fb_id") + "@facebook.com";
									record.put("fake", true);
								} else {
									record.put("fake", false);
								}
								record.put("email", email);
								// Each slash in the birthday is replaced with a dot.
								record.put("birth_date", getFromJSON(json, "birthday").replace("/", "."));
								record.put("image", "https://graph.facebook.com/" + record.get("fb_id") + "/picture?type=large");
								// This record has no "success" key, so onSuccess sends it to
								// TermsActivity.
								data = record;
							}
							return data;
						}

						@Override
						public void onSuccess(Record result) {						
							result.debug();
							// The containsKey check is there because the fallback record built
							// from the Graph data has no "success" key.
							if (result.containsKey("success") && result.getBool("success")) {
								User.login(LoginActivity.this, result.getRecord("data"));
								triggerActivityAsFirst(HomeActivity.class);
							} else
								triggerActivity(TermsActivity.class, result);
						}
					};
				}
			};
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private ProfileTracker profileTracker;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the tracker so profile changes after this screen is gone no longer start a
		// sign-in.
		if (profileTracker != null)
			profileTracker.stopTracking();
	}

	// facebook test hash key
	public void printHash() {
		// For each signing certificate, its bytes are hashed with SHA-1 and the digest is
		// Base64-encoded; each value is written to the error log and shown as a toast, and any
		// exception is only printed.
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = new String(Base64.encodeToString(md.digest(), Base64.DEFAULT));
				Log.e("KeyHash", "KeyHash: " + keyHash);
				showToast("KeyHash: " + keyHash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
