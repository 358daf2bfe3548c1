/*
 * Unfollows a contact through UserController on a worker thread. The JSON reply is handed to the
 * UnFollowContactTaskCompleted listener on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.UnFollowContactTaskCompleted;

import org.json.JSONObject;

public class UnFollowContactAsyncTask extends BaseAsyncTaskJson {

    private UnFollowContactTaskCompleted listener;

    public UnFollowContactAsyncTask(Activity activity, UnFollowContactTaskCompleted callback) {
        super(activity);
        listener = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController controller = new UserController(mActivity);
        // The contact is the first execute argument, so execute needs at least one argument; later
        // ones are ignored.
        return controller.unFollowContact(params[0]);
    }

    @Override
    protected void onPostExecute(JSONObject jObj) {
        listener.onUnFollowContactTaskCompleted(jObj);
    }
}
