/*
 * Reports whether the active network is a connected Wi-Fi network, asking the connectivity service
 * on each call.
 */
package com.wellaren.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectionHelper {
    private final Context context;

    public ConnectionHelper(Context context) {
        this.context = context;
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when the service or active network is missing, not connected or of another type.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
