/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer: the player a
 * YouTubePlayerSupportFragment hands to its OnInitializedListener (here a LocalYouTubePlayer), with
 * the listener types the app implements or passes on.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void loadVideo(String videoId);

	void play();

	void pause();

	boolean isPlaying();

	int getCurrentTimeMillis();

	void seekToMillis(int millis);

	void release();

	void setFullscreen(boolean fullscreen);

	void addFullscreenControlFlag(int flag);

	int getFullscreenControlFlags();

	void setFullscreenControlFlags(int flags);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlaylistEventListener(PlaylistEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	/** What hands out players: the fragment. */
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	/** Passed on by the app but never implemented in it; the stand-in reports no playlist events. */
	interface PlaylistEventListener {
	}

	/** Passed on by the app but never implemented in it; the stand-in reports no state changes. */
	interface PlayerStateChangeListener {
	}
}
