/*
 * Lists invitations in a dialog headed by the invited-by-friends string and reports the tapped
 * invitation record to the listener.
 */
package com.sellaren.view.dialogs;

import android.view.View;
import android.widget.ListView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class DialogInvitations extends DialogMain {

    public DialogInvitations(final AppActivity activity, final RecordSet invitations, final DialogMain.OnActionListener listener) {
        super(activity, listener);
        final ListView list = ((ListView) getContentView().findViewById(R.id.list));
        // The adapter is not kept in a field; it is built around the list view with
        // dialog__invite_item rows.
        new RecordSetAdapter(mActivity, invitations, R.layout.dialog__invite_item, list) {

            @Override
            public void onClick(Record vo, Integer position, View view, View click) {
                // This does not dismiss, so the dialog stays open after a tap until the caller
                // closes it.
                mListener.onSuccess(vo);
            }
        };
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__invite;
    }

    @Override
    public int getHeaderText() {
        return R.string.INVITED_BY_FRIENDS;
    }
}
