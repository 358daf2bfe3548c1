/*
 * Single-method listener that receives the JSON response once unfollowing a contact completes.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface UnFollowContactTaskCompleted {
    void onUnFollowContactTaskCompleted(JSONObject response);
}
