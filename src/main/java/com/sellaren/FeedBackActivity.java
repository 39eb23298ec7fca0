package com.sellaren;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sellaren.profile.User;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;

public class FeedBackActivity extends AppActivity {

    /**
     * Variables for the setting views.
     */
    EditText mEditMessage;


    /**
     * Initializes and sets the views onto the screen for the specified activity.
     *
     * @param savedInstanceState
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate. It pairs with the down animation in
        // finish().
        overridePendingTransition(R.anim.up, 0);
        super.onCreate(savedInstanceState);

        // Replaces the container layout; it is assigned ahead of setContentView below.
        layout = R.layout.zz__default_main;

        setContentView(R.string.FeedBack, User.getUserRecord(this), R.layout.feedback__index);
        hideKeyboard();

        mEditMessage = (EditText) findViewById(R.id.edit_message);

        // The field is validated by a single rule that carries the FeedBack_message_empty text.
        prepareField(mEditMessage, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.FeedBack_message_empty))});
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so closing slides down.
        overridePendingTransition(0, R.anim.down);
    }

    /**
     * On click handler for the Submit button in the feedback layout.
     *
     * @param btn
     */
    public void onClick_Submit(View btn) {

        // Stops before any network call when validation fails.
        if (validatePreparedInputFields() == false) {
            return;
        }

        new PleaseWait<Record>(this) {
            @Override
            public Record doInBackground() throws Exception {
                return Services.feedback(FeedBackActivity.this, mEditMessage.getText().toString());
            }

            /**
             * Shows the result message and finish the activity on success.
             *
             * @param response The response record.
             */
            @Override
            public void onSuccess(Record response) {

                FeedBackActivity.this.showToast(response.get("message"));

                // On failure the screen stays open so the message can be resent; the toast appears
                // either way.
                if (response.getBool("success"))
                    FeedBackActivity.this.finish();
            }
        };

    }

}
