/*
 * Follows a contact through UserController on a worker thread. The JSON reply is handed to the
 * FollowContactTaskCompleted listener on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.FollowContactTaskCompleted;

import org.json.JSONObject;

public class FollowContactAsyncTask extends BaseAsyncTaskJson {

    private FollowContactTaskCompleted listener;

    public FollowContactAsyncTask(Activity activity, FollowContactTaskCompleted callback) {
        super(activity);
        listener = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController controller = new UserController(mActivity);
        // The contact is the first execute argument, so execute needs at least one argument; later
        // ones are ignored.
        return controller.followContact(params[0]);
    }

    @Override
    protected void onPostExecute(JSONObject jObj) {
        listener.onFollowContactTaskCompleted(jObj);
    }
}
