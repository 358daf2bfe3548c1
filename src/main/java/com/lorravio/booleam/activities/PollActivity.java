/*
 * Shows a single poll handed over in the launching Intent's extras, lets the user choose one
 * answer and vote, and lets them report the poll. onCreate copies the extras into fields, builds
 * one radio button per answer and adds an optional image and YouTube player. vote() puts the
 * chosen answer and an optional comment into static fields, and voteTask then posts them through
 * the static getJsonFromServer, which also stores the reply's voted and idFriend flags statically.
 * After a successful vote the activity moves to the results screen or back to the list it came
 * from, sometimes first offering to follow the poster through followTask. Reporting runs
 * ReportOptionsJson (fetch categories and pick one), then SendReport and SaveReportJson, and it
 * sets reporting so that onBackPressed adds refresh extras.
 */
package com.lorravio.booleam.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.Gson;
import com.lorravio.booleam.Categories;
import com.lorravio.booleam.FeedImageView;
import com.lorravio.booleam.R;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.models.Category;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate calls methods on the extras answers, idAnswers, totalVotes, expiredText, expired,
 * posted, from and privateResults without null checks, so the launching Intent must supply all of
 * them.
 */
public class PollActivity extends SherlockFragmentActivity{

	LinearLayout ll;
	String urlPublished;
	String image;
	String video;
	/**
	 * The comment, answer and id_answer fields and the question id are static because
	 * getJsonFromServer is static and builds its form from them rather than from parameters; the
	 * vote dialog buttons must set them before voteTask runs.
	 */
	static String comment;
	static String id_answer;
	static String answer;
	/**
	 * Holds the EditText of the vote dialog currently shown, so the OK button's listener can read
	 * what was typed.
	 */
	static EditText commentText;
	RadioGroup rg;
	Button voteButton;
	/**
	 * Set from the vote reply only when its result is "1". onPostExecute compares it with the text
	 * "null" to decide whether to offer following the poster.
	 */
	static String idFriend;
	/**
	 * Parallel arrays: answer i is shown on the radio button with id i and tagged with
	 * idAnswers[i], so idAnswers must be at least as long as answers.
	 */
	String[] answers;
	String[] idAnswers;
	String pollName;
	String question;
	static String idQuestion;
	String idPoll;
	String posted;
	String postedName;
	String expired;
	/**
	 * Overwritten in onCreate by the "from" extra. It picks the back-navigation target and the
	 * extras put on the Intent after voting.
	 */
	String from = " ";
	String reported;
	String categoryDesc;
	String totalVotes;
	String privateResults;
	/**
	 * Written on the voteTask background thread and read in onPostExecute in place of the task's
	 * return value.
	 */
	String serverResult;
	/**
	 * Set by SendReport. onBackPressed then adds "voted" and "tab"/"from" extras to its Intent.
	 */
	boolean reporting = false;
	/**
	 * Comes from the vote reply. "1" selects the already-voted branch in voteTask.onPostExecute.
	 */
	static String voted;

	ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	/**
	 * Expected forms are "NO", "EXPIRED", "<days>-D" or "<hours>:<minutes>-T"; onCreate turns them
	 * into localized text.
	 */
	static String expiredText;
	/**
	 * Rebuilt with BooleamUtils.createKey from the current user just before each request that
	 * sends it.
	 */
	private static String key;
	/**
	 * First read in onCreate with default " " to compare against the poster, then read again in
	 * voteTask with default "empty" before the vote is sent.
	 */
	static String user;

