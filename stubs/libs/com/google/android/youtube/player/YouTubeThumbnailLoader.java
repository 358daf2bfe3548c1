// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader: "loading" a video
// writes its id into the thumbnail view; no image is fetched.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

	void setVideo(String videoId);

	void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

	void release();

	interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

		void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
	}

	/** Loading never fails in the stand-in, so no reason is ever handed out. */
	enum ErrorReason {
	}
}
