/*
 * Builds the form fields for account and social requests, from contact profiles and follows to
 * logins, sign-up and poll lookups, and returns the server's parsed JSON reply. Each method fills
 * a fresh list and hands it to the inherited doHttpGet or doHttpPost. Both of those send a UTF-8
 * POST form, retry up to five times on I/O errors with 8-second timeouts, and yield null when the
 * body isn't valid JSON, including when all five tries fail. Several requests pair user with a key
 * field derived from it.
 */
package com.lorravio.booleam.remote;

import android.util.Log;

import com.facebook.model.GraphUser;
import com.lorravio.booleam.models.User;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserWebService extends WebService {

	/**
	 * Get a contact's profile and polls from the server
	 * 
	 * @param lang
	 * @param user
	 * @param contact
	 * @param page
	 * @param clientDate
	 * @return server JSONResponse
	 */
	public JSONObject getUserProfileAndPolls(String lang, String user, String contact, String page, String clientDate) {
		
		String webService = "contactProfile.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("id_language", lang));
		keyValuePairs.add(new BasicNameValuePair("user", user));
		// Here the key is built inline as BooleamUtils.md5 of a fixed prefix joined to user, not
		// through createKey as the POST-style calls below do.
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.md5("KEY_SALT_PLACEHOLDER" + user)));
		keyValuePairs.add(new BasicNameValuePair("contact", contact));
		keyValuePairs.add(new BasicNameValuePair("page", page));
		keyValuePairs.add(new BasicNameValuePair("client_date", clientDate));
		
		JSONObject response = null;

		// doHttpGet already catches I/O errors and bad JSON itself, so a non-JSON reply comes back
		// as null without entering this catch; only runtime exceptions reach it.
		try {
			response = super.doHttpGet(keyValuePairs, webService);
		} catch (Exception e) {
			e.printStackTrace();
			// On such an exception the same request is sent a second time only to log its reply,
			// and then null is returned.
			Log.i("Server Response", super.doHttpGet(keyValuePairs, webService).toString());
			return null;
		}

		return response;
	}

	/**
	 * Adds a contact to user friendList
	 * 
	 * @param user
	 * @param contact
	 * @return server JSONResponse
	 */
	public JSONObject followContact(String user, String contact) {
		
		String webService = "followContact.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("user", user));
		// The key is built the same inline way as in getUserProfileAndPolls; the contact goes in
		// user_friend.
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.md5("KEY_SALT_PLACEHOLDER" + user)));
		keyValuePairs.add(new BasicNameValuePair("user_friend", contact));
		
		JSONObject response = null;

		// Same catch pattern as above: a repeat request for logging, then null.
		try {
			response = super.doHttpGet(keyValuePairs, webService);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Server Response", super.doHttpGet(keyValuePairs, webService).toString());
			return null;
		}

		return response;
	}
	
	/**
	 * Removes a contact from user friendList
	 * 
	 * @param idFriend
	 * @return server JSONResponse
	 */
	public JSONObject unfollowContact(String idFriend) {
		
		String webService = "unfollowContact.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		// Only the friendship id is sent, with no user or key field.
		keyValuePairs.add(new BasicNameValuePair("id_friend", idFriend));
		
		JSONObject response = null;

		try {
			response = super.doHttpGet(keyValuePairs, webService);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Server Response", super.doHttpGet(keyValuePairs, webService).toString());
			return null;
		}

		return response;
	}

	/**
	 * Check if account is Active server JSONResponse
	 * 
	 * @param user
	 * @param regId
	 * @param appVersion
	 * @return server JSONResponse
	 */
	public JSONObject checkLogin(String user, String regId, String appVersion) {
		
		String webService = "checkLogin.php";
		
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("user", user));
		// The key comes from createKey here, unlike the inline md5 form used by the profile and
		// follow calls.
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(user)));
		keyValuePairs.add(new BasicNameValuePair("os", "ANDROID"));
		keyValuePairs.add(new BasicNameValuePair("token", regId));
		keyValuePairs.add(new BasicNameValuePair("version", appVersion));

		return super.doHttpPost(keyValuePairs, webService);
	}
	
	/**
	 * User login from server JSONResponse
	 * 
	 * @param user
	 * @param password
	 * @param regId
	 * @return server JSONResponse
	 */
	public JSONObject userLogin(String user, String password, String regId) {
		
		String webService = "loginApp.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("user", user));
		// userRegister puts the password through the same BooleamUtils.md5 call, so both send the
		// password in one form.
		keyValuePairs.add(new BasicNameValuePair("password", BooleamUtils.md5(password)));
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(user)));
		keyValuePairs.add(new BasicNameValuePair("token", regId));

		return super.doHttpPost(keyValuePairs, webService);
	}
	
	
	/**
	 * Logs in with a Facebook Graph user, sending its email, picture, display name and a login
	 * name built from the name parts.
	 */
	public JSONObject userFacebookLogin(GraphUser user) {
		
		String webService = "loginSocial.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		// the email is missing when the user did not grant that permission
		Object emailValue = user.asMap().get("email");
		String email = emailValue != null ? emailValue.toString() : null;
		// First and last names are joined with no separator, so Ann and Lee give AnnLee; a null
		// part is appended as the text null.
		String name = user.getFirstName()+user.getLastName();
		
		if(email != null) {
			keyValuePairs.add(new BasicNameValuePair("email", email));
		} else {
			// Without an email, the Facebook user id fills the email field instead.
			keyValuePairs.add(new BasicNameValuePair("email", user.getId()));
		}
		
		// The picture points at the Graph API large picture for this user id.
		keyValuePairs.add(new BasicNameValuePair("profile_image", "https://graph.facebook.com/"+ user.getId() +"/picture?type=large"));
		keyValuePairs.add(new BasicNameValuePair("name", user.getName()));
		// The joined name, not getName(), is sent as user and is the seed for the key.
		keyValuePairs.add(new BasicNameValuePair("user", name));
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(name)));

		return super.doHttpPost(keyValuePairs, webService);
	}

	/**
	 * Sign Up user on server server JSONResponse
	 * 
	 * @param user
	 * @return server JSONResponse
	 */
	public JSONObject userRegister(User user) {
		
		String webService = "newUser.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("user", user.getUser()));
		keyValuePairs.add(new BasicNameValuePair("name", user.getName()));
		keyValuePairs.add(new BasicNameValuePair("email", user.getEmail()));
		keyValuePairs.add(new BasicNameValuePair("password", BooleamUtils.md5(user.getPassword())));
		// The key is built from the login name, user.getUser(), not from the display name.
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(user.getUser())));

		return super.doHttpPost(keyValuePairs, webService);
	}
	
	/**
	 * Get user pending polls count server JSONResponse
	 * 
	 * @param user
	 * @return server JSONResponse
	 */
	public JSONObject userGetPendingsCount(String user) {
		
		String webService = "countUserPendings.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		// Only the user goes out; no key is sent with this count request.
		keyValuePairs.add(new BasicNameValuePair("user", user));

		return super.doHttpGet(keyValuePairs, webService);
	}
	
	/**
	 * Loads one poll by its publish id for a user, with the language sent as id_language.
	 */
	public JSONObject getPollFromPublishId(String user, String langId, String pollId) {
		
		String webService = "pollFromPublishId.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("user", user));
		keyValuePairs.add(new BasicNameValuePair("id", pollId));
		keyValuePairs.add(new BasicNameValuePair("id_language", langId));

		return super.doHttpGet(keyValuePairs, webService);
	}

}
