/*
 * Fetches categories in one language from listCategories.php as parsed JSON.
 */
package com.lorravio.booleam.remote;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CategoriesWebService extends WebService {

	public JSONObject getCategories(String lang) {
		
		String webService = "listCategories.php";
		
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("lang", lang));

		// Sent as a POST form, retried up to five times; null when the reply isn't JSON.
		return super.doHttpGet(keyValuePairs, webService);
	}

}
