/*
 * Saves or updates the Poll given at construction through PollController on a worker thread. There
 * is no onPostExecute override, so the returned JSON reaches only AsyncTask's default, which does
 * nothing with it.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.PollController;
import com.lorravio.booleam.models.Poll;

import org.json.JSONObject;

public class SaveOrUpdatePollAsyncTask extends BaseAsyncTaskJson {

    private Poll poll;

    public SaveOrUpdatePollAsyncTask(Activity activity, Poll poll) {
        super(activity);
        this.poll = poll;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        PollController controller = new PollController(mActivity);
        return controller.saveOrUpdatePoll(poll);
    }

}
