/*
 * Asks for an email address for password recovery. It validates the address as non-empty and
 * well-formed through the activity's field rules, then reports the trimmed address to the
 * listener.
 */
package com.sellaren.view.dialogs;

import android.view.View;
import android.widget.EditText;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.Rule;

public class DialogRecoverPassword extends DialogMain {
    private EditText mEditEmail;

    public DialogRecoverPassword(AppActivity activity, OnActionListener listener) {
        super(activity, listener);
    }

    @Override
    public int getHeaderText() {
        return R.string.Recover_password;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__enter_email;
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);

        // Looked up here because setContentView runs during show() in the base constructor, before
        // this class's constructor body.
        mEditEmail = (EditText) contentView.findViewById(R.id.edit_email);
        // Both rules are attached to the one field, each with its own error message.
        mActivity.prepareField(mEditEmail, false,
                new Rule(Rule.NOT_EMPTY, mActivity.getString(R.string.Email_address__empty)),
                new Rule(Rule.EMAIL, mActivity.getString(R.string.Email_address__bad_format)));

        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails, the dialog stays open. On success the trimmed address is
                // passed on, the dialog closes and the keyboard is hidden.
                if (mActivity.validatePreparedInputFields(mEditEmail)) {
                    mListener.onSuccess(mEditEmail.getText().toString().trim());
                    dismiss();
                    mActivity.hideKeyboard();
                }
            }
        });
    }
}
