/*
 * Single-method listener that receives the JSON response once following a contact completes.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface FollowContactTaskCompleted {
    void onFollowContactTaskCompleted(JSONObject response);
}
