/*
 * Builds the connection request sent to the tuner service and hands it to TunerCommands. It
 * gathers the client's IPv4 and MAC addresses from Wi-Fi info, network interfaces or a saved
 * preference. It combines them with the stored device URL and UDN, the pairing key and the XMPP
 * account, then picks a device type and ports from DeviceModeConfig. The inherited context must be
 * set before sendConnectDevice, because it reads preferences through that context and uses the
 * DeviceInfo that getDeviceInfo builds only when a context and a saved UDN exist. Each non-Eudra
 * connect increments the inherited deviceCount, which sendDisconnectDevice uses and then resets.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Messenger;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.quavirel.xit.NetworkUtils;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.NetAddressUtil;
import jp.quavirel.xit.common.RemotePemManager;
import jp.quavirel.xit.common.TunerCommands;

public class DeviceConnectionManager extends jp.quavirel.xit.common.DeviceConnectionManager
{
	/* class variables */
	private static DeviceConnectionManager instance = new DeviceConnectionManager();
    /**
     * Set to 0 when the last sendConnectDevice took the IP from WifiManager and to 1 when it fell
     * back to getHostIpAddress; it is written only when a Wi-Fi manager is available.
     */
    int fallbackIpUsed = 0;

	/**
	 * The instance is created eagerly when the class loads, so the null check only recreates it if
	 * the field has been cleared.
	 */
	public static DeviceConnectionManager getInstance2()
	{
		if (instance == null){
			instance = new DeviceConnectionManager();
		}
		return instance;
	}

	@Override
	public void sendCheckUpdateFirmware(Messenger messengerToService, int bootmode, FirmwareInfo firmwareInfo) {
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#sendCheckUpdateFirmware");
		TunerCommands.updateFirmware(messengerToService, bootmode, firmwareInfo);
	}

	/**
	 * Rebuilds a DeviceInfo from the saved URL and UDN on every call; returns null when context is
	 * unset or no UDN is stored, even if a URL is present.
	 */
	@Override
	public DeviceInfo getDeviceInfo(){
		if (context == null){
			return null;
		}

		SharedPreferences prefs = context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);

		// デバイスの接続先の情報を取得
		String url = prefs.getString("DeviceUrlKey", null);
		String udn = prefs.getString("DeviceUdnKey", null);
		String modelName = prefs.getString("DeviceModelNameKey", null);
		AppLogger.logDebug("StationTV", "DeviceConnectionManager#getDeviceInfo");
		AppLogger.logDebug("StationTV", ">> url : " + url);
		AppLogger.logDebug("StationTV", ">> udn : " + udn);
		AppLogger.logDebug("StationTV", ">> model name : " + modelName);

		DeviceInfo deviceInfo = new DeviceInfo(url, udn);
		if (udn == null){
			deviceInfo = null;
		}

		return deviceInfo;
	}

	/**
	 * Scans every interface's IPv4 addresses and keeps the last one that is up and not 127.0.0.x.
	 * It packs the address with the first octet in the low byte, the same order sendConnectDevice
	 * unpacks from WifiInfo. It returns 0 when no address qualifies or when enumeration throws.
	 */
	public int getHostIpAddress() {
		int decimalIpAddress = 0;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface nic = en.nextElement();
				for (Enumeration<InetAddress> addro = nic.getInetAddresses(); addro.hasMoreElements();) {
					byte[] addr = addro.nextElement().getAddress();
					if (addr.length != 4)
						continue;
					AppLogger.logError("StationTV", "getHostAddressList: address = " + (addr[0]&0xff) + "." + (addr[1]&0xff) + "." + (addr[2]&0xff) + "." + (addr[3]&0xff));
					if (addr[0]==(byte)0x7f && addr[1]==(byte)0x00 && addr[2]==(byte)0x00) {
						AppLogger.logError("StationTV", "getHostAddressList: loopback");
					} else if (nic.isUp() == false) {
						AppLogger.logError("StationTV", "getHostAddressList: not isUp");
					} else {
						decimalIpAddress = 0xff000000&((int)addr[3]<<24) | 0xff0000&((int)addr[2]<<16) | 0xff00&((int)addr[1]<<8) | (int)addr[0]&0xff;
					}
				}
			}
		} catch (Exception e) {}
		return decimalIpAddress;
	}

    // 端末IPアドレスの取得方法(0:WifiManager,1:ネットワークインタフェース)
    public int getFallbackIpUsed() {
        return fallbackIpUsed;
    }

	/**
	 * Looks for the MAC in this order: the saved preference (API 26 and later), then the WifiInfo
	 * text (below API 23), then the first NetAddressUtil host entry, then the saved preference
	 * again on outside channels.
	 */
	public void sendConnectDevice(Messenger messengerToService, Context context, boolean isEudraMode){
		AppLogger.logDebug("StationTV", "ATDeviceConnectionManager#sendConnectDevice");

		byte[] ipAddress = new byte[4];
		byte[] macAddress = new byte[6];
		boolean isObtainAddr = false;

		boolean getSharedPreferencesMacAddress = false;

		// On API 26 and later, the pairing MAC saved by an earlier inside-channel connect is tried
		// first; any failure, including a missing key, falls through to the Wi-Fi lookups below.
		if (Build.VERSION.SDK_INT >= 26) {

			try {
				SharedPreferences prefs = this.context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
				String tmpMacAddress = prefs.getString("preference_key_pairing_macaddress_key", null);

				if( tmpMacAddress == null ) {
					throw new Exception();
				}

				ByteArrayOutputStream addr_stream = new ByteArrayOutputStream();

				int i = 0;
				// Parses colon-separated text two hex digits at a time, stepping three characters
				// per byte; "0A:1B:..." yields 0x0A, 0x1B, and six groups give six bytes.
				for (i = 0; i < tmpMacAddress.length(); i += 3) {
					int nibble1 = Integer.parseInt(tmpMacAddress.substring(i, i + 1), 16);
					int nibble0 = Integer.parseInt(tmpMacAddress.substring(i + 1, i + 2), 16);
					addr_stream.write( (byte)(nibble1 * 16 + nibble0) );
				}

				macAddress = addr_stream.toByteArray();

				isObtainAddr = true;
				getSharedPreferencesMacAddress = true;

				AppLogger.logError("StationTV", "sendConnectDevice Read MAC Address = " + tmpMacAddress);
			} catch (Exception e) {

			}

		}



		WifiManager wifiManager = (WifiManager)this.context.getSystemService( Context.WIFI_SERVICE );
		if(wifiManager != null){
			// 端末情報を取得
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			
			int ip = wifiInfo.getIpAddress();

            // Reset on every connect so the flag describes only this call.
            fallbackIpUsed = 0;

			// IPアドレスを取得できないときはネットワークインタフェースから取得
            if( ip == 0x00000000 && (DeviceModeConfig.getChannelIndex() != 0 || DeviceModeConfig.isHpSlate21Device())) {
                // The interface scan replaces the Wi-Fi address only when Wi-Fi reports 0 and
                // either the channel is an outside one or the device check matches.
                ip = getHostIpAddress();

                fallbackIpUsed = 1;
			}

			// WifiInfo keeps the first octet in the low byte, so shifting right by 0, 8, 16 and 24
			// restores dotted order; 0x0501A8C0 becomes 192, 168, 1, 5.
			ipAddress[0] = (byte)((ip >> 0) & 0xFF);
			ipAddress[1] = (byte)((ip >> 8) & 0xFF);
			ipAddress[2] = (byte)((ip >> 16) & 0xFF);
			ipAddress[3] = (byte)((ip >> 24) & 0xFF);

			// Skipped when the saved preference already supplied the MAC.
			if(!isObtainAddr) {
				// MAC アドレス文字列を取得
				String tmpMacStr = NetworkUtils.macAddressOf(wifiInfo);

				// APIバージョンが23未満でMAC アドレス文字列を取得できたとき
				if( (Build.VERSION.SDK_INT < 23) & (tmpMacStr != null && tmpMacStr.length() >= 3) ) {

					// Uses the same three-characters-per-byte parse as the preference path.
					ByteArrayOutputStream addr_stream = new ByteArrayOutputStream();

					int i = 0;
					for (i = 0; i < tmpMacStr.length(); i += 3) {
						int nibble1 = Integer.parseInt(tmpMacStr.substring(i, i + 1), 16);
						int nibble0 = Integer.parseInt(tmpMacStr.substring(i + 1, i + 2), 16);
						addr_stream.write( (byte)(nibble1 * 16 + nibble0) );
					}

					macAddress = addr_stream.toByteArray();
					isObtainAddr = true;

				} else {
					// 取得できないor23以上のバージョンなのでgetHostAddressList を使って取得
					List<NetAddressUtil.HostAddress> addrs = NetAddressUtil.getHostAddressList(this.context);
					// An empty list leaves macAddress at its initial zeroed six-byte array with
					// isObtainAddr still false.
					if(addrs.size() > 0){
						macAddress = addrs.get(0).macAddress;
						isObtainAddr = true;
					}
				}
			}
		}


		// The write-back and read-back below run only when the MAC did not come from preferences.
		if( !getSharedPreferencesMacAddress ) {
			try {
				SharedPreferences prefs = this.context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);

				// The inside channel (index 0) stores a freshly obtained MAC as upper-case,
				// colon-separated hex, so later API 26+ connects and outside-channel connects can
				// reuse it.
				if( isObtainAddr && DeviceModeConfig.getChannelIndex() == 0 ) {
					// 書き込み処理
					String tmpAddr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",macAddress[0],macAddress[1],macAddress[2],macAddress[3],macAddress[4],macAddress[5]);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("preference_key_pairing_macaddress_key", tmpAddr);
					editor.commit();

					AppLogger.logError("StationTV", String.format("sendConnectDevice Write MAC Address = %02X:%02X:%02X:%02X:%02X:%02X",macAddress[0],macAddress[1],macAddress[2],macAddress[3],macAddress[4],macAddress[5]));
				}

				// 取得できないときに読み込む
				if(!isObtainAddr && DeviceModeConfig.getChannelIndex() != 0) {
					// Outside channels that found no MAC fall back to the one the inside channel
					// stored; if none is stored, the zeroed array stays.
					String tmpMacAddress = prefs.getString("preference_key_pairing_macaddress_key", null);
					if( tmpMacAddress != null ) {
						ByteArrayOutputStream addr_stream = new ByteArrayOutputStream();

						int i = 0;
						for (i = 0; i < tmpMacAddress.length(); i += 3) {
							int nibble1 = Integer.parseInt(tmpMacAddress.substring(i, i + 1), 16);
							int nibble0 = Integer.parseInt(tmpMacAddress.substring(i + 1, i + 2), 16);
							addr_stream.write( (byte)(nibble1 * 16 + nibble0) );
						}

						macAddress = addr_stream.toByteArray();
					}
				}
			} catch( Exception e ) {

			}
		}


        AppLogger.logError("StationTV", "sendConnectDevice IP Address = " +
                (ipAddress[0] & 0xFF) + "." +
                (ipAddress[1] & 0xFF) + "." +
                (ipAddress[2] & 0xFF) + "." +
                (ipAddress[3] & 0xFF));
        AppLogger.logError("StationTV", String.format("sendConnectDevice MAC Address = %02X:%02X:%02X:%02X:%02X:%02X",macAddress[0],macAddress[1],macAddress[2],macAddress[3],macAddress[4],macAddress[5]));


		// 端末との接続に必要な情報
		DeviceInfo deviceInfo = this.getDeviceInfo();

		// getDeviceInfo returns null unless a UDN is saved, so a device must have been chosen and
		// stored before connecting.
		deviceInfo.SetClientIpAddress(ipAddress);
		deviceInfo.SetClientMacAddress(macAddress);

		SharedPreferences prefs = this.context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);

		String pairingKey = prefs.getString("preference_key_pairing_key", null);
		AppLogger.logError("StationTV", "sendConnectDevice pairing key = " + (pairingKey != null ? "****" : null));
		XmppAccount xmppAccount = null;
		String wifiPassword = prefs.getString("preference_key_xmmp_account_password", null);

		// Without a saved account password the pairing key is dropped, so the key is sent only
		// when both values are stored.
		if (wifiPassword == null){
			pairingKey = null;
		}

		if (pairingKey != null){
			ByteArrayOutputStream key_stream = new ByteArrayOutputStream();
			// The pairing key is plain hex with no separators, two characters per byte, so "0A1B"
			// becomes 0x0A, 0x1B.
			for (int i=0; i<pairingKey.length(); i+=2){
				int nibble1 = Integer.parseInt(pairingKey.substring(i,i+1), 16);
				int nibble0 = Integer.parseInt(pairingKey.substring(i+1,i+2), 16);
				key_stream.write((byte)(nibble1 * 16 + nibble0));
			}
			deviceInfo.SetPairingKey(key_stream.toByteArray());
		}

		// These are the default UPnP and stream ports; only mode 6 changes them, and they are sent
		// only on outside channels.
		int upnpPort = 49152;
		int streamPort = 50125;

		// Maps the configured mode to the device type sent to the service; the numbers do not
		// always match (mode 1 gives 0, mode 12 gives 8), and any unlisted mode gets type 1.
		if( DeviceModeConfig.getMode() == 1 )
		{
			deviceInfo.SetDeviceType(0);
		}
		else if( DeviceModeConfig.getMode() == 4 )
		{
			deviceInfo.SetDeviceType(3);
		}
		else if( DeviceModeConfig.getMode() == 5 )
		{
			deviceInfo.SetDeviceType(4);
		}
		else if( DeviceModeConfig.getMode() == 6 )
		{
			deviceInfo.SetDeviceType(5);

			// Mode 6 uses a saved tunnel port instead of 49152 when one is stored, and it sends
			// stream port 0.
			int upnpTunnelPort = prefs.getInt("preference_key_upnp_tunnel_port", 0);
			if( upnpTunnelPort != 0 )
			{
				upnpPort = upnpTunnelPort;
			}
			streamPort = 0;
		}
		else if( DeviceModeConfig.getMode() == 7 )
		{
			deviceInfo.SetDeviceType(6);
		}
		else if( DeviceModeConfig.getMode() == 8 )
		{
			deviceInfo.SetDeviceType(7);
		}
		else if( DeviceModeConfig.getMode() == 12 )
		{
			deviceInfo.SetDeviceType(8);
		}
		else if( DeviceModeConfig.getMode() == 10 )
		{
			deviceInfo.SetDeviceType(10);
		}
		else if( DeviceModeConfig.getMode() == 11 )
		{
			deviceInfo.SetDeviceType(11);
		}
		else if( DeviceModeConfig.getMode() == 13 )
		{
			deviceInfo.SetDeviceType(13);
		}
        else if( DeviceModeConfig.getMode() == 14 )
        {
            deviceInfo.SetDeviceType(14);
        }
		else if( DeviceModeConfig.getMode() == 15 )
        {
            deviceInfo.SetDeviceType(15);
        }
		else
		{
			deviceInfo.SetDeviceType(1);
		}

		String pathFileNamePem = "";

		// アウトサイドチャンネルのみ下記のパラメータを設定する
		if (DeviceModeConfig.getChannelIndex() != 0)
		{
			// イベントポートは 55500～55600 の範囲にする
			int eventingPort = prefs.getInt("preference_key_outside_event_port", 0);
			// Keeps the saved port only inside 55500 to 55600; 0 or a missing value becomes 55500,
			// 55550 is kept, and 56000 also becomes 55500.
			eventingPort = (eventingPort >= 55500) ? eventingPort : 55500;
			eventingPort = (eventingPort <= 55600) ? eventingPort : 55500;

			deviceInfo.SetEventingPort(eventingPort);
			deviceInfo.SetMinEventingPort(55500);     // 最小ポート 55500
			deviceInfo.SetMaxEventingPort(55600);     // 最大ポート 55600
			deviceInfo.SetUpnpPort(upnpPort);
			deviceInfo.SetStreamPort(streamPort);

			// The XMPP account is built only here, so inside channels send a null account.
			xmppAccount = new XmppAccount();
			xmppAccount.setPassword(wifiPassword);
			xmppAccount.setPort(prefs.getString("preference_key_xmmp_account_port", null));
			xmppAccount.setResourceId(prefs.getString("preference_key_xmmp_account_resourceid", null));
			xmppAccount.setUserName(prefs.getString("preference_key_xmmp_account_username", null));
			xmppAccount.setXmppServerName(prefs.getString("preference_key_xmmp_account_servername", null));

			// Pemファイルをアセットからコピーしてパスを取得
			RemotePemManager.copyPemFromAssets(context, context.getResources().getAssets());
			// The PEM is copied out of the assets before its path is read, and only outside
			// channels pass a non-empty path.
			pathFileNamePem = RemotePemManager.getPemFilePath(context);
			AppLogger.logError("StationTV", "pemPath = " + pathFileNamePem);
		}

		// Channel indexes 0, 1 and 2 pass through unchanged; any other index sends channel 0.
		int channel = 0;
		switch (DeviceModeConfig.getChannelIndex())
		{
			case 0:
				// IN SIDE CHANNEL では CHANNEL = 0 固定
				channel = 0;
				break;
			case 1:
				// OUT SIDE CHANNEL
				channel = 1;
				break;
			case 2:
				// EMBED OUT SIDE CHANNEL
				channel = 2;
				break;
		}

		// Eudra mode sends the account without a PEM, passing a wait of 180 in recording mode.
		// Otherwise the PEM variant is used, and only that path is counted in deviceCount for
		// disconnect.
		if( isEudraMode )
		{
			if (DeviceModeConfig.isRecordingMode())
			{
				TunerCommands.sendDeviceAccountWithWait(messengerToService, deviceInfo, channel, xmppAccount, 180);
			}
			else
			{
				TunerCommands.sendDeviceAccount(messengerToService, deviceInfo, channel, xmppAccount);
			}
		}
		else
		{
			TunerCommands.sendDeviceAccountWithPem(messengerToService, deviceInfo, channel, xmppAccount, pathFileNamePem);
			this.deviceCount++;
		}
	}

	@Override
	public void sendDisconnectDevice(Messenger messengerToService) {
		AppLogger.logDebug("StationTV", "ATDeviceConnectionManager#sendDisconnectDevice");

		// Connect can send channel 2, but disconnect sends 1 for every outside index.
		int channel = (DeviceModeConfig.getChannelIndex() != 0) ? 1 : 0;

		DeviceInfo deviceInfo = this.getDeviceInfo();
		// Issues one selectDevice per counted non-Eudra connect, then resets the count so repeated
		// disconnects send nothing more.
		for (int i=0; i<this.deviceCount; i++){
			TunerCommands.selectDevice(messengerToService, deviceInfo, channel);
		}
		this.deviceCount = 0;
	}

}
