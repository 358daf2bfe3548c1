/*
 * Keeps a static reference to the running application, set in onCreate, so that any code can reach
 * it without a Context. Builds one Volley request queue and image loader on the first
 * getImageLoader call and hands back that same loader afterwards, with loaded bitmaps held in
 * memory by URL.
 */
package com.lorravio.booleam.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: keeps one Volley queue and image loader for every screen.
 */
public class AppController extends Application {

	private static AppController mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	/**
	 * Returns null until the application's onCreate has run.
	 */
	public static synchronized AppController getInstance() {
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
			mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
				// keeps the last bitmaps shown, counted by their size in bytes
				private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Counts a bitmap by its bytes. A 100-pixel-wide ARGB_8888 bitmap has 400
						// bytes per row, so at 100 rows it counts 40,000, and about 104 of them
						// fit in the 4,194,304-byte limit before the least recently used are
						// dropped.
						return bitmap.getRowBytes() * bitmap.getHeight();
					}
				};

				@Override
				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}
}
