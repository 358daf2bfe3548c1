/*
 * Shows another user's profile header and their polls, and lets the viewer follow or unfollow that
 * user. onCreate binds the views and asks UserProfileAndPollsAsyncTask for page 1.
 * onUserPollsTaskLoading and onUserPollsTaskCompleted then show progress, fill the header and
 * either build the poll list or append a later page to it. onScroll requests the next page only
 * while isThereMore is set and isLoadingMore is clear. mIdFriend is shared by the button and both
 * follow callbacks and decides whether a click follows or asks to unfollow. onNewIntent marks one
 * listed poll as voted.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Polls;
import com.lorravio.booleam.R;
import com.lorravio.booleam.adapters.PollRowAdapter;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.interfaces.FollowContactTaskCompleted;
import com.lorravio.booleam.interfaces.UnFollowContactTaskCompleted;
import com.lorravio.booleam.interfaces.UserProfileAndPollsTaskCompleted;
import com.lorravio.booleam.models.Poll;
import com.lorravio.booleam.tasks.FollowContactAsyncTask;
import com.lorravio.booleam.tasks.UnFollowContactAsyncTask;
import com.lorravio.booleam.tasks.UserProfileAndPollsAsyncTask;
import com.lorravio.booleam.util.BooleamUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends SherlockActivity implements AbsListView.OnScrollListener, UserProfileAndPollsTaskCompleted, FollowContactTaskCompleted, UnFollowContactTaskCompleted {

	private Activity mActivity;
	private Button mUserProfileButton;
	private TextView mUserProfileName;
	private TextView mUserProfileFollowers;
	private TextView mUserProfileFollowing;
	private TextView mUserProfileUserName;
	private NetworkImageView mUserProfileImage;
	private ListView mUserProfilePolls;
	private View footerView;
	/**
	 * Captured once when the activity is created and never advanced, so every page request sends
	 * the same client timestamp.
	 */
	private Calendar c = Calendar.getInstance(); 
	private String contact;
	/**
	 * Starts at 1 and is raised in onScroll before each further request; the loading callback uses
	 * page == 1 to choose a dialog over the list footer.
	 */
	private int page = 1;
	private String mIdFriend;
	/**
	 * Becomes true only when the first page returns exactly 10 polls, and false once a later page
	 * comes back empty.
	 */
	private boolean isThereMore = false;
	/**
	 * Set while a later page is loading and cleared on completion, so repeated onScroll calls at
	 * the bottom start only one request.
	 */
	private boolean isLoadingMore = false;
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	/**
	 * Holds every poll shown so far; later pages are appended here and the adapter is rebuilt over
	 * it.
	 */
	List<Poll> listPolls;
	private PollRowAdapter myPollAdapter;
	private ProgressDialog dialog;
	private Locale mLocale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		
		mActivity = this;
		mLocale = BooleamUtils.setLang(mActivity);
		
		initUI();
	   
	    // The "contact" extra is passed to the task unchanged as the profile to load.
	    final Bundle extras = getIntent().getExtras();
	    contact = extras.getString("contact");
	    
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",mLocale);
		String clientDate = df.format(c.getTime());
	    
	    new UserProfileAndPollsAsyncTask(mActivity, this, contact, Integer.toString(page), clientDate).execute();
		    
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(mActivity).activityStart(mActivity);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(mActivity).activityStop(mActivity);
	}
	
	public void initUI(){
		    final ActionBar actionBar = getSupportActionBar();
		    actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setDisplayShowTitleEnabled(true);
		    actionBar.setHomeButtonEnabled(true);
	
			mUserProfileImage = (NetworkImageView) findViewById(R.id.imageViewUserProfile);
			
			mUserProfileUserName = (TextView) findViewById(R.id.textUserProfileUserName);
			mUserProfileName = (TextView) findViewById(R.id.textUserProfileName);
			mUserProfileFollowers = (TextView) findViewById(R.id.textViewUserProfileTotalFollowers);
			mUserProfileFollowing = (TextView) findViewById(R.id.textViewUserProfileTotalFollowing);
			mUserProfileButton = (Button) findViewById(R.id.buttonUserProfileButton);
			mUserProfilePolls = (ListView) findViewById(R.id.listViewUserProfilePolls);
			mUserProfilePolls.setOnScrollListener(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the content view with attach=false resolves the layout without
			// adding it; it is attached later as a list footer.
			footerView = inflater.inflate(R.layout.footer_loading, (ViewGroup) findViewById(android.R.id.content), false);
        	// A ListView footer needs AbsListView.LayoutParams, so the inflated params are
        	// replaced by full-width, wrap-height ones.
        	footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onUserPollsTaskLoading() {
		// The first page blocks the screen with a dialog; later pages show the footer spinner
		// under the list instead.
		if(page == 1){
			dialog = new ProgressDialog(mActivity);
			dialog.setTitle(mActivity.getResources().getString(R.string.loading));
			dialog.show();
		}
		else{
			isLoadingMore = true;
			mUserProfilePolls.addFooterView(footerView);
		}

	}

	@Override
	public void onUserPollsTaskCompleted(JSONObject jObj) {
		try {
			isLoadingMore = false;
			// No reply, or one that is not JSON, ends the load as a failed result does.
			Log.i("Json es", String.valueOf(jObj));
			if(jObj != null && jObj.getString("result").equals("1")){
			
				JSONObject jObjUser = jObj.getJSONObject("user");
				final String mUserName = jObjUser.getString("user");
				String mFullName = jObjUser.getString("name");
				String mProfileImageUrl = jObjUser.getString("image");
				String mFollowing = jObjUser.getString("numberOfFollowing");
				String mFollowers = jObjUser.getString("numberOfFollowers");
				// A null or the literal text "null" here means the viewer does not follow this
				// user; any other value is the id later sent to unfollow.
				mIdFriend = jObjUser.getString("id_friend");
				String mIsBlocked = jObjUser.getString("block");
				
				mUserProfileUserName.setText(mUserName);
				mUserProfileName.setText(mFullName);
				mUserProfileFollowing.setText(mFollowing);
				mUserProfileFollowers.setText(mFollowers);
				mUserProfileImage.setImageUrl(BooleamUtils.imagesDomain + mProfileImageUrl, imageLoader);
				// Following is the default label and is overwritten just below when there is no
				// friend id.
				mUserProfileButton.setText(mActivity.getResources().getString(R.string.FollowingWithCheck));
				
				if(mIdFriend == null || mIdFriend.equals("null")){
					mUserProfileButton.setBackgroundResource(R.drawable.blue_border_button);
			    	mUserProfileButton.setText(mActivity.getResources().getString(R.string.Follow) + " + ");
			    	mUserProfileButton.setTextColor(mActivity.getResources().getColor(R.color.blue));
				}
				
				// The click reads mIdFriend at click time, so after a follow or unfollow callback
				// updates it the same button switches behaviour without being rebound.
				mUserProfileButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
						adb.setTitle(mActivity.getResources().getString(R.string.Unfollow));
						adb.setMessage(mActivity.getResources().getString(R.string.AreYouSure));
						adb.setNegativeButton(mActivity.getResources().getString(R.string.Cancel), null);
						adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Remove follower
								String[] params = {mIdFriend};
								new UnFollowContactAsyncTask(mActivity, UserProfileActivity.this).execute(params);
							}
				    	});
							
						// Following happens at once by user name; only unfollowing asks for
						// confirmation first.
						if(mIdFriend == null || mIdFriend.equals("null")){
							String[] params = {mUserName};
							new FollowContactAsyncTask(mActivity, UserProfileActivity.this).execute(params);
						}
			        	else{
			        		adb.show();
			        	}
		        	}
			    });
				
				
				
				
				Gson gson = new Gson();
				// The whole reply is parsed again with Gson to read its poll array into Polls.
				Polls polls = gson.fromJson(jObj.toString(), Polls.class);
				
				if(page <= 1){
					listPolls = polls.getPolls();
					
				    // Ten polls is taken as a full page, so for example 10 enables paging while 7
				    // leaves isThereMore false.
				    if(listPolls.size() == 10 && mUserProfilePolls.getFooterViewsCount() == 0)
				    	isThereMore = true;
				    TextView emptyText = (TextView) findViewById(R.id.emptyListUserProfile);
				   
				    emptyText.setVisibility(View.VISIBLE);
				    ProgressBar pb = (ProgressBar) findViewById(R.id.listUserProfileProgress);
				    pb.setVisibility(View.GONE);		    
				    emptyText.setVisibility(View.VISIBLE);
				    mUserProfilePolls.setEmptyView(emptyText);
				    
				    //Seteo el bloqueo a todos los items.
				    for (int index = 0; index < listPolls.size(); index++) {
				    	// Every poll carries the user's block flag from the header.
				    	listPolls.get(index).setBlock(mIsBlocked);
					}				    
				    
				    myPollAdapter = new PollRowAdapter(mActivity, listPolls, "U", getFragmentManager());
				    
				    // Adding the footer before setAdapter makes the list wrap its adapter for
				    // footers, which older ListView versions need before a footer can be added
				    // later; it is removed again right away.
				    mUserProfilePolls.addFooterView(footerView);
				    mUserProfilePolls.setAdapter(myPollAdapter);
				    mUserProfilePolls.removeFooterView(footerView);
				}else if(polls.getPolls().size() > 0){    		    	
					try{
		    		    	ListIterator<Poll> it = polls.getPolls().listIterator();
		    		    	while(it.hasNext()){
		    		    		// Later pages get the same block flag as the first.
		    		    		Poll poll = it.next();
		    		    		poll.setBlock(mIsBlocked);
		    		    		listPolls.add(poll);
		    		    	}

		    		    	// Rebuilding the adapter resets the scroll, so the first visible row
		    		    	// is saved and restored one row down; e.g. row 7 visible puts row 8 at
		    		    	// the top.
		    		    	int currentPosition = mUserProfilePolls.getFirstVisiblePosition();
		    		    	myPollAdapter = new PollRowAdapter(mActivity, listPolls, "U", getFragmentManager());
		    		    	mUserProfilePolls.setAdapter(myPollAdapter);
		    		    	mUserProfilePolls.setSelectionFromTop(currentPosition+1, 0);
		    		    	
		    	    	}catch(Exception e){} 	    		    	
				}
				else
				{
					isThereMore = false;	
					Toast.makeText(mActivity, getResources().getString(R.string.AllPollsLoaded), Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			
		}
		// Runs on success and failure alike, so the footer spinner never stays after a response.
		mUserProfilePolls.removeFooterView(footerView);
		
		dialog.dismiss();
	}

	@Override
	public void onFollowContactTaskCompleted(JSONObject jObj) {
		try {
			if(jObj != null && jObj.getString("result").equals("1")){
				// Storing the new id makes the next click go to the unfollow confirmation.
				mIdFriend = jObj.getString("id_friend");
				mUserProfileButton.setBackgroundColor(mActivity.getResources().getColor(R.color.blue));
				mUserProfileButton.setText(mActivity.getResources().getString(R.string.FollowingWithCheck));
				mUserProfileButton.setTextColor(mActivity.getResources().getColor(R.color.white));
			}
		} catch (JSONException e) {
			Log.e("Response", jObj.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onUnFollowContactTaskCompleted(JSONObject jObj) {
		try {
			if(jObj != null && jObj.getString("result").equals("1")){
				mUserProfileButton.setBackgroundResource(R.drawable.blue_border_button);
				mUserProfileButton.setText(mActivity.getResources().getString(R.string.Follow) + " + ");
				mUserProfileButton.setTextColor(mActivity.getResources().getColor(R.color.blue));
				// Clearing the id makes the next click follow again.
				mIdFriend = null;
			}
		} catch (JSONException e) {
			Log.e("Response", jObj.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount includes the footer while it is shown; the request fires when the last
		// item is visible, more pages are expected and none is loading.
		if(view.getLastVisiblePosition() == totalItemCount-1 && isThereMore && !isLoadingMore){
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",mLocale);
			String clientDate = df.format(c.getTime());
			// Incremented before the request so the loading callback sees a page above 1 and uses
			// the footer.
			page++;
			new UserProfileAndPollsAsyncTask(mActivity, this, contact, Integer.toString(page), clientDate).execute();
		}
	}
	
	@Override
	public void onNewIntent(Intent i) {
		
		Bundle b = i.getExtras();
		
		// Only the first poll whose id matches the "idPoll" extra is marked answered; the adapter
		// is rebuilt and the list jumps to it.
		if(b!=null){
			String idPoll = b.getString("idPoll");
			Iterator<Poll> it = listPolls.iterator();
			boolean found = false;
			while(it.hasNext() && !found){
				Poll poll = it.next();
				if(poll.getId_poll().equals(idPoll)){
					poll.setId_results("1");
					poll.setVoted("1");
					int pos = listPolls.indexOf(poll);
					listPolls.set(pos, poll);
					
					myPollAdapter = new PollRowAdapter(this, listPolls, "U", getFragmentManager());
					mUserProfilePolls.setAdapter(myPollAdapter);
					mUserProfilePolls.setSelection(pos);
					myPollAdapter.notifyDataSetChanged();
					
					found = true;
				}
			}
			
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action-bar home/up button, acts as back.
        onBackPressed();
        return true;
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
