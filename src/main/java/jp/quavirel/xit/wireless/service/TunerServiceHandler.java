/*
 * Connects a tuner control interface to Android Messenger clients. Each handle method turns a
 * request Message into a reply Message, or into null when no reply is sent, while tuner callbacks
 * fan notification Messages out to client lists. Connection count, state, device info, broadcast
 * control and cloud tunnels live in the shared ServiceContext. This class keeps its own registered
 * clients, the last pairing key and a flag that is raised while the tuner connects.
 * handleConnectDevice stores the device info that later handlers read, and handleDisconnectDevice
 * tears the tuner down only when the session's count returns to zero. Firmware is first
 * version-checked, then installed from a network URL or served to the tuner over local HTTP on
 * port 8003.
 */
package jp.quavirel.xit.wireless.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.AirTunerInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.Message.BmlOutputPositionParam;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.co.quavirel.AirTunerService.Message.PlayControlParam;
import jp.co.quavirel.AirTunerService.Message.RecordingControlParam;
import jp.co.quavirel.AirTunerService.Message.WebSurfingOnPreviewControlParam;
import jp.co.quavirel.AirTunerService.NetworkInterfaceModeT;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.VersionClass;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.broadcast.ServiceContext;
import jp.quavirel.broadcast.MessengerHub;
import jp.quavirel.broadcast.TunerDbAccess;
import jp.quavirel.log.DeviceConfig;
import jp.quavirel.stationtv.util.LogHelper;

import org.json.JSONObject;

public class TunerServiceHandler implements ControlInterface.TunerFoundCallback, ControlInterface.TunerInfoCallback, ControlInterface.WebSocketCallback, MessengerHub {
	/**
	 * Reply Messengers added by handleRegisterReceiver; every access goes through a synchronized
	 * method of this object.
	 */
	private List<Messenger> clients;
	private Context context;
	private ControlInterface tuner;
	
	/**
	 * Shared session that holds the connection count, device info and cloud, broadcast and
	 * reservation helpers used by nearly every handler.
	 */
	private ServiceContext session = null;
	
	/**
	 * Last pairing key fetched from the tuner in handleConnectDevice or accepted by
	 * handleAuthenticatePairing; it is forwarded to clients in the 1008 notification.
	 */
	private byte []pairingKey = null;
	
	/**
	 * True only around the tuner.connect call in handleConnectDevice, so onTunerFound stays silent
	 * during that window.
	 */
	private boolean connecting = false;
	
	/**
	 * Fields are assigned before this object is registered as the tuner's info, found and
	 * web-socket callback, so a callback never sees them unset.
	 */
	public TunerServiceHandler(ControlInterface tuner, Context context, ServiceContext session) {
		this.tuner = tuner;
		this.context = context;
		this.session = session;
		clients = new ArrayList<Messenger>();
		this.tuner.setNotifyTunerInfoCallback(this);
		this.tuner.setNotifyTunerFoundCallback(this);
		this.tuner.setNotifyWebSocketCallBack(this);
	}

	@Override
	public synchronized List<Messenger> getClientMessengers() {
		List<Messenger> copy = new ArrayList<Messenger>();
		copy.addAll(clients);
		return copy;
	}

	@Override
	public Message handleConnectDb(Message msg) {
		String cacheFolder = msg.getData().getString("String");

		Message message = Message.obtain(null, 1000);
		message.arg1 = 0;
		
		String authority = ProviderUris.getAuthority();
		LogHelper.logDebug("StationTV", "ConnectDB authority = " + authority);
		
		message.getData().putString("String", authority + "/" + session.getDeviceInfo().GetUDN() + "/");

		return message;
	}

	@Override
	public Message handleSetTimeout(Message msg) {
		int channelType = msg.arg1;
		return null;
	}

	@Override
	public Message handleIsConnectedDevice(Message msg) {
		Message response = Message.obtain(null, 1015);
		response.arg1 = session.getState();
		if (session.getDeviceCode() > 0) {
			response.arg2 = 1;
		} else {
			response.arg2 = 0;
		}
		return response;
	}

	@Override
	public Message handleStartUpdateCache(Message msg) {
		if (session.isCloudEnabled()) {
			LogHelper.logDebug("StationTV", "before OpenPort port = " + session.getDeviceInfo().GetUpnpPort());
			session.getCloudPluginInterface().requestTunnel(session.getDeviceInfo().GetUpnpPort());
		}
		LogHelper.logDebug("StationTV", "StartUpdateCache ret = " + tuner.doUpdateCache());
		return null;
	}

	@Override
	public Message handleOpenStreamPort(Message msg) {
		Message response = null;
		if (session.isCloudEnabled()) {
			int port = session.getBroadcastController().getStatus();
			LogHelper.logDebug("StationTV", "before OpenStreamPort port = " + port);
			// A port of 0 means no stream port is available
			if (port == 0 || session.getCloudPluginInterface().requestStreamTunnel(port).getError() != 0) {
				response = Message.obtain(null, 1035);
				response.arg1 = -1;
			}
		} else {
			response = Message.obtain(null, 1035);
			response.arg1 = -1;
		}
		return response;
	}

	@Override
	public void reset() {
		if (this.tuner == null) {
			return;
		}
		session.getCloudPluginInterface().stopCloudTuner();
	}
	