    private Locale myLocale; 
    ArrayList<String> reportCatsIds = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView so the layout is inflated with the resources of the chosen
		// locale.
		setLang();
		setContentView(R.layout.activity_poll);
		
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));

		// getExtras() returns null when the Intent carries no extras, so this activity must always
		// be started with them.
		Bundle b = getIntent().getExtras();

		answers = b.getStringArray("answers");
		idAnswers = b.getStringArray("idAnswers");
		pollName = b.getString("namePoll");
		question = b.getString("question");
		idQuestion = b.getString("idQuestion");
		idPoll = b.getString("idPoll");
		posted = b.getString("posted");
		postedName = b.getString("postedName");
		expired = b.getString("expired");
		expiredText = b.getString("expiredText");
		from = b.getString("from");
		image = b.getString("image");
		video = b.getString("video");
		reported = b.getString("reported");
		categoryDesc = b.getString("categoryDesc");
		totalVotes = b.getString("totalVotes");
		urlPublished = b.getString("url");
		privateResults = b.getString("privateResults");
		// The server sends the text "null" when no votes exist, and it is shown as "0". trim()
		// tolerates surrounding whitespace.
		if(totalVotes.trim().equals("null")){
			totalVotes = "0";
		}
		if (reported != null) {
			if(reported.equals("1")){
				TextView tvReport = (TextView) findViewById(R.id.textViewPollReport);
				tvReport.setText(getResources().getString(R.string.Reported));
			}
		}
		String expiredTextAux = null;
		// Example: "3-D" splits into ["3","D"] and becomes "Expires: 3 Days". "05:30-T" splits
		// into ["05:30","T"], then into ["05","30"], and becomes "Expires: 05 Hours 30 Minutes".
		// Any other suffix leaves expiredTextAux null.
		if(expiredText.equals("NO")){
			expiredTextAux = getResources().getString(R.string.NoExpirationDate);
		}else if(expiredText.equals("EXPIRED")){
			expiredTextAux = getResources().getString(R.string.ThisPollHasExpired);
		}else{
			// Values other than "NO" and "EXPIRED" must contain a hyphen, because parts[1] is read
			// unconditionally.
			String[] parts = expiredText.split("-");
			String part1 = parts[0];
			String part2 = parts[1];
			if(part2.equals("D")){		
				expiredTextAux = getResources().getString(R.string.Expires) + ": "+ part1 + " " + getResources().getString(R.string.Days) ;			
			}else if (part2.equals("T")){
				String[] time = parts[0].split(":");
				expiredTextAux = getResources().getString(R.string.Expires) + ": "+ time[0] + " " + getResources().getString(R.string.Hours)+
						" " + time[1] + " " + getResources().getString(R.string.Minutes);
			}
		}

		// The label is only made visible and filled when expired is "0". For any other value its
		// layout visibility is left untouched.
		if(expired.equals("0")){
			TextView dateExpirationView = (TextView) findViewById(R.id.textPollExpirationDate);
			dateExpirationView.setVisibility(View.VISIBLE);
			dateExpirationView.setText(expiredTextAux);
		}

		TextView textPosted = (TextView) findViewById(R.id.textPollPostedBy);
		textPosted.setText(getResources().getString(R.string.PostedBy) +": "+ posted+", "+postedName);
		TextView textCategory = (TextView) findViewById(R.id.textPollCategory);
		textCategory.setText(getResources().getString(R.string.Category) +": "+ categoryDesc);
		TextView totalVotesTextView = (TextView) findViewById(R.id.textPollTotalVotes);
		totalVotesTextView.setText(getResources().getString(R.string.TotalVotes) +": "+ totalVotes);
		TextView textName = (TextView) findViewById(R.id.textPollNamePoll);
		TextView textQuestion = (TextView) findViewById(R.id.textPollQuestion);
		voteButton = (Button) findViewById(R.id.BtnPollVote);
		// Kept disabled until a radio button's listener enables it, so vote() is normally reached
		// with a selection.
		voteButton.setEnabled(false);
		// Appends to the label text that the layout already holds rather than replacing it.
		textName.setText(textName.getText() + ": " + pollName);
		textQuestion.setText(question);

		ll = (LinearLayout) findViewById(R.id.linearLayoutPollAnswers);
		final RadioButton[] rb = new RadioButton[answers.length];
		// Built in code and placed inside the layout's answer container. The group enforces that
		// only one answer is checked at a time.
		rg = new RadioGroup(this); // create the RadioGroup
		rg.setOrientation(RadioGroup.VERTICAL);

		for(int i=0; i<=answers.length-1; i++) {
			rb[i]  = new RadioButton(this);
			rg.addView(rb[i]); // the RadioButtons are added to the radioGroup instead of the layout
			rb[i].setText((i+1)+"-)" +" " + answers[i]);
			rb[i].setTextColor(getResources().getColor(R.color.white));
			// The view id is the array index, so vote() can map the checked id straight back to
			// answers[id].
			rb[i].setId(i);
			// The tag carries the server's answer id, which is sent as id_answer.
			rb[i].setTag(idAnswers[i]);
			rb[i].setHighlightColor(getResources().getColor(R.color.green));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			params.setMargins(0, 5, 0, 5); 
			rb[i].setLayoutParams(params); 
			rb[i].setButtonDrawable(R.drawable.radioblue);

			// The group fires this listener for the newly checked button and for the one it
			// unchecks, so exactly one button shows the white drawable. The vote button is enabled
			// on the first check and is not disabled again here.
			rb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						buttonView.setButtonDrawable(R.drawable.radiowhite);
						voteButton.setBackgroundColor(getResources().getColor(R.color.green));
						voteButton.setEnabled(true);
					}else{
						buttonView.setButtonDrawable(R.drawable.radioblue);
					}
				}

			});

		}

		ll.addView(rg);

		FeedImageView iv = (FeedImageView) findViewById(R.id.imageViewPoll);
		// A null image hides the view. Otherwise the image is loaded through Volley's shared
		// ImageLoader from BooleamUtils.imagesDomain plus the relative path.
		if(image!=null){
			iv.setImageUrl(BooleamUtils.imagesDomain + image, imageLoader);
			iv.setVisibility(View.VISIBLE);
			iv.setResponseObserver(new FeedImageView.ResponseObserver() {
				@Override
				public void onError() {
				}

				@Override
				public void onSuccess() {
				}
			});				
		}else{
			iv.setVisibility(View.GONE);
		}

		final RelativeLayout videoView = (RelativeLayout) findViewById(R.id.videoViewPoll);
		// A YouTubePlayerSupportFragment is added into the videoViewPoll container. Without a
		// video the container is hidden.
		if(video!=null){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			YouTubePlayerSupportFragment fragment = new YouTubePlayerSupportFragment();
			fragmentTransaction.add(R.id.videoViewPoll, fragment);
			fragmentTransaction.commit();
			fragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider,
						YouTubePlayer player, boolean wasRestored) {
					// When the player is restored from saved state it is not reloaded, so playback
					// is not restarted. Otherwise the id is extracted from the stored URL.
					if (!wasRestored) {
						player.loadVideo(BooleamUtils.getYoutubeVideoIdFromUrl(video));
					}
				}

				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider,
						YouTubeInitializationResult errorReason) {
				}

			}); 
		}else{
			videoView.setVisibility(View.GONE);
		}
		
		LinearLayout report = (LinearLayout) findViewById(R.id.LinearPollReport);
		SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		user = preferencias.getString("User", " ");
		// Case-insensitive match: the poll's author gets no report option, and everyone else opens
		// the category list on click.
		if(posted.equalsIgnoreCase(user)){
			report.setVisibility(View.GONE);
		}else{
			report.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new task is created on every click because an AsyncTask instance can only
					// be executed once.
					new ReportOptionsJson().execute();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop are paired for analytics session tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Called with the clicked View, the signature Android uses for onClick handlers. It reads the
	 * selection, then asks for a comment before voting.
	 */
	public void vote(View v){
		// getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById then yields
		// null, which leads to the "must select" toast.
		RadioButton selectRadio = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
		if(selectRadio!=null){
			// The radio id equals the answer's index (set in onCreate), so answer text and answer
			// id come from the same position.
			answer = answers[selectRadio.getId()];
			id_answer = selectRadio.getTag().toString();

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.Comments));
			alert.setMessage(getResources().getString(R.string.PleaseLeaveAComment));
			commentText = new EditText(this);
			alert.setView(commentText);
			alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					comment = commentText.getText().toString();
					// Disabling the button stops a second tap from starting another voteTask while
					// this one runs.
					voteButton.setEnabled(false);
					new voteTask().execute();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel still submits the vote, only with an empty comment. It reads the
					// checked button again to set answer and id_answer.
					comment = "";
					RadioButton selectRadio = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
					answer = answers[selectRadio.getId()];
					id_answer = selectRadio.getTag().toString();
					voteButton.setEnabled(false);
					new voteTask().execute();
				}
			});
			// The dialog cannot be dismissed by back or an outside tap, so one of its two buttons,
			// both of which vote, must be pressed.
			alert.setCancelable(false);
			alert.show();
		}else{
			Toast.makeText(this, getResources().getString(R.string.MustSelectAnOption), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts the vote to the given URL. The form fields come only from static state: idQuestion
	 * from onCreate, answer, id_answer and comment from vote(), and user and key from voteTask. It
	 * returns the reply's "result" string, or null when the body is not JSON or has no "result".
	 * An IOException from the request itself propagates to the caller.
	 */
	public static String getJsonFromServer(String url) throws IOException{

		DefaultHttpClient httpClient = new DefaultHttpClient();
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		HttpPost method = new HttpPost(uri);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id_question", idQuestion));
		nameValuePairs.add(new BasicNameValuePair("answer", answer));
		nameValuePairs.add(new BasicNameValuePair("id_answer", id_answer));
		nameValuePairs.add(new BasicNameValuePair("comment", comment));
		nameValuePairs.add(new BasicNameValuePair("user", user));
		nameValuePairs.add(new BasicNameValuePair("key", key));
		// The form is URL-encoded as UTF-8, while the reply below is decoded as ISO-8859-1.
		method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		HttpResponse response = httpClient.execute(method);
		InputStream data = null;
		data = response.getEntity().getContent();
		JSONObject jObj = null;
		String json = "";

		try {
			// Lines are re-joined with "\n". If reading fails, json stays empty and the parse
			// below fails, so the method returns null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			data.close();
			json = sb.toString();

		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString()+" "+json);
			return null;
		}
		String result = null;
		try {
			// voted and idFriend are updated only on result "1". For other results they keep their
			// earlier values, and a missing key ends in the swallowed JSONException with result
			// still null.
			if(jObj.getString("result").equals("1")){	
				voted = jObj.getString("voted");
				idFriend = jObj.getString("idFriend");
			}
			result = jObj.getString("result");
		} catch (JSONException e) {
		}
		return result;
	}
	
	/**
	 * With an empty "locale" preference the device locale is kept. Otherwise the JVM default
	 * locale and the base context's resource configuration are switched to the stored language.
	 */
	public void setLang(){ 

        SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        String lang = preferencias.getString("locale", "");
      	if (!lang.equalsIgnoreCase(""))
        { 
            myLocale = new Locale(lang); 
            Locale.setDefault(myLocale); 
            Configuration config = new Configuration(); 
            config.locale = myLocale;               
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics()); 
            } 
    }

	/**
	 * Every menu item, including the action bar's home/up button enabled in onCreate, is treated
	 * as back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		onBackPressed();
		return true;
	}
	
	/**
	 * The "from" extra picks where back goes. "share" goes to NewPollActivity, "trending", "user"
	 * and "search" go to their own screens, and any other value, such as "mypendings" or "poll",
	 * goes to HomeActivity. Each branch finishes this activity.
	 */
	@Override
	public void onBackPressed(){
		if(from.equals("share")){
			Intent i = new Intent(PollActivity.this, NewPollActivity.class);
			startActivity(i);
			finish();
		}else if(from.equals("trending")){
			Intent i = new Intent(PollActivity.this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// After a report the caller is told to refresh: "voted" is "2" for trending, user and
			// search, and "1" together with the "pendings" tab in the default branch.
			if(reporting){
				i.putExtra("tab", "trending");
				i.putExtra("voted", "2");
			}
			startActivity(i);
			finish();
		}else if(from.equals("user")){
			Intent i = new Intent(PollActivity.this, UserProfileActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(reporting){
				i.putExtra("from", "poll");
				i.putExtra("voted", "2");
			}
			startActivity(i);
			finish();
		}else if(from.equals("search")){
			Intent i = new Intent(PollActivity.this, SearchPollActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(reporting){
				i.putExtra("from", "poll");
				i.putExtra("voted", "2");
			}
			startActivity(i);
			finish();			
		}else{
			Intent i = new Intent(PollActivity.this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(reporting){
				i.putExtra("tab", "pendings");
				i.putExtra("voted", "1");
			}
			startActivity(i);
			finish();			
		}
	}

	/**
	 * Sends the vote in the background and routes the user on the UI thread according to the
	 * stored server result.
	 */
	class voteTask extends AsyncTask<Void, Void, String>{

		/**
		 * Set to false only when BooleamUtils.isConnected rejects the URL, which leads to the
		 * network-error dialog instead of reading serverResult.
		 */
		private boolean isConnected = true;
		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {
			// The progress dialog cannot be cancelled, so the user waits until onPostExecute
			// dismisses it.
			dialog = new ProgressDialog(PollActivity.this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = BooleamUtils.domain+"vote.php";

			// When there is no connection, the request is skipped and onPostExecute shows the
			// network dialog instead of reading serverResult.
			if (BooleamUtils.isConnected(PollActivity.this, url)) {
				try{

					// user and key are static and must be set here, right before getJsonFromServer
					// reads them.
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					user = preferencias.getString("User", "empty");
					key = BooleamUtils.createKey(user);
					serverResult = getJsonFromServer(url);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				isConnected = false;
			}

			// The return value is unused. The outcome travels through serverResult and
			// isConnected.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog.isShowing())
				dialog.dismiss();
			if(isConnected){
				// serverResult holds the reply's "result" value: "1" means accepted, "2"
				// means accepted but marked blocked, and anything else, or no reply (null), shows
				// the voting error.
				if("1".equals(serverResult)){
					// The bundle repeats the poll data that onCreate received, adds the reply's
					// voted flag and sets "from" to "trending" or "poll" for the next screen.
					Bundle b = new Bundle();
					b.putStringArray("answers", answers);
					b.putStringArray("idAnswers", idAnswers);
					b.putString("namePoll", pollName);
					b.putString("question", question);
					b.putString("idQuestion", idQuestion);
					b.putString("idPoll", idPoll);
					b.putString("posted", posted);
					b.putString("postedName", postedName);
					b.putString("expired", expired);
					if(from.equals("trending")){
						b.putString("from", "trending");
					}else{
						b.putString("from", "poll");
					}
					b.putString("expiredText", expiredText);
					b.putString("voted", voted);
					b.putString("reported", reported);
					b.putString("image", image);
					b.putString("video", video);
					b.putString("categoryDesc", categoryDesc);
					b.putString("url", urlPublished);
					// The server reports the user had already voted: a toast says so, then the
					// same private-results routing as a fresh vote applies, without the follow
					// prompt.
					if(voted.equals("1") ){
						Toast.makeText(PollActivity.this, getResources().getString(R.string.AlreadyVoted), Toast.LENGTH_LONG).show();
						Intent i;
						// With private results, anyone other than the poster goes back to the
						// screen they came from instead of ResultActivity. The poster always
						// reaches ResultActivity.
						if(privateResults.equals("1")&& !posted.equalsIgnoreCase(user)){
							Toast.makeText(PollActivity.this, getResources().getString(R.string.ThanksForVoting), Toast.LENGTH_LONG).show();
							if(from.equals("user")){
								i = new Intent(PollActivity.this, UserProfileActivity.class);
							}else if(from.equals("search")){
								i = new Intent(PollActivity.this, SearchPollActivity.class);
							}else{
								i = new Intent(PollActivity.this, HomeActivity.class);
							}
						}else{
							i = new Intent(PollActivity.this, ResultActivity.class);
						}
						// NEW_TASK with CLEAR_TOP, and finish() before startActivity, keep this
						// poll screen out of the back stack.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtras(b);
						finish();
						startActivity(i);
					}else{
						Toast.makeText(PollActivity.this, getResources().getString(R.string.VoteRegistered), Toast.LENGTH_LONG).show();
						// The offer to follow appears only when the reply's idFriend is the text
						// "null" and the voter is not the poster. Otherwise the code navigates
						// right away.
						if("null".equals(idFriend) && !posted.equalsIgnoreCase(user)){
							AlertDialog.Builder adb = new AlertDialog.Builder(PollActivity.this);
							adb.setTitle(getResources().getString(R.string.Follow));
							adb.setMessage(getResources().getString(R.string.WouldYouLikeToFollow)+" "+ posted+" ?");
							adb.setNegativeButton(PollActivity.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent i;
									if(privateResults.equals("1")&& !posted.equalsIgnoreCase(user)){
										Toast.makeText(PollActivity.this, getResources().getString(R.string.ThanksForVoting), Toast.LENGTH_LONG).show();
										i = new Intent(PollActivity.this, HomeActivity.class);
									}else{
										i = new Intent(PollActivity.this, ResultActivity.class);
									}
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtras(b);
									if(from.equals("mypendings")){
										b.putString("from", "mypendings");
										i.putExtra("tab", "pendings");
										i.putExtra("voted", "1");
										i.putExtra("idPoll", idPoll);
									}else if(from.equals("user")){
										i.putExtra("idPoll", idPoll);
										i.putExtra("from", "user");
									}else if(from.equals("search")){
										i.putExtra("idPoll", idPoll);
										i.putExtra("from", "search");
									}
									finish();
									startActivity(i);
								}
							});
							// Ok starts followTask for the poster. Navigation then happens in
							// followTask.onPostExecute instead of here.
							adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									new followTask(posted).execute();
								}
							});
							adb.show();

						}else{
							Intent i;
							if(privateResults.equals("1")&& !posted.equalsIgnoreCase(user)){
								Toast.makeText(PollActivity.this, getResources().getString(R.string.ThanksForVoting), Toast.LENGTH_LONG).show();
								i = new Intent(PollActivity.this, HomeActivity.class);
							}else{
								i = new Intent(PollActivity.this, ResultActivity.class);
							}
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtras(b);
							if(from.equals("mypendings")){
								b.putString("from", "mypendings");
								i.putExtra("tab", "pendings");
								i.putExtra("voted", "1");
								i.putExtra("idPoll", idPoll);
							}else if(from.equals("user")){
								i.putExtra("from", "user");
								i.putExtra("idPoll", idPoll);
							}else if(from.equals("search")){
								i.putExtra("idPoll", idPoll);
								i.putExtra("from", "search");
							}
							finish();
							startActivity(i);
						}
					}
				}else if("2".equals(serverResult)){
					// Result "2" counts as a recorded vote: the bundle adds "blocked" = "1" and
					// navigation follows the same routing as a new vote, without the follow
					// prompt.
					Bundle b = new Bundle();
					b.putStringArray("answers", answers);
					b.putStringArray("idAnswers", idAnswers);
					b.putString("namePoll", pollName);
					b.putString("question", question);
					b.putString("idQuestion", idQuestion);
					b.putString("idPoll", idPoll);
					b.putString("posted", posted);
					b.putString("postedName", postedName);
					b.putString("expired", expired);
					b.putString("expiredText", expiredText);
					b.putString("voted", voted);
					if(from.equals("trending")){
						b.putString("from", "trending");
					}else{
						b.putString("from", "poll");
					}
					b.putString("blocked", "1");
					b.putString("reported", reported);
					b.putString("image", image);
					b.putString("video", video);
					b.putString("categoryDesc", categoryDesc);
					b.putString("url", urlPublished);
					
					Intent i;
					if(privateResults.equals("1")&& !posted.equalsIgnoreCase(user)){
						Toast.makeText(PollActivity.this, getResources().getString(R.string.ThanksForVoting), Toast.LENGTH_LONG).show();
						i = new Intent(PollActivity.this, HomeActivity.class);
					}else{
						i = new Intent(PollActivity.this, ResultActivity.class);
					}
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtras(b);
					if(from.equals("mypendings")){
						b.putString("from", "mypendings");
						i.putExtra("tab", "pendings");
						i.putExtra("voted", "1");
						i.putExtra("idPoll", idPoll);
					}else if(from.equals("user")){
						i.putExtra("from", "user");
						i.putExtra("idPoll", idPoll);
					}else if(from.equals("search")){
						i.putExtra("idPoll", idPoll);
						i.putExtra("from", "search");
					}
					finish();
					startActivity(i);
				}
				else{
					// Any other result, or null from a failed request or parse, keeps the user on
					// this screen with an error toast. The vote button stays disabled.
					Toast.makeText(PollActivity.this, getResources().getString(R.string.ErrorVoting), Toast.LENGTH_LONG).show();
				}
			}else{
				// Without a connection, Accept finishes the activity and then ends the whole
				// process with System.exit(0).
				AlertDialog.Builder builder = new AlertDialog.Builder(PollActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PollActivity.this.finish();
						System.exit(0);      
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Asks the server to add the poll's poster as a contact of the current user, then continues to
	 * the same destination a vote without the follow prompt would reach.
	 */
	class followTask extends AsyncTask<Void, Void, String>{

		private String userName;

		public followTask(String posted){
			userName = posted;			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String url = BooleamUtils.domain+"followContact.php";
			String result = null;
			// result is preset to "3" so that a host-connection failure, swallowed below, still returns
			// non-null. onPostExecute then shows the retrieval error toast but carries on to the
			// results screen instead of the exit dialog.
			if (BooleamUtils.isConnected(PollActivity.this, url)) {
				result = "3";
				try{

					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					// This local user hides the static field, so the static user that
					// onPostExecute compares with posted is not changed here. key, however, is the
					// shared static field.
					String user = preferencias.getString("User", " ");
					key = BooleamUtils.createKey(user);

					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = null;
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
					nameValuePairs.add(new BasicNameValuePair("key", key));
					// user_friend is the poster's user name passed to the constructor.
					nameValuePairs.add(new BasicNameValuePair("user_friend", userName));
					nameValuePairs.add(new BasicNameValuePair("user", user));	
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = null;
					data = response.getEntity().getContent();
					JSONObject jObj = null;
					String json = "";

					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) 
						{
							sb.append(line + "\n");
						}
						data.close();
						json = sb.toString();

					} catch (Exception e) {
						Log.e("Buffer Error", "Error converting result " + e.toString());
					}

					// try parse the string to a JSON object
					try {
						jObj = new JSONObject(json);
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
						// Returning null from inside the try leads onPostExecute to the
						// network-error dialog.
						return null;
					}

					try {
						result = jObj.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without "result" also becomes null and shows the network-error
						// dialog.
						result = null;
					}
				}
				catch(HttpHostConnectException e){

				}
				catch (IOException e) {
					e.printStackTrace();
					// HttpHostConnectException is caught above and keeps "3". Any other
					// IOException clears the result to null.
					result = null;
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any non-null result moves on to the next screen. Results other than "1", including
			// the preset "3", first show a retrieval-error toast.
			if(result!=null){
				if(!result.equals("1")){
					Toast.makeText(PollActivity.this,getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();
				}
				Bundle b = new Bundle();
				b.putStringArray("answers", answers);
				b.putStringArray("idAnswers", idAnswers);
				b.putString("namePoll", pollName);
				b.putString("question", question);
				b.putString("idQuestion", idQuestion);
				b.putString("idPoll", idPoll);
				b.putString("posted", posted);
				b.putString("postedName", postedName);
				b.putString("expired", expired);
				b.putString("expiredText", expiredText);
				b.putString("voted", voted);
				if(from.equals("trending")){
					b.putString("from", "trending");
				}else{
					b.putString("from", "poll");
				}
				b.putString("reported", reported);
				b.putString("image", image);
				b.putString("video", video);
				b.putString("categoryDesc", categoryDesc);
				b.putString("url", urlPublished);
				Intent i;
				// The routing matches voteTask: private results send non-posters to HomeActivity,
				// and everyone else goes to ResultActivity.
				if(privateResults.equals("1")&& !posted.equalsIgnoreCase(user)){
					Toast.makeText(PollActivity.this, getResources().getString(R.string.ThanksForVoting), Toast.LENGTH_LONG).show();
					i = new Intent(PollActivity.this, HomeActivity.class);
				}else{
					i = new Intent(PollActivity.this, ResultActivity.class);
				}
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtras(b);
				if(from.equals("mypendings")){
					b.putString("from", "mypendings");
					i.putExtra("tab", "pendings");
					i.putExtra("voted", "1");
					i.putExtra("idPoll", idPoll);
				}else if(from.equals("user")){
					i.putExtra("from", "user");
					i.putExtra("idPoll", idPoll);
				}else if(from.equals("search")){
					i.putExtra("idPoll", idPoll);
					i.putExtra("from", "search");
				}
				finish();
				startActivity(i);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(PollActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PollActivity.this.finish();
						System.exit(0);      
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * reporting is set before the request runs, so onBackPressed adds its refresh extras even if
	 * saving the report fails later.
	 */
	public void SendReport(int id, String comment){
		reporting = true;
		new SaveReportJson(id, comment).execute();
	}

	/**
	 * Loads the report categories for the user's language and shows them as a single-choice dialog
	 * with a comment field. The OK button passes the chosen category and comment to SendReport.
	 */
	class ReportOptionsJson extends AsyncTask<Void, Void, List<Category>> {

		JSONObject jObj = null;
		private String json;
		private ProgressDialog dialog = new ProgressDialog(PollActivity.this);

		public ReportOptionsJson(){
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
		}

		@Override
		protected List<Category> doInBackground(Void... args) {
			String url = BooleamUtils.domain + "listReportCategories.php";
			List<Category> categories = null;
			if (BooleamUtils.isConnected(PollActivity.this, url)) {
				try {

					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					// idLang defaults to an empty string when no language id has been stored.
					String idLang = preferencias.getString("idLang", "");
					String key = BooleamUtils.createKey(user);
					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					//Obtain data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("lang", idLang));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response;
					response = httpClient.execute(method);
					InputStream data = null;
					data = response.getEntity().getContent();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) 
						{
							sb.append(line + "\n");
						}
						json = sb.toString();
						data.close();
					} catch (Exception e) {
						Log.e("JSON Parser", "Error parsing data " + json);
						e.printStackTrace();
					}
					// Parsing into a JSONObject first makes an invalid body throw here, so
					// categories stays null. Gson then maps the same text onto Categories.
					jObj = new JSONObject(json);
					Categories objs = gson.fromJson(json, Categories.class);
					categories = objs.getCategories();

				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			return categories;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected void onPostExecute(final List<Category> result) {

			if(result != null){
				try{
					// items holds the category names in list order, so a dialog position indexes
					// straight into result.
					CharSequence[] items = new CharSequence[result.size()];
					boolean[] states = new boolean[result.size()];
					int i = 0;
					for( ListIterator<Category> it = result.listIterator(); it.hasNext(); )
					{
						Category cat = it.next();
						reportCatsIds.add(Integer.toString(cat.getId()));
						items[i] = cat.getName();
						states[i] = false;
						i++;
					}
		            AlertDialog.Builder builder = new AlertDialog.Builder(PollActivity.this);
		            final EditText input = new EditText(PollActivity.this);
		            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		            		LinearLayout.LayoutParams.FILL_PARENT,
		            		LinearLayout.LayoutParams.FILL_PARENT);
		            input.setLayoutParams(lp);
		            input.setHint(R.string.Comment);
		            input.setSingleLine(true);
		            builder.setView(input);
		            builder.setTitle(getResources().getString(R.string.SelectOption));
		            
		            // Item 0 is preselected and the list view tracks the choice itself, so the
		            // click listener needs no body and OK can read the checked position.
		            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int item) {
	
		                }
		            });
		            
		            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    // The checked position maps back to the same index in result, whose
		                    // category id and the typed comment go to SendReport.
		                    int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
		                    SendReport(result.get(selectedPosition).getId(), input.getText().toString());
		                }
		            });
		            
		            builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                }
		            });
		            
		            builder.create().show();
		            // The loading dialog is dismissed only after the category dialog has been
		            // shown on this success path.
		            if (dialog.isShowing()) {
						dialog.dismiss();
					}

				} catch(Exception e){
					e.printStackTrace();
				}
			}
			else{
				// A null list, whether from no connection or a failed request, shows the
				// network-error dialog. Accept finishes the activity and ends the process.
				AlertDialog.Builder builder = new AlertDialog.Builder(PollActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PollActivity.this.finish();
						System.exit(0);      
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Sends one report for this poll's question with the chosen category and comment, and tells
	 * the user the outcome.
	 */
	class SaveReportJson extends AsyncTask<Void, Void, String> {

		JSONObject jObj = null;
		private String json;
		private ProgressDialog dialog = new ProgressDialog(PollActivity.this);
		private int id_content_type;
		private String comment;

		/**
		 * id_content_type receives the category id chosen in the report dialog, and it is sent
		 * under that name.
		 */
		public SaveReportJson(int id_content_type, String comment){
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			this.id_content_type = id_content_type;
			this.comment = comment;
		}

		@Override
		protected String doInBackground(Void... args) {
			String url = BooleamUtils.domain + "saveReportPoll.php";
			String result = null;
			if (BooleamUtils.isConnected(PollActivity.this, url)) {
				try {

					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					String idLang = preferencias.getString("idLang", "");
					String key = BooleamUtils.createKey(user);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					//Obtain data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("language", idLang));
					// The report targets the question id taken from the Intent in onCreate.
					nameValuePairs.add(new BasicNameValuePair("id_question", idQuestion));
					nameValuePairs.add(new BasicNameValuePair("id_content_type", Integer.toString(id_content_type)));
					nameValuePairs.add(new BasicNameValuePair("comment", comment));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response;
					response = httpClient.execute(method);
					InputStream data = null;
					data = response.getEntity().getContent();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) 
						{
							sb.append(line + "\n");
						}
						json = sb.toString();
						data.close();
					} catch (Exception e) {
						Log.e("JSON Parser", "Error parsing data " + json);
						e.printStackTrace();
					}
					jObj = new JSONObject(json);
					// Only the presence of "result" matters. onPostExecute does not check its
					// value and treats any non-null result as a successful report.
					result = jObj.getString("result");

				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected void onPostExecute(final String result) {
			// Dismissed on both paths before showing either the confirmation toast or the error
			// dialog.
			dialog.dismiss();
			if(result != null){
				try{
					Toast.makeText(PollActivity.this, getResources().getString(R.string.PollReported), Toast.LENGTH_LONG).show();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(PollActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the other network-error dialogs, Accept here ends the process
						// directly without finishing the activity first.
						System.exit(0);      
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
