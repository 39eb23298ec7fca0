/*
 * Wraps the YouTube player fragment for YouTubePostVideoPlaybackActivity: initialize starts the
 * player with a key from resources, and on success the player gets the stored listeners and loads
 * the video id supplied by the OnInitializationListener. mReleased starts true, turns false once a
 * player is ready and true again on release, so guarded getters return 0 and guarded setters do
 * nothing outside that window. The host must be that playback activity, since it is cast to serve
 * as fullscreen listener. The id listener can be set before or after the player is ready, because
 * setting it loads at once when a player exists.
 */
package com.sellaren.post;

import com.sellaren.AppActivity;
import com.sellaren.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YouTubeFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {

	private Boolean mReleased = true;
	private YouTubePlayer mPlayer;
	private YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener;
	private YouTubePlayer.PlaylistEventListener mPlaylistEventListener;
	private OnInitializationListener mInitializationListener;
	/**
	 * Position saved on pause, clamped to 0 when negative and reset to 0 whenever a video loads.
	 */
	private int mMyCurrentTime = 0;
	
	protected AppActivity getAppActivity(){
		return (AppActivity) getActivity();
	}

	@Override
	public void onPause() {
		if (mPlayer != null && !mReleased) {
			try {
				// Errors reading the position are ignored so the pause always reaches
				// super.onPause.
				mMyCurrentTime = mPlayer.getCurrentTimeMillis();
				if (mMyCurrentTime < 0) {
					mMyCurrentTime = 0;
				}
			} catch (Exception e) {
			}
		}
		super.onPause();
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider pProvider, YouTubeInitializationResult pResult) {
		// Shows the library's error dialog with request code 1.
		pResult.getErrorDialog(getAppActivity(), 1).show();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider pProvider, YouTubePlayer pPlayer, boolean pWasRestored) {
		// A detached fragment has no activity, so the player is ignored and mReleased stays true.
		if(getAppActivity() != null){
			mPlayer = pPlayer;
			mPlayer.addFullscreenControlFlag(8);
			mPlayer.setOnFullscreenListener((YouTubePostVideoPlaybackActivity) getAppActivity());
			if(mPlaylistEventListener != null )
				mPlayer.setPlaylistEventListener(mPlaylistEventListener);
			if(mPlayerStateChangeListener != null )
				mPlayer.setPlayerStateChangeListener(mPlayerStateChangeListener);
			// A restored player keeps its video; only a fresh one loads.
			if (!pWasRestored){
				loadVideo();
			}
			mReleased = false;
		}
	}
	public void initialize(){
		super.initialize(getString(R.string.development_key), this);
	}
	public void loadVideo() {
		try {
			mMyCurrentTime = 0;
			mPlayer.loadVideo(mInitializationListener.returnUrl());
			mPlayer.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public Boolean isPlayingVideo(){
		return !mReleased && mPlayer != null && mPlayer.isPlaying() ? true : false;
	}
	public void resumePlaying(){
		if (!mReleased && mPlayer != null && !mPlayer.isPlaying()){
			mPlayer.play();
		}
	}
	public interface OnInitializationListener {
		public String returnUrl();
	}
	/**
	 * Set when togglePlaying pauses the player; only then does a later play request resume it.
	 */
	boolean sliderPause = false;

	public void setOnInitializationListener(OnInitializationListener pInitializationListener) {
		mInitializationListener = pInitializationListener;
		if(mPlayer != null){
			loadVideo();
		}
	}
	public void setPlaylistEventListener(YouTubePlayer.PlaylistEventListener pPlaylistEventListener){
		mPlaylistEventListener = pPlaylistEventListener;
	}
	public void setPlayerStateChangeListener(YouTubePlayer.PlayerStateChangeListener pPlayerStateChangeListener){
		mPlayerStateChangeListener = pPlayerStateChangeListener;
	}
	/**
	 * A null argument uses the player's current state. false pauses, marks sliderPause and returns
	 * false; true plays and returns true only if this method paused it before, otherwise returns
	 * false. E.g. togglePlaying(false) then togglePlaying(true) resumes; togglePlaying(true) alone
	 * changes nothing.
	 */
	public boolean togglePlaying(Boolean p_IsPlaying) {
		try {
			if (mPlayer != null) {
				p_IsPlaying = (p_IsPlaying == null) ? mPlayer.isPlaying() : p_IsPlaying;
				if (!p_IsPlaying) {
					mPlayer.pause();
					sliderPause = true;
					return false;
				} else {
					if (sliderPause) {
						mPlayer.play();
						sliderPause = false;
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasPlayer() {
		return mPlayer != null;
	}
	/**
	 * The flag is set before releasing, so guarded calls stop even when no player exists.
	 */
	public void release(){
		mReleased = true;
		if(hasPlayer()){
			mPlayer.release();
		}
	}
	public void setFullscreen(boolean pFullScreen){
		if(!mReleased)
			mPlayer.setFullscreen(pFullScreen);
	}
	public int getCurrentTimeMillis(){
		return !mReleased ? mPlayer.getCurrentTimeMillis() : 0;
	}
	public void seekToMillis(int pMillis){
		if(!mReleased){
			mPlayer.seekToMillis(pMillis);
			mPlayer.play();
		}
	}
	public int getFullscreenControlFlags(){
		return !mReleased ? mPlayer.getFullscreenControlFlags() : 0;
	}
	public void setFullscreenControlFlags(int pFlags){
		if(!mReleased){
			mPlayer.setFullscreenControlFlags(pFlags);
		}
	}
	public Boolean isReleased(){
		return mReleased;
	}
}
