package jp.quavirel.broadcast;

import android.os.Messenger;

import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;

public interface ServiceContext
{

	DeviceInfo getDeviceInfo();
	BroadcastNotifier getLogSink();
	BroadcastController getBroadcastController();
	ProgramHandler getDeviceSettings();
	RecordContentManager getTunnelControl();
	ReserveInterface getDiscovery();
	MessengerHub getNetworkContext();
	PreviewMessageHandler getStreamControl();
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
