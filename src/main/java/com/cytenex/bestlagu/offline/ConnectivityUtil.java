/*
 * Answers an online check from a context kept in a static field. setContext must run before
 * isOnline; until then, every check reports offline.
 */
package com.cytenex.bestlagu.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context once, in its onCreate.
 */
final class ConnectivityUtil {
    /**
     * Static and shared by every caller, so the last setContext call decides which context all
     * checks use.
     */
    private static Context context;

    private ConnectivityUtil() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * False without a context, or when the active network is missing or not connected.
     */
    static boolean isOnline() {
        if (context != null) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                // The active network can be null when there is no default network, so that case
                // counts as offline like a disconnected one.
                return (info != null) && info.isConnected();
            }
        }
        return false;
    }
}
