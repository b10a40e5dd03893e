package jp.co.quavirel.AirTunerService;

import java.util.List;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Tells whether the terminal is connected to a Wi-Fi network without encryption (or with WEP only),
 * over which copying a recording must not start.
 */
public class WifiChecker {
	public static boolean isConnectingUnsecureWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled()) return false;
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getBSSID() == null) return false;
		List<ScanResult> results = wifiManager.getScanResults();
		if (results == null) return false;
		for (ScanResult result : results) {
			if (info.getBSSID().equals(result.BSSID)) {
				String caps = result.capabilities;
				return caps == null || !(caps.contains("WPA") || caps.contains("RSN") || caps.contains("SAE"));
			}
		}
		return false;
	}
}
