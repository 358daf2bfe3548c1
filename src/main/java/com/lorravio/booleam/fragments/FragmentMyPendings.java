/*
 * Shows the signed-in user's pending polls in a paged list and keeps it in step with the server
 * over form-encoded HTTP POSTs. The first page is loaded lazily by MyPendingsJson once
 * setMenuVisibility reports the fragment visible and no list exists yet. Scrolling to the last row
 * runs MorePollsJson, which advances page and appends to listPolls. The search menu item slides in
 * a panel whose spinner CategoriesJson fills; the keyboard's search action runs
 * SearchMyPendingsJson and sets the static state to 1, so back reloads the full list instead of
 * closing. Long-pressing a row offers share or delete; delete confirms, posts through deleteTask,
 * then reloads page 1. Every task reads user, language and locale from the "CommonPrefs" shared
 * preferences and shares the fragment's paging flags.
 */
package com.lorravio.booleam.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Categories;
import com.lorravio.booleam.Polls;
import com.lorravio.booleam.R;
import com.lorravio.booleam.activities.HomeActivity;
import com.lorravio.booleam.activities.NewPollActivity;
import com.lorravio.booleam.adapters.CategoryAdapter;
import com.lorravio.booleam.adapters.PollRowAdapter;
import com.lorravio.booleam.models.Category;
import com.lorravio.booleam.models.Poll;
import com.lorravio.booleam.util.BooleamUtils;
import com.lorravio.booleam.util.FilterAnimation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that onScroll can start loading the next page when the last row
 * comes into view.
 */
public class FragmentMyPendings extends SherlockFragment implements AbsListView.OnScrollListener {
	ProgressDialog pDialog;
	ListView listView;
	PollRowAdapter myPollAdapter;
	EditText searchEditText;
	/**
	 * Overwritten by each request task with BooleamUtils.createKey(user) and sent as the "key"
	 * form field.
	 */
	private String key = null;
	String text;
	InputMethodManager imm;
	private Locale myLocale;
	/**
	 * Captured once, when the fragment object is created, so every clientDate sent is this same
	 * instant formatted, not the moment of the request.
	 */
	private Calendar c = Calendar.getInstance();
	/**
	 * One-based page index: MyPendingsJson resets it to 1 before loading and MorePollsJson
	 * increments it before each request, so the first scroll load asks for page 2.
	 */
	int page = 1;
	/**
	 * Set by deleteTask before it reloads, so that the reload does not turn paging back on;
	 * MyPendingsJson clears it after a successful load.
	 */
	boolean refreshing = false;
	boolean refreshingScreen = false;
	/**
	 * Shown by RefreshPending() and dismissed at the end of MyPendingsJson.onPostExecute, whether
	 * the load worked or not.
	 */
	private ProgressDialog dialog = null;
	private FrameLayout mFrameLayout;
	/**
	 * Gates paging in onScroll; set by a full first page or by cancelling a search, cleared by a
	 * search or by an empty next page.
	 */
	boolean isThereMore = false;
	/**
	 * True from MorePollsJson.onPreExecute to its onPostExecute, so repeated onScroll calls during
	 * one load do not start more tasks.
	 */
	boolean isLoadingMore = false;
	View footerView, view;
	/**
	 * Null until the first successful load, which setMenuVisibility uses to decide whether to
	 * load; search results are never stored here, so cancelling a search can restore it.
	 */
	List<Poll> listPolls;
	RelativeLayout searchLayout;
	FilterAnimation filterAnimation;
	/**
	 * Tracks whether the search panel is slid open; the search menu item uses it to decide between
	 * opening and closing.
	 */
	boolean isShowing;
	RelativeLayout findLayout;
	static int start1, end1;
	static Animation animation;
	static ImageView actionBarLogo;
	int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState;
	/**
	 * Static, so shared by all instances: 1 while search results are shown, 0 otherwise; the
	 * back-key handler reads and resets it.
	 */
	static int state = 0;
	private Tracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is kept across calls and only inflated and wired once; on later calls it
		// is detached from its old parent, because a view with a parent cannot be added to a new
		// container.
		if (view == null) {

			view = inflater.inflate(R.layout.activity_mypendings, container, false);

			LayoutInflater inflaterFooter = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with the container only for layout parameters and not attached; it is added
			// to and removed from the list around each load.
			footerView = inflaterFooter.inflate(R.layout.footer_loading, container, false);
			footerView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			listView = (ListView) view.findViewById(R.id.listViewMyPendings);
			mFrameLayout = (FrameLayout) view.findViewById(R.id.pendingFrameLayout);
			listView.setOnScrollListener(this);

			// Long-pressing a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(listView);

		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Runs on every call, not only on first inflation; the cast requires the host activity to
		// be a HomeActivity.
		ActionBar actionBar = ((HomeActivity) getSherlockActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setHasOptionsMenu(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));

		searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) view.findViewById(R.id.find_layout_my_pendings);
		// A new FilterAnimation on each call; initializeAnimations then hooks it to the two
		// layouts once they have been measured.
		filterAnimation = new FilterAnimation(getSherlockActivity());

