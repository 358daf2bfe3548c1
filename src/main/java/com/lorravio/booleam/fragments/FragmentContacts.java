/*
 * Shows the signed-in user's followers in a multi-choice list fetched from a server, with a
 * slide-in search panel and a contextual action mode for blocking selected followers or sending
 * them to a group picker. onStart runs FollowersJson, which posts user, key and page 1 and
 * replaces listContacts and the adapter. Scrolling to the last row runs MoreFollowersJson, which
 * raises page and appends rows. SearchFollowersJson shows filtered results in a separate adapter
 * and sets the static state to 1 so the back key reloads the full list. Long presses toggle
 * selection through onListItemCheck, and ActionModeCallback gathers ids into deleteIds for
 * BlockTask or SelectGroupActivity.
 */
package com.lorravio.booleam.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.lorravio.booleam.R;
import com.lorravio.booleam.Users;
import com.lorravio.booleam.activities.FollowersActivity;
import com.lorravio.booleam.activities.SelectGroupActivity;
import com.lorravio.booleam.adapters.ContactRowAdapter;
import com.lorravio.booleam.models.User;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself as the list's scroll listener, so onScroll is what triggers
 * loading the next page.
 */
public class FragmentContacts extends SherlockListFragment implements OnScrollListener {
	View view;
	View footerView;
	RelativeLayout searchLayout;
	RelativeLayout findLayout;
	/**
	 * 0 while the full list is shown and 1 while search results are shown; the root view's
	 * back-key handler reads it to choose between reloading and finishing the activity. It is
	 * static, so every instance of this fragment shares it.
	 */
	static int state = 0;
	FilterAnimation filterAnimation;
	EditText searchEditText;
	InputMethodManager imm;
	/**
	 * True while the search panel is slid open; the search menu item reads it to decide whether to
	 * open or close the panel.
	 */
	boolean isShowing;
	String text;
	/**
	 * The full follower list: FollowersJson replaces it and MoreFollowersJson appends to it.
	 * Search results are kept apart from it, so cancelling a search can show it again.
	 */
	List<User> listContacts;
	ListView listView;
	ContactRowAdapter myContactRowAdapter;
	ProgressDialog pDialog;
	static Animation animation;
	/**
	 * Rebuilt from the stored user name by BooleamUtils.createKey before every request and sent
	 * with it.
	 */
	private String key = null;
	/**
	 * Page number sent to the server. FollowersJson resets it to 1 and MoreFollowersJson raises it
	 * before each request, so after two further loads it is 3.
	 */
	int page = 1;
	boolean refreshing = false;
	/**
	 * Non-null only while the contextual action mode is active; plain taps change the selection
	 * only in that case.
	 */
	ActionMode mMode = null;
	/**
	 * Friend ids picked in action mode; BlockTask posts them and the group path hands them to
	 * SelectGroupActivity.
	 */
	ArrayList<String> deleteIds = new ArrayList<String>();
	/**
	 * isThereMore allows paging at all, and isLoadingMore stops onScroll from starting a second
	 * load while one is running.
	 */
	boolean isThereMore = false;
	boolean isLoadingMore = false;
	private Tracker tracker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    	
		view = inflater.inflate(R.layout.fragment_tab_contacts, container, false);
		
		// The cast requires the host activity to be FollowersActivity, or a ClassCastException
		// follows.
		ActionBar actionBar = ((FollowersActivity)getSherlockActivity()).getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Without this, onCreateOptionsMenu would not be called and the search item would not
		// appear.
		setHasOptionsMenu(true);

		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		
		// Loading row shown at the list bottom only while MoreFollowersJson runs. It is also
		// briefly added around each setAdapter call.
		footerView = ((LayoutInflater) getSherlockActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.footer_loading, null);

		// The footer is a ListView child, so it gets AbsListView layout params: full width,
		// wrapped height.
		footerView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		footerView.setBackgroundColor(Color.WHITE);
		
