/*
 * Logs in through UserController with a Facebook GraphUser held since construction. The
 * UserLoginCallBack first gets a progress call in onPreExecute, then the JSON result in
 * onPostExecute, both on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.facebook.model.GraphUser;
import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.UserLoginCallBack;

import org.json.JSONObject;

public class UserFacebookLoginAsyncTask extends BaseAsyncTaskJson {

    private UserLoginCallBack listener;
    private GraphUser user;

    public UserFacebookLoginAsyncTask(Activity activity, UserLoginCallBack callBack, GraphUser user) {
        super(activity);
        listener = callBack;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        listener.onUserLoginTaskProgress();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController controller = new UserController(mActivity);
        // The GraphUser comes from the constructor, so any arguments passed to execute are
        // ignored.
        return controller.userFacebookLogin(user);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        listener.onUserLoginTaskCompleted(json);
    }
}
