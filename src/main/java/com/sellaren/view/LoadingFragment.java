/*
 * Base fragment that loads a result in the background behind a preloader and hands any non-null
 * result to the subclass. The subclass's layout is inflated into a FrameLayout root. On the first
 * resume an AppLoader is built around that root and its preloader view is moved into it. refresh
 * runs the loader, and onDestroy cancels it.
 */
package com.sellaren.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sellaren.web.AppLoader;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.MasterLoader;

public abstract class LoadingFragment<RESULT, ACTIVITY extends DalmeriaActivity> extends DalmeriaFragment<ACTIVITY> {

	private MasterLoader<RESULT> mLoader = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The extra FrameLayout gives a root to which the preloader view is later added, stacked
		// above the inflated layout.
		ViewGroup preloaderView = new FrameLayout(getActivity());
		inflater.inflate(defineLayout(), preloaderView);
		return preloaderView;
	}

	@Override
	protected void onFirstResume() {
		super.onFirstResume();
		mLoader = definePreloader();
		// The preloader view is detached from its current parent and re-added to this fragment's
		// root.
		View preloaderView = mLoader.getPreloaderWrapper();
		((ViewGroup) preloaderView.getParent()).removeView(preloaderView);
		((ViewGroup) getView()).addView(preloaderView);
	}

	public void refresh() {
		refresh(true);
	}

	/**
	 * Needs onFirstResume to have run, since mLoader is created there.
	 */
	public void refresh(Boolean showPreloader) {
		mLoader.mShowPreloader = showPreloader;
		mLoader.execute(getAppActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from cancel, including when no loader was ever created, is ignored.
		try {
			mLoader.cancel();
		} catch (Exception e) {
		}
	}

	private AppLoader<RESULT> definePreloader() {
		return new AppLoader<RESULT>(getAppActivity()) {
			@Override
			public View defineWrapper() {
				return LoadingFragment.this.getView();
			}

			@Override
			public RESULT doInBackground() throws Exception {
				return LoadingFragment.this.doInBackground();
			}

			@Override
			public void onSuccess(RESULT data) {
				// Null results are dropped, so the subclass's onSuccess never gets null.
				if (data != null) {
					LoadingFragment.this.onSuccess(data);
				}
			}
		};
	}

	public abstract int defineLayout();

	public abstract void onSuccess(RESULT data);

	public abstract RESULT doInBackground() throws Exception;

	public interface TryAgainListener {
		public void tryAgain();
	}

}
