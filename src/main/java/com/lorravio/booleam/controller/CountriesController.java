package com.lorravio.booleam.controller;

import android.content.Context;

import com.lorravio.booleam.remote.CountriesWebService;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;

/**
 * Fetches the countries for the current language and the stored user, and returns the server reply
 * unchanged.
 */
public class CountriesController {

	private Context mContext;

	public CountriesController(Context context) {
		mContext = context;
	}

	/**
	 * Requests the countries from the server
	 * 
	 * @return response - JSON Object with response from the server
	 */
	public JSONObject getCountries() {

		// A fresh service is built per call, so results are not cached.
		CountriesWebService countriesWebService = new CountriesWebService();
		JSONObject response = countriesWebService.getCountries(
				BooleamUtils.getIdLang(mContext),
				BooleamUtils.getUser(mContext));

		System.out.println("response: "+response);
		
		return response;
	}

}
