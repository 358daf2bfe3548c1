/*
 * Single-method listener that receives the JSON response of a poll lookup by publish id.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface GetPollFromPublishIdCallBack {
    void onGetPollFromPublishIdTaskCompleted(JSONObject response);
}
