/*
 * Loads categories through CategoriesController on a worker thread. The JSON is delivered to a
 * GetCategoriesCallBack when one was supplied.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.CategoriesController;
import com.lorravio.booleam.interfaces.GetCategoriesCallBack;

import org.json.JSONObject;

public class GetCategoriesAsyncTask extends BaseAsyncTaskJson{

    private GetCategoriesCallBack listener;

    /**
     * Without a listener the caller overrides onPostExecute.
     */
    public GetCategoriesAsyncTask(Activity activity) {
        super(activity);
    }

    public GetCategoriesAsyncTask(Activity activity, GetCategoriesCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        CategoriesController controller = new CategoriesController(mActivity);
        return controller.getCategories();
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // Without this null check, a task built with the listener-less constructor would throw
        // NullPointerException when it finishes instead of simply doing nothing.
        if (listener != null)
            listener.onGetCategoriesTaskCompleted(json);
    }
}
