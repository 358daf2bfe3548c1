/*
 * Shows the list of users returned by userFollowing.php, fetched page by page, with a sliding
 * panel for searching that list through the same endpoint. Three AsyncTasks do the network work.
 * FollowingJson loads page 1 and replaces the list, MoreFollowingJson appends the next page when
 * the last row scrolls into view, and SearchFollowingJson sends the typed text and shows its
 * results in place of the list. The tasks share page, isThereMore, isLoadingMore, listContacts and
 * state, which together control paging and what Back does. Every request posts the user name
 * stored in CommonPrefs with a key built from it, and a null result shows an error dialog that
 * ends the process.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.R;
import com.lorravio.booleam.Users;
import com.lorravio.booleam.adapters.ContactRowAdapter;
import com.lorravio.booleam.models.User;
import com.lorravio.booleam.util.BooleamUtils;
import com.lorravio.booleam.util.FilterAnimation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnScrollListener so that scrolling to the last row can start loading the next page.
 */
public class FollowingActivity extends SherlockListActivity implements AbsListView.OnScrollListener {

	View view;
	RelativeLayout findLayout;
	FilterAnimation filterAnimation;
	/**
	 * True while the search panel is slid open; onOptionsItemSelected reads it to decide whether
	 * the search item opens or closes the panel.
	 */
	boolean isShowing;
	String text;
	RelativeLayout searchLayout;
	InputMethodManager imm;
	EditText searchEditText;
	List<User> listContacts;
	ListView listView;
	ContactRowAdapter myContactRowAdapter;
	static ImageView actionBarLogo;
	/**
	 * 0 while the loaded list is shown and 1 once a search has been started; the root view's Back
	 * handler reads it.
	 */
	int state=0;
	static Animation animation;
	/**
	 * Rebuilt from the stored user name by every task right before its request.
	 */
	private String key=null;
	ProgressDialog pDialog;

	/**
	 * Loading row shown under the list while MoreFollowingJson runs; it is inflated once and
	 * reused.
	 */
	View footerView;
	/**
	 * Number of the last page requested: FollowingJson sets it to 1, and MoreFollowingJson raises
	 * it by one per request.
	 */
	int page=1;
	/**
	 * Read only in FollowingJson.onPostExecute; while it is false, a full first page turns paging
	 * on.
	 */
	boolean refreshing=false;
	/**
	 * Whether reaching the end of the list may request another page. It turns true after a 10-row
	 * first page or a cancelled search, and false after an empty page or search results.
	 */
	boolean isThereMore=false;
	/**
	 * True from MoreFollowingJson.onPreExecute until its onPostExecute, so onScroll starts only
	 * one page load at a time.
	 */
	boolean isLoadingMore=false;
	
	//Start-----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView so the inflated layout and its strings use the saved locale.
		setLang();
		
		setContentView(R.layout.activity_following);

		view = (RelativeLayout) findViewById(R.id.activity_following);

