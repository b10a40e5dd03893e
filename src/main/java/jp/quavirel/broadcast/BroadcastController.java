/*
 * Declares the broadcast-control contract: channel search and scan, channel selection, scan and
 * tuner status queries, area and logo lookups, and tuning, mostly as handlers that take a request
 * Message and return a reply Message.
 */
package jp.quavirel.broadcast;

import android.os.Message;
import android.os.Messenger;

import jp.co.quavirel.AirTunerService.BroadcastTypeT;

public interface BroadcastController
{

	int getStatus();
	
	Message handleStopChannelSearch(Message msg);
	
	Message handleStartChannelScan(Message msg);
	Message handleGetChannelScanProgress(Message msg);
	Message handleGetChannelScanProgressInfo(Message msg);
	Message handleStopChannelScan(Message msg);
	Message handleSelectChannel(Message msg);
	
	Message handleIsDoneChannelScan(Message msg);
	Message handleGetLastAirTunerState(Message msg);
	Message handleGetAreaInfo(Message msg);
	Message handleLogo(Message msg);
	void setListener(Messenger listener);
	Message handleChangedChannelSetting(Message msg);

	Message handleChangedThumbCommunication(Message msg);
	Message handleStartChannelSearch(Message msg);
	
	/**
	 * Unlike the handlers, tuning takes plain arguments and reports success as a boolean.
	 */
	boolean tuneBroadcast(String address, BroadcastTypeT broadcastType);
	
}
