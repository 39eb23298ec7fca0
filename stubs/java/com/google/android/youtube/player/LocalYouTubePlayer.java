/*
 * The YouTube stand-in's own player (no class of the real API): it renders and streams nothing; it
 * keeps the video it was asked to load, whether it plays, the position it was sought to and the
 * fullscreen state. loadVideo starts playing from 0; release stops playing. getVideoId is for tests.
 */
package com.google.android.youtube.player;

public class LocalYouTubePlayer implements YouTubePlayer {

	private String mVideoId;
	private boolean mPlaying = false;
	private int mPositionMillis = 0;
	private boolean mFullscreen = false;
	private int mFullscreenControlFlags = 0;
	private OnFullscreenListener mOnFullscreenListener;

	LocalYouTubePlayer() {
	}

	/** The id given to the last loadVideo, or null. */
	public String getVideoId() {
		return mVideoId;
	}

	@Override
	public void loadVideo(String videoId) {
		mVideoId = videoId;
		mPositionMillis = 0;
		mPlaying = true;
	}

	@Override
	public void play() {
		mPlaying = true;
	}

	@Override
	public void pause() {
		mPlaying = false;
	}

	@Override
	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	public int getCurrentTimeMillis() {
		return mPositionMillis;
	}

	@Override
	public void seekToMillis(int millis) {
		mPositionMillis = millis;
	}

	@Override
	public void release() {
		mPlaying = false;
	}

	/** A change is reported to the OnFullscreenListener. */
	@Override
	public void setFullscreen(boolean fullscreen) {
		if (fullscreen != mFullscreen) {
			mFullscreen = fullscreen;
			if (mOnFullscreenListener != null)
				mOnFullscreenListener.onFullscreen(fullscreen);
		}
	}

	@Override
	public void addFullscreenControlFlag(int flag) {
		mFullscreenControlFlags |= flag;
	}

	@Override
	public int getFullscreenControlFlags() {
		return mFullscreenControlFlags;
	}

	@Override
	public void setFullscreenControlFlags(int flags) {
		mFullscreenControlFlags = flags;
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		mOnFullscreenListener = listener;
	}

	@Override
	public void setPlaylistEventListener(PlaylistEventListener listener) {
		// Nothing plays, so there are no playlist events to report.
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		// Nothing plays, so there are no state changes to report.
	}
}
