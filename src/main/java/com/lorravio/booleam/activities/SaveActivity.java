/*
 * Shows a read-only preview of an unpublished poll built from the intent extras, and lets the user
 * edit, publish or delete it from the action bar. onCreate copies every extra into fields, which
 * the edit intent, the publish task and the delete task later read back. Publish and delete run as
 * AsyncTasks that post a form through postForm and branch on the JSON "result": "1" moves on to
 * ShareActivity or back to HomeActivity, any other value shows a toast, and no answer at all shows
 * the network-error dialog. The "from" extra decides where Back and the share screen lead.
 */
package com.lorravio.booleam.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.FeedImageView;
import com.lorravio.booleam.R;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Preview of a saved, unpublished poll (a draft). Opened by NewPollActivity after a save and by
 * PollRowAdapter when a draft is tapped in My polls ("from" = "mypolls"). It offers the draft
 * actions of FragmentMyPolls' context menu: Edit, Post and Delete.
 */
public class SaveActivity extends SherlockActivity {

	/**
	 * Shared Volley loader from the application singleton. FeedImageView uses it to fetch the poll
	 * picture.
	 */
	ImageLoader imageLoader = AppController.getInstance()
			.getImageLoader();

	String[] answers;
	String idPoll;
	String namePoll;
	String question;
	String idQuestion;
	String expired;
	String expiredText;
	String expiredDate;
	String image;
	String video;
	String categoryId;
	String categoryDesc;
	String countryId;
	String countryDesc;
	String privateResults;
	/**
	 * Equals "mypolls" only when the screen is opened from the My polls list. It selects the Back
	 * route and the "from" value passed on to ShareActivity.
	 */
	String from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Select the language.
		BooleamUtils.setLang(this);

		setContentView(R.layout.activity_save_poll);

		// Actionbar adjust.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));

		// Both callers put answers, idPoll, namePoll, question, idQuestion, image, video,
		// expired, expired_date, expiredText, categoryId, categoryDesc, countryId, countryDesc
		// and privateResults. Only PollRowAdapter puts from ("mypolls").
		Bundle b = getIntent().getExtras();
		// The screen needs an extras bundle, and answers and expired are used below without a null
		// check, so both callers must always supply them.
		answers = b.getStringArray("answers");
		idPoll = b.getString("idPoll");
		namePoll = b.getString("namePoll");
		question = b.getString("question");
		idQuestion = b.getString("idQuestion");
		expired = b.getString("expired");
		expiredText = b.getString("expiredText");
		expiredDate = b.getString("expired_date");
		image = b.getString("image");
		video = b.getString("video");
		categoryId = b.getString("categoryId");
		categoryDesc = b.getString("categoryDesc");
		countryId = b.getString("countryId");
		countryDesc = b.getString("countryDesc");
		privateResults = b.getString("privateResults");
		from = b.getString("from");

		// The server sends JSON null as the text "null" (savePoll.php image / video).
		if (image != null && (image.equals("null") || image.trim().length() == 0)) {
			image = null;
		}
		if (video != null && (video.equals("null") || video.trim().length() == 0)) {
			video = null;
		}

		TextView textName = (TextView) findViewById(R.id.textSaveNamePoll);
		TextView textQuestion = (TextView) findViewById(R.id.textSaveQuestion);
		TextView textStatus = (TextView) findViewById(R.id.textSaveStatus);
		TextView textCategory = (TextView) findViewById(R.id.textSaveCategory);
		LinearLayout ll = (LinearLayout) findViewById(R.id.llSaveAnswers);

		// The layout's own label text is kept and the poll name is appended, so a label "Name" and
		// a poll "Trip" read "Name: Trip".
		textName.setText(textName.getText() + ": " + namePoll);
		textQuestion.setText(question);
		textStatus.setText(getResources().getString(R.string.Status) + ": "
				+ getResources().getString(R.string.NoPosted));
		if (categoryDesc != null) {
			textCategory.setText(getResources().getString(R.string.Category) + ": " + categoryDesc);
		} else {
			textCategory.setVisibility(View.GONE);
		}

		// Expired date adjust.
		String expiredTextAux = getExpiredText(expiredText);
		// An expired value of "0" marks a poll with an expiry. The expiry line is shown only then,
		// and only when getExpiredText recognised the text; otherwise the view keeps its state
		// from the layout.
		if (expired.equals("0") && expiredTextAux != null) {
			TextView dateExpirationView = (TextView) findViewById(R.id.textSaveExpirationDate);
			dateExpirationView.setVisibility(View.VISIBLE);
			dateExpirationView.setText(expiredTextAux);
		}

