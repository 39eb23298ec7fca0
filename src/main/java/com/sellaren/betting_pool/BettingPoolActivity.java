/*
 * Hosts the betting pool screen in a FragmentLayout and calls onReady once the content view is
 * set. The submit button's handler casts the hosted fragment to BettingPoolFragment and calls its
 * submit.
 */
package com.sellaren.betting_pool;

import android.os.Bundle;
import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.view.FragmentLayout;

public class BettingPoolActivity extends AppActivity {
	
	FragmentLayout mBettingLayout;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(
			R.string.Betting_Pool,
			R.layout.betting_pool__index
		);
		mBettingLayout = (FragmentLayout)findViewById(R.id.frag_betting_index);
		mBettingLayout.onReady();
	}

	public void onClick_Submit(View btn){
		((BettingPoolFragment)mBettingLayout.getFragment()).submit();
	}
}
