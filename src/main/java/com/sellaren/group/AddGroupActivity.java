/*
 * Lets the user create a new fan group during registration. It reuses ChooseGroupActivity's
 * onCreate but swaps in a layout with a name field and a team flag. On Next it checks the name and
 * that an image was picked, then fills the group fields and uses the inherited registerFromFinal.
 */
package com.sellaren.group;

import android.view.View;
import android.widget.EditText;

import com.sellaren.R;
import com.sellaren.view.FlagView;
import com.dalmeria.studio.Rule;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;

public class AddGroupActivity extends ChooseGroupActivity {
    private EditText mEditGroupName;

	@Override
	public void getData(Record registrationData) {
		mRegistrationData = registrationData;
	}

    @Override
    public void prepareActivity() {
        layout = R.layout.zz__default_main;
        // Runs from the inherited onCreate after the team record has been put back into
        // mRegistrationData, so getRecord("team") returns that prepared team.
        setContentView(R.string.Add_New_Group, mTeam = mRegistrationData.getRecord("team"), R.layout.group__add);

        mEditGroupName = (EditText) findViewById(R.id.edit_group_name);
        // The NOT_EMPTY rule registered here is what validatePreparedInputFields checks on Next.
        prepareField(mEditGroupName, false, new Rule[]{new Rule(Rule.NOT_EMPTY, getString(R.string.Group_Name_empty))});
        hideKeyboard();

        RecordSet colors = mTeam.getRecordSet("colors");
        FlagView flagView = (FlagView) findViewById(R.id.frame_flag);
        flagView.load(colors);
    }

    public void onClick_Next(View btn) {
        if (validatePreparedInputFields()) {
            // A null image path means no group image was chosen, so registration stops with a
            // toast.
            if (getImagePath() == null) showToast(R.string.Select_group_image);
            else {
                // An empty group id together with a name and an image file describes a new group.
                // groupSelected does the opposite: it sends an id with an empty name and image.
                mRegistrationData.put("fan_group_id", "");
                mRegistrationData.put("fan_group_name", mEditGroupName.getText().toString());
                mRegistrationData.put("fan_group_image", new File(getImagePath()));
                registerFromFinal(mRegistrationData);
            }
        }
    }
}
