/*
 * Declares the shared context through which components reach one another and the current
 * DeviceInfo; CloudPluginInterface stores the DeviceInfo here on start and reads it back for
 * ports, device type, UDN and addresses.
 */
package jp.quavirel.broadcast;

import android.os.Messenger;

import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;

public interface ServiceContext
{

	DeviceInfo getDeviceInfo();
	BroadcastNotifier getBroadcastNotifier();
	BroadcastController getBroadcastController();
	ProgramHandler getProgramHandler();
	RecordContentManager getRecordContentManager();
	ReserveInterface getReserveInterface();
	MessengerHub getMessengerHub();
	PreviewMessageHandler getPreviewMessageHandler();
	CloudPluginInterface getCloudPluginInterface();
	List<Messenger> getClientMessengers();
	
	int getState();
	void setDeviceInfo(DeviceInfo info);
	void setEnabled(boolean isEnabled);
	
	boolean isCloudEnabled();
	void connect();
	void disconnect();
	
	int getDeviceCode();

}
