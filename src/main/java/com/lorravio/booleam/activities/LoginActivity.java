/*
 * Signs a user in and then sends them on to the next screen. logIn checks the typed name and
 * password locally and, if both pass, starts UserLoginAsyncTask, which reports back through
 * onUserLoginTaskProgress and then onUserLoginTaskCompleted. On success the name is saved under
 * "User" in "CommonPrefs". If the launching intent carried a "publishId",
 * GetPollFromPublishIdAsyncTask loads that poll and onGetPollFromPublishIdTaskCompleted opens it,
 * its results or the home screen; otherwise the home screen opens directly. The fields mDialog,
 * mUserVal and mPublishId carry state between these callbacks.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.interfaces.GetPollFromPublishIdCallBack;
import com.lorravio.booleam.interfaces.UserLoginCallBack;
import com.lorravio.booleam.tasks.GetPollFromPublishIdAsyncTask;
import com.lorravio.booleam.tasks.UserLoginAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SherlockActivity implements
		UserLoginCallBack, GetPollFromPublishIdCallBack {

	/**
	 * The same object as this, kept so that listeners can use it as a Context.
	 */
	private Activity mActivity;
	/**
	 * onUserLoginTaskCompleted calls isShowing on this dialog, so onUserLoginTaskProgress must set
	 * it before a reply that holds "result" arrives.
	 */
	private ProgressDialog mDialog;
	private Intent mIntent;
	private String mUser;
	/**
	 * Text from the last logIn attempt; it is read later when saving the user and when checking
	 * who owns the poll.
	 */
	private String mUserVal = null;
	private String mPasswordVal = null;
	/**
	 * Set after a successful login and used again to build the shared poll address.
	 */
	private String mPublishId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mActivity = this;
		BooleamUtils.setLang(mActivity);
		initUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}

	public void initUI() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#027cdb")));

		TextView mForgotText = (TextView) findViewById(R.id.textForgot);
		// onTouch fires for every touch event on the text, such as press and release, and each
		// event calls forgotPassword. Returning false lets the view handle the event as well.
		mForgotText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				forgotPassword(v);
				return false;
			}
		});

		EditText mPasswordEditText = (EditText) findViewById(R.id.editTextPasswordLogin);
		mPasswordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Pressing Done on the keyboard in the password field submits just like
						// the login button. Returning false keeps the default editor action
						// handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							logIn(v);
						}
						return false;
					}
				});
	}

	public void logIn(View view) {
		try {
			final EditText mNameEditText = (EditText) findViewById(R.id.editTextUserLogin);
			mUserVal = mNameEditText.getText().toString();

			EditText mPasswordEditText = (EditText) findViewById(R.id.editTextPasswordLogin);
			mPasswordVal = mPasswordEditText.getText().toString();

			AlertDialog.Builder mAlertDialogBuilder;
			AlertDialog mAlertDialog;

			// The empty test uses the trimmed name, but the length test counts the raw text with
			// spaces: "ab" fails, while "  ab", which has four characters, passes.
			if (mUserVal.trim().equals("") || mUserVal.length() < 4) {

				mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
				mAlertDialogBuilder.setTitle(getResources().getString(
						R.string.Error));

				// set dialog message
				mAlertDialogBuilder
						.setMessage(
								getResources().getString(R.string.UserAtLeast4))
						.setCancelable(false)
						.setNeutralButton(mActivity.getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Moves the cursor back to the name field once the error
										// is dismissed.
										mNameEditText.requestFocus();
									}
								});

				mAlertDialog = mAlertDialogBuilder.create();

				// show it
				mAlertDialog.show();

			} else if (mPasswordVal.trim().equals("")
					|| mPasswordVal.length() < 6) {

				// Reached only once the name has passed. The password needs at least six raw
				// characters, so "12345" fails and "123456" passes.
				mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
				mAlertDialogBuilder.setTitle(getResources().getString(
						R.string.Error));

				// set dialog message
				mAlertDialogBuilder
						.setMessage(
								getResources().getString(R.string.PassAtLeast6))
						.setCancelable(false)
						.setNeutralButton(mActivity.getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});

				mAlertDialog = mAlertDialogBuilder.create();

				// show it
				mAlertDialog.show();

			} else {
				// The task receives the name first and then the password.
				String[] mParams = { mUserVal, mPasswordVal };
				new UserLoginAsyncTask(mActivity, this).execute(mParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void forgotPassword(View view) {
		Intent mIntent = new Intent(mActivity, ForgotActivity.class);
		startActivity(mIntent);

	}

	@Override
	public void onUserLoginTaskProgress() {
		// Each login attempt builds a new dialog and replaces the previous reference.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(getResources().getString(R.string.LoginMessage));
		mDialog.show();
	}

	@Override
	public void onUserLoginTaskCompleted(JSONObject jObj) {
		String mResult;
		try {
			// No reply, or one that is not JSON, shows the network error below.
			mResult = jObj == null ? null : jObj.getString("result");

			if (mResult != null) {

				// The server's "result" picks the branch: "0" means the name and password did not
				// match, "1" means success, and any other value only closes the progress dialog.
				if (mResult.equals("0")) {

					AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(
							mActivity);
					mAlertDialogBuilder.setTitle(getResources().getString(
							R.string.Error));

					// set dialog message
					mAlertDialogBuilder
							.setMessage(
									getResources().getString(
											R.string.UserPassNotMatch))
							.setCancelable(false)
							.setNeutralButton(
									getResources().getString(R.string.OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

					AlertDialog mAlertDialog = mAlertDialogBuilder.create();

					// show it
					mAlertDialog.show();

					// Closed after the error dialog is shown, so the error stays on screen while
					// the progress dialog goes away.
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}

				} else if (mResult.equals("1")) {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
					SharedPreferences mPreferences = mActivity
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					Editor mEditor = mPreferences.edit();
					// Saved for other screens; commit writes it before navigation starts.
					mEditor.putString("User", mUserVal);
					mEditor.commit();
					Log.i("Guardando user", mUserVal);

					// A missing "publishId" (or no extras at all) gives null and falls through to
					// HomeActivity.
					mPublishId = getIntent().getStringExtra("publishId");

					// With a publishId the user goes to that poll instead of home. This activity
					// stays open until the poll callback finishes it.
					if (mPublishId != null) {
						new GetPollFromPublishIdAsyncTask(mActivity,
								mPublishId, this).execute();
					} else {
						Intent mIntent = new Intent(mActivity, HomeActivity.class);
						// CLEAR_TOP reuses an existing HomeActivity in the task and removes the
						// activities above it.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
						finish();
					}

				} else {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			} else {
				// A reply that parses but has no "result" never gets here: getString throws, and
				// the catch below logs it.
				BooleamUtils.getNetworkErrorDialog(mActivity,
						getString(R.string.Accept),
						getString(R.string.networkError)).show();
			}
		} catch (JSONException e) {
			// jObj cannot be null here, because a null reply never reaches getString.
			Log.e("Error sent from server", jObj.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Every key read below is required. If any is missing, getString or getJSONArray throws, and
	 * the outer catch only logs it, which leaves this screen open.
	 */
	@Override
	public void onGetPollFromPublishIdTaskCompleted(JSONObject jObj) {
		// No reply, or one that is not JSON, shows the network error as below.
		if (jObj == null) {
			BooleamUtils.getNetworkErrorDialog(mActivity, getString(R.string.Accept), getString(R.string.networkError)).show();
			return;
		}
		String idPoll;
		String pollName;
		String idQuestion;
		String question;
		String posted;
		String postedName;
		String dateToday;
		String expired;
		String expiredText;
		String voted;
		String block;
		String image;
		String video;
		String categoryDesc;
		String result;
		String reported;
		String totalVotes;
		String private_results;

		JSONArray answers;
		JSONArray idAnswers;
		try {
			idPoll = jObj.getString("id_poll");
			pollName = jObj.getString("poll");
			idQuestion = jObj.getString("id_question");
			question = jObj.getString("question");
			dateToday = jObj.getString("dateToday");
			posted = jObj.getString("owner");
			postedName = jObj.getString("owner_name");
			answers = jObj.getJSONArray("answers");
			idAnswers = jObj.getJSONArray("answersids");
			expired = jObj.getString("expired");
			expiredText = jObj.getString("expiredText");
			voted = jObj.getString("voted");
			block = jObj.getString("block");
			image = jObj.getString("image");
			video = jObj.getString("urlvideo");
			categoryDesc = jObj.getString("category");
			reported = jObj.getString("reported");
			totalVotes = jObj.getString("totalVotes");
			private_results = jObj.getString("private_results");
			result = jObj.getString("result");

			if (result != null) {

				if (result.equals("1")) {
					// Both arrays are sized from their own lengths, but one loop over answers
					// fills them both. So answersids must have at least as many entries as
					// answers; a shorter one throws inside this try.
					String[] answersAux = new String[answers.length()];
					String[] idAnswersAux = new String[idAnswers.length()];
					Bundle b;

					// Any exception in this block is caught without action, so the screen stays
					// open and no message is shown.
					try {
						for (int i = 0; i < answers.length(); i++) {
							answersAux[i] = answers.getString(i);
							idAnswersAux[i] = idAnswers.getString(i);
						}

						// This bundle goes unchanged to whichever activity opens, and "from" is
						// always set to "splash".
						b = new Bundle();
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
						// The share address is built from a fixed host and the publishId this
						// login started with.
						b.putString("url", "www.polls.example/poll/"
								+ mPublishId);

						// A poll that was already voted on or is blocked leads to results instead
						// of voting. For example, voted "0", block "1", private_results "1", owner
						// "u1" and user "u2" give HomeActivity with the AlreadyVoted toast; with
						// owner "u2" (case is ignored) it gives ResultActivity.
						if (voted.equals("1")
								|| (block != null && block.equals("1"))) {

							Intent intent;

							if (private_results.equals("1")
									&& !posted.equalsIgnoreCase(mUserVal)) {
								intent = new Intent(this, HomeActivity.class);
								Toast.makeText(
										this,
										getResources().getString(
												R.string.AlreadyVoted),
										Toast.LENGTH_LONG).show();

							} else {
								intent = new Intent(this, ResultActivity.class);
							}

							intent.putExtras(b);
							startActivity(intent);
							finish();
							return;
						} else {
							// The poll was neither voted on nor blocked, so it opens for voting.
							Intent intent = new Intent(this, PollActivity.class);
							intent.putExtras(b);
							startActivity(intent);
							finish();
						}

						return;

					} catch (Exception e) {
					}
				} else {

					// Any result other than "1" tells the user the poll could not be retrieved and
					// returns to home with CLEAR_TOP.
					Toast.makeText(
							this,
							getResources()
									.getString(R.string.ErrorRetrieving),
							Toast.LENGTH_LONG).show();

					Intent i = new Intent(this, HomeActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(
						R.string.Accept),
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

}
