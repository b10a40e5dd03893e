/*
 * Keeps at most one WifiLock at a time. acquireWifiLock releases any lock it holds, then creates
 * and acquires a new one with the given tag, but only if Wi-Fi is enabled. releaseWifiLock
 * releases the lock and clears the field.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockHolder {
    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;

    public boolean acquireWifiLock(Context context, String tag) {

        if (wifiLock != null) {
            releaseWifiLock();
        }

        // The application context is used for the system service when it is available, and the
        // passed context is the fallback when it is null.
        Context applicationContext = context.getApplicationContext();
        if(applicationContext != null){
            wifiManager = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);
        } else {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        if (wifiManager != null) {
            if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
                wifiLock = wifiManager.createWifiLock(tag);
                wifiLock.acquire();
            }
        }

        // Returns true even when Wi-Fi is off or no manager was found, in which case no lock is
        // held.
        return true;
    }

    public void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }
}
