// Stand-in for the Facebook SDK 3.x UiLifecycleHelper: between onCreate and onDestroy its
// callback hears about sessions opened from its activity (e.g. by a LoginButton there).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UiLifecycleHelper {

	private static final Map<Activity, List<Session.StatusCallback>> sCallbacks = new WeakHashMap<Activity, List<Session.StatusCallback>>();

	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (mCallback == null) {
			return;
		}
		List<Session.StatusCallback> list = sCallbacks.get(mActivity);
		if (list == null) {
			list = new ArrayList<Session.StatusCallback>();
			sCallbacks.put(mActivity, list);
		}
		list.add(mCallback);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// the stand-in never starts a login activity, so there is no result to finish
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		List<Session.StatusCallback> list = sCallbacks.get(mActivity);
		if (list != null) {
			list.remove(mCallback);
		}
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(mCallback);
		}
	}

	static List<Session.StatusCallback> callbacksFor(Activity activity) {
		List<Session.StatusCallback> list = sCallbacks.get(activity);
		return list != null ? new ArrayList<Session.StatusCallback>(list)
				: new ArrayList<Session.StatusCallback>();
	}
}
