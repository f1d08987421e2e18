/*
 * Reports whether the active network, read through NetworkUtils, is connected and is of wifi type;
 * when there is no active network the answer is false.
 */
package com.velrolix.lagunatalterbaik;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkState {

    private NetworkState() {
    }

    /** Whether the device's connection is wifi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
