package com.sellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose parallax view, a header row, moves at half the speed of the list while it scrolls
 * away. The rows below are drawn over it.
 */
public class ParallaxListView extends ListView {

	/**
	 * Part of the scroll the parallax view follows: 0.5 moves it at half the list's speed
	 */
	private static final float PARALLAX_FACTOR = 0.5f;

	private View mParallaxView;

	public ParallaxListView(Context context) {
		super(context);
	}

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param view A header view already added with addHeaderView
	 */
	public void setParallaxView(View view) {
		mParallaxView = view;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The list moves its rows instead of scrolling itself, and calls this (with zeros) after
		// every scroll step and layout. Only a header that is on screen has this list as parent.
		// Its top is unchanged by the translation, so callers can still read the scroll from it.
		if (mParallaxView != null && mParallaxView.getParent() == this) {
			// A header scrolled up by 100 px is pushed back down by 50 px.
			mParallaxView.setTranslationY((getPaddingTop() - mParallaxView.getTop()) * PARALLAX_FACTOR);
		}
	}
}
