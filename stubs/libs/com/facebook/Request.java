// Stand-in for the Facebook SDK 3.x Request: the "me" request answers, on the main thread,
// with the signed-in test account instead of asking the Graph API.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * In this stub executeAsync returns nothing, unlike the SDK, where it returns the
	 * RequestAsyncTask that runs the call.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mCallback == null) {
					return;
				}
				if (mSession == null || !mSession.isOpened()) {
					mCallback.onCompleted(null, new Response(new IllegalStateException(
							"the session is not open")));
				} else {
					mCallback.onCompleted(new Me(mSession.readAccount()), new Response(null));
				}
			}
		});
	}

	private static class Me implements GraphUser {
		private final Map<String, Object> mMap;

		Me(Map<String, Object> map) {
			mMap = map;
		}

		private String string(String key) {
			Object value = mMap.get(key);
			return value != null ? value.toString() : null;
		}

		@Override
		public String getId() {
			return string("id");
		}

		@Override
		public String getName() {
			return string("name");
		}

		@Override
		public String getFirstName() {
			return string("first_name");
		}

		@Override
		public String getLastName() {
			return string("last_name");
		}

		@Override
		public Map<String, Object> asMap() {
			return mMap;
		}
	}
}
