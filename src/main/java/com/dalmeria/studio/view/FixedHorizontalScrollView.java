package com.dalmeria.studio.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.dalmeria.studio.data.ImageRecord;

/**
 * Shows pages that are each one screen wide. Touch is ignored, so only setPosition moves it.
 */
public class FixedHorizontalScrollView extends HorizontalScrollView {
	WideLinearLayout mWide 		= null;
	int mScreenWidth			= 0;

	public FixedHorizontalScrollView(Context context) {
		super(context);
	}
	
	public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The screen width is read once, at the first measure. Until then it is 0 and setPosition
		// does nothing.
		if(mScreenWidth == 0) {
			mScreenWidth = ImageRecord.getScreenWidth(this.getContext());
			if(this.getChildCount() > 0) {
				if(mWide == null) if(this.getChildAt(0) != null) if(this.getChildAt(0) instanceof WideLinearLayout) mWide = (WideLinearLayout)this.getChildAt(0);
				mWide.setScreenWidth(mScreenWidth);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Sets the view to the page specified.
	 * @access public
	 * @param page integer - the page of the view to show
	 */
	public void setPosition(int page) {
		// Needs an Activity context. Focus moves to the content root before scrolling.
		View master = ((Activity)this.getContext()).findViewById(android.R.id.content);
		master.setFocusable(true);
		master.setFocusableInTouchMode(true);
		master.requestFocus();
		setPosition(page, true);
	}
	
	/**
	 * Sets the view to the page specified.
	 * @access public
	 * @param page integer - the page of the view to show
	 * @param animated boolean - animate the transition
	 */
	public void setPosition(int page, boolean animated) {
		if(mScreenWidth > 0) {
			// Page 2 at a width of 1080 scrolls to x = 2160.
			if(animated) smoothScrollTo(mScreenWidth*page, 0);
			else scrollTo(mScreenWidth*page, 0);
		}
	}
	
	/**
	 * Appends a new view to the horizontal scroller
	 * @access public
	 * @param view View
	 */
	public void appendView(View view) {
		// The first child is cast to WideLinearLayout; views go into it, not into this view.
		if(mWide == null) if(this.getChildAt(0) != null) mWide = (WideLinearLayout)this.getChildAt(0);
		mWide.addView(view);
	}
	
	/**
	 * Inserts a new view in an existing view in specified position
	 * @access public
	 * @param position Integer
	 * @param view View
	 */
	public void setViewAt(Integer position, View view) {
		if(mWide == null) if(this.getChildAt(0) != null) mWide = (WideLinearLayout)this.getChildAt(0);
		mWide.addView(view, position);
	}

	/**
	 * Returns the scroll position of this view. Each position is the index in this set of views.
	 * @access public
	 * @uses computeHorizontalScrollOffset
	 * @return int the index in this view set
	 */
	public int getPosition() {
		// Rounds to the nearest page: an offset of 1600 at a width of 1080 gives 1.48, so page 1.
		return Math.round((float) this.computeHorizontalScrollOffset() / this.mScreenWidth);
	}
	
	/**
	 * Returning false here and in onTouchEvent means swipes never scroll this view.
	 */
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
