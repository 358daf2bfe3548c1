/*
 * Shows a list of users in one of two row layouts, chosen by the list name passed to the
 * constructor, and lets the user follow, unfollow or unblock them from the row. Rows for the
 * "Following" and "Search" lists get a follow button; other lists get a blocked-contact icon. Each
 * tappable control carries its row position as a tag. followTask and UnBlockTask read that tag on
 * the UI thread to find their User, post a form to the server, parse the JSON reply and update the
 * row and model in onPostExecute. A SparseBooleanArray keyed by position tracks multi-selection
 * and tints the selected rows.
 */
package com.lorravio.booleam.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorravio.booleam.R;
import com.lorravio.booleam.activities.UserProfileActivity;
import com.lorravio.booleam.app.AppController;
import com.lorravio.booleam.models.User;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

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

public class ContactRowAdapter extends BaseAdapter {
    
    /**
     * This is the list passed in, not a copy; deleteItem and followTask change it in place.
     */
    private List<User> elements;
    ImageLoader imageLoader = null;
    private Context mContext;
    /**
     * Only selected positions are stored, because deselected ones are deleted, so size() is the
     * selected count.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Set by each task in doInBackground from createKey on the stored user name, then sent as the
     * "key" form field.
     */
    private String key;
    /**
     * Compared with "Following" and "Search" to choose the layout, and in followTask to decide
     * whether a success removes the row.
     */
    private String list;
    public ContactRowAdapter(Context context, List<User> elements, String list) {
        this.mContext = context;
        this.elements = elements;
        this.list = list;
        mSelectedItemsIds = new SparseBooleanArray();
    }
    
