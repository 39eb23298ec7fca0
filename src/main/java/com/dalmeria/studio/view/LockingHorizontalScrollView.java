package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller whose first child holds pages as wide as this view.
 * When a swipe ends it locks onto the nearest page and reports the page change.
 */
public class LockingHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Receives the page shown after a change.
	 */
	public interface OnChangeListener {
		/**
		 * @param wrapper The scroller
		 * @param page    The page now shown
		 * @param move    Pages moved: positive to the right, negative to the left
		 */
		public void onChange(LockingHorizontalScrollView wrapper, Integer page, Integer move);
	}

	private OnChangeListener mListener = null;
	private int mPage = 0;

	public LockingHorizontalScrollView(Context context) {
		super(context);
	}

	public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the given page. Before the first layout the page is shown once laid out.
	 * @param page int - the page index
	 */
	public void setPosition(int page) {
		int move = page - mPage;
		mPage = page;
		scrollTo(mPage * getWidth(), 0);
		if (mListener != null) {
			mListener.onChange(this, mPage, move);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		scrollTo(mPage * getWidth(), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			// Lock onto the page that shows most, e.g. an offset of 1600 at a width of 1080 gives page 1.
			int page = Math.round((float) getScrollX() / getWidth());
			int pages = getChildCount() > 0 ? getChildAt(0).getWidth() / getWidth() : 1;
			page = Math.max(0, Math.min(page, pages - 1));
			smoothScrollTo(page * getWidth(), 0);
			if (page != mPage) {
				int move = page - mPage;
				mPage = page;
				if (mListener != null) {
					mListener.onChange(this, mPage, move);
				}
			}
			return true;
		}
		return result;
	}
}
