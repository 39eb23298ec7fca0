/*
 * Offers two ways to log out, this session only or all sessions. Either button closes the dialog
 * and passes the matching LOGOUT value as the listener's only argument.
 */
package com.sellaren.view.dialogs;

import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;

public class DialogLogout extends DialogMain {
    public DialogLogout(AppActivity activity, OnActionListener listener) {
        super(activity, listener);
    }

    @Override
    public int getHeaderText() {
        return 0;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__logout;
    }

    @Override
    public void setContentView(View contentView) {
        // Base setup first, so these handlers are added after the layout, sizing and default close
        // buttons are in place.
        super.setContentView(contentView);

        contentView.findViewById(R.id.btn_logout_this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Dismissing before reporting means the dialog is closed before the listener
                // starts logging out.
                mListener.onSuccess(LOGOUT.FROM_THIS);
            }
        });
        contentView.findViewById(R.id.btn_logout_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onSuccess(LOGOUT.FROM_ALL);
            }
        });
    }

    /**
     * Tells the listener which of the two buttons was tapped.
     */
    public enum LOGOUT{FROM_ALL, FROM_THIS}
}
