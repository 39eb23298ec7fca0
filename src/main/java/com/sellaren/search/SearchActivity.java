/*
 * Runs one search term through three fragments at once, for users, cities and groups, shown as
 * pages of a ViewPager. Each fragment calls notifyResult when its search finishes. Once none of
 * them is still searching, the activity waits 700 ms and then turns to the first page that has
 * results; when no page has any, it stays where it is.
 */
package com.sellaren.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.dalmeria.studio.view.FragmentLayout;

public class SearchActivity extends AppActivity{
    private String mTerm;
    private FragmentLayout mFragLayoutUser;
    private FragmentLayout mFragLayoutCity;
    private FragmentLayout mFragLayoutGroup;
    private ViewPager mWrapper;
    
    public void getData(String term) {
        mTerm = term;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three fragments get the same term from getData and start loading right away.
        setContentView(R.string.Search_results, R.layout.search__index);
        mFragLayoutUser = (FragmentLayout) findViewById(R.id.frag_search_user);
        mFragLayoutUser.setData(mTerm).onReady();
        mFragLayoutCity = (FragmentLayout) findViewById(R.id.frag_search_city);
        mFragLayoutCity.setData(mTerm).onReady();
        mFragLayoutGroup = (FragmentLayout) findViewById(R.id.frag_search_group);
        mFragLayoutGroup.setData(mTerm).onReady();
        mWrapper = (ViewPager) findViewById(R.id.pager);
    }
    
    public void notifyResult() {
        // Each fragment calls this when it finishes, so the check passes only on the call from the
        // last fragment still searching.
        if(hasFragFinished(mFragLayoutUser) && hasFragFinished(mFragLayoutCity) && hasFragFinished(mFragLayoutGroup)) {
            // The 700 ms delay comes before the page switch.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Page indexes 0, 1 and 2 are paired with the user, city and group fragments
                    // in that order, and the first of them with results wins.
                    if(isFragHasResults(mFragLayoutUser)) { 
                        mWrapper.setCurrentItem(0, true);
                    } else if(isFragHasResults(mFragLayoutCity)) { 
                        mWrapper.setCurrentItem(1, true);
                    } else if(isFragHasResults(mFragLayoutGroup)) {  
                        mWrapper.setCurrentItem(2, true);
                    }
                }
            }, 700);
        }
    }
    
    private boolean hasFragFinished(FragmentLayout frag) {
        // Casts to SearchFragment_Main, so every hosted fragment must extend it or a
        // ClassCastException follows.
        return ((SearchFragment_Main)frag.getFragment()).getState() != SearchFragment_Main.SEARCH_STATE.SEARCHING_IN_PROGRESS;
    }
    
    private boolean isFragHasResults(FragmentLayout frag) {
        return ((SearchFragment_Main)frag.getFragment()).getState() == SearchFragment_Main.SEARCH_STATE.HAVE_RESULTS;
    }
}