    /**
     * For example, if position 3 is unselected, get returns false and selectView(3, true) stores
     * it; the next call deletes it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }
    
    /**
     * Swaps in a new array instead of clearing, so an array returned earlier by getSelectedIds
     * keeps its old entries.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }
    
    public void deleteItem(int position) {
        elements.remove(position);
        notifyDataSetChanged();
    }
    
    /**
     * Returns the live array, so later toggles are visible to the caller until removeSelection
     * swaps it.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
    /**
     * One holder class serves both layouts; when a row is created only that layout's control is
     * set, and the other stays null.
     */
    public class ViewHolder {
    	public NetworkImageView profilePic;
    	public TextView contactUserName;
    	public TextView contactName;
    	public Button unfollow;
    	public ImageView blockedImage;
    	public int position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	
    	final User u = elements.get(position);
    	ViewHolder holder = null;
		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();
        // Any other list name takes the blocked-contact layout. list has no setter, so recycled
        // rows always come from the layout this branch expects.
        if(!list.equals("Following") && !list.equals("Search")) {
        	if (convertView == null) {
	    		LayoutInflater mInflater = (LayoutInflater) mContext
		                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		        convertView = mInflater.inflate(R.layout.contact_row, null);
		        holder = new ViewHolder();
		        holder.position = position;
		    	holder.blockedImage = (ImageView) convertView.findViewById(R.id.blockedContact);
		    	convertView.setTag(holder);
		    }
	    	else {
		    	holder = (ViewHolder) convertView.getTag();
	    	}
	    	// The tag is the current position, which UnBlockTask's constructor reads. It is
	    	// rewritten on each bind, so a recycled icon points at its new row.
	    	holder.blockedImage.setTag(position);
	    	holder.blockedImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UnBlockTask ut = new UnBlockTask((ImageView)v);
					ut.execute();				
				}
			});
	    	// INVISIBLE keeps the icon's space, so the row layout does not shift between blocked
	    	// and unblocked users.
	    	if(u.isBlock()) {
	    		holder.blockedImage.setVisibility(View.VISIBLE);
	    	} else {
	    		holder.blockedImage.setVisibility(View.INVISIBLE);
	    	}
        }
    	else {
    		if (convertView == null) {
	    		LayoutInflater mInflater = (LayoutInflater) mContext
		                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		        convertView = mInflater.inflate(R.layout.following_row, null);
		        holder = new ViewHolder();
		        holder.position = position;
		    	holder.unfollow = (Button) convertView.findViewById(R.id.buttonContactFollow);
		    	convertView.setTag(holder);
		    }
	    	else {
		    	holder = (ViewHolder) convertView.getTag();
	    	}
			holder.unfollow.setVisibility(View.VISIBLE);
			// As with the blocked icon, followTask's constructor reads this position tag to find
			// the User.
			holder.unfollow.setTag(position);
			holder.unfollow.setText(
					mContext.getResources().getString(R.string.FollowingWithCheck)
					);
	        // A null id_friend means the user is not followed. followTask compares the button text
	        // set here with FollowingWithCheck to choose follow or unfollow, so the two texts must
	        // stay different.
	        if (u.getId_friend() == null){
	        	holder.unfollow.setBackgroundResource(R.drawable.blue_border_button);
	        	holder.unfollow.setText(mContext.getResources().getString(R.string.Follow) + " + ");
	        	holder.unfollow.setTextColor(mContext.getResources().getColor(R.color.blue));
	        }	
	        else {
	        	holder.unfollow.setText(
						mContext.getResources().getString(R.string.FollowingWithCheck)
						);
	        	holder.unfollow.setTextColor(mContext.getResources().getColor(R.color.white));
	        	holder.unfollow.setBackgroundColor(mContext.getResources().getColor(R.color.blue));	
	        }
	        
			holder.unfollow.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// A final copy, so the dialog listener, which runs later, can pass the same
		        	// button to followTask.
		        	final View view = v;
		        	AlertDialog.Builder adb=new AlertDialog.Builder(mContext);
		        	adb.setTitle(mContext.getResources().getString(R.string.Unfollow));
		        	adb.setMessage(mContext.getResources().getString(R.string.AreYouSure));
		        	adb.setNegativeButton(mContext.getResources().getString(R.string.Cancel), null);
		        	adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() { 
		        	public void onClick(DialogInterface dialog, int which) {
		        		followTask ft = new followTask((Button) view);
						ft.execute();
		        	} });  
		        	// Unfollowing asks for confirmation, following does not
		        	if(u.getId_friend() != null)
		        		adb.show();
		        	else {
		        		followTask ft = new followTask((Button) v);
						ft.execute();
		        	}  
		        }
		     });
		
        	
    	}
    		// Both layout branches reach this point, so both layouts must contain these ids.
    		holder.contactUserName = (TextView) convertView.findViewById(R.id.textFollowingMemberUsername);
        	holder.contactName =  (TextView) convertView.findViewById(R.id.textFollowingMemberName);
        	// Name, username and picture each open UserProfileActivity with the row's username
        	// under "contact".
        	holder.contactName.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
				 Bundle b = new Bundle();
				 b.putString("contact", u.getUser());
				 Intent i = new Intent(mContext, UserProfileActivity.class);
				 i.putExtras(b);
				 mContext.startActivity(i);
				 }
				});
        	
        	holder.contactUserName.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
				 Bundle b = new Bundle();
				 b.putString("contact", u.getUser());
				 Intent i = new Intent(mContext, UserProfileActivity.class);
				 i.putExtras(b);
				 mContext.startActivity(i);
				 }
				});
        	
			holder.contactUserName.setText(u.getUser());
			holder.contactName.setText(u.getName());
			// The picture URL is BooleamUtils.imagesDomain followed by the user's image path.
			holder.profilePic = (NetworkImageView) convertView.findViewById(R.id.profile_pic);
			if(holder.profilePic != null)
				holder.profilePic.setImageUrl(BooleamUtils.imagesDomain+u.getImage(), imageLoader);
			// The tint is set on every bind because recycled rows keep their last background:
			// selected positions get the fixed colour, others white.
			convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
                    : Color.WHITE);
			holder.profilePic.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
				 Bundle b = new Bundle();
				 b.putString("contact", u.getUser());
				 Intent i = new Intent(mContext, UserProfileActivity.class);
				 i.putExtras(b);
				 mContext.startActivity(i);
				 }
				});
				
        return convertView;
    }

    @Override
    public int getCount() {

        return (elements == null) ? 0 : elements.size();
    }
    
    @Override
    public User getItem(int position) {

        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
    /**
     * Runs one follow or unfollow request for the row whose button was tapped. follow records
     * which request was sent, so onPostExecute redraws the button the right way; newIdFriend holds
     * the id the server returns on a follow.
     */
    class followTask extends AsyncTask<Void,Void,String> {
    	boolean follow = false;
    	private Button unfollowAux;
    	private int posAux;
    	private User userAux;
    	private String newIdFriend;
    	public followTask(Button v) {
    		unfollowAux = v;
    		// The user is captured when the task is built, on the UI thread, so rebinding the
    		// button or removing other rows while the request runs doesn't change the target.
    		posAux = (Integer) v.getTag();
    		userAux = elements.get(posAux);
    	}
		@Override
		protected String doInBackground(Void... params) {
	        JSONObject jObj = null;
	        String json = "";
        	String result = null;		
        	try
        	{        		
        		// The user name comes from "CommonPrefs" under "User", defaulting to a single
        		// space, and is used both for the key and as the "user" field.
        		SharedPreferences preferencias = mContext.getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE);
        		String user = preferencias.getString("User"," ");
        		key = BooleamUtils.createKey(user);
        		  	  
        		String url = BooleamUtils.domain+"unfollowContact.php";
        		// For example, a button showing "Follow + " differs from FollowingWithCheck, so
        		// follow becomes true and followContact.php is used; a followed user's button
        		// keeps the unfollow URL.
        		if(!unfollowAux.getText().equals(mContext.getResources().getString(R.string.FollowingWithCheck))){
        			follow = true;
        			url = BooleamUtils.domain+"followContact.php";
        		}
        		DefaultHttpClient httpClient=new DefaultHttpClient();
                URI uri=null;
				// The request is sent only when isConnected reports true; otherwise result stays
				// null.
				if (BooleamUtils.isConnected(mContext, url)) {
	        		try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
	                HttpPost method=new HttpPost(uri);
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	    	        // id_friend is sent only when the user already has one, which in getView is
	    	        // the followed state.
	    	        if(userAux.getId_friend() != null) {
	    	        	nameValuePairs.add(new BasicNameValuePair("id_friend",userAux.getId_friend()));
	    	        	Log.i("Envio id Friend", userAux.getId_friend());
	    	        }
	    	        nameValuePairs.add(new BasicNameValuePair("key", key));
    	        	nameValuePairs.add(new BasicNameValuePair("user_friend", userAux.getUser()));
	    	        nameValuePairs.add(new BasicNameValuePair("user", user));
	    	        Log.i("Envio user", userAux.getUser());
	    	        method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
	                HttpResponse httpResponse=httpClient.execute(method);
	                HttpEntity httpEntity=httpResponse.getEntity();

	    	        try {	
	    	        	
	    	        	InputStream is = httpEntity.getContent();
	    		    	BufferedReader reader;
	    		    	try{	    		    			    	
	    		    	    // The reply is decoded as ISO-8859-1 and its lines are joined with
	    		    	    // "\n". If the read fails, json stays empty, parsing fails and null is
	    		    	    // returned.
	    		    	    reader = new BufferedReader(
	    		    		        new InputStreamReader(is, "iso-8859-1"), 8);
	    		            StringBuilder sb = new StringBuilder();
	    		            String line = null;
	    		            while((line = reader.readLine()) != null){	    		                
	    		                sb.append(line + "\n");
	    		            }
	    		            is.close();
	    		            json = sb.toString();	
	    		        Log.i("El json es", json);
	    		    	}catch(Exception e) {
	    		    		Log.e("Buffer Error", "Error converting result " + 
	    		    				e.toString());
	    		    	}
	    		    	try {
	    	                jObj = new JSONObject(json);
	    	            } catch (JSONException e) {
	    	                Log.e("JSON Parser", "Error parsing data " + e.toString());
	    	                return null;
	    	            }
	    	        	// id_friend is read only from a follow reply. If either field is missing,
	    	        	// the outer catch leaves result null.
	    	        	if(follow)
	    	        		newIdFriend = jObj.getString("id_friend");
		    	        result = jObj.getString("result");		    	        				    			
	    	        	}catch (JSONException e) {
	    	            e.printStackTrace();
	    	        }	        	
	        	}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stays null when offline, on an I/O error, an unreadable reply, or when result is
			// absent. onPostExecute shows the network dialog for null.
			return result;
		}
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result!=null) {
            	if(result.equals("1")) {
            		// In the following list, a success removes the row whichever direction was
            		// sent.
            		if(list.equals("Following")) {
            			// Found by its user, as rows removed meanwhile may have moved it.
            			elements.remove(userAux);
            			notifyDataSetChanged();
            		}
            		else if(follow){
	            		unfollowAux.setBackgroundColor(mContext.getResources().getColor(R.color.blue));
	            		unfollowAux.setText(
	    						mContext.getResources().getString(R.string.FollowingWithCheck)
	    						);
	            		unfollowAux.setTextColor(mContext.getResources().getColor(R.color.white));
	            		userAux.setId_friend(newIdFriend);
            		}
            		else {
            			// On a successful unfollow, the button returns to Follow and the id is
            			// cleared, so getView and the next tap treat the user as unfollowed.
            			unfollowAux.setBackgroundResource(R.drawable.blue_border_button);
            			unfollowAux.setText(mContext.getResources().getString(R.string.Follow) + " + ");
            			unfollowAux.setTextColor(mContext.getResources().getColor(R.color.blue));
	            		userAux.setId_friend(null);
					}
            	}
            	else
            	Toast.makeText(mContext,
						mContext.getResources().getString(R.string.ErrorRetrieving), Toast.LENGTH_LONG).show();
				
				}
            else {
            	// A null result means no usable reply. The Accept button casts mContext to
            	// Activity, finishes it and ends the process.
            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	        builder.setMessage(mContext.getResources().getString(R.string.networkError));
    	        builder.setNeutralButton(mContext.getResources().getString(R.string.Accept),
    	          new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                    ((Activity) mContext).finish();
    	                    System.exit(0);
    	                }
    	            });
    	        AlertDialog alert = builder.create();
    	        alert.show();
    	    }
		}
        
    }
    /**
     * Posts an unblock for the row whose icon was tapped. On result "1" it hides the icon and
     * calls setBlock("0") on that User.
     */
    class UnBlockTask extends AsyncTask<String,Void,String> {
    	private ImageView imageAux;
    	private int posAux;
    	public UnBlockTask(ImageView imageView) {
    		imageAux = imageView;
    		// The position is read on the UI thread and used again by index in doInBackground and
    		// onPostExecute, so it must still point at the same user then.
    		posAux = (Integer) imageAux.getTag();
    	}
		@Override
		protected String doInBackground(String... params) {
	        JSONObject jObj = null;
	        String json = "";
        	String result = null;		
        	try
        	{        		
        		SharedPreferences preferencias = mContext.getSharedPreferences("CommonPrefs",Context.MODE_PRIVATE);
        		String user = preferencias.getString("User"," ");
        		key = BooleamUtils.createKey(user);
        		  	  
        		String url = BooleamUtils.domain+"unblockFollowers.php";
        		DefaultHttpClient httpClient=new DefaultHttpClient();
                URI uri=null;
				if (BooleamUtils.isConnected(mContext, url)) {
	        		try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
	                HttpPost method=new HttpPost(uri);
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	    	        nameValuePairs.add(new BasicNameValuePair("key", key));
	    	        nameValuePairs.add(new BasicNameValuePair("user", user));
	    	        // The blocked user's id_friend identifies which block the server removes.
	    	        nameValuePairs.add(new BasicNameValuePair("id_friend",elements.get(posAux).getId_friend()));

	    	        method.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
	                HttpResponse httpResponse=httpClient.execute(method);
	                HttpEntity httpEntity=httpResponse.getEntity();

	    	        InputStream is = httpEntity.getContent();
	    		    BufferedReader reader;
	    		    try{	    		    			    	
	    		        reader = new BufferedReader(
	    		    	        new InputStreamReader(is, "iso-8859-1"), 8);
	    		        StringBuilder sb = new StringBuilder();
	    		        String line = null;
	    		        while((line = reader.readLine()) != null){	    		                
	    		            sb.append(line + "\n");
	    		        }
	    		        is.close();
	    		        json = sb.toString();	
	    		    
	    		    }catch(Exception e) {
	    		    	Log.e("Buffer Error", "Error converting result " + 
	    		    			e.toString());
	    		    	// As in followTask, read and parse failures return null here and lead to
	    		    	// the network dialog.
	    		    	return null;
	    		    }
	    		    try {
	    	            jObj = new JSONObject(json);
	    	        } catch (JSONException e) {
	    	            Log.e("JSON Parser", "Error parsing data " + e.toString());
	    	            return null;
	    	        }
		    	    // A reply without "result" leaves null, which leads to the network dialog.
		    	    try {
						result = jObj.getString("result");
					} catch (JSONException e) {
					}	
	        	}
			} catch (Exception e) {
				// Any other exception in the request, including a failed list lookup, also returns
				// null.
				result = null;
			}
			return result;
		}
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result!=null) {
            	if(result.equals("1")) {
            		// Hides the icon and updates the model that getView's isBlock check reads on
            		// later binds.
            		imageAux.setVisibility(View.INVISIBLE);
            		elements.get(posAux).setBlock("0");
            	}
            	else
            	Toast.makeText(mContext,
						mContext.getResources().getString(R.string.Error), Toast.LENGTH_LONG).show();
				
				}
            else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	        builder.setMessage(mContext.getResources().getString(R.string.networkError));
    	        builder.setNeutralButton(mContext.getResources().getString(R.string.Accept),
    	          new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                    ((Activity) mContext).finish();
    	                    System.exit(0);
    	                }
    	            });
    	        AlertDialog alert = builder.create();
    	        alert.show();
    	    }
		}
        
    }
}
