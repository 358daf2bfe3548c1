/*
 * Shows a poll from the intent extras (name, question, numbered answers, expiry text, optional
 * image) and offers action-bar actions: delete, pause or resume, share through a chooser, send to
 * all users or to chosen groups, add a comment, and open the poll for voting. Each network action
 * is an inner AsyncTask that posts form data to a PHP endpoint under BooleamUtils.domain off the
 * UI thread, then reacts in onPostExecute with a toast, a dialog or a new activity. Many fields
 * are static because the static getJsonFromServer reads id, user and stopToSend and writes the
 * poll fields. So those inputs must be set before it is called, and getPollAndGoVoteTask reads the
 * poll fields only after it returns. In SendTask, deleteTask, stopTask and GroupsJson a null
 * result shows a network-error dialog whose button finishes the activity and calls System.exit(0).
 */
package com.lorravio.booleam.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.android.volley.toolbox.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.FeedImageView;
import com.lorravio.booleam.Groups;
import com.lorravio.booleam.R;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.models.Group;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends SherlockActivity {

	/**
	 * Text typed in the Comment dialog, stored when its OK button is pressed.
	 */
	String comment;
	/**
	 * Container that onCreate fills with one TextView per answer.
	 */
	LinearLayout ll;
	/**
	 * Captured in onCreateOptionsMenu so the Runnable posted in onCreate can open the Share
	 * submenu by item id.
	 */
	Menu mMenu;
	/**
	 * Set by getPollAndGoVoteTask from preferences, defaulting to "empty", before
	 * getJsonFromServer posts it with a "poll" request.
	 */
	static String user;
	/**
	 * This and the poll fields below are written by getJsonFromServer only when fromWhere is
	 * "poll", then packed into the vote Bundle.
	 */
	static String idPoll;
	static String pollName;
	static String question;
	static String idQuestion;
	static String dateToday;
	static String posted;
	static String postedName;
	static JSONArray answers;
	static JSONArray idAnswers;
	EditText textPoll;
	EditText textQuestion;
	/**
	 * Last "result" string from the server, written by stopTask and getPollAndGoVoteTask.
	 */
	String serverResult;
	String url;
	/**
	 * Poll id from the "idPoll" extra; getJsonFromServer posts it as id_poll on every request.
	 */
	static String id;
	/**
	 * Where this screen was opened from; onBackPressed checks it for "save".
	 */
	static String from;
	/**
	 * Filled only from the server; onCreate declares locals with the same names, so the intent
	 * values never reach these fields.
	 */
	static String expired;
	static String expiredText;
	/**
	 * Stop item found in onCreateOptionsMenu; stopTask swaps its icon between play and stop.
	 */
	MenuItem stopMenu;
	/**
	 * "0" means running and "1" means paused, as set by stopTask from the server reply. It starts
	 * at "0" whatever the server state is.
	 */
	String stop = "0";
	/**
	 * Always the opposite of stop, computed just before stopTask posts it as the "stop" parameter.
	 */
	static String stopToSend;
	static String voted;
	static String totalVotes;
	static String privateResults;
	static String categoryDesc;
	/**
	 * Locale code from setLang, "" when none is stored; getPollAndGoVoteTask compares it with
	 * "empty".
	 */
	static String lang;
	private Locale myLocale;
	/**
	 * Group ids picked in the GroupsJson dialog. SendTask posts them only when sending to "GROUP",
	 * and the dialog clears them on each OK.
	 */
	ArrayList<String> groupsIds = new ArrayList<String>();
	List<Group> listGroups;
	/**
	 * Sent as "page" to userGroups.php; nothing here changes it from 1.
	 */
	int page=1;	
	
	ImageLoader imageLoader = AppController.getInstance()
			.getImageLoader();
	/**
	 * Image path from the "image" extra. When it is null the image view is hidden. It is also
	 * forwarded in the vote Bundle.
	 */
	private String image;
	/**
	 * Link from the "url" extra, placed in the text of the share intent.
	 */
	String urlPublished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Select the lenguage
		setLang();

		// setLang runs before the layout is inflated, so layout strings resolve in the stored
		// locale.
		setContentView(R.layout.activity_share_poll);
		
		// Actionbar adjust.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));

        // The intent must carry extras, and "expiredText" and "expired" are dereferenced without
        // null checks, so the caller has to supply them.
        final Bundle b = getIntent().getExtras();
        String[] answers = b.getStringArray("answers");
        String namePoll = b.getString("namePoll");
        idQuestion = b.getString("idQuestion");
        question = b.getString("question");
        urlPublished = b.getString("url");
        id = b.getString("idPoll");
        from = b.getString("from");
        String expired = b.getString("expired");
        String expiredText = b.getString("expiredText");
        image = b.getString("image");
        
        // ExpiredText
        String expiredTextAux = null;
        // expiredText is "NO", "EXPIRED", or a value and a unit letter joined by "-". For example
        // "3-D" becomes "Expires: 3 Days", with localized words. Any other unit letter leaves
        // expiredTextAux null.
        if (expiredText.equals("NO")) {
        	 expiredTextAux = getResources().getString(R.string.NoExpirationDate);
        } else if (expiredText.equals("EXPIRED")) {
        	expiredTextAux = getResources().getString(R.string.ThisPollHasExpired);
        } else {
        	String[] parts = expiredText.split("-");
        	String part1 = parts[0];
        	String part2 = parts[1];
        	if (part2.equals("D")) {
        		expiredTextAux = getResources().getString(R.string.Expires) + ": " + part1 + " " + getResources().getString(R.string.Days); 
        	} else if (part2.equals("T")) {
        		// For "T" the value is hours and minutes: "5:20-T" splits to "5:20", then to "5"
        		// and "20", giving "Expires: 5 Hours 20 Minutes".
        		String[] time = parts[0].split(":");        		
        		expiredTextAux = getResources().getString(R.string.Expires) 
        				+ ": " + time[0] + " " + getResources().getString(R.string.Hours) + 
        				" " + time[1] + " " + getResources().getString(R.string.Minutes);
        	}
        }
        
        // Expired date adjust.
        if (expired.equals("0")) {
        	// The expiry line is made visible only when expired is "0"; otherwise the view keeps
        	// its layout visibility.
        	TextView dateExpirationView = (TextView) findViewById(R.id.textShareExpirationDate);
        	dateExpirationView.setVisibility(View.VISIBLE);
        	dateExpirationView.setText(expiredTextAux);
        } 

        TextView textName = (TextView) findViewById(R.id.textShareNamePoll);
        TextView textQuestion = (TextView) findViewById(R.id.textShareQuestion);
        ll = (LinearLayout) findViewById(R.id.llShareAnswers);
        
        // Appends to the label text already in the layout, so the label stays as a prefix.
        textName.setText(textName.getText() + ": " + namePoll);
        textQuestion.setText(question);

        // Answers are numbered from 1, so index 0 "Yes" is shown as "1-) Yes". Each view's id is
        // its index.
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
        
        // Open the menu at beggining.
        openOptionsMenu();
        
        final View view = findViewById(R.id.textShareNamePoll);
        // The Runnable runs from the view's queue after onCreate returns and relies on mMenu
        // having been set by onCreateOptionsMenu by then.
        view.post(new Runnable() {
            @Override
            public void run() {
                // R.drawable.share is the item id given to the Share submenu, so this opens that
                // submenu.
                mMenu.performIdentifierAction(R.drawable.share, 0);
                Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.PleaseShareYourPoll), Toast.LENGTH_LONG);
	        	toast.show();
            }
        });
        
        // Image.adjust
        FeedImageView iv = (FeedImageView) findViewById(R.id.imageViewSharePoll);
        if (image != null) {
        	// The stored path is appended to BooleamUtils.imagesDomain to build the full URL.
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
	}	

	/**
	 * Button handler that runs stopTask directly, without the confirmation the Stop menu item asks
	 * for.
	 */
	public void StopPoll(View v) {
		// Task from the button to stop the poll.
		new stopTask().execute();
	}
	
	/**
	 * Button handler; getPollAndGoVoteTask loads the poll and moves to the right screen.
	 */
	public void Vote(View v) {
        new getPollAndGoVoteTask().execute();
	}
	
	/**
	 * Sends a plain-text ACTION_SEND through a chooser, with urlPublished in the message body.
	 */
	public void SharePoll() {
		// Intent for sharing in social networks.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.YouReceivedANewPoll) + ". ");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.IWouldLikeToKnowYourOpinionOn) + "," + " " + getResources().getString(R.string.PleaseClickOnTheFollowingLink) + ": " + urlPublished + " " + getResources().getString(R.string.AndAccessThePollWithTheBooleamApp));
		startActivity(Intent.createChooser(sharingIntent, "Share with:"));
	}
	
	/**
	 * Reads the "locale" preference. When it is empty the device locale stays. Otherwise the
	 * locale becomes the JVM default and is applied to the base context's resources. lang is set
	 * in both cases.
	 */
	public void setLang() {
		// Language.
		SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
        lang = preferencias.getString("locale", "");
        if (!lang.equalsIgnoreCase("")){
        	myLocale = new Locale(lang);
	        Locale.setDefault(myLocale);
	        Configuration config = new Configuration();
	        config.locale = myLocale;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
	}
	/**
	 * Returns true unless the activity is finishing.
	 */
	public boolean showShare() {
        if (isFinishing()) {
            return false;
        } else {
            return true;
        }
    }
	/**
	 * Item ids reuse drawable and string resource ids so each item can be found later, as findItem
	 * and performIdentifierAction do. The Stop item shows a play icon when stop is not "0".
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.
		mMenu = menu;
		menu.add(1, R.drawable.delete, 2, getResources().getString(R.string.Delete)).setIcon(R.drawable.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	if (stop.equals("0")) {
    		menu.add(1, R.drawable.stop, 3, getResources().getString(R.string.Stop)).setIcon(R.drawable.stop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	} else {
    		menu.add(1, R.drawable.stop, 3, "Stop").setIcon(R.drawable.play).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    	SubMenu subMenu1 = menu.addSubMenu(1, R.drawable.share, 4, getResources().getString(R.string.Share));
    	subMenu1.setIcon(R.drawable.share); 
    	// The first submenu entry is disabled, so it shows as a label above the three send
    	// choices.
    	subMenu1.add(2, R.string.PollAddressedTo, 0, R.string.PollAddressedTo).setEnabled(false);
    	subMenu1.add(2, R.string.SocialMedia, 1, getResources().getString(R.string.SocialMedia));
    	subMenu1.add(2, R.string.All, 2, getResources().getString(R.string.All));
    	subMenu1.add(2, R.string.Groups, 3, getResources().getString(R.string.Groups));
    	
    	subMenu1.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	menu.add(1, R.drawable.comment, 5, getResources().getString(R.string.Comment)).setIcon(R.drawable.comment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	stopMenu = menu.findItem(R.drawable.stop);
        return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by their localized title, not by id, so a title must equal its string
		// resource for its branch to run.
		String titleSelected = (String) item.getTitle();
		// Delete and Stop both ask for confirmation before starting their task; "No" only closes
		// the dialog.
		if (titleSelected.equals(getResources().getString(R.string.Delete))) {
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
		} else if (titleSelected.equals(getResources().getString(R.string.Stop))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// The title reflects the current state: pause while running, resume while paused.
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
				    // No canceled.
				  }
			});
			alert.show();
		} else if (titleSelected.equals(getResources().getString(R.string.SocialMedia))) {
			SharePoll();
		} else if (titleSelected.equals(getResources().getString(R.string.Results))) {
			onBackPressed();
		} else if (titleSelected.equals(getResources().getString(R.string.Comment))) {
			Comment();
		} else if (titleSelected.equals(getResources().getString(R.string.All))) {
			// Any target other than "GROUP" posts no group ids, so "ALL" sends only the question.
			Send("ALL");
		}  else if (titleSelected.equals(getResources().getString(R.string.Groups))) {
			// GroupsJson loads the user's groups and shows a picker whose OK button calls
			// Send("GROUP").
			new GroupsJson().execute();
		} 
		return super.onOptionsItemSelected(item);
		
	}
	
	public void Send(String to) {
		new SendTask(to).execute();		
	}

	/**
	 * Posts key, user and id_question to addressedPoll.php, plus one id_groups[] entry per
	 * selected id when to is "GROUP". A "1" reply shows PollSent and a "2" reply shows
	 * ErrorRetrieving. Other non-null replies show nothing. A null reply means no connection, an
	 * IO error or unparsable JSON.
	 */
	class SendTask extends AsyncTask<Void, Void, String> {
		
		private String to;
		private ProgressDialog dialog;
		
		public SendTask(String to) {
			this.to = to;
			dialog = new ProgressDialog(ShareActivity.this);
			dialog.setMessage(getResources().getString(R.string.Sending));
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String resp = null;
			String domain = BooleamUtils.domain;
			String url = domain + "addressedPoll.php";
			boolean isConnected = BooleamUtils.isConnected(ShareActivity.this, url);
			if (isConnected) {
				try {
					JSONObject jObj = null;
					DefaultHttpClient httpClient = new DefaultHttpClient();
					String json = "";
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
	        		// The user defaults to a single space when no "User" preference is stored, and
	        		// the key is derived from that same value.
	        		String user = preferencias.getString("User", " ");
					String key = BooleamUtils.createKey(user);
					URI uri = null;
		            // A URISyntaxException is only printed, which leaves uri null for the
		            // HttpPost.
		            try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("id_question", idQuestion));
					if (to.equals("GROUP")) {
						// The repeated name with brackets sends every selected id as a separate
						// form field.
						for (int i = 0; i < groupsIds.size(); i++) {
							nameValuePairs.add(new BasicNameValuePair("id_groups[]", groupsIds.get(i)));
						}
					}
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpClient.execute(method);
		            InputStream data = response.getEntity().getContent();
					try {
			            BufferedReader reader;
						// The body is read as ISO-8859-1 with an 8-character buffer, and each line
						// gets a trailing "\n" back.
						reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
			            String line = null;
			            while ((line = reader.readLine()) != null)
			            	sb.append(line + "\n");
			            data.close();
			            json = sb.toString();
				    } catch (Exception e) {
				        Log.e("Buffer Error", "Error converting result " + e.toString());
				    }
				    // A body that is not a JSON object returns null, which onPostExecute shows as
				    // a network error.
				    try {
				        jObj = new JSONObject(json);
				    } catch (JSONException e) {
				        Log.e("JSON Parser", "Error parsing data " + e.toString());
				        return null;
				    }
		            try {
		            	// A reply without "result" leaves resp null, with the same network-error
		            	// outcome.
		            	resp = jObj.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
	        	dialog.dismiss();
	        }
			
			if (result != null) {
				if (result.equals("1")) {
					Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.PollSent), Toast.LENGTH_LONG);
					toast.show();
				} else if (result.equals("2")) {
					Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG);
					toast.show();
				} 
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	ShareActivity.this.finish();
			     		System.exit(0);
	                }
		     	});
		     	AlertDialog alert = builder.create();
		     	alert.show();		     	
			}
		}
	}
	
	/**
	 * Asks for a comment in a dialog with an EditText. OK copies the text into comment and makes
	 * no request.
	 */
	public void Comment() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.Comments));
		alert.setMessage(getResources().getString(R.string.PleaseLeaveAComment));
		final EditText commentText = new EditText(this);
		alert.setView(commentText);
		alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				comment = commentText.getText().toString();
			}			
		});
		alert.show();
	}
	
	/**
	 * getJsonFromServer with "delete" posts only id_poll to deletePoll.php. A "1" reply shows a
	 * toast and starts HomeActivity without finishing this one. Any other non-null reply shows
	 * ErrorDeleting.
	 */
	class deleteTask extends AsyncTask<String, Void, String> {
			
			@Override
		    protected String doInBackground(String... params) {
				String resp = null;
				String domain = BooleamUtils.domain;
				String url =  domain + "deletePoll.php";				
				boolean isConnected = BooleamUtils.isConnected(ShareActivity.this, url);
				if (isConnected) {
					try {
						resp = getJsonFromServer(url, "delete");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		        return resp;			    
			}

		    @Override
		    protected void onPostExecute(String result) {
		        super.onPostExecute(result);
		        if (result != null) {
		        	if (result.equals("1")) {
		        		Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.PollDeleted), Toast.LENGTH_LONG);
			        	toast.show();
			        	Intent i = new Intent(ShareActivity.this, HomeActivity.class);
						startActivity(i);
		        	} else {
		        		Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.ErrorDeleting), Toast.LENGTH_LONG);
			        	toast.show();
		        	}
		        } else {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
					builder.setMessage(getString(R.string.networkError));
					builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	ShareActivity.this.finish();
				     		System.exit(0);
		                }
			     	});
			     	AlertDialog alert = builder.create();
			     	alert.show();
		        }
		    }
		}
	
	/**
	 * Loads the full poll from pollFromId.php and opens the next screen. doInBackground always
	 * returns null, so the outcome travels through serverResult, the static poll fields and the
	 * isConnected field.
	 */
	class getPollAndGoVoteTask extends AsyncTask<Void, Void, String> {
		
		private ProgressDialog dialog = new ProgressDialog(ShareActivity.this);
		private boolean isConnected = true;

		public getPollAndGoVoteTask() {			
		}
		
		@Override
        protected void onPreExecute() {
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
        }

		@Override
	    protected String doInBackground(Void... params) {
			String domain = BooleamUtils.domain;
			String url =  domain + "pollFromId.php";
			// This local isConnected shadows the field, so the field is set to false only in the
			// else branch.
			boolean isConnected = BooleamUtils.isConnected(ShareActivity.this, url);
			if (isConnected) {
				try {
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					// The default "empty" is what later sends a user with no stored account to
					// MainActivity.
					user = preferencias.getString("User", "empty");
					serverResult = getJsonFromServer(url, "poll");
				} catch (IOException e) {
					e.printStackTrace();
					// no reply; an earlier stop's "1" must not pass for this poll
					serverResult = null;
				}
			} else {
				this.isConnected = false;
			}
	        return null;			    
		}

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if (dialog.isShowing()) {
	        	dialog.dismiss();
	        }
	        
	        if (isConnected) {
		        // Writing the comparison as "1".equals also handles a null serverResult, which
		        // falls to the ErrorRetrieving toast.
		        if ("1".equals(serverResult)) {
		        	// answers here is the static JSONArray from the server, not onCreate's local
		        	// array. Both arrays are walked with answers' length. Any exception lands in
		        	// the empty catch below, and then no screen starts.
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
			        	// "from" and "stop" carry fixed values for the receiving activity, unlike
			        	// the server fields around them.
			        	b.putString("from", "share");
			        	b.putString("stop", "stop");
			        	b.putString("expiredText", expiredText);
			        	b.putString("voted", voted);
			        	// The image comes from this activity's intent, not from the server reply.
			        	b.putString("image", image);
			        	b.putString("totalVotes", totalVotes);
			        	b.putString("privateResults", privateResults);
			        	b.putString("categoryDesc", categoryDesc);

			        	// Routing order: lang "empty" goes to LanguageActivity, user "empty" to
			        	// MainActivity, voted "1" to ResultActivity, anything else to
			        	// PollActivity. Since setLang defaults lang to "", the first branch runs
			        	// only when "empty" is the stored locale.
			        	if (lang.equals("empty")) {
			        		Intent i = new Intent(ShareActivity.this, LanguageActivity.class);
			    			i.putExtras(b);
			    			startActivity(i);
			        	} else {
			        		if (user.equals("empty")) {
			        			Intent i = new Intent(ShareActivity.this, MainActivity.class);
				    			i.putExtras(b);
				    			startActivity(i);	        			
				    		} else {
				    			if (voted.equals("1")) {
				    				Intent i = new Intent(ShareActivity.this, ResultActivity.class);
					    			i.putExtras(b);
					    			startActivity(i);
				    			} else {
				    				Intent i = new Intent(ShareActivity.this, PollActivity.class);
					    			i.putExtras(b);
					    			startActivity(i);			    				
				    			}			    			
				    		}	        		
			        	}
					} catch (Exception e) {
					}
		        } else {
		        	Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG);
		        	toast.show();
		        }
	        } else {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	ShareActivity.this.finish();
			     		System.exit(0);
	                }
		     	});
		     	AlertDialog alert = builder.create();
		     	alert.show();
	        }
	        // finish runs in every branch, including while the network-error dialog is showing.
	        // That dialog's button then exits the process.
	        ShareActivity.this.finish();		        
		}

	}
	
	/**
	 * Toggles pause through stopPoll.php. With stop "0" it posts stop=1; a "1" reply sets stop to
	 * "1" and shows the play icon, so the next call posts stop=0. "2" means resumed, "3" means
	 * expired and cannot resume, and anything else shows ErrorPausing.
	 */
	class stopTask extends AsyncTask<Void, Void, String> {
		
		@Override
	    protected String doInBackground(Void... params) {
			String resp = null;
			String domain = BooleamUtils.domain;
			String url = domain + "stopPoll.php" ;
			boolean isConnected = BooleamUtils.isConnected(ShareActivity.this, url);
			try {
				if (isConnected) {
					if (stop.equals("0")) {
						stopToSend = "1";
					} else {
						stopToSend = "0";
					}
					// getJsonFromServer posts id_poll plus stopToSend, so stopToSend must be set
					// before this call.
					serverResult = getJsonFromServer(url, "stop");
					resp = serverResult;					
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return resp;			    
		}

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if (result != null) {
	        	// resp is serverResult, so inside this branch serverResult is non-null.
	        	if (serverResult.equals("1")) {
		        	Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.PollPaused), Toast.LENGTH_LONG);
		        	toast.show();
		        	stop = "1";
		        	stopMenu.setIcon(getResources().getDrawable(R.drawable.play));
		        } else if (serverResult.equals("2")) {
		        	Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.PollResumed), Toast.LENGTH_LONG);
		        	toast.show();
		        	stop = "0";
		        	stopMenu.setIcon(getResources().getDrawable(R.drawable.stop));
		        } else if (serverResult.equals("3")) {
		        	Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.PollExpiredCantResume), Toast.LENGTH_LONG);
		        	toast.show();
		        } else {
		        	Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.ErrorPausing), Toast.LENGTH_LONG);
		        	toast.show();
		        }
	        } else {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	ShareActivity.this.finish();
			     		System.exit(0);
	                }
		     	});
		     	AlertDialog alert = builder.create();
		     	alert.show();
	        }
	    }
	} 
	
	/**
	 * Posts user, key and page to userGroups.php and maps the reply with Gson into Groups. Any
	 * exception, including failed parsing, returns a null list, which onPostExecute shows as a
	 * network error.
	 */
	class GroupsJson extends AsyncTask<Void, Void, List<Group>> {

		private ProgressDialog dialog = new ProgressDialog(ShareActivity.this);
		private String json;
        JSONObject jObj  = null;

		public GroupsJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
		}

		@Override
		protected List<Group> doInBackground(Void... args) {
			List<Group> list = null;
			String domain = BooleamUtils.domain;
			String url = domain + "userGroups.php" ;
			boolean isConnected = BooleamUtils.isConnected(ShareActivity.this, url);
			try {
				if (isConnected) {
					SharedPreferences preferencias = getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
	        		String user = preferencias.getString("User", " ");
					String key = BooleamUtils.createKey(user);
					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    			nameValuePairs.add(new BasicNameValuePair("user", user));
	    			nameValuePairs.add(new BasicNameValuePair("key", key));
	    			nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpClient.execute(method);
		            InputStream data = response.getEntity().getContent();
	 				try {
					    BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
					    StringBuilder sb = new StringBuilder();
					    String line = null;
					    while ((line = reader.readLine()) != null)
					    	sb.append(line + "\n");
					    json = sb.toString();
					    data.close();
				    } catch (Exception e) {
				        Log.e("JSON Parser", "Error parsing data " + json);
					    e.printStackTrace();
				    }
				    // Parsing with JSONObject first makes a malformed body, or a json left null by
				    // a failed read, throw into the catch below before Gson is used.
				    jObj = new JSONObject(json);
				    Groups groups = gson.fromJson(json, Groups.class);
				    list = groups.getGroups();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}


		@Override
	    protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
	    }

		@Override
		protected void onPostExecute(final List<Group> result) {
			 if (result != null) {
				 try {
			    	 listGroups = result;
					 // Create dialog with selection columns.
			    	final CharSequence[] items = new CharSequence[listGroups.size()];
					// The click listener is empty because selections are read from the list view's
					// checked positions only when OK is pressed.
					final boolean[] states = new boolean[listGroups.size()];
			    	int i = 0;
			    	ListIterator<Group> li = result.listIterator();
			    	while(li.hasNext()){
			    		Group g = li.next();
			    		items[i] = g.getDescription();
			    		states[i] = false;
			    	    i++;
			    	}
			    	AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
					builder.setTitle(getResources().getString(R.string.SelectGroup));

					builder.setMultiChoiceItems(items, states, 
							   new DialogInterface.OnMultiChoiceClickListener() {
								  @Override
								  public void onClick (DialogInterface dialogInterface, int item, boolean state) {
								  }
							});

					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    	 SparseBooleanArray checked = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
					    	   groupsIds.clear();
					    	   for (int i = 0; i < checked.size(); i++) {
				                   if(checked.valueAt(i))
				                   {
				                       groupsIds.add(Integer.toString((result.get(checked.keyAt(i))).getId_group()));
				                   }
					    	   }
					    	   Send("GROUP");
					    }
					});
					builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					         dialog.cancel();
					    }
					});
					builder.create().show();
					// The loading dialog is dismissed only after the picker has been shown.
					if (dialog.isShowing())
						dialog.dismiss();
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
		     } else {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	ShareActivity.this.finish();
			     		System.exit(0);
	                }
		     	});
		     	AlertDialog alert = builder.create();
		     	alert.show();
		     }
		}

	}
	
	@Override
	protected void onStart() {
	   super.onStart();
	   // Analytics start and stop are paired with the activity's onStart and onStop.
	   EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
    public void onBackPressed() {
		// When this screen was opened from "save", back goes to a fresh NewPollActivity and
		// finishes this one; otherwise it uses the default back behavior.
		if (from.equals("save")) {
			Intent i = new Intent(this, NewPollActivity.class);
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}        
    }
	
	// Json from server.....................
			public static String getJsonFromServer(String url, String fromWhere) throws IOException {
					String resp = null;
					JSONObject jObj  = null;
					DefaultHttpClient httpClient = new DefaultHttpClient();
					String json = "";
					URI uri = null;
		            try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					HttpPost method = new HttpPost(uri);
					
					// The capacity of 1 is only a starting size; the list grows when a second pair
					// is added.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair("id_poll", id));
					if (fromWhere.equals("stop")) {
						nameValuePairs.add(new BasicNameValuePair("stop", stopToSend));
					} else if (fromWhere.equals("poll")){
						nameValuePairs.add(new BasicNameValuePair("user", user));
					} 
					
		            method.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();
					try {
					    BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
					    StringBuilder sb = new StringBuilder();
					    String line = null;
					    while ((line = reader.readLine()) != null)
					    	sb.append(line + "\n");
					    data.close();
					    json = sb.toString();
				    } catch (Exception e) {
				        Log.e("Buffer Error", "Error converting result " + e.toString());
				    }
				    
				    try {
				        jObj = new JSONObject(json);
				    } catch (JSONException e) {
				        Log.e("JSON Parser", "Error parsing data " + e.toString());
				        return null;
				    }
				    
				    try {
				    	// The poll fields are set one by one. A missing key throws after earlier
				    	// fields are written, skips the rest and the "result" read, and returns
				    	// null.
				    	if (fromWhere.equals("poll")) {
				    		idPoll = jObj.getString("id_poll");
				        	pollName = jObj.getString("poll");
				        	idQuestion = jObj.getString("id_question");
				        	question = jObj.getString("question");
				        	dateToday = jObj.getString("dateToday");
				        	posted = jObj.getString("posted");
				        	postedName = jObj.getString("postedName");
				        	answers = jObj.getJSONArray("answers");
				        	idAnswers = jObj.getJSONArray("answersids");
				        	expired = jObj.getString("expired");
				        	expiredText = jObj.getString("expiredText");
				        	voted = jObj.getString("voted");
				        	totalVotes = jObj.getString("totalVotes");
				        	privateResults = jObj.getString("private_results");
				        	categoryDesc = jObj.getString("category");
				    	}
					    resp = jObj.getString("result");
				    } catch (JSONException e) {
						e.printStackTrace();
					}
					return resp;
			}
}
