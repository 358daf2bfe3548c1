// Stand-in for the YouTube Android Player API's YouTubeThumbnailView: a TextView that shows
// the id of the video its loader was given, in place of the thumbnail image.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubeThumbnailView extends TextView {

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view,
				YouTubeInitializationResult errorReason);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Succeeds at once with a new loader for this view. */
	public void initialize(String developerKey, OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new Loader());
	}

	/**
	 * Reports a video as loaded once it has both a video id and a listener, whichever came
	 * last (the app sets the video first).
	 */
	private class Loader implements YouTubeThumbnailLoader {
		private String mVideoId;
		private OnThumbnailLoadedListener mListener;

		@Override
		public void setVideo(String videoId) {
			mVideoId = videoId;
			setText(videoId);
			notifyLoaded();
		}

		@Override
		public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
			mListener = listener;
			notifyLoaded();
		}

		/** A released loader reports nothing more. */
		@Override
		public void release() {
			mListener = null;
		}

		private void notifyLoaded() {
			if (mVideoId != null && mListener != null) {
				mListener.onThumbnailLoaded(YouTubeThumbnailView.this, mVideoId);
			}
		}
	}
}
