/*
 * Registration listener: a no-argument progress call, then the JSON response on completion.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface UserRegisterCallBack {
    void onUserRegisterTaskProgress();
    void onUserRegisterTaskCompleted(JSONObject response);
}
