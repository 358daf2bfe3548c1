/*
 * Listener for user polls loading: a no-argument loading call, then the JSON response.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface UserProfileAndPollsTaskCompleted {
    void onUserPollsTaskLoading();
    void onUserPollsTaskCompleted(JSONObject response);

}
