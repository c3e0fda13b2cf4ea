/*
 * Checks the status text that NetworkUtil.getConnectivityStatusString returns for the active
 * network under Robolectric. The helper puts a chosen NetworkInfo on the shadowed
 * ConnectivityManager and then asks for the string from the same context, so each assertion sees
 * only the network it just set.
 */
package com.calnovel.cliniquevip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.calnovel.cliniquevip.Net.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /**
     * Sets the given network as the active one on the test application's ConnectivityManager
     * before reading the status; null stands for having no active network at all.
     */
    private String statusWith(NetworkInfo network) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
        return NetworkUtil.getConnectivityStatusString(context);
    }

    @Test
    public void tellsWifiMobileDataAndNoNetworkApart() {
        assertEquals("Wifi enabled", statusWith(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        assertEquals("Mobile data enabled", statusWith(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
        // A Wi-Fi network in the disconnected state gives the same text as no network, so the type
        // alone does not decide the result.
        assertEquals("Not connected to Internet", statusWith(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        assertEquals("Not connected to Internet", statusWith(null));
    }
}
