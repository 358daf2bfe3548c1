/*
 * Single-method listener that receives the JSON response of a pending-items count request.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface UserGetPendingsCountCallBack {
    void onUserGetPendingsTaskComplete(JSONObject response);

}
