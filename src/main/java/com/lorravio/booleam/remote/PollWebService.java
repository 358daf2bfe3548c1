package com.lorravio.booleam.remote;

import com.lorravio.booleam.models.Poll;
import com.lorravio.booleam.util.BooleamUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PollWebService extends WebService {

	/**
	 * Create or update a poll; currently only prepares the request data
	 * @param poll
	 * @param lang
	 * @param user
	 * @return always null
	 */
	public String saveOrUpdatePoll(Poll poll, String lang, String user) {
		
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("lang", lang));
		keyValuePairs.add(new BasicNameValuePair("user", user));

		return null;
	}
	
	/**
	 * Validate a YouTube video Id on the server
	 * @param videoId
	 * @return server JSONResponse
	 */
	public JSONObject checkVideoId(String videoId) {
		
		String webService = "validateYoutubeUrl.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(videoId)));
		keyValuePairs.add(new BasicNameValuePair("youtube_video_id", videoId));

		return super.doHttpPost(keyValuePairs, webService);
	}

}
