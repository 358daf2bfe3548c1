/*
 * Registers a new username for someone who arrived with an email, profile picture and name in the
 * intent extras, then continues to the home screen or to a shared poll. sendUser checks the typed
 * name and starts newUserJson, which posts the registration off the UI thread and acts on the
 * server's "result" code. On success the name is saved in the CommonPrefs preferences; if the
 * intent also carried publishId, getPollTask calls getJsonFromServer, which fills the poll fields
 * on this activity before they are bundled for ResultActivity or PollActivity. The fields are the
 * state shared between these steps: userVal must be set before either task runs, and publishId
 * before getPollTask.
 */
package com.lorravio.booleam.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorravio.booleam.R;
import com.lorravio.booleam.util.BooleamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserExistedActivity extends Activity {
	private String email;
	private String profilePic;
	private String name;
	private String password;
	/**
	 * Set from the username in newUserJson and only sent with the registration form.
	 */
	private String key = null;
	private String userVal;
	private Locale myLocale;
	private String idLang;
	/**
	 * The poll lookup's "result" field; getPollTask reads it to choose between opening the poll
	 * and going home.
	 */
	private String serverResult;
	private String pollName;
	/**
	 * answers and idAnswers are read index by index together, so idAnswers needs at least as many
	 * entries as answers.
	 */
	private JSONArray answers;
	private JSONArray idAnswers;
	private String idPoll;
	private String posted;
	private String postedName;
	private String idQuestion;
	private String question;
	private String dateToday;
	private String expired;
	private String expiredText;
	private String voted;
	private String block;
	private String image;
	private String categoryDesc;
	private String reported;
	private String totalVotes;
	private String privateResults;
	private String video;
	/**
	 * Read from this activity's intent only after a successful registration; null means there is
	 * no poll to open.
	 */
	private String publishId;
	
	
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_user_existed);
	        Bundle b = getIntent().getExtras();
	        email = b.getString("email");
	        profilePic = b.getString("profilePic");
	        name = b.getString("name");
	        // Runs after setContentView, so the new locale applies to resources looked up from
	        // here on, such as dialog texts.
	        setLang();
	    }
	 
		/**
		 * Takes a View so it can serve as a click handler. "abc" (length 3) and "    " (blank
		 * after trim) both show the error dialog, while "abcd" starts the registration task.
		 */
		public void sendUser(View view){
			try{
			final EditText userText = (EditText)findViewById(R.id.userExistedText);
			userVal = userText.getText().toString();
			// The length test uses the untrimmed text, so "  ab" passes: its length is 4 and its
			// trimmed form is not empty.
			if(userVal.trim().equals("") || userVal.length() < 4){
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserExistedActivity.this);
				alertDialogBuilder.setTitle(getResources().getString(R.string.Error));
				alertDialogBuilder.setMessage(getResources().getString(R.string.UserAtLeast4))
				.setCancelable(false)
				.setNeutralButton(
						"OK", new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								userText.requestFocus();
							}});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
			}else{
				// userVal is already stored in the field, which is how the background thread gets
				// the username.
				new newUserJson().execute();
			}
			}catch (Exception e) {
			
		}
		}
	 /**
	  * Returns the server's "result" string, or null when there is no connection or any step of
	  * the request or parsing fails.
	  */
	 class newUserJson extends AsyncTask<String, Void, String>{
		 
			private ProgressDialog dialog;
	 
			public newUserJson() {
			    	// Built in the constructor so it is tied to the activity, and shown in
			    	// onPreExecute on the UI thread.
			    	dialog = new ProgressDialog(UserExistedActivity.this);
				
			}
		 
	
	 @Override
	 protected void onPreExecute() {	
	  dialog.setMessage(getString(R.string.RegisterMessage)); 
	  dialog.show();
	 }

	 protected String doInBackground(String... args) {
		 
		 InputStream is = null;
		 String result = null;
		 String url = BooleamUtils.domain + "newUser.php";
		 // Returning null here leads onPostExecute to the network error dialog.
		 if(!BooleamUtils.isConnected(UserExistedActivity.this, url))//Esta funcion verifica si hay conexion a internet
    	{
			 return result;
    	}
		 try{
			 DefaultHttpClient httpClient = new DefaultHttpClient();
	           HttpPost method = null;
	           HttpResponse response = null;
	           URI uri = new URI(url);
	           method = new HttpPost(uri);
	           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	       	   nameValuePairs.add(new BasicNameValuePair("email", email));
	       	   // The password is not typed by the user: it is an 8-character string drawn from the
	       	   // 62 letters and digits by a SecureRandom, and the field keeps the value
	       	   // BooleamUtils.md5 returns for it.
	       	   Random random = new SecureRandom();
	           String stringRandom = BooleamUtils.generateString(random, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 8);
	           password = BooleamUtils.md5(stringRandom);
	           key = BooleamUtils.createKey(userVal);
	       	   nameValuePairs.add(new BasicNameValuePair("password", password));
			   nameValuePairs.add(new BasicNameValuePair("key", key));
			   nameValuePairs.add(new BasicNameValuePair("user", userVal) );
			   nameValuePairs.add(new BasicNameValuePair("name", name));
			   nameValuePairs.add(new BasicNameValuePair("profile_image", profilePic) );
			   method.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			   response = httpClient.execute(method);	
			   HttpEntity entity = response.getEntity();
			   is = entity.getContent();
			  
			   JSONObject jObj = null;
		        String json = "";
		        try {
		            // The reply is decoded as ISO-8859-1 and read line by line, with "\n" appended
		            // after each line.
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            is.close();
		            json = sb.toString();
		           
		        } catch (Exception e) {
		            Log.e("Buffer Error", "Error converting result " + e.toString());
		        }
		        	        		       
		        try {
		            // If reading failed, json is still "" and parsing fails too, leaving jObj
		            // null.
		            jObj = new JSONObject(json);
		        } catch (JSONException e) {
		            Log.e("JSON Parser", "Error parsing data " + json);
		        }
		        
		        try {
		        	Log.i("El json es",json);
		        	// With jObj null this call throws a NullPointerException, which the outer
		        	// catch absorbs, so the method returns null.
		        	result=jObj.getString("result");
		        } catch (JSONException e) {
		        }
			   return result;
			  
			   
 
      
     } catch (Exception e) {
    	 
     }
     return result;
 }
 
 @Override
 protected void onPostExecute(String result) {
	 // "0" means the username is taken, "1" means it was registered, any other code is only
	 // logged, and null is treated as a network error.
	 if (result != null) {
			    if(result.equals("0")){
			    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserExistedActivity.this);
					alertDialogBuilder.setTitle(getResources().getString(R.string.Error));
					alertDialogBuilder.setMessage(getResources().getString(R.string.UserRegistered))
					.setCancelable(false)
					.setNeutralButton(
							"Ok", new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									}});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
						}else if (result.equals("1")) {
							// Stored under "User" in the same CommonPrefs file that setLang reads.
							SharedPreferences preferencias=getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferencias.edit();
							editor.putString("User", userVal);
							editor.commit();

							Bundle extras= getIntent().getExtras();
						   	publishId=extras.getString("publishId");
						   	
						   	if(publishId != null){
						   	// The progress dialog is dismissed at the end of this method, just
						   	// after this task starts; getPollTask shows none of its own.
						   	new getPollTask().execute();
						   	}else{
							   Intent i=new Intent(UserExistedActivity.this,HomeActivity.class);
							   // CLEAR_TOP removes any activities above an existing HomeActivity,
							   // and finish drops this screen as well.
							   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							   startActivity(i);
							   finish();
						   	}
						   	
						   	
						
						} else {
						// The later isShowing check keeps the dismiss at the end of the method
						// from repeating this one.
						if (dialog.isShowing()) {
						dialog.dismiss();}
						Log.i("result", "Error en SQl " + result);
						}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(UserExistedActivity.this);
		    builder.setMessage(getString(R.string.networkError));
		    builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() { 

	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	// After finish, System.exit ends the whole process.
	    	    	finish();
	    			System.exit(0);
	    	           }
	    	                }
	    	        );

		    AlertDialog alert = builder.create();
		    alert.show();
		}
	if (dialog.isShowing()) {
		dialog.dismiss();
	}
 }
 }
	 

	 /**
	  * Loads the poll named by publishId for the new user; the poll data comes back in the
	  * activity's fields, not in the returned string.
	  */
	 class getPollTask extends AsyncTask<Void, Void, String>{
			@Override
			protected String doInBackground(Void... params) {
				 String result=null;
			      String url = BooleamUtils.domain + "pollFromPublishId.php";
			      if(BooleamUtils.isConnected(UserExistedActivity.this, url)){
			        try {
			        	serverResult=getJsonFromServer(url,"poll");  
			          // "1" only marks that the request finished; whether the poll was found is
			          // decided by serverResult.
			          result="1";
			        	         
				       }catch(Exception e){
				    	   // A reply that is not JSON fails as a lost connection does.
				    	   e.printStackTrace();
				       }
			   }else{
				   result=null;
			   }
			   return(result);
			}
			@Override
			protected void onPostExecute(String result) {
			 super.onPostExecute(result);
			 if(result != null){
			    // serverResult holds the "result" field returned by getJsonFromServer, not the
			    // response body, so "1" here is the server's success flag for the poll lookup.
			    if ("1".equals(serverResult)) {
			    	try {
				        int i=0;
	    		
				        // The length of answers sets the size of both arrays; if idAnswers is
				        // shorter, getString throws and the catch below ends the handler without
				        // opening any screen.
				        String[] answersAux=new String[answers.length()];
				        String[] idAnswersAux=new String[idAnswers.length()];
				        while(i<answers.length()){
				        answersAux[i]=answers.getString(i);
				        idAnswersAux[i]=idAnswers.getString(i);
				        
				        i++;
				       }
				    	Bundle b= new Bundle();
		    			b.putStringArray("answers", answersAux); 
		    			b.putStringArray("idAnswers", idAnswersAux);
		    			b.putString("namePoll", pollName);
		    			b.putString("question", question);
		    			b.putString("idQuestion", idQuestion);
		    			b.putString("idPoll", idPoll);
		    			b.putString("posted", posted);
		    			b.putString("postedName", postedName);
		    			b.putString("expired", expired);
		    			// "from" is always "splash" here.
		    			b.putString("from", "splash");
		    			b.putString("expiredText", expiredText);
		    			b.putString("voted", voted);
		    			b.putString("block", block);
		    			b.putString("image", image);
		    			b.putString("categoryDesc", categoryDesc);
		    			b.putString("reported", reported);
		    			b.putString("totalVotes", totalVotes);
		    			b.putString("privateResults", privateResults);
		    			b.putString("video", video);
		    			b.putString("url", "www.pollsite.example/poll/" + publishId);
		    			// Because && binds tighter than ||, this is voted "1" or else block
		    			// non-null and "1"; for example voted "0" and block "1" opens
		    			// ResultActivity. A null voted throws, and the catch below swallows it.
		    			if (voted.equals("1") || block != null && block.equals("1")){//mostrar el resultado
							Intent i1=new Intent(UserExistedActivity.this,ResultActivity.class);
							i1.putExtras(b);
					        startActivity(i1);
					        finish();
			    			}else{
			        		Intent i1=new Intent(UserExistedActivity.this,PollActivity.class);	
		    				i1.putExtras(b);
		    				startActivity(i1);
		    				finish();
		    				 }
	    		        
			    }catch(Exception ex){	    		       	
			    }
			    }else{
			    	// Any lookup result other than "1", including null from a reply missing a
			    	// field, shows a toast and returns home.
			    	Toast.makeText(UserExistedActivity.this, getResources().getString(R.string.ErrorRetrieving),Toast.LENGTH_LONG).show();
			    	Intent i=new Intent(UserExistedActivity.this,HomeActivity.class);
					   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					   startActivity(i);
					   finish();
			    }
			 }else{
				 AlertDialog.Builder builder = new AlertDialog.Builder(UserExistedActivity.this);
				    builder.setMessage(getResources().getString(R.string.networkError));
				    builder.setNeutralButton(getResources().getString(R.string.Accept), new DialogInterface.OnClickListener() { 

			    	    public void onClick(DialogInterface dialog, int which) {
			    	    	finish();
			    			System.exit(0);
			    	           }
			    	                }
			    	        );

				    AlertDialog alert = builder.create();
				    alert.show();
			 }
			}
		}
	  /**
	   * Reads the saved locale and language id; an empty locale leaves the configuration as it is,
	   * while idLang is always stored and later sent as id_language.
	   */
	  public void setLang(){
		  SharedPreferences prefs =this.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
			  String lang=prefs.getString("locale", "");
			  idLang=prefs.getString("idLang", "");
			  if(!lang.equalsIgnoreCase("")){
				  myLocale = new Locale(lang);
			       Locale.setDefault(myLocale);
			       Configuration config = new Configuration();
			       config.locale = myLocale;
			       getBaseContext().getResources().updateConfiguration(config,
			               getBaseContext().getResources().getDisplayMetrics());
			  }
		  }
	 @Override
	    public void onBackPressed() {	
	    	 // Closes the Facebook session and clears its token; when none is active, it first
	    	 // tries to open one from the cached token without showing a login UI.
	    	 Session session = Session.getActiveSession();
	       	   	if (session != null) {
	        	    session.closeAndClearTokenInformation();
	        	    
	        	} else {
	        	    
	        	    session = Session.openActiveSession(this, false, null);

	        	    if (session != null) {
	        	        session.closeAndClearTokenInformation();
	        	        
	        	    }
	        	}
	       	   	// Clearing the active session makes sure no session stays set after going back.
	       	   	Session.setActiveSession(null);
	  		   super.onBackPressed();
	    }
	 
	 @Override
	    protected void onStart() {
	      super.onStart();
	      // Paired with activityStop in onStop so analytics can track when this screen is visible.
	      EasyTracker.getInstance(this).activityStart(this);
	    }

	    @Override
	    protected void onStop() {
	      super.onStop();
	      EasyTracker.getInstance(this).activityStop(this);
	    }
	    
	    /**
	     * Posts the username, publishId and language id, then copies each poll field from the JSON
	     * reply into this activity's fields and returns its "result" value. If a key is missing,
	     * the fields before it are updated, the later ones keep their old values, and null is
	     * returned.
	     */
	    public String getJsonFromServer(String url,String fromWhere) throws IOException {
		   	  
		    	 HttpResponse response = null;
				 DefaultHttpClient httpClient = new DefaultHttpClient();
		         HttpPost method = null;
		         URI uri = null;
				try {
					// On a syntax error uri stays null after the stack trace is printed.
					uri = new URI(url);
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				}
		         method = new HttpPost(uri);
		        
		        
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user",userVal));
				nameValuePairs.add(new BasicNameValuePair("id", publishId));

				nameValuePairs.add(new BasicNameValuePair("id_language", idLang));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				 
			    response = httpClient.execute(method);
				
				
				InputStream data = response.getEntity().getContent();
		    	String json = "";
		    	 try {
			            // Decoded the same way as the registration reply: ISO-8859-1, with "\n"
			            // appended after each line.
			            BufferedReader reader = new BufferedReader(new InputStreamReader(data, "iso-8859-1"), 8);
			            StringBuilder sb = new StringBuilder();
			            String line = null;
			            while ((line = reader.readLine()) != null) {
			                sb.append(line + "\n");
			            }
			            data.close();
			            json = sb.toString();
			           Log.i("json es ", json);
			        } catch (Exception e) {
			            Log.e("Buffer Error", "Error converting result " + e.toString());
			        }
			       JSONObject jObj = null;
			        try {
			            jObj = new JSONObject(json);
			        } catch (JSONException e) {
			            Log.e("JSON Parser", "Error parsing data " + e.toString());
			        }	
			      String result=null;
				  
				
			      try {		        
			    		idPoll=jObj.getString("id_poll");
			    		pollName=jObj.getString("poll");
			    		idQuestion=jObj.getString("id_question");
			    		question=jObj.getString("question");
			    		dateToday=jObj.getString("dateToday");
			    		posted=jObj.getString("owner");
			    		postedName=jObj.getString("owner_name");
			    		answers=jObj.getJSONArray("answers");
			    		idAnswers=jObj.getJSONArray("answersids");
						expired=jObj.getString("expired");
						expiredText=jObj.getString("expiredText");
						voted=jObj.getString("voted");
						block=jObj.getString("block");
						image=jObj.getString("image");	
						categoryDesc=jObj.getString("category");
						reported=jObj.getString("reported");
						totalVotes=jObj.getString("totalVotes");
						privateResults=jObj.getString("private_results");
						video=jObj.getString("urlvideo");
						// Read last, so result is non-null only if every key before it was
						// present.
						result=jObj.getString("result");			
					
			    	} catch (JSONException e) {
			    		e.printStackTrace();
			    	}
			    return(result);
			}
}
