/*
 * Checks a YouTube video id through PollController off the UI thread. The callback is told twice,
 * both times on the UI thread: first in onPreExecute, before any work starts, and then in
 * onPostExecute with the JSON result.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.PollController;
import com.lorravio.booleam.interfaces.CheckYoutubeVideoIdCallBack;

import org.json.JSONObject;

public class CheckYoutubeVideoIdAsyncTask extends BaseAsyncTaskJson {

    private CheckYoutubeVideoIdCallBack listener;
    public CheckYoutubeVideoIdAsyncTask(Activity activity, CheckYoutubeVideoIdCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    @Override
    protected void onPreExecute() {
        listener.onCheckYoutubeVideoIdTaskProgress();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        PollController pollController = new PollController(mActivity);
        // Only the first execute argument is used as the id; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        return pollController.checkYoutubeVideoId(params[0]);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onCheckYoutubeVideoIdTaskCompleted(result);
    }
}
