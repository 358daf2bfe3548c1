// Stand-in for the YouTube Android Player API's YouTubePlayer: a loaded video shows
// its id in the fragment's placeholder; nothing plays.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void loadVideo(String videoId);

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player,
				boolean wasRestored);

		void onInitializationFailure(Provider provider,
				YouTubeInitializationResult errorReason);
	}
}