	@Override
	public Message handleConnectDevice(Message msg) {
		LogHelper.logDebug("ServiceInterface", "Enter ConnectDevice");
		Message response = Message.obtain(null, 1003);
		response.arg1 = -1;
		response.arg2 = 0;

		Bundle data = msg.getData();
		data.setClassLoader(context.getClassLoader());
		DeviceInfo deviceInfo = data.getParcelable("DeviceInfo");
		if (deviceInfo == null) {
			return response;
		}

		// When the count is already 1 or more, the tuner is already set up, so the count is raised
		// and success is returned without touching the tuner.
		int deviceCode = session.getDeviceCode();
		if (deviceCode >= 1) {
			session.connect();
			response.arg1 = 0;
			LogHelper.logDebug("ServiceInterface", "IncrementConnectdCount count = " + session.getDeviceCode());
			return response;
		}

		// Init runs only once per tuner lifetime; tuner.destroy in the failure paths below makes a
		// later call initialize again.
		if (!tuner.isInitialized()) {
			int ret = tuner.init(ControlInterface.TunerTypeT.AIR_TUNER, ControlInterface.SegmentTypeT.FULL_SEG);
			if (ret != 0) {
				LogHelper.logDebug("ServiceInterface", "init failed");
				return response;
			}
		}
		
		// The request's arg1 selects the mode: 0 is local mode, which registers the server UUID,
		// and any other value is cloud mode, which skips that step.
		int isCloudMode = msg.arg1;
		
		int result = -1;
		
		boolean enablePisClient = true;
		boolean enableReservationDuplicationInfo = true;
		
		LogHelper.logDebug("ServiceInterface", "before setServerUUID udn = " + deviceInfo.GetUDN());
		
		// Maps the request's device type to an interface mode and two feature flags. Types not
		// listed, such as 12, keep the default mode with both flags true.
		NetworkInterfaceModeT direction = NetworkInterfaceModeT.NetworkInterface_Retail;
		
		if (deviceInfo.GetDeviceType() == 0) {
			direction = NetworkInterfaceModeT.NetworkInterface_Retail;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 1) {
			direction = NetworkInterfaceModeT.NetworkInterface_YBB;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 2) {
			direction = NetworkInterfaceModeT.NetworkInterface_Retail;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 3) {
			direction = NetworkInterfaceModeT.NetworkInterface_BR310L;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 4) {
			direction = NetworkInterfaceModeT.NetworkInterface_BR310W;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 5) {
			direction = NetworkInterfaceModeT.NetworkInterface_PCATS001;
			enablePisClient = true;
			enableReservationDuplicationInfo = false;
		} else if (deviceInfo.GetDeviceType() == 6) {
			direction = NetworkInterfaceModeT.NetworkInterface_DT195;
			enablePisClient = true;
			enableReservationDuplicationInfo = false;
		} else if (deviceInfo.GetDeviceType() == 7) {
			direction = NetworkInterfaceModeT.NetworkInterface_PCATS002;
			enablePisClient = true;
			enableReservationDuplicationInfo = false;
		} else if (deviceInfo.GetDeviceType() == 8) {
			direction = NetworkInterfaceModeT.NetworkInterface_MAC_ATS;
			enablePisClient = true;
			enableReservationDuplicationInfo = false;
		} else if (deviceInfo.GetDeviceType() == 9) {
			direction = NetworkInterfaceModeT.NetworkInterface_POE_MP4000;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 10) {
			direction = NetworkInterfaceModeT.NetworkInterface_AIR100W;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 11) {
			direction = NetworkInterfaceModeT.NetworkInterface_SMB100;
			enablePisClient = true;
			enableReservationDuplicationInfo = false;
		} else if (deviceInfo.GetDeviceType() == 13) {
			direction = NetworkInterfaceModeT.NetworkInterface_AIR50;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 14) {
			direction = NetworkInterfaceModeT.NetworkInterface_AIR110W;
			enablePisClient = true;
			enableReservationDuplicationInfo = true;
		} else if (deviceInfo.GetDeviceType() == 15) {
			direction = NetworkInterfaceModeT.NetworkInterface_BAUL201;
			enablePisClient = false;
			enableReservationDuplicationInfo = true;
		}
		// The global mode is set before setServerUUID and connect, which both run after it.
		DeviceConfig.setMode(direction);

		if (isCloudMode == 0) {
			// Registers the device UDN bytes with the client's IP and MAC. On a nonzero result,
			// cloud tunnels are released, the tuner is destroyed and the result code is returned
			// in arg1.
			result = tuner.setServerUUID(0, 0, 0, 0, 0, 0, deviceInfo.GetUDN().getBytes(), deviceInfo.GetClientIpAddress(), deviceInfo.GetClientMacAddress(), direction);
			if (result != 0) {
				LogHelper.logDebug("ServiceInterface", "connect loop failed, result" + result);
	
				session.getCloudPluginInterface().stopCloudTuner();
				session.getCloudPluginInterface().releaseTunnels();
	
				tuner.destroy();
				response.arg1 = result;
				return response;
			}
			
			// Tells every registered client, with code 1028, that server UUID registration
			// succeeded; this happens before the connect below is attempted.
			broadcast(1028, 0, 0);
		}
		
		//switch on pis
		tuner.setEnablePisClient(enablePisClient);
		
		LogHelper.logDebug("ServiceInterface", "after setServerUUID result = " + String.format("0x%x", result));

		LogHelper.logDebug("ServiceInterface", "before connect url = " + deviceInfo.GetUrl());
		// The flag brackets the blocking connect so that found-notifications raised by the tuner
		// meanwhile are not passed on to clients.
		connecting = true;
		result = tuner.connect(deviceInfo.GetUrl());
		connecting = false;
		LogHelper.logDebug("ServiceInterface", "after connect result = " + result);
		if (result != 0) {
			LogHelper.logDebug("ServiceInterface", "connect failed");

			// Unlike the UUID failure path, cloud teardown here runs only in cloud mode.
			if (isCloudMode != 0) {
				session.getCloudPluginInterface().stopCloudTuner();
				session.getCloudPluginInterface().releaseTunnels();
			}

			tuner.destroy();

			return response;
		}

		String udnFromAirTuner = null;
		// The tuner is connected at this point, so a mismatch must disconnect it before destroying
		// it. A null tuner info counts as a mismatch.
		AirTunerInfo airTunerInfo = tuner.getAirTunerInfo(true);
		if (airTunerInfo != null) {
			udnFromAirTuner = airTunerInfo.getUniqueDeviceName();
		}
		LogHelper.logDebug("ServiceInterface", "connect udn = " + udnFromAirTuner);

		if ((udnFromAirTuner == null) || (udnFromAirTuner.compareTo(deviceInfo.GetUDN()) != 0)) {
			LogHelper.logDebug("ServiceInterface", "invalid udn");

			tuner.disconnect();

			if (isCloudMode != 0) {
				session.getCloudPluginInterface().stopCloudTuner();
				session.getCloudPluginInterface().releaseTunnels();
			}

			tuner.destroy();

			return response;
		}

		// The connection count is raised only after the UDN check passes, so failed attempts never
		// leave the count raised.
		session.connect();

		response.arg1 = 0;

		XmppAccount account = null;

		// This local variable shadows the field. A key supplied by the caller is preferred; only
		// when it is absent is a key requested from the tuner and kept in the field. If both are
		// null, arg1 becomes -1001 and authentication is skipped.
		byte []pairingKey = deviceInfo.GetPairingKey();
		if (pairingKey == null) {
			this.pairingKey = tuner.requestPairingKey();
			LogHelper.logDebug("ServiceInterface", "encryptedPairingKey length = " + (this.pairingKey != null ? this.pairingKey.length : 0));
		}
		byte []encryptedPairingKey = (pairingKey != null) ? pairingKey : this.pairingKey;
		if (encryptedPairingKey == null) {
			response.arg1 = -1001;
		} else {
			result = tuner.requestPairingAuth(encryptedPairingKey);
			LogHelper.logDebug("ServiceInterface", "requestPairingAuth ret = " + result);

			if (result != 0) {
				response.arg1 = -1001;
			}
		}

		// In local mode the XMPP account is skipped only when the caller gave a pairing key and
		// the device type is outside the listed set, that is types 1, 2, 12 or any unlisted value.
		// Cloud mode never fetches it, and the session's enabled flag is set to match the mode.
		if (isCloudMode == 0) {
			if (pairingKey != null && !(deviceInfo.GetDeviceType() == 0 ||
					deviceInfo.GetDeviceType() == 3 ||
					deviceInfo.GetDeviceType() == 4 ||
					deviceInfo.GetDeviceType() == 5 ||
					deviceInfo.GetDeviceType() == 6 ||
					deviceInfo.GetDeviceType() == 7 ||
					deviceInfo.GetDeviceType() == 8 ||
					deviceInfo.GetDeviceType() == 9 ||
					deviceInfo.GetDeviceType() == 10 ||
					deviceInfo.GetDeviceType() == 11 ||
					deviceInfo.GetDeviceType() == 13 ||
					deviceInfo.GetDeviceType() == 14 ||
					deviceInfo.GetDeviceType() == 15)) {
				account = null;
			} else {
				// The error code is only logged; a null account just leaves the XmppAccount entry
				// out of the 1008 notification.
				ReturnValue ret = tuner.getXmppAccount();
				result = ret.getError();
				account = (XmppAccount) ret.getObject();
				LogHelper.logDebug("ServiceInterface", "getXmppAccount ret = " + result);
	
				if (account != null) {
					LogHelper.logDebug("ServiceInterface", "getXmppAccount UserName = " + account.getUserName());
					LogHelper.logDebug("ServiceInterface", "getXmppAccount Password = ****");
					LogHelper.logDebug("ServiceInterface", "getXmppAccount Port = " + account.getPort());
					LogHelper.logDebug("ServiceInterface", "getXmppAccount ResourceId = " + account.getResourceId());
					LogHelper.logDebug("ServiceInterface", "getXmppAccount XmppServerName = " + account.getXmppServerName());
				}
			}
			session.setEnabled(false);
		} else {
			session.setEnabled(true);
		}
		
		// Stored before tuning, so broadcast tuning and later handlers such as handleGetDeviceInfo
		// read this device's info.
		session.setDeviceInfo(deviceInfo);
		session.getBroadcastController().setListener(null);

		// The UDN passed here is the tuner-reported one, which the earlier check proved equal to
		// the requested UDN.
		if (!session.getBroadcastController().tuneBroadcast(udnFromAirTuner, null)) {
			// 未処理のデータベースを破棄
			TunerDbAccess.deleteAll(context, "reservation");
			TunerDbAccess.deleteAll(context, "event");
			LogHelper.logDebug("ServiceInterface", "non GetChannelList");
		}
        
        // The mode chosen for device type 9 allows one duplicate record schedule; every other mode
        // allows none.
        if (direction == NetworkInterfaceModeT.NetworkInterface_POE_MP4000) {
        	tuner.setAllowDuplicateRecordScheduleCount(1);
        } else {
        	tuner.setAllowDuplicateRecordScheduleCount(0);
        }
        tuner.setEnableReservationDuplicationInfo(enableReservationDuplicationInfo);

		// Notification 1008 carries the state and the pairing-key field, not the caller's key, so
		// it holds whatever was last fetched or authenticated and may be null.
		Message message = Message.obtain(null, 1008);
		message.arg1 = session.getState();
		message.getData().putByteArray("PairingKey", this.pairingKey);
		
		if (account != null) {
			message.getData().putParcelable("XmppAccount", account);
		}
		
		try {
			// The catch sits outside the loop, so a RemoteException from one client ends the loop
			// and later clients do not get this message.
			for (Messenger client : getClientMessengers()) {
				client.send(Message.obtain(message));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		LogHelper.logDebug("ServiceInterface", "Exit ConnectDevice");

		return response;
	}
	
	/**
	 * Sends a bare code with two int arguments to every registered client.
	 * Message.obtain(response) gives each send its own copy of the template message.
	 */
	private void broadcast(int code, int arg1, int arg2) {
		Message response = Message.obtain(null, code);
		response.arg1 = arg1;
		response.arg2 = arg2;
		try {
			for (Messenger client : getClientMessengers()) {
				client.send(Message.obtain(response));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Message handleDisconnectDevice(Message msg) {
		LogHelper.logDebug("StationTV", "Enter DisconnectDevice");

		Bundle data = msg.getData();
		data.setClassLoader(context.getClassLoader());
		DeviceInfo deviceInfo = data.getParcelable("DeviceInfo");
		
		if (deviceInfo == null) {
			return null;
		}

		LogHelper.logDebug("StationTV", "DisconnectDevice: 接続済み参照カウント = " + session.getDeviceCode());

		// A zero count returns before session.disconnect, so extra disconnect requests cannot push
		// the count below zero.
		if (session.getDeviceCode() == 0) {
			return null;
		}

		session.disconnect();
		
		if (session.getDeviceCode() != 0) {
			return null;
		}

		// Pending record notifications, reservation updates and program fetchers are finished or
		// stopped before the tuner is disconnected and destroyed.
		session.getRecordContentManager().waitForNotifyThread();
		session.getReserveInterface().waitForUpdate();
		session.getProgramHandler().stopAllFetchers(null);

		LogHelper.logDebug("StationTV", "DisconnectDevice: before disconnect");

		tuner.disconnect();

		LogHelper.logDebug("StationTV", "DisconnectDevice: after disconnect");

		// Cloud tunnels are released after the tuner disconnect and before destroy.
		if (session.isCloudEnabled()) {
			session.getCloudPluginInterface().stopCloudTuner();
			session.getCloudPluginInterface().releaseTunnels();
		}

		LogHelper.logDebug("StationTV", "DisconnectDevice: before destroy");

		tuner.destroy();

		LogHelper.logDebug("StationTV", "DisconnectDevice: after destroy");

		Message message = Message.obtain(null, 1009);
		message.arg1 = session.getState();
		try {
			for (Messenger client : getClientMessengers()) {
				client.send(Message.obtain(message));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		LogHelper.logDebug("StationTV", "Exit DisconnectDevice");

		return null;
	}

	@Override
	public synchronized Message handleRegisterReceiver(Message msg) {
		clients.add(msg.replyTo);
		Message response = Message.obtain(null, 1004);
		response.arg1 = 0;
		response.arg2 = session.getState();
		return response;
	}

	@Override
	public synchronized Message handleUnregisterReceiver(Message msg) {
		clients.remove(msg.replyTo);
		return null;
	}

	@Override
	public Message handleGetDeviceInfo(Message msg) {
		LogHelper.logDebug("StationTV", "Enter GetDeviceInfo");

		Message response = Message.obtain(null, 1006);
		response.arg1 = 0;

		DeviceInfo deviceInfo = session.getDeviceInfo();
		AirTunerInfo airTunerInfo = tuner.getAirTunerInfo();

		if (airTunerInfo == null) {
			LogHelper.logDebug("StationTV", "GetDeviceInfo: airTunerInfo == null");
			response.arg1 = -1;
		} else {
			deviceInfo.SetFriendlyName(airTunerInfo.getFriendlyName());
			deviceInfo.SetModelName(airTunerInfo.getModelName());
			deviceInfo.SetModelNumber(airTunerInfo.getModelNumber());
			deviceInfo.SetMacAddress2GHz(airTunerInfo.getMacAddress2GHz());
			deviceInfo.SetMacAddress5GHz(airTunerInfo.getMacAddress5GHz());
			deviceInfo.SetMacAddressEther(airTunerInfo.getMacAddressEther());

			VersionClass versionClass = airTunerInfo.getVersion();
			// Builds a dotted version text; major 3, minor 1, subminor 12 gives "3.1.12".
			String version = "" + versionClass.getMajorVersion();
			version += ".";
			version += versionClass.getMinorVersion();
			version += ".";
			version += versionClass.getSubMinorVersion();
			deviceInfo.SetVersion(version);
			deviceInfo.SetSerialNumber(airTunerInfo.getSerialNumber());

			// Only the three known storage states are copied; any other value leaves the
			// previously stored state unchanged. The second storage block below follows the same
			// rule.
			switch (airTunerInfo.getStorageState()) {
			case NOT_CONNECTED:
				deviceInfo.SetStorageState(DeviceInfo.StrageState.NOT_CONNECTED);
				break;
			case NOT_INITIALIZED:
				deviceInfo.SetStorageState(DeviceInfo.StrageState.NOT_INITIALIZED);
				break;
			case USEABLE:
				deviceInfo.SetStorageState(DeviceInfo.StrageState.USEABLE);
				break;
			default:
				break;
			}

			deviceInfo.SetStorageTotal(airTunerInfo.getStorageTotal());
			deviceInfo.SetStorageUsed(airTunerInfo.getStorageUsed());
			deviceInfo.SetStorageFree(airTunerInfo.getStorageFree());
			deviceInfo.SetStorageAssumedBitrate(airTunerInfo.getStorageAssumedBitrate());
			deviceInfo.SetStorageTotalByte(airTunerInfo.getStorageTotalByte());
			deviceInfo.SetStorageUsedByte(airTunerInfo.getStorageUsedByte());
			deviceInfo.SetStorageFreeByte(airTunerInfo.getStorageFreeByte());

			switch (airTunerInfo.getStorageState2()) {
			case NOT_CONNECTED:
				deviceInfo.setStorageState2(DeviceInfo.StrageState.NOT_CONNECTED);
				break;
			case NOT_INITIALIZED:
				deviceInfo.setStorageState2(DeviceInfo.StrageState.NOT_INITIALIZED);
				break;
			case USEABLE:
				deviceInfo.setStorageState2(DeviceInfo.StrageState.USEABLE);
				break;
			default:
				break;
			}

			deviceInfo.setStorageTotal2(airTunerInfo.getStorageTotal2());
			deviceInfo.setStorageUsed2(airTunerInfo.getStorageUsed2());
			deviceInfo.setStorageFree2(airTunerInfo.getStorageFree2());
			deviceInfo.setStorageAssumedBitrate2(airTunerInfo.getStorageAssumedBitrate2());
			deviceInfo.setStorageTotalByte2(airTunerInfo.getStorageTotalByte2());
			deviceInfo.setStorageUsedByte2(airTunerInfo.getStorageUsedByte2());
			deviceInfo.setStorageFreeByte2(airTunerInfo.getStorageFreeByte2());

			deviceInfo.SetAttenuator(airTunerInfo.getAttenuator());
		}

		response.getData().putParcelable("DeviceInfo", deviceInfo);

		LogHelper.logDebug("StationTV", "Exit GetDeviceInfo");

		return response;
	}

	@Override
	public Message handleFormatDrive(Message msg) {
		int ret = tuner.formatDrive();
		Message response = Message.obtain(null, 1017);
		response.arg1 = ret;
		return response;
	}

	@Override
	public Message handleAuthenticatePairing(Message msg) {
		byte []encryptedPairingKey = msg.getData().getByteArray("byte[]");
		int result = tuner.requestPairingAuth(encryptedPairingKey);
		if (result == 0) {
			this.pairingKey = encryptedPairingKey;
		}
		LogHelper.logDebug("ServiceInterface", "AuthenticatePairing: result = " + result);
		Message message = Message.obtain(null, 1013);
		message.arg1 = result;
		return message;
	}

	@Override
	public Message handleQueue(Message msg) {
		Message response = Message.obtain(null, 1025);
		response.arg1 = session.getBroadcastNotifier().isEnabled() ? 1 : 0;
		return response;
	}

	@Override
	public void onTunerInfoUpdated() {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_UPDATE_TUNER_INFO");

		Message message = Message.obtain(null, 1018);
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTunerFound() {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_TUNER_FOUND");
		
		if (connecting) {
			return;
		}

		Message message = Message.obtain(null, 1019);
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSelectChannel(int majorChannelNum, int minorChannelNum) {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_REQUEST_SELECT_CHANNLE");

		Message message = Message.obtain(null, 1036);
		message.arg1 = majorChannelNum;
		message.arg2 = minorChannelNum;

		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPlayControl(String eventId, int playPositionStyle, long milliSeconds, long zeroAdjustment) {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_PLAY_CONTROL");
		
		PlayControlParam param = new PlayControlParam(eventId, playPositionStyle, milliSeconds, zeroAdjustment);
		
		Message message = Message.obtain(null, 10010);
		message.getData().putParcelable("PlayControlParam", param);
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onShowWindow(int isFulle) {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_REQUEST_SHOW_WINDOW");
		
		Message message = Message.obtain(null, 1037);
		message.arg1 = isFulle;
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The action and three time values are packed into one parcelable sent with code 9022.
	 */
	@Override
	public void onRecordingControl(int action, long milliSeconds, long currentMilliSeconds, long betTime) {

		LogHelper.logDebug("ServiceInterface", "NOTIFY_RECORDING_CONTROL");

		RecordingControlParam param = new RecordingControlParam(action, milliSeconds, currentMilliSeconds, betTime);
		
		Message message = Message.obtain(null, 9022);
		message.getData().putParcelable("RecordingControlParam", param);
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWebSurfingOnPreview(int bmlOutputPositionEnable, long adjustmentX) {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_REQUEST_WEBSURFING_ON_PREVIEW");
		
		WebSurfingOnPreviewControlParam param = new WebSurfingOnPreviewControlParam(bmlOutputPositionEnable, adjustmentX);
		
		Message message = Message.obtain(null, 1038);
		message.getData().putParcelable("WebSurfingOnPreviewControlParam", param);
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onParentalControlPermission() {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_PARENTAL_PERMISSION");
		
		Message message = Message.obtain(null, 3014);
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBmlOutputPosition(long x, long y, long width, long height) {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_REQUEST_BML_OUTPUT_POSITION");
		
		BmlOutputPositionParam param = new BmlOutputPositionParam(x, y, width, height);
		
		Message message = Message.obtain(null, 1039);
		message.getData().putParcelable("BmlOutputPositionParam", param);
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTimerReservationError(int errorCode) {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_TIMER_RESERVATION_ERROR");
		
		Message message = Message.obtain(null, 1041);
		message.arg1 = errorCode;
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onScreenDoubleTouch() {
		LogHelper.logDebug("ServiceInterface", "NOTIFY_SCREEN_DOUBLE_TOUCH");
		
		Message message = Message.obtain(null, 1040);
		
		for (Messenger client : session.getClientMessengers()) {
			try {
				client.send(Message.obtain(message));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public Message handleCopyFirmwareToLocal(Message msg) {
		// スタブ
		return null;
	}

	@Override
	public Message handleGetInterfaceVersion(Message msg) {
		Message response = Message.obtain(null, 1007);
		response.arg1 = 1;
		return response;
		// スタブ
	}
	
	@Override
	public Message handleCheckUpdateFirmware(Message msg) {
		Bundle data = msg.getData();
		data.setClassLoader(context.getClassLoader());
		FirmwareInfo info = data.getParcelable("FirmwareInfo");
		String localDirName = info != null ? info.getSaveDirectory() : null;
		int result = 0;
		if (info != null && info.isNetworkDirectTunerFirmware()) {
			result = checkNetworkFirmware(info);
		} else if (localDirName == null) {
			if (isLocalFirmwareNewer()) {
				result = 1;
			}
		} else {
			result = checkLocalFirmware(localDirName,
					info.getAppRequireMajorVersion(),
					info.getAppRequireMinorVersion(),
					info.getAppRequireSubminorVersion());
		}

		Message response = Message.obtain(null, 1010);
		response.arg1 = result;
		// The info goes back to the caller; after a network check it carries the root URL that
		// handleUpdateFirmware later uses.
		response.getData().putParcelable("FirmwareInfo", info);
		LogHelper.logDebug("ServiceInterface", "CHECK_UPDATE_FIRMWARE response.arg1 = " + response.arg1);
		return response;
	}

	/**
	 * Maps four specific model names to three bundled asset directories. Any other model returns
	 * null, meaning there is no bundled firmware for it.
	 */
	private String firmwareDirFor(AirTunerInfo info) {
		if (info.getModelName().equals("PIX-BR320") || info.getModelName().equals("PIX-BR321")) {
			return "data320";
		} else if (info.getModelName().equals("POE-BR100-YB1")) {
			return "data_ybb";
		} else if (info.getModelName().equals("PIX-BR310L")) {
			return "data310";
		} else {
			return null;
		}
	}

	/**
	 * True only when the bundled firmware's three version bytes are higher than the tuner's
	 * version, compared major first, then minor, then subminor. Equal versions give false.
	 */
	private boolean isLocalFirmwareNewer() {
		AirTunerInfo airTunerInfo = tuner.getAirTunerInfo(true);
		String fwPath = airTunerInfo != null ? firmwareDirFor(airTunerInfo) : null;
		if (fwPath == null) {
			return false;
		}
		byte []loadAssetFile = FirmwareUpdateManager.loadAssetFile(context.getAssets(), fwPath);

		byte []fwversion = FirmwareUpdateManager.getFwVersion(loadAssetFile);
		if (fwversion == null) {
			return false;
		}

		// airTunerInfo cannot be null here, because a non-null fwPath is only produced from a
		// non-null info.
		int fwversionFromAirTunerMajor = airTunerInfo.getVersion().getMajorVersion();
		int fwversionFromAirTunerMinor = airTunerInfo.getVersion().getMinorVersion();
		int fwversionFromAirTunerSubMinor = airTunerInfo.getVersion().getSubMinorVersion();

		LogHelper.logDebug("ServiceInterface", "VersionCheck(F/W) " 
				+ "fwversionFromAirTuner = " + fwversionFromAirTunerMajor + "." + fwversionFromAirTunerMinor + "." + fwversionFromAirTunerSubMinor
				+ ", fwversionFromLocal = " + fwversion[0] + "." + fwversion[1] + "." + fwversion[2]);

		// Masking with 0xff reads each version byte as unsigned, so a stored byte of 0xC8 compares
		// as 200 rather than -56. Local 2.0.5 against tuner 1.9.9 returns true at this major step.
		if ((fwversion[0] & 0xff) > fwversionFromAirTunerMajor) {
			return true;
		} else if ((fwversion[0] & 0xff) < fwversionFromAirTunerMajor) {
			return false;
		}
		
		if ((fwversion[1] & 0xff) > fwversionFromAirTunerMinor) {
			return true;
		} else if ((fwversion[1] & 0xff) < fwversionFromAirTunerMinor) {
			return false;
		}

		return (fwversion[2] & 0xff) > fwversionFromAirTunerSubMinor;
	}

	/**
	 * Returns 0 when the tuner already meets the required version,
	 * 1 when the local firmware meets it, and 2 otherwise.
	 */
	private int checkLocalFirmware(String localDirName, int majorVersion, int minorVersion, int subminorVersion) {
        // A null tuner info counts as already up to date and returns 0.
        AirTunerInfo airTunerInfo = tuner.getAirTunerInfo(true);
		if (airTunerInfo == null) {
			return 0;
		}
        
		int fwversionFromAirTunerMajor = airTunerInfo.getVersion().getMajorVersion();
		int fwversionFromAirTunerMinor = airTunerInfo.getVersion().getMinorVersion();
		int fwversionFromAirTunerSubMinor = airTunerInfo.getVersion().getSubMinorVersion();

		LogHelper.logDebug("ServiceInterface", "VersionCheck(F/W) " 
				+ "fwversionFromAirTuner = " + fwversionFromAirTunerMajor + "." + fwversionFromAirTunerMinor + "." + fwversionFromAirTunerSubMinor
				+ ", requireFw = " + majorVersion + "." + minorVersion + "." + subminorVersion);

		// Nested comparison of the tuner version against the requirement, where an equal subminor
		// counts as met. Tuner 2.3.1 with requirement 2.3.1 returns 0, while tuner 2.2.9 with
		// requirement 2.3.0 falls through to the local file.
		if (fwversionFromAirTunerMajor > majorVersion) {
			return 0;
		} else if (fwversionFromAirTunerMajor == majorVersion) {
			if (fwversionFromAirTunerMinor > minorVersion) {
				return 0;
			} else if (fwversionFromAirTunerMinor == minorVersion) {
				if (fwversionFromAirTunerSubMinor >= subminorVersion) {
					return 0;
				}
			}
		}

		
		LogHelper.logDebug("ServiceInterface", " localFw dir = " + localDirName);
        // Saved firmware is read from a file named data inside the given directory;
        // handleUpdateFirmware serves the same path.
        String fwPath = localDirName + File.separator + "data";
        byte []fwback = FirmwareUpdateManager.loadFixedFile(context, fwPath);
        
		// A missing file or an unreadable version both return 2, meaning neither the tuner nor
		// local storage meets the requirement.
		if(fwback == null){
			LogHelper.logDebug("ServiceInterface", "localFw none");
			return 2;
		}

		byte []fwversion = FirmwareUpdateManager.getFwVersion(fwback);
		if(fwversion == null){
			return 2;
		}

		LogHelper.logDebug("ServiceInterface", "VersionCheck(F/W) " 
				+ "fwversionFromAirTuner = " + fwversionFromAirTunerMajor + "." + fwversionFromAirTunerMinor + "." + fwversionFromAirTunerSubMinor
				+ ", localFw = " + fwversion[0] + "." + fwversion[1] + "." + fwversion[2]);

		// Local version bytes are compared unsigned against the requirement, with the subminor
		// compared as at-least; local 2.3.0 against requirement 2.3.0 returns 1.
		if ((fwversion[0] & 0xff) > majorVersion) {
			return 1;
		} else if ((fwversion[0] & 0xff) < majorVersion) {
			return 2;
		}
	
		if ((fwversion[1] & 0xff) > minorVersion) {
			return 1;
		} else if ((fwversion[1] & 0xff) < minorVersion) {
			return 2;
		}

		if ((fwversion[2] & 0xff) >= subminorVersion) {
			return 1;
		} 
		return 2;
	}

	/**
	 * Downloads a JSON document and reads its URL and VERSION strings. It returns 1 and records
	 * the URL in info only when that version is strictly above the tuner's. Any missing field,
	 * short version or thrown exception yields 0.
	 */
	private int checkNetworkFirmware(FirmwareInfo info) {
		try {
			LogHelper.logDebug("ServiceInterface", " getAndUrl = " + info.getAndUrl());
			byte []jsonData = FirmwareUpdateManager.loadFile(context, info.getAndUrl());
	
			if (jsonData == null) {
				return 0;
			} 
			String json = new String(jsonData, "UTF-8");
			JSONObject obj = new JSONObject(json);
			String url = obj.optString("URL", null);
			String version = obj.optString("VERSION", null);
			LogHelper.logDebug("ServiceInterface", "VersionCheck(F/W) networkFWUrl = " + url);
			LogHelper.logDebug("ServiceInterface", "VersionCheck(F/W) networkFWVersion = " + version);
	
			if (url == null || version == null) {
				return 0;
			}
			// Splits on dots and hyphens and uses the first three parts; "2.1.5-3" gives 2, 1 and
			// 5. A part that is not a number throws, and the catch below turns that into 0.
			String []fwNums = version.split("[.-]");
			if (fwNums.length < 3) {
				return 0;
			}
			int networkFWVersionMajor = Integer.parseInt(fwNums[0]);
			int networkFWVersionMinor = Integer.parseInt(fwNums[1]);
			int networkFWVersionSubMinor = Integer.parseInt(fwNums[2]);
	
			AirTunerInfo airTunerInfo = tuner.getAirTunerInfo(true);
			int fwversionFromAirTunerMajor = airTunerInfo.getVersion().getMajorVersion();
			int fwversionFromAirTunerMinor = airTunerInfo.getVersion().getMinorVersion();
			int fwversionFromAirTunerSubMinor = airTunerInfo.getVersion().getSubMinorVersion();
	
			LogHelper.logDebug("ServiceInterface", "VersionCheck(F/W) " 
					+ "fwversionFromAirTuner = " + fwversionFromAirTunerMajor + "." + fwversionFromAirTunerMinor + "." + fwversionFromAirTunerSubMinor);
	
			// A tuner at or above the network version returns 0; an equal subminor counts as up to
			// date.
			if (fwversionFromAirTunerMajor > networkFWVersionMajor) {
				return 0;
			} else if (fwversionFromAirTunerMajor == networkFWVersionMajor) {
				if (fwversionFromAirTunerMinor > networkFWVersionMinor) {
					return 0;
				} else if (fwversionFromAirTunerMinor == networkFWVersionMinor) {
					if (fwversionFromAirTunerSubMinor >= networkFWVersionSubMinor) {
						return 0;
					}
				}
			}
	
			// The URL is stored on the same FirmwareInfo that handleCheckUpdateFirmware returns,
			// so it can come back in a later update request.
			info.setRootUrl(url);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Message handleUpdateFirmware(Message msg) {
		Bundle data = msg.getData();
		data.setClassLoader(context.getClassLoader());
		FirmwareInfo info = data.getParcelable("FirmwareInfo");

		String localDirName = info != null ? info.getSaveDirectory() : null;
		
		if (info != null && info.isNetworkDirectTunerFirmware()) {
			int ret = tuner.doUpdateAirTunerFirmware(info.getRootUrl());
			if (ret == 0) {
				notifyUpdateSucceeded();
			} else {
				notifyUpdateFailed();
			}
			return null;
		}

		String fwLocalUrl;
		// Without a save directory, bundled asset firmware for the tuner's model is served. A
		// model with no bundled directory returns silently, without any failure notification.
		if (localDirName == null) {
			AirTunerInfo airTunerInfo = tuner.getAirTunerInfo(true);
			String fwPath = airTunerInfo != null ? firmwareDirFor(airTunerInfo) : null;
			if (fwPath == null) {
				return null;
			}
			byte []loadAssetFile = FirmwareUpdateManager.loadAssetFile(context.getResources().getAssets(), fwPath);
	
			if (loadAssetFile == null) {
				LogHelper.logDebug("ServiceInterface", "NO F/W");
				notifyUpdateFailed();
				return null;
			}
			if(!FirmwareUpdateManager.startWebServer(session, context.getResources().getAssets(), context, fwPath, 8003)){
				notifyUpdateFailed();
				return null;
			}
		} else {
			AirTunerInfo airTunerInfo = tuner.getAirTunerInfo(true);
			if (airTunerInfo == null) {
				// airtunerinfo がNULL → 開始失敗
				notifyUpdateFailed();
				return null;
			}
			// The save-directory route accepts only two model names; any other model sends a
			// failure notification.
			if(!airTunerInfo.getModelName().equals("PIX-BR310W") && !airTunerInfo.getModelName().equals("PIX-BR310L")) {
				// BR310以外 → 開始失敗
				notifyUpdateFailed();
				return null;
			}
            String fwPath = localDirName + File.separator + "data";			
			byte []loadFixedFile = FirmwareUpdateManager.loadFixedFile(context, fwPath);

			if (loadFixedFile == null) {
				LogHelper.logDebug("ServiceInterface", "NO F/W");
				notifyUpdateFailed();
				return null;
			}
			if(!FirmwareUpdateManager.startWebServer(session, null, context, localDirName + File.separator + "data", 8003)){
				notifyUpdateFailed();
				return null;
			}
		}
		
		// The client IP bytes come from the device info stored at connect.
		// InetAddress.getByAddress accepts only 4- or 16-byte arrays and throws otherwise, which
		// leaves clientIP empty.
		String clientIP = "";
		byte[] caddr = session.getDeviceInfo().GetClientIpAddress();
		
		try {
			clientIP = InetAddress.getByAddress(caddr).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// The tuner is told to fetch from the client's own HTTP server on port 8003, the same port
		// passed to startWebServer above.
		fwLocalUrl = "http://" +clientIP + ":8003/";
		LogHelper.logDebug("ServiceInterface", "fwLocalUrl: " + fwLocalUrl);
		tuner.doUpdateAirTunerFirmware(fwLocalUrl);

		return null;
	}

	@Override
	public Message handleCancelUpdateFirmware(Message msg) {
		FirmwareUpdateManager.stopWebServer();
		return null;
	}
	
	/**
	 * Sends 1012 with arg1 0 to all registered clients; notifyUpdateFailed sends the same code
	 * with arg1 -1. A RemoteException ends the loop early.
	 */
	private void notifyUpdateSucceeded() {
		Message message = Message.obtain(null, 1012);
		message.arg1 = 0;
		try {
			for (Messenger client : getClientMessengers()) {
				client.send(Message.obtain(message));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void notifyUpdateFailed() {
		Message message = Message.obtain(null, 1012);
		message.arg1 = -1;
		try {
			for (Messenger client : getClientMessengers()) {
				client.send(Message.obtain(message));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
