/*
 * Lists the groups of the user stored under "User" in the "CommonPrefs" preferences, fetched from
 * the server one page at a time. When a group is tapped, it posts the follower ids from the
 * launching intent's "ids_to_add" extra to that group. onCreate starts GroupsJson, which loads
 * page 1 along with the owner and user ids, builds the adapter and, when the page is full, adds a
 * load-more footer that runs MoreGroupsJson to append the next page. A row click runs
 * AddToGroupTask, which reads a "result" field back and returns to FollowersActivity. The tasks
 * share the page, key, id_group, addIds and listGroups fields, so page 1 must load before more
 * pages or clicks can use them.
 */
package com.lorravio.booleam.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.lorravio.booleam.Groups;
import com.lorravio.booleam.R;
import com.lorravio.booleam.adapters.GroupRowAdapter;
import com.lorravio.booleam.models.Group;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupActivity extends SherlockListActivity {
	
	/**
	 * Rows shown in the list. The first page sets it, each later page is appended to it in place,
	 * and it is then handed to a fresh adapter.
	 */
	private List<Group> listGroups;
	private GroupRowAdapter myGroupAdapter;
	private ListView listView;
	/**
	 * Shown only while MoreGroupsJson runs: its onPreExecute creates it and its onPostExecute
	 * dismisses it.
	 */
	private ProgressDialog pDialog;
	private Locale myLocale;
	private Button btnLoadMore;
	
	/**
	 * Set in onListItemClick and read by AddToGroupTask on its worker thread, both to build the
	 * key and to send as the id_group field.
	 */
	private int id_group;
	/**
	 * Both ids are read from the first page's JSON only and are passed to every adapter built
	 * here.
	 */
	private String id_owner;
	private String id_user;
	
	/**
	 * Each task overwrites this before its request: from the user name when listing groups, and
	 * from the group id when adding followers.
	 */
	private String key = null;
	/**
	 * Page number last requested. GroupsJson sends 1, and MoreGroupsJson increments it before each
	 * request.
	 */
	private int page = 1;
	/**
	 * Replaced on every row click by the "ids_to_add" list from the launching intent's extras.
	 */
	ArrayList<String> addIds = new ArrayList<String>();
	
	
	@Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so that the layout and its strings are inflated under the
		// saved locale.
		setLang();
		setContentView(R.layout.fragment_tab_groups);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#027cdb")));
        
		listView = (ListView)findViewById(android.R.id.list);
  		// The first page is fetched off the main thread, and the adapter is attached only when
  		// that fetch returns.
  		new GroupsJson().execute();
	}
	
	@Override
	protected void onStart()
	{
		
	   super.onStart();
	   // Pairs with activityStop in onStop so analytics records this screen's visible span.
	   EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		GroupRowAdapter adapter;
		// Once the load-more footer is added, ListView wraps the adapter in a
		// HeaderViewListAdapter, so the GroupRowAdapter must be unwrapped before getItem. With no
		// header, position maps straight onto the adapter's rows.
		if (l.getFooterViewsCount() == 0){
			adapter = (GroupRowAdapter) l.getAdapter();
		}else{
			HeaderViewListAdapter hlva = (HeaderViewListAdapter) l.getAdapter();
			adapter = (GroupRowAdapter) hlva.getWrappedAdapter();
		}

		id_group = adapter.getItem(position).getId_group();

		// The ids are read at click time, so every tap sends the extras the activity was started
		// with.
		addIds = this.getIntent().getExtras().getStringArrayList("ids_to_add");

		new AddToGroupTask().execute();	
	}
	
	@Override
	public void onBackPressed(){
		// Back always starts a new FollowersActivity and finishes this one, rather than returning
		// to whatever screen came before.
		Intent i =new Intent(SelectGroupActivity.this, FollowersActivity.class);                    
		startActivity(i);
		this.finish();
	}
	
	class GroupsJson extends AsyncTask<Void, Void , List<Group>>{
		JSONObject jObj = null;

		private String json;
		@Override
		protected List<Group> doInBackground(Void... args) {
			String url = BooleamUtils.domain + "userGroups.php";
			List<Group> objs = null;
			// If isConnected reports false, objs stays null and onPostExecute shows the network
			// error dialog.
			if(BooleamUtils.isConnected(SelectGroupActivity.this, url)){
				try {
					SharedPreferences preferencias=SelectGroupActivity.this.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					// When "User" is missing, a single space is sent as the user name and is also
					// used to build the key.
					String user = preferencias.getString("User", " ");
					key = BooleamUtils.createKey(user);
					Gson gson = new Gson();

					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
			
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));

					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();
			
					try {
						// The body is decoded as UTF-8, as later pages are, and read line by line,
						// with each line ending in "\n".
						BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						json = sb.toString();
						data.close();
					} catch (Exception e) {
						Log.e("JSON Parser", "Error parsing data "+json);
						e.printStackTrace();
					}
					// The same text is parsed twice: org.json extracts the two ids, and Gson maps
					// the whole body onto Groups for the list. A throw from any of these lands in
					// the outer catch and returns null.
					jObj = new JSONObject(json);
					id_owner = jObj.getString("id_owner");
					id_user = jObj.getString("id_user");
					Groups objs2 = gson.fromJson(json, Groups.class);
					objs = objs2.getGroups();
				}catch (Exception ex) {
					ex.printStackTrace();
					objs = null;
				}
			}
			return objs;
		}

		@Override
		protected void onPostExecute(List<Group> result) {
			if(result != null){
				try{
					listGroups = result;
					// Exactly ten rows is treated as a full page, so 10 rows adds the footer and 7
					// does not. The footer is added before setAdapter below, which older ListView
					// versions require.
					if(result.size()==10){
						btnLoadMore = new Button(SelectGroupActivity.this);
						btnLoadMore.setText(getResources().getString(R.string.LoadMore));
						listView.addFooterView(btnLoadMore);
						btnLoadMore.setBackgroundColor(Color.WHITE);
						btnLoadMore.setOnClickListener(new View.OnClickListener()  {  
					        @Override  
					        public void onClick(View arg0) {  
					        	new MoreGroupsJson().execute();
					        }  
					    });  
					}
					TextView emptyText = (TextView)findViewById(R.id.emptyGroups);
					emptyText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
 							
						}
					});
					// The emptyGroups text shows in place of the list when the adapter has no
					// rows.
					listView.setEmptyView(emptyText);
					myGroupAdapter = new GroupRowAdapter(SelectGroupActivity.this, listGroups, id_owner, id_user);       		 
					listView.setAdapter(myGroupAdapter);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				// A null result, including no connection, shows a dialog whose only button
				// finishes the activity and ends the process through System.exit.
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectGroupActivity.this);
			    builder.setMessage(getString(R.string.networkError));
			    builder.setNeutralButton(getResources().getString(R.string.Accept),
	        			new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			finish();
	            		System.exit(0);
	        		}
	        	});
	            AlertDialog alert = builder.create();
	            alert.show();
			}
		}  
	}
	
	class MoreGroupsJson extends AsyncTask<Void, Void , List<Group>>{

		@Override
		protected List<Group> doInBackground(Void... args) {
			// page is advanced on the worker thread before the request, so the first tap asks for
			// page 2, the next for page 3, and so on.
			page = page + 1;
			String url = BooleamUtils.domain + "userGroups.php";
			List<Group> objs = null;
			if(BooleamUtils.isConnected(SelectGroupActivity.this, url)){
				try {
					SharedPreferences preferencias=SelectGroupActivity.this.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
					String user = preferencias.getString("User", " ");
					key = BooleamUtils.createKey(user);
					Gson gson = new Gson();

					DefaultHttpClient httpClient = new DefaultHttpClient();
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);
			
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
					nameValuePairs.add(new BasicNameValuePair("user", user));
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();
					// The body is streamed straight into Gson. id_owner and id_user are not read
					// again, so the values from page 1 stay in use.
					Reader r = new InputStreamReader(data);
					Groups objs2 = gson.fromJson(r, Groups.class);
					objs = objs2.getGroups();
				}catch (Exception ex) {
					ex.printStackTrace();
					objs = null;
				}
			}
			return objs;
		}
		
		@Override
	    protected void onPreExecute() {
			pDialog = new ProgressDialog(SelectGroupActivity.this);
        	pDialog.setIndeterminate(true);
            pDialog.setMessage(getResources().getString(R.string.loading));
            // Not cancelable, so the footer cannot be tapped again until this page finishes.
            pDialog.setCancelable(false);
            pDialog.show();
	    }

		@Override
		protected void onPostExecute(List<Group> result) {
			pDialog.dismiss();
			if(result != null){
				// An empty page means there is nothing more to load. A toast says so, the list is
				// left as it is, and the footer stays.
				if(result.size()>0){
					try{
						
						for (ListIterator<Group> it = result.listIterator(); it.hasNext();) {
							listGroups.add(it.next());
						}
						// Setting a new adapter resets the scroll position, so the first visible
						// position is saved and restored one row lower. For example, with row 4 on
						// top before the load, row 5 is placed at the top afterwards.
						int currentPosition = listView.getFirstVisiblePosition();
						myGroupAdapter = new GroupRowAdapter(SelectGroupActivity.this, listGroups, id_owner, id_user);       		 
						listView.setAdapter(myGroupAdapter);
						listView.setSelectionFromTop(currentPosition + 1, 0);	
					}catch(Exception e){
					
					}
				}else{
					Toast.makeText(SelectGroupActivity.this, getResources().getString(R.string.AllLoaded),
	        				Toast.LENGTH_LONG).show();
				}
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(SelectGroupActivity.this);
			    builder.setMessage(getString(R.string.networkError));
			    builder.setNeutralButton(getResources().getString(R.string.Accept),
	        			new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			finish();
	            		System.exit(0);
	        		}
	        	});
	            AlertDialog alert = builder.create();
	            alert.show();
			}
		}
	}
	
	class AddToGroupTask extends AsyncTask<String, Void , String>{  

		@Override
		protected String doInBackground(String... args) {
			String url = BooleamUtils.domain + "addFollowersByGroups.php";
			String validar = null;
			if(BooleamUtils.isConnected(SelectGroupActivity.this, url)){
				try {
					JSONObject jObj = null;
					String json = "";
					DefaultHttpClient httpClient = new DefaultHttpClient();
					// This request's key comes from the group id as text, for example
					// createKey("12") for group 12, not from the user name.
					key = BooleamUtils.createKey(Integer.toString(id_group));
					URI uri = new URI(url);
					HttpPost method = new HttpPost(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					// Each id is sent under the repeated name "id_friends[]" in list order,
					// followed by key and id_group. An empty list sends only those two fields.
					for (int i = 1 ; i <= addIds.size() ; i++ ){
						nameValuePairs.add(new BasicNameValuePair("id_friends[]", addIds.get(i - 1)));
					}			
					
					nameValuePairs.add(new BasicNameValuePair("key", key));
					nameValuePairs.add(new BasicNameValuePair("id_group", Integer.toString(id_group)));
					method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
					HttpResponse response = httpClient.execute(method);
					InputStream data = response.getEntity().getContent();
					
					try {
						// This response is decoded as ISO-8859-1 before being parsed.
						BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						json = sb.toString();
						data.close();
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
						// validar stays null if any step before or here throws, and onPostExecute
						// treats a null the same as a network error.
						validar = jObj.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return validar;
		}
			
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
	        if (result != null) {
	        	// Only the exact string "1" counts as success. Any other value shows the saving
	        	// error and opens FollowersActivity without finishing this activity.
	        	if(result.equals("1"))
	        	{
	        		// On success this activity finishes and a new FollowersActivity is started. A
	        		// new group load is also launched just before finish.
	        		Toast.makeText(SelectGroupActivity.this, getResources().getString(R.string.Added),
	        				Toast.LENGTH_LONG).show();
	        		new GroupsJson().execute();
					finish();
	        		Intent i =new Intent(SelectGroupActivity.this, FollowersActivity.class);	                    
					startActivity(i);
	        	}else{
	        		Toast.makeText(SelectGroupActivity.this, getResources().getString(R.string.ErrorSaving),
	        				Toast.LENGTH_LONG).show();
	        		Intent i =new Intent(SelectGroupActivity.this, FollowersActivity.class);	                    
					startActivity(i);
	        	}
	        }else{
	        	AlertDialog.Builder builder = new AlertDialog.Builder(SelectGroupActivity.this);
			    builder.setMessage(getString(R.string.networkError));
			    builder.setNeutralButton(getResources().getString(R.string.Accept),
	        			new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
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
	 * Applies the locale saved under "locale" in "CommonPrefs" to the process default and to the
	 * base context's resources. An empty or missing value leaves the current locale unchanged.
	 */
	public void setLang(){
		SharedPreferences settings=getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
		String idioma = settings.getString("locale", "");
		if(!idioma.equalsIgnoreCase("")){
		      myLocale = new Locale(idioma);
		      Locale.setDefault(myLocale);
		      Configuration config = new Configuration();
		      config.locale = myLocale;
		      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
}
