/*
 * Fetches the country list for a user, in one language, from listCountries.php as parsed JSON.
 */
package com.lorravio.booleam.remote;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CountriesWebService extends WebService {

	public JSONObject getCountries(String lang, String user) {
		
		String webService = "listCountries.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("lang", lang));
		keyValuePairs.add(new BasicNameValuePair("user", user));

		// doHttpGet posts this form despite its name; a non-JSON reply yields null.
		return super.doHttpGet(keyValuePairs, webService);
	}

}
