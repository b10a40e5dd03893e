/*
 * Declares the hub that owns the registered client Messengers and the Message handlers for device
 * connection, receiver registration, firmware updates, drive formatting, database connection,
 * stream ports, pairing and cache updates.
 */
package jp.quavirel.broadcast;

import android.os.Message;
import android.os.Messenger;

import java.util.List;

public interface MessengerHub
{

	/**
	 * CloudPluginInterface walks this list to broadcast progress codes to every registered client.
	 */
	List<Messenger> getClientMessengers();
	void reset();
	
	Message handleConnectDevice(Message msg);
	Message handleSetTimeout(Message msg);
	Message handleCheckUpdateFirmware(Message msg);
	Message handleUnregisterReceiver(Message msg);
	Message handleGetInterfaceVersion(Message msg);
	Message handleRegisterReceiver(Message msg);
	Message handleFormatDrive(Message msg);
	Message handleGetDeviceInfo(Message msg);
	Message handleConnectDb(Message msg);
	Message handleDisconnectDevice(Message msg);
	Message handleUpdateFirmware(Message msg);
	Message handleOpenStreamPort(Message msg);

	Message handleQueue(Message msg);
	Message handleCancelUpdateFirmware(Message msg);
	Message handleAuthenticatePairing(Message msg);
	Message handleCopyFirmwareToLocal(Message msg);
	Message handleStartUpdateCache(Message msg);
	Message handleIsConnectedDevice(Message msg);

}
