/*
 * Implements an on/off switch whose thumb the user can drag along a track or toggle by tapping,
 * with a clickable label beside it. The constructor reads the styled attributes and decodes the on
 * and off bitmaps. The first attach measures the thumb, builds the views and installs a touch
 * listener. Dragging moves the thumb's left margin while colorThumb cross-fades the two bitmaps by
 * position. A release or a setActive call hands off to animateToPlace, which slides the thumb to
 * an end and reports the state to the listener, and setActive only records the state until the
 * views exist.
 */
package com.sellaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellaren.R;

/**
 * All child views are built in code on the first attach. A track container holds a background
 * and a draggable thumb, and a text label sits beside it.
 */
public class DalmeriaSwitch extends RelativeLayout {

	public static final int GRAVITY_LEFT = 0;
	public static final int GRAVITY_RIGHT = 1;
	public static final int GRAVITY_TOP = 2;
	public static final int GRAVITY_BOTTOM = 3;
	private static final int TEXT_VIEW_ID = 34871;
	private static final int BUTTON_CONTAINER_ID = 34872;
	private static final int SWITCH_POSITION_BEFORE_ANIMATION = 0;
	/**
	 * Animation length in milliseconds, and also the delay after which anim is cleared.
	 */
	private static final int SWITCH_POSITION_DURATION = 200;

	/**
	 * Non-null while a slide animation is in flight; the touch listener checks it so it does not
	 * start a second snap.
	 */
	private Animation anim;
	private RelativeLayout mButtonContainer;

	private OnSwitchChangeListener mOnSwitchChangeListener;

	private ImageView mThumb;
	private ImageView mBackground;

	/**
	 * Decoded once in the constructor; colorThumb blends them and sizes its output to mImageOn.
	 */
	private Bitmap mImageOn;
	private Bitmap mImageOff;

	private TextView mTextView;

	/**
	 * Desired state; before the first attach it only decides the starting image and margin.
	 */
	private Boolean mActive = false;
	private RelativeLayout.LayoutParams mLPThumb;
	private RelativeLayout.LayoutParams mLPButtonContainer;
	private RelativeLayout.LayoutParams mLPText;

	/**
	 * Track geometry in pixels, set in onAttachedToWindow from the on bitmap's width: the track is
	 * 2.5 thumbs wide, and the thumb's left margin runs from 0 (off) to mMaxMargin (on).
	 */
	private int mMaxWidth = 0;
	private int mMaxMargin;
	private int mThumbWidth = 0;
	private Typeface mTextTypeface;

	private String mText;
	private int mTextColor;
	private float mTextSize;

	private int mGravityText;
	private int mGravityButton;

	private int mResBackground;
	private int mResOn;
	private int mResOff;

	public DalmeriaSwitch(Context context) {
		this(context, null);
	}

