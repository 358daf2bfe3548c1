/*
 * Listener for a YouTube video id check: a no-argument progress call, then the JSON response.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface CheckYoutubeVideoIdCallBack {
    void onCheckYoutubeVideoIdTaskProgress();
    void onCheckYoutubeVideoIdTaskCompleted(JSONObject response);

}
