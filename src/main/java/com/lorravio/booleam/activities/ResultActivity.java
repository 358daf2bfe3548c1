/*
 * Shows one poll's results screen: the question details, a vote bar per answer, a paged list of
 * comments, and actions on the poll, all driven by extras in the starting Intent and by POST
 * requests to the app's server. onCreate reads the extras, fills the fixed parts of the layout and
 * starts getResultsTask. That task calls getJsonFromServer on a background thread, which fills the
 * shared fields values, answers, totalVotes and commentsList, and then builds or updates views
 * from them on the UI thread. Other AsyncTask classes post comments, pause or resume, delete,
 * report, and send the poll to everyone or to chosen groups. The page counter and the refreshing
 * and loadingmore flags must be set before a results task starts, because they choose the page
 * sent and whether answer views are built or reused. Each task handles a missing connection by
 * showing a dialog whose button ends the process.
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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.Gson;
import com.lorravio.booleam.Categories;
import com.lorravio.booleam.Comments;
import com.lorravio.booleam.FeedImageView;
import com.lorravio.booleam.Groups;
import com.lorravio.booleam.R;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.models.Category;
import com.lorravio.booleam.models.Comment;
import com.lorravio.booleam.models.Group;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends SherlockFragmentActivity {
	
	/**
	 * Volley image loader taken from the AppController singleton; it serves both the poll image
	 * and each commenter's profile picture.
	 */
	ImageLoader imageLoader;
	String refreshValue;
	/**
	 * Set once in the constructor and never updated, so every request sends the same instant as
	 * clientDate: the moment this activity object was created.
	 */
	private Calendar c;
	String id = null;
	String user;
	String question;
	String id_question;
	String url;
	String namePoll;
	/**
	 * Last comment page requested. It starts at 0 so that the first results request, which
	 * increments it, sends page 1.
	 */
	int page = 0;
	TextView totalVotesTextView = null;
	/**
	 * Holds the "result" field of the latest results or stop reply. It is written on the
	 * background thread and read in onPostExecute.
	 */
	String serverResult;
	String totalVotes;
	/**
	 * Vote counts per answer as JSON, matched by index with answers; both are replaced only when a
	 * results reply has result "1".
	 */
	JSONArray values;
	JSONArray answers;
	/**
	 * Comments of the last page fetched; each results reply with result "1" replaces it, and
	 * onPostExecute appends its rows to llcomments.
	 */
	List<Comment> commentsList;
	String from;
	String blocked;
	String categoryId;
	String categoryDesc;
	String comment;
	String image;
	String postBy;
	String postedName;
	/**
	 * The pause/resume menu item, kept so stopTask can swap its icon. It is only found for the
	 * poll's owner, because only the owner's menu contains that item.
	 */
	MenuItem stopMenu;
	String expired;
	EditText textQuestion;
	EditText textPoll;
	TextView dateExpirationView;
	LinearLayout commentLinearLayout;
	String date;
	String expiredText;
	ListView commentslistView;
	LinearLayout ll;
	String video;
	/**
	 * "0" means the poll is running, and any other value means paused. The extra may be absent, so
	 * onCreate falls back to "0".
	 */
	String stop = "0";
	/**
	 * Value sent to the server by stopTask: the opposite of stop, so "1" asks to pause and "0"
	 * asks to resume.
	 */
	String stopToSend;
	String reported;
	/**
	 * Set before a results task starts to reload from page 1 and reuse the existing answer views;
	 * cleared when that task finishes with a connection.
	 */
	boolean refreshing = false;
	/**
	 * Set by loadMore so the next results task advances the page and reuses the answer views
	 * instead of adding new ones.
	 */
	boolean loadingmore = false;
	/**
	 * Both fields are overwritten on each answer in the results loop, so they only point to the
	 * last answer's views afterwards.
	 */
	ProgressBar progressBar = null;
	TextView answerText = null;
	LinearLayout llcomments;
	String urlPublished;
	private Locale myLocale;
	List<Group> listGroups;
	/**
	 * Ids of the groups picked in the group dialog, as strings. It is cleared and refilled before
	 * each group send, then read by SendTask.
	 */
	ArrayList<String> groupsIds = new ArrayList<String>();
	
	private TextView commentTextView;
	private ScrollView scroll;
	
	/**
	 * Runs before onCreate, so the AppController instance must already exist when the activity is
	 * created.
	 */
	public ResultActivity() {
		imageLoader = AppController.getInstance().getImageLoader();
		c = Calendar.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the inflated layout and every getString call below use
		// the saved language.
		setLang();
		setContentView(R.layout.activity_results);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.Results));
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		
		// myLocale is given "en" when no language is saved, so the date formatter in
		// getJsonFromServer always has a locale.
		SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		String langAux = preferencias.getString("locale", "");
		if(langAux.equalsIgnoreCase("")){
			myLocale = new Locale("en");
		}else{
			myLocale = new Locale(langAux);
		}
		
		// The starting Intent must carry extras; every field below is read from this bundle
		// without a null check on it.
		Bundle b = getIntent().getExtras();
		
		SharedPreferences preferences = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		// The stored user name, or "empty" when none is saved. It is compared with poll and
		// comment authors to decide what the viewer may do.
		user = preferences.getString("User", "empty");
		
		namePoll = b.getString("namePoll");
		question = b.getString("question");
		id_question = b.getString("idQuestion");
		urlPublished = b.getString("url");
		id = b.getString("idPoll");
		postBy = b.getString("posted");
		postedName = b.getString("postedName");
		expired = b.getString("expired");
		date = b.getString("date");
		expiredText = b.getString("expiredText");
		stop = b.getString("stop");
		reported = b.getString("reported");
		categoryId = b.getString("categoryId");
		categoryDesc = b.getString("categoryDesc");
		
		// Only the exact value "1" marks the poll as already reported by this viewer and replaces
		// the report label.
		if (reported != null) {
			if (reported.equals("1")) {
				TextView tvReport = (TextView) findViewById(R.id.textViewResultReport);
				tvReport.setText(getResources().getString(R.string.Reported));
			}
		}
		
		// A missing "stop" extra is treated as a running poll, so later equals calls on stop
		// cannot meet null.
		if(stop == null){
			stop = "0";
		}

		from = b.getString("from");
		blocked = b.getString("blocked");
		image = b.getString("image");
		video = b.getString("video");
		
		commentLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutComment);
		totalVotesTextView = (TextView) findViewById(R.id.textResultsTotalVotes);
		
		String expiredTextAux = "";
		
		scroll = (ScrollView)findViewById(R.id.scrollResultPoll);
		
		llcomments = (LinearLayout) findViewById(R.id.linearLayoutResultComments);
		commentTextView = (TextView) findViewById(R.id.textResultComments);
		
		dateExpirationView = (TextView) findViewById(R.id.textResultExpirationDate);
		dateExpirationView.setVisibility(View.VISIBLE);
		
		// expiredText must be present. "NO" hides the expiry line, "EXPIRED" shows the expired
		// message, and any other value is parsed as amount and unit.
		if (expiredText.equals("NO")) {
			dateExpirationView.setVisibility(View.GONE);
		} else {
			if (expiredText.equals("EXPIRED")) {
				expiredTextAux = getResources().getString(R.string.ThisPollHasExpired);
			} else {
				// Format is "<amount>-<unit>", unit "D" for days or "T" for "hours:minutes"
				String[] parts = expiredText.split("-");
				// Example: "3-D" splits into "3" and "D" and shows "Expires: 3 Days"; "05:30-T"
				// splits into "05:30" and "T". The value must contain a dash, or parts[1] throws.
				String part1 = parts[0];
				String part2 = parts[1];

				// A unit other than "D" or "T" matches neither branch, so the expiry line stays
				// visible but empty.
				if (part2.equals("D")) {
					expiredTextAux = getResources().getString(R.string.Expires)
							+ ": " + part1 + " " + getResources().getString(R.string.Days);
				} else if (part2.equals("T")) {
					// For "05:30" this gives time[0] "05" as hours and time[1] "30" as minutes;
					// the amount must contain a colon.
					String[] time = parts[0].split(":");

					expiredTextAux = getResources().getString(R.string.Expires)
							+ ": " + time[0] + getResources().getString(R.string.Hours) + " " + time[1] + " "
							+ getResources().getString(R.string.Minutes);
				}
			}
		}
		// Set in every case, including the empty text of the hidden "NO" case.
		dateExpirationView.setText(expiredTextAux);
		
		ll = (LinearLayout) findViewById(R.id.linearLayoutResultAnswers);
		TextView textQuestion = (TextView) findViewById(R.id.textResultQuestion);
		TextView textName = (TextView) findViewById(R.id.textResultPollName);
		TextView textPosted = (TextView) findViewById(R.id.textResultPostedBy);
		TextView textCategory = (TextView) findViewById(R.id.textResultCategory);
		
		textName.setText(getResources().getString(R.string.NamePoll)+": "+namePoll);
		textCategory.setText(getResources().getString(R.string.Category)+": "+categoryDesc);
		
		textQuestion.setText(getString(R.string.Question)+": "+question);
		// Appends to the label text already in the layout rather than replacing it, so the
		// author's id and name follow the label.
		textPosted.setText(textPosted.getText()+": "+postBy+", "+postedName);
		
		LinearLayout report = (LinearLayout) findViewById(R.id.LinearResultReport);
		// postBy must be present. The author cannot report their own poll, so the report area is
		// hidden when the names match, ignoring case.
		if (postBy.equalsIgnoreCase(user)) {
			report.setVisibility(View.GONE);
		} else {
			report.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts the report flow: the categories are fetched first, then a dialog lets
					// the viewer pick one, and SaveReportJson posts the choice.
					new ReportOptionsJson().execute();
				}
			});
		}
		
		FeedImageView iv = (FeedImageView) findViewById(R.id.imageViewResultPoll);
		// The extra holds a path that is appended to the images domain. Without it, the image view
		// is removed from the layout.
		if (image != null) {
			iv.setImageUrl(BooleamUtils.imagesDomain + image,
					imageLoader);
			iv.setVisibility(View.VISIBLE);
			iv.setResponseObserver(new FeedImageView.ResponseObserver() {

				@Override
				public void onError() {
				}

				@Override
				public void onSuccess() {
				}
			});
		} else {
			iv.setVisibility(View.GONE);
		}
		
		RelativeLayout videoView = (RelativeLayout) findViewById(R.id.videoViewResult);
		// Both a missing extra and the literal text "null" count as no video, and either one
		// removes the video container.
		if (video != null && !video.equals("null")) {
			// The player fragment is added to the video container and committed before it is
			// initialized.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			YouTubePlayerSupportFragment fragment = new YouTubePlayerSupportFragment();
			fragmentTransaction.add(R.id.videoViewResult, fragment);
			fragmentTransaction.commit();

			fragment.initialize("YOUR_YOUTUBE_API_KEY", new OnInitializedListener() {

				public void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason) {
				}

				public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {
					// The video is loaded only when the player was not restored, so a player
					// brought back with its earlier state is left as it is.
					if (!wasRestored) {
						// The video id is taken from the stored URL by BooleamUtils before it is
						// passed to the player.
						player.loadVideo(BooleamUtils.getYoutubeVideoIdFromUrl(video));
					}
				}
			});
		} else {
			videoView.setVisibility(View.GONE);
		}

		TextView textViewComment = (TextView) findViewById(R.id.textViewComment);
		// Inline comment box. The text is read before the field is cleared, and the comment rows
		// are removed because the reload after posting adds them all again.
		textViewComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editTextComment = (EditText) findViewById(R.id.editTextComment);
				comment = editTextComment.getText().toString();

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editTextComment.getWindowToken(), 0);

				editTextComment.setText("");
				llcomments.removeAllViews();
				// commentTask reads the activity's comment field, so that field must be set before
				// the task starts, as it is just above.
				new commentTask().execute();

			}
		});
		
		// First load: refreshing and loadingmore are both false, so the page moves from 0 to 1 and
		// new answer views are created.
		new getResultsTask().execute();
	}
	
	/**
	 * Shows the comment input box once the comments header is at least partly inside the scroll
	 * view's visible area; it never hides the box again.
	 */
	private void showCommentInputIfNeeded() {
		Rect scrollBounds = new Rect();
		// getHitRect fills the rectangle with the scroll view's bounds, and getLocalVisibleRect
		// then returns true when any part of the header is visible.
		scroll.getHitRect(scrollBounds);

		if (commentTextView.getLocalVisibleRect(scrollBounds)) {
			commentLinearLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // The analytics start and stop calls are paired with onStart and onStop so each visible
        // period of the screen is counted.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	/**
	 * Posts a form to url and returns the reply's "result" field, or null when the reply is not
	 * JSON or has no such field. fromWhere chooses the extra parameters: "results", "stop" and
	 * "comment" each add their own, and any other tag, such as "delete", sends only id_poll and
	 * clientDate. For "results" with result "1" it also fills values, answers, totalVotes and
	 * commentsList. I/O errors from the request go to the caller.
	 */
	public String getJsonFromServer(String url, String fromWhere) throws IOException{
		DefaultHttpClient httpClient = new DefaultHttpClient();
        URI uri = null;
        try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
        
        HttpPost method = new HttpPost(uri);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        
        // Every request carries the poll id, whatever fromWhere is.
        nameValuePairs.add(new BasicNameValuePair("id_poll", id));
        
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
        
        // Formatted as, for example, "2014-03-07 18:05:09", using the fixed instant held in c.
        String clientDate = df.format(c.getTime());
        nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
        
        if (fromWhere.equals("results")) {
			// The results request sends page and refreshing, so the server knows which comment
			// page to return and whether this is a reload.
			nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
			nameValuePairs.add(new BasicNameValuePair("user", user));
			nameValuePairs.add(new BasicNameValuePair("id_question", id_question));
			
			if (refreshing) {
				refreshValue = "1";
			} else {
				refreshValue = "0";
			}
			
			nameValuePairs.add(new BasicNameValuePair("refreshing", refreshValue));
        } else {
        	if (fromWhere.equals("stop")) {
				nameValuePairs.add(new BasicNameValuePair("stop", stopToSend));
        	} else {
        		if (fromWhere.equals("comment")) {
					// The comment post carries the same page as the results load, along with a key
					// that BooleamUtils derives from the user name.
					String key = BooleamUtils.createKey(user);
					nameValuePairs.add(new BasicNameValuePair("comment", comment));
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("id_question", id_question));
        		}
        	}
        }
        
        // Parameters are sent URL-encoded as UTF-8, while the reply below is read as ISO-8859-1.
        method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        HttpResponse response = httpClient.execute(method);
        
        InputStream data = response.getEntity().getContent();

		String json = "";

		try{
			// Each line read gets a "\n" appended, so the JSON text keeps its line breaks; a read
			// error leaves json as whatever was read so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			json = sb.toString();
			data.close();
		}catch(Exception e){
			Log.e("JSON Parser", "Error parsing data "+json);
			e.printStackTrace();
		}
		
		JSONObject jObj = null;
		try {
			// Text that is not a JSON object makes the method return null, which every caller
			// treats as a failure.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data "+json);
			return null;
		}
		
		String result = null;
		try {
			// Only a successful results reply overwrites the shared fields; Gson reads the comment
			// list from the same text that JSONObject parses.
			if(jObj.getString("result").equals("1")){
				if (fromWhere.equals("results")) {
					Gson gson = new Gson();
					Comments objs = gson.fromJson(json, Comments.class);
					commentsList = objs.getComments();
					answers = jObj.getJSONArray("answers");
					values = jObj.getJSONArray("values");
					totalVotes = jObj.getString("totalVotes");
				}
			}
			// A reply without "result" throws here, is logged, and leaves null as the return
			// value.
			result = jObj.getString("result");
		} catch (JSONException e) {
			Log.e("Error", e.getMessage().toString());
		}
		
		return result;
		
	}
	
	/**
	 * Applies the saved language only when one is stored. It sets the JVM default locale and
	 * updates the base context's resources, so strings loaded after this call use it.
	 */
	public void setLang(){
		SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		String lang = preferencias.getString("locale", "");
		if(!lang.equalsIgnoreCase("")){
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		// Each item's id is a drawable id, but onOptionsItemSelected dispatches on the title text,
		// not on the id.
		menu.add(1, R.drawable.refresh, 1, getResources().getString(R.string.Refresh)).setIcon(
				R.drawable.refresh).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		
        // Only the poll's author, matched ignoring case, gets delete, pause or resume, and the
        // share submenu.
        if (postBy.equalsIgnoreCase(user)) {
        	menu.add(1, R.drawable.delete, 2, getResources().getString(R.string.Delete)).setIcon(
        			R.drawable.delete).setShowAsAction(
        					MenuItem.SHOW_AS_ACTION_ALWAYS);

        	// The icon shows the current state: a stop icon while the poll runs and a play icon
        	// while paused. The title stays Stop, so one branch of onOptionsItemSelected handles
        	// both.
        	if (stop.equals("0")) {
        		menu.add(1, R.drawable.stop, 3, getResources().getString(R.string.Stop)).setIcon(
        				R.drawable.stop).setShowAsAction(
        						MenuItem.SHOW_AS_ACTION_ALWAYS);
        	} else {
        		menu.add(1, R.drawable.stop, 3, getResources().getString(R.string.Stop)).setIcon(
        				R.drawable.play).setShowAsAction(
        						MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}
        }
        
        if (postBy.equalsIgnoreCase(user)) {
        	// The author's share submenu offers social media, all users, or chosen groups.
        	SubMenu subMenu = menu.addSubMenu(1, R.drawable.share, 4,
        			getResources().getString(R.string.Share)).setIcon(R.drawable.share);
        	subMenu.add(2, R.string.SocialMedia, 1, getResources().getString(R.string.SocialMedia));
        	subMenu.add(2, R.string.All, 2, getResources().getString(R.string.All));
        	subMenu.add(2, R.string.Groups, 3, getResources().getString(R.string.Groups));
        	subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
        	// Other viewers get a single share item titled SocialMedia, which is handled by the
        	// same branch as the submenu entry.
        	menu.add(1, R.drawable.share, 4, getResources().getString(R.string.SocialMedia)).setIcon(R.drawable.share).setShowAsAction(
        			MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Commenting is offered unless the "blocked" extra is exactly "1"; a missing extra still
        // allows comments.
        if (blocked == null || !blocked.equals("1")) {
        	menu.add(1, R.drawable.comment, 5, getResources().getString(R.string.Comment)).setIcon(
        			R.drawable.comment).setShowAsAction(
        					MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Found by the stop drawable id; it stays null when the author check above failed.
        stopMenu = menu.findItem(R.drawable.stop);

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// Dispatch works by comparing titles with resource strings, so each item needs a distinct
		// title in the current language.
		String choice = (String) item.getTitle();
		
		if (choice.equals(getResources().getString(R.string.Delete))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getResources().getString(R.string.Delete));
			alert.setMessage(getResources().getString(R.string.AreYouSure));
			
			alert.setPositiveButton(getResources().getString(R.string.Yes), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					new deleteTask().execute();
				}
			});

			alert.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					return;
				}
			});

			alert.show();
		} else {
			if (choice.equals(getResources().getString(R.string.Stop))) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				// The dialog title follows the current state: pausing when stop is "0", resuming
				// otherwise.
				if (stop.equals("0")) {
					alert.setTitle(getResources().getString(R.string.PausePoll));
				} else {
					alert.setTitle(getResources().getString(R.string.ResumePoll));
				}
				alert.setMessage(getResources().getString(R.string.AreYouSure));
				
				alert.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new stopTask().execute();
					}
				});

				alert.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});

				alert.show();
			} else {
				if (choice.equals(getResources().getString(R.string.SocialMedia))) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The shared text is the question, a space, then the published poll URL.
					intent.putExtra(
							Intent.EXTRA_TEXT,
							question + " " + urlPublished);
					startActivity(Intent.createChooser(intent,
							getResources().getString(R.string.Share) + ":"));
				} else {
					if(choice.equals(getResources().getString(R.string.Results))){
						onBackPressed();
					} else {
						if(choice.equals(getResources().getString(R.string.Refresh))){
							// Comment rows are removed because the reload adds them all again.
							// refreshing reloads from page 1 and makes the answer views be
							// reused by id.
							refreshing = true;
							llcomments.removeAllViews();
							new getResultsTask().execute();	
						} else {
							if(choice.equals(getResources().getString(R.string.Comment))){
								Comment();
							} else {
								if(choice.equals(getResources().getString(R.string.All))){
									// Sends the poll to all users; SendTask adds no group ids for
									// this target.
									Send("ALL");
								} else {
									if(choice.equals(getResources().getString(R.string.Groups))){
										// Fetches the user's groups first; the chosen ones are
										// sent from that dialog's OK button.
										new GroupsJson().execute();
									}
								}
							}
						}
					}
				}
			}
		}
		
		// The superclass still gets each item, including ones handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs SendTask with the target "ALL" or "GROUP"; for "GROUP", groupsIds must already hold the
	 * chosen ids.
	 */
	public void Send(String to){
		new SendTask(to).execute();
	}
	
	/**
	 * Toggles the poll between running and paused. The outcome is read from serverResult, not from
	 * the returned value.
	 */
	class stopTask extends AsyncTask<Void, Void, String> {
		/**
		 * Turned false only when BooleamUtils reports no connection; onPostExecute then shows the
		 * network error dialog instead of a toast.
		 */
		private boolean isConnected = true;
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			String url = BooleamUtils.domain + "stopPoll.php";
			
			if(BooleamUtils.isConnected(ResultActivity.this, url)){
				try {
					// The request always asks for the opposite of the current state: "0" sends "1"
					// to pause, and anything else sends "0" to resume.
					if (stop.equals("0")) {
						stopToSend = "1";
					} else {
						stopToSend = "0";
					}
					serverResult = getJsonFromServer(url, "stop");
				} catch (IOException e) {
					e.printStackTrace();
					// no reply, so an earlier "1" must not read as paused
					serverResult = null;
				}
			}else{
				isConnected = false;
			}   
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(isConnected){
			
				// Reply codes: "1" paused, "2" resumed, "3" the poll expired and cannot resume;
				// any other value, including null, shows the pausing error.
				if ("1".equals(serverResult)) {
					Toast.makeText(ResultActivity.this, getResources().getString(R.string.PollPaused), Toast.LENGTH_LONG).show();
					// stop and the menu icon change only after the server confirms, so they keep
					// matching the server's state.
					stop = "1";
					stopMenu.setIcon(getResources().getDrawable(R.drawable.play));
				} else {
					if ("2".equals(serverResult)) {
						Toast.makeText(ResultActivity.this, getResources().getString(R.string.PollResumed), Toast.LENGTH_LONG).show();
						stop = "0";
						stopMenu.setIcon(getResources().getDrawable(R.drawable.stop));
					} else {
						if ("3".equals(serverResult)) {
							Toast.makeText(ResultActivity.this, getResources().getString(R.string.PollExpiredCantResume), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ResultActivity.this, getResources().getString(R.string.ErrorPausing), Toast.LENGTH_LONG).show();
						}
					}
				}
			}else{
		    	// No connection: the dialog's only button closes this screen and then ends the
		    	// whole process.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);

				builder.setMessage(getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
		    }
			
		}
	}
	
	/**
	 * Deletes the poll. The "delete" tag matches no branch in getJsonFromServer, so the request
	 * carries only id_poll and clientDate.
	 */
	class deleteTask extends AsyncTask<String, Void, String> {
		private boolean isConnected = true;
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			String url = BooleamUtils.domain + "deletePoll.php";
			
			if(BooleamUtils.isConnected(ResultActivity.this, url)){
				try {
					result = getJsonFromServer(url, "delete");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				isConnected = false;
			}   
			return result; 
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(isConnected){
			
				// Only "1" counts as deleted and opens the home screen; any other value, including
				// null from a failed read, shows the delete error.
				if ("1".equals(result)) {
					Toast.makeText(ResultActivity.this,
							getResources().getString(R.string.PollDeleted),
							Toast.LENGTH_LONG).show();
					Intent i = new Intent(ResultActivity.this, HomeActivity.class);
					startActivity(i);
				} else {
					Toast.makeText(ResultActivity.this,
							getResources().getString(R.string.ErrorDeleting),
							Toast.LENGTH_LONG).show();
				}	
			}else{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);

				builder.setMessage(getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
		    }
		}
	}
	
	/**
	 * Loads results and one page of comments, then builds or updates the answer rows and appends
	 * the comment rows. The page sent and whether answer views are built or reused depend on
	 * refreshing and loadingmore at the time the task runs.
	 */
	class getResultsTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		private boolean isConnected = true;
		
		public getResultsTask() {
			// The progress dialog is created with the activity as context when the task is
			// constructed and is shown for the whole load.
			dialog = new ProgressDialog(ResultActivity.this);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.LoadingResults));
			dialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				String url = BooleamUtils.domain + "resultsPoll.php";
				if(BooleamUtils.isConnected(ResultActivity.this, url)){
					// Refresh starts again from page 1, since its rows were all removed, while first
					// load and load more advance it. The first load sends page 1, and each load more
					// sends the next one.
					if (!refreshing) {
						page++;
					} else {
						page = 1;
					}
					// The reply's result goes into serverResult, and the answer and comment data
					// go into the activity fields read in onPostExecute.
					serverResult = getJsonFromServer(url, "results");
				}else{
					isConnected = false;
				}    
			} catch (IOException e) {
				e.printStackTrace();
				// no reply: shown as the network error, as with no connection
				isConnected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed first, so it closes whatever the outcome.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if(isConnected){
				
				// serverResult holds the result field, and anything but "1" is shown as no votes
				// yet.
				if ("1".equals(serverResult)) {
	
					// Both arrays are sized by values, so answers must hold at least as many
					// entries as values.
					String[] valuesString = new String[values.length()];
					String[] answersString = new String[values.length()];
	
					for (int i = 0; i < values.length(); i++) {
						try {
							valuesString[i] = values.getString(i);
							answersString[i] = answers.getString(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					totalVotesTextView.setText(getResources().getString(
							R.string.TotalVotes)
							+ ": " + totalVotes);
					
					// The largest count becomes each bar's maximum, so the leading answer fills
					// its bar. With counts 3 and 5, max is 5 and the first bar is at 3 of 5.
					int max = 0;
					for (int i = 0; i < valuesString.length; i++) {
						if (Integer.parseInt(valuesString[i]) > max) {
							max = Integer.parseInt(valuesString[i]);
						}
					}
					
					for (int i = 0; i < valuesString.length; i++) {
						
						// Answer views are created once and found again by id on refresh or load more
						if (refreshing || loadingmore) {
							// Views are found again by fixed ids: answer i has its bar at id i+20
							// and its text at id i+40, for example 20 and 40 for the first answer.
							progressBar = (ProgressBar) findViewById(i + 20);
							answerText = (TextView) findViewById(i + 40);
						} else {
							progressBar = new ProgressBar(ResultActivity.this, null,
									android.R.attr.progressBarStyleHorizontal);
							answerText = new TextView(ResultActivity.this);
							progressBar.setId(i + 20);
							answerText.setId(i + 40);
						}
						// The percentage uses integer division. With 3 of 8 votes, 3*100/8 gives
						// 37, shown as "( 3 - 37% )". A total of 0 takes the fixed "0%" branch, so
						// nothing is divided by zero.
						if (Integer.parseInt(totalVotes) > 0) {
							answerText.setText(answersString[i] + " ( "
									+ valuesString[i] + " " + "- "
									+ (Integer.parseInt(valuesString[i]) * 100)
									/ Integer.parseInt(totalVotes) + "% )");
						} else {
							answerText.setText(answersString[i] + " ( "
									+ valuesString[i] + " " + "- 0% )");
						}
						answerText.setTextColor(Color.WHITE);
						progressBar.setMax(max);
						// Reused views are already in the layout and keep their colours; only
						// newly built views are added and coloured.
						if (refreshing || loadingmore) {
						} else {
							ll.addView(answerText);
							ll.addView(progressBar);
							// Colours go by position: the first nine answers each get their own
							// drawable, and the tenth answer and later all use dark grey.
							if (i == 0) {
								progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.greenprogress));
							} else {
								if (i == 1) {
									progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.redprogress));
								} else {
									if (i == 2) {
										progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.yellowprogress));
									} else {
										if (i == 3) {
											progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.blueprogress));
										} else {
											if (i == 4) {
												progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.orangeprogress));
											} else {
												if (i == 5) {
													progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.lilyprogress));
												} else {
													if (i==6) {
														progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.ochreprogress));
													} else {
														if (i == 7) {
															progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.purpleprogress));
														} else {
															if (i == 8) {
																progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.lightgrayprogress));
															} else {
																progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.darkgrayprogress));
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						// Progress is set after setMax, so the count is measured against the
						// largest count.
						progressBar.setProgress(Integer.parseInt(valuesString[i]));
					}
				} else {
					// Any result other than "1" leaves the answer views as they are and only shows
					// the no-votes message.
					Toast.makeText(
							ResultActivity.this,
							getResources().getString(
									R.string.NoVotesYet), Toast.LENGTH_LONG)
							.show();
				}
	
				// Comment rows are appended to the ones already shown; refresh and new-comment
				// paths clear llcomments before this task runs.
				if (commentsList != null) {
					llcomments.setVisibility(View.VISIBLE);
	
					for (final ListIterator<Comment> iterador = commentsList.listIterator(); iterador.hasNext();) {
						final Comment cm = iterador.next();
						
						// Inflated with the content view as the parent for layout parameters but
						// not attached, so the row can be added to llcomments below.
						RelativeLayout commentRowLayout = (RelativeLayout) 
		                        LayoutInflater.from(ResultActivity.this)
		                        .inflate(R.layout.comment_row, 
		                                        (ViewGroup) ResultActivity.this
		                                        .getWindow()
		                                        .getDecorView()
		                                        .findViewById(android.R.id.content), false);
						
						TextView autorText = (TextView) commentRowLayout.findViewById(R.id.commentRowUser);
						TextView nameText = (TextView) commentRowLayout.findViewById(R.id.commentRowName);
						TextView commentText = (TextView) commentRowLayout.findViewById(R.id.commentRowComment);
						TextView dateText = (TextView) commentRowLayout.findViewById(R.id.commentRowDate);
						NetworkImageView userProfilePic = (NetworkImageView) commentRowLayout.findViewById(R.id.imageViewCommentRowProfile);
						
						autorText.setText(cm.getUser());
						nameText.setText(cm.getName());
						
						// The picture, the user id and the name each open that commenter's
						// profile, except when the commenter is the current user.
						userProfilePic.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (!cm.getUser().equalsIgnoreCase(user)) {
									Bundle b = new Bundle();
									b.putString("contact", cm.getUser());
									Intent i = new Intent(ResultActivity.this, UserProfileActivity.class);
									i.putExtras(b);
									startActivity(i);
								}
							}
						});
						
						autorText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (!cm.getUser().equalsIgnoreCase(user)) {
									Bundle b = new Bundle();
									b.putString("contact", cm.getUser());
									Intent i = new Intent(ResultActivity.this, UserProfileActivity.class);
									i.putExtras(b);
									startActivity(i);
								}
							}
						});
						
						nameText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (!cm.getUser().equalsIgnoreCase(user)) {
									Bundle b = new Bundle();
									b.putString("contact", cm.getUser());
									Intent i = new Intent(ResultActivity.this, UserProfileActivity.class);
									i.putExtras(b);
									startActivity(i);
								}
							}
						});
						
						commentText.setText(cm.getComment());
						dateText.setText(cm.getDate());
						
						autorText.setTextColor(getResources().getColor(R.color.green));
						nameText.setTextColor(getResources().getColor(R.color.black_overlay));
						dateText.setTextColor(getResources().getColor(R.color.black_overlay));
						
						// The picture is only set when the comment has an image path; otherwise
						// the view keeps its layout default.
						if (cm.getImage() != null) {
							userProfilePic.setImageUrl(
									BooleamUtils.imagesDomain
									+ cm.getImage(), imageLoader);
						}
						
						RelativeLayout relReport = (RelativeLayout) commentRowLayout.findViewById(R.id.RelCommentReport);
						
						// Only other people's comments get a report action; the current user's own
						// comments get no listener here.
						if (!cm.getUser().equalsIgnoreCase(user)) {
							// A reported marker that is neither null nor the literal "null" means
							// this viewer already reported the comment, so a tap only shows a
							// message.
							if (cm.getReported() != null && !cm.getReported().equals("null")) {
								TextView tvReport = (TextView) relReport
										.findViewById(R.id.textViewCommentRowReport);
								tvReport.setText(getResources().getString(R.string.Reported));
								
								relReport.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Toast.makeText(ResultActivity.this, getResources().getString(R.string.YouPrevioslyReported), Toast.LENGTH_LONG).show();
									}
								});
								
							} else {
								relReport.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Carries the comment's id into the category dialog, which
										// passes it on to the save request.
										new ReportCommentOptionsJson(cm.getId()).execute();
									}
								});
							}
						}
						
						// The current user's own comments get the blue bubble background.
						if (cm.getUser().equalsIgnoreCase(user)) {
							commentRowLayout.setBackgroundResource(R.drawable.bubble_blue);
						}
						
						llcomments.addView(commentRowLayout);
	
					}
					// A full page holds 10 comments; fewer means everything is loaded
					if (commentsList.size() == 10) {
						// The button is shown in both cases; only a full page of comments leaves
						// it enabled for another load.
						Button loadMore = (Button) findViewById(R.id.ButtonResultLoad);
						loadMore.setVisibility(View.VISIBLE);
						loadMore.setEnabled(true);
						loadMore.setText(getResources().getString(R.string.LoadMore));
					} else {
						Button loadMore = (Button) findViewById(R.id.ButtonResultLoad);
						loadMore.setVisibility(View.VISIBLE);
						loadMore.setText(getResources().getString(R.string.AllLoaded));
						loadMore.setEnabled(false);
					}
				}
				// Both flags are cleared only when a reply came back over a connection; the
				// network error branch ends the process instead.
				refreshing = false;
				loadingmore = false;
				
			} else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
				builder.setMessage(getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
		    }
			
			// Checked once now and again on every scroll, so the comment box appears as soon as
			// the comments header scrolls into view.
			showCommentInputIfNeeded();
			
			scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
	            @Override public void onScrollChanged() {
	            	showCommentInputIfNeeded();
	            }
	        });
		}
	}
	
	/**
	 * Posts the activity's comment field, which the caller must set first, and then reloads the
	 * results from page 1.
	 */
	class commentTask extends AsyncTask<String, Void, String> {
		private boolean isConnected = true;
		private String comment = null;
		private ProgressDialog dialog;
		
		public commentTask(){
			dialog = new ProgressDialog(ResultActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.PostingComment));
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			String url = BooleamUtils.domain + "pollComments.php";
			
			if(BooleamUtils.isConnected(ResultActivity.this, url)){
				try {
					// Uses the "comment" tag, so the request also carries the text, user, page,
					// key and question id.
					result = getJsonFromServer(url, "comment");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else{
				isConnected = false;
			} 
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if(isConnected){
				// Only "1" counts as posted; null from a read error or a bad reply shows the
				// comment error.
				if ("1".equals(result)) {
					Toast.makeText(ResultActivity.this,
							getResources().getString(R.string.CommentPosted),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ResultActivity.this,
							getResources().getString(R.string.ErrorCommenting),
							Toast.LENGTH_LONG).show();
				}

				// The reload runs whether or not the post succeeded, with refreshing set so it
				// starts again from page 1.
				refreshing = true;
				new getResultsTask().execute();
			}else{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);

				builder.setMessage(getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
		    }
		}
	}
	
	/**
	 * Asks for a comment in a dialog. An empty text posts nothing and leaves the comment rows in
	 * place.
	 */
	public void Comment() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getResources().getString(R.string.Comments));
		alert.setMessage(getResources().getString(R.string.PleaseLeaveAComment));
		
		final EditText commentText = new EditText(this);
		alert.setView(commentText);
		
		alert.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				// Stored in the activity field because commentTask reads it from there through
				// getJsonFromServer.
				comment = commentText.getText().toString();
				if (!comment.equals("")) {
					// Rows are removed before posting because the reload after the post adds every
					// comment again.
					llcomments.removeAllViews();
					new commentTask().execute();
				}
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelling clears the field so no earlier text is left in it.
				comment = "";
			}
		});
		alert.show();
	}
	
	 @Override
	 public void onBackPressed() {
	    // from must be set by the caller, because a null value throws here. Poll and splash return
	    // to the pending tab with voted "1", and trending returns to its tab with voted "2". User
	    // goes to the profile screen, search to the search screen, and anything else gets the
	    // normal back behaviour.
	    if (from.equals("poll") || from.equals("splash")) {
	    	Intent i = new Intent(this, HomeActivity.class);
	    	i.putExtra("tab", "pendings");
			i.putExtra("voted", "1");
			i.putExtra("idPoll", id);
			// With these flags, if the target activity is already in the task, the activities
			// above it are closed and it receives this Intent.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
	    } else {
	    	if (from.equals("trending")) {
		    	Intent i = new Intent(this, HomeActivity.class);
		    	i.putExtra("tab", "trending");
				i.putExtra("idPoll", id);
				i.putExtra("voted", "2");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
		    } else {
		    	if (from.equals("user")) {
			        Intent i = new Intent(this, UserProfileActivity.class);
					i.putExtra("idPoll", id);
					i.putExtra("voted", "2");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
		    	} else {
			    	if (from.equals("search")) {
			    		Intent i = new Intent(this, SearchPollActivity.class);
						i.putExtra("idPoll", id);
						i.putExtra("voted", "2");
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
			    	} else {
			    		super.onBackPressed();
			    	}
		    	}
		    }
	    }
	  }
	 
	 /**
	  * id is the chosen report category; comment is the free text typed in the category dialog.
	  */
	 public void SendReport(int id, String comment) {
		new SaveReportJson(id, comment).execute();
	 }
	 
	 /**
	  * Its View parameter is not used. It sets loadingmore so the task advances the page and
	  * appends that page's comments.
	  */
	 public void loadMore(View v){
		loadingmore = true;
		new getResultsTask().execute();
	 }
	 
	 /**
	  * Fetches report categories for the poll and shows a single-choice dialog with a text box; OK
	  * sends the choice through SendReport. A null list, from no connection or any failure while
	  * fetching or parsing, shows the network error dialog.
	  */
	 class ReportOptionsJson extends AsyncTask<Void, Void, List<Category>> {
			
			JSONObject jObj = null;
	        String json;

			private ProgressDialog dialog;

			public ReportOptionsJson() {
				dialog = new ProgressDialog(ResultActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCancelable(false);
			}
			
			@Override
			protected List<Category> doInBackground(Void... args) {
				List<Category> categories = null;
				
				String url = BooleamUtils.domain + "listReportCategories.php";
				
				if(BooleamUtils.isConnected(ResultActivity.this, url)){
					try {
						SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				        // This request falls back to a single space when no user is stored, unlike
				        // the "empty" default read in onCreate.
				        String user = preferencias.getString("User", " ");
				        String idLang = preferencias.getString("idLang", "");

						String key = BooleamUtils.createKey(user);
						Gson gson = new Gson();

						DefaultHttpClient httpClient = new DefaultHttpClient();
				        URI uri = null;
				        
				        uri = new URI(url);
				                
						HttpPost method = new HttpPost(uri);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						
						nameValuePairs.add(new BasicNameValuePair("user", user));
						nameValuePairs.add(new BasicNameValuePair("key", key));
						nameValuePairs.add(new BasicNameValuePair("lang", idLang));
					
						method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						HttpResponse response = httpClient.execute(method);

						InputStream data = response.getEntity().getContent();

						try{
							BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							json = sb.toString();
							data.close();
						}catch(Exception e){
							Log.e("JSON Parser", "Error parsing data "+json);
							e.printStackTrace();
						}
						
						// A reply that is not a JSON object throws here and is caught below, so
						// categories stays null.
						jObj = new JSONObject(json);
						
						Categories objs = gson.fromJson(json, Categories.class);
						// Gson reads the category list from the same reply text.
						categories = objs.getCategories();
				          
					} catch (Exception ex) {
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
				
				if (result != null) {
					try {
						CharSequence[] items = new CharSequence[result.size()];
						boolean[] states = new boolean[result.size()];
						ListIterator<Category> it = result.listIterator();
						int i = 0;
						while (it.hasNext()) {
							Category cat = it.next();
							items[i] = cat.getName();
							states[i] = false;
							i++;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						final EditText input = new EditText(ResultActivity.this);
						input.setLayoutParams(lp);
						input.setHint(R.string.Comment);
						input.setSingleLine(true);
						builder.setView(input);
						builder.setTitle(getResources().getString(R.string.SelectOption));
						// The first category is checked at the start, so OK without a tap reports
						// with category 0.
						builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
						   }
						});
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   // The checked position indexes the same list the items were built
							   // from, so it gives the matching category's id.
							   int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							   
							   SendReport(result.get(selectedPosition).getId(), input.getText().toString());
						   }
						});
						builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						         dialog.cancel();
						    }
						});   
						builder.create().show();
						// The loading dialog is closed only after the choice dialog is shown.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
					builder.setMessage(getString(R.string.networkError));
					
					builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
							System.exit(0);
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
			    }
			}
		}
	 
	 /**
	  * Saves a poll report: the chosen category id is sent as id_content_type with the typed
	  * comment and the question id. The reply's result field is returned, or null on no connection
	  * or any failure.
	  */
	 class SaveReportJson extends AsyncTask<Void, Void, String> {
			
			JSONObject jObj = null;
	        String json;

			private ProgressDialog dialog;
			private int id_content_type;
			private String comment;

			public SaveReportJson(int id_content_type, String comment) {
				dialog = new ProgressDialog(ResultActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCancelable(false);
				
				this.id_content_type = id_content_type;
				this.comment = comment;
			}
			
			@Override
			protected String doInBackground(Void... args) {
				String result = null;
				
				String url = BooleamUtils.domain + "saveReportPoll.php";
				
				if(BooleamUtils.isConnected(ResultActivity.this, url)){
					try {
						SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				        String user = preferencias.getString("User", " ");
				        String idLang = preferencias.getString("idLang", "");

						String key = BooleamUtils.createKey(user);

						DefaultHttpClient httpClient = new DefaultHttpClient();
				        URI uri = null;
				        
				        uri = new URI(url);
				                
						HttpPost method = new HttpPost(uri);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						
						nameValuePairs.add(new BasicNameValuePair("user", user));
						nameValuePairs.add(new BasicNameValuePair("key", key));
						// The language is sent here under "language", while the category list
						// request names it "lang".
						nameValuePairs.add(new BasicNameValuePair("language", idLang));
						nameValuePairs.add(new BasicNameValuePair("id_question", id_question));
						nameValuePairs.add(new BasicNameValuePair("id_content_type", Integer.toString(id_content_type)));
						nameValuePairs.add(new BasicNameValuePair("comment", comment));
					
						method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						HttpResponse response = httpClient.execute(method);

						InputStream data = response.getEntity().getContent();

						try{
							BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							json = sb.toString();
							data.close();
						}catch(Exception e){
							Log.e("JSON Parser", "Error parsing data "+json);
							e.printStackTrace();
						}
						
						jObj = new JSONObject(json);
						// A reply without "result" throws, is caught below, and leaves result
						// null.
						result = jObj.getString("result");
				          
					} catch (Exception ex) {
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
				
				dialog.dismiss();
				
				// Any non-null result, whatever its value, shows the poll reported message.
				if (result != null) {
					try {
						Toast.makeText(ResultActivity.this, getResources().getString(R.string.PollReported), Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
					builder.setMessage(getResources().getString(R.string.networkError));
					
					builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Unlike most other error dialogs here, this button ends the process
							// without calling finish first.
							System.exit(0);
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
			    }
			}
		}
	 
	 /**
	  * Sends the same category request as ReportOptionsJson, but keeps id_comment so the OK button
	  * reports that comment rather than the poll.
	  */
	 class ReportCommentOptionsJson extends AsyncTask<Void, Void, List<Category>> {
			
			JSONObject jObj = null;
	        String json;

			private ProgressDialog dialog;
			private String id_comment;

			public ReportCommentOptionsJson(String id_comment) {
				dialog = new ProgressDialog(ResultActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCancelable(false);
				
				this.id_comment = id_comment;
			}
			
			@Override
			protected List<Category> doInBackground(Void... args) {
				List<Category> categories = null;
				
				String url = BooleamUtils.domain + "listReportCategories.php";
				
				if(BooleamUtils.isConnected(ResultActivity.this, url)){
					try {
						SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				        String user = preferencias.getString("User", " ");
				        String idLang = preferencias.getString("idLang", "");
				        
				        String key = BooleamUtils.createKey(user);
						Gson gson = new Gson();

						DefaultHttpClient httpClient = new DefaultHttpClient();
				        URI uri = null;
				        
				        uri = new URI(url);
				                
						HttpPost method = new HttpPost(uri);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						
						nameValuePairs.add(new BasicNameValuePair("user", user));
						nameValuePairs.add(new BasicNameValuePair("key", key));
						nameValuePairs.add(new BasicNameValuePair("lang", idLang));
					
						method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
						HttpResponse response = httpClient.execute(method);

						InputStream data = response.getEntity().getContent();

						try{
							BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
							json = sb.toString();
							data.close();
						}catch(Exception e){
							Log.e("JSON Parser", "Error parsing data "+json);
							e.printStackTrace();
						}
						
						jObj = new JSONObject(json);
						
						Categories objs = gson.fromJson(json, Categories.class);
						categories = objs.getCategories();
				          
					} catch (Exception ex) {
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
				ArrayList<String> reportCatsIds = new ArrayList<String>();
				
				if (result != null) {
					try {
						CharSequence[] items = new CharSequence[result.size()];
						boolean[] states = new boolean[result.size()];
						ListIterator<Category> it = result.listIterator();
						int i = 0;
						while (it.hasNext()) {
							Category cat = it.next();
							reportCatsIds.add(Integer.toString(cat.getId()));
							items[i] = cat.getName();
							states[i] = false;
							i++;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						final EditText input = new EditText(ResultActivity.this);
						input.setLayoutParams(lp);
						input.setHint(R.string.Comment);
						input.setSingleLine(true);
						builder.setView(input);
						builder.setTitle(getResources().getString(R.string.SelectOption));
						// The first category starts checked, so OK without a tap reports with the
						// first category.
						builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
						   }
						});
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
							   
							   // Passes the category id, the comment's id and the typed text to
							   // SaveCommentReportJson.
							   SendCommentReport(result.get(selectedPosition).getId(), id_comment,
									   input.getText().toString());
						   }
						});
						builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int id) {
						         dialog.cancel();
						    }
						});   
						builder.create().show();
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
			    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
					builder.setMessage(getResources().getString(R.string.networkError));
					
					builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
			    }
			}
	 }
	 
	 /**
	  * Starts the save with the category id, the reported comment's id and the typed text.
	  */
	 public void SendCommentReport(int id, String id_comment, String comment) {
		new SaveCommentReportJson(id, id_comment, comment).execute();
	 }
	 
	 /**
	  * Saves a comment report with the category id, comment id and text, and shows the outcome.
	  * Null, from no connection or any failure, leads to the network error dialog.
	  */
	 class SaveCommentReportJson extends AsyncTask<Void, Void, String> {
		
		JSONObject jObj = null;
        String json;

		private ProgressDialog dialog;
		private int id_content_type;
		private String comment;
		private String id_comment;

		public SaveCommentReportJson(int id_content_type, String id_comment, String comment) {
			dialog = new ProgressDialog(ResultActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			
			this.id_comment = id_comment;
			this.id_content_type = id_content_type;
			this.comment = comment;
		}
		
		@Override
		protected String doInBackground(Void... args) {
			String result = null;
			
			String url = BooleamUtils.domain + "saveReportComment.php";
			
			if(BooleamUtils.isConnected(ResultActivity.this, url)){
				try {
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
			        String user = preferencias.getString("User", " ");

					String key = BooleamUtils.createKey(user);

					DefaultHttpClient httpClient = new DefaultHttpClient();
			        URI uri = null;
			        
			        uri = new URI(url);
			                
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("id_comment", id_comment));
					nameValuePairs.add(new BasicNameValuePair("id_content_type", Integer.toString(id_content_type)));
					nameValuePairs.add(new BasicNameValuePair("comment", comment));
				
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response = httpClient.execute(method);

					InputStream data = response.getEntity().getContent();

					try{
						BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						json = sb.toString();
						data.close();
					}catch(Exception e){
						Log.e("JSON Parser", "Error parsing data "+json);
						e.printStackTrace();
					}
					
					jObj = new JSONObject(json);
					result = jObj.getString("result");
			          
				} catch (Exception ex) {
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
			
			dialog.dismiss();
			
			if (result != null) {
				// "1" means the report was saved; any other non-null value is shown as already
				// reported.
				if (result.equals("1")) {
					Toast.makeText(ResultActivity.this, getResources().getString(R.string.CommentReported), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ResultActivity.this, getResources().getString(R.string.YouPrevioslyReported), Toast.LENGTH_LONG).show();
				}
			} else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
				builder.setMessage(getResources().getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
		    }
		}
	}
	 
	/**
	 * Sends the poll to every user ("ALL") or to the groups in groupsIds ("GROUP"). It returns the
	 * reply's result field, or null on no connection, a read failure or a reply that is not JSON.
	 */
	class SendTask extends AsyncTask<Void, Void, String> {
		 
	    private ProgressDialog dialog;
	    private String to;
	     
	    public SendTask(String to) {
	        this.to = to;
	    	dialog = new ProgressDialog(ResultActivity.this);
	        dialog.setMessage(getResources().getString(R.string.Sending));
	        dialog.setCancelable(false);
	    }
	     
	     
	    @Override
	    protected String doInBackground(Void... params) {
	    	String url = BooleamUtils.domain+"addressedPoll.php";
	    	String result = null;
	    	
	    	if(BooleamUtils.isConnected(ResultActivity.this, url)){    	
		        try {
		        	DefaultHttpClient httpClient = new DefaultHttpClient();
			        URI uri = null;
			        
		        	SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
			        String user = preferencias.getString("User", " ");
					String key = BooleamUtils.createKey(user);
					
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
		        	
		        	HttpPost method = new HttpPost(uri);
		        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        	
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("id_question", id_question));
					
					// Each chosen group is sent as a repeated "id_groups[]" field. Ids 4 and 9
					// give id_groups[]=4 and id_groups[]=9, in the order they were picked.
					if (to.equals("GROUP")) {
						for (int i=0; i<groupsIds.size(); i++) {
							nameValuePairs.add(new BasicNameValuePair("id_groups[]", groupsIds.get(i)));
						}
					}
					
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response = httpClient.execute(method);
					InputStream data =response.getEntity().getContent();
					
					JSONObject jObj = null;
					String json = "";
					try{
						BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						data.close();
						json = sb.toString();
					}catch(Exception e){
						Log.e("Buffer Error", "Error converting result " + e.toString());
					}
					
					try{
						// A reply that is not a JSON object returns null, which onPostExecute
						// shows as the network error.
						jObj = new JSONObject(json);
					}catch(JSONException e){
						Log.e("JSON Parser", "Error parsing data " + e.toString());
						return null;
					}
					
					try {
						result = jObj.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
	    	}
	        return result;
	    	
	    }
	     
	    @Override
	    protected void onPostExecute(final String result) {
	        super.onPostExecute(result);
	        
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
	        if (result != null) {
	        	// "1" shows sent and "2" shows the retrieval error; any other non-null value shows
	        	// nothing.
	        	if (result.equals("1")) {
		        	Toast.makeText(ResultActivity.this, getResources().getString(R.string.PollSent),
							Toast.LENGTH_LONG).show();
	        	} else {
	        		if (result.equals("2")) {
	        			Toast.makeText(ResultActivity.this, getResources().getString(R.string.ErrorRetrieving),
	    						Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }else{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);

				builder.setMessage(getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
		    }
	    }
	}

	/**
	 * Fetches the user's groups and shows a multi-choice dialog; OK collects the checked group ids
	 * into groupsIds and sends the poll to them. A null list, from no connection or any failure,
	 * shows the network error dialog.
	 */
	class GroupsJson extends AsyncTask<Void, Void, List<Group>>{
		private ProgressDialog dialog;
		JSONObject jObj = null;
		private String json;
		
		public GroupsJson(){
			dialog = new ProgressDialog(ResultActivity.this);
	    	dialog.setMessage(getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
		}
		
		@Override
		protected List<Group> doInBackground(Void... args) {
			String url = BooleamUtils.domain + "userGroups.php";
			List<Group> groups = null;
			
			if(BooleamUtils.isConnected(ResultActivity.this, url)){
				try {
			        SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
			        String user = preferencias.getString("User", " ");
			        
			        String key = BooleamUtils.createKey(user);
					Gson gson = new Gson();

					DefaultHttpClient httpClient = new DefaultHttpClient();
			        URI uri = null;
			        
			        uri = new URI(url);
			                
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					// Only the first page of groups is requested, so only those groups can be
					// chosen.
					nameValuePairs.add(new BasicNameValuePair("page", "1"));
				
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response = httpClient.execute(method);

					InputStream data = response.getEntity().getContent();

					try{
						BufferedReader reader = new BufferedReader(new InputStreamReader(data,"iso-8859-1"),8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						json = sb.toString();
						data.close();
					}catch(Exception e){
						Log.e("JSON Parser", "Error parsing data "+json);
						e.printStackTrace();
					}
					
					jObj = new JSONObject(json);
					
					Groups objs = gson.fromJson(json, Groups.class);
					groups = objs.getGroups();
				          
				}catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			return groups;
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(final List<Group> result) {
			
			if (result != null) {
				try{
					// Kept in the activity field; the OK listener reads the ids from the same list
					// through result.
					listGroups = result;

					CharSequence[] items = new CharSequence[listGroups.size()];
					boolean[] states = new boolean[listGroups.size()];
					ListIterator<Group> it = result.listIterator();
					int i = 0;
					while (it.hasNext()) {
						Group g = it.next();
						items[i] = g.getDescription();
						states[i] = false;
						i++;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
					builder.setTitle(getResources().getString(R.string.SelectGroup));
					// Every group starts unchecked; the dialog keeps track of checks itself, so
					// the item listener does nothing.
					builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
					   @Override
					   public void onClick(DialogInterface dialogInterface, int item, boolean state) {
					   }
					});
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
						   // The array also keeps positions that were checked and then unchecked,
						   // with the value false, so only true entries count. Checking positions
						   // 0 and 2 and then unchecking 2 sends only the group at position 0.
						   SparseBooleanArray selected = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
						   // Cleared first so ids picked in an earlier dialog are not sent again.
						   groupsIds.clear();
					        for(int i=0; i<selected.size(); i++) {
					            if(selected.valueAt(i)) {
					            	groupsIds.add(Integer.toString(result.get(selected.keyAt(i)).getId_group()));
					            }
					        }
					        
						   // groupsIds is filled before Send runs, and SendTask reads it when it
						   // builds the request.
						   Send("GROUP");
					   }
					});
					builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int id) {
					         dialog.cancel();
					    }
					});   
					builder.create().show();
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);

				builder.setMessage(getString(R.string.networkError));
				
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						System.exit(0);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