		listView = (ListView)view.findViewById(android.R.id.list);
		listView.setOnScrollListener(this);
		searchLayout = (RelativeLayout)view.findViewById(R.id.search_layout);
		findLayout = (RelativeLayout)view.findViewById(R.id.find_layout_followers);
		
		Spinner spinner = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
		// Follower search has no categories, so the shared layout's category spinner is hidden.
		spinner.setVisibility(View.INVISIBLE);
		
		
		// filterAnimation must exist before initializeAnimations, whose layout listeners hand it
		// the two panels.
		filterAnimation = new FilterAnimation(getSherlockActivity());
		initializeAnimations();
		
		
		// The root view has to be focusable and focused, or its key listener never sees the back
		// key.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // los eventos que no son ACTION_DOWN se consumen siempre
		        boolean handled = true;
		        if(event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		            if( keyCode == KeyEvent.KEYCODE_BACK ) {
	            		if (state == 1)//si se esta mostrando el listview filtrado por la busqueda
	            		{
	            			// While search results show, back reloads page 1 of the full list
	            			// instead of leaving the screen.
	            			new FollowersJson().execute();
		            		state = 0;
	    				}
	            		else// si no
	            		{
	            			getSherlockActivity().finish();
	            		}
		            }
		            else
		            {
		                handled = false;
		            }
		        }
		        return handled;
		    }
		});
		
		mMode = null;
		listView.setItemsCanFocus(false);
		// Multiple choice mode is set, but the checked rows this fragment acts on are tracked by
		// the adapter through toggleSelection.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View itemView,
					int position, long id) {
				// Returning true consumes the long press, so onListItemClick does not also toggle
				// the same row.
				onListItemCheck(position);
				return true;
			}
		});
		// The tracker is obtained here because onResume uses it to report the screen view.
		tracker = EasyTracker.getInstance(getActivity());
		return view;
	}

	@Override
	public void onStart(){
		super.onStart();
		// Runs on every start, so coming back from another activity reloads the list from page 1.
		new FollowersJson().execute();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Sets the screen name on the tracker, then sends an app-view hit each time the fragment
		// resumes.
		tracker.set("&cd", "Contacts Followers Tab");
		tracker.send(MapBuilder.createAppView().build());		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mMode != null) {
			onListItemCheck(position);
		}
	}

	/**
	 * Toggles a row's selection in the adapter. Action mode starts with the first selected row and
	 * ends when the count drops to zero; while active, its title shows the count, for example "2 "
	 * plus the Selected string. The HeaderViewListAdapter cast works because every setAdapter call
	 * here runs while the footer is attached, so ListView wraps the adapter.
	 */
	private void onListItemCheck(int position) {
		ContactRowAdapter adapter;
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView
				.getAdapter();
		if (listView.getFooterViewsCount() == 0)
			adapter = (ContactRowAdapter) headerAdapter.getWrappedAdapter();
		else
			adapter = (ContactRowAdapter) headerAdapter.getWrappedAdapter();
		adapter.toggleSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;

		if (hasCheckedItems && mMode == null)
			// there are some selected items, start the actionMode
			mMode = getSherlockActivity()
					.startActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mMode != null)
			// there no selected items, finish the actionMode
			mMode.finish();

		if (mMode != null)
			// set the action mode title with the number of selected items
			mMode.setTitle(String.valueOf(adapter.getSelectedCount()) + " "
					+ getResources().getString(R.string.Selected));
	}

	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The block item is matched by id in onActionItemClicked; any other item from this
			// menu takes the add-to-group path.
			mode.getMenuInflater().inflate(R.menu.followers, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that the menu was not changed on prepare.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			ContactRowAdapter adapter;
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView
					.getAdapter();
			if (listView.getFooterViewsCount() == 0)
				adapter = (ContactRowAdapter) headerAdapter.getWrappedAdapter();
			else
				adapter = (ContactRowAdapter) headerAdapter.getWrappedAdapter();
			SparseBooleanArray selected = adapter.getSelectedIds();
			// deleteIds is not cleared here, so it keeps growing until Cancel, the back key on the
			// block dialog or a BlockTask result clears it.
			for (int i = 0; i < selected.size(); i++) {
				if (selected.valueAt(i)) {// la llave es el index en el array y
											// el contenido si esta o no
											// checked.
					deleteIds.add(adapter.getItem(selected.keyAt(i))
								.getId_friend());
				}
			}
			// The block path asks for confirmation first. With one id the title names that
			// follower; with three it reads as the Block string, then 3, then the Followers
			// string.
			if (item.getItemId() == R.id.block)
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(getSherlockActivity());
				if(deleteIds.size()==1)
					adb.setTitle(getSherlockActivity().getResources().getString(R.string.Block)+" "+adapter.getItem(selected.keyAt(0)).getUser());
				else
					adb.setTitle(getSherlockActivity().getResources().getString(R.string.Block)+" "+Integer.toString(deleteIds.size())+" "+getSherlockActivity().getResources().getString(R.string.Followers));
				adb.setMessage(getSherlockActivity().getResources().getString(R.string.AreYouSure));
				adb.setNegativeButton(getResources().getString(R.string.Cancel), new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteIds.clear();
					}
				});
				adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// BlockTask reads deleteIds on its background thread, so the list must
						// stay filled until the task finishes.
						new BlockTask().execute();
					}
				});
				// Closing the dialog with the back key drops the ids as Cancel does.
				adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						deleteIds.clear();
					}
				});
				adb.show();
			}
			else
			{
				// Any other item sends the collected ids under "ids_to_add" to SelectGroupActivity
				// and closes this screen.
				Bundle b = new Bundle();
				b.putStringArrayList("ids_to_add", deleteIds);
				Intent i = new Intent(getSherlockActivity(), SelectGroupActivity.class);
				i.putExtras(b);
				getSherlockActivity().startActivity(i);
				getSherlockActivity().finish();
			}
			// close action mode
			mode.finish();
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the adapter's selection highlights and sets mMode to null so that the next
			// long press can start a new action mode.
			ContactRowAdapter adapter;
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView
					.getAdapter();
			if (listView.getFooterViewsCount() == 0)
				adapter = (ContactRowAdapter) headerAdapter.getWrappedAdapter();
			else
				adapter = (ContactRowAdapter) headerAdapter.getWrappedAdapter();
			adapter.removeSelection();
			mMode = null;
			
		}
	}
	/**
	 * Posts the selected ids with user and key to the block endpoint. It returns the "result"
	 * field of the JSON reply, or null when there is no connection or any step throws.
	 */
	class BlockTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Url a donde iremos a buscar el jsonArray
			String url = BooleamUtils.domain + 
					"blockFollowers.php";
			JSONObject json = null;
			if (BooleamUtils.isConnected(getSherlockActivity(), url)) {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					key = BooleamUtils.createKey(user);

					// hacer post con key y userPost
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Each id becomes its own repeated "id_friends[]" field. For ids a and b the
					// form carries id_friends[]=a and id_friends[]=b.
					for(int i=0; i<deleteIds.size();i++)
					{
						nameValuePairs.add(new BasicNameValuePair("id_friends[]", deleteIds.get(i)));
					}
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("user", user));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);
					InputStream is = response.getEntity().getContent();

					// parsear json
					String json_string = "";
					try {
						// The reply is read as ISO-8859-1, one line at a time, with a newline
						// added after each line.
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						is.close();
						json_string = sb.toString();
					} catch (Exception e) {
						Log.e("Buffer Error", "Error converting result "
								+ e.toString());
					}

					// try parse the string to a JSON object
					try {
						json = new JSONObject(json_string);
					} catch (JSONException e) {
						Log.e("JSON Parser", "Error parsing data " + e.toString());
					}

					// Any exception up to here falls into the outer catch, which leads to a null
					// return.
					return json.getString("result");
				} catch (Exception ex) {
					// cualquier error devuelve null
				}
			}
			return null;
			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Null means no connection or a failed request, and it leads to a network-error dialog
			// whose button ends the app.
			if(result!=null)
			{
				// "1" is success: every loaded row whose id matches a selected id, ignoring case,
				// is marked blocked and stays in the list. Any other answer shows a toast.
				if(result.equals("1"))
				{
					for(int i=0;i<deleteIds.size();i++)
					{
						for(int j=0; j<listContacts.size();j++)
						{
							if(listContacts.get(j).getId_friend().equalsIgnoreCase(deleteIds.get(i)))
							{
								listContacts.get(j).setBlock(true);
							}
						}
						myContactRowAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(getSherlockActivity(), getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();
				}
				// After any server answer the ids are dropped, so the next selection starts empty.
				deleteIds.clear();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
	 * Loads the first page of followers and rebuilds the list from it.
	 */
	class FollowersJson extends
			AsyncTask<Void, Void, List<User>> {
		/**
		 * The dialog is built when the task is constructed, so the fragment must be attached to
		 * its activity at that point.
		 */
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public FollowersJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			
		}

		protected List<User> doInBackground(
				Void... args) {
			// Url a donde iremos a buscar el jsonArray
			String url = BooleamUtils.domain + 
					"userFollowers.php";
			if (BooleamUtils.isConnected(getSherlockActivity(), url)) {
				try {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					// If no user name is saved, a single space is sent as the user and used to
					// build the key.
					key = BooleamUtils.createKey(user);
					//create gson
					Gson gson = new Gson();
					// hacer post con key y userPost
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);

					// parsear json
					InputStream data = response.getEntity().getContent();
					// definir reader
					Reader r = new InputStreamReader(data);
					// Gson maps the reply onto Users, and its getUsers list becomes the result.
					// Any failure is printed and ends in null.
					Users objs = gson.fromJson(r, Users.class);
					return objs.getUsers();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before doInBackground runs, so the request always asks for page
			// 1.
			page = 1;
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.show();
		}

		@Override
		protected void onPostExecute(final List<User> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				try {
					listContacts = result;
					// A full page of 10 implies more rows may exist. For example, 10 rows turn
					// paging on, while 7 rows do not set it.
					if (!refreshing && result.size()==10) 
					{
						isThereMore=true;
					}
					TextView t = (TextView)view.findViewById(R.id.emptyFollowers);
					// The empty click listener makes the empty-list text take taps.
					t.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
					listView.setEmptyView(t);
					myContactRowAdapter = new ContactRowAdapter(getSherlockActivity(), listContacts, "Followers");
					// Adding the footer before setAdapter makes ListView wrap the adapter in
					// HeaderViewListAdapter. That wrapper stays after the footer is removed, and
					// onListItemCheck casts to it.
					listView.addFooterView(footerView);
					listView.setAdapter(myContactRowAdapter);
					listView.removeFooterView(footerView);
					// Focus goes back to the root view so its back-key handler works again after
					// loading.
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					refreshing = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
	 * Asks the followers endpoint for rows matching the search text and shows them without
	 * changing listContacts.
	 */
	class SearchFollowersJson extends
			AsyncTask<Void, Void, List<User>> {
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());

		public SearchFollowersJson() {
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			// Set as soon as the task is created, before any result, so back reloads the full list
			// even if the search fails.
			state = 1;//para que se sepa que el listview ya esta filtrado
		}

		protected List<User> doInBackground(
				Void... args) {
			// Url a donde iremos a buscar el jsonArray
			String url = BooleamUtils.domain + 
					"userFollowers.php";
			if (BooleamUtils.isConnected(getSherlockActivity(), url)) {
				try {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					key = BooleamUtils.createKey(user);
					//create gson
					Gson gson = new Gson();
					// hacer post con key y userPost
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					// Searches send the trimmed text and no page, so results are not paginated and
					// paging is off while they show.
					nameValuePairs.add(new BasicNameValuePair("text", searchEditText.getText().toString().trim()));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);

					// parsear json
					InputStream data = response.getEntity().getContent();
					// definir reader
					Reader r = new InputStreamReader(data);
					Users objs = gson.fromJson(r, Users.class);
					return objs.getUsers();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getSherlockActivity().getResources().getString(R.string.LoadingResults));
			dialog.show();
		}

		@Override
		protected void onPostExecute(final List<User> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				TextView t = (TextView)view.findViewById(R.id.emptyFollowers);
				List<User> listContactSearch = result;
				// With matches, the keyboard is hidden and the panel slides closed. With none, the
				// panel stays open, the field keeps focus and the empty text names the searched
				// word.
				if(listContactSearch.size()>0)
				{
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
					} catch (Exception e1) {
					}
				}
				else
				{
					listContactSearch.clear();
					searchEditText.requestFocus();
					t.setText(getResources().getString(R.string.NoResultsForWord)+": "+searchEditText.getText().toString().trim());
				}
				listView.setEmptyView(t);
				// The results get their own adapter, so cancelling the search can rebuild the
				// adapter from listContacts.
				myContactRowAdapter = new ContactRowAdapter(getSherlockActivity(), listContactSearch, "Followers");
				listView.addFooterView(footerView);
				listView.setAdapter(myContactRowAdapter);
				listView.removeFooterView(footerView);
				// Paging is turned off so scrolling through search results never appends follower
				// pages.
				isThereMore = false;
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
	 * Both panels are measured only after the first layout pass. Each listener removes itself so
	 * that its setup runs once.
	 */
	private void initializeAnimations() {

		// para movimiento del searchLayout
		ViewTreeObserver vto = searchLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				searchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// removeGlobalOnLayoutListener is deprecated, the new method
				// is
				// removeOnGlobalLayoutListener, but requires API Level 16.

				int filterLayoutWidth;
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The search panel is sized to the full screen width so that it can slide over the
				// whole list.
				filterLayoutWidth = metrics.widthPixels;
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(filterLayoutWidth,RelativeLayout.LayoutParams.MATCH_PARENT);
				searchLayout.setLayoutParams(params);
				
				// A tap on the panel outside its controls closes it and hides the keyboard.
				searchLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						filterAnimation.toggleSliding(true);
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}
				});
				filterAnimation.initializeFilterAnimations(searchLayout);

			}

		});

		// para movimiento del findlayout
		ViewTreeObserver vto2 = findLayout.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// removeGlobalOnLayoutListener is deprecated, the new method
				// is
				// removeOnGlobalLayoutListener, but requires API Level 16.
				filterAnimation.initializeOtherAnimations(findLayout);

			}

		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The drawable resource id doubles as the menu item id, and onOptionsItemSelected matches
		// on it.
		menu.add(Menu.FIRST, R.drawable.search, Menu.FIRST, getResources()
				.getString(R.string.search))
				.setIcon(R.drawable.search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The search item toggles the panel; any other item, such as home, finishes the activity.
		switch (item.getItemId()) {
		case R.drawable.search:// opcion de filtrar busqueda de followers
			
			if (isShowing) 
			{
				filterAnimation.toggleSliding(true);
				isShowing = false;
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.requestFocus();
				imm = (InputMethodManager) getSherlockActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			}
			else
			{
				filterAnimation.toggleSliding(false);
				isShowing = true;
				// searchEditText is first assigned here, so SearchFollowersJson and the cancel
				// button depend on the panel having been opened once.
				searchEditText = (EditText)searchLayout.findViewById(R.id.editTextSearchInput);
				searchEditText.requestFocus();
				searchEditText.setOnKeyListener(new View.OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keyCode, KeyEvent event) {
				        // los eventos que no son ACTION_DOWN se consumen siempre
				        boolean handled = true;
				        if(event.getAction() == KeyEvent.ACTION_DOWN)
				        {
				            // Back inside the search field only closes the panel; the root view's
				            // handler, which may finish the activity, does not see this key press.
				            if( keyCode == KeyEvent.KEYCODE_BACK ) {
				            	filterAnimation.toggleSliding(true);
								isShowing = false;
								view.setFocusable(true);
								view.setFocusableInTouchMode(true);
								view.requestFocus();
				            }
				            else
				            {
				            	handled = false;
				            }
				        }
				        return handled;
				    }
				});
				ImageView image = (ImageView)searchLayout.findViewById(R.id.cancelSearch);
				
				
	
				image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel clears the text and rebuilds the adapter from the saved full
						// list, with the same footer wrapping as everywhere else.
						searchEditText.setText("");
						filterAnimation.toggleSliding(true);
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						myContactRowAdapter = new ContactRowAdapter(getSherlockActivity(), listContacts, "Followers");
						listView.addFooterView(footerView);
						listView.setAdapter(myContactRowAdapter);
						listView.removeFooterView(footerView);
						// Paging goes on again when the first page was full.
						isThereMore = listContacts.size() >= 10;
						imm = (InputMethodManager) getSherlockActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}
				});
				imm = (InputMethodManager) getSherlockActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
				
				
				searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
						// The keyboard's search action starts the search; returning false leaves
						// the event to the default editor handling.
						if(actionId == EditorInfo.IME_ACTION_SEARCH)
						{
							new SearchFollowersJson().execute();
						}
						return false;
					}
				});
			}
			break;
		default:
			getSherlockActivity().finish();
			break;
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last visible position equals the last item. With 10 rows that is position
		// 9, and the footer counts toward totalItemCount while attached. onScroll repeats often,
		// so isLoadingMore keeps it to one running load.
		if(view.getLastVisiblePosition()==(totalItemCount-1))
		{
			if(isThereMore)
			{
				if(!isLoadingMore)
				{
					new MoreFollowersJson().execute();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	class MoreFollowersJson extends
	AsyncTask<Void, Void, List<User>> {
		protected List<User> doInBackground(
				Void... args) {
			// page is raised before the request, so the first extra load asks for page 2.
			page++;
			// Url a donde iremos a buscar el jsonArray
			String url = BooleamUtils.domain + 
					"userFollowers.php";
			if (BooleamUtils.isConnected(getSherlockActivity(), url)) {
				try {
					SharedPreferences preferencias = getSherlockActivity()
							.getSharedPreferences("CommonPrefs",
									Activity.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					key = BooleamUtils.createKey(user);
					//create gson
					Gson gson = new Gson();
					// hacer post con key y userPost
					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpClient.execute(method);

					// parsear json
					InputStream data = response.getEntity().getContent();
					// definir reader
					Reader r = new InputStreamReader(data);
					Users objs = gson.fromJson(r, Users.class);
					return objs.getUsers();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			isLoadingMore=true;
			// The loading footer appears at the bottom while the next page is fetched.
			listView.addFooterView(footerView);
		}

		@Override
		protected void onPostExecute(final List<User> result) {
			isLoadingMore=false;
			if (result != null) {
				if (result.size() > 0) 
				{
					try {
						// New rows are appended to listContacts, so later blocks and search
						// cancels see the grown list.
						ListIterator<User> it = result.listIterator();
						while(it.hasNext())
						{
							listContacts.add(it.next());
						}
						// A new adapter resets the scroll position, so the view jumps back to one
						// row past the previous first visible row. If row 5 was first, row 6 is
						// shown at the top.
						int currentPosition = listView.getFirstVisiblePosition();
						myContactRowAdapter = new ContactRowAdapter(getSherlockActivity(), listContacts, "Followers");
						listView.setAdapter(myContactRowAdapter);
						listView.setSelectionFromTop(currentPosition+1, 0);
					} catch (Exception e) {
					}
				}
				else {// si ya no hay mas followers
					// An empty page means everything is loaded: paging stops and a toast says so.
					isThereMore = false;
					Toast.makeText(
							getSherlockActivity(),
							getResources().getString(R.string.AllLoaded),
							Toast.LENGTH_LONG).show();
				}

			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getSherlockActivity().finish();
						System.exit(0);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// The footer is removed after every outcome, including the network-error path.
			listView.removeFooterView(footerView);

		}
	}
}
