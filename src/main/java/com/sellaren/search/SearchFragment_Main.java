/*
 * Base class for the three search result lists. doInBackground passes the term to the subclass's
 * background query. onSuccess records whether any results came back, tells SearchActivity, has the
 * subclass fill each item's display fields, and binds the items to the list. Row taps are
 * forwarded to the subclass's click.
 */
package com.sellaren.search;

import android.view.View;
import android.widget.ListView;

import com.sellaren.R;
import com.sellaren.view.LoadingFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public abstract class SearchFragment_Main extends LoadingFragment<RecordSet, SearchActivity>{
    public enum SEARCH_STATE {
        SEARCHING_IN_PROGRESS,
        NO_RESULTS,
        HAVE_RESULTS;
    }
    private String mTerm = "";
    /**
     * Starts as in progress, so SearchActivity keeps waiting until onSuccess sets a final state.
     */
    private SEARCH_STATE mState = SEARCH_STATE.SEARCHING_IN_PROGRESS;
    
    public void getData(String term) {
        mTerm = term;
    }
    
    @Override
    public int defineLayout() {
        return R.layout.z__list;
    }
    
    abstract public RecordSet background(String term) throws Exception;

    @Override
    public RecordSet doInBackground() throws Exception {
        return background(mTerm);
    }

    @Override
    public void onSuccess(RecordSet response) {
        // An empty RecordSet sets NO_RESULTS and one or more items set HAVE_RESULTS; an empty set
        // still reports to the activity so it can stop waiting.
        mState = response.size() > 0 ? SEARCH_STATE.HAVE_RESULTS : SEARCH_STATE.NO_RESULTS;
        // The activity is told before the items are prepared; its choice depends only on the
        // state, which is already set.
        getAppActivity().notifyResult();
        for(Record item: response) {
            prepareItem(item);
        }
        final ListView list = (ListView) getView().findViewById(R.id.list);
        list.setDivider(getResources().getDrawable(R.drawable.divider));
        list.setDividerHeight(1);
        getAppActivity().prepareList(list);
        // The adapter is built over the list and not kept; its onClick passes each tapped row's
        // record to the subclass's click.
        new RecordSetAdapter(getAppActivity(), response, R.layout.search__item, list) {
            @Override
            public void onClick(Record item, Integer index, View view, View parent) {
                click(item);
            }
        };
    }
    
    public SEARCH_STATE getState() {
        return mState; 
    }
    
    abstract public void click(Record item);
    abstract public void prepareItem(Record item);
}
