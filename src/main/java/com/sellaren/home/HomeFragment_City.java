/*
 * Shows a city's wall: doInBackground adds the city id set through getData to the base API data,
 * loads it, keeps the "city" record for the header and returns its "posts". prepareList then sizes
 * the city image to screen width and wall image height, fills header text from full_name,
 * team_count and group_count, and installs a header with its click listener cleared.
 */
package com.sellaren.home;

import android.view.View;
import android.widget.ListView;

import com.sellaren.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class HomeFragment_City extends HomeFragment_Wall {
	/**
	 * Stays 0 if getData is never called before loading.
	 */
	Integer mID=0;
	public void getData(Integer id) {
		mID=id;
	}
	
	@Override
	public RecordSet doInBackground() throws Exception {
		Record api=getApiData();
		api.put("city_id", mID);
		
		Record r=loadAPI(api);
		mCity=r.getRecord("city");
		return r.getRecordSet("posts");
	}
	
	Record mCity;
	@Override
	public void prepareList(ListView list) {
		super.prepareList(list);
		
		// Replaces the raw image value with an ImageRecord at full screen width and the activity's
		// wall image height.
		mCity.put("image", new ImageRecord(mCity.get("image"), ImageRecord.getScreenWidth(getAppActivity()),
				getAppActivity().getWallImageHeight(), false, "match"));
		// Runs before inflate so the header is built from the already prepared record.
		prepareHeaderText();
		
		View header=getAppActivity().inflate(mCity, R.layout.home__header_image_txt, null);
		header.setOnClickListener(null);
		setImageHeader(header);
	}
	
	@Override
	public HomeWall getWallType() {
		return HomeWall.CITY;
	}
	
	@Override
	public void prepareHeaderText() {
		prepareHeaderText(mCity, "full_name", "team_count", "group_count");
	}
	
	@Override
	public void refreshImageHeader(View header) {
		prepareHeaderText();
		// Recomputes the text and reapplies the same record to the existing header instead of
		// inflating a new one.
		getAppActivity().applyRecordOnLayout(mCity, header);
	}
}
