/*
 * Adapts a RecordSet to a ViewPager of fragments, and subclasses build each page in getFragment.
 * The constructor attaches the adapter to the pager and sets the offscreen limit from
 * setOffscreenPageLimit. It forwards page selection and scrolling to onPageChanged and
 * onPageScrolle, then calls onSetAdapter. A SparseArray holds the live fragments by position:
 * getItem and instantiateItem fill it and destroyItem empties it, so getCurrentFragment can find
 * the page on screen.
 */
package com.dalmeria.studio;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dalmeria.studio.data.RecordSet;

public abstract class ViewPagerAdapter extends FragmentStatePagerAdapter {
	private final RecordSet mData;
	/**
	 * The page count is fixed at construction, so later changes to the data do not change it.
	 */
	private final int mSize;
	protected ViewPager mPager;

	/**
	 * Only positions whose fragment is currently instantiated are held here.
	 */
	private final SparseArray<Fragment> mList = new SparseArray<Fragment>();

	public ViewPager getPager() {
		return mPager;
	}

	public ViewPagerAdapter(DalmeriaActivity activity, int ContainerID, RecordSet Data) {
		// Uses the data's size as the page count and needs the view with ContainerID to be a
		// ViewPager in the activity.
		this(activity.getSupportFragmentManager(), activity, (ViewPager)activity.findViewById(ContainerID), Data, Data.size());
	}
	
	public ViewPagerAdapter(FragmentManager manager, DalmeriaActivity activity, int ContainerID, RecordSet Data) {
		this(manager, activity, (ViewPager)activity.findViewById(ContainerID), Data, Data.size());
	}

	public ViewPagerAdapter(FragmentManager manager, DalmeriaActivity activity, ViewPager container, RecordSet Data, int iTotalFragments) {
		super(manager);
		mData = Data;
		mSize = iTotalFragments;
		mPager = container;
		
		// setOffscreenPageLimit and onSetAdapter are called from this constructor, before a
		// subclass's own field initialisers have run.
		mPager.setAdapter(this);
		mPager.setHorizontalScrollBarEnabled(true);
		mPager.setOffscreenPageLimit(setOffscreenPageLimit());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				onPageChanged(position);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				onPageScrolle(position, positionOffset, positionOffsetPixels, mPager);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

		onSetAdapter(Data, iTotalFragments);
	}

	public abstract Fragment getFragment(RecordSet data, int position);
	public void onGetItem(Fragment oFragment) {}
	
	public Fragment getCurrentFragment() {
		return getFragmentOnPosition(mPager.getCurrentItem());
	}
	
	/**
	 * Returns null for a position whose fragment is not instantiated.
	 */
	public Fragment getFragmentOnPosition(int iPosition) {
		return  mList.get(iPosition);
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment oFragment = this.getFragment(mData, position);
		// Cached before onGetItem, so the hook can already look the fragment up by position.
		mList.put(position, oFragment);

		this.onGetItem(oFragment);
		
		return oFragment;
	}
	
	/**
	 * Also caches the fragments the manager restores after recreation, for which getItem is not
	 * called.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment oFragment = (Fragment) super.instantiateItem(container, position);
		mList.put(position, oFragment);
		return oFragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// Removing the entry makes lookups for a destroyed page return null.
		mList.remove(position);
	}

	@Override
	public int getCount() {
		return setSize();
	}
	
	public int setSize() {
		// A negative count gives an empty pager.
		return mSize > 0 ? mSize: 0;
	}
	
	public int setOffscreenPageLimit() {
		// ViewPager keeps this many pages on each side of the current one; override it to keep
		// more.
		return 1;
	}
	
	public int getCurrentPosition() {
		return mPager.getCurrentItem();
	}
	
	public abstract void onPageChanged(int iPosition);
	public void onSetAdapter(RecordSet arrData, int intFragmentCount) {}
	/**
	 * Receives the pager as well as ViewPager's scroll arguments.
	 */
	public void onPageScrolle(int arg0, float arg1, int arg2, ViewPager pager) {}
}
