/*
 * Registers a device's push token with the server for a user and language through saveDevice.php,
 * returning the parsed JSON reply.
 */
package com.lorravio.booleam.remote;

import com.lorravio.booleam.util.BooleamUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeviceWebService extends WebService {

	public JSONObject registrateDevice(String user, String regId, String languageId) {
		
		String webService = "saveDevice.php";
		ArrayList<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();
		keyValuePairs.add(new BasicNameValuePair("user", user));
		// The key is computed by BooleamUtils.createKey from the same user string sent in the
		// field above it.
		keyValuePairs.add(new BasicNameValuePair("key", BooleamUtils.createKey(user)));
		keyValuePairs.add(new BasicNameValuePair("language", languageId));
		keyValuePairs.add(new BasicNameValuePair("device_token", regId));
		// The platform goes out as ANDROID in the ios_version field.
		keyValuePairs.add(new BasicNameValuePair("ios_version", "ANDROID"));

		return super.doHttpPost(keyValuePairs, webService);
	}

}
