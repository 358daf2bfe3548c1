package com.lorravio.booleam.controller;

import android.content.Context;

import com.lorravio.booleam.remote.CategoriesWebService;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;

/**
 * Fetches the categories for the current language and returns the server reply as received.
 */
public class CategoriesController {

	private Context mContext;

	public CategoriesController(Context context) {
		mContext = context;
	}

	/**
	 * Requests the categories from the server
	 * 
	 * @return response - JSON Object with response from the server
	 */
	public JSONObject getCategories() {

		// A new service object is built on every call, so results are not cached.
		CategoriesWebService categoriesWebService = new CategoriesWebService();

		JSONObject response = categoriesWebService
				.getCategories(BooleamUtils.getIdLang(mContext));
		
		System.out.println("response: "+response);

		return response;
	}

}
