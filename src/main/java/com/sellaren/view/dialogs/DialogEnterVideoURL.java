/*
 * Asks for a video URL, requires it to be non-empty through the activity's field rules, and
 * reports the trimmed text to the listener.
 */
package com.sellaren.view.dialogs;

import android.view.View;
import android.widget.EditText;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.Rule;

public class DialogEnterVideoURL extends DialogMain {
    private EditText mEditVideoURL;

    public DialogEnterVideoURL(AppActivity activity, DialogMain.OnActionListener listener) {
        super(activity, listener);
    }

    @Override
    public int getHeaderText() {
        return 0;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__enter_video_url;
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        // setContentView runs from show() inside the base constructor, so the field is looked up
        // here rather than in this class's constructor.
        mEditVideoURL = (EditText) contentView.findViewById(R.id.edit_video_url);
        mActivity.prepareField(mEditVideoURL, false, new Rule(Rule.NOT_EMPTY, mActivity.getString(R.string.video_URL_empty)));
        // Replaces the base close handler on btn_ok. When validation fails nothing happens, so the
        // dialog stays open for correction.
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mActivity.validatePreparedInputFields(mEditVideoURL)) {
                    // Surrounding whitespace is trimmed before the URL is passed on, and the
                    // keyboard is hidden only after the dialog is dismissed.
                    mListener.onSuccess(mEditVideoURL.getText().toString().trim());
                    dismiss();
                    mActivity.hideKeyboard();
                }
            }
        });
    }
}
