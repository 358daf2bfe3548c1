/*
 * Shows the polls of the user stored in preferences as a paged list, and lets that user search,
 * share, comment on, pause or resume, edit, publish and delete them. Each server call is an
 * AsyncTask that posts form fields over HTTP on a worker thread and then updates the views on the
 * UI thread. MyPollsJson loads page one and replaces the list. MorePollsJson appends the next page
 * when the list is scrolled to its end. SearchMyPollsJson swaps the rows for search results. The
 * fields page, isThereMore, isLoadingMore and refreshing, and the static state flag, are shared by
 * these tasks, the scroll listener and the key handlers, and they decide which load may run next.
 * Any task that ends with no result shows a network-error dialog whose button finishes the
 * activity and ends the process.
 */
package com.lorravio.booleam.fragments;

import android.app.Activity;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener itself so that onScroll can start paging. onCreateView registers
 * this fragment as the list's scroll listener.
 */
public class FragmentMyPolls extends SherlockFragment implements
		OnScrollListener {

	/**
	 * Rebuilt after every load, search, page append or cancelled search. The context-menu handlers
	 * look up the tapped Poll in it by row position, so it must always be the adapter the list is
	 * showing.
	 */
	PollRowAdapter myPollAdapter;
	/**
	 * The full, unsearched poll list. It stays null until the first MyPollsJson succeeds, and
	 * setMenuVisibility relies on that to load only once. MorePollsJson appends to it, publishTask
	 * removes from it, and cancelling a search shows it again.
	 */
	List<Poll> listPolls;
	ListView listView;
	/**
	 * Derived from the user name by createKey before most authenticated requests and then posted
	 * as the key field.
	 */
	private String key = null;
	/**
	 * Captured once when the fragment is created and never advanced in this class. Every request's
	 * clientDate therefore carries that same instant, in yyyy-MM-dd HH:mm:ss form.
	 */
	private Calendar c = Calendar.getInstance();
	/**
	 * Rebuilt from the locale preference before each date is formatted. An empty preference falls
	 * back to English.
	 */
	private Locale myLocale;
	RelativeLayout searchLayout;
	FilterAnimation filterAnimation;
	RelativeLayout findLayout;
	View view;
	/**
	 * True while the search panel is slid open. The search menu item reads it to choose between
	 * opening and closing the panel.
	 */
	boolean isShowing;
	/**
	 * Page number posted to userPolls.php. MyPollsJson resets it to 1 and MorePollsJson increments
	 * it before each request, so the first append asks for page 2.
	 */
	int page = 1;
	private FrameLayout mFrameLayout;
	/**
	 * Set by the delete, pause and comment tasks just before they reload the list, so that reload
	 * leaves isThereMore as it was. MyPollsJson clears it at the end of a successful load.
	 */
	boolean refreshing = false;
	boolean refreshingScreen = false;
	/**
	 * Allows onScroll to start MorePollsJson. It is cleared when a page comes back empty and after
	 * every search. A plain load with no footer attached sets it again, and so does cancelling a
	 * search.
	 */
	boolean isThereMore = false;
	/**
	 * True from MorePollsJson's onPreExecute until its onPostExecute. onScroll fires many times at
	 * the end of the list, and this flag makes only one page request run at a time.
	 */
	boolean isLoadingMore = false;
	EditText searchEditText;
	/**
	 * A single loading row, inflated once and reused. It hangs under the list only while
	 * MorePollsJson runs, and MyPollsJson adds and removes it around setAdapter.
	 */
	View footerView;
	ProgressDialog pDialog;
	int currentFirstVisibleItem, currentVisibleItemCount, currentScrollState;
	static ImageView actionBarLogo;
	/**
	 * state is static, so every instance shares it. It is 1 while search results replace the list
	 * and 0 otherwise. The back key and the empty-list text both read it.
	 */
	static int state = 0, start1, end1;
	static Animation animation;
	private Tracker tracker;
	InputMethodManager imm;
	String text, comment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field and reused when the view is recreated, so the
		// loaded rows and listeners survive. A view can only have one parent, so a reused view is
		// first detached from its old parent.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_mypolls, container, false);
			LayoutInflater inflater2 = (LayoutInflater) getSherlockActivity()
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			// The footer is inflated without a parent and then given list layout params, so it
			// spans the list's width.
			footerView = inflater2.inflate(R.layout.footer_loading, null);
			footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			listView = (ListView) view.findViewById(R.id.listViewMyPolls);
			listView.setOnScrollListener(this);
			mFrameLayout = (FrameLayout) view.findViewById(R.id.mypollFrameLayout);
			// A long press on a row opens the menu built in onCreateContextMenu.
			registerForContextMenu(listView);

		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		// The host must be HomeActivity, or this cast fails.
		ActionBar actionBar = ((HomeActivity) getSherlockActivity())
				.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#027cdb")));

		// Without this call, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) view
				.findViewById(R.id.find_layout_my_polls);

		filterAnimation = new FilterAnimation(getSherlockActivity());
		initializeAnimations();

		// The root view must hold focus to receive the back key through the listener below. For
		// the same reason, focus is requested again after each panel close and each load.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// events other than key-down are consumed
				boolean handled = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// In search mode, back leaves search and reloads page one of the full
						// list. Otherwise back closes the activity.
						if (state == 1) {
							new MyPollsJson().execute();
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
		// Obtained here, before onResume uses it to report the screen.
		tracker = EasyTracker.getInstance(getSherlockActivity());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// &cd names the screen for Google Analytics. createAppView then sends one screen hit each
		// time this tab resumes.
		tracker.set("&cd", "My Polls Tab");
		tracker.send(MapBuilder.createAppView().build());

	}

	/**
	 * Brings the floating notice in front of the list and shows it. Tapping the notice hides it
	 * and switches the action bar navigation to item 1.
	 */
	public void NewPending() {
		final TextView newPending = (TextView) view
				.findViewById(R.id.floating_text);
		newPending.bringToFront();
		newPending.setVisibility(FrameLayout.VISIBLE);
		newPending.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				newPending.setVisibility(FrameLayout.INVISIBLE);
				((HomeActivity) getSherlockActivity()).getSupportActionBar()
						.setSelectedNavigationItem(1);
			}
		});
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		// Loads the list the first time the menu becomes visible while nothing has loaded yet.
		// Later calls do nothing once listPolls is non-null, even when it holds no polls.
		if (visible && listPolls == null) {
			new MyPollsJson().execute();

		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Both setups wait for the first layout pass so the views have real sizes. Each listener
	 * removes itself, so each setup runs only once.
	 */
	private void initializeAnimations() {
		ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();
		filterObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				searchLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The search panel is made as wide as the screen in pixels; a 720-pixel-wide
				// screen gives a 720-pixel panel.
				int filterLayoutWidth = metrics.widthPixels;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						filterLayoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
				searchLayout.setLayoutParams(params);
				// Tapping the panel itself closes it and hides the keyboard, the same steps the
				// search menu item takes when the panel is open.
				searchLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						filterAnimation.toggleSliding(true);
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}
				});

				filterAnimation.initializeFilterAnimations(searchLayout);
			}
		});

		ViewTreeObserver findObserver = findLayout.getViewTreeObserver();
		findObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				filterAnimation.initializeOtherAnimations(findLayout);
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forces the user-visible hint back to true after state is saved. The menu handlers below
		// act only while that hint is true.
		setUserVisibleHint(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items use drawable resource ids as their item ids, and onOptionsItemSelected
		// switches on those ids. They share group 2 and always show in the action bar.
		super.onCreateOptionsMenu(menu, inflater);

		// basic menu items, not depending on fragment position
		menu.add(2, R.drawable.search, 1, getResources()
				.getString(R.string.search))
				.setIcon(R.drawable.search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(2, R.drawable.newpoll, 2, getResources()
				.getString(R.string.NewPoll)).setIcon(R.drawable.newpoll)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the visible tab handles the item. Returning false lets another fragment receive it.
		if (getUserVisibleHint()) {

			switch (item.getItemId()) {
			case R.drawable.newpoll:
				Intent i = new Intent(getSherlockActivity(), NewPollActivity.class);
				startActivity(i);
				break;

			case R.drawable.search:

				// In this class, toggleSliding(true) is always paired with isShowing = false and
				// toggleSliding(false) with isShowing = true, so true slides the panel shut.
				if (isShowing) {
					filterAnimation.toggleSliding(true);
					isShowing = false;
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				} else {
					// Each time the panel opens, the categories are fetched again to refill the
					// spinner and the listeners below are attached anew.
					new CategoriesJson().execute();
					filterAnimation.toggleSliding(false);
					isShowing = true;
					searchEditText = (EditText) searchLayout
							.findViewById(R.id.editTextSearchInput);
					searchEditText.requestFocus();

					// Back while typing only closes the panel. Unlike the root listener, it
					// neither finishes the activity nor leaves search mode.
					searchEditText.setOnKeyListener(new OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// events other than key-down are consumed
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

					ImageView cancelSearch = (ImageView) searchLayout
							.findViewById(R.id.cancelSearch);
					cancelSearch.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							searchEditText.setText("");
							filterAnimation.toggleSliding(true);
							isShowing = false;
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();
							// Cancel shows listPolls again without a request and re-enables
							// paging. The static state is not reset here.
							myPollAdapter = new PollRowAdapter(getSherlockActivity(),
									listPolls, "M", getSherlockActivity()
											.getFragmentManager());
							listView.setAdapter(myPollAdapter);
							isThereMore = true;
							imm = (InputMethodManager) getSherlockActivity()
									.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
									0);
						}
					});

					imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

					searchEditText
							.setOnEditorActionListener(new OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView textView, int actionId,
										KeyEvent event) {
									// Only the keyboard's search action starts a search. Returning
									// false keeps the editor's default handling of the action.
									if (actionId == EditorInfo.IME_ACTION_SEARCH) {
										new SearchMyPollsJson().execute();
									}
									return false;
								}
							});
				}
				break;
			// Any other id, including the home button, closes the activity.
			default:
				getSherlockActivity().finish();
				break;

			}
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Fills the search spinner with categories and shows a progress dialog while the request runs.
	 */
	class CategoriesJson extends AsyncTask<Void, Void, List<Category>> {

		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public CategoriesJson() {
		}

		@Override
		protected List<Category> doInBackground(Void... arg0) {
			List<Category> objs = null;

			// Only the lang field is posted. It defaults to an empty string when the preference is
			// missing.
			String url = BooleamUtils.domain + "listCategories.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			if (connected) {
				try {
					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI siteURI = new java.net.URI(url);
					HttpPost method = new HttpPost(siteURI);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					String lang = getSherlockActivity().getSharedPreferences(
							"CommonPrefs", Activity.MODE_PRIVATE)
							.getString("idLang", "");

					nameValuePairs.add(new BasicNameValuePair("lang", lang));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();
					Reader r = new InputStreamReader(data);
					// Gson maps the whole JSON body onto Categories. Any network or parse
					// exception above turns the result into null.
					Categories aux = gson.fromJson(r, Categories.class);
					objs = aux.getCategories();

				} catch (Exception e) {
					e.printStackTrace();
					objs = null;
				}
			}
			return objs;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getSherlockActivity().getResources().getString(
					R.string.loading));
			dialog.show();
		}

		protected void onPostExecute(List<Category> result) {
			// cierro el progress dialog
			if (dialog.isShowing())
				dialog.dismiss();

			// control de error en la llamada
			if (result != null) {

				try {
					Spinner s = (Spinner) searchLayout
							.findViewById(R.id.spinnerSearchCategory);
					// se añade la categoría de todas las categorías
					Category cat = new Category(999, getResources().getString(
							R.string.AllCategories));
					// The inserted entry with id 999 sits at the top as the all-categories choice.
					// When it is selected, SearchMyPollsJson leaves out id_category, so the search
					// covers every category.
					result.add(0, cat);
					CategoryAdapter adapter = new CategoryAdapter(getSherlockActivity(),
							android.R.layout.simple_spinner_item, result);
					s.setAdapter(adapter);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// A null result means no connection or a failed request. Accepting this dialog
				// finishes the activity and ends the process.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Loads page one of the user's polls and replaces the whole list. It runs on first display, on
	 * back while in search mode, and after delete, pause or comment.
	 */
	class MyPollsJson extends AsyncTask<Void, Void, List<Poll>> {

		public MyPollsJson() {
		}

		@Override
		protected List<Poll> doInBackground(Void... arg0) {
			List<Poll> items = null;

			String url = BooleamUtils.domain + "userPolls.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			try {
				if (connected) {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);

					// Missing preferences fall back to a single space for user and language, and
					// to English for the date locale.
					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", " ");
					String langAux = preferencias.getString("locale", "");
					if (langAux.equalsIgnoreCase(""))
						myLocale = new Locale("en");
					else
						myLocale = new Locale(langAux);

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI siteURI = new java.net.URI(url);
					HttpPost method = new HttpPost(siteURI);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("id_language", lang));
					nameValuePairs.add(new BasicNameValuePair("page", Integer
							.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					Polls aux = gson.fromJson(r, Polls.class);
					items = aux.getPolls();

				} else {
					items = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				items = null;
			}
			return items;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the request always asks for page 1 and
			// MorePollsJson continues from 2.
			page = 1;
		}

		protected void onPostExecute(List<Poll> result) {
			// The frame layout is hidden whatever the outcome.
			mFrameLayout.setVisibility(FrameLayout.GONE);

			if (result != null) {
				try {
					listPolls = result;

					// Paging is enabled only by a load that is not a refresh and only while no
					// footer is attached. A refresh after delete, pause or comment keeps the
					// earlier isThereMore.
					if (!refreshing) {
						if (listView.getFooterViewsCount() == 0)
							isThereMore = true;
					}

					TextView emptyText = (TextView) view
							.findViewById(R.id.emptyPolls);
					emptyText.setVisibility(TextView.VISIBLE);
					ProgressBar pb = (ProgressBar) view
							.findViewById(R.id.listMyPollsProgress);
					pb.setVisibility(ProgressBar.GONE);
					// Tapping the empty-list text opens the new-poll screen, except while search
					// results are shown (state 1).
					emptyText.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (state != 1) {
								Intent i = new Intent(getSherlockActivity(),
										NewPollActivity.class);
								startActivity(i);
							}
						}
					});
					listView.setEmptyView(emptyText);

					myPollAdapter = new PollRowAdapter(getSherlockActivity(),
							listPolls, "M", getSherlockActivity()
									.getFragmentManager());
					// Adding the footer before setAdapter and removing it afterwards makes the
					// list wrap its adapter for footers. Older Android versions need that wrap
					// before MorePollsJson can add the loading footer later.
					listView.addFooterView(footerView);
					listView.setAdapter(myPollAdapter);
					listView.removeFooterView(footerView);
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					// Cleared last, so the next plain load can enable paging again.
					refreshing = false;

				} catch (Exception e) {
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Searches the user's polls by the typed text and the chosen category, and shows the matches
	 * in place of the list.
	 */
	class SearchMyPollsJson extends AsyncTask<Void, Void, List<Poll>> {

		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public SearchMyPollsJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			// Set when the task is constructed, so search mode begins before the request starts,
			// whatever its outcome.
			state = 1;
		}

		@Override
		protected List<Poll> doInBackground(Void... arg0) {
			List<Poll> items = null;

			String url = BooleamUtils.domain + "userPolls.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			try {
				if (connected) {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);

					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", " ");
					String langAux = preferencias.getString("locale", "");
					if (langAux.equalsIgnoreCase(""))
						myLocale = new Locale("en");
					else
						myLocale = new Locale(langAux);

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());

					key = BooleamUtils.createKey(user);

					Spinner s = (Spinner) searchLayout
							.findViewById(R.id.spinnerSearchCategory);
					// The spinner's selected item is a Category from CategoriesJson, and id 999
					// stands for all categories.
					Category catSelected = (Category) s.getSelectedItem();

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI siteURI = new java.net.URI(url);
					HttpPost method = new HttpPost(siteURI);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("user", user));
					// No page field is sent, so search results arrive as one unpaged list.
					if (catSelected.getId() != 999)
						nameValuePairs.add(new BasicNameValuePair("id_category",
								Integer.toString(catSelected.getId())));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
					nameValuePairs.add(new BasicNameValuePair("id_language", lang));
					// The text is trimmed, so "  rain " is posted as "rain".
					nameValuePairs.add(new BasicNameValuePair("text", searchEditText
							.getText().toString().trim()));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					Polls aux = gson.fromJson(r, Polls.class);
					items = aux.getPolls();

				} else {
					items = null; // error de conexion
				}

			} catch (Exception e) {
				e.printStackTrace();
				items = null; // error generico
			}
			return items;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		protected void onPostExecute(List<Poll> result) {

			if (dialog.isShowing())
				dialog.dismiss();
			if (result != null) {

				TextView emptyText = (TextView) view
						.findViewById(R.id.emptyPolls);

				List<Poll> listPollSearch = result;
				// When there are matches, the panel and keyboard close. When there are none, the
				// panel stays open with the text field focused so the term can be edited.
				if (listPollSearch.size() > 0) {
					try {
						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(
										android.content.Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
						filterAnimation.toggleSliding(true);
						state = 1;
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();

					} catch (Exception e) {
					}
				} else {
					listPollSearch.clear();
					searchEditText.requestFocus();
					// The empty view then shows the no-results message, " : " and the trimmed
					// term.
					emptyText
							.setText(getResources()
									.getString(R.string.NoResultsForWord)
									+ " : "
									+ searchEditText.getText().toString().trim());
				}
				listView.setEmptyView(emptyText);
				myPollAdapter = new PollRowAdapter(getSherlockActivity(),
						listPollSearch, "M", getSherlockActivity()
								.getFragmentManager());
				listView.setAdapter(myPollAdapter);
				// Stops scrolling from appending pages of the full list under search results.
				isThereMore = false;
				registerForContextMenu(listView);

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Asks for confirmation first. Only Yes starts deleteTask; No just closes the dialog.
	 */
	public void deletePoll(final Poll poll) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
		alert.setTitle(getResources().getString(R.string.Delete));
		alert.setMessage(getResources().getString(R.string.AreYouSure));
		alert.setPositiveButton(getResources().getString(R.string.Yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new deleteTask().execute(poll);
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.No),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * Posts the poll id to the delete endpoint and returns the "result" field of the JSON reply,
	 * where "1" means deleted.
	 */
	class deleteTask extends AsyncTask<Poll, Void, String> {

		@Override
		protected String doInBackground(Poll... poll) {
			String message = null;

			String url = BooleamUtils.domain + "deletePoll.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			if (connected) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI siteURI = null;
				try {
					siteURI = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpPost method = new HttpPost(siteURI);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id_poll", poll[0]
						.getId_poll()));

				JSONObject jObj = null;
				String json = "";

				try {
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpClient.execute(method);
					HttpEntity entity = response.getEntity();
					InputStream data = entity.getContent();

					// The body is read line by line as ISO-8859-1 and rejoined with newlines
					// before parsing. If reading fails, json stays empty, the parse fails, and the
					// result is null.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(data, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					json = sb.toString();
					data.close();
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + json);
					e.printStackTrace();
				}

				try {
					jObj = new JSONObject(json);
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + json);
				}
				try {
					// An unreadable reply leaves jObj null: no result, so the network error follows
					message = jObj == null ? null : jObj.getString("result");
				} catch (JSONException e) {
					Log.e("Error", e.getMessage().toString());
					message = null;
				}
			}
			return message;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				if (result.equals("1")) {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.PollDeleted),
							Toast.LENGTH_LONG).show();
					new MyPollsJson().execute();
				} else {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.ErrorDeleting),
							Toast.LENGTH_LONG).show();
				}
				// Any non-null result, success or not, marks the next load as a refresh and
				// reloads page one so the list matches the server.
				refreshing = true;
				new MyPollsJson().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Toggles the pause state straight away, with no confirmation.
	 */
	public void stopPoll(Poll poll) {
		new stopTask().execute(poll);
	}

	class stopTask extends AsyncTask<Poll, Void, String> {

		@Override
		protected String doInBackground(Poll... poll) {
			String message = null;
			String url = BooleamUtils.domain + "stopPoll.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			if (connected) {
				// "1" is paused: the opposite state is sent
				boolean auxStop = poll[0].isStop().equals("1") ? true : false;
				// The flipped value is written into the Poll itself before sending: a poll with
				// stop "1" becomes "0", and "0" is what gets posted.
				if (auxStop)
					poll[0].setStop("0");
				else
					poll[0].setStop("1");

				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI siteURI = null;
				try {
					siteURI = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				HttpPost method = new HttpPost(siteURI);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id_poll", poll[0]
						.getId_poll()));
				// Re-reads the already-flipped flag, so the posted value is the new state rather
				// than the old one.
				nameValuePairs.add(new BasicNameValuePair("stop", poll[0].isStop()
						.equals("1") ? "1" : "0"));

				JSONObject jObj = null;
				String json = "";

				try {
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpClient.execute(method);
					HttpEntity entity = response.getEntity();
					InputStream data = entity.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(data, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					json = sb.toString();
					data.close();
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + json);
					e.printStackTrace();
				}

				try {
					jObj = new JSONObject(json);
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + json);
				}
				try {
					// An unreadable reply leaves jObj null: no result, so the network error follows
					message = jObj == null ? null : jObj.getString("result");
				} catch (JSONException e) {
					message = null;
					Log.e("Error", e.getMessage().toString());
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// The result codes are "1" for paused, "2" for resumed, and "3" for expired, which
				// cannot be resumed. Anything else is reported as a pause error.
				if (result.equals("1"))
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.PollPaused),
							Toast.LENGTH_LONG).show();
				else if (result.equals("2"))
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.PollResumed),
							Toast.LENGTH_LONG).show();
				else if (result.equals("3"))
					Toast.makeText(getSherlockActivity(),
							getResources()
									.getString(R.string.PollExpiredCantResume),
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.ErrorPausing),
							Toast.LENGTH_LONG).show();

				refreshing = true;
				new MyPollsJson().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Builds the long-press menu for the tapped row. The group id marks the items as this
	 * fragment's; the drawable ids serve only as item ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		Poll selectedPoll = (Poll) myPollAdapter.getItem(position);
		// A published poll ("1") can be shared, commented on, and paused or resumed depending on
		// isStop. An unpublished one can be edited or posted instead. Delete is always added.
		if (selectedPoll.getPublished().equals("1")) {
			menu.add(R.string.MyPolls, R.drawable.share, 0, getResources()
					.getString(R.string.Share));
			menu.add(R.string.MyPolls, R.drawable.comment, 1, getResources()
					.getString(R.string.Comment));
			if (selectedPoll.isStop().equals("0"))
				menu.add(R.string.MyPolls, R.drawable.pause, 2, getResources()
						.getString(R.string.PausePoll));
			else
				menu.add(R.string.MyPolls, R.drawable.play, 2, getResources()
						.getString(R.string.ResumePoll));
		} else {
			menu.add(R.string.MyPolls, R.drawable.edit, 3, getResources()
					.getString(R.string.Edit));
			menu.add(R.string.MyPolls, R.drawable.post, 4, getResources()
					.getString(R.string.Post));
		}
		menu.add(R.string.MyPolls, R.drawable.profile, 5, getResources()
				.getString(R.string.Delete));
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Context selections are offered to every fragment, so the visibility and group checks
		// keep this fragment to its own items.
		if (this.getUserVisibleHint()) {
			if (item.getGroupId() == R.string.MyPolls) {
				// Items are told apart by their localized titles, so each of these title strings
				// must differ from the others.
				String selection = (String) item.getTitle();
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				// The position indexes the adapter currently shown, which holds the search results
				// while a search is displayed.
				Poll selectedPoll = (Poll) myPollAdapter.getItem(info.position);
				if (selection.equals(getResources().getString(R.string.Share))) {
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedPoll.getQuestion()
							+ " " + selectedPoll.getUrl());
					startActivity(Intent.createChooser(sharingIntent,
							getResources().getString(R.string.Share) + ":"));
				} else if (selection.equals(getResources()
						.getString(R.string.Delete))) {
					deletePoll(selectedPoll);
				} else if (selection.equals(getResources().getString(
						R.string.PausePoll))
						|| selection.equals(getResources().getString(
								R.string.ResumePoll))) {
					stopPoll(selectedPoll);
				} else if (selection.equals(getResources().getString(
						R.string.Comment))) {
					Comment(selectedPoll);
				} else if (selection.equals(getResources().getString(R.string.Edit))) {
					editPoll(selectedPoll);
				} else if (selection.equals(getResources().getString(R.string.Post))) {
					publishPoll(selectedPoll);
				}
				return true;
			} else
				return false;
		} else
			return false;
	}

	/**
	 * Prompts for comment text. The text passes through the comment field, which commentTask reads
	 * when it runs. Empty text posts nothing, and Cancel clears the field.
	 */
	public void Comment(final Poll auxPoll) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());
		alert.setTitle(getResources().getString(R.string.Comments));
		alert.setMessage(getResources().getString(R.string.PleaseLeaveAComment));

		final EditText commentText = new EditText(getSherlockActivity());
		alert.setView(commentText);

		alert.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						comment = commentText.getText().toString();
						if (!comment.equals("")) {
							new commentTask().execute(auxPoll);
						}
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						comment = "";
					}
				});

		alert.show();
	}

	/**
	 * Posts the comment with the poll and question ids, the user, the clientDate and a key. A
	 * result of "1" means the comment was posted.
	 */
	class commentTask extends AsyncTask<Poll, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public commentTask() {
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getSherlockActivity().getResources().getString(
					R.string.PostingComment));
			dialog.show();
		}

		@Override
		protected String doInBackground(Poll... poll) {
			String message = null;

			String url = BooleamUtils.domain + "pollComments.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			if (connected) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI siteURI = null;
				try {
					siteURI = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				SharedPreferences preferencias = getSherlockActivity()
						.getSharedPreferences("CommonPrefs",
								Activity.MODE_PRIVATE);
				String user = preferencias.getString("User", "empty");
				String langAux = preferencias.getString("locale", "");
				if (langAux.equalsIgnoreCase(""))
					myLocale = new Locale("en");
				else
					myLocale = new Locale(langAux);

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
				String clientDate = df.format(c.getTime());

				HttpPost method = new HttpPost(siteURI);

				// This local key shadows the field, so this request leaves the shared key
				// unchanged.
				String key = BooleamUtils.createKey(user);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id_poll", poll[0]
						.getId_poll()));
				nameValuePairs.add(new BasicNameValuePair("comment", comment));
				nameValuePairs.add(new BasicNameValuePair("id_question", poll[0]
						.getId_question()));

				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));

				nameValuePairs.add(new BasicNameValuePair("key", key));
				// The page field is always "1" for this call.
				nameValuePairs.add(new BasicNameValuePair("page", "1"));

				JSONObject jObj = null;
				String json = "";

				try {
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					HttpResponse response = httpClient.execute(method);
					HttpEntity entity = response.getEntity();
					InputStream data = entity.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(data, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					json = sb.toString();
					data.close();
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + json);
					e.printStackTrace();
				}

				try {
					jObj = new JSONObject(json);
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + json);
				}
				try {
					// An unreadable reply leaves jObj null: no result, so the network error follows
					message = jObj == null ? null : jObj.getString("result");
				} catch (JSONException e) {
					Log.e("Error", e.getMessage().toString());
					message = null;
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog.isShowing())
				dialog.dismiss();

			if (result != null) {
				if (result.equals("1")) {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.CommentPosted),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.ErrorCommenting),
							Toast.LENGTH_LONG).show();
				}
				refreshing = true;
				new MyPollsJson().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	public void publishPoll(final Poll poll) {
		new publishTask().execute(poll);
	}

	/**
	 * Publishes an unpublished poll. pollAux keeps that poll so onPostExecute can remove it from
	 * the list.
	 */
	class publishTask extends AsyncTask<Poll, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
		private Poll pollAux;

		public publishTask() {
		}

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getSherlockActivity().getResources().getString(
					R.string.PostingPoll));
			dialog.show();
		}

		@Override
		protected String doInBackground(Poll... poll) {
			String message = null;

			String url = BooleamUtils.domain + "publishPoll.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			if (connected) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI siteURI = null;
				pollAux = poll[0];
				try {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);
					String user = preferencias.getString("User", "empty");
					try {
						siteURI = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					key = BooleamUtils.createKey(user);
					HttpPost method = new HttpPost(siteURI);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("id_poll", poll[0]
							.getId_poll()));
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();

					BufferedReader reader = null;
					String line = "", json = "";
					JSONObject jObj = null;

					try {
						reader = new BufferedReader(new InputStreamReader(data,
								"iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						data.close();
						json = sb.toString();

					} catch (Exception e) {
						Log.e("Buffer Error", "Error converting result "
								+ e.toString());
					}

					try {
						jObj = new JSONObject(json);
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}

					try {
						// An unreadable reply leaves jObj null: no result, so the network error follows
						message = jObj == null ? null : jObj.getString("result");
					} catch (JSONException e) {
						message = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					message = null;
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (dialog.isShowing())
				dialog.dismiss();

			if (result != null) {
				if (result.equals("1")) {
					// On success the poll leaves this list without a reload. The fragment at index
					// 1 of the support fragment manager is then cast to FragmentMyPendings and
					// refreshed, and navigation moves to item 1.
					listPolls.remove(pollAux);
					myPollAdapter.notifyDataSetChanged();
					FragmentMyPendings fragPendings = (FragmentMyPendings) getSherlockActivity()
							.getSupportFragmentManager().getFragments().get(1);
					if (fragPendings != null)
						fragPendings.RefreshPending();

					getSherlockActivity().getSupportActionBar()
							.setSelectedNavigationItem(1);
				} else {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.ErrorPosting),
							Toast.LENGTH_LONG).show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Copies the poll into extras for NewPollActivity, marks the screen as editing with "1", then
	 * finishes the host activity.
	 */
	public void editPoll(Poll poll) {
		Bundle b = new Bundle();
		b.putStringArray("answers", poll.getAnswers().toArray(
				new String[poll.getAnswers().size()]));
		b.putString("url", poll.getUrl());
		b.putString("idPoll", poll.getId_poll());
		b.putString("namePoll", poll.getName());
		b.putString("question", poll.getQuestion());
		b.putString("posted", poll.getOwner());
		b.putString("postedName", poll.getOwner_name());
		b.putString("url", poll.getUrl());

		// stop is normalized: "1" stays "1", and any other value is sent as "0".
		b.putString("stop", (poll.isStop().equals("1")) ? "1" : "0");
		b.putString("expired_date", poll.getExpired_date());
		Log.i("El expired date devuelto es", poll.getExpired_date());
		// All extras here are strings, so the integer category id is converted first.
		b.putString("categoryId", Integer.toString(poll.getCategory().getId()));
		b.putString("categoryDesc", poll.getCategory().getName());
		b.putString("countryId", poll.getCountry().getId());
		b.putString("countryDesc", poll.getCountry().getName());
		b.putString("privateResults", poll.getPrivate_results());
		b.putString("idQuestion", poll.getId_question());
		b.putString("image", poll.getImage());
		b.putString("video", poll.getUrlvideo());
		b.putString("editing", "1");
		if (poll.getExpired_text().equals("NO"))
			b.putString("expired", "1");
		else
			b.putString("expired", "0");
		b.putString("expiredText", poll.getExpired_text());

		Intent i = new Intent(getSherlockActivity(), NewPollActivity.class);
		i.putExtras(b);
		startActivity(i);
		getSherlockActivity().finish();

	}

	/**
	 * Fetches the next page and appends it to listPolls. onScroll is the only caller.
	 */
	class MorePollsJson extends AsyncTask<Void, Void, List<Poll>> {

		@Override
		protected List<Poll> doInBackground(Void... arg0) {
			List<Poll> items = null;
			// Incremented on the worker thread before the request. After MyPollsJson has reset
			// page to 1, the first append asks for page 2.
			page++;
			String url = BooleamUtils.domain + "userPolls.php";

			boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);

			try {
				if (connected) {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);

					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", " ");
					String langAux = preferencias.getString("locale", "");
					if (langAux.equalsIgnoreCase(""))
						myLocale = new Locale("en");
					else
						myLocale = new Locale(langAux);

					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI siteURI = new java.net.URI(url);
					HttpPost method = new HttpPost(siteURI);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("id_language", lang));
					nameValuePairs.add(new BasicNameValuePair("page", Integer
							.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();

					Reader r = new InputStreamReader(data);
					Polls aux = gson.fromJson(r, Polls.class);
					items = aux.getPolls();

				} else {
					items = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				items = null;
			}
			return items;
		}

		@Override
		protected void onPreExecute() {
			// Blocks further scroll-triggered loads and shows the loading footer while the page is
			// fetched.
			isLoadingMore = true;
			listView.addFooterView(footerView);
		}

		protected void onPostExecute(List<Poll> result) {
			isLoadingMore = false;
			if (result != null) {
				// An empty page marks the end: paging stops and a toast says that all polls are
				// loaded.
				if (result.size() > 0) {
					try {
						ListIterator<Poll> items = result.listIterator();
						while (items.hasNext()) {
							listPolls.add(items.next());
						}
						// A new adapter scrolls the list to the top, so the first visible position
						// is saved and the list then jumps one row past it; saved position 12 puts
						// row 13 at the top.
						int currentPosition = listView.getFirstVisiblePosition();
						myPollAdapter = new PollRowAdapter(getSherlockActivity(),
								listPolls, "M", getSherlockActivity()
										.getFragmentManager());
						listView.setAdapter(myPollAdapter);
						registerForContextMenu(listView);
						listView.setSelectionFromTop(currentPosition + 1, 0);

					} catch (Exception e) {
					}
				} else {
					isThereMore = false;
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.AllPollsLoaded),
							Toast.LENGTH_LONG).show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Removed on every outcome, matching the add in onPreExecute.
			listView.removeFooterView(footerView);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Asks for the next page once the last row, footer included, is on screen, paging is
		// allowed and no page is loading. With 20 rows, the load starts when position 19 becomes
		// visible. onScroll fires repeatedly at the end, so isLoadingMore keeps this to one task
		// at a time.
		if ((view.getLastVisiblePosition() == totalItemCount - 1) && (isThereMore)) {
			if (!(isLoadingMore)) {
				new MorePollsJson().execute();
			}
		}
	}

	/**
	 * Scroll state changes need no handling; only the visible positions in onScroll matter.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
