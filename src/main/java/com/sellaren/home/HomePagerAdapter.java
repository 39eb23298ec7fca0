/*
 * Builds one wall fragment per pager page: a position maps to the HomeWall constant with that
 * ordinal, so page 0 is GROUP and the last page is WORLD, and the page count equals the number of
 * constants. As a FragmentStatePagerAdapter it may destroy off-screen fragments and create them
 * again through getItem.
 */
package com.sellaren.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalmeria.studio.LogCat;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        LogCat.debug(i);
        Fragment output = null;
        switch (HomeWall.fromPosition(i))
        {
            case WORLD:
                output = new HomeFragment_World();
                break;
            case CONTINENT:
                output = new HomeFragment_Continent();
                break;
            case COUNTRY:
                output = new HomeFragment_Country();
                break;
            case CITY:
                output = new HomeFragment_City();
                break;
            case TEAM:
                output = new HomeFragment_Team();
                break;
            case GROUP:
                output = new HomeFragment_Group();
                break;
        }
        return output;
    }

    @Override
    public int getCount() {
        return HomeWall.values().length;
    }
}
