/*
 * Registers the User given at construction through UserController on a worker thread. The
 * UserRegisterCallBack gets a progress call in onPreExecute, then the JSON reply in onPostExecute,
 * both on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.UserRegisterCallBack;
import com.lorravio.booleam.models.User;

import org.json.JSONObject;

public class UserRegisterAsyncTask extends BaseAsyncTaskJson {

    private UserRegisterCallBack listener;
    private User user;

    public UserRegisterAsyncTask(Activity activity, UserRegisterCallBack callBack, User user) {
        super(activity);
        listener = callBack;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        listener.onUserRegisterTaskProgress();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController controller = new UserController(mActivity);
        // The User comes from the constructor, so any arguments passed to execute are ignored.
        return controller.userRegister(user);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        listener.onUserRegisterTaskCompleted(json);
    }
}
