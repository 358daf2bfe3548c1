package com.lorravio.booleam.fragments;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * Player put in a poll row when its play button is touched; it plays the row's video.
 */
public class YouTubeFragment extends YouTubePlayerFragment {

	public void youTubeFragmentInitialize(final String videoId, YouTubeFragment fragment) {
		fragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider,
					YouTubePlayer player, boolean wasRestored) {
				if (!wasRestored) {
					player.loadVideo(videoId);
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider,
					YouTubeInitializationResult errorReason) {
			}
		});
	}
}
