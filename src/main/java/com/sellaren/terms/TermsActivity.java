package com.sellaren.terms;

import android.os.Bundle;
import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.RegistrationActivity;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

public class TermsActivity extends AppActivity {

	// INITIALIZERS
	private Record mUserData;

	/**
	 * This methods receives the object with the user data that will be passed
	 * to the registration activity
	 */
	public void getData(Record record) {

		mUserData = record;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The base layout is assigned before setContentView, which is given the terms title, the
		// terms from Services and the terms content layout.
		layout = R.layout.zz__default_main;
		setContentView(R.string.Terms_and_Conditions, Services.getTerms(this), R.layout.terms__index);
	}

	public void onClick_I_Agree(View btn) {

		// With no user data, registration starts without it. Either way this screen finishes, so
		// Back does not return to the terms.
		if (mUserData != null) {
			triggerActivity(RegistrationActivity.class, mUserData);
		} else
			triggerActivity(RegistrationActivity.class);

		finish();
	}

}
