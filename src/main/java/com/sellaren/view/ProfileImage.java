package com.sellaren.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sellaren.profile.RoundProfileImageRecord;
import com.dalmeria.studio.data.ImageRecord;

/**
 * ImageView showing a profile picture cropped to a circle.
 */
public class ProfileImage extends ImageView {

	public ProfileImage(Context context) {
		super(context);
	}

	public ProfileImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Loads the picture at url into this view and crops it round. The picture is loaded at its own
	 * size (no resizing service) and the layout sizes the view. The drawable set is a
	 * BitmapDrawable.
	 */
	public void loadProfileImage(final Context context, String url) {
		new ImageRecord(url, null, null, false, ImageRecord.MODE_NONE).setListener(new ImageRecord.Listener() {
			@Override
			public Drawable onImageLoad(ImageView imageView, Drawable drawable) {
				return getCroppedBitmap(context, drawable);
			}
		}).showImage(this);
	}

	/**
	 * @return The drawable cut to a circle as wide as its shorter side (see
	 * RoundProfileImageRecord.cropRound)
	 */
	public static Drawable getCroppedBitmap(Context context, Drawable drawable) {
		return new BitmapDrawable(context.getResources(), RoundProfileImageRecord.cropRound(drawable));
	}
}
