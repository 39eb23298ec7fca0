/*
 * A dropdown of ordering choices: the child at index i of the ordering_dialog list stands for
 * Ordering.values()[i]. show waits for layout, aligns the dialog's right edge with the calling
 * button, refreshes the highlight and fades in the dialog together with an overlay that acts as
 * back. Tapping a choice makes it the active ordering, restyles the list and hides the dialog.
 * mAnimationActive blocks show and hide for 200 ms after each starts, and setOverlayView must be
 * called before either.
 */
package com.sellaren.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.home.Ordering;

public class DialogWallOrdering extends LinearLayout{

	/**
	 * Set while a show or hide is in progress; it is cleared 200 ms later.
	 */
	private Boolean mAnimationActive = false;
	private View mButtonCaller;
	private View mOverlayView;
	
	/**
	 * The overlay is dereferenced by show and hide, so it must be set first.
	 */
	public void setOverlayView(View v){
		mOverlayView  = v;
	}
	
	public DialogWallOrdering(Context context) {
		super(context);
	}

	public DialogWallOrdering(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	/**
	 * Calls made while the flag is set are ignored.
	 */
	public void show(final View button){
		if(!mAnimationActive){
			mAnimationActive = true;
			Ordering.getActiveOrdering(getContext());
			// The work waits for a pre-draw so that the dialog's measured width is known.
			getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					getViewTreeObserver().removeOnPreDrawListener(this);
					
					refresh();
					
					mButtonCaller = button;
					
					final int[] coords = new int[2];
					mButtonCaller.getLocationOnScreen(coords);
					
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
					// For example, a button at x 500 and 60 px wide with a dialog 200 px wide
					// gives a left margin of 360, so the right edges line up.
					lp.leftMargin = coords[0] - getMeasuredWidth() + mButtonCaller.getMeasuredWidth();
					setLayoutParams(lp);
					
					setVisibility(View.VISIBLE);
					
					startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_down));
					// After 200 ms, show and hide are accepted again.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mAnimationActive = false;
						}
					}, 200);
				
					mOverlayView.setVisibility(View.VISIBLE);
					mOverlayView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
					// Tapping the overlay goes through the activity's back handling.
					mOverlayView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							((Activity) getContext()).onBackPressed();
							
						}
					});
					
					return true;
				}
				
			});
		}
	}
	
	/**
	 * Null entries keep the existing text, and texts beyond the child count are ignored.
	 */
	public void setTexts(String... texts) {
		final ViewGroup list = (ViewGroup) findViewById(R.id.ordering_dialog);
		final int children = list.getChildCount();

		for (int i = 0; i < children && i < texts.length; i++) {
			if (texts[i] != null)
				((TextView) list.getChildAt(i)).setText(texts[i]);
		}
	}
	
	public void refresh(){
		final ViewGroup list = (ViewGroup) findViewById(R.id.ordering_dialog);
		Ordering activeOrdering = Ordering.getActiveOrdering(getContext());
		final int children = list.getChildCount();

		// A child with no matching Ordering value throws an index error; the error is caught and
		// printed, and that child keeps its old style and click.
		for (int i = 0; i < children; i++) {
			final TextView option = (TextView) list.getChildAt(i);
			
			 try {
				 	final Ordering ordering = Ordering.values()[i];
				 	
					// The active choice is shown blue with white text, and tapping it only closes
					// the dialog.
					if (activeOrdering == ordering) {
						((AppActivity)getContext()).setBackgroundColorWithPadding(option, R.color.blue);
						option.setTextColor(getResources().getColor(R.color.white));
						option.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								hide();
							}
						});
						
					} else {
						((AppActivity)getContext()).setBackgroundResourceWithPadding(option, R.drawable.btn_white_light_gray);
						option.setTextColor(getResources().getColor(R.color.txt_primary));
						option.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Another choice becomes active, the list is restyled to move the
								// highlight, and then the dialog closes.
								ordering.setAsActive(getContext());
								refresh();
								hide();
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
	}
	
	public void hide() {
		// Hiding happens only while the dialog is visible and no animation is running.
		if (getVisibility() == View.VISIBLE && !mAnimationActive) {
			mAnimationActive = true;
			
			mOverlayView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
			mOverlayView.setOnClickListener(null);
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_up));

			// Overlay taps stop at once; 200 ms later the dialog becomes invisible and the overlay
			// is removed from layout.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					setVisibility(View.INVISIBLE);
					mOverlayView.setVisibility(View.GONE);
					
					mAnimationActive = false;
				}
			}, 200);
		}
	}
}
