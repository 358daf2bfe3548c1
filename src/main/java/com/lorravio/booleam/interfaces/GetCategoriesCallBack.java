/*
 * Single-method listener that receives the JSON response of a finished category fetch.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface GetCategoriesCallBack {
    void onGetCategoriesTaskCompleted(JSONObject response);
}
