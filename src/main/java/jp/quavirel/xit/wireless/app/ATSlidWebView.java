/*
 * Adds a guarded page loader to the shared web view layout, plus a connectivity check. For channel
 * index 0, the check reports connected only when Wi-Fi DHCP info shows a nonzero gateway; for any
 * other index it always reports connected.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;

import jp.quavirel.xit.common.WebViewLayout;

public class ATSlidWebView extends WebViewLayout {

	public ATSlidWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void loadPage(String url){

		// Does nothing while the inherited webView is null.
		if(webView != null){
			webView.loadUrl(url);
		}
	}


	public static boolean isConnected(final Context context){
		if(DeviceModeConfig.getChannelIndex() != 0){
			return true;
		}
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean isConnected = false;
		if(manager != null){
			DhcpInfo info = manager.getDhcpInfo();
			if(info != null){
				if(info.gateway != 0){
					isConnected = true;
				}
			}
		}
		return isConnected;
	}

}
