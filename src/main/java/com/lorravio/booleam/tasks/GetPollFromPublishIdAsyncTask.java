/*
 * Fetches the poll for a given publishId through UserController on a worker thread. The JSON reply
 * is passed to a GetPollFromPublishIdCallBack on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.GetPollFromPublishIdCallBack;

import org.json.JSONObject;

public class GetPollFromPublishIdAsyncTask extends BaseAsyncTaskJson{

    private GetPollFromPublishIdCallBack listener;
    private String publishId;

    public GetPollFromPublishIdAsyncTask(Activity activity, String publishId, GetPollFromPublishIdCallBack callBack) {
        super(activity);
        listener = callBack;
        this.publishId = publishId;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController userController = new UserController(mActivity);
        // publishId is fixed at construction, so any arguments passed to execute are ignored.
        return userController.getPollFromPublishId(publishId);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onGetPollFromPublishIdTaskCompleted(result);
    }
}
