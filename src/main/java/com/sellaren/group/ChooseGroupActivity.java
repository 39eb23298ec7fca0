/*
 * A registration step where the user picks a fan group for the chosen team. onCreate reads the
 * team from the registration record, adds a combined country_city field, and sets up a listener
 * that draws the team's jersey. It then calls prepareActivity, which subclasses may override, and
 * draws the jersey on the item view once more. Picking a listed group or creating a new one both
 * end in registerFromFinal.
 */
package com.sellaren.group;

import android.os.Bundle;
import android.view.View;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.view.instructions.InstructionsHelper;
import com.sellaren.view.instructions.TextViewSpec;
import com.sellaren.view.jersey.JerseyView;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.FragmentLayout;

public class ChooseGroupActivity extends AppActivity {
	public CustomPrepareListener mCustomPrepareListener;
	public Record mRegistrationData,mTeam;

	/**
	 * Must be called before onCreate, which reads mRegistrationData straight away.
	 */
	public void getData(Record registrationData) {
		mRegistrationData = registrationData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTeam = mRegistrationData.getRecord("team");
		// A team with country "Spain" and city "Madrid" gets country_city "Spain, Madrid".
		mTeam.put("country_city",mTeam.get("country")+", "+mTeam.get("city"));
		prepareSimpleItem(mTeam, "name", "country_city", mCustomPrepareListener=new CustomPrepareListener() {
			@Override
			public void prepareItem(Record record) {
			}

			@Override
			public void eachItemView(final Record record,View item) {
				ViewHolder holder = ViewHolder.getViewHolder(item);
				// Draws the jersey only if the item has a view holder with a jersey view. It uses
				// the record's colors and uniform_type, scaled by the jersey proportion resource.
				if(holder!=null && holder.get(R.id.img_jersey)!=null)((JerseyView)holder.get(R.id.img_jersey)).setProportion(ChooseGroupActivity.this.getFloat(R.dimen._jersey_proportion)).load(record.getRecordSet("colors"), record.getInt("uniform_type"));
			}
		});
        mRegistrationData.put("team", mTeam);
        prepareActivity();
        // Repeats the jersey drawing after prepareActivity. A subclass whose prepareActivity does
        // not call eachItemView still gets the jersey drawn this way.
        mCustomPrepareListener.eachItemView(mTeam,findViewById(R.id.item));
	}

    public void prepareActivity() {
        layout = R.layout.zz__default_main;
        setContentView(R.string.Choose_Group, mTeam, R.layout.group__choose);
        mCustomPrepareListener.eachItemView(mTeam,findViewById(R.id.item));

        FragmentLayout fragLayout = (FragmentLayout) findViewById(R.id.frag_choose_group);
        // The registration record's team_id becomes the data of the group-list fragment layout
        // before it is started with onReady.
        fragLayout.setData(mRegistrationData.get("team_id")).onReady();
    }

	/**
	 * An existing group is chosen by its id, with an empty name and image.
	 */
	public void groupSelected(Record group) {
		mRegistrationData.put("fan_group_id", group.get("id"));
		mRegistrationData.put("fan_group_name", "");
		mRegistrationData.put("fan_group_image", "");
		registerFromFinal(mRegistrationData);
	}

	/**
	 * Removes team, profile_image and fake, and sets an empty invitation_id. The team is then
	 * handed to register separately through mTeam.
	 */
	public void registerFromFinal(Record registrationData) {
		registrationData.remove("team");
		registrationData.put("invitation_id", "");
		registrationData.remove("profile_image");
		registrationData.remove("fake");
		register(registrationData, mTeam);
	}

	public void onClick_NewGroup(View btn) {
		triggerActivity(AddGroupActivity.class, mRegistrationData);
	}

	@Override
	public void showInstructions(InstructionsHelper instructionsHelper) {
		// The hint for the new-group button is always shown. The group-list hint appears only if a
		// view with id 11 exists, which ChooseGroupFragment gives to the first row of the group
		// list.
		instructionsHelper.show(new int[] { R.id.btn_new_group },new TextViewSpec[]{
				new TextViewSpec(R.layout.instruction__add_group,InstructionsHelper.POSITION.TOP_LEFT)}
		);
        // Group for team exists
        if(findViewById(11)!=null)
            instructionsHelper.show(new int[] { 11},new TextViewSpec[]{
                new TextViewSpec(R.layout.instruction__choose_group,InstructionsHelper.POSITION.TOP_RIGHT)}
        );
	}
}
