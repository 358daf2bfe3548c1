/*
 * Shows the followers that belong to one group as a paged list, and lets the user search them and
 * remove selected ones from the group. onCreate reads the group id, owner id and group name from
 * the intent extras, and FollowersByGroupJson then posts to the server and fills the list with
 * page 1. Scrolling to the last row runs MoreFollowersByGroupJson, which asks for the next page
 * and appends it, while SearchFollowersByGroupJson swaps in a separate result list and sets state
 * to 1 so that back reloads the full list. Long presses toggle row selection in ContactRowAdapter
 * inside an action mode, whose action fills deleteIds and runs DeleteFromGroupTask; a successful
 * delete reloads the list. The fields page, isThereMore, isLoadingMore and state are shared by
 * these tasks and decide which request runs next.
 */
package com.lorravio.booleam.activities;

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
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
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
 * Registers itself as the list's scroll listener, so onScroll is what triggers loading of further
 * pages.
 */
public class FollowersByGroupActivity extends SherlockListActivity implements OnScrollListener
{
    /**
     * Overwritten by each background task with the result of BooleamUtils.createKey just before
     * its request, so it only holds the key of the latest request.
     */
    private String key = null;
    /**
     * The full, unfiltered follower list: set by FollowersByGroupJson and appended to by
     * MoreFollowersByGroupJson; search results are kept in their own list, so cancelling a search
     * can rebuild the adapter from this one.
     */
    List<User> listContacts;
    ListView listView;
    ContactRowAdapter myContactRowAdapter;
    ProgressDialog pDialog;
    View view;
    RelativeLayout findLayout;
	RelativeLayout searchLayout;
    private Locale myLocale;
    String idOwner;
    String idGroup;
    FilterAnimation filterAnimation;
    EditText searchEditText;
    /**
     * True while the search panel is slid open; onOptionsItemSelected uses it to decide whether
     * the search icon opens or closes the panel.
     */
    boolean isShowing;
    InputMethodManager imm;
    /**
     * Non-null only while the selection action mode is active; onDestroyActionMode sets it back to
     * null.
     */
    ActionMode mMode;
    static Animation animation;
    /**
     * 0 while the full list is shown, 1 once a search has been started (set in the search task's
     * constructor); the back key on the root view reloads the full list when it is 1.
     */
    int state = 0;
    static ImageView actionBarLogo;
    /**
     * One-based page number sent to the server: reset to 1 by FollowersByGroupJson and increased
     * by one before each MoreFollowersByGroupJson request.
     */
    int page = 1;
    boolean refreshing = false;
    /**
     * Friend ids picked in the action mode; cleared and refilled by onActionItemClicked, then read
     * by DeleteFromGroupTask.
     */
    ArrayList<String> deleteIds = new ArrayList<String>();
    /**
     * Loading row shown at the bottom of the list while a further page is requested.
     */
    View footerView;
    /**
     * Gates paging in onScroll: set true when the first page is full or a search is cancelled, and
     * false after an empty page or a search.
     */
    boolean isThereMore = false;
    /**
     * True from MoreFollowersByGroupJson.onPreExecute until its onPostExecute, so onScroll does
     * not start overlapping page requests.
     */
    boolean isLoadingMore = false;
    String text;
        
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the layout is inflated with resources for the stored
        // locale.
        setLang();
        setContentView(R.layout.activity_followers_by_group);  
        view = findViewById(R.id.activity_followers_by_group); 
     	ActionBar actionBar = getSupportActionBar();
     	actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor ("#027cdb"))); 
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its list layout params have to be set explicitly.
        footerView = inflater.inflate(R.layout.footer_loading, null);
        footerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.FILL_PARENT,
                ListView.LayoutParams.WRAP_CONTENT));
        footerView.setBackgroundColor(Color.WHITE);
        listView = getListView();
        listView.setOnScrollListener(this);
        mMode = null;
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Each long press toggles the row; returning true consumes the event so no plain click
		// follows it.
		listView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View itemView, int position, long id) {
            	onListItemCheck(position);
                return true;
            }
        });
		searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) findViewById(R.id.find_layout_followers_by_group); 	
	    // The category spinner of the search layout is hidden here; only the text field is used
	    // for this search.
	    Spinner terms = (Spinner) searchLayout.findViewById(R.id.spinnerSearchCategory); 
	    terms.setVisibility(RelativeLayout.INVISIBLE);
	    filterAnimation = new FilterAnimation(this);	
	    // The activity must be started with the id_group, id_owner and group_name extras; both ids
	    // are sent with every request.
	    Bundle b = getIntent().getExtras();
	    idGroup = b.getString("id_group");
	    idOwner = b.getString("id_owner");
	    actionBar.setTitle(b.getString("group_name"));
	    // The animations are set up only after the first layout pass, when the views have their
	    // sizes.
	    initializeAnimations();	    
	    // The first page is requested right away, behind a non-cancelable progress dialog.
	    new FollowersByGroupJson().execute();
	    // The root view takes focus so that its key listener receives the back key.
	    view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new OnKeyListener() 
		{			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					// Only ACTION_DOWN of the back key acts; other keys on down return false and
					// pass on, while every non-down event is consumed.
					switch (keyCode) 
					{
						case KeyEvent.KEYCODE_BACK:
							// leaving search results reloads the full list
							if (state ==  1) 
							{
								new FollowersByGroupJson().execute();
								state = 0;
							}
							else 
							{
								finish();
							}
							return true;
					}
					return false;
				}
				return true;
			}
		});		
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
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	// Plain taps do nothing until the action mode is active; from then on they toggle
    	// selection just like a long press.
    	if (mMode != null) 
    	{
			onListItemCheck(position);
		}
	}

	private void onListItemCheck(int position) 
	{
		// Every setAdapter call runs while the footer view is attached, so ListView wraps the
		// adapter in a HeaderViewListAdapter and this cast holds.
		HeaderViewListAdapter hlva = (HeaderViewListAdapter) listView.getAdapter();	
		ContactRowAdapter adapter;		
		if (listView.getFooterViewsCount() == 0)
		{
			adapter = (ContactRowAdapter) hlva.getWrappedAdapter();
		}
		else
		{
			adapter = (ContactRowAdapter) hlva.getWrappedAdapter();
		}
		// The selected count then decides the action mode: the first selection starts it, and
		// deselecting the last row finishes it, which clears mMode through onDestroyActionMode.
		adapter.toggleSelection(position);
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;
		if (hasCheckedItems && mMode == null) 
			mMode = startActionMode(new ActionModeCallback());
		else if (!hasCheckedItems && mMode != null)
			mMode.finish();
		// The title is the count followed by the Selected string, so two marked rows give "2 "
		// plus that string.
		if (mMode != null)
			mMode.setTitle(adapter.getSelectedCount() + " " + getResources().getString(R.string.Selected));		
	}
	        
	/**
	 * Each listener removes itself on its first call, so the setup runs exactly once after the
	 * first layout.
	 */
	private void initializeAnimations() 
    {
    	ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();
	    filterObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
	    {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() 
			{
				searchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The search layout gets the display width in pixels and fills its parent's
				// height.
				DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
				int height = RelativeLayout.LayoutParams.FILL_PARENT;
				int width = displaymetrics.widthPixels;
				// search layout spans the full screen width
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width,height);
				searchLayout.setLayoutParams(parms); 		        
		        // A tap on the open search layout closes the panel, returns focus to the root view
		        // and hides the keyboard.
		        searchLayout.setOnClickListener(new OnClickListener() 
		        {					
					@Override
					public void onClick(View v) 
					{
						filterAnimation.toggleSliding(true);						
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
						imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					}
				});
		        // Runs after the new layout params are set, so the filter animations are built for
		        // the full-width layout.
		        filterAnimation.initializeFilterAnimations(searchLayout);
			}
	    });	    	    
	    ViewTreeObserver findObserver = findLayout.getViewTreeObserver();
	    findObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
	    {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() 
			{
				findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The find layout gets its own animations once it has been laid out.
				filterAnimation.initializeOtherAnimations(findLayout);
			}
	    });
	}
    
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) 
    {
    	// The drawable id doubles as the menu item id, which is what onOptionsItemSelected matches
    	// on.
    	MenuItem searchItem = menu.add(1, R.drawable.search, 1, getResources().getString(R.string.search));
    	searchItem.setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
		return true;
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
        	case R.drawable.search:     		
        		// When the panel is open, the icon closes it and hides the keyboard; otherwise it
        		// opens the panel and wires up the search field.
        		if (isShowing == true)
				{
					filterAnimation.toggleSliding(true);
					isShowing = false;
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}
				else
				{
					filterAnimation.toggleSliding(false);
					isShowing = true;
					// The field and its listeners are looked up and set again each time the panel
					// opens, replacing the earlier listeners.
					searchEditText = (EditText) searchLayout.findViewById(R.id.editTextSearchInput);
					searchEditText.requestFocus();
					// Back inside the search field only closes the panel; it does not reload the
					// list or change state.
					searchEditText.setOnKeyListener(new OnKeyListener() 
					{			
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) 
						{
							if (event.getAction() == KeyEvent.ACTION_DOWN) 
							{
								switch (keyCode) 
								{
									case KeyEvent.KEYCODE_BACK:								
										filterAnimation.toggleSliding(true);
										isShowing = false;
										view.setFocusable(true);
										view.setFocusableInTouchMode(true);
										view.requestFocus();
										return true;
								}
								return false;
							}
							return true;
						}
					});
					ImageView cancelSearch = (ImageView) searchLayout.findViewById(R.id.cancelSearch);   
				    cancelSearch.setOnClickListener(new OnClickListener()  
				    {		   									
				        @Override
				        public void onClick(View v) 
				        {
				        	// Cancelling clears the query and shows listContacts again in a fresh
				        	// adapter, with paging switched back on whatever the list length.
				        	searchEditText.setText("");
							filterAnimation.toggleSliding(true);	
							isShowing = false;
							view.setFocusable(true);
							view.setFocusableInTouchMode(true);
							view.requestFocus();
				        	myContactRowAdapter = new ContactRowAdapter(FollowersByGroupActivity.this, listContacts, "FollowersByGroupActivity");
							listView.addFooterView(footerView);
							listView.setAdapter(myContactRowAdapter);
							listView.removeFooterView(footerView);
							isThereMore = true;
							imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				        }
				    });
					// show keyboard for the search input
					imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
					// The keyboard's search action starts the search request; returning false lets
					// the default editor handling go on as well.
					searchEditText.setOnEditorActionListener(new OnEditorActionListener()
			        {
			            @Override
			            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			            {
			                if(actionId==EditorInfo.IME_ACTION_SEARCH)
			                {
			                	new SearchFollowersByGroupJson().execute();
			                }
			                return false;
			            }
			        });
				}
        		break;        	
        	default:
        		// Any other item, the home/up button among them, is treated as back.
        		onBackPressed();
        		break;
		}
		return true;
	}
           
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
   
    /**
     * An empty stored "locale" keeps the device language; otherwise the value becomes the default
     * Locale and the base resources are updated to it.
     */
    public void setLang(){
		SharedPreferences myPrefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
		String lang = myPrefs.getString("locale", "");
		if(!lang.equalsIgnoreCase("")){
			myLocale = new Locale(lang);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
    
    /**
     * Drives the multi-select mode: any item of the inflated menu removes the selected followers
     * from the group.
     */
    private class ActionModeCallback implements ActionMode.Callback 
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
			mode.getMenuInflater().inflate(R.menu.main, menu);
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
		{
			// Returning false reports that the menu needed no update when the mode is refreshed.
			return false;
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
		{
			HeaderViewListAdapter hlva = (HeaderViewListAdapter) listView.getAdapter();	
			ContactRowAdapter adapter;		
			if (listView.getFooterViewsCount() == 0)
			{
				adapter = (ContactRowAdapter) hlva.getWrappedAdapter();
			}
			else
			{
				adapter = (ContactRowAdapter) hlva.getWrappedAdapter();
			}
			// The array is keyed by list position, and only entries whose value is true are taken;
			// for example, marked rows 0 and 3 add the getId_friend values of those two users.
			SparseBooleanArray selected = adapter.getSelectedIds();	        
			deleteIds.clear();
	        for (int i = 0; i < selected.size(); i++)
	        {
				if (selected.valueAt(i)) 
				{
					deleteIds.add(adapter.getItem(selected.keyAt(i)).getId_friend());
				}
		    }
	        // The ids are already copied into deleteIds, so finishing the mode, which clears the
	        // adapter's selection, does not affect the request.
	        new DeleteFromGroupTask().execute();
			mode.finish();
			return false;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) 
		{
			HeaderViewListAdapter hlva = (HeaderViewListAdapter) listView.getAdapter();	
			ContactRowAdapter adapter;		
			if (listView.getFooterViewsCount() == 0)
			{
				adapter = (ContactRowAdapter) hlva.getWrappedAdapter();
			}
			else
			{
				adapter = (ContactRowAdapter) hlva.getWrappedAdapter();
			}
			// Clears the marks and resets mMode so that the next long press starts a new mode.
			adapter.removeSelection();
			mMode = null;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
			// load the next page once the last row is visible
			if (view.getLastVisiblePosition() == totalItemCount-1 && isThereMore == true && isLoadingMore == false)
			{
				// With 10 rows shown, reaching position 9 (10 - 1) starts a load; while it runs,
				// the footer raises the total to 11 and isLoadingMore blocks further loads.
				new MoreFollowersByGroupJson().execute();
			}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{		
	}
	
	/**
	 * Reloads the whole list from page 1 and replaces listContacts; it is used at start, on back
	 * after a search and after a successful delete.
	 */
	class FollowersByGroupJson extends AsyncTask<Void, Void, List<User>>
	{   
	    /**
	     * Created in the task's constructor on the UI thread, and non-cancelable so the user waits
	     * for the reload.
	     */
	    private ProgressDialog dialog =  new ProgressDialog(FollowersByGroupActivity.this);
        public FollowersByGroupJson() 
	    {
        	dialog.setMessage(FollowersByGroupActivity.this.getResources().getString(R.string.loading));  
        	dialog.setCancelable(false);
	    }
        
        @Override
        protected List<User> doInBackground(Void... args)
        {
        	// a reload starts again from the first page
        	page = 1;
        	List<User> toReturn = null;
        	String url_users = BooleamUtils.domain + "userFollowersByGroup.php";
	    	// When the connectivity check fails, the task returns null and onPostExecute shows the
	    	// network error dialog.
	    	boolean isconnected = BooleamUtils.isConnected(FollowersByGroupActivity.this, url_users);
	        
	        if (isconnected == true)
	        {
		    	try
		    	{    		    		    		    		    		
		    		// The request key is built from the group id followed by the owner id, and it
		    		// is sent alongside both ids and the page number.
		    		String postData = idGroup + idOwner;
		    		key = BooleamUtils.createKey(postData);
			    	Gson gson = new Gson();
			    	DefaultHttpClient httpclient = new DefaultHttpClient();
			    	URI url = new URI(url_users);
			    	HttpPost httppost = new HttpPost(url);
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			    	nameValuePairs.add(new BasicNameValuePair("id_group",idGroup));
			    	nameValuePairs.add(new BasicNameValuePair("id_owner",idOwner));
			    	nameValuePairs.add(new BasicNameValuePair("key",key));
			    	nameValuePairs.add(new BasicNameValuePair("page",Integer.toString(page))); 
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			    	HttpResponse response = httpclient.execute(httppost);
			    	HttpEntity entity = response.getEntity();
		        	InputStream data = entity.getContent();		        	
		        	Reader r = new InputStreamReader(data);
		        	// Gson reads the body into a Users wrapper, whose getUsers gives the rows; any
		        	// exception here ends as null and so as the error dialog.
		        	Users objs = gson.fromJson(r, Users.class);		        	
					toReturn = objs.getUsers();
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
					toReturn = null;
		    	}
	        }    	 
	        return toReturn;
        }
              
        @Override
        protected void onPreExecute() 
        {
        	dialog.setMessage(FollowersByGroupActivity.this.getResources().getString(R.string.loading));
            dialog.show();
        }
        
        @Override
        protected void onPostExecute(final List<User> result) 
        {
        	if (result != null)
			{
	        	try
	        	{
	        		listContacts = result;  
	        		// a full page means more followers may follow
	        		if (refreshing == false && result.size() == 10) 
	        		{
	        			isThereMore = true;
	        		}	        		
	        		TextView emptyText = (TextView) view.findViewById(R.id.emptyFollowersByGroup);
	        		emptyText.setOnClickListener(new OnClickListener() 
	        		{
	        		    @Override
	        		    public void onClick(View v) 
	        		    {	        		        
	        		    }
	        		});
					listView.setEmptyView(emptyText);
		        	myContactRowAdapter = new ContactRowAdapter(FollowersByGroupActivity.this, listContacts, "FollowersByGroupActivity");
		        	//it is important to add footer before setting the adapter
		        	listView.addFooterView(footerView);
		        	listView.setAdapter(myContactRowAdapter);
		        	// hide buffering footer
		        	listView.removeFooterView(footerView);
		        	view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.requestFocus();
					refreshing = false;
	        	}
	        	catch(Exception ex)
	        	{
	        		ex.printStackTrace();
	        	}
			}
        	else 
        	{    	    		
        		// On a null result the dialog's only button ends the activity and the process.
        		AlertDialog.Builder builder = new AlertDialog.Builder(FollowersByGroupActivity.this);
		    	builder.setMessage(FollowersByGroupActivity.this.getString(R.string.networkError));
		    	builder.setNeutralButton(FollowersByGroupActivity.this.getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() 
		    	{	    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) 
		    		{		    		
		    			finish();
		    			System.exit(0);
		    		}
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
        	}
        	// The progress dialog is dismissed after either outcome.
        	if(dialog.isShowing()) 
    	    {
    	    	dialog.dismiss();
    	    }
	    }
    }
	
	/**
	 * Fetches the next page and appends it to listContacts, with the footer row visible while the
	 * request runs.
	 */
	class MoreFollowersByGroupJson extends AsyncTask<Void, Void, List<User>>
	{   
        @Override
        protected List<User> doInBackground(Void... args)
        {
        	// Raised before the request, so after the first page this asks for page 2; a failed
        	// request still leaves page increased.
        	page += 1 ;
    		List<User> toReturn = null;
    		String url_users = BooleamUtils.domain + "userFollowersByGroup.php";
	    	boolean isconnected = BooleamUtils.isConnected(FollowersByGroupActivity.this, url_users);
	        
	        if (isconnected == true)
	        {
		    	try
		    	{
		    		SharedPreferences myPrefs = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
		    		String session = myPrefs.getString("User", " ");
		    		String postData = idGroup + idOwner;
		    		key = BooleamUtils.createKey(postData);
			    	Gson gson = new Gson();
			    	DefaultHttpClient httpclient = new DefaultHttpClient();
			    	URI url = new URI(url_users);
			    	HttpPost httppost = new HttpPost(url);
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			    	nameValuePairs.add(new BasicNameValuePair("id_group",idGroup));
			    	nameValuePairs.add(new BasicNameValuePair("id_owner",idOwner));
			    	nameValuePairs.add(new BasicNameValuePair("key",key));
			    	nameValuePairs.add(new BasicNameValuePair("page",Integer.toString(page)));
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    	HttpResponse response = httpclient.execute(httppost);
			    	HttpEntity entity = response.getEntity();
		        	InputStream data = entity.getContent();		        	
		        	Reader r = new InputStreamReader(data);
		        	Users objs = gson.fromJson(r, Users.class);		        	
					toReturn = objs.getUsers();
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
					toReturn = null;
		    	}
	        }    	 
	        return toReturn;
        }
              
        @Override
        protected void onPreExecute() 
        {
        	// Set before the request starts so that onScroll will not start a second load
        	// meanwhile.
        	isLoadingMore = true;
        	listView.addFooterView(footerView);
        }
        
        @Override
        protected void onPostExecute(final List<User> result) 
        {
        	isLoadingMore = false;
        	if (result != null)
			{
        		// A non-empty page is appended to listContacts and a new adapter is set; the list
        		// then scrolls to one row past the old first visible row, so a first visible row
        		// of 4 puts row 5 at the top.
        		if (result.size() > 0) 
        		{
        			try 
	        		{
	        			ListIterator<User> itr = result.listIterator();
	            		while (itr.hasNext())
	            		{
	            			listContacts.add(itr.next());        			    			
	            		}
	            		int currentPosition = listView.getFirstVisiblePosition();
		        		myContactRowAdapter = new ContactRowAdapter(FollowersByGroupActivity.this, listContacts, "FollowersByGroupActivity");
			        	listView.setAdapter(myContactRowAdapter);
	        		 	listView.setSelectionFromTop(currentPosition+1, 0);
	        		}
	        		catch (Exception e) 
	        		{
	        		}
        		}
        		else 
        		{
        			// An empty page marks the end: paging stops and the AllLoaded toast is shown.
        			isThereMore = false;
        			Toast.makeText(FollowersByGroupActivity.this, getResources().getString(R.string.AllLoaded), Toast.LENGTH_LONG).show();
        		}        		
			}
        	else 
        	{    	    		
        		AlertDialog.Builder builder = new AlertDialog.Builder(FollowersByGroupActivity.this);
		    	builder.setMessage(FollowersByGroupActivity.this.getString(R.string.networkError));
		    	builder.setNeutralButton(FollowersByGroupActivity.this.getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() 
		    	{	    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) 
		    		{		    		
		    			finish();
		    			System.exit(0);
		    		}
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
        	}
        	// The footer added in onPreExecute is removed after every outcome.
        	listView.removeFooterView(footerView);
	    }
    }
	
	/**
	 * Posts the trimmed search text instead of a page number and shows the results in their own
	 * list, so listContacts stays untouched for later restores.
	 */
	class SearchFollowersByGroupJson extends AsyncTask<Void, Void, List<User>>
	{   
		private ProgressDialog dialog =  new ProgressDialog(FollowersByGroupActivity.this);
        public SearchFollowersByGroupJson() 
	    {
        	dialog.setMessage(FollowersByGroupActivity.this.getResources().getString(R.string.loading));  
        	dialog.setCancelable(false);
	    	// Set as soon as the task is created, so back reloads the full list even if the search
	    	// fails.
	    	state = 1;
	    }
        
        @Override
        protected List<User> doInBackground(Void... args)
        {
        	List<User> toReturn = null;
        	String url_users = BooleamUtils.domain + "userFollowersByGroup.php";
	    	boolean isconnected = BooleamUtils.isConnected(FollowersByGroupActivity.this, url_users);
	        
	        if (isconnected == true)
	        {
		    	try
		    	{      		    		    		
		    		String postData = idGroup + idOwner;
		    		key = BooleamUtils.createKey(postData);
			    	Gson gson = new Gson();
			    	DefaultHttpClient httpclient = new DefaultHttpClient();
			    	URI url = new URI(url_users);
			    	HttpPost httppost = new HttpPost(url);
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
			    	nameValuePairs.add(new BasicNameValuePair("id_group",idGroup));
			    	nameValuePairs.add(new BasicNameValuePair("id_owner",idOwner));
			    	nameValuePairs.add(new BasicNameValuePair("key",key));
			    	nameValuePairs.add(new BasicNameValuePair("text",searchEditText.getText().toString().trim()));
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			    	HttpResponse response = httpclient.execute(httppost);
			    	HttpEntity entity = response.getEntity();
		        	InputStream data = entity.getContent();		        	
		        	Reader r = new InputStreamReader(data);
		        	Users objs = gson.fromJson(r, Users.class);		        	
					toReturn = objs.getUsers();
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
					toReturn = null;
		    	}
	        }    	 
	        return toReturn;
        }
              
        @Override
        protected void onPreExecute() 
        {
        	dialog.setMessage(getString(R.string.LoadingResults));
            dialog.show();
        }
        
        @Override
        protected void onPostExecute(List<User> result) 
        {        	
        	
        	// The dialog is dismissed before the result is shown, on both the success and the
        	// error path.
        	if(dialog.isShowing()) 
    	    {
    	    	dialog.dismiss();
    	    }
        	if (result != null)
			{
        		TextView emptyText = (TextView) view.findViewById(R.id.emptyPendings);
    			List<User> listContactSearch = result;
    			
    			// With matches, the keyboard is hidden, the panel closed and focus given back to
    			// the root view, so back now reloads the full list.
    			if (listContactSearch.size() > 0) 
    			{						
					try 
					{
						imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					    
					    filterAnimation.toggleSliding(true);	
					    
					    state = 1;
						isShowing = false;
						view.setFocusable(true);
						view.setFocusableInTouchMode(true);
						view.requestFocus();
					}
					catch (Exception ex) 
					{
						
					}								
				}	// if empty we should inform the user
	        	else 
	        	{
	        		// With no matches, focus stays in the field and the empty view shows the
	        		// NoResultsForWord string and the query, so "abc" gives that string followed
	        		// by ": abc".
	        		listContactSearch.clear();
	        		searchEditText.requestFocus();
	        		emptyText.setText(getResources().getString(R.string.NoResultsForWord) + ": " + searchEditText.getText().toString().trim());
	        	} 
				listView.setEmptyView(emptyText);
				myContactRowAdapter = new ContactRowAdapter(FollowersByGroupActivity.this, listContactSearch, "FollowersByGroupActivity");
				listView.addFooterView(footerView);
				listView.setAdapter(myContactRowAdapter);
				listView.removeFooterView(footerView);
				// no next page of the full list under the search results
				isThereMore = false;
			}
        	else 
        	{    	    		
        		AlertDialog.Builder builder = new AlertDialog.Builder(FollowersByGroupActivity.this);
		    	builder.setMessage(FollowersByGroupActivity.this.getString(R.string.networkError));
		    	builder.setNeutralButton(FollowersByGroupActivity.this.getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() 
		    	{	    		
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) 
		    		{		    		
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
	 * Removes every id in deleteIds from the group and returns the server's result field, or null
	 * on any failure.
	 */
	class DeleteFromGroupTask extends AsyncTask<String, Void, String> {
	    
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	String toReturn = null;
	    	String url_delete_user = BooleamUtils.domain + "deleteFollowersByGroups.php";
	    	boolean isconnected = BooleamUtils.isConnected(FollowersByGroupActivity.this, url_delete_user);
	        
	        if (isconnected == true)
	        {
		    	try
		    	{    		    		    		    		    		
		    		// The key for this request is built from the group id alone.
		    		String postData = idGroup;
		    		key = BooleamUtils.createKey(postData);
			    	DefaultHttpClient httpclient = new DefaultHttpClient();
			    	URI url = new URI(url_delete_user);
			    	HttpPost httppost = new HttpPost(url);
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			    	for(int i=0; i<deleteIds.size(); i++)
			    	{
			    		// One "id_friends[]" pair is sent per id, so ids 5 and 9 produce two pairs
			    		// of the same name.
			    		nameValuePairs.add(new BasicNameValuePair("id_friends[]",deleteIds.get(i)));
			    	}	      		    	
			    	nameValuePairs.add(new BasicNameValuePair("key",key));
			    	nameValuePairs.add(new BasicNameValuePair("id_group",idGroup)); 
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    HttpResponse response = httpclient.execute(httppost);	
				    HttpEntity entity = response.getEntity();
			    	InputStream is = entity.getContent();
			    	BufferedReader reader = null;
		    	    StringBuilder sb = null;
		    	    String line = null;
		    	    String result = "";
		    	    try 
		    	    {
		    	    	// The body is read line by line as ISO-8859-1, and a newline is appended
		    	    	// after each line.
		    	    	reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		    	    	sb = new StringBuilder();
		    	    	while ((line = reader.readLine()) != null) 
		    	    	{
		    	    		sb.append(line + "\n");
		    	    	}   
		    	    	is.close();
		    	     	result = sb.toString();
		    	    } 
		    	    catch (Exception e) 
		    	    {
		    	    	Log.e("Buffer Error", "Error converting result " + e.toString());
		    	    }
		    	    JSONObject jObj = null; 
				    try
				    {  
				    	// When parsing fails, jObj stays null; the next step then throws, and the
				    	// outer catch ends the task with null.
				    	jObj = new JSONObject(result);
				    } 
				    catch (JSONException e) 
				    {
				    	Log.e("JSON Parser", "Error parsing data " + e.toString());
				    }    			
				    try
				    {	    	
				    	// Returns the "result" field; when it is missing, the exception is
				    	// swallowed and null is returned.
				    	return jObj.getString("result");				    	 			
				    } 
				    catch (JSONException e) 
				    {				    	
				    }
		    	}
		    	catch(Exception ex) 
		    	{
	
		    	}
	        }
	        return toReturn;
	        
	    }
	    
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	super.onPostExecute(result);	    	 
            if(result!=null)
            {
            	// "1" means success: a toast is shown and the list reloads from page 1; any other
            	// value only shows the ErrorDeleting toast.
            	if (result.equals("1")) 
        		{
        			Toast.makeText(FollowersByGroupActivity.this, getResources().getString(R.string.FollowersRemovedFromGroup), Toast.LENGTH_LONG).show();
            		new FollowersByGroupJson().execute();
        		}
        		else 
        		{
        			Toast.makeText(FollowersByGroupActivity.this, getResources().getString(R.string.ErrorDeleting), Toast.LENGTH_LONG).show();
        		}
            }
            else 
    	    {
    	    	// Reached on a null result, for example when there is no connection, the request
    	    	// fails or the response cannot be parsed.
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(FollowersByGroupActivity.this);
    	    	builder.setMessage(getString(R.string.networkError)); 
    	    	builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() 
    	    	{	    		
    	    		@Override
    	    		public void onClick(DialogInterface dialog, int which) 
    	    		{		    		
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
