/*
 * Displays the signed-in user's contact groups in a paged list and lets the user search, create
 * and delete them. Each screen load runs an AsyncTask that POSTs the stored user name and a key
 * built from it to a server script, then parses the JSON reply with Gson into a list of Group
 * objects. GroupsJson resets paging and replaces the whole list, MoreGroupsJson appends the next
 * page when the list is scrolled to its end, and SearchGroupsJson replaces the list with matches
 * and sets a static search state. Selecting rows opens a contextual action mode whose action
 * collects group ids into deleteIds for DeleteGroupTask, which reloads the list on success.
 * Network or parse failures make the tasks return null, and the UI then shows a dialog that
 * finishes the activity and exits the process.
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
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Groups;
import com.lorravio.booleam.R;
import com.lorravio.booleam.activities.FollowersActivity;
import com.lorravio.booleam.activities.FollowersByGroupActivity;
import com.lorravio.booleam.activities.NewGroupActivity;
import com.lorravio.booleam.adapters.GroupRowAdapter;
import com.lorravio.booleam.models.Group;
import com.lorravio.booleam.util.BooleamUtils;
import com.lorravio.booleam.util.FilterAnimation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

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
 * The host activity must be a FollowersActivity, because onCreateView casts to it to reach the
 * action bar; scroll callbacks from the list drive loading of further pages.
 */
