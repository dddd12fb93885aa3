package com.norbenor.tingbell.ble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's "appData" preferences, where the last connected device's address is saved.
 */
public class PreferenceUtil {

    private static final String LAST_CONNECTED_DEVICE_ADDRESS = "lastConnectedDeviceAddress";
    private static SharedPreferences appData;

    public static void instance(Context context) {
        appData = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
    }

    /**
     * Null when no device has been connected yet.
     */
    public static String lastConnectedDeviceAddress() {
        return appData.getString(LAST_CONNECTED_DEVICE_ADDRESS, null);
    }

    public static void lastConnectedDeviceAddress(String address) {
        appData.edit().putString(LAST_CONNECTED_DEVICE_ADDRESS, address).apply();
    }
}
