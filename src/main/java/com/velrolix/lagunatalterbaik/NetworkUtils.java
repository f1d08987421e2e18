package com.velrolix.lagunatalterbaik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /** The app's context, which AudioApplication sets before any component runs. */
    static Context appContext;

    private NetworkUtils() {
    }

    static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** Whether the device is connected to a network. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
