/*
 * An ImageRecord for a group image whose width and height are both set from the screen width and a
 * proportion resource. Each loaded drawable is passed through ProfileImage.getCroppedBitmap before
 * it is shown.
 */
package com.sellaren.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.RegistrationActivity;
import com.sellaren.view.ProfileImage;
import com.dalmeria.studio.data.ImageRecord;

public class GroupImage_Profile extends ImageRecord {
    public GroupImage_Profile(final AppActivity activity, String path) {
        // The same size is passed for both dimensions, so the requested image is square.
        super(path, getDimensions(activity), getDimensions(activity), false, "match");
        setListener(new Listener() {
            @Override
            public Drawable onImageLoad(ImageView imageView, Drawable dr) {
                return ProfileImage.getCroppedBitmap(activity, dr);
            }
        });
    }

    private static int getDimensions(Context context){
        // The context must be an AppActivity, because both branches cast to it. Example: a screen
        // 1080 wide with a jersey proportion of 0.3 gives (0.3 - 0.02) × 1080 = 302.4, cut to 302.
        // Inside RegistrationActivity the small group-image proportion is used instead.
        int dim = context instanceof RegistrationActivity ?
                (int) (ImageRecord.getScreenWidth(context) *
                        ((AppActivity) context).getFloat(R.dimen._group_image_proportion_small))
                :  (int) (ImageRecord.getScreenWidth(context) *
                        (((AppActivity) context).getFloat(R.dimen._jersey_proportion)-0.02));

        return dim;
    }
}
