/*
 * Plays the terms screen as a sliding float: it enters with the up animation, hides the agree
 * button and leaves with the down animation.
 */
package com.sellaren.terms;

import android.os.Bundle;

import com.sellaren.R;

public class TermsActivityFloat extends TermsActivity {

	// METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The transition is set before the inherited setup so that the up animation applies to
		// this activity's entrance.
		overridePendingTransition(R.anim.up, 0);
		super.onCreate(savedInstanceState);
		hideKeyboard();
		hideView(R.id.btn_agree);
	}

	@Override
	public void finish() {

		// The exit animation is set after the inherited finish, which is where Android picks up
		// the pending transition.
		super.finish();
		overridePendingTransition(0, R.anim.down);
	}

}
