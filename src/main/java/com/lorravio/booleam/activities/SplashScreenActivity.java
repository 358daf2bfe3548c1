/*
 * Shows the splash screen, saves the device language and then picks the first screen to open.
 * onCreate writes a language id to the "CommonPrefs" preferences and starts CheckLoginAsyncTask.
 * That task reports back through onCheckLoginTaskCompleted, which may show an update dialog, may
 * clear preferences and open MainActivity, or may call splashHandler. splashHandler waits
 * SPLASH_TIME_OUT milliseconds and then routes by the "fromTo" extra, by a link URI, or through
 * FromMenu. For a poll link with a logged-in user it starts GetPollFromPublishIdAsyncTask, whose
 * callback chooses PollActivity, ResultActivity or HomeActivity. mUser and mPollId are set inside
 * splashHandler's runnable and read later by the poll callback and FromMenu.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.interfaces.CheckLoginCallBack;
import com.lorravio.booleam.interfaces.GetPollFromPublishIdCallBack;
import com.lorravio.booleam.tasks.CheckLoginAsyncTask;
import com.lorravio.booleam.tasks.GetPollFromPublishIdAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements CheckLoginCallBack, GetPollFromPublishIdCallBack {

	// Set the duration of the splash screen
	private static int SPLASH_TIME_OUT = 3000;
	/**
	 * The same object as this, kept so that anonymous listeners and runnables can pass the
	 * activity as a Context.
	 */
	private Activity mActivity;
	/**
	 * The poll publish id, taken from the second path segment of a link or from the "publishId"
	 * extra; the poll callback later builds the share "url" from it.
	 */
	private String mPollId = null;
	/**
	 * Holds the intent for the next screen; each routing branch overwrites it before calling
	 * startActivity.
	 */
	private Intent mIntent = null;
	/**
	 * Set only when the delayed runnable runs. The value "empty" means no user is logged in, and
	 * FromMenu and the poll callback branch on it.
	 */
	private String mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		mActivity = this;
		
		// This runs synchronously, so idLang is already committed before the login task is
		// started.
		DetectAndSaveDeviceLanguage();
		
		// Routing does not happen here: it continues when the task calls onCheckLoginTaskCompleted
		// on this activity.
		new CheckLoginAsyncTask(mActivity, this).execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when this screen is visible.
		EasyTracker.getInstance(mActivity).activityStart(mActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Maps the first two characters of the locale string to an "idLang" string: en→1, es→2, fr→3,
	 * de→4, pt→5, it→6, and any other language→1. For example, locale "pt_BR" gives "pt" and
	 * stores "5".
	 */
	private void DetectAndSaveDeviceLanguage() {
		Locale mCurrent = getResources().getConfiguration().locale;
		String mLocaleAux = mCurrent.toString().substring(0, 2);
		SharedPreferences mSharedPreferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		
		Editor mEditor = mSharedPreferences.edit();

		if(mLocaleAux.equals("en"))
		{
			mEditor.putString("idLang", "1");
		}
		else if (mLocaleAux.equals("es"))
		{
			mEditor.putString("idLang", "2");
		}
		else if (mLocaleAux.equals("fr"))
		{
			mEditor.putString("idLang", "3");
		}
		else if (mLocaleAux.equals("de"))
		{
			mEditor.putString("idLang", "4");
		}
		else if (mLocaleAux.equals("pt"))
		{
			mEditor.putString("idLang", "5");
		}
		else if (mLocaleAux.equals("it"))
		{
			mEditor.putString("idLang", "6");
		}
		else
		{
			mEditor.putString("idLang", "1");
		}
		
		// commit writes synchronously, so the value is saved before onCreate goes on.
		mEditor.commit();
	}
	
	/**
	 * Routes in this order of checks: first a "fromTo" extra of "pendings", then link data in the
	 * intent, and otherwise FromMenu. Every route that starts an activity also finishes the
	 * splash.
	 */
	private void splashHandler(){
		/*
		 * Showing splash screen with a timer, then routing to the next screen
		 */
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The user is read after the delay, not in onCreate.
				mUser = BooleamUtils.getUser(mActivity);
				
				Bundle mBundle = mActivity.getIntent().getExtras();
				if(mBundle != null){
					String mFromTo = mBundle.getString("fromTo");
					
					if(mFromTo != null){					
						if(mFromTo.equals("pendings")){
							mIntent = new Intent(mActivity, HomeActivity.class);
							mIntent.putExtra("from", "splash");
					        mIntent.putExtra("tab", "pendings");
							startActivity(mIntent);
							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				            // Removes the notification with id 0 once the pendings tab is opened
				            // from it.
				            notificationManager.cancel(0);
					        finish();
						}
					}
					else { 
						// Link data is split into path segments. A path of the form "/poll/abc"
						// gives ["poll", "abc"], so index 1 is the publish id.
						Uri mData = getIntent().getData();
						if(mData != null){
								List<String> mParams = mData.getPathSegments();
								if(mParams.size() > 1)
								{
									mPollId = mParams.get(1);
								}
								else
								{
									// With fewer than two segments, the id falls back to the
									// "publishId" extra. The extras are known to be non-null in
									// this branch.
									mPollId = getIntent().getExtras().getString("publishId");
								}
						                             
					            // A guest goes to MainActivity carrying the publish id. A
					            // logged-in user first fetches the poll, and
					            // onGetPollFromPublishIdTaskCompleted then picks the screen.
					            if(mUser.equals("empty"))
								{
									mIntent = new Intent(mActivity, MainActivity.class);
									mIntent.putExtra("from", "splash");
							        mIntent.putExtra("publishId", mPollId);
							        startActivity(mIntent);
							        finish();
								}
								else
								{
					           	 new GetPollFromPublishIdAsyncTask(mActivity, mPollId,
					                     SplashScreenActivity.this).execute();
								}
							}
						else{
							// With extras present but no "fromTo" value and no link data, routing
							// falls through to FromMenu.
							FromMenu();
						}
					}
				}
				else{
					// Same link handling as above. Here the intent has no extras, so
					// getStringExtra is used instead of getExtras().getString.
					Uri mData = getIntent().getData();
					if(mData != null){
							List<String> mParams = mData.getPathSegments();
							if(mParams.size() > 1)
							{
								mPollId = mParams.get(1);
							}
							else
							{
								mPollId = getIntent().getStringExtra("publishId");
							}
					                             
				            if(mUser.equals("empty"))
							{
								mIntent = new Intent(mActivity, MainActivity.class);
								mIntent.putExtra("from", "splash");
						        mIntent.putExtra("publishId", mPollId);
						        startActivity(mIntent);
						        finish();
							}
							else
							{
				           	 new GetPollFromPublishIdAsyncTask(mActivity, mPollId,
				                     SplashScreenActivity.this).execute();
							}
						}
					else{
						FromMenu();	
					}	
				}
			}
		}, SPLASH_TIME_OUT);
		
	}

	/**
	 * Reads "changed", "version" and "update" before any branching. If any of these keys is
	 * missing, getString throws a JSONException, which is caught below and only printed, so no
	 * screen is started.
	 */
	@Override
	public void onCheckLoginTaskCompleted(JSONObject jObj) {
		// No reply, or one that is not JSON, shows the network error as a failed poll lookup does.
		if (jObj == null) {
			BooleamUtils.getNetworkErrorDialog(mActivity, getString(R.string.Accept), getString(R.string.networkError)).show();
			return;
		}
		try {
			Log.i("json es", jObj.toString());
			
			String mChanged = jObj.getString("changed");
			String mLatestVersion = jObj.getString("version");
			String mUpdate = jObj.getString("update");
			if(mUpdate != null){
				// An "update" of "1" is mandatory: the dialog cannot be cancelled, and its only
				// button opens the store and ends the process.
				if(mUpdate.equals("1")){
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);

					mBuilder.setTitle(
							getResources().getString(
									R.string.app_name));
					mBuilder.setMessage(
							getResources().getString(
									R.string.MandatoryUpdate));
					mBuilder.setNeutralButton(
							getResources().getString(
									R.string.Accept),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final String mAppPackageName = getPackageName(); // getPackageName() from Context or Activity object
								        try {
								            // The market: scheme opens the store app. If no app
								            // handles it, ActivityNotFoundException switches to
								            // the web store page.
								            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppPackageName)));
								            finish();
								            // Ends the whole process, not just this activity, so
								            // the app cannot be used after it sends the user to
								            // the store.
								            System.exit(0);
								        } 
								        catch (ActivityNotFoundException anfe) {
								        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mAppPackageName)));
								            finish();
								            System.exit(0);
								        }
									}
								});
					mBuilder.setCancelable(false);
					AlertDialog mAlert = mBuilder
							.create();
					mAlert.show();
				}
				else if(mUpdate.equals("2")){
					SharedPreferences mPreferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					String mDeviceVersion = mPreferences.getString("latestVersion", "0");
					// For example, stored "3" and server "4" show the dialog and store "4", so the
					// same version prompts only once. The default "0", used when no version was
					// stored, skips the dialog.
					if(Integer.parseInt(mDeviceVersion) < Integer.parseInt(mLatestVersion) && !mDeviceVersion.equals("0")){
						Editor mEditor = mPreferences.edit();
						mEditor.putString("latestVersion", mLatestVersion);
						mEditor.commit();
						
						AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);

						mBuilder.setTitle(
								getResources().getString(
										R.string.app_name));
						mBuilder.setMessage(
								getResources().getString(
										R.string.OpcionalUpdate));
						mBuilder.setPositiveButton(
								getResources().getString(
										R.string.Accept),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										final String mAppPackageName = getPackageName(); // getPackageName() from Context or Activity object
									        try {
									            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppPackageName)));
									            finish();
									            System.exit(0);
									        } 
									        catch (ActivityNotFoundException anfe) {
									        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mAppPackageName)));
									            finish();
									            System.exit(0);
									        }
										}
									});
						mBuilder.setNeutralButton(
								getResources().getString(
										R.string.Cancel),
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												// Declining the optional update continues with
												// normal routing.
												splashHandler();
											}
										});
						mBuilder.setCancelable(false);
						AlertDialog mAlert = mBuilder
								.create();
						mAlert.show();
					}
					else if (mChanged.equals("1")) {
						Editor mEditor = mPreferences.edit();
						mEditor.clear();
						mEditor.commit();

						mIntent = new Intent(mActivity,
								MainActivity.class);
						mIntent.putExtra("from", "splash");
						startActivity(mIntent);
						finish();
					} 
					else{
						// No update prompt and no change, so normal delayed routing follows.
						splashHandler();
					}
				}
				else{
					if (mChanged.equals("1")) {
						SharedPreferences mPreferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
						Editor mEditor = mPreferences.edit();
						mEditor.clear();
						mEditor.commit();

						mIntent = new Intent(mActivity,
								MainActivity.class);
						mIntent.putExtra("from", "splash");
						startActivity(mIntent);
						finish();
					} else {
						// Without an "update" of "1" or "2", only "changed" decides between
						// resetting preferences and normal routing.
						splashHandler();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onGetPollFromPublishIdTaskCompleted(JSONObject jObj) {
		// No reply, or one that is not JSON, shows the network error below.
		if (jObj == null) {
			BooleamUtils.getNetworkErrorDialog(mActivity, getString(R.string.Accept), getString(R.string.networkError)).show();
			return;
		}
		Log.i("El json es", jObj.toString());
        try {
        	// Every field is read before "result" is checked. A missing key throws a
        	// JSONException, caught at the end, and no screen opens.
        	String idPoll = jObj.getString("id_poll");
            String pollName = jObj.getString("poll");
            String idQuestion = jObj.getString("id_question");
            String question = jObj.getString("question");
            // The value is discarded, but the key must still exist or getString throws.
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
					// The two arrays are filled in parallel using the length of answers, so an
					// idAnswers array shorter than answers throws inside this try.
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
						// Builds the poll's share URL by appending mPollId to the site's poll
						// path.
						b.putString("url", "www.booleam.com/poll/" + mPollId);
						b.putString("privateResults", private_results);

						// A guest is sent to MainActivity with the full poll bundle.
						if (mUser.equals("empty")) {
							Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
							i.putExtras(b);
							startActivity(i);
							finish();
						}
						else {
						    // A poll the user has not voted on and that is not blocked opens
						    // PollActivity for voting. Otherwise the results route below applies.
						    if (!voted.equals("1") && !(block != null && block.equals("1"))) {
						    	Intent i = new Intent(SplashScreenActivity.this, PollActivity.class);
								i.putExtras(b);
								startActivity(i);
								finish();
							} 
							else {
								Intent i = null;
								// Private results are shown only to the owner, matched to mUser
								// ignoring case. Any other user gets the AlreadyVoted toast and
								// HomeActivity, while the owner, or anyone when results are
								// public, gets ResultActivity.
								if(private_results.equals("1") && !(posted.equalsIgnoreCase(mUser))) {
					        		i = new Intent(SplashScreenActivity.this, HomeActivity.class);
									Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.AlreadyVoted), Toast.LENGTH_LONG).show();
					        	}
								else {
									i = new Intent(SplashScreenActivity.this, ResultActivity.class);
								}
								i.putExtras(b);
								startActivity(i);
								finish();
							}
						}

					} catch (Exception e) {
					}
				} else {
					// A "result" other than "1" means the poll could not be retrieved, so the user
					// lands on HomeActivity after a toast.
					Toast.makeText(SplashScreenActivity.this, getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();
					Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
					startActivity(i);
					finish();
				}
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
				builder.setMessage(getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
				{
					// The dialog's only button closes the activity and ends the process.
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
	
	/**
	 * This is the route when there is no notification target and no link: a guest goes to
	 * MainActivity with "from" set to "splash", and a logged-in user goes to HomeActivity. mUser
	 * must already be set, because splashHandler's runnable is the only caller.
	 */
	private void FromMenu(){
			if(mUser.equals("empty"))
			{
				mIntent = new Intent(mActivity, MainActivity.class);
		        mIntent.putExtra("from", "splash");
			}
			else
			{
				mIntent = new Intent(mActivity, HomeActivity.class);
			}
			
			startActivity(mIntent);
	        finish();
    }
}
