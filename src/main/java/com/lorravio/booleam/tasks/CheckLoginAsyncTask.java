/*
 * Calls UserController.checkLogin on AsyncTask's worker thread. onPostExecute then passes the
 * resulting JSONObject to a CheckLoginCallBack on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.CheckLoginCallBack;

import org.json.JSONObject;

public class CheckLoginAsyncTask extends BaseAsyncTaskJson {

    private CheckLoginCallBack listener;

    public CheckLoginAsyncTask(Activity activity, CheckLoginCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController userController = new UserController(mActivity);
        return userController.checkLogin();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // The listener is called unconditionally, so a null callback throws here; a null result
        // from checkLogin is passed on as it is.
        listener.onCheckLoginTaskCompleted(result);
    }
}
