// Part of the YouTube Android Player API stand-in (not an API class): the player behind both
// player fragments, writing the video id into their placeholder TextView.
package com.google.android.youtube.player;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

class PlaceholderPlayer implements YouTubePlayer {

	private String mVideoId;
	private TextView mView;

	TextView createView(Context context) {
		mView = new TextView(context);
		mView.setGravity(Gravity.CENTER);
		show();
		return mView;
	}

	void dropView() {
		mView = null;
	}

	@Override
	public void loadVideo(String videoId) {
		mVideoId = videoId;
		show();
	}

	private void show() {
		if (mView != null) {
			mView.setText(mVideoId != null ? mVideoId : "YouTube");
		}
	}
}
