/*
 * Single-method listener that receives the JSON response of a finished device registration.
 */
package com.lorravio.booleam.interfaces;

import org.json.JSONObject;

public interface DeviceRegisterCallBack {
    void onDeviceRegisterTaskComplete(JSONObject response);
}
