/*
 * Fetches wall posts from the Services call matching each HomeWall type and stores the latest
 * response per wall and ordering in mCache. Keys join the wall name and the "ordering" value, so
 * the CITY wall with ordering X uses "CITY:X". Because nothing is assigned in the valid-entry
 * branch, get fetches fresh data on every call and overwrites the entry; setInvalid and clear only
 * act on stored items.
 */
package com.sellaren.home;

import android.content.Context;
import android.util.Log;

import com.sellaren.web.Services;
import com.dalmeria.studio.data.Record;

public class HomeCache {
	private Record mCache=new Record();
	
	public Record get(Context context, HomeWall wall, Record apiData) throws Exception {
		String key=wall + ":" + apiData.get("ordering");
		HomeCacheItem item=(HomeCacheItem)(mCache.getObject(key));
		
		Record result=null;
		// A first page (offset 0) whose entry is under TTL would qualify here, but result stays
		// null, so the fetch below still runs.
		if (apiData.getInt("offset")==0 && item!=null && item.isValid()) { // cache disabled
		}
		
		if (result==null) {
			item=new HomeCacheItem(getFresh(context, wall, apiData));
			mCache.put(key, item);
			result=item.cache;
		}
		
		Log.d("", "Wall: " + wall);
		result.debug();
		
		return result;
	}
	
	public void setInvalid(HomeWall wall, Record apiData) {
		String key=wall + ":" + apiData.get("ordering");
		Object item=mCache.getObject(key);
		if (item!=null)
			((HomeCacheItem)item).setInvalid();
	}
	
	/**
	 * Sends apiData unchanged to the service call for the given wall type.
	 */
	public Record getFresh(Context context, HomeWall wall, Record apiData) throws Exception {
		Record result=null;
		switch (wall) {
		case WORLD:
			result=Services.wall_world(context, apiData);
			break;
			
		case CONTINENT:
			result=Services.wall_continent(context, apiData);
			break;
			
		case COUNTRY:
			result=Services.wall_country(context, apiData);
			break;
			
		case CITY:
			result=Services.wall_city(context, apiData);
			break;
			
		case TEAM:
			result=Services.wall_team(context, apiData);
			break;
			
		case GROUP:
			result=Services.wall_group(context, apiData);
			break;
		}
		
		return result;
	}
	
	public void clear() {
		mCache.clear();
	}
	
	/**
	 * isValid compares elapsed milliseconds with TTL * 1000, so 12 gives a 12000 ms window.
	 */
	private static final int TTL=12; // cache in TTL seconds
	private class HomeCacheItem {
		public Record cache;
		public long time=System.currentTimeMillis();
		
		public HomeCacheItem(Record cache) {
			this.cache=cache;
		}
		
		public boolean isValid() {
			return (System.currentTimeMillis() - time)<(TTL * 1000);
		}
		
		public void setInvalid() {
			// With time 0 the elapsed time is the whole current epoch time, far above the TTL, so
			// isValid stays false until the entry is replaced.
			time=0;
		}
	}
}
