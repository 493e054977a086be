/*
 * Stateless static checks. isOnline scans the device's network interfaces, isWifiConnected asks
 * ConnectivityManager about the active network, and isExternalStorageAvailable reads the storage
 * mount state.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network and storage checks.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Online means some network interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as having no interfaces, so the result is offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // Failing to list the interfaces also gives false.
            e.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives null info, and so false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // An active network of another type, such as mobile data, gives false even when it is
        // connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * External storage is available when mounted read-write.
     */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
