/*
 * Loads countries through CountriesController on a worker thread. The JSON is delivered to a
 * GetCountriesCallBack when one was supplied.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;

import com.lorravio.booleam.controller.CountriesController;
import com.lorravio.booleam.interfaces.GetCountriesCallBack;

import org.json.JSONObject;

public class GetCountriesAsyncTask extends BaseAsyncTaskJson{

    private GetCountriesCallBack listener;

    /**
     * Without a listener the caller overrides onPostExecute.
     */
    public GetCountriesAsyncTask(Activity activity) {
        super(activity);
    }

    public GetCountriesAsyncTask(Activity activity, GetCountriesCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        CountriesController controller = new CountriesController(mActivity);
        return controller.getCountries();
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // Without this null check, a task built with the listener-less constructor would throw
        // NullPointerException when it finishes instead of simply doing nothing.
        if (listener != null)
            listener.onGetCountriesTaskCompleted(json);
    }
}
