// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: a framework
// (android.app) fragment whose view is a TextView showing the loaded video's id.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	private final PlaceholderPlayer mPlayer = new PlaceholderPlayer();

	public YouTubePlayerFragment() {
	}

	/** Succeeds at once; the video id may be loaded before or after the view exists. */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, mPlayer, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return mPlayer.createView(inflater.getContext());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPlayer.dropView();
	}
}
