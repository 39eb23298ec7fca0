/*
 * Shows a team card and lets the user invite a friend either by email or through the Facebook
 * app-invite dialog. getData must run before onCreate: it fills in any missing team fields from
 * the stored User values and builds the listener that onCreate reuses to draw the jersey. Both
 * invite actions run a PleaseWait task that calls a Services method and then reports the returned
 * Record's result. The registration flag decides whether the Next button is shown and whether
 * leaving goes on to ProfileActivity.
 */
package com.sellaren;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.sellaren.profile.ProfileActivity;
import com.sellaren.profile.User;
import com.sellaren.view.jersey.JerseyView;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.SoftKeyboardStateListener;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.ViewHolder;

public class InviteActivity extends AppActivity {
	/**
	 * Validated by prepareField in onCreate and read when an email invite is sent.
	 */
	private EditText mEditEmail;
	private Record mTeam;
	private CustomPrepareListener mCustomPrepareListener;

	/**
	 * True when this screen is reached during sign-up; it routes Next and Back to ProfileActivity.
	 */
	private Boolean mFromRegistration = false;

	/**
	 * onCreate calls mCustomPrepareListener and reads mTeam, and only this method assigns them, so
	 * it must be called before onCreate.
	 */
	public void getData(Record team, Boolean fromRegistration) {
		this.mTeam = team;
		this.mFromRegistration = fromRegistration;
		// The stored values are copied in only when the record has no "country_city"; if that key
		// is already present, the existing name, colors and uniform type are kept.
		if (!mTeam.containsKey("country_city")) {
			mTeam.put("country_city", User.getCountryName(this) + ", " + User.getCityName(this));
			mTeam.put("name", User.getTeamName(this));
			mTeam.put("colors", User.getTeamColors(this));
			mTeam.put("uniform_type", User.getTeamUniformType(this));
		}
		// The listener is kept in a field so onCreate can apply the same jersey drawing to the
		// item view.
		prepareSimpleItem(mTeam, "name", "country_city", mCustomPrepareListener = new CustomPrepareListener() {
			@Override
			public void prepareItem(Record data) {}

			@Override
			public void eachItemView(Record record, View item) {
				// The jersey is drawn from the record's "colors" set and integer "uniform_type",
				// scaled by the shared jersey proportion dimension.
				ViewHolder holder = ViewHolder.getViewHolder(item);
				((JerseyView) holder.get(R.id.img_jersey)).setProportion(getFloat(R.dimen._jersey_proportion)).load(record.getRecordSet("colors"), record.getInt("uniform_type"));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = R.layout.zz__default_main;
		setContentView(R.string.Invite_Friends, mTeam, R.layout.invite__index);
		// Runs the jersey step directly on the R.id.item view so the team card is drawn.
		mCustomPrepareListener.eachItemView(mTeam, findViewById(R.id.item));

		mEditEmail = (EditText) findViewById(R.id.edit_friend_email);
		// The rules are checked in order: an empty field fails with the empty message before the
		// format rule applies.
		prepareField(mEditEmail, false, new Rule[] { new Rule(Rule.NOT_EMPTY, getString(R.string.Email_address__empty)), new Rule(Rule.EMAIL, getString(R.string.Email_address__bad_format)) });

		if (!mFromRegistration)
			hideView(R.id.btn_next);

		// Hides the header and the other-invite options while the soft keyboard is open, and shows
		// them again when it closes.
		setSoftKeyboardStateListener(new SoftKeyboardStateListener() {
			@Override
			public void onShow() {
				hideView(R.id.invite_other);
				hideView(R.id.club_header);
			}

			@Override
			public void onHide() {
				showView(R.id.invite_other);
				showView(R.id.club_header);
			}
		});
	}

	public void onClick_Invite_by_Email(View v) {
		if (validatePreparedInputFields()) {
			// Read into a final local so the anonymous task can use it.
			final String email = mEditEmail.getText().toString();
			new PleaseWait<Record>(this) {
				@Override
				public Record doInBackground() throws Exception {
					return Services.invite_by_email(InviteActivity.this, email);
				}

				@Override
				public void onSuccess(Record result) {
					// If the call fails, the server's own "message" text is shown instead of the
					// fixed confirmation.
					if (result.getBool("success")) {
						showToast(R.string.Invitation_sent);
					} else {
						showToast(result.get("message"));
					}
				}
			};
		}
	}

	public void onClick_Invite_by_FaceBook(View v) {
		if (checkNetworkConnection()) {
			new PleaseWait<Record>(this) {
				@Override
				public Record doInBackground() throws Exception {
					return Services.invite_link_fb(InviteActivity.this);
				}

				@Override
				public void onSuccess(Record result) {
					// Only "link" and "image" are read from the nested "data" record; if
					// AppInviteDialog.canShow() is false, nothing is shown.
					if (result.getBool("success")) {
						if (AppInviteDialog.canShow()) {
							AppInviteContent.Builder content = new AppInviteContent.Builder();
							Record data = result.getRecord("data");
							content.setApplinkUrl(data.get("link"));
							content.setPreviewImageUrl(data.get("image"));
							AppInviteDialog.show(InviteActivity.this, content.build());
						}
					} else
						showToast(R.string.network_error_occurred);
				}
			};
		}
	}

	public void onClick_Next(View v) {
		// From registration, ProfileActivity is started as the first screen; otherwise this screen
		// simply closes.
		if (mFromRegistration)
			triggerActivityAsFirst(ProfileActivity.class, mFromRegistration);
		else
			finish();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed still runs after ProfileActivity is started, so this screen closes
		// in both cases.
		if (mFromRegistration)
			triggerActivityAsFirst(ProfileActivity.class, mFromRegistration);
		super.onBackPressed();
	}
}
