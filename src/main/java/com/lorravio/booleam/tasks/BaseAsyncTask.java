/*
 * Base for AsyncTasks whose result is a String. It stores an Activity or a Context, depending on
 * which constructor is used, and leaves the other field null; doInBackground returns null unless a
 * subclass overrides it.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

public class BaseAsyncTask extends AsyncTask<String, Void, String> {

    protected Activity mActivity;
    protected Context mContext;

    public BaseAsyncTask(Activity activity){
        mActivity = activity;
    }

    public BaseAsyncTask(Context context){
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        return null;
    }
}
