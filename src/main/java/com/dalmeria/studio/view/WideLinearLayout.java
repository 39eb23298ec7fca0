package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Content of FixedHorizontalScrollView: once setScreenWidth is called, every child
 * is made one screen wide, so each child is a page.
 */
public class WideLinearLayout extends LinearLayout {
	int mScreenWidth = 0;

	public WideLinearLayout(Context context) {
		super(context);
	}

	public WideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the width given to every child.
	 * @param width int - the screen width in pixels
	 */
	public void setScreenWidth(int width) {
		mScreenWidth = width;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children added later get the width at their first measure.
		if (mScreenWidth > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).getLayoutParams().width = mScreenWidth;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
