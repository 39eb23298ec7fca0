/*
 * Hosts the profile fragment and the flow for changing the profile photo. The registration flag
 * from getData is passed to the fragment on create; on finish it makes the home screen start
 * first. Tapping the photo opens a change dialog, and a successful dialog starts a background
 * upload of the chosen image path. A successful reply stores the new user image and posts a
 * profile-image change, which updateChanges answers by reloading the image. While the dialog is
 * open, getImageView hands out the dialog's image view instead of the default one.
 */
package com.sellaren.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.change.ChangesHandler;
import com.sellaren.home.HomeActivity;
import com.sellaren.view.dialogs.DialogMain;
import com.sellaren.view.dialogs.DialogProfilePhotoChange;
import com.sellaren.view.instructions.InstructionsHelper;
import com.sellaren.view.instructions.InstructionsHelper.POSITION;
import com.sellaren.view.instructions.TextViewSpec;
import com.sellaren.web.PleaseWait;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.FragmentLayout;

import java.io.File;

public class ProfileActivity extends AppActivity  {

    private DialogProfilePhotoChange mDialogProfilePhotoChange = null;
    /**
     * Read in onCreate and finish; true when this screen follows registration.
     */
    private Boolean mFromRegistration = false;

    public void getData(Boolean fromRegistration) {
        mFromRegistration = fromRegistration;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.string.My_Profile, R.layout.profile__index);

        ((FragmentLayout) findViewById(R.id.frag_profile)).setData(mFromRegistration).onReady();
    }

    @Override
    public void finish() {

        // Coming from registration, home is started through triggerActivityAsFirst before this
        // screen closes.
        if (mFromRegistration)
            triggerActivityAsFirst(HomeActivity.class);

        super.finish();
    }


    @Override
    public void showInstructions(InstructionsHelper instructionsHelper) {

        // The offset is the negative header height, so every hint is shifted by it; it is 0 if the
        // header has not been measured yet.
        int topOffset = -findViewById (R.id.header_container).getMeasuredHeight ();
        instructionsHelper.show(new int[]{
                R.id.img}, topOffset, new TextViewSpec(R.layout.instruction__profile_photo, POSITION.TOP_CENTER).setOffsetMultiplierLeft (-.5f));

        instructionsHelper.show(new int[]{
                R.id.flag_txt_down}, topOffset, new TextViewSpec(R.layout.instruction__profile_rank, POSITION.TOP_CENTER));

        instructionsHelper.show(new int[]{
                R.id.profile_coins_container}, topOffset, new TextViewSpec(R.layout.instruction__profile_coins, POSITION.TOP_RIGHT).setOffsetMultiplierLeft (1));

        // Kept in a variable because its info view anchors the button placed below the hints at
        // the end.
        TextViewSpec t = new TextViewSpec(R.layout.instruction__profile_activities, POSITION.BELLOW_LEFT).setOffsetMultiplierLeft (.4f);
        instructionsHelper.show(new int[]{
                R.id.profile_activities_container}, topOffset, t);

        instructionsHelper.show(new int[]{
                R.id.btn_buy_more}, topOffset, new TextViewSpec(R.layout.instruction__profile_more_activities, POSITION.BELLOW_CENTER).setOffsetMultiplierLeft (.4f));

        instructionsHelper.setBtnBellowView (t.getInfoView(), topOffset);
    }

    private void updateProfileImage() {
        // The upload runs off the main thread with the path stored on the activity. onSuccess
        // reads only the success flag and data.user from the reply.
        new PleaseWait<Record>(this) {
            @Override
            public Record doInBackground() throws Exception {
                return Services.changeProfilePhoto (ProfileActivity.this,
                        new Record ("photo", new File (ProfileActivity.this.getImagePath ())));
            }

            @Override
            public void onSuccess(Record result) {
                if (result.getBool("success")) {
                    ProfileActivity.this.showToast(R.string.Profile_image_changes_successfully);
                    User.setUserImage(ProfileActivity.this, result.getRecord("data").getRecord("user"));
                    ChangesHandler.put(ProfileActivity.this, ChangesHandler.CHANGE.CHANGE_USER_PROFILE_IMAGE_CHANGE);
                } else {
                    ProfileActivity.this.showToast(R.string.Profile_image_changes_unsuccessfully);
                }
            }
        };
    }

    //Opens the dialog for changing the profile photo
    public void setChangeProfilePhotoListener(ImageView imgProfileImageView, Bitmap image) {
        // Kept in a field so getImageView returns the dialog's image view while the dialog is
        // open. On success the upload starts and the dialog reference is dropped. On error the
        // reference is dropped and the stored image path is cleared.
        mDialogProfilePhotoChange = new DialogProfilePhotoChange(this, image, new DialogMain.OnActionListener() {
            @Override
            public void onSuccess(Object... result) {
                updateProfileImage();
                mDialogProfilePhotoChange = null;
            }

            @Override
            public void onError() {
                mDialogProfilePhotoChange = null;
                setImagePath(null);
            }
        });
    }

    @Override
    public void updateChanges(ChangesHandler.CHANGE change, Object... objects) {
        super.updateChanges(change, objects);
        // Only the profile image change is handled here; other changes are left to the parent.
        switch (change) {
            case CHANGE_USER_PROFILE_IMAGE_CHANGE:
                ProfileFragment.loadProfileImage(findViewById(R.id.profile_container), User.getImage(this));
                break;
        }
    }

    @Override
    public ImageView getImageView() {
        return mDialogProfilePhotoChange == null ?
                super.getImageView()
                : mDialogProfilePhotoChange.getImageView();
    }

}
