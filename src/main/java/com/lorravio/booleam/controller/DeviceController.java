package com.lorravio.booleam.controller;

import android.content.Context;

import com.lorravio.booleam.remote.DeviceWebService;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;

/**
 * Sends the stored user, registration id and language to the server.
 */
public class DeviceController {

	private Context mContext;

	public DeviceController(Context context) {
		mContext = context;
	}

	/**
	 * Requests the device to register / unregister in server
	 * 
	 * @return response - JSON Object with response from the server
	 */
	public JSONObject registerDevice() {

		DeviceWebService deviceWebService = new DeviceWebService();

		// All three values come from stored app state. The caller passes nothing.
		JSONObject response = deviceWebService.registrateDevice(
				BooleamUtils.getUser(mContext),
				BooleamUtils.getRegId(mContext),
				BooleamUtils.getIdLang(mContext));

		return response;
	}

}
