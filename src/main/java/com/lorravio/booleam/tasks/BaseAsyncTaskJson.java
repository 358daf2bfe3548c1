/*
 * Base for this package's tasks that return a JSONObject. Subclasses inherit mActivity or mContext
 * and override doInBackground with a controller call; without an override the result is null.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class BaseAsyncTaskJson extends AsyncTask<String, Void, JSONObject>{

    protected Activity mActivity;
    protected Context mContext;

    public BaseAsyncTaskJson(Activity activity){
        mActivity = activity;
    }

    /**
     * Only mContext is set here, so mActivity stays null for tasks built through this constructor.
     */
    public BaseAsyncTaskJson(Context context){
        mContext = context;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return null;
    }
}
