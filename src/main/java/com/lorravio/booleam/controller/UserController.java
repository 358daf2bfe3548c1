package com.lorravio.booleam.controller;

import android.content.Context;

import com.facebook.model.GraphUser;
import com.lorravio.booleam.models.User;
import com.lorravio.booleam.remote.UserWebService;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;

/**
 * Wraps the user-related server calls. Most methods add the stored user, language or registration
 * id from BooleamUtils, so callers pass only what the user typed or chose.
 */
public class UserController {

	private Context mContext;

	public UserController(Context context) {
		mContext = context;
	}

	/**
	 * Controller method to find user profile and polls
	 * 
	 * @param user
	 *            - string of the user searched
	 * @param page
	 *            - string with the page of polls
	 * @param clientDate
	 *            - string with the date of the web-service call
	 * @return response - JSON Object with the profile and polls obtained from
	 *         server
	 */
	public JSONObject getUserProfileAndPolls(String user, String page,
			String clientDate) {

		UserWebService userWebService = new UserWebService();

		// Two users go out: the stored one from BooleamUtils and the searched one passed in.
		JSONObject response = userWebService.getUserProfileAndPolls(
				BooleamUtils.getIdLang(mContext),
				BooleamUtils.getUser(mContext), user, page, clientDate);

		return response;
	}

	/**
	 * Controller method to find user polls, responses and pending responses
	 * 
	 * @return response - String with all polls from server
	 */
	public String getUserPolls() {

		UserWebService userWebService = new UserWebService();
		// TODO : Conectar con webservice para obtener

		return null;
	}

	/**
	 * Controller method to find pending polls of user
	 * 
	 * @return response - String with pending polls from server
	 */
	public String getPendingsPolls() {

		UserWebService userWebService = new UserWebService();
		// TODO : Conectar con webservice para obtener

		return null;
	}

	/**
	 * Controller method to find responses of user's polls
	 * 
	 * @return response - String with user's poll responses from server
	 */
	public String getRespondedPolls() {

		UserWebService userWebService = new UserWebService();
		// TODO : Conectar con webservice para obtener

		return null;
	}

	/**
	 * Controller method to follow contact
	 * 
	 * @param idFriend
	 *            - contactId to follow
	 * @return response - JSON Object with the follower from the server
	 */
	public JSONObject followContact(String idFriend) {

		UserWebService userWebService = new UserWebService();

		// Sends the stored user together with the friend id.
		JSONObject response = userWebService.followContact(
				BooleamUtils.getUser(mContext), idFriend);

		return response;
	}

	/**
	 * Controller method to unfollow contact
	 * 
	 * @param idFriend
	 *            - contactId to unfollow
	 * @return response - JSONObject from server
	 */
	public JSONObject unFollowContact(String idFriend) {

		UserWebService userWebService = new UserWebService();

		// Only the friend id is sent. Unlike followContact, the stored user is not added.
		JSONObject response = userWebService.unfollowContact(idFriend);

		return response;
	}

	/**
	 * Controller method to checkLogin
	 * 
	 * @return response - JSONObject with the response from the server
	 */
	public JSONObject checkLogin() {

		UserWebService userWebService = new UserWebService();

		// Sends the stored user, registration id and app version. The caller supplies nothing.
		JSONObject response = userWebService.checkLogin(
				BooleamUtils.getUser(mContext),
				BooleamUtils.getRegId(mContext),
				BooleamUtils.getAppVersion(mContext));

		return response;
	}

	/**
	 * Controller method to userLogin
	 * 
	 * @param email
	 *            String with the email written by the user
	 * @param password
	 *            String with the password written by the user
	 * @return response - JSONObject with the response from the server
	 */
	public JSONObject userLogin(String email, String password) {

		UserWebService userWebService = new UserWebService();

		// The stored registration id goes out with the typed credentials.
		JSONObject response = userWebService.userLogin(email, password,
				BooleamUtils.getRegId(mContext));

		return response;
	}

	/**
	 * Controller method to userFacebookLogin
	 * 
	 * @param user
	 *            Facebook GraphUser with all the facebook information after
	 *            user's authentication.
	 * @return response - JSONObject with the response from the server
	 */
	public JSONObject userFacebookLogin(GraphUser user) {

		UserWebService userWebService = new UserWebService();

		// The whole Facebook user object is handed over, and no stored values are added.
		JSONObject response = userWebService.userFacebookLogin(user);

		return response;
	}

	/**
	 * Controller method to userRegister
	 * 
	 * @param user
	 *            User model with all data of the user for server registration
	 *            process
	 * @return response - JSONObject with the response from the server
	 */
	public JSONObject userRegister(User user) {

		UserWebService userWebService = new UserWebService();

		JSONObject response = userWebService.userRegister(user);

		return response;
	}

	/**
	 * Controller method to get User Pendings
	 * 
	 * @param user
	 *            String with the user
	 * @return response - JSONObject with the pending polls from the server
	 */
	public JSONObject getPendingsCount(String user) {

		UserWebService userWebService = new UserWebService();

		// The user comes from the argument, not from stored state, so the caller decides whose
		// pendings are counted.
		JSONObject response = userWebService.userGetPendingsCount(user);

		return response;
	}

	/**
	 * Controller method to get a poll from publish id / slug
	 * 
	 * @param idPoll
	 *            - string of the poll searched
	 * @return response - JSON Object with the poll obtained from server
	 */
	public JSONObject getPollFromPublishId(String idPoll) {

		UserWebService userWebService = new UserWebService();

		// Here the order is user then language, the reverse of getUserProfileAndPolls. Keep it
		// aligned with the service signature.
		JSONObject response = userWebService.getPollFromPublishId(
				BooleamUtils.getUser(mContext),
				BooleamUtils.getIdLang(mContext), idPoll);

		return response;
	}

}
