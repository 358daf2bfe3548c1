// Stand-in for the Facebook SDK 3.x LoginButton: a tap opens a new active session for the
// test account with the read permissions set here.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private List<String> mReadPermissions = new ArrayList<String>();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText())) {
			setText("Log in with Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(findActivity(), true, mReadPermissions, null);
			}
		});
	}

	public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
		// the stand-in has only one way to log in
	}

	public void setReadPermissions(List<String> permissions) {
		mReadPermissions = new ArrayList<String>(permissions);
	}

	private Activity findActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
