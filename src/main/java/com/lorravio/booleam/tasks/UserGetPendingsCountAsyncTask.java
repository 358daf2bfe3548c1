/*
 * Asks UserController for the pending count of the current user on a worker thread. The JSON reply
 * goes to a UserGetPendingsCountCallBack on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.UserGetPendingsCountCallBack;
import com.lorravio.booleam.util.BooleamUtils;

import org.json.JSONObject;

public class UserGetPendingsCountAsyncTask extends BaseAsyncTaskJson {

    private UserGetPendingsCountCallBack listener;

    public UserGetPendingsCountAsyncTask(Activity activity, UserGetPendingsCountCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController userController = new UserController(mActivity);
        // BooleamUtils.getUser is called on the worker thread each time the task runs, not in the
        // constructor.
        return userController.getPendingsCount(BooleamUtils.getUser(mActivity));
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onUserGetPendingsTaskComplete(result);
    }
}
