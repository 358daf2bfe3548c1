/*
 * Shows the signed-in user's poll responses as a paged list, with a slide-in search panel (text
 * plus category) and a long-press menu to share, comment on or delete a poll. Each server call is
 * an AsyncTask that POSTs form fields to a domain script and, on the UI thread, rebuilds a
 * PollRowAdapter over the result. The tasks and listeners share page, listPolls, isThereMore,
 * isLoadingMore, refreshing and the static state. MyResponsesJson resets to page 1 and replaces
 * listPolls; MorePollsJson appends the next page when onScroll reaches the last row; a search sets
 * state to 1 so Back reloads the full list instead of closing the activity. On every task, a null
 * result shows a network-error dialog whose button finishes the activity and exits the process.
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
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
 * The fragment is its own scroll listener, so onScroll below is what starts loading the next page
 * when the list reaches its last row.
 */
public class FragmentMyResponses extends SherlockFragment implements
		AbsListView.OnScrollListener {

	/**
	 * Hidden by MyResponsesJson.onPostExecute as soon as the first full load returns, whether or
	 * not it succeeded.
	 */
	private FrameLayout mFrameLayout;
	/**
	 * Inflated only on the first onCreateView and reused afterwards, so the list, footer and
	 * listeners survive the fragment's view being rebuilt.
	 */
	View view;
	ListView listView;
	PollRowAdapter myPollAdapter;
	/**
	 * Full, unfiltered list from the last MyResponsesJson run; MorePollsJson appends to this same
	 * object, and cancelling a search shows it again. Search results go into a separate list, so
	 * this one is never replaced by a search.
	 */
	List<Poll> listPolls;
	RelativeLayout findLayout;
	RelativeLayout searchLayout;
	static ImageView actionBarLogo;
	EditText searchEditText;
	InputMethodManager imm;
	/**
	 * Text typed in the comment dialog, kept in a field so commentTask can read it from its
	 * background thread; Cancel resets it to an empty string.
	 */
	String comment;
	FilterAnimation filterAnimation;
	private Locale myLocale;
	/**
	 * Recomputed from the stored user name before each list, search or paging request.
	 */
	private String key = null;
	/**
	 * Captures the time once, when the fragment is constructed; nothing shown updates c, so every
	 * clientDate formatted from c.getTime() carries that same moment.
	 */
	private Calendar c = java.util.Calendar.getInstance();
	/**
	 * True while the search panel is slid open; the search menu item uses it to decide whether to
	 * open or close the panel.
	 */
	boolean isShowing;
	/**
	 * Last page number requested from userResponses.php; MyResponsesJson sets it back to 1 and
	 * MorePollsJson increments it before each request.
	 */
	int page = 1;
	/**
	 * Set by commentTask and deleteTask just before their reload, so that reload does not by
	 * itself re-enable paging; MyResponsesJson clears it when done.
	 */
	boolean refreshing = false;
	boolean refreshingScreen = false;
	/**
	 * Gate for onScroll paging: cleared when a search result is shown or a page comes back empty,
	 * set again by fresh loads, a successful delete and a cancelled search.
	 */
	boolean isThereMore = false;
	/**
	 * True while a MorePollsJson request is in flight; onScroll fires repeatedly at the bottom of
	 * the list, and this flag keeps those calls from starting a second page request.
	 */
	boolean isLoadingMore = false;
	/**
	 * Loading row attached as a list footer while a page request runs.
	 */
	View footerView;
	ProgressDialog pDialog;
	static Animation animation;
	static int start1, end1;
	/**
	 * Being static, this value is shared by every instance of the fragment. SearchMyResponsesJson
	 * sets it to 1 when constructed, and the Back handler resets it to 0 after starting a full
	 * reload.
	 */
	static int state = 0; // 0 -- To go Back, 1 -- Come back to normal screen
	String text;
	int currentFirstVisibleItem;
	int currentVisibleItemCount;
	int currentScrollState;
	/**
	 * Assigned in onCreateView, which the fragment lifecycle runs before onResume reads it.
	 */
	private Tracker tracker;

	/**
	 * The first call inflates the layout, the footer and the list; later calls detach the cached
	 * view from its old parent, because a view with a parent cannot be added to a new container.
	 * Every call then reconfigures the action bar, looks up the search and find layouts again,
	 * creates a new FilterAnimation and replaces the key listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (view == null) {

			view = inflater.inflate(R.layout.activity_myresponses, container,
					false);

			LayoutInflater myInflater = (LayoutInflater) getSherlockActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so no layout params come from XML; list-specific params
			// are set next so the row can be added as a ListView footer.
			footerView = myInflater.inflate(R.layout.footer_loading, null);

			footerView.setLayoutParams(new ListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			listView = (ListView) view.findViewById(R.id.listViewMyResponses);
			listView.setOnScrollListener(this);

			// FRAME LAYOUT
			mFrameLayout = (FrameLayout) view
					.findViewById(R.id.myResponsesFrameLayout);

			// Long-pressing a row opens the Share / Comment / Delete menu built in
			// onCreateContextMenu.
			registerForContextMenu(listView);

		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		// The cast requires the hosting activity to be a HomeActivity.
		ActionBar actionBar = ((HomeActivity) getActivity())
				.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#027cdb")));
		// Without this, onCreateOptionsMenu is not called and the search and new-poll items never
		// appear.
		setHasOptionsMenu(true);

		searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) view
				.findViewById(R.id.find_layout_my_responses);

		// A new FilterAnimation is created on each onCreateView, and initializeAnimations binds it
		// to the layouts once they have been measured.
		filterAnimation = new FilterAnimation(getSherlockActivity());
		initializeAnimations();
		// The root view needs focus to receive the Back key through the listener set below.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Back while search results are shown (state 1) reloads the full list and resets state;
		// any other Back finishes the activity. Other key-down events are passed on, but events
		// that are not ACTION_DOWN keep handled true, so every key-up that reaches this view is
		// consumed.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (state == 1) {
							new MyResponsesJson().execute();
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
		
		// AnalyticsTracker
		tracker = EasyTracker.getInstance(getSherlockActivity());

		return view;
	}

	/**
	 * Sends a screen view for this tab to Google Analytics each time the fragment resumes; "&cd"
	 * is the screen-name field the following hit carries.
	 */
	public void onResume(){
		super.onResume();
		
		// Google Analytics
		tracker.set("&cd", "My Responses Tab");
		tracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Brings the floating text to the front and shows it; tapping it hides it again and switches
	 * the action bar to navigation item 1.
	 */
	public void NewPending() {
		final TextView newPending = (TextView) view
				.findViewById(R.id.floating_text);
		newPending.bringToFront();
		newPending.setVisibility(View.VISIBLE);
		newPending.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPending.setVisibility(View.INVISIBLE);
				((HomeActivity) getSherlockActivity()).getSupportActionBar()
						.setSelectedNavigationItem(1);
			}
		});
	}

	/**
	 * page is reset on every call, and each time the menu becomes visible a full reload of the
	 * first page starts.
	 */
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		page = 1;
		if (visible) {
			new MyResponsesJson().execute();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * After saving state, the fragment marks itself user-visible; the options and context menu
	 * handlers check that hint before acting.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		this.setUserVisibleHint(true);
	}

	/**
	 * Both panels are set up from global-layout callbacks because their sizes are known only after
	 * the first layout pass.
	 */
	private void initializeAnimations() {
		ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();
		filterObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so this setup runs only once rather than on
				// every later layout pass.
				searchLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);

				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();
				int deviceWidth = displayMetrics.widthPixels;
				// The search panel spans the whole screen width; on a 720-pixel-wide display it
				// gets 720 pixels across and the parent's full height.
				int filterLayoutWidth = deviceWidth;

				LayoutParams params = new LayoutParams(filterLayoutWidth,
						LayoutParams.MATCH_PARENT);
				searchLayout.setLayoutParams(params);

				// Tapping the panel background closes it and hides the keyboard. searchEditText is
				// assigned only when the search menu item opens the panel, so this click relies on
				// that having happened first.
				searchLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						filterAnimation.toggleSliding(true);
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
					}
				});
				// Called after the panel has been given its full-width params, so the animation is
				// set up with those params in place.
				filterAnimation.initializeFilterAnimations(searchLayout);
			}
		});

		ViewTreeObserver findObserver = findLayout.getViewTreeObserver();
		findObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);

				filterAnimation.initializeOtherAnimations(findLayout);
			}
		});
	}

	/**
	 * The drawable resource ids double as menu item ids, and onOptionsItemSelected switches on
	 * those same ids.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(3, R.drawable.search, 1,
				getResources().getString(R.string.search))
				.setIcon(R.drawable.search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(3, R.drawable.newpoll, 2,
				getResources().getString(R.string.NewPoll))
				.setIcon(R.drawable.newpoll)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	/**
	 * Acts only while this fragment's user-visible hint is set and then reports the item as
	 * handled; otherwise it returns false and leaves the item to the activity's other handlers.
	 * Any item other than search or new poll, such as Home/Up, finishes the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.getUserVisibleHint()) {
			switch (item.getItemId()) {
			case R.drawable.search:

				// The panel is already open, so the search item closes it, moves focus back to the
				// root view and hides the keyboard.
				if (isShowing) {
					filterAnimation.toggleSliding(true);
					isShowing = false;
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
							0);
				} else {
					// Opening the panel fetches the categories again every time, so the spinner is
					// repopulated on each open.
					new CategoriesJson().execute();
					filterAnimation.toggleSliding(false);
					isShowing = true;

					// The first point at which searchEditText is assigned; the panel's click
					// handler and SearchMyResponsesJson read it later.
					searchEditText = (EditText) searchLayout
							.findViewById(R.id.editTextSearchInput);
					searchEditText.requestFocus();

					// Back inside the search box closes the panel and returns focus to the root
					// view instead of leaving the screen; other keys pass through.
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

					ImageView cancelSearch = (ImageView) searchLayout
							.findViewById(R.id.cancelSearch);
					cancelSearch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchEditText.setText("");
							filterAnimation.toggleSliding(true);
							isShowing = false;
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();

							// Cancelling a search puts back the full list from the last load.
							myPollAdapter = new PollRowAdapter(
									getSherlockActivity(), listPolls, "R",
									getSherlockActivity()
											.getFragmentManager());
							listView.setAdapter(myPollAdapter);
							// Paging is re-enabled because the restored list is the unfiltered one
							// that MorePollsJson appends to.
							isThereMore = true;

							imm = (InputMethodManager) getSherlockActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									searchEditText.getWindowToken(), 0);
						}
					});

					imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText,
							InputMethodManager.SHOW_IMPLICIT);

					// The keyboard's search action starts the search; returning false leaves the
					// editor's default handling of the action in place.
					searchEditText
							.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView textView,
										int actionId, KeyEvent event) {
									if (actionId == EditorInfo.IME_ACTION_SEARCH) {
										new SearchMyResponsesJson().execute();
									}
									return false;
								}
							});

				}

				break;
			// Opens NewPollActivity; this fragment's list is reloaded when its menu next becomes
			// visible.
			case R.drawable.newpoll:
				Intent i = new Intent(getSherlockActivity(),
						NewPollActivity.class);
				startActivity(i);
				break;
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
	 * Each item gets R.string.MyResponses as its group id and a drawable id as its item id; the
	 * group id lets onContextItemSelected ignore context menus built by other fragments.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(R.string.MyResponses, R.drawable.share, 0, getResources()
				.getString(R.string.Share));
		menu.add(R.string.MyResponses, R.drawable.comment, 1, getResources()
				.getString(R.string.Comment));
		menu.add(R.string.MyResponses, R.drawable.delete, 2, getResources()
				.getString(R.string.Delete));

	}

	/**
	 * Items are told apart by their localized title rather than their id, so each title must equal
	 * the string compared below. Returns false for foreign groups or when not user-visible, so
	 * other fragments can handle the item.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (this.getUserVisibleHint()
				&& item.getGroupId() == R.string.MyResponses) {
			String choice = (String) item.getTitle();
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			// info.position indexes the adapter the list shows, search results included.
			Poll selectedPoll = (Poll) myPollAdapter.getItem(info.position);

			if (choice.equals(getResources().getString(R.string.Share))) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The shared text is the question followed by a space and the poll's URL.
				intent.putExtra(Intent.EXTRA_TEXT,
						selectedPoll.getQuestion() + " " + selectedPoll.getUrl());
				startActivity(Intent.createChooser(intent, getResources()
						.getString(R.string.Share) + ":"));
			} else if (choice.equals(getResources().getString(R.string.Delete))) {
				deletePoll(selectedPoll);
			} else if (choice.equals(getResources()
					.getString(R.string.Comment))) {
				Comment(selectedPoll);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for confirmation; only Yes starts deleteTask, and No does nothing.
	 */
	public void deletePoll(final Poll poll) {

		AlertDialog.Builder alert = new AlertDialog.Builder(
				getSherlockActivity());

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
						// Canceled.
					}
				});

		alert.show();

	}

	/**
	 * Shows a text box in a dialog. OK stores the text in the comment field and starts commentTask
	 * only when the text is non-empty; Cancel resets the field to an empty string.
	 */
	public void Comment(final Poll poll) {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getResources().getString(R.string.Comments));
		alert.setMessage(getResources().getString(R.string.PleaseLeaveAComment));

		// Set an EditText view to get user input
		final EditText commentText = new EditText(getActivity());
		alert.setView(commentText);

		alert.setPositiveButton(getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						comment = commentText.getText().toString();
						if (!comment.equals("")) {
							new commentTask().execute(poll);
						}
					}
				});

		alert.setNegativeButton(getResources().getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
						comment = "";
					}
				});

		alert.show();
	}

	// Asynchronous task to search the user's responses by text and category
	class SearchMyResponsesJson extends AsyncTask<Void, Void, List<Poll>> {
		/**
		 * Created when the task is constructed, which is on the UI thread that runs execute.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		/**
		 * state becomes 1 as soon as a search starts, so Back during or after the search reloads
		 * the full list rather than finishing the activity.
		 */
		public SearchMyResponsesJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			state = 1;
		}

		@Override
		protected List<Poll> doInBackground(Void... params) {
			// Stays null when offline or when any step below throws; onPostExecute treats null as
			// a network error.
			List<Poll> polls = null;

			String url = BooleamUtils.domain + "userResponses.php";
			boolean isOnline = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			try {
				if (isOnline) {

					SharedPreferences preferencias = getActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", " ");
					String langAux = preferencias.getString("locale", "");
					// An empty stored locale falls back to English; the locale only affects how
					// the date digits are formatted in "yyyy-MM-dd HH:mm:ss".
					if (langAux.equalsIgnoreCase("")) {
						myLocale = new Locale("en");
					} else {
						myLocale = new Locale(langAux);
					}
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());
					key = BooleamUtils.createKey(user);

					// If CategoriesJson has not filled the spinner yet, getSelectedItem gives
					// null, and the NullPointerException is caught below, so polls stays null.
					Spinner s = (Spinner) searchLayout
							.findViewById(R.id.spinnerSearchCategory);
					Category catSelected = (Category) s.getSelectedItem();

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));

					// 999 is the id of the "all categories" entry that CategoriesJson inserts at
					// position 0; choosing it sends no id_category.
					if (catSelected.getId() != 999) {
						nameValuePairs.add(new BasicNameValuePair(
								"id_category", Integer.toString(catSelected
										.getId())));
					}
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("clientDate",
							clientDate));
					nameValuePairs.add(new BasicNameValuePair("id_language",
							lang));
					// Leading and trailing spaces are trimmed, so "  cats " is sent as "cats".
					nameValuePairs.add(new BasicNameValuePair("text",
							searchEditText.getText().toString().trim()));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity()
							.getContent();
					Reader r = new InputStreamReader(data);
					// Gson maps the JSON body onto a Polls object, and its poll list becomes the
					// task result.
					Polls objs = gson.fromJson(r, Polls.class);
					polls = objs.getPolls();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return polls;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected void onPostExecute(final List<Poll> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				TextView emptyText = (TextView) view
						.findViewById(android.R.id.empty);
				List<Poll> listPollSearch = result;
				// A non-empty result closes the panel and keyboard and keeps state at 1, so the
				// next Back restores the full list.
				if (listPollSearch.size() > 0) {
					try {

						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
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
					// With no matches, focus returns to the search box and the empty view reads
					// the NoResultsForWord string, then " : ", then the trimmed text; for example,
					// "cats" gives "<NoResultsForWord> : cats".
					listPollSearch.clear();
					searchEditText.requestFocus();
					emptyText.setText(getResources().getString(
							R.string.NoResultsForWord)
							+ " : "
							+ searchEditText.getText().toString().trim());
				}
				// The search uses android.R.id.empty as its empty view, whereas the full load uses
				// R.id.emptyResponses.
				listView.setEmptyView(emptyText);

				// The adapter shows the search results while listPolls keeps the full list, so
				// cancelling can restore it without a request.
				myPollAdapter = new PollRowAdapter(getActivity(),
						listPollSearch, "R", getSherlockActivity()
								.getFragmentManager());
				listView.setAdapter(myPollAdapter);
				// Paging is switched off while results are shown, because MorePollsJson appends
				// unfiltered pages to listPolls.
				isThereMore = false;
				registerForContextMenu(listView);

			} else {
				// A null result (offline, request failure or parse failure) ends in this dialog,
				// which closes the activity and exits the process.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources()
						.getString(R.string.networkError));
				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
	 * Posts the text in the comment field for poll[0] and reports the server's "result" value.
	 */
	class commentTask extends AsyncTask<Poll, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getActivity().getResources().getString(
					R.string.PostingComment));
			dialog.show();
		}

		@Override
		protected String doInBackground(Poll... poll) {
			// Stays null when offline; onPostExecute then shows the network-error dialog.
			String result = null;
			String url = BooleamUtils.domain + "pollComments.php";
			boolean isOnline = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			if (isOnline) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI uri = null;

				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				SharedPreferences preferencias = getActivity()
						.getSharedPreferences("CommonPrefs",
								Context.MODE_PRIVATE);
				// The missing-user default here is "empty", while the list and search tasks use a
				// single space.
				String user = preferencias.getString("User", "empty");
				String langAux = preferencias.getString("locale", "");
				if (langAux.equalsIgnoreCase("")) {
					myLocale = new Locale("en");
				} else {
					myLocale = new Locale(langAux);
				}
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", myLocale);
				String clientDate = df.format(c.getTime());
				HttpPost method = new HttpPost(uri);
				String key = BooleamUtils.createKey(user);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("id_poll", poll[0]
						.getId_poll()));
				// comment is read here on the background thread; the dialog's OK button assigned
				// it before starting this task.
				nameValuePairs.add(new BasicNameValuePair("comment", comment));
				nameValuePairs.add(new BasicNameValuePair("id_question", poll[0]
						.getId_question()));
				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs
						.add(new BasicNameValuePair("clientDate", clientDate));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				// page is always sent as "1" for comments.
				nameValuePairs.add(new BasicNameValuePair("page", "1"));

				InputStream is = null;
				String json = "";

				JSONObject jObj = null;
				try {
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpResponse httpResponse = httpClient.execute(method);
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();

					// The body is decoded as ISO-8859-1 through an 8-character buffer and rebuilt
					// line by line, with each line followed by "\n".
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					json = sb.toString();
					is.close();
				} catch (Exception e) {
					Log.e("JSON Parser", "Error parsing data " + json);
					e.printStackTrace();
				}

				// If the body is not valid JSON, jObj stays null. That or a missing "result" key
				// leaves result null, which onPostExecute reports as a network error.
				try {
					jObj = new JSONObject(json);
				} catch (JSONException e) {
					Log.e("JSON Parser", "Error parsing data " + json);
				}
				try {
					result = jObj == null ? null : jObj.getString("result");
				} catch (JSONException e) {
					Log.e("Error", e.getMessage().toString());
				}

				return result;
			}
			return result;
		}

		// can use UI thread here
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// "1" means the comment was accepted; any other non-null value shows an error toast.
			// In both cases the list is reloaded with refreshing set, so the reload keeps the
			// current paging flag.
			if (result != null) {

				if (result.equals("1")) {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.CommentPosted),
							Toast.LENGTH_LONG).show();
				} else {

					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.ErrorCommenting),
							Toast.LENGTH_LONG).show();
				}
				refreshing = true;
				new MyResponsesJson().execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(getActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
								System.exit(0);

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

	}

	// AsyncTask to remove a poll from the user's responses
	class deleteTask extends AsyncTask<Poll, Void, String> {

		/**
		 * Sends only id_question, user and key; unlike the other requests, there is no clientDate.
		 */
		@Override
		protected String doInBackground(Poll... poll) {
			String result = null;
			String url = BooleamUtils.domain + "deletePollFromResponses.php";
			boolean isOnline = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			if (isOnline) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				URI uri = null;

				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

				SharedPreferences preferencias = getActivity()
						.getSharedPreferences("CommonPrefs",
								Context.MODE_PRIVATE);
				String user = preferencias.getString("User", "empty");
				HttpPost method = new HttpPost(uri);
				String key = BooleamUtils.createKey(user);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("id_question", poll[0]
						.getId_question()));
				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("key", key));

				InputStream is = null;
				String json = "";

				JSONObject jObj = null;
				try {
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));

					HttpResponse httpResponse = httpClient.execute(method);
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					json = sb.toString();
					is.close();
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
					result = jObj == null ? null : jObj.getString("result");
				} catch (JSONException e) {
					Log.e("Error", e.getMessage().toString());
				}

				return result;
			}
			return result;
		}

		/**
		 * Runs without a progress dialog. Only a "1" result reloads the list; other values just
		 * show an error toast.
		 */
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			if (result != null) {

				if (result.equals("1")) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.PollDeleted),
							Toast.LENGTH_LONG).show();
					// refreshing keeps MyResponsesJson from setting the paging flag itself, so it
					// is set explicitly on the next line.
					refreshing = true;
					// The list is shown again from its first page.
					isThereMore = true;
					new MyResponsesJson().execute();
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.ErrorDeleting),
							Toast.LENGTH_LONG).show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(getActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
								System.exit(0);

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

	}

	// Asynchronous task to load the categories for the search spinner
	class CategoriesJson extends AsyncTask<Void, Void, List<Category>> {
		/**
		 * Created when the task is constructed, using the activity current at that moment.
		 */
		private ProgressDialog dialog = new ProgressDialog(
				getSherlockActivity());

		@Override
		protected List<Category> doInBackground(Void... params) {
			List<Category> categories = null;

			String url = BooleamUtils.domain + "listCategories.php";
			boolean isOnline = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			try {
				if (isOnline) {
					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					// The missing-language default here is an empty string, while MyResponsesJson
					// and SearchMyResponsesJson send " ".
					String lang = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE).getString("idLang",
									"");

					nameValuePairs.add(new BasicNameValuePair("lang", lang));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity()
							.getContent();
					Reader r = new InputStreamReader(data);
					// Gson maps the body onto a Categories object, whose list becomes the
					// spinner's data.
					Categories objs = gson.fromJson(r, Categories.class);
					categories = objs.getCategories();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return categories;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getSherlockActivity().getResources().getString(
					R.string.loading));
			dialog.show();
		}

		@Override
		protected void onPostExecute(final List<Category> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				try {
					Spinner s = (Spinner) searchLayout
							.findViewById(R.id.spinnerSearchCategory);
					// Prepends the synthetic entry with id 999, the id SearchMyResponsesJson
					// treats as "all categories". It is at position 0, which is the first item the
					// spinner shows, and any exception while filling the spinner is only printed.
					Category cat = new Category(999, getResources().getString(
							R.string.AllCategories));
					result.add(0, cat);
					CategoryAdapter adapter = new CategoryAdapter(
							getSherlockActivity(),
							android.R.layout.simple_spinner_item, result);
					s.setAdapter(adapter);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(getActivity().getResources().getString(
						R.string.networkError));
				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().finish();
								System.exit(0);

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Loads the first page of the user's responses and replaces the whole list. Paging is
	 * enabled only on a fresh load.
	 */
	class MyResponsesJson extends AsyncTask<Void, Void, List<Poll>> {

		/**
		 * Holds no state of its own: page, refreshing, listPolls and isThereMore are all fragment
		 * fields.
		 */
		public MyResponsesJson() {
		}

		/**
		 * onPreExecute has already set page to 1, so this request always asks for the first page.
		 */
		@Override
		protected List<Poll> doInBackground(Void... params) {
			List<Poll> polls = null;

			String url = BooleamUtils.domain + "userResponses.php";
			boolean isOnline = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			try {
				if (isOnline) {

					SharedPreferences preferencias = getActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", " ");
					String langAux = preferencias.getString("locale", "");
					if (langAux.equalsIgnoreCase("")) {
						myLocale = new Locale("en");
					} else {
						myLocale = new Locale(langAux);
					}
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());
					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("clientDate",
							clientDate));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("id_language",
							lang));
					nameValuePairs.add(new BasicNameValuePair("page", Integer
							.toString(page)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);

					InputStream data = response.getEntity()
							.getContent();
					Reader r = new InputStreamReader(data);
					Polls objs = gson.fromJson(r, Polls.class);
					polls = objs.getPolls();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return polls;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the page value sent is 1 even if a
			// MorePollsJson run advanced it.
			page = 1;
		}

		@Override
		protected void onPostExecute(final List<Poll> result) {

			mFrameLayout.setVisibility(View.GONE);
			if (result != null) {
				try {

					// listPolls and the new adapter share one list object; MorePollsJson appends
					// to it later.
					listPolls = result;

					listView = (ListView) view
							.findViewById(R.id.listViewMyResponses);

					// Paging is switched on only for a fresh load with no footer attached; a
					// reload after a comment keeps whatever isThereMore was before.
					if ((!refreshing)
							&& (listView.getFooterViewsCount() == 0)) {
						isThereMore = true;
					}

					TextView emptyText = (TextView) view
							.findViewById(R.id.emptyResponses);
					// The ListView shows this text only while the adapter is empty; tapping it
					// opens NewPollActivity unless search results are being shown (state 1).
					emptyText.setVisibility(View.VISIBLE);
					ProgressBar pB = (ProgressBar) view
							.findViewById(R.id.listMyResponsesProgress);
					pB.setVisibility(View.GONE);
					emptyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (state == 1) {

							} else {

								Intent i = new Intent(getActivity(),
										NewPollActivity.class);
								startActivity(i);
							}
						}
					});

					listView.setEmptyView(emptyText);

					myPollAdapter = new PollRowAdapter(getActivity(),
							listPolls, "R",
							getSherlockActivity().getFragmentManager());

					// Adding the footer before setAdapter makes the ListView wrap the adapter so
					// footers are supported; removing it straight away hides the loading row but
					// keeps that wrapping, so MorePollsJson can add the footer again later.
					listView.addFooterView(footerView);
					listView.setAdapter(myPollAdapter);
					listView.removeFooterView(footerView);
					registerForContextMenu(listView);
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					
					// Cleared only on this success path; if a step above throws, refreshing stays
					// set until a later load succeeds.
					refreshing = false;

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// Shown on a null result: offline, request failure or parse failure.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources()
						.getString(R.string.networkError));
				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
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
	 * Fetches the page after the last one requested and appends it to listPolls, or switches
	 * paging off when the page comes back empty.
	 */
	class MorePollsJson extends AsyncTask<Void, Void, List<Poll>> {

		@Override
		protected List<Poll> doInBackground(Void... params) {
			// Null means offline or any request or parse failure; onPostExecute shows the
			// network-error dialog for it.
			List<Poll> morePolls = null;

			// The page number is advanced before the request and shared with MyResponsesJson. It
			// goes back to 1 with each full load, so every MorePollsJson run asks the server for
			// the next page after the last one requested.
			page = page + 1;

			String url = BooleamUtils.domain + "userResponses.php";
			boolean isOnline = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			try {
				if (isOnline) {
					SharedPreferences preferencias = getActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					String lang = preferencias.getString("idLang", "");
					String langAux = preferencias.getString("locale", "");
					if (langAux.equalsIgnoreCase("")) {
						myLocale = new Locale("en");
					} else {
						myLocale = new Locale(langAux);
					}
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", myLocale);
					String clientDate = df.format(c.getTime());
					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("clientDate",
							clientDate));
					nameValuePairs.add(new BasicNameValuePair("id_language",
							lang));
					nameValuePairs.add(new BasicNameValuePair("page", Integer
							.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity()
							.getContent();
					Reader r = new InputStreamReader(data);
					Polls objs = gson.fromJson(r, Polls.class);
					morePolls = objs.getPolls();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return morePolls;
		}

		@Override
		protected void onPreExecute() {

			// The flag is set on the UI thread before the request starts, so scroll callbacks that
			// arrive during the request cannot start another page.
			isLoadingMore = true;
			listView.addFooterView(footerView);
		}

		@Override
		protected void onPostExecute(final List<Poll> result) {
			isLoadingMore = false;
			if (result != null) {

				if (result.size() > 0) {
					try {
						// The new polls are appended to the shared listPolls, so a later cancelled
						// search also shows the pages loaded here.
						ListIterator<Poll> it = result.listIterator();
						while (it.hasNext()) {
							listPolls.add(it.next());
						}
						// The adapter is replaced, so the first visible row is remembered first;
						// afterwards the row after it is put at the top, for example first visible
						// 12 puts row 13 at the top.
						int currentPosition = listView.getFirstVisiblePosition();
						myPollAdapter = new PollRowAdapter(getActivity(),
								listPolls, "R",getSherlockActivity().getFragmentManager());
						listView.setAdapter(myPollAdapter);
						registerForContextMenu(listView);

						listView.setSelectionFromTop(currentPosition + 1, 0);
					} catch (Exception e) {

					}
				} else {
					// An empty page means the server has no more rows; paging stays off until a
					// fresh load, a successful delete or a cancelled search sets it again.
					isThereMore = false;
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.AllPollsLoaded),
							Toast.LENGTH_LONG).show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources()
						.getString(R.string.networkError));
				builder.setNeutralButton(
						getResources().getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getSherlockActivity().finish();
								System.exit(0);

							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// Runs after every outcome, so the loading row never stays on the list.
			listView.removeFooterView(footerView);

		}
	}

	/**
	 * Scroll-state changes are ignored; paging depends only on the position reported to onScroll.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Requests the next page when the last visible row is the last item. For example, with 20
	 * items and row 19 visible, a page loads if paging is on and no page request is running. With
	 * an empty list, getLastVisiblePosition gives -1 (INVALID_POSITION), which equals
	 * totalItemCount - 1, so a page is requested as well.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getLastVisiblePosition() == totalItemCount - 1) {
			if (isThereMore && !isLoadingMore) {
				new MorePollsJson().execute();
			}
		}

	}

}
