package com.lorravio.booleam.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a list screen's search panel in from the left over the list, and back out.
 */
public class FilterAnimation {

	private static final int DURATION = 300;

	private Context mContext;
	private View mFilterLayout;

	public FilterAnimation(Context context) {
		mContext = context;
	}

	/**
	 * The search panel starts closed.
	 */
	public void initializeFilterAnimations(View filterLayout) {
		mFilterLayout = filterLayout;
		mFilterLayout.setVisibility(View.GONE);
	}

	/**
	 * The list stays in place while the panel slides over it.
	 */
	public void initializeOtherAnimations(View otherLayout) {
	}

	/**
	 * Closes the panel when close is true, opens it otherwise.
	 */
	public void toggleSliding(boolean close) {
		if (mFilterLayout == null) {
			return;
		}
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		Animation animation = close ? new TranslateAnimation(0, -width, 0, 0) : new TranslateAnimation(-width, 0, 0, 0);
		animation.setDuration(DURATION);
		mFilterLayout.setVisibility(close ? View.GONE : View.VISIBLE);
		if (!close) {
			mFilterLayout.bringToFront();
		}
		mFilterLayout.startAnimation(animation);
	}
}
