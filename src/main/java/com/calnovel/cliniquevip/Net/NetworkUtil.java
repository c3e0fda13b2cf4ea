/*
 * Reads the active network from the system's ConnectivityManager and reduces it to one of three
 * fixed texts, which callers compare by string equality.
 */
package com.calnovel.cliniquevip.Net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the screens how the device is connected, in the three texts they compare against.
 */
public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, or one that exists but is not connected, falls through to the
        // not-connected text.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wifi enabled";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile data enabled";
            }
        }
        // Also returned for a connected network whose type is neither Wi-Fi nor mobile.
        return "Not connected to Internet";
    }
}
