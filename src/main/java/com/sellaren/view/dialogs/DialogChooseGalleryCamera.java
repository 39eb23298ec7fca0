/*
 * Two-button picker that closes itself and then hands the tap to the activity's gallery or camera
 * handler. The listener passed in is kept by the base class, but nothing in this class calls it.
 */
package com.sellaren.view.dialogs;

import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;

public class DialogChooseGalleryCamera extends DialogMain {
    public DialogChooseGalleryCamera(AppActivity activity, OnActionListener listener) {
        super(activity, listener);
    }

    @Override
    public int getHeaderText() {
        return 0;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__choose_gallery_camera;
    }

    @Override
    public void setContentView(View contentView) {
        // Base setup runs first, so the layout, sizing and default close buttons exist before
        // these handlers are attached.
        super.setContentView(contentView);

        contentView.findViewById(R.id.btn_choose_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already gone when the activity starts the
                // gallery or camera flow.
                dismiss();
                mActivity.onClick_FromGallery(v);
            }
        });
        contentView.findViewById(R.id.btn_choose_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mActivity.onClick_FromCamera(v);
            }
        });
    }
}
