package jp.quavirel.broadcast;

import android.os.Message;
import android.os.Messenger;

import jp.co.quavirel.AirTunerService.BroadcastTypeT;

public interface BroadcastController
{

	int getStatus();
	
	Message handleScan(Message msg);
	
	Message handleStop(Message msg);
	Message handlePause(Message msg);
	Message handleResume(Message msg);
	Message handleSeek(Message msg);
	Message handleVolume(Message msg);
	
	Message handleChannel(Message msg);
	Message handleEpg(Message msg);
	Message handleSignal(Message msg);
	Message handleLogo(Message msg);
	void setListener(Messenger listener);
	Message handleLock(Message msg);

	Message handleReport(Message msg);
	Message handleRecord(Message msg);
	
	boolean tuneBroadcast(String address, BroadcastTypeT broadcastType);
	
}
