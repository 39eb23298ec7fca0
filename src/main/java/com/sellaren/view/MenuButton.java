package com.sellaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The header's menu button, drawn as three white bars. MenuView passes it the drawer's slide
 * offset, and the bars turn into a cross as the drawer opens and back as it closes.
 */
public class MenuButton extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 0 menu (drawer closed) to 1 cross (drawer open)
	 */
	private float mOffset = 0;

	public MenuButton(Context context) {
		super(context);
		init();
	}

	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MenuButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * @param slideOffset The drawer's slide offset, 0 closed to 1 open
	 */
	public void toggle(float slideOffset) {
		mOffset = slideOffset;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content gives a 48 dp square
		final int size = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float width = getWidth() - getPaddingLeft() - getPaddingRight();
		final float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The bars take half of the shorter side, centred in the content area.
		final float size = Math.min(width, height) / 2;
		final float cx = getPaddingLeft() + width / 2;
		final float cy = getPaddingTop() + height / 2;
		mPaint.setStrokeWidth(size / 8);

		// The middle bar fades out while the outer bars meet in the centre and turn by 45 degrees.
		mPaint.setAlpha((int) (255 * (1 - mOffset)));
		drawBar(canvas, cx, cy, size / 2, 0);
		mPaint.setAlpha(255);
		final float gap = size / 3 * (1 - mOffset);
		drawBar(canvas, cx, cy - gap, size / 2, 45 * mOffset);
		drawBar(canvas, cx, cy + gap, size / 2, -45 * mOffset);
	}

	private void drawBar(Canvas canvas, float cx, float cy, float halfLength, float degrees) {
		canvas.save();
		canvas.rotate(degrees, cx, cy);
		canvas.drawLine(cx - halfLength, cy, cx + halfLength, cy, mPaint);
		canvas.restore();
	}
}
