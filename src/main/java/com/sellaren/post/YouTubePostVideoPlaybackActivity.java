/*
 * Plays a YouTube video for the key given to getData, using the YouTubeFragment declared in the
 * post__play layout. onCreate finds that fragment, initializes it only when it has no player yet,
 * then sets the listener that supplies the key; the fragment loads as soon as it has both a player
 * and this listener. This activity is also the fullscreen listener the fragment registers.
 */
package com.sellaren.post;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.google.android.youtube.player.YouTubePlayer;

public class YouTubePostVideoPlaybackActivity extends AppActivity implements CompoundButton.OnCheckedChangeListener, YouTubePlayer.OnFullscreenListener {

	private String mYouTubeVideoKey = "";
	private YouTubeFragment mVideoFragment;

	public void getData(String pVideoKey) {
		mYouTubeVideoKey = pVideoKey;
	}

	@Override
	public void onCreate(Bundle p_SavedInstaceState) {
		super.onCreate(p_SavedInstaceState);
		layout = null;
		setContentView(R.layout.post__play);
		
		if (mVideoFragment == null) {
			mVideoFragment = ((YouTubeFragment) getSupportFragmentManager().findFragmentById(R.id.z__fragment_player));
		}
		if (mVideoFragment != null && !mVideoFragment.hasPlayer())
			mVideoFragment.initialize();
		// Setting the listener after initialize works either way: the fragment loads right away if
		// its player already exists, otherwise on initialization success.
		mVideoFragment.setOnInitializationListener(new YouTubeFragment.OnInitializationListener() {

			@Override
			public String returnUrl() {
				return mYouTubeVideoKey;
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onFullscreen(boolean pIsFullScreen) {
	}
}
