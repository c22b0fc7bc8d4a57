/*
 * Reports whether the active network is connected.
 */
package com.norverex.romadhonaikhodijah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device has a connected network.
final class ConnectivityChecker {
    // The application context, handed in by AudioCacheService.onCreate.
    static Context context;

    static boolean isConnected() {
        // context must be set before the first call. With no active network the info is null, so
        // the result is false.
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }
}
