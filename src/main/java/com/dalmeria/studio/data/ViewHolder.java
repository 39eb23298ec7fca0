package com.dalmeria.studio.data;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caches sub-views of a row by string key. It is stored as the row's tag.
 */
public class ViewHolder {

	private int mItemLayout = 0;
	private final View mItem;
	private final HashMap<String, View> mListOfSubItems;
	private Record mRecord = null;

	public ViewHolder(View item, int _itemLayout) {
		mItem = item;
		mItemLayout = _itemLayout;
		mListOfSubItems = new HashMap<String, View>();
	}

	public ViewHolder(View item) {
		this(item, 0);
	}

	public void put(Object key, View item) {
		// Keys are stored as strings, so Integer 5 and "5" share one entry.
		mListOfSubItems.put(key.toString(), item);
	}

	/**
	 * Returns reference to a subview.
	 * Subview will be saved to cache when needed
	 * @param key identifier (integer resource id or string tag "+[key]")
	 * @return a View under key
	 */
	public View get(Object key) {
		View v = mListOfSubItems.get(key.toString());
		// A null lookup result is stored but looked up again next time, since get cannot tell it
		// from a missing key.
		if (v == null) {
			v = getItem(key, mItem);
			put(key, v);
		}

		return v;
	}

	public int getItemLayout() {
		return mItemLayout;
	}

	public static ViewHolder getViewHolder(View item) {
		return getViewHolder(item, 0);
	}

	/**
	 * An existing holder is returned as is, ignoring _itemLayout. A tag that is not a holder
	 * yields null.
	 */
	public static ViewHolder getViewHolder(View item, int _itemLayout) {
		ViewHolder holder = null;
		if (item == null) {
			// if item is null don't even try to get a holder
			return holder;
		}

		Object tag = item.getTag();
		if (tag == null) {
			// Only a new holder takes _itemLayout. Via getViewHolder(item) it gets 0.
			tag = new ViewHolder(item, _itemLayout);
			item.setTag(tag);
		} else if (!(tag instanceof ViewHolder)) {
			// the tag holds something else, no holder available
			return null;
		}
		holder = (ViewHolder) tag;

		return holder;
	}

	public boolean containsKey(Object key) {
		return mListOfSubItems.containsKey(key.toString());
	}

	public boolean isThisMyLayout(Integer _layout) {
		return mItemLayout == _layout;
	}

	public void addCustomViews(View item, ArrayList<Integer> customViews) {
		View itemTmp = null;
		for (Object itemId : customViews) {

			itemTmp = getItem(itemId, item);

			if (itemTmp != null) {
				put("" + itemId, itemTmp);
			}
		}
	}

	private View getItem(Object itemId, View item) {
		View itemTmp = null;

		if (itemId instanceof Integer) {
			itemTmp = item.findViewById(((Integer) itemId).intValue());
		} else if (itemId instanceof String) {
			// String keys are found by tag "+key", so "title" finds the tag "+title".
			itemTmp = item.findViewWithTag("+" + (String) itemId);
		}

		return itemTmp;
	}

	public Record getRecord() {
		return mRecord;
	}

	public void setRecord(Record record) {
		this.mRecord = record;
	}

	public View getItem() {
		return mItem;
	}
}
