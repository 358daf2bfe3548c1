/*
 * Logs a user in through UserController from two execute arguments. It reports progress before the
 * work and the JSON reply after it to a UserLoginCallBack, both on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.UserLoginCallBack;

import org.json.JSONObject;

public class UserLoginAsyncTask extends BaseAsyncTaskJson {

    private UserLoginCallBack listener;

    public UserLoginAsyncTask(Activity activity, UserLoginCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    @Override
    protected void onPreExecute() {
        listener.onUserLoginTaskProgress();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController controller = new UserController(mActivity);
        // params[0] and params[1] are passed in that order, so execute needs at least two
        // arguments or this throws ArrayIndexOutOfBoundsException.
        return controller.userLogin(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        listener.onUserLoginTaskCompleted(json);
    }
}
