/*
 * Loads a team's fan groups in the background through Services.getGroups, using the team id passed
 * in. On success it prepares each group with its name and fan_count and binds the list to rows
 * that show a jersey. A tap on a row goes to the activity's groupSelected. Instructions are loaded
 * once the adapter is created.
 */
package com.sellaren.group;

import android.view.View;
import android.widget.ListView;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.sellaren.view.LoadingFragment;
import com.sellaren.view.jersey.JerseyView;
import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

public class ChooseGroupFragment extends LoadingFragment<RecordSet, ChooseGroupActivity> {
	String mTeamId;

	/**
	 * Holds the team id that doInBackground passes to Services.getGroups.
	 */
	public void getData(String teamid) {
		mTeamId =teamid;
	}

	@Override
	public int defineLayout() {
		return R.layout.z__list;
	}

	@Override
	public RecordSet doInBackground() throws Exception {
		return Services.getGroups(getAppActivity(), mTeamId);
	}

	@Override
	protected void onFirstResume() {
		super.onFirstResume();
		getAppActivity().setBackgroundDrawableWithPadding(getView().findViewById(R.id.preloader_progress), null);
		getAppActivity().setBackgroundDrawableWithPadding(getView().findViewById(R.id.preloader_error), null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSuccess(RecordSet groups) {
		// The record set is prepared with the name and fan_count fields, both member and members
		// strings, and a listener that draws a jersey per row.
		getAppActivity().prepareItems(groups, "name", "fan_count", R.string.member, R.string.members, new AppActivity.CustomPrepareListener() {
			@Override
			public void prepareItem(Record record) {
			}

			@Override
			public void eachItemView(final Record record,View item) {
				// Each row's jersey uses that group's colors and uniform_type, scaled by the same
				// jersey proportion as in the activity.
				ViewHolder holder = ViewHolder.getViewHolder(item);
				((JerseyView) holder.get(R.id.img_jersey)).setProportion(ChooseGroupFragment.this.getAppActivity().getFloat(R.dimen._jersey_proportion)).load(record.getRecordSet("colors"), record.getInt("uniform_type"));
			}
		});
		ListView list = ((ListView) getView().findViewById(R.id.list));
		getAppActivity().setListDivider(list);
		new RecordSetAdapter(getAppActivity(), groups, R.layout.dialog__choose_item, list) {

			@Override
            public View each(Record data, Integer n, View view, View parent) {
                // Only the first row gets id 11, which ChooseGroupActivity.showInstructions looks
                // for. With no groups, no view has that id and the group-list hint is skipped.
                if (n == 0) { //first item
                    view.setId(11);
                }
                return super.each(data,n,view,parent);
            }

            @Override
			public void onClick(final Record record,Integer position, View view, View container) {
				ChooseGroupFragment.this.getAppActivity().groupSelected(record);
			}
		};
		// Runs after the adapter is set up on the list.
		getAppActivity().loadInstructions();
	}

}
