package com.lorravio.booleam;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * Image view of a poll's picture, loaded through Volley; the observer is told when the load ends.
 */
public class FeedImageView extends ImageView {

	public interface ResponseObserver {
		public void onError();

		public void onSuccess();
	}

	private ResponseObserver mObserver;
	private ImageContainer mImageContainer;

	public FeedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResponseObserver(ResponseObserver observer) {
		mObserver = observer;
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
		}
		mImageContainer = imageLoader.get(url, new ImageListener() {
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				// an immediate call with no bitmap only means the load has started
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
					if (mObserver != null) {
						mObserver.onSuccess();
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (mObserver != null) {
					mObserver.onError();
				}
			}
		});
	}
}
