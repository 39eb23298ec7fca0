/*
 * Previews a new profile photo and lets the user pick another from the gallery or camera, confirm,
 * or cancel. Confirming dismisses and calls onSuccess with no arguments. Both the cancel button
 * and a system cancel such as the back key call onError. The dialog stays open while the activity
 * picks a new image, and getImageView lets the caller put that image into the preview.
 */
package com.sellaren.view.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.sellaren.AppActivity;
import com.sellaren.R;

public class DialogProfilePhotoChange extends DialogMain {
    public DialogProfilePhotoChange(final AppActivity activity, final Bitmap img, final OnActionListener listener) {
        super(activity, listener);
        // Covers cancels that do not go through the cancel button, such as the back key.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mListener.onError();
            }
        });

        ImageView imageView = (ImageView) getContentView().findViewById(R.id.img);
        imageView.setImageBitmap(img);
    }

    @Override
    public int getHeaderText() {
        return R.string.Change_profile_photo;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__profile_photo_change;
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);

        contentView.findViewById(R.id.btn_choose_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss here: the dialog stays up so the newly picked image can be shown in
                // it.
                mActivity.onClick_FromGallery(v);
            }
        });
        contentView.findViewById(R.id.btn_choose_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onClick_FromCamera(v);
            }
        });
        // Replaces the base close handler on btn_ok, so confirming reports success instead of
        // running onCancel.
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onSuccess();
            }
        });
    }

    /**
     * Called by the base close handler after the cancel button dismisses the dialog.
     */
    @Override
    public void onCancel() {
        mListener.onError();
    }

    /**
     * Looks the view up again on each call instead of caching it.
     */
    public ImageView getImageView() {
        return (ImageView) getContentView().findViewById(R.id.img);
    }
}
