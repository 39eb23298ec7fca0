/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a support Fragment
 * whose view is an empty frame (it renders nothing). initialize() hands the listener this fragment's
 * LocalYouTubePlayer, posted to the main thread as a real initialization finishes later; the key
 * is not checked and the player is never "restored". getPlayer is for tests.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private LocalYouTubePlayer mPlayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A <fragment> in a layout must create a view.
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mPlayer == null)
					mPlayer = new LocalYouTubePlayer();
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, mPlayer, false);
			}
		});
	}

	/** Null until the first initialization has finished. */
	public LocalYouTubePlayer getPlayer() {
		return mPlayer;
	}
}