public class FragmentGroups extends SherlockListFragment implements
		OnScrollListener {

	FilterAnimation filterAnimation;
	InputMethodManager imm;
	String text;
	EditText searchEditText;

	/**
	 * Filled from the top-level JSON of each GroupsJson reply and passed to every GroupRowAdapter
	 * and to the group detail screen.
	 */
	String id_owner;
	String id_user;
	ProgressDialog pDialog;
	/**
	 * Rebuilt from the stored user name before each request and sent as the "key" form field.
	 */
	private String key = null;
	/**
	 * Holds the full, unfiltered list from the last GroupsJson load; MoreGroupsJson appends to it
	 * and the cancel-search button restores it.
	 */
	List<Group> listGroups;
	ListView listView;
	GroupRowAdapter myGroupAdapter;
	View view;
	/**
	 * Page number sent to the server: GroupsJson resets it to 1 and MoreGroupsJson increments it
	 * before each request, so the second scroll-triggered load asks for page 3.
	 */
	int page = 1;
	/**
	 * GroupsJson only treats a full first page as "more available" while this is false, and resets
	 * it to false after each load.
	 */
	boolean refreshing = false;
	ActionMode mMode = null;
	/**
	 * Group ids gathered in onActionItemClicked and read by DeleteGroupTask on its background
	 * thread; onPostExecute clears it so the next selection starts empty.
	 */
	ArrayList<String> deleteIds = new ArrayList<String>();
	RelativeLayout searchLayout;
	View footerView;
	/**
	 * Tracks whether the sliding search panel is open, so the search menu item toggles it open or
	 * closed.
	 */
	boolean isShowing;
	/**
	 * Gates scroll paging: set true when the first load returns exactly 10 groups, and set false
	 * by searches and by an empty next page.
	 */
	boolean isThereMore = false;
	/**
	 * Stays true from MoreGroupsJson.onPreExecute to its onPostExecute, so repeated scroll events
	 * at the list end cannot start overlapping page loads.
	 */
	boolean isLoadingMore = false;
	RelativeLayout findLayout;
	/**
	 * 0 while the full list is shown and 1 while search results are shown; the back key reloads
	 * the full list in state 1 instead of finishing. Being static, the value is shared by every
	 * instance of the fragment.
	 */
	static int state = 0;

	private Tracker tracker;

	/**
	 * Builds the view, configures the action bar, prepares the loading footer, sets up
	 * multi-choice selection and the back-key handling, and gets the analytics tracker. No data is
	 * loaded here; onStart does that.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflating view
		view = inflater.inflate(R.layout.fragment_tab_groups, container, false);

		// Action Bar
		com.actionbarsherlock.app.ActionBar actionBar = ((FollowersActivity) getSherlockActivity())
				.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setHasOptionsMenu(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));

		// The footer is inflated once and reused: tasks add it before setAdapter and remove it
		// afterwards, and MoreGroupsJson shows it as a loading row during page loads.
		footerView = ((LayoutInflater) getSherlockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.footer_loading, null);
		footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		footerView.setBackgroundColor(Color.WHITE);

		listView = (ListView) view.findViewById(android.R.id.list);

		footerView.setBackgroundColor(Color.WHITE);
		listView.setOnScrollListener(this);

		// Initializing ActionMode to none
		mMode = null;

		// CAB initialization for group selection
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A long press starts or extends the selection instead of opening the group.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				onListItemCheck(position);
				// Returning true consumes the long press, so onListItemClick is not also called
				// for the same touch.
				return true;
			}

		});

		// Search Layout
		searchLayout = (RelativeLayout) view
				.findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) view
				.findViewById(R.id.find_layout_groups);
		Spinner spinnerSearchCategory = (Spinner) searchLayout
				.findViewById(R.id.spinnerSearchCategory);
		spinnerSearchCategory.setVisibility(View.INVISIBLE);

		// FilterAnimation instance initialization
		filterAnimation = new FilterAnimation(getSherlockActivity());

		// Initialize animations
		initializeAnimations();

		// The root view must be focusable and focused to receive the back-key events handled by
		// the listener below.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean handled = true;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {

						// In search mode, back reloads the full list and leaves search mode;
						// otherwise it closes the activity.
						if (state == 1) {
							new GroupsJson()
									.execute();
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

		tracker = EasyTracker.getInstance(getActivity());

		return view;
	}

	/**
	 * Loads the first page each time the fragment starts, so a return from another screen also
	 * refreshes the list.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Start new task
		new GroupsJson().execute();
	}

	/**
	 * Reports this screen to analytics each time it becomes visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Send screen view to GA
		tracker.set("&cd", "Contacts Groups Tab");
		tracker.send(MapBuilder.createAppView().build()); 
	}

	// Initialize animations
	private void initializeAnimations() {

		// Gets instance of view tree observer from main layout
		ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();

		// Listen for the layout to be drawn before initializing animations
		filterObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			// Runs after the first layout pass, when real sizes are known; it removes itself at
			// once so the setup runs a single time.
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				// Clean up global layout listener
				searchLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);

				// Get the display metrics
				DisplayMetrics displayMetrics = getResources()
						.getDisplayMetrics();

				// The search layout takes the device width
				int filterLayoutWidth = displayMetrics.widthPixels;

				// Create relative layout parameters with the width above and
				// height defined
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						filterLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);

				// Set the layout parameters to the view
				searchLayout.setLayoutParams(params);

				// A tap on the panel outside its controls closes it, moves focus back to the root
				// view and hides the keyboard.
				searchLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						filterAnimation.toggleSliding(true);
						isShowing = false;
						FragmentGroups.this.view.setFocusable(true);
						FragmentGroups.this.view
								.setFocusableInTouchMode(true);
						FragmentGroups.this.view.requestFocus();

						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
					}
				});

				filterAnimation.initializeFilterAnimations(searchLayout);
			}
		});

		ViewTreeObserver findObserver = findLayout.getViewTreeObserver();
		// The find layout gets its own animation setup once it has been laid out, in the same way
		// as the search panel.
		findObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				// Clean up global layout listener
				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);

				filterAnimation.initializeOtherAnimations(findLayout);
			}
		});
	}

	/**
	 * Outside action mode a tap opens the group's followers screen; inside action mode it toggles
	 * the row's selection instead.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		GroupRowAdapter adapter;

		// Every adapter is set while the footer is attached, so ListView wraps it in a
		// HeaderViewListAdapter and keeps that wrapper after the footer is removed; the
		// GroupRowAdapter is reached by unwrapping. With no header views, list positions equal
		// positions in the wrapped adapter.
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();

		if(listView.getFooterViewsCount() == 0){
			adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
		}
		else{
			adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
		}

		// The extras carry the group id as a string, the owner id, and a display name for the next
		// screen.
		if (mMode == null) {

			Bundle b = new Bundle();
			b.putString("id_group",
					Integer.toString(adapter.getItem(position)
							.getId_group()));
			b.putString("id_owner", id_owner);

			// Set group name
			switch (adapter.getItem(position).getId_group()) {
			// Groups 5 and 6 get localized names from resources instead of the server description;
			// for example, id 6 is shown with the Acquaintances string.
			case 5:
				b.putString("group_name",
						getResources().getString(R.string.Friends));
				break;
			case 6:
				b.putString(
						"group_name",
						getResources().getString(R.string.Acquaintances));
				break;
			default:
				b.putString("group_name", adapter.getItem(position)
						.getDescription());
				break;
			}

			Intent i = new Intent(getSherlockActivity(),
					FollowersByGroupActivity.class);
			i.putExtras(b);
			getSherlockActivity().startActivity(i);
		} else {
			onListItemCheck(position);
		}

	}

	// List item check
	private void onListItemCheck(int position) {

		// Toggles one row's selection and keeps the action mode in step with the count: the first
		// selection starts it, the last deselection finishes it, and the title shows the count.
		GroupRowAdapter adapter;

		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();

		if(listView.getFooterViewsCount() == 0){
			adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
		}
		else{
			adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
		}

		// Groups with id 5 and 6 can't be selected
		if (adapter.getItem(position).getId_group() != 5
				&& adapter.getItem(position).getId_group() != 6) {

			// Groups 5 and 6 are skipped here, so they can never be selected and so never reach
			// deletion.
			adapter.toggleSelection(position);
			boolean hasCheckedItems = adapter.getSelectedCount() > 0;

			// Finishing the mode calls onDestroyActionMode, which clears the selection and sets
			// mMode back to null.
			if (hasCheckedItems && mMode == null)

				// There are some selected items, start the actionMode
				mMode = getSherlockActivity()
						.startActionMode(new ActionModeCallback());
			else if (!hasCheckedItems && mMode != null)

				// There no selected items, finish the actionMode
				mMode.finish();

			// With three rows selected, the title becomes "3 " followed by the Selected string.
			if (mMode != null)

				// Set the actionMode title to the number of selected items
				mMode.setTitle(String.valueOf(adapter.getSelectedCount())
						+ " " + getString(R.string.Selected));
		}
	}

	// CAB actionMode subclass
	private class ActionModeCallback implements Callback {

		/**
		 * Contextual action bar for the selected groups; every item in its menu starts deletion.
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.main, menu);
			return true;
		}

		// Called every time the menu is displayed on-screen
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Menu can be updated here, return false if nothing is done
			return false;
		}

		// Called when a menu option is clicked
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			// Turns the selected positions into group ids. SparseBooleanArray keys are list
			// positions and only entries whose value is true are taken, so with positions 0 and 2
			// selected, the ids of those two groups are added.
			GroupRowAdapter adapter;

			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();

			if(listView.getFooterViewsCount() == 0){
				adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
			}
			else{
				adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
			}

			SparseBooleanArray selected = adapter.getSelectedIds();
			for (int i = 0; i < selected.size(); i++) {
				if (selected.valueAt(i)) {
					deleteIds.add(Integer.toString(adapter
							.getItem(selected.keyAt(i)).getId_group()));
				}
			}

			// Delete selected groups
			new DeleteGroupTask().execute();

			// Ids are gathered before the mode finishes, because finishing clears the adapter's
			// selection.
			mode.finish();
			// The return value is false even though the click was handled.
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Clears the adapter's selection and resets mMode, so later taps open groups again.
			GroupRowAdapter adapter;

			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();

			if(listView.getFooterViewsCount() == 0){
				adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
			}
			else{
				adapter = (GroupRowAdapter) headerAdapter.getWrappedAdapter();
			}

			adapter.removeSelection();
			mMode = null;
		}

	}

	/**
	 * Leaves the user-visible hint true, which onOptionsItemSelected checks before handling any
	 * item.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	// Creating the action bar
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drawable resource ids double as item ids, which is what onOptionsItemSelected switches
		// on; the order values put search (1) before new group (2).
		menu.add(4, R.drawable.newpoll, 2,
				getResources().getString(R.string.NewGroup))
				.setIcon(R.drawable.newpoll)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, R.drawable.search,
				1,
				getResources().getString(R.string.search))
				.setIcon(R.drawable.search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handles menu items only while the fragment is marked visible to the user; otherwise it
	 * returns false and leaves the item unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (getUserVisibleHint()) {
			switch (item.getItemId()) {
			case R.drawable.search:
				// toggleSliding(true) is always paired with isShowing = false, closing the panel;
				// false opens it.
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
					filterAnimation.toggleSliding(false);
					isShowing = true;
					searchEditText = (EditText) searchLayout
							.findViewById(R.id.editTextSearchInput);
					searchEditText.requestFocus();

					// The listeners are attached again each time the panel opens, replacing
					// earlier ones on the same views.
					searchEditText.setOnKeyListener(new OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {

							boolean handled = true;
							
							if (event.getAction() == KeyEvent.ACTION_DOWN) {

								// Back inside the search box closes the panel and returns focus to
								// the root view, so the next back press reaches the root's
								// handler.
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
					// Clearing the search restores the last full list from listGroups without a
					// new request.
					cancelSearch.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							searchEditText.setText("");
							filterAnimation.toggleSliding(true);
							isShowing = false;
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();

							myGroupAdapter = new GroupRowAdapter(
									getSherlockActivity(), listGroups,
									id_owner, id_user);
							// The footer is attached around setAdapter so the adapter is wrapped
							// as the click handlers expect.
							listView.addFooterView(footerView);
							listView.setAdapter(myGroupAdapter);
							listView.removeFooterView(footerView);
							// Paging goes on again when the first page was full.
							isThereMore = listGroups.size() >= 10;

							imm = (InputMethodManager) getSherlockActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									searchEditText.getWindowToken(), 0);
						}
					});

					imm = (InputMethodManager) getSherlockActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText,
							InputMethodManager.SHOW_IMPLICIT);

					// Starting a search with the keyboard's search action sends the trimmed text;
					// returning false lets the editor do its default handling too.
					searchEditText
							.setOnEditorActionListener(new OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView textView,
										int actionId, KeyEvent event) {
									if (actionId == EditorInfo.IME_ACTION_SEARCH) {
										new SearchGroupsJson().execute();
									}
									return false;
								}
							});
				}
				break;
			// Opens the new-group screen with request code 1, whose result is checked in
			// onActivityResult.
			case R.drawable.newpoll:
				Bundle b = new Bundle();
				b.putString("id_user", id_user);
				Intent i = new Intent(getSherlockActivity(),
						NewGroupActivity.class);
				i.putExtras(b);
				startActivityForResult(i, 1);
				break;
			// Any other item, such as the home/up button, closes the activity.
			default:
				getSherlockActivity().finish();
			}

			return super.onOptionsItemSelected(item);

		} else {
			return false;
		}
	}

	/**
	 * Reloads the list only when the new-group screen returns result code 1; other results leave
	 * it as is.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == 1) {
				new GroupsJson().execute();
			}
		}
	}

	// Search the groups based on the text
	class SearchGroupsJson extends AsyncTask<Void, Void, List<Group>> {

		/**
		 * Built when the task object is constructed, so each task must be created while the
		 * fragment is attached to its activity.
		 */
		private ProgressDialog dialog = new ProgressDialog(
				getSherlockActivity());

		/**
		 * state becomes 1 when the task is created, before it runs, so the back key treats the
		 * screen as in search mode even if the search fails.
		 */
		public SearchGroupsJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);

			// For controlling state of the activity (loading, search)
			state = 1;
		}

		/**
		 * Posts user, key and the trimmed search text to the same script used for paging, and
		 * reads the whole reply into one string. Returns null when not connected or on any
		 * exception, which onPostExecute shows as a network error.
		 */
		@Override
		protected List<Group> doInBackground(Void... args) {

			String url = BooleamUtils.domain + "userGroups.php";
			boolean connected = BooleamUtils.isConnected(
					getSherlockActivity(), url);
			List<Group> result = null;

			try {
				if (connected) {

					// URL connection
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					// With no stored user, a single space is sent as the user name.
					String user = preferencias.getString("User", " ");

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// Parameters to pass to server to download data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs
							.add(new BasicNameValuePair("text",
									searchEditText.getText().toString().trim()));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));

					HttpResponse response = httpClient.execute(method);
					InputStream input = response.getEntity().getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(input));
					StringBuilder out = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						out.append(line);
					}

					// The stream is already consumed, parse the text read
					Groups groups = gson.fromJson(out.toString(), Groups.class);
					result = groups.getGroups();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * This message replaces the one set in the constructor.
		 */
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getSherlockActivity().getResources().getString(
					R.string.LoadingResults));
			dialog.show();
		}

		/**
		 * Shows the results in a new adapter and turns off paging, since search results are a
		 * single list. An empty result keeps the panel open with a "no results" message built from
		 * the word that was searched.
		 */
		@Override
		protected void onPostExecute(List<Group> result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (result != null) {

				// Element to display when there aren't any results
				TextView emptyText = (TextView) view
						.findViewById(R.id.emptyFollowers);

				List<Group> listGroupSearch = result;
				// On matches, the keyboard and panel are closed and focus returns to the root
				// view; errors there are ignored so the results are still shown.
				if (listGroupSearch.size() > 0) {
					try {
						// Hide the search keyboard and filter layout
						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
						filterAnimation.toggleSliding(true);

						// Set searching state
						state = 1;

						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
					} catch (Exception e) {

					}
				} else {
					// The empty text reads the NoResultsForWord string, then " : ", then the word,
					// for example with "work" it ends in " : work".
					listGroupSearch.clear();

					// Put focus on edit text to search another word
					searchEditText.requestFocus();

					emptyText.setText(getResources().getString(
							R.string.NoResultsForWord)
							+ " : " + searchEditText.getText().toString().trim());
				}

				// Both branches install a new adapter; an empty list makes the list show the
				// empty-text view.
				listView.setEmptyView(emptyText);
				myGroupAdapter = new GroupRowAdapter(getSherlockActivity(),
						listGroupSearch, id_owner, id_user);
				listView.addFooterView(footerView);
				listView.setAdapter(myGroupAdapter);
				listView.removeFooterView(footerView);
				isThereMore = false;
			} else {

				// Network failure: the only button finishes the activity and then ends the process
				// with System.exit(0).
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(
						getSherlockActivity().getResources().getString(
								R.string.networkError)).setNeutralButton(
						getResources()
								.getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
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

	// Get all the groups of the user
	class GroupsJson extends AsyncTask<Void, Void, List<Group>> {

		/**
		 * Raw reply text, kept because it is parsed twice: as a JSONObject for the two ids and
		 * with Gson for the groups.
		 */
		private String json;
		JSONObject jObj = null;
		private ProgressDialog dialog = new ProgressDialog(
				getSherlockActivity());

		public GroupsJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
		}

		/**
		 * Fetches the page held in page, which onPreExecute has set to 1, and also stores id_owner
		 * and id_user from the reply. Any exception in the outer block leaves the result null.
		 */
		@Override
		protected List<Group> doInBackground(Void... args) {

			String url = BooleamUtils.domain + "userGroups.php";
			List<Group> list = null;

			Groups groups = null;

			// Checking for internet availability
			boolean connected = BooleamUtils.isConnected(getActivity(), url);

			try {
				if (connected) {

					// URL connection
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// Parameters to pass to server to download data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("page", Integer
							.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));

					HttpResponse response = httpClient.execute(method);
					InputStream input = response.getEntity().getContent();

					// Converting response to string, UTF-8 as the search and next pages read it
					try {
						// The reply is decoded as UTF-8 and each line is joined back with a
						// newline.
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(input, "UTF-8"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}

						// If reading fails, json keeps its earlier value and the parse below
						// decides the outcome.
						json = sb.toString();
						input.close();
					} catch (Exception e) {
						Log.e("JSON Parser", "Error parsing data " + json);
						e.printStackTrace();
					}

					// Parsing JSON data
					jObj = new JSONObject(json);
					// These fields are written on the background thread and first read in
					// onPostExecute when the adapter is built.
					id_owner = jObj.getString("id_owner");
					id_user = jObj.getString("id_user");
					groups = gson.fromJson(json, Groups.class);
					list = groups.getGroups();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return list;
		}

		@Override
		protected void onPreExecute() {
			// Paging restarts on every full reload, so later MoreGroupsJson calls continue from
			// page 2.
			page = 1;
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
		}

		/**
		 * Replaces listGroups and the adapter with the first page. Paging is enabled only for a
		 * page of exactly 10 groups with no footer attached; a shorter page leaves isThereMore as
		 * it was.
		 */
		@Override
		protected void onPostExecute(List<Group> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			if (result != null) {

				try {
					listGroups = result;
					if (!refreshing && result.size() == 10) {
						if (listView.getFooterViewsCount() == 0) {
							isThereMore = true;
						}
					}

					// Element to display when there aren't any groups
					TextView emptyText = (TextView) view
							.findViewById(R.id.emptyGroups);
					// The listener does nothing, but setting it makes the empty view clickable, so
					// taps on it stop there.
					emptyText
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							});

					listView.setEmptyView(emptyText);
					myGroupAdapter = new GroupRowAdapter(getSherlockActivity(),
							listGroups, id_owner, id_user);
					// The footer is attached during setAdapter so the list wraps the adapter, then
					// removed so no loading row shows.
					listView.addFooterView(footerView);
					listView.setAdapter(myGroupAdapter);
					listView.removeFooterView(footerView);
					refreshing = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {

				// Same failure handling as the search task: the dialog's only action exits the
				// app.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(
						getSherlockActivity().getResources().getString(
								R.string.networkError)).setNeutralButton(
						getResources()
								.getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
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

	// Get the next page of groups of the user
	class MoreGroupsJson extends AsyncTask<Void, Void, List<Group>> {

		/**
		 * Requests the next page. page is incremented here on the background thread, so after a
		 * first load at 1 the request asks for page 2.
		 */
		@Override
		protected List<Group> doInBackground(Void... args) {

			page++;

			String url = BooleamUtils.domain + "userGroups.php";
			List<Group> result = null;

			Groups groups = null;

			boolean connected = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			try {
				if (connected) {
					// URL connection
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");

					key = BooleamUtils.createKey(user);

					Gson gson = new Gson();
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// Parameters to pass to server to download data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("page", Integer
							.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));

					HttpResponse response = httpClient.execute(method);
					InputStream input = response.getEntity().getContent();

					// The reply stream is handed straight to Gson without being read into a string
					// first.
					Reader r = new InputStreamReader(input);
					groups = gson.fromJson(r, Groups.class);
					result = groups.getGroups();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			// Setting the flag before the request blocks further loads from onScroll, and the
			// footer serves as the loading row.
			isLoadingMore = true;
			listView.addFooterView(footerView);
		}

		/**
		 * Appends a non-empty page to listGroups and rebuilds the adapter; an empty page ends
		 * paging and shows an "all loaded" toast. The footer is removed on every path.
		 */
		@Override
		protected void onPostExecute(List<Group> result) {
			isLoadingMore = false;
			if (result != null) {
				if (result.size() > 0) {
					try {

						ListIterator<Group> it = result.listIterator();
						while (it.hasNext()) {
							listGroups.add(it.next());
						}
						// setAdapter scrolls the list back to the top, so the position is saved
						// and restored one row further down; with row 7 at the top, row 8 becomes
						// the top row.
						int currentPosition = listView
								.getFirstVisiblePosition();
						myGroupAdapter = new GroupRowAdapter(
								getSherlockActivity(), listGroups, id_owner,
								id_user);
						listView.setAdapter(myGroupAdapter);
						listView.setSelectionFromTop(currentPosition + 1, 0);

					} catch (Exception e) {
					}
				} else {
					isThereMore = false;
					Toast.makeText(
							getSherlockActivity(),
							getResources().getString(R.string.AllLoaded),
							Toast.LENGTH_LONG).show();
				}
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(
						getSherlockActivity().getResources().getString(
								R.string.networkError)).setNeutralButton(
						getResources()
								.getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								getSherlockActivity().finish();
								System.exit(0);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Removal happens after setAdapter, so the new adapter is still wrapped while the
			// footer is attached.
			listView.removeFooterView(footerView);
		}
	}

	// Delete the selected groups
	class DeleteGroupTask extends AsyncTask<String, Void, String> {

		/**
		 * Posts each collected id as a repeated "id_groups[]" field, together with key and user,
		 * and returns the reply's "result" string. Returns null when not connected or on any
		 * exception.
		 */
		@Override
		protected String doInBackground(String... params) {

			String url = BooleamUtils.domain + "userDeleteGroups.php";
			String result = null;

			boolean connected = BooleamUtils.isConnected(
					getSherlockActivity(), url);

			if (connected) {

				try {
					// URL connection
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");

					DefaultHttpClient httpClient = new DefaultHttpClient();
					key = BooleamUtils.createKey(user);
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					// Parameters to pass to server to download data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					// Runs i from 1 to size and reads index i - 1, so ["12", "40"] becomes two
					// id_groups[] pairs in that order.
					for (int i = 1; i <= deleteIds.size(); i++) {

						// Delete Groups ids
						nameValuePairs.add(new BasicNameValuePair("id_groups[]",
								deleteIds.get(i - 1)));
					}

					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("user", user));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							HTTP.UTF_8));

					HttpResponse response = httpClient.execute(method);
					InputStream input = response.getEntity().getContent();

					JSONObject jObj = null;
					String json = "";

					// Converting response to string
					try {
						// This reply is decoded as ISO-8859-1, unlike the UTF-8 read in
						// GroupsJson.
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(input, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}

						input.close();
						json = sb.toString();
					} catch (Exception e) {
						Log.e("Buffer Error", "Error converting result "
								+ e.toString());
					}

					// Parsing JSON data
					try {
						// If parsing fails, jObj stays null, and the getString call below throws
						// an exception that the outer empty catch absorbs, leaving result null.
						jObj = new JSONObject(json);
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data "
								+ e.toString());
					}
					result = jObj.getString("result");

				} catch (Exception e) {
				}
			}
			return result;
		}

		/**
		 * A result of "1" counts as success and reloads the list from page 1; any other string
		 * shows an error toast, and null shows the exit dialog.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The next selection starts a new list of ids.
			deleteIds.clear();
			if (result != null) {
				if (result.equals("1")) {
					Toast.makeText(
							getSherlockActivity(),
							getResources()
									.getString(R.string.GroupDeleted),
							Toast.LENGTH_LONG).show();
					// Start new task to update the group list
					new GroupsJson().execute();
				} else {
					Toast.makeText(getSherlockActivity(),
							getResources().getString(R.string.ErrorDeleting),
							Toast.LENGTH_LONG).show();
				}
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setMessage(
						getSherlockActivity().getResources().getString(
								R.string.networkError)).setNeutralButton(
						getResources()
								.getString(R.string.Accept),
						new DialogInterface.OnClickListener() {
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
	 * Starts a page load when the last visible position is the final item; with 10 items, that
	 * happens when position 9 is visible. The flags keep it to one load at a time and only while
	 * more pages are expected.
	 */
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Check when user has reached end of the list to call asytask to load
		// more groups
		if (absListView.getLastVisiblePosition() == totalItemCount - 1) {
			if (isThereMore && !isLoadingMore) {
				new MoreGroupsJson().execute();
			}
		}
	}

	/**
	 * Required by OnScrollListener; scroll state changes are not used here.
	 */
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {

	}

}
