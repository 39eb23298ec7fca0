package com.dalmeria.studio.data;

import android.content.Context;
import android.view.View;

import com.dalmeria.studio.RemoteAsyncTask;

/**
 * Loads pages in the background, one request at a time. After an error it stops until tryAgain().
 * After an empty page it stops for good.
 */
public abstract class RecordSetPaginator {

	/**
	 * handles errors
	 */
	private boolean mError = false;

	/**
	 * handles paginator finish state
	 */
	private boolean mFinished = false;

	/**
	 * handles loading state (if data is currently being loaded or not)
	 */
	private boolean mLoading = false;

	/**
	 * Cached preloader view
	 */
	private View mPreloaderView = null;

	/**
	 * Triggers loading the data to the fragment/activity passes in the RecordSetAdapter
	 * @param adapter
	 */
	public void trigger(final RecordSetAdapter adapter) {
		// Only one request runs at a time. Errors and a finished state block automatic loading.
		if (!mLoading && !mError && !mFinished) {
			// Attaches the retry click listener. setFooterPreloader must have been called first.
			getFooterPreloader(adapter);
			RemoteAsyncTask<RecordSet> task = new RemoteAsyncTask<RecordSet>() {

				@Override
				protected void onPreExecute() {
					// Set before loading, so repeated scroll-end calls are ignored.
					mLoading = true;
					RecordSetPaginator.this.onPreExecute(adapter, getFooterPreloader(adapter));
				}

				protected RecordSet doInBackground() throws Exception {
					// The current count is the offset: with 20 records shown, the next page starts
					// at the 21st.
					return getData(adapter, adapter.getCount());
				}

				protected void onSuccess(RecordSet records) {
					mLoading = false;
					adapter.add(records);
					RecordSetPaginator.this.onPostExecute(adapter, getFooterPreloader(adapter));
					// onPostExecute runs even for an empty page. The empty page then marks the
					// paginator finished.
					if (records.isEmpty()) {
						mFinished = true;
						RecordSetPaginator.this.onFinished(adapter, getFooterPreloader(adapter));
					}
				}

				@Override
				protected void onCancelled() {
					// A cancel sets no error, so the next scroll to the end retries.
					mLoading = false;
				}

				@Override
				protected void onError_NoNetwork() {
					// The error flag blocks further triggers until tryAgain(), usually a click on
					// the preloader.
					mError = true;
					mLoading = false;
					RecordSetPaginator.this.onError_NoActiveNetwork(adapter, getFooterPreloader(adapter));
				}

				@Override
				protected void onError_NetworkTimeout() {
					mError = true;
					mLoading = false;
					RecordSetPaginator.this.onError_NetworkError(adapter, getFooterPreloader(adapter));
				}

				@Override
				protected void onError_Other(Exception e) {
					mError = true;
					mLoading = false;
					RecordSetPaginator.this.onError_NetworkError(adapter, getFooterPreloader(adapter));
				}
			};
			task.execute(adapter.getContext(), 10);

		}
	}

	/**
	 * resets a state and trigger the data for additional try
	 *
	 * @param adapter
	 */
	public void tryAgain(RecordSetAdapter adapter) {
		// Clears only the error. A finished paginator stays finished, and a running load still
		// blocks.
		mError = false;
		trigger(adapter);
	}

	/**
	 * Returns a proper view of the preloader
	 *
	 * @param adapter
	 * @return
	 */
	private View getFooterPreloader(RecordSetAdapter adapter) {
		// Replaces the click listener so it refers to this adapter.
		mPreloaderView.setOnClickListener(setOnClickListener(mPreloaderView, adapter));
		return mPreloaderView;
	}

	/**
	 * get preloader view
	 */
	public View getFooterPreloader() {
		return mPreloaderView;
	}

	/**
	 * set preloader view
	 * @param preloaderView a View which should be displayed when loading more items. View should be inflated already!
	 */
	public void setFooterPreloader(View preloaderView) {
		this.mPreloaderView = preloaderView;
	}

	/**
	 * Returns paginator finished state
	 *
	 * @return boolean
	 */
	public boolean isFinished() {
		return mFinished;
	}

	/**
	 * set on click listener for preloader view
	 * @param preloader
	 * @param adapter
	 * @return
	 */
	protected View.OnClickListener setOnClickListener(final View preloader, final RecordSetAdapter adapter) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored while loading. onTryAgain decides whether to retry.
				if (!mLoading && onTryAgain(adapter, getFooterPreloader(adapter))) {
					tryAgain(adapter);
				}
			}
		};
	}


	/***************************************************************************************
	 * Must OVERRIDE methods
	 ***************************************************************************************/

	/**
	 * Get data for given adapter
	 *
	 * @param adapter RecordSetAdapter used to fill data
	 * @param records Current adapter count (can be used as offset to next data)
	 * @return RecordSet
	 * @throws Exception
	 */
	abstract protected RecordSet getData(RecordSetAdapter adapter, int records) throws Exception;

	/**
	 * Callback: before execution
	 *
	 * @param adapter - RecordSetAdapter which its content will be created
	 * @param preloader View preloader (spinner) - for internal use, mostly we need here the context of it
	 */
	abstract protected void onPreExecute(RecordSetAdapter adapter, View preloader);

	/**
	 * Callback: after execution
	 *
	 * @param adapter
	 * @param preloader
	 */
	abstract protected void onPostExecute(RecordSetAdapter adapter, View preloader);

	/**
	 * Callback: no more data to load
	 *
	 * @param adapter
	 * @param preloader
	 */
	abstract protected void onFinished(RecordSetAdapter adapter, View preloader);

	/**
	 * Error handler
	 *
	 * @param adapter
	 * @param preloader
	 */
	abstract protected void onError_NetworkError(RecordSetAdapter adapter, View preloader);

	/**
	 * Error handler
	 *
	 * @param adapter
	 * @param preloader
	 */
	abstract protected void onError_NoActiveNetwork(RecordSetAdapter adapter, View preloader);

	/**
	 * Called when the preloader is clicked while not loading.
	 *
	 * @param adapter
	 * @param preloader   The current preloader view
     * @return true to try loading again
	 */
	abstract protected boolean onTryAgain(RecordSetAdapter adapter, View preloader);

	/**
	 * Creates the footer preloader according to the context
	 * @param context Context from which preloader should be created
	 * @return a View with correct inflated content which then will be associated using setFooterPreloader
	 */
	abstract public View getFooterPreloader(Context context);

	/***************************************************************************************
	 * Must OVERRIDE end
	 ***************************************************************************************/

}
