/*
 * Holds one static Context set by init and asks ConnectivityManager for the active network on
 * every call, so each answer reflects the moment of that call.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network's state from the system's connectivity. The app hands over its context once, when a
 * screen is created; before that there is no network.
 */
final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context appContext) {
        // The context passed is held statically for the life of the process, and a later init
        // replaces it.
        context = appContext;
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and both checks then
        // report false.
        return (cm != null ? cm.getActiveNetworkInfo() : null);
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True on a connected Wi-Fi or Ethernet (LAN) network.
     */
    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Mobile data and other network types count in isNetworkAvailable but not here.
        return info != null && info.isConnected() &&
                (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
}
