package com.sellaren.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sellaren.view.ProfileImage;
import com.dalmeria.studio.data.ImageRecord;

/**
 * User picture as a square of the given size in density pixels, cropped to a circle when it is
 * shown.
 */
public class RoundProfileImageRecord extends ImageRecord {

    /**
     * @param url  URL or local path of the picture
     * @param size Width and height in density pixels, e.g. 70 for a list row
     */
    public RoundProfileImageRecord(final Context context, String url, int size) {
        super(url, size, size, true, ImageRecord.MODE_MATCH);
        setListener(new Listener() {
            @Override
            public Drawable onImageLoad(ImageView imageView, Drawable drawable) {
                // The loaded drawable is replaced by its round version.
                return ProfileImage.getCroppedBitmap(context, drawable);
            }
        });
    }

    /**
     * Crops the middle square of the drawable's bitmap and then cuts a circle out of it with
     * ImageRecord.getCroppedBitmap: a 300x200 picture keeps its middle 200x200, so the circle
     * touches all four sides. Safe off the UI thread. A null drawable, or one without a bitmap,
     * gives null.
     */
    public static Bitmap cropRound(Drawable drawable) {
        final Bitmap bitmap = drawable != null ? ImageRecord.drawableToBitmap(drawable) : null;
        if (bitmap == null) {
            return null;
        }
        final int dim = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - dim) / 2,
                (bitmap.getHeight() - dim) / 2, dim, dim);
        return ImageRecord.getCroppedBitmap(new BitmapDrawable(null, square));
    }
}
