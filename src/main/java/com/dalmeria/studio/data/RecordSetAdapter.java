package com.dalmeria.studio.data;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.view.HorizontalListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter that shows a RecordSet in a GridView, ListView, Spinner or HorizontalListView.
 * mListItems maps each view type to the layout resource inflated for it.
 */
public class RecordSetAdapter extends ArrayAdapter<Record> {
	
	/**
	 * Keys are the values returned by getItemLayoutType and must run 0..size()-1, since
	 * getViewTypeCount returns size(). A single layout becomes {0: layout}.
	 */
	protected SparseIntArray mListItems = null;
	protected RecordSet mRecords;
	public boolean mLoadingMore = false;
	private static final int PRELOAD_OFFSET = 2;

	public RecordSetPaginator mPaginator;
	
	protected View mListView;

	protected DalmeriaActivity mContext;
	
	private AbsListView.OnScrollListener mOnScrollListener;
	
	public RecordSetAdapter() {
		// The cast picks the DalmeriaActivity/int/View overload among the constructors.
		this((DalmeriaActivity) null, null, 0, null);
	}

	/**
	 * Use just of the constructors extending use, this one is used as root of the others
	 * @param _context Context
	 * @param _records RecordSet --- List to display use
	 * @param _itemLayout SparseIntArray ---> int layout
	 * @param _listView View --- view Used insert of the list, to apply color and some style
	 */
	public RecordSetAdapter(DalmeriaActivity _context, RecordSet _records, SparseIntArray _itemLayout, View _listView) {
		// The layout under key 0 is ArrayAdapter's default resource, so _itemLayout must be
		// non-null and contain key 0. The same RecordSet goes to ArrayAdapter and is then stored
		// as mRecords by set().
		super(_context, _itemLayout.get(0), _records);
		this.mListItems = _itemLayout;
		this.mListView = _listView;
		this.mContext = _context;
		set(_records);
		
		// mEmpty is static and shared by every adapter, so setEmpty() must be called before
		// construction. -1 means it was never set.
		if (mEmpty == -1)
			Log.w("RecordSetAdapter", "Empty list is not set, please use RecordSetAdapter.setEmpty(int). Set to 0 to disable this warning.");
		
		// Shown first because showEmptyText() may hide it again.
		if (mListView != null)
			mListView.setVisibility(View.VISIBLE);
		
		// The adapter, its listeners and the paginator are set up for an empty list too, so records
		// added later show.
		showEmptyText();
		{
			try {
				mPaginator = definePaginator();
				if (mPaginator != null) {
					// The preloader must exist before the ListView branch adds it as a footer and
					// before trigger() touches it.
					mPaginator.setFooterPreloader(mPaginator.getFooterPreloader(getContext()));
				}

				if (_listView != null) {

					if (_listView instanceof GridView) {
						
						((GridView)mListView).setAdapter(this);
						((GridView)mListView).setOnScrollListener(new AbsListView.OnScrollListener() {
							
							@Override
							public void onScrollStateChanged(AbsListView arg0, int arg1) {}
							
							@Override
							public void onScroll(AbsListView view, int first, int visible, int total) {
								// Grids preload within 6 cells of the end: total 30, first 20,
								// visible 4 gives 24 >= 24. mOnScrollListener is not forwarded
								// here.
								if (first + visible >= total - 6 && !mLoadingMore) {
									onListScrollEnding();
								}
							}
						});
						
					} else if (_listView instanceof ListView) {
						// The footer is added before setAdapter, because older platform versions
						// accept footers only before an adapter is set.
						if (null != mPaginator) {
							((ListView)mListView).addFooterView(mPaginator.getFooterPreloader());
						}
						
						((ListView)mListView).setAdapter(this);
						((ListView)mListView).setOnScrollListener(new AbsListView.OnScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
								if (mOnScrollListener != null) {
									mOnScrollListener.onScrollStateChanged(view, scrollState);
								}
							}

							@Override
							public void onScroll(AbsListView view, int first, int visible, int total) {
								if (mOnScrollListener != null) {
									mOnScrollListener.onScroll(view, first, visible, total);
								}
								// total includes header and footer rows. With total 20, first 12
								// and visible 6, 18 >= 18 fires one more page.
								if (first + visible >= total - PRELOAD_OFFSET && !mLoadingMore) {
									onListScrollEnding();
								}
							}
						});

					} else if (_listView instanceof Spinner) {
						((Spinner)mListView).setAdapter(this);
						// A selection is reported through onClick with a null view handle. The
						// position indexes mRecords directly, without getVirtualPosition.
						getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
								onClick(mRecords.get(position), position, view, null);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});

					} else if (_listView instanceof HorizontalListView) {
						((HorizontalListView)mListView).setAdapter(this);
					}

				} else {
					// Caught below and only printed, so construction still succeeds without a
					// bound view.
					throw new Exception("ListView cound not be found. Make sure to call setContentView() before adapter.");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public RecordSetAdapter(DalmeriaActivity _context, RecordSet _records, int _items, int _listView) {
		this(_context, _records, getItems(_items), _context.findViewById(_listView));
	}
	
	public RecordSetAdapter(DalmeriaFragment<?> _context, RecordSet _records, int _items, int _listView) {
		// The fragment's view must already exist, so call this after onCreateView.
		this(_context.getAppActivity(), _records, getItems(_items), _context.getView().findViewById(_listView));
	}
	
	public RecordSetAdapter(DalmeriaFragment<?> _context, RecordSet _records, SparseIntArray _items, int _listView) {
		this(_context.getAppActivity(), _records, _items, _context.getView().findViewById(_listView));
	}
	
	public RecordSetAdapter(DalmeriaActivity _context, RecordSet _records, SparseIntArray _items, int _listView) {
		this(_context, _records, _items, _context.findViewById(_listView));
	}

	public RecordSetAdapter(DalmeriaActivity _context, RecordSet _records, int _items, View _listView) {
		this(_context, _records, getItems(_items), _listView);
	}

	public RecordSetAdapter(DalmeriaFragment<?> _context, RecordSet _records, int _items, View _listView) {
		this(_context.getAppActivity(), _records, getItems(_items), _listView);
	}

	/**
	 * getItems(R.layout.row) gives {0: R.layout.row}, a single view type.
	 */
	protected static SparseIntArray getItems(int _layout) {
		SparseIntArray tmpSArray = new SparseIntArray();
		tmpSArray.append(0, _layout);
		return tmpSArray;
	}

	public void add(RecordSet _recordlist) {
		for (Record item : _recordlist) {
			// Each record passes through repackItem, and its return value is what gets added.
			// mRecords, not ArrayAdapter's list, which set() does not replace.
			mRecords.add(repackItem(item));
		}
		notifyDataSetChanged();
	}
	
	public void add(int position, Record item) {
		mRecords.add(position, item);
		notifyDataSetChanged();
	}

    public void set(RecordSet _data) {
		mRecords = _data;
		for (Record item : _data) {
			// The result of repackItem is discarded here, so only in-place changes to the item
			// take effect for the initial set.
			repackItem(item);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * returns a casted ListView
	 * 
	 * @return ListView
	 */
	public ListView getListView() {
		return (ListView)mListView;
	}

	/**
	 * returns a casted GridView
	 * 
	 * @return GridView
	 */
	public GridView getGridView() {
		return (GridView)mListView;
	}

	/**
	 * returns a casted Spinner
	 *
	 * @return Spinner
	 */
	public Spinner getSpinner() {
		return (Spinner)mListView;
	}
	
	public void removeFooterView(View v) {
		((ListView)mListView).removeFooterView(v);
	}
	
	public void remove(int index) {
		mRecords.remove(index);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns a view of the list 
	 *
	 * @param position
	 * @param convertView
	 * @return view
	 */
	protected View inflate(int position, View convertView) {
		// Reuses convertView unless its ViewHolder was built for another layout, so rows of
		// different types are never recycled into each other.
		View _item = convertView;
		ViewHolder holder;

		boolean toInflate = true;
		int itemLayout = this.getItemResource(position);

		if (_item == null) {
			toInflate = true;
		} else {
			toInflate = false;
			holder = ViewHolder.getViewHolder(_item);
			if (holder != null && !holder.isThisMyLayout(itemLayout)) {
				toInflate = true;
			}
		}

		if (toInflate) {
			_item = View.inflate(mContext, itemLayout, null);
			// Tags the new row with a holder that remembers itemLayout, which is what the reuse
			// check reads next time.
			holder = ViewHolder.getViewHolder(_item, itemLayout);
			if (null != holder) {
				holder.addCustomViews(_item, customItemViews());
			}
		}

		// cancel image loads still pending for a record attached to a reused view
		Object tag = _item.getTag();
		if (null != tag && tag instanceof Record) {
			Record record = (Record)tag;
			for (Map.Entry<String, Object> entry : record.entrySet()) {
				Object value = entry.getValue();
				if(value instanceof ImageRecord) {
					String url = ((ImageRecord)value).getURL();
					if (url != "")
						ImageRecord.cancelLoading(url);
				}
			}
		}

		return _item;
	}

	/**
	 * You can overwrite this method adding all of the sub view that you want to
	 * add in the ViewHolder The view in the list must be marked with a setTag
	 * "+key.toString". Use findViewWithTag("+key") to reach those tagged
	 * object.
	 */
	public ArrayList<Integer> customItemViews() {
		return new ArrayList<Integer>();
	}

	@Override
	public void clear() {
		mRecords.clear();
		// Lets the next scroll to the end trigger loading again. notifyDataSetChanged also
		// refreshes the empty view.
		mLoadingMore = false;
		notifyDataSetChanged();
	}

	public Record getRecord(int pos) {
		// Positions go through getVirtualPosition, like getView does.
		return mRecords.get(getVirtualPosition(pos));
	}

	/**
	 * gets the concrete id (resources.R) representing the view to be inflated
	 * 
	 * @param position
	 *            - row position
	 * @return int id
	 */
	public int getItemResource(int position) {
		// A type missing from mListItems yields 0, which is not a valid layout.
		return mListItems.get(getItemViewType(position));
	}

	@Override
	public int getItemViewType(int position) {
		return getItemLayoutType(getRecord(position), null);
	}


	@Override
	public int getViewTypeCount() {
		return mListItems.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int virtualPosition = getVirtualPosition(position);
		// A null record returns convertView untouched, with no binding or listeners.
		final Record record = mRecords.get(virtualPosition);

		if (record == null) {
			return convertView;
		}

		View item = inflate(position, convertView);
		final View listItem = item;
		mContext.applyRecordOnLayout(record, getItemToApply(record, item));
		final View viewHandle = item;

		///////////////////////////////////////////
		// CLICK ACTIONS
		///////////////////////////////////////////

		if (mListView instanceof HorizontalListView) {
			((HorizontalListView)mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					// One listener serves every row: the tapped row's position and view are used.
					onClick(getRecord(position), getVirtualPosition(position), view, view);
				}
			});
		} else {
			// A row-level listener routes taps to onClick(record, ...) with the record bound at
			// this call.
			listItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RecordSetAdapter.this.onClick(record, virtualPosition, listItem, viewHandle);
				}
			});
		}

		///////////////////////////////////////////
		// LONG CLICK ACTIONS
		///////////////////////////////////////////

		listItem.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return RecordSetAdapter.this.onLongClick(record, virtualPosition, listItem, viewHandle);
			}
		});

		///////////////////////////////////////////
		// EACH ACTIONS
		///////////////////////////////////////////
		return each(record, virtualPosition, listItem, viewHandle);

	}

	/**
	 * Override to map a list position to an index in mRecords. getView, getRecord and
	 * getItemViewType all use it.
	 */
	protected int getVirtualPosition(int position) {
		return position;
	}

	/**
	 * Allows to manipulate the item to apply by return the right view to apply
	 * the layout
	 * 
	 * @param view
	 *            Item
	 * @return View Item
	 */
	protected View getItemToApply(Record record, View view) {
		return view;
	}

	/**
	 * Must return a key present in mListItems. The default 0 means one layout.
	 */
	protected int getItemLayoutType(Record record, View item) {
		return 0;
	}

	public int size() {
		return mRecords.size();
	}
	
	public RecordSet getRecords() {
		return mRecords;
	}

	/**
	 * Returns true only when a view is attached and no records exist. The empty view is looked up
	 * by id in the list's parent, and mEmpty <= 0 skips it.
	 */
	private boolean showEmptyText() {
		boolean show = false;

		if ((mListView != null) && (size() < 1)) {
			show = true;
			if (mEmpty > 0) {
				View empty = ((View)mListView.getParent()).findViewById(mEmpty);
				if (empty != null) {
					empty.setVisibility(View.VISIBLE);
					empty.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							onEmptyClick();
						}
					});
					if (mListView instanceof ListView && ((ListView)mListView).getHeaderViewsCount() == 0) { // never hide a list with headers, else the headers are not visible in empty state
						mListView.setVisibility(View.GONE);
					}
				}
			}
		} else if ((mListView != null) && (mEmpty > 0)) {

			View empty = ((View)mListView.getParent()).findViewById(mEmpty);
			if (empty != null) {
				empty.setVisibility(View.GONE);
			}
			mListView.setVisibility(View.VISIBLE);

			show = false;
		}
		return show;
	}

	public void onEmptyClick() {}

	public View each(Record record, Integer pos, View item, View view) {
		return item;
	}

	public void onClick(Record record, Integer pos, View item, View view) {}

	/**
	 * Override this to receive a callback to fetch more data when list scroll
	 * is finished.
	 */
	public void onListScrollEnding() {
		// The paginator itself ignores calls while it is loading, after an error or once finished.
		if (null != mPaginator) {
			mPaginator.trigger(this);
		}
	}

	public boolean onLongClick(Record record, Integer pos, View item, View view) {
		return false;
	}

	/**
	 * Returns the paginator of this adapter
	 * @return RecordSetPaginator
	 */
	public RecordSetPaginator getPaginatorView() {
		return mPaginator;
	}

	/**
	 * Override this to define custom paginator
	 * @return RecordSetPaginator
	 */
	public RecordSetPaginator definePaginator() {
		return null;
	}

	public Record repackItem(Record item) {
		return item;
	}
	
	public void setAnimation(LayoutAnimationController anim){
		try {
			((ViewGroup)mListView).setLayoutAnimation(anim);
		} catch (Exception e) {
			Log.w("RecordSetAdapter", "Error applying animation to the list.");
			e.printStackTrace();
		}
	}
	
	private static int mEmpty = -1;
	
	/**
	 * Set the resource id of the view that will be displayed when the list is empty - send 0 to disable empty view
	 * 
	 * @param id
	 */
	public static void setEmpty(int id){
		mEmpty = id;
	}

	public boolean hasHeader() {
		return mListView instanceof ListView && ((ListView)mListView).getHeaderViewsCount() != 0;
	}

	@Override
	public int getCount() {
		// Counts mRecords, not ArrayAdapter's own list.
		return mRecords.size();
	}

	@Override
	public void notifyDataSetChanged() {
		// Every data change re-evaluates the empty view.
		super.notifyDataSetChanged();
		showEmptyText();
	}

    RecordSetFilter mFilter;

    @Override
    public Filter getFilter() {
        // Created once. The set taken at the first call stays its source for all later filtering.
        if (mFilter == null) {
            mFilter = new RecordSetFilter(mRecords.clone());
        }
        return mFilter;
    }

    /*
     * Filters the list with the given constraint, available for public use
     */
    public void filter(CharSequence constraint) {
        getFilter().filter(constraint);
    }

    public Boolean filterConditionSatisfaction(Record record, CharSequence term) {
        Log.w("RecordSetAdapter", "filterConditionSatisfaction(record,term) method in RecordSetAdapter is not implemented!");
        // By default nothing matches, so any non-empty term empties the list until this is
        // overridden.
        return false;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener _listener) {
        mOnScrollListener = _listener;
    }

    /**
     * performFiltering runs on a worker thread and publishResults on the UI thread, as
     * android.widget.Filter does.
     */
    public class RecordSetFilter extends Filter {
        private RecordSet mSourceRecords;

        public RecordSetFilter(RecordSet _sourceRecords) {
            super();
            mSourceRecords = new RecordSet();
            synchronized (this) {
                mSourceRecords.addAll(_sourceRecords);
            }

        }

        @Override
        protected FilterResults performFiltering(CharSequence term) {
            FilterResults result = new FilterResults();
            // A null or empty term restores the whole source set.
            if (term != null && term.length() > 0) {
                RecordSet newSet = new RecordSet();
                Boolean keepIt;

                for (Record record : mSourceRecords) {
                    // Called off the UI thread, so overrides must not touch views.
                    keepIt = filterConditionSatisfaction(record, term);
                    if (keepIt) {
                        newSet.add(record);
                    }
                }

                result.count = newSet.size();
                result.values = newSet;

            } else {
                synchronized(this) {
                    result.values = mSourceRecords;
                    result.count = mSourceRecords.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence term, FilterResults results) {
            RecordSet filtered = (RecordSet)results.values;

            // clear() also resets mLoadingMore. Records already in mRecords are skipped, so
            // duplicates in the result appear once.
            clear();
            for (Record record : filtered) {
                if (!mRecords.contains(record)) {
                    mRecords.add(record);
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Clears list adapter AND footer preloader
     * @param _listView
     */
    public static void clearOldAdapter(ListView _listView) {
		// Call before setting a new adapter, so the old preloader footer is not left in the list.
		ListAdapter oldAdapterObject = _listView.getAdapter();
		if (null != oldAdapterObject) {
			RecordSetAdapter oldAdapter = null;
			if (oldAdapterObject instanceof RecordSetAdapter) {
				oldAdapter = (RecordSetAdapter)oldAdapterObject;
			} else if (oldAdapterObject instanceof HeaderViewListAdapter) {
				oldAdapter = (RecordSetAdapter)((HeaderViewListAdapter)oldAdapterObject).getWrappedAdapter();
			}

			if (null != oldAdapter && null != oldAdapter.getPaginatorView()) {
				Log.d("", "getFooterPreloader: " + oldAdapter.getPaginatorView().getFooterPreloader());
				_listView.removeFooterView(oldAdapter.getPaginatorView().getFooterPreloader());
			}
		}
	}
	
}
