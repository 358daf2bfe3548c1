/*
 * Shows the sign-in screen, which offers a Facebook login button plus buttons that lead to the
 * separate login and registration screens. Each lifecycle event is forwarded to the Facebook SDK's
 * UiLifecycleHelper. When the session opens, a Graph "me" request fetches the profile, and a
 * server login task is started whose replies come back through the UserLoginCallBack methods.
 * Result "2" hands the profile to UserExistedActivity. Result "1" or "0" saves the username and
 * either opens home or, when the launching intent carried a publishId, fetches that poll and
 * routes to the poll, results or home screen.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.interfaces.GetPollFromPublishIdCallBack;
import com.lorravio.booleam.interfaces.UserLoginCallBack;
import com.lorravio.booleam.tasks.GetPollFromPublishIdAsyncTask;
import com.lorravio.booleam.tasks.UserFacebookLoginAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SherlockActivity implements
		GetPollFromPublishIdCallBack, UserLoginCallBack {

	/**
	 * Both fields are filled in onUserLoginTaskCompleted and read by
	 * onGetPollFromPublishIdTaskCompleted, which only runs after that method has started the poll
	 * task.
	 */
	private String mUser, mPublishId;
	/**
	 * The four profile fields are set in the Graph callback and are only forwarded in the result
	 * "2" branch of onUserLoginTaskCompleted.
	 */
	private String mName;
	private String mLastName;
	private String mEmail;
	private String mProfilePic;
	/**
	 * Created in onUserLoginTaskProgress and dismissed in onUserLoginTaskCompleted, so completion
	 * relies on progress having been reported first.
	 */
	private ProgressDialog mDialog;
	private Activity mActivity;
	private Intent mIntent;
	private UiLifecycleHelper mUiHelper;

	/**
	 * Routes every Facebook session state change to onSessionStateChange; it is handed to the
	 * UiLifecycleHelper in initUI.
	 */
	private Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Lets the helper keep the session state so that mUiHelper.onCreate can restore it after
		// recreation.
		mUiHelper.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Kept so that inner callbacks and tasks have this activity as their context.
		mActivity = this;

		// start Facebook Login

		initUI(savedInstanceState);
	}

	/**
	 * Creates mUiHelper, so it must run in onCreate before any other lifecycle method forwards to
	 * the helper.
	 */
	public void initUI(Bundle savedInstanceState) {
		BooleamUtils.setLang(mActivity);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#027cdb")));

		LoginButton mBtnLogin = (LoginButton) findViewById(R.id.login_button);

		// SUPPRESS_SSO makes the login use the web dialog instead of single sign-on through the
		// installed Facebook app.
		mBtnLogin.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);

		// Below Honeycomb (API 11) the button is hidden, leaving only the login and register
		// buttons; otherwise it requests public profile and email read permissions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mBtnLogin.setReadPermissions(Arrays.asList("public_profile",
					"email"));
		} else {
			mBtnLogin.setVisibility(View.GONE);
		}

		// The helper gets mCallback and the saved state, so a restored session reports its state
		// through the same callback.
		mUiHelper = new UiLifecycleHelper(mActivity, mCallback);
		mUiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login dialog's result to the helper so the session can finish opening.
		mUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUiHelper.onResume();
		// App event activation here is paired with deactivation in onPause.
		AppEventsLogger.activateApp(mActivity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUiHelper.onPause();
		AppEventsLogger.deactivateApp(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiHelper.onDestroy();
	}

	/**
	 * An opened session starts an asynchronous "me" request and a closed one is only logged; any
	 * other state, such as opening, does nothing.
	 */
	private void onSessionStateChange(final Session session,
			SessionState state, Exception exception) {
		if (state.isOpened()) {
			// GET OWN USER FB INFO
			Request mRequest = Request.newMeRequest(session,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user,
								Response response) {

							// Ignores replies that belong to a session which is no longer active,
							// for example after logging out while the request was still running.
							if (session == Session.getActiveSession()) {
								if (user != null) {
									mLastName = user.getLastName();
									mName = user.getName();
									// The email is read from the raw map because GraphUser has no
									// getter for it, and it is present only with the "email"
									// permission.
									mEmail = user.asMap().get("email")
											.toString();
									// The picture address is built from the user id and asks for
									// the large size.
									mProfilePic = "https://graph.facebook.com/"
											+ user.getId() + "/picture?type=large";
									Log.i("Facebook", user.getFirstName() + " "
											+ user.getLastName() + " "
											+ user.asMap().get("email")
													.toString() + " "
											+ user.getId() + " "
											+ "https://graph.facebook.com/"
											+ user.getId() + "/picture?type=large");
									// The server login task receives the Graph user, and its
									// results come back through onUserLoginTaskProgress and
									// onUserLoginTaskCompleted.
									new UserFacebookLoginAsyncTask(
											mActivity, MainActivity.this, user).execute();
								}
							}

							response.getError();
						}
					});
			mRequest.executeAsync();
		} else if (state.isClosed()) {
			Log.i("Facebook", "User Loged out");
			Settings.getApplicationSignature(mActivity);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Analytics start here is paired with activityStop in onStop.
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}

	/**
	 * Passes any publishId on to the login screen so the shared poll can still be opened after
	 * login, then closes this screen; it expects the launching intent to carry an extras bundle.
	 */
	public void goLogin(View v) {
		String publishId = getIntent().getExtras().getString("publishId");
		Bundle bundle = new Bundle();
		if (publishId != null) {
			bundle.putString("publishId", publishId);
		}
		Intent intentLogin = new Intent(mActivity, LoginActivity.class);
		intentLogin.putExtras(bundle);
		startActivity(intentLogin);
		finish();
	}

	/**
	 * Same forwarding as goLogin, but targets the registration screen.
	 */
	public void goRegister(View v) {
		String publishId = getIntent().getExtras().getString("publishId");
		Bundle bundle = new Bundle();
		if (publishId != null) {
			bundle.putString("publishId", publishId);
		}
		Intent intentRegister = new Intent(mActivity, RegisterActivity.class);
		intentRegister.putExtras(bundle);
		startActivity(intentRegister);
		finish();
	}

	@Override
	public void onGetPollFromPublishIdTaskCompleted(JSONObject jObj) {
		// No reply, or one that is not JSON, shows the network error as below.
		if (jObj == null) {
			BooleamUtils.getNetworkErrorDialog(mActivity, getString(R.string.Accept), getString(R.string.networkError)).show();
			return;
		}
		// Every key is read with getString or getJSONArray, so a missing key throws JSONException
		// and the catch at the end only prints it.
		try {
			String idPoll = jObj.getString("id_poll");
			String pollName = jObj.getString("poll");
			String idQuestion = jObj.getString("id_question");
			String question = jObj.getString("question");
			jObj.getString("dateToday");
			String posted = jObj.getString("owner");
			String postedName = jObj.getString("owner_name");
			JSONArray answers = jObj.getJSONArray("answers");
			JSONArray idAnswers = jObj.getJSONArray("answersids");
			String expired = jObj.getString("expired");
			String expiredText = jObj.getString("expiredText");
			String voted = jObj.getString("voted");
			String block = jObj.getString("block");
			String image = jObj.getString("image");
			String video = jObj.getString("urlvideo");
			String categoryDesc = jObj.getString("category");
			String reported = jObj.getString("reported");
			String totalVotes = jObj.getString("totalVotes");
			String private_results = jObj.getString("private_results");
			String result = jObj.getString("result");
			if (result != null) {
				if (result.equals("1")) {
					// Both arrays are sized from their own JSON arrays, but the loop indexes
					// idAnswers by the answers index, so the two lists must be the same length.
					String[] answersAux = new String[answers.length()];
					String[] idAnswersAux = new String[idAnswers.length()];

					try {
						for (int i = 0; i < answers.length(); i++) {
							answersAux[i] = answers.getString(i);
							idAnswersAux[i] = idAnswers.getString(i);
						}

						Bundle b = new Bundle();

						b.putStringArray("answers", answersAux);
						b.putStringArray("idAnswers", idAnswersAux);
						b.putString("namePoll", pollName);
						b.putString("question", question);
						b.putString("idQuestion", idQuestion);
						b.putString("idPoll", idPoll);
						b.putString("posted", posted);
						b.putString("postedName", postedName);
						b.putString("expired", expired);
						b.putString("from", "splash");
						b.putString("expiredText", expiredText);
						b.putString("voted", voted);
						b.putString("block", block);
						b.putString("image", image);
						b.putString("video", video);
						b.putString("categoryDesc", categoryDesc);
						b.putString("reported", reported);
						b.putString("totalVotes", totalVotes);
						b.putString("privateResults", private_results);

						// The share link is built from mPublishId, which onUserLoginTaskCompleted
						// set before it started the poll task.
						b.putString("url", "www.booleam.com/poll/" + mPublishId);

						// A voted or blocked poll goes to results, except when results are private
						// and the viewer is not the owner. For example, voted "1", private_results
						// "1", owner "u1" and mUser "u2" open HomeActivity with the AlreadyVoted
						// toast.
						if (voted.equals("1") || (block != null && block.equals("1"))) {

							Intent i = null;
							if (private_results.equals("1")
									&& !posted.equalsIgnoreCase(mUser)) {
								i = new Intent(MainActivity.this, HomeActivity.class);
								Toast.makeText(
										MainActivity.this,
										getResources().getString(
												R.string.AlreadyVoted),
										Toast.LENGTH_LONG).show();
							} else {
								i = new Intent(MainActivity.this,
										ResultActivity.class);
							}

							i.putExtras(b);

							startActivity(i);
							finish();
						} else {
								// Not voted and not blocked opens the poll for voting.
								Intent i = new Intent(MainActivity.this,
										PollActivity.class);
								i.putExtras(b);
								startActivity(i);
								finish();
						}
					} catch (Exception ex) {

					}
				} else {

					// Any result other than "1" shows the retrieval error and returns home, with
					// CLEAR_TOP dropping the screens above it.
					Toast.makeText(MainActivity.this,
							getResources().getString(R.string.ErrorRetrieving),
							Toast.LENGTH_LONG).show();
					Intent i = new Intent(MainActivity.this, HomeActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			} else {

				// A null result shows a network error dialog whose button finishes the activity
				// and ends the process.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources()
						.getString(R.string.networkError));

				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUserLoginTaskProgress() {
		// Shown while the server login runs and kept in mDialog for dismissal on completion.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(getResources().getString(R.string.LoginMessage));
		mDialog.show();
	}

	@Override
	public void onUserLoginTaskCompleted(JSONObject jObj) {

		try {
			// No reply, or one that is not JSON, shows the network error below.
			Log.i("Facebook Login returned", jObj == null ? "nothing" : jObj.toString(1));
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// A null reply leaves mResult null, which leads to the network error dialog below.
			mUser = jObj == null ? null : jObj.getString("username");
			String mResult = jObj == null ? null : jObj.getString("result");
			if (mResult != null) {
				// Result "2" passes the Facebook profile and any publishId to UserExistedActivity;
				// this screen is not finished.
				if (mResult.equals("2")) {
					Bundle mBundle = new Bundle();
					String publishId = getIntent().getExtras().getString("publishId");
					if (publishId != null) {
						mBundle.putString("publishId", publishId);
					}
					mBundle.putString("email", mEmail);
					mBundle.putString("profilePic", mProfilePic);
					mBundle.putString("name", mName);
					mBundle.putString("lastName", mLastName);
					Intent mIntent = new Intent(mActivity,
							UserExistedActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mIntent.putExtras(mBundle);
					startActivity(mIntent);
				} else if (mResult.equals("1") || mResult.equals("0")) {
					// For "1" or "0" the username is stored under "User" in CommonPrefs, and
					// commit writes it synchronously before navigation.
					SharedPreferences mPreferences = mActivity
							.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor mEditor = mPreferences.edit();
					mEditor.putString("User", mUser);
					mEditor.commit();

					// Stored in the field so that onGetPollFromPublishIdTaskCompleted can build
					// the share link.
					mPublishId = getIntent().getExtras().getString("publishId");
					if (mPublishId != null) {
						new GetPollFromPublishIdAsyncTask(
								mActivity, mPublishId, this).execute();
					} else {
						mIntent = new Intent(mActivity, HomeActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
					}
				} else {
					// Other result codes are only logged and leave the user on this screen.
					Log.i("result", "Bad Key" + mResult);
				}
			} else {
				BooleamUtils.getNetworkErrorDialog(
						mActivity,
						getString(R.string.Accept),
						getString(R.string.networkError)).show();
			}
		} catch (JSONException e) {
			// On a JSON error the raw reply is logged for inspection.
			Log.e("Server returned", jObj.toString());
			e.printStackTrace();
		}
	}

}
