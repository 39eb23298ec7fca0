/*
 * Shows a "+amount" label and plays the coin animation at a point: either centred over a given
 * view, one view height above it, or at the centre of the screen. load computes the point,
 * directly or after the next layout pass, and showOnLocation sets the RelativeLayout margins,
 * starts the animation through the host AppActivity and hides the view afterwards. The view must
 * sit in a RelativeLayout inside an AppActivity.
 */
package com.sellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.view.fonted.TextViewRCRegular;
import com.dalmeria.studio.data.ImageRecord;

/**
 * Shows a coin with the given amount, animated above the given view or in the
 * center of the screen
 */
public class CoinView extends TextViewRCRegular {

	// METHODS

	public CoinView(Context context) {

		super(context);
	}

	public CoinView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public CoinView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		
		// The coin stays hidden until load positions and animates it.
		setVisibility(INVISIBLE);
	}

	public void load(final View parent, String text, final Runnable endListener) {

		// Set text
		setText("+" + text);

		// Without a parent view, the coin is placed at the centre of the screen.
		if (parent == null) {

			int[] coords = new int[2];
			coords[0] = ImageRecord.getScreenWidth(getContext()) / 2;
			coords[1] = ImageRecord.getScreenHeight(getContext()) / 2;

			showOnLocation(coords, endListener);

		} else {

			// The listener waits for a pre-draw so that the parent's location and size are
			// measured, and removes itself so it runs only once.
			parent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {

					parent.getViewTreeObserver().removeOnPreDrawListener(this);

					// Calculate coords
					int[] coords = { 0, 0 };
					parent.getLocationInWindow(coords);

					// For example, a parent at (100, 400) that is 80 px wide and 50 px high gives
					// the point (140, 350).
					coords[0] += parent.getMeasuredWidth() / 2;
					coords[1] -= parent.getMeasuredHeight();

					showOnLocation(coords, endListener);

					return true;
				}
			});
		}
	}

	private void showOnLocation(int[] coords, final Runnable endListener) {

		// Center over location
		RelativeLayout.LayoutParams lpCoin = (RelativeLayout.LayoutParams) getLayoutParams();

		// The coin is centred horizontally on the point, and half its height is added to the top
		// margin.
		lpCoin.leftMargin = coords[0] - getMeasuredWidth() / 2;
		lpCoin.topMargin = coords[1] + getMeasuredHeight() / 2;

		setLayoutParams(lpCoin);

		setVisibility(View.GONE);

		((AppActivity) getContext()).animateIn(this, R.anim.coin).setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The coin is hidden after the animation, and only then does the optional callback
				// run.
				setVisibility(View.GONE);

				if (endListener != null) {

					endListener.run();
				}
			}
		});
	}

}
