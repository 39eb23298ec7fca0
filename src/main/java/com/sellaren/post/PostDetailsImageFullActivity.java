/*
 * Shows one image full screen from the URL, width and height given to getData, fading the image in
 * and the progress view out when it loads.
 */
package com.sellaren.post;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;

public class PostDetailsImageFullActivity extends AppActivity{

	private Integer mHeight;
	private Integer mWidth;
	private String mUrl;
	private View mPreloaderProgress;

public void getData(String pUrl, Integer pWidth, Integer pHeight) {
	mUrl=pUrl;
	mWidth=pWidth;
	mHeight = pHeight;
	
}

@Override
public void onCreate(Bundle savedInstanceState) {
	overridePendingTransition(0, 0);
	super.onCreate(savedInstanceState);
	layout=null;
	setContentView(R.layout.post__details_full_image);
	mPreloaderProgress = findViewById(R.id.preloader_progress);
	ImageView l_Image = (ImageView) findViewById(R.id.image);
	new ImageRecord(mUrl, mWidth, mHeight, false, ImageRecord.MODE_MATCH).setListener(new ImageRecord.Listener() {
		
		@Override
		public Drawable onImageLoad(ImageView pTargetView, Drawable pDrawable) {
			animateIn(pTargetView, R.anim.fade_in);
			animateOut(mPreloaderProgress, R.anim.fade_out);
			return pDrawable;
		}
	}).showImage(l_Image);
	l_Image.setScaleType(ImageView.ScaleType.FIT_CENTER);
}
@Override
public void finish() {
	super.finish();
	// Entry has no animation (set at the start of onCreate); exit fades out.
	overridePendingTransition(0, R.anim.fade_out);
}
}
