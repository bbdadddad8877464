package com.mivorio.dev584538.app948331;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network right now.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /** False when there is no active network, or no application context yet to ask. */
    public static boolean isConnected() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
