/*
 * Loads a contact's profile and polls through UserController on a worker thread. The listener gets
 * a loading call in onPreExecute and the JSON result in onPostExecute, both on the UI thread.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.UserController;
import com.lorravio.booleam.interfaces.UserProfileAndPollsTaskCompleted;

import org.json.JSONObject;

public class UserProfileAndPollsAsyncTask extends BaseAsyncTaskJson {

    private UserProfileAndPollsTaskCompleted listener;
    private String contact;
    private String page;
    /**
     * contact, page and clientDate are fixed at construction and passed to getUserProfileAndPolls
     * in that order; execute arguments are ignored. Fetching another page therefore needs a new
     * task, since an AsyncTask instance can run only once.
     */
    private String clientDate;

    public UserProfileAndPollsAsyncTask(Activity activity, UserProfileAndPollsTaskCompleted callback, String contact, String page, String clientDate) {
        super(activity);
        listener = callback;
        this.contact = contact;
        this.page = page;
        this.clientDate = clientDate;
    }

    @Override
    protected void onPreExecute() {
        listener.onUserPollsTaskLoading();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        UserController controller = new UserController(mActivity);
        return controller.getUserProfileAndPolls(contact, page, clientDate);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onUserPollsTaskCompleted(result);
    }
}
