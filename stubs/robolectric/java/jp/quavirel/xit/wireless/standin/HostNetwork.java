// Host piece (no phone behind it): the phone's Wi-Fi connection is this machine's network. The Wi-Fi
// info carries the address and MAC of this machine's first up, non-loopback IPv4 interface, and Wi-Fi
// is the active network, so the app finds an interface to search the tuner from.
package jp.quavirel.xit.wireless.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public final class HostNetwork {
    private HostNetwork() {
    }

    /** Connects the app's Wi-Fi to this machine's network; returns the address used (null if the machine has none). */
    public static InetAddress connectWifi(Application app) throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (!(address instanceof Inet4Address)) {
                    continue;
                }
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setInetAddress(address);
                byte[] mac = nic.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    shadowOf(info).setMacAddress(String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                            mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
                }
                shadowOf(info).setSSID("\"standin\"");
                shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
                WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
                shadowOf(wifi).setConnectionInfo(info);
                ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                return address;
            }
        }
        return null;
    }
}
