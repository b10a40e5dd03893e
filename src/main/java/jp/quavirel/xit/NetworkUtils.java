/*
 * Static helpers for Wi-Fi and browser bookmark access; scanWifiNetworks returns an empty list
 * when the Wi-Fi service is missing or the scan request is refused.
 */
package jp.quavirel.xit;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class NetworkUtils {

	public static Uri getBookmarksUri() {
		return Uri.parse("content://browser/bookmarks");
	}

	public static String macAddressOf(WifiInfo wifi) {
		return (wifi == null) ? null : wifi.getMacAddress();
	}

	public static ArrayList<ScanResult> scanWifiNetworks(Context context) {
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();

		WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return results;
		}

		// getScanResults returns the latest results the system has, which may be older than the
		// scan just requested; networks with an empty SSID are dropped.
		if (wifi.startScan()) {
			for (ScanResult result : wifi.getScanResults()) {
				if (!result.SSID.isEmpty()) {
					results.add(result);
				}
			}
		}
		return results;
	}

}
