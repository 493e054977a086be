/*
 * Creates one partial wake lock and one full-mode Wi-Fi lock at construction and then acquires or
 * releases both together. Both locks are held under the same tag.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * The wake and Wi-Fi locks that AudioService holds while playing.
 */
final class PlaybackLockHelper {
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;

    PlaybackLockHelper(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioService");
        // Without reference counting, repeated acquire calls are undone by a single release.
        wakeLock.setReferenceCounted(false);
        // The Wi-Fi manager is taken from the application context rather than the given one.
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        wifiLock.setReferenceCounted(false);
    }

    void acquire() {
        wakeLock.acquire();
        wifiLock.acquire();
    }

    void release() {
        // The isHeld checks let release run even when acquire never ran or the lock was already
        // released.
        if (wakeLock.isHeld())
            wakeLock.release();
        if (wifiLock.isHeld())
            wifiLock.release();
    }
}
