// Stand-in for the Facebook SDK 3.x Session: no network, no tokens. Opening a session signs in
// the test account from account.properties beside this class.
package com.facebook;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session sActiveSession;

	private SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	private Session(List<String> permissions) {
		mPermissions = permissions != null ? new ArrayList<String>(permissions)
				: new ArrayList<String>();
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSession(Activity activity,
			boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, null, callback);
	}

	/**
	 * Without login UI there is nothing to open (no token is ever cached), so null comes back.
	 * With it, the test account is signed in at once: the new session becomes the active one
	 * and its callbacks, plus those of the activity's UiLifecycleHelper, get OPENED.
	 */
	public static Session openActiveSession(Activity activity,
			boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(permissions);
		if (callback != null) {
			session.mCallbacks.add(callback);
		}
		session.mCallbacks.addAll(UiLifecycleHelper.callbacksFor(activity));
		sActiveSession = session;
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public void closeAndClearTokenInformation() {
		if (!mState.isClosed()) {
			setState(SessionState.CLOSED);
		}
	}

	void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	private void setState(SessionState state) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, null);
		}
	}

	/** The signed-in account's profile; "email" only when that permission was asked for. */
	Map<String, Object> readAccount() {
		Properties props = new Properties();
		InputStream in = Session.class.getResourceAsStream("account.properties");
		if (in == null) {
			throw new IllegalStateException("com/facebook/account.properties is not on the class path");
		}
		try {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
		Map<String, Object> account = new HashMap<String, Object>();
		for (String key : props.stringPropertyNames()) {
			account.put(key, props.getProperty(key));
		}
		if (!mPermissions.contains("email")) {
			account.remove("email");
		}
		return account;
	}
}
