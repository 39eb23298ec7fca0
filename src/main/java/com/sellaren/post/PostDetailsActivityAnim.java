/*
 * Opens post details with no entry animation by overriding the transition before the parent's
 * onCreate runs.
 */
package com.sellaren.post;

import android.os.Bundle;

public class PostDetailsActivityAnim extends PostDetailsActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
	}
}