		//action bar settings
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));	

		LayoutInflater inflater = (LayoutInflater)
	            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so its list layout params are set explicitly on the next line.
		footerView = inflater.inflate(R.layout.footer_loading, null);
			footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		footerView.setBackgroundColor(Color.WHITE);
		
		listView = getListView();
		// The activity is its own scroll listener; onScroll is what drives paging.
		listView.setOnScrollListener(this);
		
		registerForContextMenu(listView);

		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) findViewById(R.id.find_layout_following);

		Spinner spinnerSearch = (Spinner) searchLayout.findViewById(R.id.spinnerSearchCategory);
		// The search layout has a category spinner that this screen hides.
		spinnerSearch.setVisibility(View.INVISIBLE);		

		//filter animation for the action bar
		filterAnimation =  new FilterAnimation(this);
		// Panel setup waits for the first layout pass, because the panel sizes are only known
		// then.
		initializeAnimations();		

		// The first load shows a non-cancelable progress dialog until page 1 arrives.
		new FollowingJson().execute();

		//Request focus on the view in order to leave the input
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		
		// The root view only receives keys while it holds focus, which is why many places below
		// request focus back to it.
		view.setOnKeyListener(new View.OnKeyListener()
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event)
		    {
		    	//events other than a key press are consumed
		    	boolean bool = true;
				
		    	// Only ACTION_DOWN is acted on. Other actions of any key return true, so they are
		    	// consumed.
		    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
			        switch (keyCode) {

			        case KeyEvent.KEYCODE_BACK:

			        	// state is 1 while search results are shown. Back then reloads the
			        	// following list instead of leaving.
			        	if(state==1){//To avoid seeing searches
							new FollowingJson().execute();
			        		state=0;
			        	}else{
			        		FollowingActivity.this.finish();
			        	}
			        	
			            break;

			        default:
			            // Other keys return false, so the normal key handling still runs.
			            bool = false;
			            break;
			        }
		    	}
		        return bool;
		    }
		});
	}
	//End-----------------------------------------------------------------------------------------------------------------

	//Start activity - google analytics-----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session for this screen; onStop ends it.
		EasyTracker.getInstance(this).activityStart(this);
	}
	//End activity - google analytics-----------------------------------------------------------------------------------------------------------------
	
	//Stop activity - google analytics-----------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	//End activity - google analytics-----------------------------------------------------------------------------------------------------------------


	private void initializeAnimations(){

		// Each global layout listener removes itself on its first call, so the setup runs once.
		// Without that, every later layout would repeat the setup and add the click listener
		// again.
		ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();
		filterObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {

				searchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				int filterLayoutWidth;

				DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
				int deviceWidth = displaymetrics.widthPixels;

				// The panel is made exactly as wide as the screen, for example 720 px on a display
				// 720 px wide.
				filterLayoutWidth = deviceWidth;


				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						filterLayoutWidth,
						RelativeLayout.LayoutParams.MATCH_PARENT
						);

				searchLayout.setLayoutParams(params);	

				// Tapping the panel outside its input closes it. searchEditText is assigned when
				// the search menu item first opens the panel.
				searchLayout.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {

						filterAnimation.toggleSliding(true);			

						isShowing=false;	

						//Request focus on the view in order to leave the input
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();

						imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);						
					}
				});

				// Called after the new layout params are set, so FilterAnimation works with the
				// full-width panel.
				filterAnimation.initializeFilterAnimations(searchLayout);
			}
		});

		ViewTreeObserver findObserver = findLayout.getViewTreeObserver();
		findObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {

				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The find layout is handed over in the same once-only way as the search panel.
				filterAnimation.initializeOtherAnimations(findLayout);
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// The drawable resource id doubles as the menu item id, and onOptionsItemSelected matches
		// it.
		menu.add(1, R.drawable.search, 1, this.getResources().getString(R.string.search)).setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;

	};

	/**
	 * The outer switch has only a default branch. The inner switch handles the search item and
	 * sends every other item, including home-up, to onBackPressed; the method returns true in all
	 * cases.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {


		default:

			switch(item.getItemId()) {

			case R.drawable.search:

				// Across this class, toggleSliding(true) is paired with closing the panel and
				// toggleSliding(false) with opening it.
				if (isShowing) {
					filterAnimation.toggleSliding(true);

					isShowing=false;
					
					//Request focus on the view in order to leave the input
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					
					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

				}else{
					filterAnimation.toggleSliding(false);

					isShowing=true;

					// The input is looked up again each time the panel opens, and its listeners
					// are set again, replacing the earlier ones.
					searchEditText = (EditText) searchLayout.findViewById(R.id.editTextSearchInput);			
					searchEditText.requestFocus();
					
					searchEditText.setOnKeyListener(new View.OnKeyListener()
					{
					    @Override
					    public boolean onKey(View v, int keyCode, KeyEvent event)
					    {
					    	//events other than a key press are consumed
					    	boolean bool = true;

					    	// Back inside the input closes the panel but keeps the typed text and
					    	// whatever list is shown.
					    	if (event.getAction() == KeyEvent.ACTION_DOWN) {

						        switch (keyCode) {

						        case KeyEvent.KEYCODE_BACK:

						        	filterAnimation.toggleSliding(true);

									isShowing=false;
									
									//Request focus on the view in order to leave the input
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.requestFocus();
									
						            break;

						        default:
						            bool = false;
						            break;
						        }
					    	}
					        return bool;
					    }

					});


					ImageView cancelSearch= (ImageView) searchLayout.findViewById(R.id.cancelSearch);
					cancelSearch.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							
							// Clearing the text means the next opening of the panel starts empty.
							searchEditText.setText("");

							filterAnimation.toggleSliding(true);

							isShowing=false;
							
							//Request focus on the view in order to leave the input
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();

							// Cancelling a search puts back the full list of loaded users, and its paging.
							myContactRowAdapter = new ContactRowAdapter(FollowingActivity.this, listContacts, "Following");

							listView.setAdapter(myContactRowAdapter);
							// page is not reset here, so the next scroll load asks for the page
							// after the last one fetched.
							isThereMore = true;

							imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						}
					});

					imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					// SHOW_IMPLICIT asks for the keyboard without forcing it.
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

					searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Only the keyboard's search action starts a request, and each press
							// starts a new task. Returning false leaves the editor's default
							// handling in place.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {

								new SearchFollowingJson().execute();

							}
							return false;
						}
					});

				}

				break;

			default:
				// Any item other than search, such as home-up, acts like Back.
				onBackPressed();
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

	}

	//this is called only one time
	public void setLang(){
		// An empty "locale" value keeps the system locale. Otherwise, for example "es", the value
		// becomes the JVM default and the resources configuration.
		SharedPreferences languagePref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
		String lang = languagePref.getString("locale", "");
		if(!lang.equalsIgnoreCase("")){
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 * Holds the locale that setLang applied, if any.
	 */
	private Locale myLocale; 

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Example: with 10 rows and no footer, totalItemCount is 10, so the load starts once
		// position 9 is visible. onScroll fires many times while scrolling, and isLoadingMore
		// blocks repeat loads.
		if (view.getLastVisiblePosition() == totalItemCount-1 && isThereMore && !isLoadingMore) {
			new MoreFollowingJson().execute();
		}

	}

	//-----------------------------------------------------------------------------------------------------------------
	class FollowingJson extends AsyncTask<Void, Void, List<User>> {

		/**
		 * Non-cancelable, so the screen is blocked until the first page or the error arrives.
		 */
		private ProgressDialog dialog = new ProgressDialog(FollowingActivity.this);

		public FollowingJson(){

			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
		}

		@Override
		protected List<User> doInBackground(Void... args) {
			// The list is loaded again from its first page.
			page = 1;
			Gson gson;
			String url = BooleamUtils.domain + "userFollowing.php";
			Users obj;
			List<User> objs = null;

			//here we check the internet connection
			if(BooleamUtils.isConnected(FollowingActivity.this,url)){

				try {

					SharedPreferences userPref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
					// Falls back to a single space when no user is stored.
					String user = userPref.getString("User", " ");

					//to create the key
					key = BooleamUtils.createKey(user);

					gson = new Gson();
					HttpClient httpclient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// setting the parameters
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));

					//pagination
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));

					// The parameters go as a UTF-8 form body: user, key and page.
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpclient.execute(method);
					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					// The reply is parsed as a Users object and its list is returned. Any
					// exception leaves objs null, as a failed connection check does, so
					// onPostExecute treats both as a network error.
					obj = gson.fromJson(r, Users.class);
					objs = obj.getUsers();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return objs;

		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected void onPostExecute(List<User> result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if(result!=null)
			{

				try{

							listContacts = result;

							if(refreshing==false){
								// Only a page of exactly 10 rows turns paging on. With 7 rows, for
								// example, scrolling to the end requests nothing.
								if (listContacts.size()==10) {
									isThereMore=true;
								}
							}
							TextView emptyText = (TextView) view.findViewById(R.id.emptyFollowing);
							// The click listener is empty; the text serves only as the list's
							// empty view.
							emptyText.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {

								}
							});
							listView.setEmptyView(emptyText);

							myContactRowAdapter = new ContactRowAdapter(FollowingActivity.this, listContacts,"Following");

							// On older ListView versions, a footer added after setAdapter only
							// works if a footer was present when the adapter was set. Adding one
							// and removing it straight away lets MoreFollowingJson add the footer
							// later.
							listView.addFooterView(footerView);
							
							listView.setAdapter(myContactRowAdapter);
							
							listView.removeFooterView(footerView);

							//Request focus on the view in order to leave the input
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();
							
							refreshing=false;
						}catch(Exception e){
							e.printStackTrace();
						}
			}else{
				// Reached when the connection check failed or any step of the request threw.
				// Accept finishes the activity and System.exit(0) ends the whole process.
				AlertDialog.Builder builder = new AlertDialog.Builder(FollowingActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FollowingActivity.this.finish();
						System.exit(0);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

	}
	//-----------------------------------------------------------------------------------------------------------------
	//Start json more following-----------------------------------------------------------------------------------------------------------------
	class MoreFollowingJson extends AsyncTask<Void, Void, List<User>> {

		public MoreFollowingJson(){

		}

		@Override
		protected List<User> doInBackground(Void... args) {
			// page is raised before the request, so the first load sends page 1 and the first
			// scroll load sends page 2. It is not lowered when the request fails; a reload of the
			// list starts again from page 1.
			page++;
			Gson gson;
			String url = BooleamUtils.domain + "userFollowing.php";
			Users obj;
			List<User> objs = null;

			//here we check the internet connection
			if(BooleamUtils.isConnected(FollowingActivity.this,url)){

				try {

					SharedPreferences userPref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
					String user = userPref.getString("User", " ");

					//to create the key
					key = BooleamUtils.createKey(user);

					gson = new Gson();
					HttpClient httpclient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// setting the parameters
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));

					//pagination
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpclient.execute(method);
					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					obj = gson.fromJson(r, Users.class);
					objs = obj.getUsers();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return objs;

		}

		@Override
		protected void onPreExecute() {

			// The flag and the footer are both set on the UI thread before the request, so
			// onScroll cannot start a second load.
			isLoadingMore = true;
			listView.addFooterView(footerView);
			
		}

		@Override
		protected void onPostExecute(List<User> result) {

			isLoadingMore = false;
			
			if(result!=null){

				// A non-empty page is added to the end of listContacts one user at a time, in
				// server order.
				if (result.size()>0) {
					try{
						ListIterator<User> myListIterator = result.listIterator();

						while(myListIterator.hasNext()) {

							listContacts.add(myListIterator.next()); 
						}
						
						// Setting a new adapter scrolls back to the top, so the first visible row
						// is saved first. For example, with row 7 at the top, the list returns
						// with row 8 at the top.
						int currentPosition = listView.getFirstVisiblePosition();

						myContactRowAdapter = new ContactRowAdapter(FollowingActivity.this, listContacts,"Following");

						listView.setAdapter(myContactRowAdapter);

						listView.setSelectionFromTop(currentPosition + 1, 0);

					}catch(Exception e){

					}
				}else{
					
					// An empty page ends paging and tells the user everything is loaded; page
					// stays at the number that came back empty.
					isThereMore=false;
					
					Toast.makeText(FollowingActivity.this,getResources().getString(R.string.AllLoaded) ,Toast.LENGTH_LONG).show();
				}
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(FollowingActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FollowingActivity.this.finish();
						System.exit(0);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// Runs after every outcome, so the loading footer never stays under the list.
			listView.removeFooterView(footerView);
			
		}

	}
	//End json more following-----------------------------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------
	class SearchFollowingJson extends AsyncTask<Void, Void, List<User>> {

		private ProgressDialog dialog = new ProgressDialog(FollowingActivity.this);

		public SearchFollowingJson(){

			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			// state becomes 1 when the task is created, before any reply, so Back reloads the full
			// list even if the search fails.
			state=1;
		}

		@Override
		protected List<User> doInBackground(Void... args) {
			Gson gson;
			String url = BooleamUtils.domain + "userFollowing.php";
			Users obj;
			List<User> objs = null;

			//here we check the internet connection
			if(BooleamUtils.isConnected(FollowingActivity.this,url)){

				try {

					SharedPreferences userPref = getSharedPreferences("CommonPrefs", Activity.MODE_PRIVATE);
					String user = userPref.getString("User", " ");

					//to create the key
					key = BooleamUtils.createKey(user);

					gson = new Gson();
					HttpClient httpclient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// setting the parameters
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					// The server tells a search from a page load by this text parameter; no page
					// is sent.
					nameValuePairs.add(new BasicNameValuePair("text", searchEditText.getText().toString().trim()));
					
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpclient.execute(method);
					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					obj = gson.fromJson(r, Users.class);
					objs = obj.getUsers();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return objs;

		}


		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.LoadingResults));
			dialog.show();

		}

		@Override
		protected void onPostExecute(List<User> result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(result!=null)
			{
				TextView emptyText = (TextView) view.findViewById(R.id.emptyFollowing);

				List<User> listContactSearch = result;

				// Results found: the keyboard is hidden and the panel closed so the results are
				// visible.
				if (listContactSearch.size()>0) {

					try{
						imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);						
						filterAnimation.toggleSliding(true);
						state=1;
						isShowing=false;
						
						//Request focus on the view in order to leave the input
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						
					}catch(Exception e){

					}
				}else{
					// No results: focus stays in the input, and the empty view reads, for example,
					// "<NoResultsForWord>: ana" for the search word "ana".
					listContactSearch.clear();
					//Request focus on the search box in order to leave the input
					searchEditText.requestFocus();

					emptyText.setText(getResources().getString(R.string.NoResultsForWord)+": "+searchEditText.getText().toString().trim());
				}

				// The search results replace the adapter but leave listContacts as it was. No next
				// page of the full list is loaded under them.
				listView.setEmptyView(emptyText);
				myContactRowAdapter = new ContactRowAdapter(FollowingActivity.this, listContactSearch,"Following");

				listView.setAdapter(myContactRowAdapter);
				// Paging stays off while search results are shown; cancelling the search or
				// reloading the list turns it back on.
				isThereMore = false;
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(FollowingActivity.this);
				builder.setMessage(getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FollowingActivity.this.finish();
						System.exit(0);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
}
