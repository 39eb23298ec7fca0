/*
 * An image view that loads a remote image through ImageRecord at full screen width, with a
 * preloader shown until it arrives. In the grid case it also resizes itself to the height of the
 * cell two levels up, keeping the image's proportion. It keeps the ImageRecord so the cached file
 * path can be read after loading.
 */
package com.sellaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;

public class PostImageView extends ImageView {

	private Runnable mAnimationListener = null;
	private ImageRecord profileImageRecord;

    public PostImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }
    
    public PostImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

	/**
	 * Chainable shortcut for the non-grid case.
	 */
	public PostImageView loadImage(final String imgUrl){
		loadImage(imgUrl, false);
		return this;
	}

	public void loadImage(final String imgUrl, final Boolean isFour){
		final int widthOfScreen = ImageRecord.getScreenWidth(getContext());
		// Height is the configured flag proportion times the screen width.
		int heightOfImage = (int) ((((AppActivity)getContext()).getFloat(R.dimen._flag_proportion)) * widthOfScreen);
		profileImageRecord = new ImageRecord(imgUrl, widthOfScreen, heightOfImage, false, "match");
		profileImageRecord.setPreloader(R.drawable.preloader).showImage(PostImageView.this);

		if(isFour){
			View rlImageParent = (View)getParent().getParent();
			ViewGroup.LayoutParams lpImageParent = rlImageParent.getLayoutParams();
			int cellHeight = lpImageParent.height;

			final int imgWidth = widthOfScreen;
			int imgHeight = (int) ((((AppActivity)getContext()).getFloat(R.dimen._flag_proportion)) * widthOfScreen);
			// Scales the width to the cell height at the same proportion: for a 1080 px screen and
			// proportion 0.5, the image is 540 px tall, and a 300 px cell gives 300 × 1080 / 540 =
			// 600 px wide.
			int newImgWidth = (cellHeight * imgWidth) / imgHeight; 
			int newImgHeight = cellHeight;

			ViewGroup.LayoutParams lpImage = PostImageView.this.getLayoutParams(); 
			lpImage.width = newImgWidth;
			lpImage.height = newImgHeight;
			PostImageView.this.setLayoutParams(lpImage);
		}

	}

	/**
	 * Returns a new bitmap stretched independently on each axis: 200×100 to 100×100 scales x by
	 * 0.5 and y by 1.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

		int width = bm.getWidth();
		int height = bm.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

		return resizedBitmap;

	}
	
	public void setAnimationListener(Runnable animationListener){
		this.mAnimationListener = animationListener;
	}

	/**
	 * Only valid after loadImage has created the record.
	 */
	public String getImageLocalPath() {
		return profileImageRecord.getCacheStorage(getContext()).getAbsolutePath();
	}

}