		initializeAnimations();

		// The root must hold focus for the key listener below to receive the back key.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every non-down event is consumed; only a back press is handled on key down
				boolean handled = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// With search results shown, back reloads the full first page and leaves
						// search mode; otherwise it finishes the host activity.
						if (state == 1) {
							new MyPendingsJson().execute();
							state = 0;
						} else {
							getSherlockActivity().finish();
						}
					} else {
						handled = false;
					}
				}
				return handled;
			}
		});
		// Used by onResume to report the screen view.
		tracker = EasyTracker.getInstance(getActivity());

		return view;
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
		// "&cd" is the analytics screen-name field, set before the app-view hit is sent.
		tracker.set("&cd", "My Pendings Tab");
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);

		if(visible){
			if(listPolls==null)
				new MyPendingsJson().execute();
		}
	}

	/**
	 * Shows a modal, message-less dialog and reloads page 1; MyPendingsJson dismisses the dialog
	 * through the shared field.
	 */
	public void RefreshPending(){
		dialog = new ProgressDialog(getSherlockActivity());
		dialog.setCancelable(false);
		dialog.show();
		new MyPendingsJson().execute();
	}

	/**
	 * Drops the poll with this id from the local list without a server call, then rebuilds the
	 * adapter. The loop stops at the first match, so the iterator's next() is never called after
	 * the direct remove.
	 */
	public void RefreshPending(String idPoll){
		Iterator<Poll> itr = listPolls.iterator();
		boolean found = false;
		while(itr.hasNext() && !found){
			Poll myPoll = itr.next();
			if(myPoll.getId_poll().equals(idPoll)){
				found = true;
				int pos = listPolls.indexOf(myPoll);
				listPolls.remove(myPoll);
				myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls, "P", getSherlockActivity().getFragmentManager());
				listView.setAdapter(myPollAdapter);
				// Keeps the selection near the removed row: removing index 3 of 5 leaves 4 rows,
				// size-1 equals 3, so row 2 is selected; otherwise the same index is selected.
				if(listPolls.size() > 0){
					if((listPolls.size()-1) == pos){
						listView.setSelection(pos-1);
					}else{	
						listView.setSelection(pos);
					}
				}else{
					// With no rows left, the action bar switches to navigation item 2.
					getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(2);
				}
				myPollAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows a floating notice over the list; tapping it hides the notice and reloads page 1.
	 */
	public void NewPending(){
		final TextView tx = (TextView) view.findViewById(R.id.floating_text);
		tx.bringToFront();
		tx.setVisibility(View.VISIBLE);
		tx.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						tx.setVisibility(View.INVISIBLE);
						new MyPendingsJson().execute();
					}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The group id is a string resource id and the item ids are drawable ids;
		// onContextItemSelected matches the group and then tells the items apart by comparing
		// titles with the localized strings.
		menu.add(R.string.PendingsPolls, R.drawable.edit,0  , getResources().getString(R.string.Share));
		menu.add(R.string.PendingsPolls, R.drawable.profile,1  , getResources().getString(R.string.Delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		String choice = (String) item.getTitle();
		// Context menu selections are offered to every fragment of the activity, so only the
		// visible one acts and returns true.
		if(getUserVisibleHint()){
			if (item.getGroupId() == R.string.PendingsPolls) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				// info.position indexes the current adapter, which may hold search results rather
				// than listPolls.
				Poll thisPoll = (Poll) myPollAdapter.getItem(info.position);
				if (choice.equals(getResources().getString(R.string.Share))) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, thisPoll.getQuestion()+" "+thisPoll.getUrl());
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Share) + ":"));
				} else if (choice.equals(getResources().getString(R.string.Delete))) {
					deletePoll(thisPoll);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Asks for confirmation; only Yes starts deleteTask, and No just closes the dialog.
	 */
	public void deletePoll(final Poll poll){
		AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
		alert.setTitle(getResources().getString(R.string.Delete));
		alert.setMessage(getResources().getString(R.string.AreYouSure));
		alert.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new deleteTask().execute(poll);
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		alert.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the fragment as visible after saving state; the menu and context handlers check
		// this hint.
		this.setUserVisibleHint(true);
	}

	/**
	 * Both setups wait for a layout pass so that the views have sizes; each listener removes
	 * itself, so each runs once per call.
	 */
	private void initializeAnimations() {
		ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();

		filterObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() 
			{
				searchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The search panel is made as wide as the screen before the animation is
				// initialized with it.
				int deviceWidth = metrics.widthPixels;
				int filterLayoutWidth = deviceWidth;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(filterLayoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
				searchLayout.setLayoutParams(layoutParams);
				// Tapping the panel area closes it and hides the keyboard; searchEditText is
				// assigned only when the panel is first opened from the menu.
				searchLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						filterAnimation.toggleSliding(true);
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}
				});
				
				filterAnimation.initializeFilterAnimations(searchLayout);
			}
		});

		ViewTreeObserver findObserver = findLayout.getViewTreeObserver();

		findObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				filterAnimation.initializeOtherAnimations(findLayout);
			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Item ids are drawable ids, matched by the switch in onOptionsItemSelected.
		com.actionbarsherlock.view.MenuItem itemUser = menu.add(1, R.drawable.search, 1, getResources().getString(R.string.search));
		itemUser.setIcon(R.drawable.search);
		itemUser.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

		com.actionbarsherlock.view.MenuItem itemNewPoll = menu.add(1, R.drawable.newpoll, 2, getResources().getString(R.string.NewPoll));
		itemNewPoll.setIcon(R.drawable.newpoll);
		itemNewPoll.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;
		// Options items reach every fragment in the activity, so only the visible one handles
		// them.
		if(getUserVisibleHint()){
			switch (item.getItemId()) {
			case R.drawable.newpoll:
				Intent i = new Intent(getSherlockActivity(), NewPollActivity.class);
				startActivity(i);
				break;
			case R.drawable.search:
				// The search item toggles: when open it closes the panel and hides the keyboard,
				// otherwise it opens the panel and wires its listeners.
				if(isShowing)
				{
					filterAnimation.toggleSliding(true);
					isShowing = false;
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}else{

					// Categories are fetched again on each opening, so the spinner is rebuilt
					// every time.
					new CategoriesJson().execute();

					filterAnimation.toggleSliding(false);
					isShowing = true;
					searchEditText = (EditText) searchLayout.findViewById(R.id.editTextSearchInput);
					searchEditText.requestFocus();

					// Back inside the search field only closes the panel; the text and the shown
					// list are kept.
					searchEditText.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean handled = true;
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									filterAnimation.toggleSliding(true);
									isShowing = false;
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.requestFocus();
								} else {
									handled = false;
								}
							}
							return handled;
						}
					});

					ImageView cancelSearch = (ImageView) searchLayout.findViewById(R.id.cancelSearch);
					// Cancel clears the text and restores listPolls, which search never replaces,
					// and turns paging back on.
					cancelSearch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchEditText.setText("");
							filterAnimation.toggleSliding(true);
							isShowing = false;
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();
							myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls, "P", getSherlockActivity().getFragmentManager());
							listView.setAdapter(myPollAdapter);
							isThereMore = true;
							imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						}
					});

					imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

					// The keyboard's search action runs the search; returning false leaves default
					// handling in place.
					searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{

						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_SEARCH)
							{
								new SearchMyPendingsJson().execute();
							}
							return false;
						}
					});
				}
				break;
			// Any other item, including the home/up button enabled in onCreateView, finishes the
			// activity.
			default:
				getSherlockActivity().finish();
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Starts a page load when the last row is visible: with 10 rows, a last visible position
		// of 9 equals 10 - 1. onScroll fires many times per gesture, so isThereMore and
		// isLoadingMore both gate it.
		if(view.getLastVisiblePosition() == totalItemCount - 1 && isThereMore && !isLoadingMore)
		{
			new MorePollsJson().execute();
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	class CategoriesJson extends AsyncTask<Void,Void,List<Category>>{

		/**
		 * Created with the task, so the fragment must be attached to an activity when the task is
		 * constructed.
		 */
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public CategoriesJson(){
		}

		@Override
		protected List<Category> doInBackground(Void... args) {
			// Sends only the language; any exception, including a failed parse, returns null,
			// which onPostExecute reports as a network error.
			String url = BooleamUtils.domain + "listCategories.php";
			if(BooleamUtils.isConnected(getSherlockActivity(),url))
			{
				try {
					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					String lang = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("idLang", "");
					nameValuePairs.add(new BasicNameValuePair("lang",lang));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse jsonResponse = httpClient.execute(method);
					InputStream is = jsonResponse.getEntity().getContent();
					Reader r = new InputStreamReader(is);
					// Gson parses straight from the response stream into the Categories wrapper.
					Categories listadoO = gson.fromJson(r, Categories.class);
					return listadoO.getCategories();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}else
			{
				return null;
			}
		}
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getSherlockActivity().getResources().getString(R.string.loading));
			this.dialog.show();
		}
		@Override
		protected void onPostExecute(List<Category> result) {
			if(dialog.isShowing())
				dialog.dismiss();
			if(result!=null){
				try{
					Spinner s = (Spinner) searchLayout.findViewById(R.id.spinnerSearchCategory);
					// Id 999 stands for "all categories" and is not sent as a filter
					Category cat = new Category(999, getResources().getString(R.string.AllCategories));

					// The "all categories" entry goes to index 0, so a freshly filled spinner
					// selects it.
					result.add(0, cat);
					CategoryAdapter adapter = new CategoryAdapter(getSherlockActivity(),android.R.layout.simple_spinner_item, result);
					s.setAdapter(adapter);
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {
				// On null the dialog's only button finishes the activity and ends the process; the
				// other tasks handle a null result the same way.
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));   
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {                                          
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSherlockActivity().finish();
						System.exit(0);}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	class SearchMyPendingsJson extends AsyncTask<Void,Void,List<Poll>>{

		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public SearchMyPendingsJson(){
			// Search mode starts as soon as the task object is built, before any request; the
			// message set here is replaced in onPreExecute.
			this.dialog.setMessage(getResources().getString(R.string.loading));
			this.dialog.setCancelable(false);
			state = 1;
		}

		@Override
		protected List<Poll> doInBackground(Void... args) {
			List<Poll> myPolls = null;
			String url = BooleamUtils.domain + "userPendings.php";
			if(BooleamUtils.isConnected(getSherlockActivity(),url))
			{
				try {
					String lang = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("idLang", "");
					String user = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("User", " ");
					String localeS = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("locale", "");

					// An empty locale falls back to English; the locale only affects the
					// formatting of clientDate.
					if(localeS.equalsIgnoreCase(""))
						myLocale = new Locale("en");
					else
						myLocale = new Locale(localeS);
					SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
					String clientDateFormat = format1.format(c.getTime());

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					// Relies on CategoriesJson having filled the spinner; with no selected item
					// the next call throws and the task returns null.
					Spinner s = (Spinner) searchLayout.findViewById(R.id.spinnerSearchCategory);
					Category catSelected = (Category)s.getSelectedItem();

					nameValuePairs.add(new BasicNameValuePair("user",user));
					// The "all categories" choice sends no category filter at all.
					if(catSelected.getId()!=999)
						nameValuePairs.add(new BasicNameValuePair("id_category",Integer.toString(catSelected.getId())));
					nameValuePairs.add(new BasicNameValuePair("clientDate",clientDateFormat));
					nameValuePairs.add(new BasicNameValuePair("key",key));
					nameValuePairs.add(new BasicNameValuePair("id_language",lang));
					// The trimmed search text is sent without a page field, so a search returns
					// one result set, and paging is turned off when it is shown.
					nameValuePairs.add(new BasicNameValuePair("text",searchEditText.getText().toString().trim()));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse jsonResponse = httpClient.execute(method);
					InputStream is = jsonResponse.getEntity().getContent();
					Reader r = new InputStreamReader(is);
					Polls listadoO = gson.fromJson(r, Polls.class);
					myPolls =  listadoO.getPolls();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			// Stays null when not connected, which leads to the network-error dialog.
			return myPolls; 
		}
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getSherlockActivity().getResources().getString(R.string.LoadingResults));
			this.dialog.show();
		}
		@Override
		protected void onPostExecute(List<Poll> result) {
			if(dialog.isShowing())
				dialog.dismiss();
			if(result!=null){
				TextView emptyText = (TextView) view.findViewById(R.id.emptyPendings);
				List<Poll> listPollSearch = result;
				// With results, the panel closes and the keyboard hides; exceptions in this UI
				// step are ignored.
				if(listPollSearch.size()>0){
					try{
						imm = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						filterAnimation.toggleSliding(true);
						state = 1;
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
					}catch(Exception e){
					}
				}
				else{
					// With no results, the panel stays open and the empty view shows the message
					// followed by the searched text.
					listPollSearch.clear();
					searchEditText.requestFocus();
					emptyText.setText(getResources().getString(R.string.NoResultsForWord)+" : "+searchEditText.getText().toString().trim());
				}
				listView.setEmptyView(emptyText);
				// Results get their own adapter and listPolls is left untouched, so cancelling the
				// search can restore the full list.
				myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPollSearch, "P", getSherlockActivity().getFragmentManager());
				listView.setAdapter(myPollAdapter);
				isThereMore = false;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));   
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {                                          
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSherlockActivity().finish();
						System.exit(0);}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Loads the first page of the pending polls and replaces the shown list.
	 */
	class MyPendingsJson extends AsyncTask<Void,Void,List<Poll>>{

		public MyPendingsJson(){
		}

		@Override
		protected List<Poll> doInBackground(Void... args) {
			List<Poll> myPolls = null;
			String url = BooleamUtils.domain + "userPendings.php";
			if(BooleamUtils.isConnected(getSherlockActivity(),url))
			{
				try {
					SharedPreferences preferencias=getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", "");
					String localeS = preferencias.getString("locale", "");

					if(localeS.equalsIgnoreCase(""))
						myLocale = new Locale("en");
					else
						myLocale = new Locale(localeS);

					SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
					String clientDateFormat = format1.format(c.getTime());

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user",user));
					nameValuePairs.add(new BasicNameValuePair("key",key));
					nameValuePairs.add(new BasicNameValuePair("id_language",lang));
					nameValuePairs.add(new BasicNameValuePair("clientDate",clientDateFormat));
					// Always 1 here, because onPreExecute resets page before doInBackground runs.
					nameValuePairs.add(new BasicNameValuePair("page",Integer.toString(page)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse jsonResponse = httpClient.execute(method);
					InputStream is = jsonResponse.getEntity().getContent();
					Reader r = new InputStreamReader(is);
					Polls listadoO = gson.fromJson(r, Polls.class);
					myPolls =  listadoO.getPolls();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return myPolls; 
		}
		@Override
		protected void onPreExecute() {
			// Makes a reload after paging start again from the first page.
			page = 1;
		}
		@Override
		protected void onPostExecute(List<Poll> result) {
			// Hides the loading overlay whatever the outcome.
			mFrameLayout.setVisibility(View.GONE);
			if(result!=null){
				try{
					// Replaces, rather than appends to, the accumulated list.
					listPolls = result;
					// A full page of 10 polls means more may be loaded on scroll
					if(refreshing == false&&result.size()==10&&listView.getFooterViewsCount()==0)
						isThereMore = true;
					TextView emptyText = (TextView) view.findViewById(R.id.emptyPendings);
					emptyText.setVisibility(View.VISIBLE);
					ProgressBar s = (ProgressBar) view.findViewById(R.id.listMyPendingsProgress);
					s.setVisibility(View.GONE);
					emptyText.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
						}
					});
					listView.setEmptyView(emptyText);
					myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls, "P", getSherlockActivity().getFragmentManager());
					// Adding the footer before setAdapter makes the ListView wrap the adapter so
					// that footers can later be added during page loads on older platform
					// versions; the footer is then removed until needed.
					listView.addFooterView(footerView);
					listView.setAdapter(myPollAdapter);
					listView.removeFooterView(footerView);
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					// Cleared so that a later full reload may enable paging again.
					refreshing = false;
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {
				// The fragment may have been detached while loading; with no activity, no dialog
				// is shown.
				if(getSherlockActivity()!=null){
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));   
					builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {                                          
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getSherlockActivity().finish();
							System.exit(0);}});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		}
	}

	class MorePollsJson extends AsyncTask<Void,Void,List<Poll>>{

		@Override
		protected List<Poll> doInBackground(Void... args) {
			List<Poll> polls = null;
			// Runs on the background thread before the request: after a first load on page 1, the
			// first scroll asks for page 2.
			page++;
			String url = BooleamUtils.domain + "userPendings.php";
			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);
			try
			{
				if(connected)
				{
					SharedPreferences preferencias=getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					String lang = preferencias.getString("idLang", "");
					String user = preferencias.getString("User", " ");
					String localeS = preferencias.getString("locale", "");

					if(localeS.equalsIgnoreCase(""))
						myLocale = new Locale("en");
					else
						myLocale = new Locale(localeS);
					SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
					String clientDateFormat = format1.format(c.getTime());

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user",user));
					nameValuePairs.add(new BasicNameValuePair("clientDate",clientDateFormat));
					nameValuePairs.add(new BasicNameValuePair("id_language",lang));
					nameValuePairs.add(new BasicNameValuePair("key",key));
					nameValuePairs.add(new BasicNameValuePair("page",Integer.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

					HttpResponse jsonResponse = httpClient.execute(method);
					InputStream is = jsonResponse.getEntity().getContent();
					Reader r = new InputStreamReader(is);
					Polls listadoO = gson.fromJson(r, Polls.class);
					polls = listadoO.getPolls();
					return polls;
				}
				else
				{
					return null;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached only after an exception, with polls still null, so onPostExecute shows the
			// network error.
			return polls;
		}
		@Override
		protected void onPreExecute() 
		{
			// Shows the loading row at the end of the list while the page loads.
			isLoadingMore = true;
			listView.addFooterView(footerView);
		}
		@Override
		protected void onPostExecute(List<Poll> result) {
			isLoadingMore = false;
			if(result != null)
			{
				if(result.size()>0)
				{
					try 
					{
						ListIterator<Poll> itr = result.listIterator();
						while (itr.hasNext()) 
						{
							// New polls are appended to listPolls, not shown as a separate list.
							listPolls.add(itr.next());
						}

						// The adapter is rebuilt, then the list scrolls so that the row after the
						// old first visible one sits at the top: first visible 5 puts row 6 at the
						// top.
						int currentPosition = listView.getFirstVisiblePosition();
						myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls, "P", getSherlockActivity().getFragmentManager());
						listView.setAdapter(myPollAdapter);
						listView.setSelectionFromTop(currentPosition + 1, 0);

					} catch (Exception e) {}
				} else
				{
					// An empty page ends paging and tells the user that everything has been
					// loaded.
					isThereMore = false;
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.AllPollsLoaded), Toast.LENGTH_LONG).show();
				}
			} else 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));   
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {                                          
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSherlockActivity().finish();
						System.exit(0);}});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Removes the loading row in every outcome.
			listView.removeFooterView(footerView);
		}
	}

	class deleteTask extends AsyncTask<Poll,Void,String>{

		@Override
		protected String doInBackground(Poll... poll) {
			// Stays null when not connected or when the response cannot be read or parsed;
			// onPostExecute treats that as a network error.
			String result = null;
			URI uri = null;
			String url = BooleamUtils.domain + "deletePollFromPendings.php";
			if(BooleamUtils.isConnected(getSherlockActivity(),url))
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				SharedPreferences preferencias=getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				// Uses "empty" as the default user name, unlike the loading tasks, which default
				// to a single space.
				String user = preferencias.getString("User", "empty");
				HttpPost method = new HttpPost(uri);
				String key = BooleamUtils.createKey(user);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Only the first poll passed to execute is deleted.
				nameValuePairs.add(new BasicNameValuePair("id_poll",poll[0].getId_poll()));
				nameValuePairs.add(new BasicNameValuePair("id_question",poll[0].getId_question()));
				nameValuePairs.add(new BasicNameValuePair("user",user));
				nameValuePairs.add(new BasicNameValuePair("key",key));
				InputStream is = null;
				JSONObject jObj = null;

				String json = "";
				try {
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse jsonResponse = httpClient.execute(method);
					HttpEntity httpEntity = jsonResponse.getEntity();
					is = httpEntity.getContent();
					// Reads the body as ISO-8859-1 text line by line into one string, adding a
					// newline after each line.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					json = sb.toString();
					is.close();
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + json );
					e.printStackTrace();
				}
				try {
					// A body that is not a JSON object leaves jObj null, and so the result stays
					// null.
					jObj = new JSONObject(json);
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + json );
				}
				if(jObj!=null)
				{
					try {
						// The server's "result" field: "1" means the delete succeeded and any
						// other value means it failed.
						result = jObj.getString("result");
					} catch (JSONException e) {
						Log.e("Error", e.getMessage().toString());
					}
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!=null)
			{
				if(result.equals("1")){
					String message = getResources().getString(R.string.PollDeleted);
					Toast.makeText(getSherlockActivity(), message, Toast.LENGTH_LONG).show();
					// Keeps the following reload from turning paging on, then updates the host's
					// notification count and reloads page 1.
					refreshing = true;
					((HomeActivity) getSherlockActivity()).setNotifCount();
					new MyPendingsJson().execute();
				} else {
					String message = getResources().getString(R.string.ErrorDeleting);
					Toast.makeText(getSherlockActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));   
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSherlockActivity().finish();
						System.exit(0);}});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