		// Each answer gets its own numbered TextView, so the second answer "Blue" reads "2-)
		// Blue". The view ids are the indexes 0 to n-1.
		for (int i = 0; i <= answers.length - 1; i++) {
			TextView answer = new TextView(this);
			answer.setText((i+1) + "-) " + answers[i]);
			answer.setTextColor(getResources().getColor(R.color.white));
			answer.setId(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 5, 0, 5);
			answer.setLayoutParams(params);
			ll.addView(answer);
		}

		// Image adjust.
		FeedImageView iv = (FeedImageView) findViewById(R.id.imageViewSavePoll);
		if (image != null) {
			// The server stores a relative image path, which is appended to
			// BooleamUtils.imagesDomain to form the full URL.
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
		} else {
			iv.setVisibility(View.GONE);
		}

		// Video adjust: the player needs a fragment activity, so the draft shows the link.
		TextView textVideo = (TextView) findViewById(R.id.textSaveVideo);
		if (video != null) {
			textVideo.setText(video);
			textVideo.setVisibility(View.VISIBLE);
		} else {
			textVideo.setVisibility(View.GONE);
		}
	}

	/**
	 * The expiry text as ShareActivity builds it: "NO", "EXPIRED", "<n>-D" or "<hh>:<mm>-T".
	 * Returns null for a missing or unknown value.
	 */
	private String getExpiredText(String expiredText) {
		if (expiredText == null) {
			return null;
		}
		if (expiredText.equals("NO")) {
			return getResources().getString(R.string.NoExpirationDate);
		} else if (expiredText.equals("EXPIRED")) {
			return getResources().getString(R.string.ThisPollHasExpired);
		}
		// Traced: "3-D" splits into ["3","D"] and gives "Expires: 3 Days"; "05:30-T" splits into
		// ["05:30","T"], then the time into ["05","30"], and gives "Expires: 05 Hours 30 Minutes".
		// The words come from the string resources.
		String[] parts = expiredText.split("-");
		if (parts[1].equals("D")) {
			return getResources().getString(R.string.Expires) + ": " + parts[0] + " "
					+ getResources().getString(R.string.Days);
		} else if (parts[1].equals("T")) {
			String[] time = parts[0].split(":");
			return getResources().getString(R.string.Expires)
					+ ": " + time[0] + " " + getResources().getString(R.string.Hours)
					+ " " + time[1] + " " + getResources().getString(R.string.Minutes);
		}
		// Any other suffix falls through to null, which keeps the expiry line hidden in onCreate.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu: the draft actions of FragmentMyPolls' context menu.
		menu.add(1, R.drawable.edit, 1, getResources().getString(R.string.Edit)).setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, R.drawable.post, 2, getResources().getString(R.string.Post)).setIcon(R.drawable.post).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, R.drawable.delete, 3, getResources().getString(R.string.Delete)).setIcon(R.drawable.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The Up arrow takes the same from-dependent route as the Back key.
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.drawable.edit) {
			editPoll();
			return true;
		} else if (itemId == R.drawable.post) {
			// Post starts at once without a confirmation, while Delete asks first.
			new publishTask().execute();
			return true;
		} else if (itemId == R.drawable.delete) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.Delete));
			alert.setMessage(getResources().getString(R.string.AreYouSure));
			alert.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					new deleteTask().execute();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// No canceled.
				}
			});
			alert.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens NewPollActivity with the extras of FragmentMyPolls.editPoll that its updateFields reads.
	 */
	public void editPoll() {
		Bundle b = new Bundle();
		b.putStringArray("answers", answers);
		b.putString("idPoll", idPoll);
		b.putString("namePoll", namePoll);
		b.putString("question", question);
		b.putString("expired_date", expiredDate);
		b.putString("categoryId", categoryId);
		b.putString("categoryDesc", categoryDesc);
		b.putString("countryId", countryId);
		b.putString("countryDesc", countryDesc);
		b.putString("privateResults", privateResults);
		b.putString("image", image);
		b.putString("video", video);
		b.putString("editing", "1");
		// The editor's expired flag comes from expiredText, not from the expired extra. No text or
		// "NO" gives "1", and any other text, such as "3-D", gives "0".
		if (expiredText == null || expiredText.equals("NO"))
			b.putString("expired", "1");
		else
			b.putString("expired", "0");

		Intent i = new Intent(this, NewPollActivity.class);
		i.putExtras(b);
		startActivity(i);
		// The preview is closed, so leaving the editor does not return to this now outdated draft.
		finish();
	}

	public void showNetworkError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SaveActivity.this);
		builder.setMessage(getString(R.string.networkError));
		builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SaveActivity.this.finish();
				System.exit(0);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts the form to the endpoint and returns the JSON answer, null when there is none.
	 */
	private JSONObject postForm(String urlServer, List<NameValuePair> nameValuePairs) {
		// Encodes the form as UTF-8 and reads the reply line by line as ISO-8859-1, adding a
		// newline after each line. The whole body must parse as one JSON object. A bad URI, a
		// network failure or a non-JSON body is logged and returns null.
		try {
			HttpPost method = new HttpPost(new URI(urlServer));
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(method);
			InputStream data = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			data.close();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			Log.e("JSON Parser", "Error reading " + urlServer + ": " + e.toString());
			return null;
		}
	}

	/**
	 * Posts the draft: publishPoll.php with id_poll, user and key, as FragmentMyPolls.publishTask.
	 * On success it opens ShareActivity with from = "save" for a draft from NewPollActivity.
	 */
	class publishTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog = new ProgressDialog(SaveActivity.this);
		private String urlPublished;
		private String expiredTextPublished;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.PostingPoll));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String message = null;
			String urlServer = BooleamUtils.domain + "publishPoll.php";
			// When the connectivity check fails, message stays null, and onPostExecute shows the
			// network-error dialog.
			if (BooleamUtils.isConnected(SaveActivity.this, urlServer)) {
				SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				// Without a stored user, "empty" is still sent, and the key is built from it.
				String user = preferencias.getString("User", "empty");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id_poll", idPoll));
				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(user)));
				JSONObject jObj = postForm(urlServer, nameValuePairs);
				if (jObj != null) {
					// With the null fallback, a reply that has no "result" key is handled like no
					// reply at all, so it shows the network dialog rather than the posting-error
					// toast.
					message = jObj.optString("result", null);
					// With result "1" it carries the share url and the expiry text.
					urlPublished = jObj.optString("url", null);
					expiredTextPublished = jObj.optString("expiredText", null);
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				if (result.equals("1")) {
					Bundle b = new Bundle();
					b.putStringArray("answers", answers);
					b.putString("url", urlPublished);
					b.putString("idPoll", idPoll);
					b.putString("namePoll", namePoll);
					b.putString("question", question);
					b.putString("idQuestion", idQuestion);
					b.putString("expired", expired);
					b.putString("expired_date", expiredDate);
					b.putString("expiredText", expiredTextPublished);
					b.putString("image", image);
					// "mypolls" is passed through unchanged. Anything else, including a null from
					// after a save, becomes "save".
					b.putString("from", "mypolls".equals(from) ? from : "save");
					Intent i = new Intent(SaveActivity.this, ShareActivity.class);
					i.putExtras(b);
					startActivity(i);
					SaveActivity.this.finish();
				} else {
					Toast.makeText(SaveActivity.this, getResources().getString(R.string.ErrorPosting), Toast.LENGTH_LONG).show();
				}
			} else {
				showNetworkError();
			}
		}
	}

	/**
	 * Deletes the draft: deletePoll.php with id_poll only, as FragmentMyPolls.deleteTask.
	 * On success it goes back to HomeActivity.
	 */
	class deleteTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog = new ProgressDialog(SaveActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.PleaseWait));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String message = null;
			String urlServer = BooleamUtils.domain + "deletePoll.php";
			if (BooleamUtils.isConnected(SaveActivity.this, urlServer)) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Only id_poll is sent. Unlike publish, there is no user and no key.
				nameValuePairs.add(new BasicNameValuePair("id_poll", idPoll));
				JSONObject jObj = postForm(urlServer, nameValuePairs);
				if (jObj != null) {
					message = jObj.optString("result", null);
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				if (result.equals("1")) {
					Toast.makeText(SaveActivity.this, getResources().getString(R.string.PollDeleted), Toast.LENGTH_LONG).show();
					Intent i = new Intent(SaveActivity.this, HomeActivity.class);
					// CLEAR_TOP drops the screens above an existing HomeActivity, which is
					// singleTop, so it gets onNewIntent. This intent carries no extras, so
					// handleExtras returns at once and only the pendings count is refreshed.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					SaveActivity.this.finish();
				} else {
					Toast.makeText(SaveActivity.this, getResources().getString(R.string.ErrorDeleting), Toast.LENGTH_LONG).show();
				}
			} else {
				showNetworkError();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// From My polls, the normal Back returns to the list underneath. Otherwise the home screen
		// is brought forward with CLEAR_TOP, the same way a successful delete does it.
		if ("mypolls".equals(from)) {
			super.onBackPressed();
		} else {
			// Saved from NewPollActivity, which has finished: go back to the main screen.
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
}