	public DalmeriaSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DalmeriaSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by position in R.styleable.DalmeriaSwitch. The order is: 0 button
		// gravity, 1 text gravity, 2 on image, 3 off image, 4 background, 5 text, 6 text color, 7
		// text size.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DalmeriaSwitch, 0, 0);
		try {
			mText = typedArray.getString(R.styleable.DalmeriaSwitch_switchText);
			mTextColor = typedArray.getColor(R.styleable.DalmeriaSwitch_switchTextColor, context.getResources().getColor(
					R.color.bg_app));
			// A missing size gives -1 divided by density, a negative value that the mTextSize > 0
			// check in getTextView skips; otherwise pixels over density gives the unit value
			// setTextSize takes, e.g. 48 px at density 3 gives 16.
			mTextSize = typedArray.getDimensionPixelSize(R.styleable.DalmeriaSwitch_switchTextSize, -1)
					/ getResources().getDisplayMetrics().density;
			mGravityText = typedArray.getInt(R.styleable.DalmeriaSwitch_textGravity, GRAVITY_RIGHT);
			mGravityButton = typedArray.getInt(R.styleable.DalmeriaSwitch_buttonGravity, GRAVITY_LEFT);
			mResBackground = typedArray.getResourceId(R.styleable.DalmeriaSwitch_switchBackground,
					R.drawable.empty);
			mResOn = typedArray.getResourceId(R.styleable.DalmeriaSwitch_imageOn, R.drawable.empty);
			mImageOn = BitmapFactory.decodeResource(getResources(), mResOn);
			mResOff = typedArray.getResourceId(R.styleable.DalmeriaSwitch_imageOff,
					R.drawable.empty);
			mImageOff = BitmapFactory.decodeResource(getResources(), mResOff);
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * Builds the label on each call and stores it in mTextView; a tap on it toggles the switch. It
	 * must run before applyGravity, which adds position rules to mLPText.
	 */
	private TextView getTextView() {
		mTextView = creareTextView();
		mLPText = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mLPText.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		mTextView.setId(TEXT_VIEW_ID);
		mTextView.setText(mText);
		mTextView.setTextColor(mTextColor);
		if (mTextSize > 0) {
			mTextView.setTextSize(mTextSize);
		}
		if (mTextTypeface != null) {
			mTextView.setTypeface(mTextTypeface);
		}
		mTextView.setGravity(getCustomGravity(mGravityText));
		mTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setActive(!mActive);
			}
		});
		return mTextView;
	}

	public TextView getViewText() {
		return mTextView;
	}

	/**
	 * Maps the switch's own gravity codes to android Gravity flags; any unknown code falls back to
	 * Gravity.LEFT.
	 */
	private int getCustomGravity(int customGravity) {
		switch (customGravity) {
		case GRAVITY_LEFT:
			return Gravity.LEFT;
		case GRAVITY_RIGHT:
			return Gravity.RIGHT;
		case GRAVITY_TOP:
			return Gravity.TOP;
		case GRAVITY_BOTTOM:
			return Gravity.BOTTOM;
		}
		return Gravity.LEFT;
	}

	public TextView creareTextView() {
		return new TextView(getContext());
	}

	/**
	 * The container's params are kept in mLPButtonContainer but not set here; applyGravity adds
	 * the side rule and then applies them, so it must run after this.
	 */
	private void createButtonContainer() {
		mButtonContainer = new RelativeLayout(getContext());
		mButtonContainer.setId(BUTTON_CONTAINER_ID);
		mLPButtonContainer = new RelativeLayout.LayoutParams(mMaxWidth, LayoutParams.WRAP_CONTENT);
		mLPButtonContainer.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		addView(mButtonContainer);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A re-attach keeps the track and label built on the first attach.
		if (mButtonContainer != null) {
			return;
		}

		// Example: an 80 px on bitmap gives a 200 px track and a thumb margin range of 0 to 120.
		mThumbWidth = new BitmapDrawable(getResources(), mImageOn).getIntrinsicWidth();
		mMaxWidth = (int) (mThumbWidth * 2.5);
		mMaxMargin = mMaxWidth - mThumbWidth;

		createButtonContainer();

		addView(getTextView());
		mBackground = new ImageView(getContext());
		// The background is 20 px narrower than the track and centered in it, so with the example
		// above it is 180 px wide.
		RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams(mMaxWidth - 20, LayoutParams.WRAP_CONTENT);
		lpBack.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		mBackground.setBackgroundResource(mResBackground);
		mBackground.setLayoutParams(lpBack);
		mButtonContainer.addView(mBackground);

		mThumb = new ImageView(getContext());
		mLPThumb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLPThumb.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		// The starting image and margin reflect any state passed to setActive before attach.
		mThumb.setImageResource(mActive ? mResOn : mResOff);
		mLPThumb.leftMargin = mActive ? mMaxMargin : 0;
		mThumb.setLayoutParams(mLPThumb);
		mButtonContainer.addView(mThumb);

		// Re-reads the params from the thumb so the touch listener and animations change the
		// object the thumb holds.
		mLPThumb = (RelativeLayout.LayoutParams) mThumb.getLayoutParams();

		applyGravity();

		// Registered on the switch itself; getX converts each touch x into the container's
		// coordinates by subtracting the container's left edge.
		setOnTouchListener(new OnTouchListener() {

			int marginStart;

			float down = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// On release the thumb's travel since ACTION_DOWN decides the outcome. Under 25 px
				// counts as a tap and toggles, and more than half a thumb width also toggles.
				// Anything in between falls through to default, which snaps to the nearer end.
				// With an 80 px thumb, 30 px of travel snaps and 50 px toggles.
				case MotionEvent.ACTION_UP:
					float distance = Math.abs(marginStart - mLPThumb.leftMargin);
					Log.d("", "distance: " + distance + " ,mThumbWidth: " + mThumbWidth / 2);
					if (distance < 25) {
						setActive(!mActive);
						break;
					} else if (distance > mThumbWidth / 2) {
						setActive(!mActive);
						break;
					}
				// Reached by fall-through and by other actions such as cancel; it skips the snap
				// while an animation is still running, and it returns before setLayoutParams
				// because the animation drives the margin.
				default:
					if (anim != null) {
						return true;
					}
					animateToPlace(null);
					return true;
				case MotionEvent.ACTION_DOWN:
					down = getX(event);
					marginStart = mLPThumb.leftMargin;
					break;
				case MotionEvent.ACTION_MOVE:
					// The thumb's left edge follows the finger, clamped to the range 0 to
					// mMaxMargin, and its image is blended to match.
					if (getX(event) >= 0 && getX(event) <= mMaxMargin) {
						mLPThumb.leftMargin = (int) getX(event);
					} else if (getX(event) < 0) {
						mLPThumb.leftMargin = 0;
					} else if (getX(event) > mMaxMargin) {
						mLPThumb.leftMargin = mMaxMargin;
					}
					colorThumb();
					break;
				}
				// Applies the margin changed by a move, or re-applies the unchanged one after a
				// down or a toggle.
				mThumb.setLayoutParams(mLPThumb);
				return true;
			}

			private float getX(MotionEvent event) {
				return event.getX() - mButtonContainer.getLeft();
			}
		});

		// mLPThumb is now set, so this slides the thumb to the current state and fires the
		// listener once it lands.
		setActive(mActive);

	}

	/**
	 * Positions the track and label by mGravityButton. Left or right puts the container on that
	 * side, with the label filling the rest. Top and bottom only right-align the label and add no
	 * rule to the container, and any other code adds no rules.
	 */
	private void applyGravity() {
		// apply gravity of button on switch
		switch (mGravityButton) {
		case GRAVITY_LEFT:
			mLPButtonContainer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			mLPText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mLPText.addRule(RelativeLayout.RIGHT_OF, mButtonContainer.getId());
			break;
		case GRAVITY_RIGHT:
			mLPButtonContainer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mLPText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			mLPText.addRule(RelativeLayout.LEFT_OF, mButtonContainer.getId());
			break;
		case GRAVITY_BOTTOM:
			mLPText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		case GRAVITY_TOP:
			mLPText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		}
		mTextView.setLayoutParams(mLPText);
		mButtonContainer.setLayoutParams(mLPButtonContainer);
	}

	/**
	 * null snaps to whichever end is nearer, judged against the midpoint of the thumb's track. true
	 * slides to mMaxMargin and false slides to 0. The listener fires on every frame that lands on
	 * an end, so it can fire more than once per animation.
	 */
	private void animateToPlace(final Boolean active) {
		// The start margin is fixed when the animation is built, so every frame interpolates from
		// it. Example with mMaxMargin 120 and null: a thumb at 50 (below 60) slides to 0, and one
		// at 70 slides to 120.
		final int marginLeft = mLPThumb.leftMargin;
		anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				if (active != null) {
					if (!active) {
						mLPThumb.leftMargin = (int) (marginLeft - (marginLeft * interpolatedTime));
					} else {
						mLPThumb.leftMargin = (int) (marginLeft + ((mMaxMargin - marginLeft) * interpolatedTime));
					}
				} else {
					if (marginLeft < mMaxMargin / 2) {
						mLPThumb.leftMargin = (int) (marginLeft * (1 - interpolatedTime));
					} else {
						mLPThumb.leftMargin = (int) (marginLeft + ((mMaxMargin - marginLeft) * interpolatedTime));
					}
				}
				mThumb.setLayoutParams(mLPThumb);
				if (mLPThumb.leftMargin == 0) {
					mThumb.setImageResource(mResOff);
					if (mOnSwitchChangeListener != null) {
						mOnSwitchChangeListener.onChange(false);
					}
				} else if (mLPThumb.leftMargin == mMaxMargin) {
					mThumb.setImageResource(mResOn);
					if (mOnSwitchChangeListener != null) {
						mOnSwitchChangeListener.onChange(true);
					}
				} else {
					colorThumb();
				}
			}
		};
		// Decelerate makes the slide fast at first and slow near the end.
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(SWITCH_POSITION_DURATION);
		mThumb.startAnimation(anim);

		// Clears anim after the nominal duration so the touch listener may snap again; this timer
		// runs separately from the animation itself.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				anim = null;
			}
		}, SWITCH_POSITION_DURATION);

	}

	/**
	 * Cross-fades the two bitmaps by thumb position into a new bitmap the size of mImageOn.
	 * Example with mMaxMargin 120 and margin 60: on is drawn at alpha 127 and off at 128.
	 */
	private void colorThumb() {
		Bitmap mainImage = Bitmap.createBitmap(mImageOn.getWidth(), mImageOn.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mainImage);
		Paint paintOn = new Paint();
		paintOn.setAlpha(mLPThumb.leftMargin * 255 / mMaxMargin);
		Paint paintOff = new Paint();
		paintOff.setAlpha(255 - mLPThumb.leftMargin * 255 / mMaxMargin);
		canvas.drawBitmap(mImageOn, 0, 0, paintOn);
		canvas.drawBitmap(mImageOff, 0, 0, paintOff);
		mThumb.setImageBitmap(mainImage);
	}

	/**
	 * Before the first attach mLPThumb is null, so only the state is stored; afterwards it also
	 * animates the thumb, which fires the listener.
	 */
	public void setActive(boolean active) {
		if (mLPThumb != null) {
			mActive = active;
			animateToPlace(mActive);
		} else {
			mActive = active;
		}
	}

	/**
	 * Only read when the label is built on the first attach, so it must be set before then.
	 */
	public void setTextTypeface(Typeface textTypeface) {
		this.mTextTypeface = textTypeface;
	}

	public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
		this.mOnSwitchChangeListener = listener;
	}

	public Boolean isActive() {
		return mActive;
	}

	public interface OnSwitchChangeListener {
		public void onChange(boolean active);
	}

}
