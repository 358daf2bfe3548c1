package com.lorravio.booleam.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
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
import com.lorravio.booleam.interfaces.UserRegisterCallBack;
import com.lorravio.booleam.models.User;
import com.lorravio.booleam.tasks.GetPollFromPublishIdAsyncTask;
import com.lorravio.booleam.tasks.UserRegisterAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that handles the user's registration into the servers.
 * 
 */
public class RegisterActivity extends SherlockActivity implements UserRegisterCallBack, GetPollFromPublishIdCallBack
{
	/**
	 * Set to this in onCreate and used as the Context everywhere, including onStart and onStop,
	 * which only run after onCreate.
	 */
	private Activity mActivity;
	/**
	 * Saved String values related to this object.
	 */
	private String mNameVal					= null;
	private String mEmailVal				= null;
	private String mPasswordVal				= null;
	/**
	 * Filled by saveUser; later stored in preferences and compared with a poll's owner.
	 */
	private String mUserVal					= null;
	private ProgressDialog mDialog;
	private Intent mIntent;
	/**
	 * Only set after the server accepts the registration.
	 */
	private String mPublishId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mActivity = this;
		initUI();
	}
	
	/**
	 * Initialize the user interface.
	 */
	@SuppressWarnings("deprecation")
	public void initUI()
	{
		// set the language according to the value stored in shared preferences
		BooleamUtils.setLang(mActivity);
		// set the activity title and styles
		ActionBar mActionBar	= getSupportActionBar();
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));

		// prefill the email field with an account name that looks like an email address
		Pattern mEmailPattern = Patterns.EMAIL_ADDRESS;
		Account[] mAccounts = AccountManager.get(getBaseContext()).getAccounts();
		// Every matching account overwrites the field, so the last email-like account name in the
		// list wins; with none the field keeps its layout default.
		for (Account mAccount : mAccounts)
		{
			if (mEmailPattern.matcher(mAccount.name).matches())
			{
				EditText mEmailEditText	= (EditText) findViewById(R.id.editTextEmail);
				mEmailEditText.setText(mAccount.name);
			}
		}
		
		EditText mNameEditText = (EditText) findViewById(R.id.editTextName);
		mNameEditText.requestFocus();
		
		EditText mConfirmPassword = (EditText) findViewById(R.id.editTextConfirm);
		// Pressing Done on the confirmation field submits the form the same way the register
		// button does.
		mConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
					saveUser(v);
				// Returning false leaves the action unconsumed, so the keyboard's default Done
				// handling still runs after saveUser.
				return false;
			}
		});
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// start tracking this activity with google analytics
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// stop tracking this activity with google analytics
		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}
	
	/**
	 * Validate all the fields on the form and register the user on the 
	 * servers if all the data is correct or raise an error message
	 * if the validation fails.
	 * 
	 * @param view the view that triggered the action
	 */
	public void saveUser(View view)
	{
		// The checks run in a fixed order and each only runs when the previous one passed, so one
		// dialog at most appears, for the first failing field. Any exception while reading the
		// form or starting the task is only printed and the user sees no dialog.
		try
		{
			// initialize all the UI objects
			final EditText mNameEditText		= (EditText) findViewById(R.id.editTextName);
			final EditText mUserEditText		= (EditText) findViewById(R.id.editTextUser);
			final EditText mEmailEditText		= (EditText) findViewById(R.id.editTextEmail);
			final EditText mPasswordEditText	= (EditText) findViewById(R.id.editTextPassword);
			final EditText mConfirmPasswordEditText	= (EditText) findViewById(R.id.editTextConfirm);
			
			// setting the data we received from UI
			mNameVal 			= mNameEditText.getText().toString();
			mUserVal			= mUserEditText.getText().toString();
			mEmailVal			= mEmailEditText.getText().toString();
			mPasswordVal		= mPasswordEditText.getText().toString();
			String mPasswordConfirm	= mConfirmPasswordEditText.getText().toString();
			
			// validations
			if (mNameVal.trim().equals("") || mNameVal.length() < 6) // name at least 6 letters
			{
				AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);

				// set dialog message
				mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
				mAlertDialogBuilder
					.setMessage(getResources().getString(R.string.FullNameAtLeast6))
					.setCancelable(false)
					.setNeutralButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) 
						{
							mNameEditText.requestFocus();
						}
					});

				// create alert dialog
				AlertDialog mAlertDialog = mAlertDialogBuilder.create();

				// show it
				mAlertDialog.show();
			}
			else 
			{
				// Same rule with a minimum of 4: "  Al" passes, "    " does not.
				if (mUserVal.trim().equals("") || mUserVal.length() < 4) // user at least 4 letters
				{
					AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
					
					// set dialog message
					mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
					mAlertDialogBuilder
							.setMessage(getResources().getString(R.string.UserAtLeast4))
							.setCancelable(false)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											mUserEditText.requestFocus();
										}
									});

					// create alert dialog
					AlertDialog mAlertDialog = mAlertDialogBuilder.create();

					// show it
					mAlertDialog.show();
				}
				else 
				{
					if (mEmailVal.trim().equals("")) // empty email?
					{
						AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
						
						// set dialog message
						mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
						mAlertDialogBuilder
								.setMessage(getResources().getString(R.string.EmailEmpty))
								.setCancelable(false)
								.setNeutralButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int id) {
												mEmailEditText.requestFocus();
											}
										});
	
						// create alert dialog
						AlertDialog mAlertDialog = mAlertDialogBuilder.create();
	
						// show it
						mAlertDialog.show();
					} 
					else 
					{
						Pattern mEmailPattern = Patterns.EMAIL_ADDRESS;
						if (!mEmailPattern.matcher(mEmailVal).matches()) // valid email?
						{
							AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
							
							// set dialog message
							mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
							mAlertDialogBuilder
									.setMessage(getResources().getString(R.string.EmailIncorrect))
									.setCancelable(false)
									.setNeutralButton("OK",	new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													mEmailEditText.requestFocus();
												}
											});
		
							// create alert dialog
							AlertDialog mAlertDialog = mAlertDialogBuilder.create();
		
							// show it
							mAlertDialog.show();
						}
						else {
							// Spaces count here too, so "ab    " (6 characters) is accepted as a
							// password while six spaces are not.
							if (mPasswordVal.trim().equals("") || mPasswordVal.length() < 6) // password at least 6 letters
							{
								AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
								
								// set dialog message
								mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
								mAlertDialogBuilder
									.setMessage(getResources().getString(R.string.PassAtLeast6))
									.setCancelable(false)
									.setNeutralButton("OK",	new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int id) {
											mPasswordEditText.requestFocus();
										}
									});
								
								// create alert dialog
								AlertDialog mAlertDialog = mAlertDialogBuilder.create();
								
								// show it
								mAlertDialog.show();
							}
							else 
							{
								if (mPasswordConfirm.trim().equals("")	|| mPasswordConfirm.length() < 6) // repeat password at least 6 letters
								{
									AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
									
									// set dialog message
									mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
									mAlertDialogBuilder
											.setMessage(getResources().getString(R.string.ConfirmPassAtLeast6))
											.setCancelable(false)
											.setNeutralButton("OK",	new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,	int id) {
															mConfirmPasswordEditText.requestFocus();
														}
													});
		
									// create alert dialog
									AlertDialog mAlertDialog = mAlertDialogBuilder.create();
		
									// show it
									mAlertDialog.show();
								}
								else 
								{
									// The comparison is exact and case sensitive; on a mismatch
									// both password fields are cleared so they are typed again
									// together.
									if (!mPasswordVal.equals(mPasswordConfirm)) // password same as repeat password?
									{
										AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);
										
										// set dialog message
										mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
										mAlertDialogBuilder
												.setMessage(getResources().getString(R.string.PasswordsNotMatch))
												.setCancelable(false)
												.setNeutralButton("OK",	new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,	int id) {
																mPasswordEditText.setText("");
																mConfirmPasswordEditText.setText("");
																mPasswordEditText.requestFocus();
															}
														});
			
										// create alert dialog
										AlertDialog mAlertDialog = mAlertDialogBuilder.create();
			
										// show it
										mAlertDialog.show();
									} 
									else 
									{
										User mUserAux = new User();
										
										mUserAux.setUser(mUserVal);
										mUserAux.setName(mNameVal);
										mUserAux.setEmail(mEmailVal);
										mUserAux.setPassword(mPasswordVal);
	
										// everything is ok now proceed to register the user
										new UserRegisterAsyncTask(mActivity, this, mUserAux).execute();
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the screen that shows the terms of use.
	 * 
	 * @param v the view that triggered the action
	 */
	public void callTerms(View v)
	{
		// call the activity to view the terms
		Intent mIntent = new Intent(mActivity, TermsActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Called when GetPollFromPublishIdAsyncTask finishes; that task is only started after a
	 * successful registration opened from a published poll.
	 */
	@Override
	public void onGetPollFromPublishIdTaskCompleted(JSONObject jObj)
	{
		// No reply, or one that is not JSON, shows the network error as below.
		if (jObj == null)
		{
			BooleamUtils.getNetworkErrorDialog(mActivity, getString(R.string.Accept), getString(R.string.networkError)).show();
			return;
		}
		try
		{
			// Variables
			String idPoll = jObj.getString("id_poll");
			String pollName = jObj.getString("poll");
			String idQuestion = jObj.getString("id_question");
			String question = jObj.getString("question");
			String dateToday = jObj.getString("dateToday");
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

			if (result != null)
			{
				if (result.equals("1"))
				{
					// extract the answers from the json object and save them on an array of strings
					String[] answersAux		= new String[answers.length()];
					String[] idAnswersAux	= new String[idAnswers.length()];
					
					try 
					{
						// idAnswers must have at least as many entries as answers, because both
						// are read with the same index; a shorter array throws inside this try and
						// no screen is opened.
						for(int i=0; i<answers.length(); i++)
						{
							answersAux[i]	= answers.getString(i);
							idAnswersAux[i] = idAnswers.getString(i);
						}
						
						// create the bundle
						Bundle b = new Bundle();
						// put all the objects in the bundle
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
						// The share link is built from the publish id read in
						// onUserRegisterTaskCompleted, so it reflects the poll fetched here.
						b.putString("url", "www.votehub.example/poll/"+mPublishId);
						
						// a voted or blocked poll goes to the results activity, or home when
						// its results are private and it isn't the user's own; any other to voting
						if(voted.equals("1") || (block!=null && block.equals("1")))
						{
							Intent i;
							// The owner is matched against the user name typed in this form,
							// ignoring case, so only the poll's owner reaches the results of a
							// private poll.
							if(private_results.equals("1") && !posted.equalsIgnoreCase(mUserVal))
							{
								i = new Intent(this, HomeActivity.class);
								Toast.makeText(this, getResources().getString(R.string.AlreadyVoted), Toast.LENGTH_LONG).show();
							}
							else
								i = new Intent(this, ResultActivity.class);
							
							// Both targets receive the same bundle; HomeActivity gets the poll
							// data even though only the results screen is the poll's own view.
							i.putExtras(b);
							startActivity(i);
						    finish();
						}
						else {
							Intent i = new Intent(this, PollActivity.class);
							i.putExtras(b);
							startActivity(i);
							finish();
						}
					}
					catch (Exception e) {}
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();
					Intent mIntent = new Intent(this, HomeActivity.class);
					// CLEAR_TOP removes any activities above an existing HomeActivity in the back
					// stack, so back does not return to this form.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mIntent);
					finish();
				}
			}
			else
			{
				// Getting an error message as there is no internet connection
				AlertDialog.Builder builder	= new AlertDialog.Builder(this);
				
				builder.setMessage(getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						RegisterActivity.this.finish();
						System.exit(0);
					}
				});
				builder.create().show();
			}
	
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUserRegisterTaskProgress()
	{
		// A new dialog is created on every progress report; mDialog keeps only the latest one.
		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage(getResources().getString(R.string.RegisterMessage));
		mDialog.show();
	}
	
	@Override
	public void onUserRegisterTaskCompleted(JSONObject jObj)
	{
		try
		{
			// No reply, or one that is not JSON, shows the network error below.
			String mResult = jObj == null ? null : jObj.getString("result");
			// mDialog is only created in onUserRegisterTaskProgress, so the register task has to
			// report progress before it reports completion; a null dialog here throws past the
			// JSONException handler.
			if(mDialog.isShowing())
				mDialog.dismiss();
			
			if(mResult != null)
			{
				// "0" and "2" show the UserRegistered and EmailRegistered messages; their OK
				// buttons do nothing, so the form stays filled for the user to correct.
				if (mResult.equals("0"))
				{
					AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);

					// set dialog message
					mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
					mAlertDialogBuilder
							.setMessage(getResources().getString(R.string.UserRegistered))
							.setCancelable(false)
							.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) 
										{
										}
									});

					// create alert dialog
					AlertDialog mAlertDialog = mAlertDialogBuilder.create();

					// show it
					mAlertDialog.show();
				} 
				else if (mResult.equals("1"))
				{
					if(mDialog.isShowing())
						mDialog.dismiss();
					
					// if user is registered then store the user name
					SharedPreferences mPreferences = mActivity.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor mEditor = mPreferences.edit();
					// mUserVal holds the value from the last saveUser call, which is the one that
					// was sent to the server.
					mEditor.putString("User", mUserVal);
					mEditor.commit();
					
					// A missing "publishId" (or no extras at all) sends the user home, and a present
					// one leads to that poll instead.
					mPublishId = getIntent().getStringExtra("publishId");

					if (mPublishId != null) // opened from a published poll: fetch that poll
					{
						new GetPollFromPublishIdAsyncTask(mActivity, mPublishId, this).execute();
					} 
					else // going to the main activity
					{
						Intent mIntent = new Intent(mActivity, HomeActivity.class);
						// Same as above: registration leaves the stack with HomeActivity on top.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mIntent);
						finish();
					}
				} 
				else if (mResult.equals("2"))
				{
					AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(mActivity);

					// set dialog message
					mAlertDialogBuilder.setTitle(getResources().getString(R.string.Error));
					mAlertDialogBuilder
							.setMessage(getResources().getString(R.string.EmailRegistered))
							.setCancelable(false)
							.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) 
										{
										}
									});

					// create alert dialog
					AlertDialog mAlertDialog = mAlertDialogBuilder.create();

					// show it
					mAlertDialog.show();
				} 
				else // just in case there is an error in SQL
				{
					if(mDialog.isShowing())
						mDialog.dismiss();
					// Codes other than "0", "1" and "2" are only logged; the progress dialog has
					// already been closed and the form stays on screen with no message.
					Log.e("Register Error", "Error en SQl "+mResult);
				}
			}
			else
				BooleamUtils.getNetworkErrorDialog(mActivity, getString(R.string.Accept), getString(R.string.networkError)).show();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
