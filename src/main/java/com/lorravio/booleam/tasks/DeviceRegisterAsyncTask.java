/*
 * Registers the device through DeviceController on a worker thread and reports the JSON reply to a
 * DeviceRegisterCallBack in onPostExecute. It can be built from an Activity or from a plain
 * Context.
 */
package com.lorravio.booleam.tasks;

import android.app.Activity;
import android.content.Context;

import com.lorravio.booleam.controller.DeviceController;
import com.lorravio.booleam.interfaces.DeviceRegisterCallBack;

import org.json.JSONObject;

public class DeviceRegisterAsyncTask extends BaseAsyncTaskJson {

    private DeviceRegisterCallBack listener;

    public DeviceRegisterAsyncTask(Activity activity, DeviceRegisterCallBack callBack) {
        super(activity);
        listener = callBack;
    }

    /**
     * This constructor sets only mContext. doInBackground still passes mActivity, which is then
     * null, to DeviceController.
     */
    public DeviceRegisterAsyncTask(Context context, DeviceRegisterCallBack callBack) {
        super(context);
        listener = callBack;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        DeviceController deviceController = new DeviceController(mActivity);
        return deviceController.registerDevice();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        listener.onDeviceRegisterTaskComplete(result);
    }
}
