/*
 * Shows a team's wall using the team id from getData. The header carries an info line of group
 * count and points, and a jersey and flag drawn from the team's colors. That drawing waits for a
 * one-shot pre-draw callback, so the header has been laid out before JerseyView, setFlagHeight and
 * FlagView use it.
 */
package com.sellaren.home;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.sellaren.R;
import com.sellaren.view.FlagView;
import com.sellaren.view.jersey.JerseyView;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class HomeFragment_Team extends HomeFragment_Wall {
	Integer mID=0;
	public void getData(Integer id) {
		mID=id;
	}
	
	@Override
	public RecordSet doInBackground() throws Exception {
		Record r=getApiData();
		r.put("team_id", mID);
		r=loadAPI(r);
		
		mTeam=r.getRecord("team");
		return r.getRecordSet("posts");
	}
	
	Record mTeam;
	@Override
	public void prepareList(ListView list) {
		super.prepareList(list);
		
		prepareHeaderText();
		
		final View header=getAppActivity().inflate(mTeam, R.layout.home__team_header, null);
		header.setOnClickListener(null);
		// The listener removes itself first so it runs only once, and returning false cancels the
		// current draw pass so the next one shows the loaded jersey and flag.
		header.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				header.getViewTreeObserver().removeOnPreDrawListener(this);
				RecordSet colors=mTeam.getRecordSet("colors");
				((JerseyView)(header.findViewById(R.id.img))).load(colors, mTeam.getInt("uniform_type"));
				
				// The flag frame is looked up through the fragment's root view here, while load
				// below uses the one found inside the header.
				getAppActivity().setFlagHeight(getView().findViewById(R.id.frame_flag));
				((FlagView)(header.findViewById(R.id.frame_flag))).load(colors);
				return false;
			}
		});
		setImageHeader(header);
	}
	
	@Override
	public HomeWall getWallType() {
		return HomeWall.TEAM;
	}
	
	/**
	 * name is ignored; e.g. group_count 3 and points 120 give "3 " plus the Groups string, then ",
	 * 120 " plus the Points string, stored as info.
	 */
	@Override
	public void prepareHeaderText(Record data, String name, String points, String groupCount) {
		data.put("info", 
				data.get(groupCount) + " " + getString(R.string.Groups) + ", " + data.get(points) + " " + getString(R.string.Points));
	}
	
	@Override
	public void prepareHeaderText() {
		// An empty name is passed because this override never reads it.
		prepareHeaderText(mTeam, "", "points", "group_count");
	}
	
	@Override
	public void refreshImageHeader(View header) {
		prepareHeaderText();
		getAppActivity().applyRecordOnLayout(mTeam, header);
	}
}
