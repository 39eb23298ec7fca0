/*
 * Draws an image view over a flag of vertical colored stripes, one per record in the loaded set,
 * each colored from its r, g and b fields. load stores the set and invalidates the view. onDraw
 * then paints the stripes before the image itself is drawn on top.
 */
package com.sellaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class FlagView extends ImageView {

	/**
	 * Null until load is called; while null the view draws as a plain image.
	 */
	private RecordSet mColors;

	public FlagView(Context context) {
		super(context);
	}

	public FlagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw((mColors != null) ? drawFlag(canvas) : canvas);
	}

	public void load(RecordSet colors) {
		mColors = colors;
		invalidate();
	}

	/**
	 * Splits the width evenly by record count. Inner edges lean, shifted 15 px right at the top
	 * and 15 px left at the bottom, while the first stripe starts at 0 and the last ends at width.
	 * Example: width 300 with three colors puts the middle stripe at about 115 to 215 on top and
	 * 85 to 185 at the bottom.
	 */
	public Canvas drawFlag(Canvas canvas) {

		int width = this.getWidth();
		int height = this.getHeight();
		int size = mColors.size();
		int move = 15;
		for (Record colorCombination : mColors) {
			int index = mColors.getIndexOf(colorCombination);
			int color = Color.rgb(colorCombination.getInt("r"), colorCombination.getInt("g"),
					colorCombination.getInt("b"));
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(12);
			Path path = new Path();
			path.moveTo(index == 0 ? 0 : (index * width / size) + move, 0);
			path.lineTo(index == 0 ? 0 : (index * width / size) - move, height);
			path.lineTo(index != size - 1 ? ((index + 1) * width / size) - move : width, height);
			path.lineTo(index != size - 1 ? ((index + 1) * width / size) + move : width, 0);
			path.lineTo(index == 0 ? 0 : (index * width / size) - move, 0);
			// A gradient from a color to itself fills the stripe with that solid color.
			paint.setShader(new LinearGradient(0, 0, 0, height, color, color, Shader.TileMode.CLAMP));
			canvas.drawPath(path, paint);
		}
		return canvas;
	}

}
