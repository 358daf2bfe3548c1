/*
 * Single-method listener that receives the JSON response of a finished country fetch.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface GetCountriesCallBack {
    void onGetCountriesTaskCompleted(JSONObject response);
}
