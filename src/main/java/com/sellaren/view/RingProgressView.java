/*
 * An image view that paints a progress ring into a bitmap sized by its layout params and shows
 * that bitmap. On attach it shows the full ring in the light colour. loadProgress then animates
 * over one second, redrawing the ring on every frame with a green arc that grows clockwise from
 * the top to progress/max of the circle. The layout width and height must be fixed positive pixel
 * sizes, because Bitmap.createBitmap rejects zero or negative ones.
 */
package com.sellaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.sellaren.R;

public class RingProgressView extends ImageView {

	private Bitmap mMainBitmap;
	private int mColor, mColorDefault;
	private int mDuration = 1000;
	
	public RingProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RingProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.setImageBitmap(drawInitial());
	}

	public void loadProgress(final int progress, final int max) {
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				mColor = getResources().getColor(R.color.bg_green);
				// At time t the arc covers (progress × t / max) of the circle: for 30 of 60 it
				// ends at 0.5, which is 180 degrees.
				setImageBitmap(drawRing(progress * interpolatedTime / max));
			}
		};
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(mDuration);
		startAnimation(anim);
	}

	private Bitmap drawInitial() {
		mColorDefault = getResources().getColor(R.color.bg_green_light);
		// No progress yet: the arc over the whole ring takes the light colour too.
		mColor = mColorDefault;
		// A sweep of 360 degrees or more draws the whole oval, so the initial ring is complete.
		return drawRing(100);
	}

	private Bitmap drawRing(float progress) {
		// 10 dp in pixels: at density 2 the stroke is 20 px.
		float strokeWidth = 10 * getResources().getDisplayMetrics().density;
		int width = getLayoutParams().width;
		int height = getLayoutParams().height;

		mMainBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mMainBitmap);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(mColorDefault);
		canvas.drawCircle(width / 2, height / 2, width / 2, paint);
		// With SRC_IN the white disc only paints where the coloured disc already is. Because its
		// radius is half a stroke smaller, it leaves an outer band of the default colour half a
		// stroke wide.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setColor(getResources().getColor(R.color.white));
		canvas.drawCircle(width / 2, height / 2, (width / 2) - (strokeWidth / 2), paint);
		canvas.drawBitmap(mMainBitmap, rect, rect, paint);

		Paint paintStroke = new Paint();
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(strokeWidth);
		paintStroke.setAntiAlias(true);
		// The stroke is centred on the bitmap edge, so half of it falls outside; SRC_IN keeps only
		// the part over the existing band.
		paintStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paintStroke.setColor(mColor);

		Canvas canvas2 = new Canvas(mMainBitmap);
		RectF oval = new RectF(0, 0, width, height);
		// 270 degrees is twelve o'clock and the sweep runs clockwise: a fraction of 0.25 gives a
		// 90-degree arc from the top to the right.
		canvas2.drawArc(oval, 270, (360 * progress), false, paintStroke);
		return mMainBitmap;

	}
}
