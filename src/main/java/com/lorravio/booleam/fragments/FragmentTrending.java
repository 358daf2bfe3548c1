/*
 * Shows a paged list of trending polls in a tab, with a search panel that slides in over it, a
 * filter screen, sharing and commenting. Each load is an AsyncTask that posts form fields to a
 * server script, parses the reply into Poll objects and, on the UI thread, sets a new
 * PollRowAdapter on the ListView. The fields sent are the user, a key from BooleamUtils.createKey,
 * clientDate, language, page, and an optional country and category. MostPopularsJson loads page 1
 * into listPolls, MorePollsJson appends later pages when the list is scrolled to its end, and
 * SearchMostPopularsJson shows its matches without touching listPolls. The fields page,
 * isThereMore, isLoadingMore, refreshing and isShowing, and the static state, link these tasks to
 * the key, menu and scroll handlers. A null result from any task opens a network error dialog
 * whose button finishes the activity and ends the process.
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
import com.lorravio.booleam.activities.FilterTrendingActivity;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrending extends SherlockFragment implements AbsListView.OnScrollListener {

	/**
	 * Last key built by createKey for the user. The list tasks overwrite it before each request;
	 * commentTask builds a local key of its own instead.
	 */
	private String key = null;
	/**
	 * Created once with the fragment, so every request formats this same stored instant as
	 * clientDate rather than the moment the request is made.
	 */
	private Calendar c = Calendar.getInstance();
	private Tracker tracker;
	/**
	 * Trending page last requested. Full reloads set it to 1 and MorePollsJson adds one before
	 * each request, so the first scroll to the end asks for page 2.
	 */
	int page=1;

	
	PollRowAdapter myPollAdapter;
	/**
	 * Trending polls set by MostPopularsJson and extended by MorePollsJson. Search results never
	 * go in here, which lets the cancel button show this list again.
	 */
	List<Poll> listPolls;
	ListView listView;
	View footerView;
	EditText searchEditText;
	
	ProgressDialog pDialog;

	/**
	 * Text typed into the comment dialog. commentTask reads it on its background thread, so it
	 * must be set before that task starts.
	 */
	String comment;
	int currentFirstVisibleItem;
	int currentVisibleItemCount;
	int currentScrollState;
	static ImageView actionBarLogo;
	/**
	 * Static, so every instance shares it: 1 while search results are shown, 0 otherwise. The back
	 * key uses it to choose between reloading the trending list and finishing the activity.
	 */
	static int state = 0;
	InputMethodManager imm;
	
	RelativeLayout searchLayout;
	RelativeLayout findLayout;
	FilterAnimation filterAnimation;
	/**
	 * Kept across onCreateView calls, so the layout, list and listeners are built once and then
	 * reused.
	 */
	View view = null;
	private ProgressDialog dialog = null;
	//Change language
	private Locale myLocale;
	//Loading screen when comes for first time
	private FrameLayout mFrameLayout;
    static Animation animation;
    static int start1;
    static int end1;

	/**
	 * True while the search panel is slid open; the search menu item reads it to decide whether to
	 * open or close the panel.
	 */
	boolean isShowing;
	ProgressBar progressBarLoadMore;
	/**
	 * Lets onScroll fetch another page. It is set when a full page of ten polls arrives and
	 * cleared when a page comes back empty or search results are shown.
	 */
	boolean isThereMore = false;
	/**
	 * True from onPreExecute to onPostExecute of MorePollsJson, so repeated scroll callbacks start
	 * at most one page load at a time.
	 */
	boolean isLoadingMore = false;
	RelativeLayout loadMore;
	/**
	 * Set after a comment result arrives so the next MostPopularsJson result does not turn paging
	 * on; that result then clears it again.
	 */
	boolean refreshing = false;
	boolean refreshingScreen = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the layout only on the first call. A reused view is first detached from its old
        // parent, since a view that still has a parent cannot be added to a new container.
        if(view==null){
            // Inflate the layout for this fragment
    		view = inflater.inflate(R.layout.fragment_tab_most_populars, container, false);

    		// The footer is inflated without a parent, so it is given ListView layout params here
    		// to span the list width.
    		footerView = ((LayoutInflater)getSherlockActivity()
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_loading, null);

            footerView.setLayoutParams(new ListView.LayoutParams(
                       ListView.LayoutParams.MATCH_PARENT,
                       ListView.LayoutParams.WRAP_CONTENT));
            
    		listView = (ListView) view.findViewById(R.id.listViewPopulars);
    		mFrameLayout = (FrameLayout) view.findViewById(R.id.mostPopularsFrame);
    		
    		// The fragment itself receives scroll events, which drive the loading of further pages
    		// in onScroll.
    		listView.setOnScrollListener(this);
    		// A long press on a row opens the share and comment menu built in onCreateContextMenu.
    		registerForContextMenu(listView);
        }else if(view.getParent() != null){
           ((ViewGroup)view.getParent()).removeView(view);
        }
		

        //New Action bar
		ActionBar actionBar = ((HomeActivity)getSherlockActivity()).getSupportActionBar();
		// Shows the up arrow and the title, makes the home button clickable, and declares that
		// this fragment adds its own items to the options menu.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setHasOptionsMenu(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		
		searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
		findLayout = (RelativeLayout) view.findViewById(R.id.find_layout_most_populars);
		// initializeAnimations uses searchLayout, findLayout and filterAnimation, so all three are
		// assigned before it runs.
		filterAnimation = new FilterAnimation(getSherlockActivity());
		initializeAnimations();
		
        // The root view takes focus so that its key listener receives the back key.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
            	boolean status = true;
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    switch( keyCode )
                    {
                        case KeyEvent.KEYCODE_BACK:
        					// While search results are shown, back reloads page 1 of the trending
        					// list and leaves search mode; otherwise it finishes the host
        					// activity.
        					if(state==1){
        						page=1;
        						new MostPopularsJson().execute();
        						state=0;
        					}else{
        					   getSherlockActivity().finish();
        					}
                            status = true;
                            break;
                        default:
                            // Other keys return false, so normal key handling still gets them.
                            status = false;
                            break;
                    }
                }
                return status;
            }
                        
        } );
        
        // Fetched here for use in onResume, which runs after onCreateView.
        tracker = EasyTracker.getInstance(getActivity());
        
        return view;    
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Sets the screen name field of the Google Analytics tracker, so the app view sent next is
        // counted for this tab.
        tracker.set("&cd", "Most Populars Tab");
        tracker.send(MapBuilder
          .createAppView().build());
        
    }
    
	//Do this when the view appears
    @Override
    public void setMenuVisibility(final boolean visible) {
    	super.setMenuVisibility(visible);
        // The page is reset whether the tab is being shown or hidden, so the next load always
        // starts at page 1.
        page=1;
    	
    	//Actualiza cada vez que se selecciona el tab
		if(visible){
			new MostPopularsJson().execute();
		}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		

	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The group id R.string.MostPopulars marks these items as this fragment's;
		// onContextItemSelected checks for it.
		menu.add(R.string.MostPopulars, R.drawable.share, 0, getResources().getString(R.string.Share));
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// The position indexes the adapter the list shows, search results included.
		Poll selectedPoll = (Poll) myPollAdapter.getItem(position);
				
		// Comment is offered only for polls whose results id is set; Share is always added.
		if(selectedPoll.getId_results() != null)
		  menu.add(R.string.MostPopulars, R.drawable.comment, 1, getResources().getString(R.string.Comment));
		
	}
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean status = false;
		// Context item selections can reach every fragment of the activity, so only the fragment
		// the user sees handles one. Items of other groups are passed on by returning false.
		if (getUserVisibleHint()) {
			if (item.getGroupId() == R.string.MostPopulars) {
				// The chosen action is identified by its title, compared against the same string
				// resources used to build the menu.
				String choice = (String) item.getTitle();
				
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				Poll selectedPoll = (Poll) myPollAdapter.getItem(info.position);
				
				if(choice.equals(getResources().getString(R.string.Share))){
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// Shares the question followed by the poll URL as plain text through the
					// system chooser.
					sendIntent.putExtra(Intent.EXTRA_TEXT, selectedPoll.getQuestion()+" "+selectedPoll.getUrl());
					startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.Share)+":"));
				}else if(choice.equals(getResources().getString(R.string.Comment))){
					Comment(selectedPoll);
				}
				status = true;
			}
		}
		return status;
	}
	
	/**
	 * Shows a dialog with a text box. OK stores the text in comment and posts it with commentTask
	 * unless it is empty; Cancel clears comment.
	 */
	public void Comment(final Poll poll){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getResources().getString(R.string.Comments));
		alert.setMessage(getResources().getString(R.string.PleaseLeaveAComment));

		// Set an EditText view to get user input 
		final EditText commentText = new EditText(getActivity());
		alert.setView(commentText);

		alert.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  comment = commentText.getText().toString();
		  if(!comment.equals("")){
			  new commentTask().execute(poll);
		  }  
		  }
		});

		alert.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		    comment = "";
		  }
		});

		alert.show();
	}	
	
	/**
	 * Posts comment for one poll to pollComments.php and reports the outcome. doInBackground
	 * returns the result field of the JSON reply, or null when offline or when the reply cannot be
	 * read.
	 */
	class commentTask extends AsyncTask<Poll, Void, String>{
    	
		private ProgressDialog dialog = new ProgressDialog(getActivity());
		
		public commentTask(){
			
		}
		
		protected void onPreExecute() {
			// Shows the posting message before the request starts; onPostExecute dismisses it
			// before reporting the outcome.
			dialog.setMessage(getActivity().getResources().getString(R.string.PostingComment));
	        dialog.show();
		}
		
		@Override
		protected String doInBackground(Poll... poll) {
			
			String url=BooleamUtils.domain+"pollComments.php";
			
            // Without a connection no request is made and null is returned, which onPostExecute
            // turns into the network error dialog.
            boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);
            if(connected){
			
                DefaultHttpClient httpClient = new DefaultHttpClient();
                URI uri = null;
				try {
					uri = new URI(url);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
                
				SharedPreferences preferencias = getActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
            	String user = preferencias.getString("User", "empty");
            	String langAux = preferencias.getString("locale", "");
            	
                // An empty stored locale falls back to English for formatting clientDate.
                if(langAux.equalsIgnoreCase(""))
              	  myLocale = new Locale("en");
                else
              	  myLocale = new Locale(langAux);
                
                //Date from client
            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
            	// clientDate uses the pattern year-month-day hour:minute:second; for example 2
            	// minutes and 5 seconds past 3 pm on 9 March 2014 becomes 2014-03-09 15:02:05.
            	String clientDate = df.format(c.getTime());
                
                HttpPost method = new HttpPost(uri);
                //Obtain the encryption key
				String key = BooleamUtils.createKey(user);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Only the first Poll passed to execute is used.
                nameValuePairs.add(new BasicNameValuePair("id_poll", poll[0].getId_poll()));
        		nameValuePairs.add(new BasicNameValuePair("comment",comment));
        		nameValuePairs.add(new BasicNameValuePair("id_question", poll[0].getId_question()));
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
                nameValuePairs.add(new BasicNameValuePair("key", key));

                //Para que nos traiga los primeros comentarios del poll
                nameValuePairs.add(new BasicNameValuePair("page", "1"));
                
                String json = "";
                JSONObject jObj = null;
          	    InputStream data = null;
    		    
                 try {
					// The fields are form-encoded as UTF-8 in the request body.
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
					HttpResponse result = httpClient.execute(method);

	              	  data = result.getEntity().getContent();
	              	  
	              	  // The reply is read line by line as ISO-8859-1 text, and the lines are
	              	  // joined with newlines before the JSON parse.
	              	  BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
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

						String response1;
						// jObj stays null when parsing failed, and a missing result field also
						// gives null.
						if (jObj == null) {
							response1 = null;
						} else {
							try {
								response1 = jObj.getString("result");
							} catch (JSONException e) {
								Log.e("Error", e.getMessage().toString());
								response1 = null;
							}
						}

						return response1;
            }else{
            	return null;
            }
		}

		@Override
		protected void onPostExecute(String result) {
		
			super.onPostExecute(result);
			// The progress dialog is closed first so the toast or the error dialog is not hidden
			// behind it.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			
			if(result != null){
			
					// A result of 1 means the comment was posted; any other value shows an error
					// toast. Both cases set refreshing.
					if (result.equals("1")) {
						Toast.makeText(getActivity(), getResources().getString(R.string.CommentPosted),
								Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(getActivity(), getResources().getString(R.string.ErrorCommenting),
								Toast.LENGTH_LONG).show();
					
					refreshing = true;
				
			}else{
				
				// A null result means no connection or an unreadable reply. The dialog's only
				// button finishes the activity and ends the process.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   getActivity().finish();
						   System.exit(0);
					   }
					});
			
				AlertDialog alert = builder.create();
	        	alert.show();
			}
		}
    	
    }
	
	/**
	 * Reloads the trending list from page 1.
	 */
	public void RefreshTrending(String idPoll) {
		page=1;
		new MostPopularsJson().execute();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
	
	/**
	 * Waits until searchLayout and findLayout have had their first layout pass, then hands them to
	 * FilterAnimation.
	 */
	private void initializeAnimations() {
        //Filter Layout
        ViewTreeObserver filterObserver = searchLayout.getViewTreeObserver();
        filterObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
                // Removes itself first so this setup runs once and not on every later layout pass.
                searchLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            		DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int deviceWidth = metrics.widthPixels;
                    
                    // Makes the search panel as wide as the screen in pixels.
                    int filterLayoutWidth = deviceWidth;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(filterLayoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

                    //Width of the left behind layout
                    searchLayout.setLayoutParams(params);	
                    
                    // Tapping the panel itself closes it, gives focus back to the root view so its
                    // back handling works again, and hides the keyboard.
                    searchLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							filterAnimation.toggleSliding(true);
							isShowing = false; 

			        		view.setFocusable(true);
			        		view.setFocusableInTouchMode(true);
				        	view.requestFocus();
							
					    	imm = (InputMethodManager)getSherlockActivity().getSystemService(
					    		      Context.INPUT_METHOD_SERVICE);
					    	imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						}
					});
                    
                    filterAnimation.initializeFilterAnimations(searchLayout);
             }
            
          });
        
        //Find layout
        ViewTreeObserver findObserver = findLayout.getViewTreeObserver();
        findObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
                findLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                
                filterAnimation.initializeOtherAnimations(findLayout);
             }
            
          });
          
        
     }
	
    /**
     * Shows the floating notice above the list. Tapping it hides the notice and switches the
     * action bar to navigation item 1.
     */
    public void NewPending(){
       final TextView newPending = (TextView) view.findViewById(R.id.floating_text);
	    	
       newPending.bringToFront();
	    newPending.setVisibility(View.VISIBLE);

	    newPending.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPending.setVisibility(View.INVISIBLE);
				((HomeActivity)getSherlockActivity()).getSupportActionBar().setSelectedNavigationItem(1);
			}
	    });
	}
	 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Item ids reuse the drawable resource ids, and onOptionsItemSelected switches on those
		// ids.
		menu.add(0, R.drawable.filter, 0, "Filter").setIcon(R.drawable.filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.drawable.search, 1, getResources().getString(R.string.search)).setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.drawable.newpoll, 2, getResources().getString(R.string.NewPoll)).setIcon(R.drawable.newpoll).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean status = false;
		// Only the fragment the user sees acts on menu items; the others return false.
		if (getUserVisibleHint()) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.drawable.search:
	        	
	        	// The search item toggles the panel, so a second press closes it and hides the
	        	// keyboard.
	        	if(isShowing){
	        		filterAnimation.toggleSliding(true);
					isShowing = false;

			        view.setFocusable(true);
			        view.setFocusableInTouchMode(true);
			        view.requestFocus();
					
					imm = (InputMethodManager)getSherlockActivity().getSystemService(
				    		      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
					
	        	}else{
	        		
	        		// Opening the panel loads the categories into the search spinner, which
	        		// SearchMostPopularsJson later reads.
	        		new CategoriesJson().execute();
	        		
        			filterAnimation.toggleSliding(false);
					isShowing = true;
					
					searchEditText = (EditText)searchLayout.findViewById(R.id.editTextSearchInput);
					searchEditText.requestFocus();
					
					// Back inside the search box closes the panel and gives focus back to the root
					// view, whose own key listener handles the next back press.
					searchEditText.setOnKeyListener( new View.OnKeyListener()
			        {
			            @Override
			            public boolean onKey( View v, int keyCode, KeyEvent event )
			            {
			            	boolean status = true;
			                if( event.getAction() == KeyEvent.ACTION_DOWN )
			                {

			                    switch( keyCode )
			                    {
			                        case KeyEvent.KEYCODE_BACK:
			        					filterAnimation.toggleSliding(true);
			        					isShowing = false; 
			    		        		view.setFocusable(true);
			    		        		view.setFocusableInTouchMode(true);
			        			        view.requestFocus();			                           
			                            status = true;
			                            break;
			                        default:
			                            status = false;
			                            break;
			                    }
			                }
			                return status;
			            }
			                        
			        } );
					
					ImageView cancelSearch = (ImageView)searchLayout.findViewById(R.id.cancelSearch);
					cancelSearch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel clears the query, closes the panel and shows listPolls again
							// with paging back on, since search results were never stored there.
							searchEditText.setText("");
		
							
							filterAnimation.toggleSliding(true);
							isShowing = false;
							
					        view.setFocusable(true);
					        view.setFocusableInTouchMode(true);
					        view.requestFocus();
							
							myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls,"T", 
									getSherlockActivity().getFragmentManager());
				        	listView.setAdapter(myPollAdapter);
				        	isThereMore = true;
				        	
				        	imm = (InputMethodManager)getSherlockActivity().getSystemService(
				    	    		      Context.INPUT_METHOD_SERVICE);
				        	imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

						}
					});
					
					imm = (InputMethodManager)getActivity().getSystemService(
		    		      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
					
					
					searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			                // Only the keyboard's search action starts a search. Returning false
			                // lets the keyboard go on with its default handling.
			                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			                    new SearchMostPopularsJson().execute();
			                }
			                return false;
			            }
			        });
					
	        	}
				break;

	        case R.drawable.newpoll:
		    	Intent i = new Intent(getSherlockActivity(), NewPollActivity.class);
		    	startActivity(i);
	            break;
	        	
	        case R.drawable.filter:
	        	Intent intent = new Intent(getSherlockActivity(), FilterTrendingActivity.class);
                // Opens the filter screen; a RESULT_OK reply reloads the list in onActivityResult.
                startActivityForResult(intent, 1);
	        	break;
	        	
	        default:
	        	// Any other item, such as the home button enabled in onCreateView, finishes the
	        	// host activity.
	        	getSherlockActivity().finish();
				break;
	        }
	        status = true;
		}
        return status;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	            super.onActivityResult(requestCode, resultCode, data); 

	            // Results other than RESULT_OK leave the list as it is; on success the list
	            // reloads from page 1.
	            if (resultCode == Activity.RESULT_OK) { 
	            	page = 1;
	            	new MostPopularsJson(data.getStringExtra("categoryId"), data.getStringExtra("countryId")).execute();
	            } 

	} 
	
	/**
	 * Searches polls by the text in the search box and the chosen category, and shows the matches
	 * in place of the trending list without changing listPolls.
	 */
	class SearchMostPopularsJson extends AsyncTask<Void, Void, List<Poll>> {
		
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
		
		public SearchMostPopularsJson(){
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			// Search mode is recorded when the task is created, before the request runs, so back
			// reloads the trending list even if the search finds nothing.
			state = 1;
		}
    	
    	@Override
    	protected List<Poll> doInBackground(Void... params) {
    		
            String url = BooleamUtils.domain+"userTop.php";
            
            boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);
        	List<Poll> parsedPolls = null;
        	
    		try {
    		  // Any exception on the way, including a bad URI, is caught below and gives null,
    		  // which shows the network error dialog.
    		  if(connected){
				SharedPreferences preferencias = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				String lang = preferencias.getString("idLang", "");
				String user = preferencias.getString("User", " ");
				String langAux = preferencias.getString("locale", "");
              
				if(langAux.equalsIgnoreCase(""))
            	  myLocale = new Locale("en");
				else
            	  myLocale = new Locale(langAux);
              
				//Date from client
            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
            	String clientDate = df.format(c.getTime());
            
            	//Obtain the encryption key
            	key = BooleamUtils.createKey(user);
            
            	// The selected Category comes from the spinner that CategoriesJson filled.
            	Spinner s = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
        		Category catSelected = (Category) s.getSelectedItem();
            
        		Gson gson = new Gson();
                final DefaultHttpClient httpClient = new DefaultHttpClient();
                URI uri = null;

                uri = new URI(url);

                final HttpPost method = new HttpPost(uri);
                
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    			nameValuePairs.add(new BasicNameValuePair("user", user));
    			
    			// Category 999 is the All categories entry added by CategoriesJson, so no
    			// id_category is sent and all categories are searched.
    			if(catSelected.getId()!=999)
					nameValuePairs.add(new BasicNameValuePair("id_category", Integer.toString(catSelected.getId())));

            	nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
            	nameValuePairs.add(new BasicNameValuePair("key", key));
            	nameValuePairs.add(new BasicNameValuePair("id_language", lang));
            	// The query is trimmed so spaces around the text do not change the search.
            	nameValuePairs.add(new BasicNameValuePair("text", searchEditText.getText().toString().trim()));

            	method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                final HttpResponse result = httpClient.execute(method);
            
                InputStream data = null;
                try {
                	data = result.getEntity().getContent();
                    final Reader r = new InputStreamReader(data);
                    // Gson maps the reply straight from the stream into a Polls object; a parse
                    // failure is caught and leaves parsedPolls null.
                    final Polls pollsObject = gson.fromJson(r, Polls.class);
                    parsedPolls = pollsObject.getPolls();
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                }
            
                return parsedPolls;
          }else{
          	return null;
          }  
    		  
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        
    		return null;
    	}
    	    	
    	protected void onPreExecute() {
    		dialog.setMessage(getSherlockActivity().getResources().getString(R.string.LoadingResults));
            dialog.show();
    	}
    	
    	@Override
    	protected void onPostExecute(List<Poll> result) {

    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    		
    		if(result != null){
        		
    			TextView emptyText = (TextView) view.findViewById(R.id.emptyPopulars);
    			List<Poll> listPollSearch = result;

    	        // Any match hides the keyboard, closes the panel and gives focus back to the root
    	        // view.
    	        if (listPollSearch.size() > 0) {
    	            //Funcion para cerrar teclado
    	        	try{
    	        	imm = (InputMethodManager)getSherlockActivity().getSystemService(
    		    		      Context.INPUT_METHOD_SERVICE);
    	        	imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    	        	
    	        	filterAnimation.toggleSliding(true);
    					   state=1;
    					   isShowing = false;

    				       view.setFocusable(true);
    				       view.setFocusableInTouchMode(true);
    				       view.requestFocus();
    	        	
    	        	}catch(Exception e){
    	        		
    	        	}
    	        
    	        } else {
    	        	// When nothing matches, the list stays empty, the box keeps focus, and the
    	        	// empty view shows the NoResultsForWord text, then " : ", then the trimmed
    	        	// query.
    	        	listPollSearch.clear();
    	        	searchEditText.requestFocus();
    				emptyText.setText(getResources().getString(R.string.NoResultsForWord)+" : "+ searchEditText.getText().toString().trim());
    	        }
    	        
    	        // The empty view appears only when the adapter set below has no rows.
    	        listView.setEmptyView(emptyText);
    	        
    	        myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPollSearch,"T", 
    	        		getSherlockActivity().getFragmentManager());
    	        listView.setAdapter(myPollAdapter);
    	        // Paging stays off while search results are shown, so scrolling to their end
    	        // fetches no trending pages.
    	        isThereMore = false;
    	        
        	}else{
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
    			builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
    			builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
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
	 * Loads the category list from listCategories.php in the stored language and puts it into the
	 * search spinner.
	 */
	class CategoriesJson extends AsyncTask<Void, Void, List<Category>> {
		
		private ProgressDialog dialog = new ProgressDialog(getSherlockActivity());
		
    	@Override
    	protected List<Category> doInBackground(Void... params) {
    		
            String url = BooleamUtils.domain+"listCategories.php";
            
            boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);
        	List<Category> parsedCategories = null;
        	
    		try {
    		  if(connected){
        		
        		Gson gson = new Gson();
                final DefaultHttpClient httpClient = new DefaultHttpClient();
                URI uri = null;

                uri = new URI(url);

                final HttpPost method = new HttpPost(uri);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          	    
          	    SharedPreferences preferencias = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
          	    String lang = preferencias.getString("idLang", "");
          	    // The stored idLang is sent as lang, so category names come back in that language.
          	    nameValuePairs.add(new BasicNameValuePair("lang", lang));
            
            	method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                final HttpResponse result = httpClient.execute(method);
            
                InputStream data = null;
                try {
                	data = result.getEntity().getContent();
                    final Reader r = new InputStreamReader(data);
                    final Categories categoriesObject = gson.fromJson(r, Categories.class);
                    parsedCategories = categoriesObject.getCategories();
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                }
            
                return parsedCategories;
          }else{
          	return null;
          }  
    		  
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        
    		return null;
    	}
    	    	
    	protected void onPreExecute() {
    		dialog.setMessage(getSherlockActivity().getResources().getString(R.string.loading));
            dialog.show();
    	}
    	
    	@Override
    	protected void onPostExecute(List<Category> result) {
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    		
    		if(result!=null){
	    		try{
					Spinner s = (Spinner)searchLayout.findViewById(R.id.spinnerSearchCategory);
		 	        
					// An entry with id 999 and the All categories label is put first, so it is the
					// default selection and searches every category.
					Category cat = new Category(999, getResources().getString(R.string.AllCategories));
					result.add(0, cat);
		           
			        CategoryAdapter adapter = new CategoryAdapter(getSherlockActivity(), android.R.layout.simple_spinner_item, result);
	
			        s.setAdapter(adapter);							        
				  	
			  }catch(Exception e){
				  e.printStackTrace();
			  }
    		}else{
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
				builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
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
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	      // Starts the next page once the last row is visible, while more pages are expected and
	      // none is loading. isLoadingMore is set in onPreExecute on this same thread, so the next
	      // scroll events do not start a second load.
	      if (view.getLastVisiblePosition() == totalItemCount -1 && isThereMore && !isLoadingMore){
	       	  new MorePollsJson().execute();
	      }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Fetches the next trending page and appends it to listPolls while keeping the scroll
	 * position.
	 */
	class MorePollsJson extends AsyncTask<Void, Void, List<Poll>> {
	    	
	    	private String category=null;
	    	private String country=null;
	    	
			@Override
			protected List<Poll> doInBackground(Void... params) {
				
	    		// page is advanced before the request, so it holds the number of the page being
	    		// asked for.
	    		page = page + 1;
				
				
	            String url = BooleamUtils.domain+"userTop.php";
	            
	            boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);
            	List<Poll> parsedPolls = null;
	            
        		try {
        		  if(connected){
        			  
					SharedPreferences preferencias = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
	            	String lang = preferencias.getString("idLang", "");
	            	String user = preferencias.getString("User", " ");
	            	String langAux = preferencias.getString("locale", "");
	            	// Preferences hold the text null for an unset country or category. That text
	            	// becomes a real null here, so the field is left out of the request.
	            	country = preferencias.getString("idCountry", "null");
	            	category = preferencias.getString("idCategory", "null");
	            	
	            	country = country.equals("null") ? null : country;
	            	category = category.equals("null") ? null : category;
	                
	                if(langAux.equalsIgnoreCase(""))
	               	  myLocale = new Locale("en");
	                else
	               	  myLocale = new Locale(langAux);
	                
	                //Date from client
	               	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
	               	String clientDate = df.format(c.getTime());
	                
	               	//Obtain the encryption key
	               	key = BooleamUtils.createKey(user);
	                
	               	Gson gson = new Gson();
	            	final DefaultHttpClient httpClient = new DefaultHttpClient();
	            	URI uri = null;

	            	uri = new URI(url);

	            	final HttpPost method = new HttpPost(uri);
	            	
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                nameValuePairs.add(new BasicNameValuePair("user", user));

                  
	                nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
	            	nameValuePairs.add(new BasicNameValuePair("id_language", lang));
                    nameValuePairs.add(new BasicNameValuePair("key", key));
                    nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));

	               	
	               	if(country != null)
	               	  nameValuePairs.add(new BasicNameValuePair("code_country", country));
	               	
	               	// Category 999 means all categories and is not sent.
	               	if(category!=null && !category.equalsIgnoreCase("999"))
	                  nameValuePairs.add(new BasicNameValuePair("id_category", category));
	                
	               	method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	                final HttpResponse result = httpClient.execute(method);
	            
	                InputStream data = null;
	                try {
	                	data = result.getEntity().getContent();
	                    final Reader r = new InputStreamReader(data);
	                    final Polls pollsObject = gson.fromJson(r, Polls.class);
	                    parsedPolls = pollsObject.getPolls();
	                    
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                } finally {

	                }
	            
	                return parsedPolls;
	          }else{
	          	return null;
	          }  
	    		  
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	        
	    		return null;
			}
	    	
	    	protected void onPreExecute() {
	    		// Marks a load as running and shows the loading footer at the end of the list.
	    		isLoadingMore = true;
		    	
		    	listView.addFooterView(footerView);
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(List<Poll> result) {

	    		// Cleared first, so a later scroll can start a new load whatever the result.
	    		isLoadingMore = false;
	    		
	    		if(result != null){
	    			if(result.size()>0){
			    			
			    		try{	
			    			// New polls are appended to listPolls, so the trending list set by
			    			// MostPopularsJson keeps growing.
			    			ListIterator<Poll> it = result.listIterator();
			           	    while (it.hasNext()) {
			           	    	listPolls.add(it.next());
			           	    }
	    					
	    					// Replacing the adapter moves the list back to the top, so the first
	    					// visible position is saved and restored one row further on; for
	    					// example, row 5 at the top comes back as row 6.
	    					int currentPosition = listView.getFirstVisiblePosition();
	    					
	    					myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls,"T", 
	    							getSherlockActivity().getFragmentManager());
	    					listView.setAdapter(myPollAdapter);
	    					
	    					listView.setSelectionFromTop(currentPosition+1, 0);
	    			
	    		        }catch(Exception e){
	    			        	
	    		        }
	    			}else{
	    				// An empty page ends paging, and a toast says that all polls are loaded.
	    				isThereMore = false;

    					Toast.makeText(getSherlockActivity(),
    							getResources().getString(R.string.AllPollsLoaded),
    							Toast.LENGTH_LONG).show();

	    			}
	    		}else{
	    			
	    			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	    			builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
	    			builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int id) {
	    					   getSherlockActivity().finish();
	    					   System.exit(0);
	    				   }
	    				});
	    			
	    			AlertDialog alert = builder.create();
		        	alert.show();
	    		}
	    		
	    		// The footer is removed in every case, an error included.
	    		listView.removeFooterView(footerView);
	    		
	    	}
	    }
    
    
    //The Trending Json
	class MostPopularsJson extends AsyncTask<Void, Void, List<Poll>> {
    	
    	private String category=null;
    	private String country=null;
    	
    	public MostPopularsJson(){
    		
    	}
    	
    	public MostPopularsJson(String category, String country){
    		this.category = category;
    		this.country = country;
    	}
    	
    	@Override
    	protected List<Poll> doInBackground(Void... params) {

            String url = BooleamUtils.domain+"userTop.php";
            
            boolean connected = BooleamUtils.isConnected(getSherlockActivity(), url);
        	List<Poll> parsedPolls = null;
        	
    		try {
    		  if(connected){
    		   
				SharedPreferences preferencias = getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
				
            	// The stored filter values replace any values given to the constructor. The text
            	// null marks a value that is not set.
            	country = preferencias.getString("idCountry", "null");
            	category = preferencias.getString("idCategory", "null");
            	country = country.equals("null") ? null : country;
            	category = category.equals("null") ? null : category;
            	
            	String user = preferencias.getString("User", " ");
            	String lang = preferencias.getString("idLang", "");
            	
            	String langAux = preferencias.getString("locale", "");
            	
                if(langAux.equalsIgnoreCase(""))
                  myLocale = new Locale("en");
                else
              	  myLocale = new Locale(langAux);
                
                //Date from client
            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",myLocale);
            	String clientDate = df.format(c.getTime());
                
            	//Obtain the encryption key
            	key = BooleamUtils.createKey(user);         
                
            	Gson gson = new Gson();
                final DefaultHttpClient httpClient = new DefaultHttpClient();
                URI uri = null;
                
                uri = new URI(url);

                final HttpPost method = new HttpPost(uri);
                
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user", user));
				nameValuePairs.add(new BasicNameValuePair("key", key));

				nameValuePairs.add(new BasicNameValuePair("id_language", lang));

				nameValuePairs.add(new BasicNameValuePair("clientDate", clientDate));
				nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
                
                if(country != null)
                  nameValuePairs.add(new BasicNameValuePair("code_country", country));
                
               	// Category 999 means all categories and is not sent.
               	if(category!=null && !category.equalsIgnoreCase("999"))
              	  nameValuePairs.add(new BasicNameValuePair("id_category", category));
               
            	Log.i("Category "+category, "Country "+country);
               	
            	method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                final HttpResponse result = httpClient.execute(method);
            
                InputStream data = null;
                try {
                	data = result.getEntity().getContent();
                	// Read as UTF-8, the same as the other loads of the list.
                	BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"), 8);
                	StringBuilder sb = new StringBuilder();
                	String line = null;
                	while ((line = reader.readLine()) != null) {
                	sb.append(line + "\n");
                	}
                	String json = sb.toString();
                	Log.i("El json de trending es", json);
                    // The same text is parsed twice: Gson gives the polls, and JSONObject gives
                    // the country field.
                    final Polls pollsObject = gson.fromJson(json, Polls.class);
                    
                    JSONObject jObj = new JSONObject(json);
                    
                    SharedPreferences.Editor preferenciasE=getSherlockActivity().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).edit();

                    // With no stored country, the country in the reply is saved as idCountry, so
                    // later loads send it as code_country. A missing country field throws before
                    // parsedPolls is set, so the task returns null and the network error dialog
                    // shows.
                    if(country == null){
                    	preferenciasE.putString("idCountry", jObj.getString("country"));
                    	preferenciasE.commit();
                    }
                    
                    parsedPolls = pollsObject.getPolls();
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                }
            
                return parsedPolls;
          }else{
          	return null;
          }  
    		  
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        
    		return null;
    	}
    	    	
    	protected void onPreExecute() {
    		
    	}
    	
    	@Override
    	protected void onPostExecute(List<Poll> result) {

    		// Hides the loading frame shown before the first load, whatever the result.
    		mFrameLayout.setVisibility(View.GONE);
    		if(dialog!=null){
    			if(dialog.isShowing()){
    				dialog.dismiss();
    			}
    		}
	    		
	    	if(result != null){
	    			
	    		TextView emptyText;
	    		
	    	    try{
	    			
	    			// listPolls now refers to the new page alone, so any pages appended earlier
	    			// are dropped.
	    			listPolls = result;
	    	    	 // Paging is turned on only when not refreshing after a comment, when the page
	    	    	 // is full with ten polls and when no footer is shown. A page of fewer than
	    	    	 // ten leaves isThereMore unchanged.
	    	    	 if(refreshing==false){
	    		    	 if(result.size()==10){
	    		    		if(listView.getFooterViewsCount() == 0)
	    		    		   isThereMore = true;
	    		    	 }
	    	    	 }
	    			emptyText = (TextView) view.findViewById(R.id.emptyPopulars);
	    			emptyText.setVisibility(View.VISIBLE);
	    			
	    			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.listMostPopularsProgress);
	    			progressBar.setVisibility(View.GONE);
	    			
	    			emptyText.setVisibility(View.VISIBLE);
	    	        
	    			emptyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
	    			
	    			listView.setEmptyView(emptyText);
	    	        
	    	        myPollAdapter = new PollRowAdapter(getSherlockActivity(), listPolls,"T", 
	    	        		getSherlockActivity().getFragmentManager());
	    			//Lazy load
	    			listView.addFooterView(footerView);
	    	        listView.setAdapter(myPollAdapter);
	    	        listView.removeFooterView(footerView);
	    	        
	    	        // Focus goes back to the root view so its back key handling still works after
	    	        // a reload.
	    	        view.setFocusable(true);
	    	        view.setFocusableInTouchMode(true);
	    	        view.requestFocus();
	    	        
	    	        refreshing = false;	
	    			
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    		
	    	}else{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
    			builder.setMessage(getSherlockActivity().getResources().getString(R.string.networkError));
    			builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() {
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
}
