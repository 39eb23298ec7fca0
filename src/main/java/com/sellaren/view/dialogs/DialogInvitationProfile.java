/*
 * Shows the inviting user's profile from an invitation record, with an accept button that closes
 * the dialog and reports the invitation. UserFragment's static helpers fill the profile view, and
 * the group section is hidden. On the first draw the profile gets bottom padding so its end is not
 * covered by the accept button.
 */
package com.sellaren.view.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.profile.UserFragment;
import com.dalmeria.studio.data.Record;

public class DialogInvitationProfile extends DialogMain {
    public DialogInvitationProfile(final AppActivity activity, final Record invitation, final DialogMain.OnActionListener listener) {
        super(activity, listener);
        // The profile shown is the invitation's nested "user" record.
        final Record user = invitation.getRecord("user");
        UserFragment.prepareUser(activity, user);
        UserFragment.prepareProfile(activity, getContentView(), user);
        final View btnAccept = getContentView().findViewById(R.id.btn_accept_invitation);
        btnAccept.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View arg0) {
                                             DialogInvitationProfile.this.dismiss();
                                             // Accepting passes the whole invitation record, not
                                             // just the user.
                                             mListener.onSuccess(invitation);
                                         }
                                     });
        getContentView().findViewById(R.id.group_container).setVisibility(View.GONE);
        // The padded view is the first child of profile_container.
        final View profile =  ((ViewGroup)getContentView().findViewById(R.id.profile_container)).getChildAt(0);
        profile.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener means the padding is set only once. Returning false skips
                // this draw, so the next pass uses the new padding.
                profile.getViewTreeObserver().removeOnPreDrawListener(this);
                // Bottom padding is the button's measured height plus 1.5 times its top margin;
                // for example, height 120 and margin 20 give 150. The cast requires the button's
                // layout params to be RelativeLayout params.
                profile.setPadding(0, 0, 0, btnAccept.getMeasuredHeight()+(int)(1.5* (((RelativeLayout.LayoutParams)btnAccept.getLayoutParams()).topMargin)));
                return false;
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.dialog__invite_profile;
    }

    @Override
    public int getHeaderText() {
        return 0;
    }
}
