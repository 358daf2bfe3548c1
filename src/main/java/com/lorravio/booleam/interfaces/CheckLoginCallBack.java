/*
 * Single-method listener that receives the JSON response of a finished login check.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface CheckLoginCallBack {
    void onCheckLoginTaskCompleted(JSONObject response);
}
