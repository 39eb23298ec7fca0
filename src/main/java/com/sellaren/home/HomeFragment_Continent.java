/*
 * Shows a continent's wall: doInBackground loads it with no extra parameters, keeps the
 * "continent" record and returns its "posts", and prepareList builds a full-width image header
 * whose text comes from name, team_count and group_count.
 */
package com.sellaren.home;

import android.view.View;
import android.widget.ListView;

import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class HomeFragment_Continent extends HomeFragment_Wall {
	@Override
	public RecordSet doInBackground() throws Exception {
		// Unlike the city, team and group walls, no id is added; loadAPI() is called without
		// arguments.
		Record r=loadAPI();
		
		// mContinent stays null until this has run, and prepareList reads it.
		mContinent=r.getRecord("continent");
		return r.getRecordSet("posts");
	}
	
	Record mContinent;
	@Override
	public void prepareList(ListView list) {
		super.prepareList(list);
		
		// The raw image value is replaced by an ImageRecord at screen width and the activity's
		// wall image height.
		mContinent.put("image", new ImageRecord(mContinent.get("image"), ImageRecord.getScreenWidth(getAppActivity()),
				getAppActivity().getWallImageHeight(), false, "match"));
		prepareHeaderText();
		
		View header=getAppActivity().inflate(mContinent, R.layout.home__header_image_txt, null);
		header.setOnClickListener(null);
		setImageHeader(header);
	}
	
	@Override
	public HomeWall getWallType() {
		return HomeWall.CONTINENT;
	}
	
	@Override
	public void prepareHeaderText() {
		prepareHeaderText(mContinent, "name", "team_count", "group_count");
	}
	
	@Override
	public void refreshImageHeader(View header) {
		prepareHeaderText();
		// Text is rebuilt first, then the same record is reapplied to the existing header view.
		getAppActivity().applyRecordOnLayout(mContinent, header);
	}
}
