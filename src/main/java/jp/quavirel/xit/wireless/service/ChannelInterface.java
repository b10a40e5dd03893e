/*
 * Translates channel-related request Messages into calls on a ControlInterface tuner and builds
 * the reply Messages, whose what codes run from 2000 to 2015. A scan starts in
 * handleStartChannelScan, which keeps the request's replyTo as replyMessenger. When the tuner
 * later calls onChannelScanned, the channel list is copied into the "channel" table through
 * tuneBroadcast, one completion message goes to that messenger, and the messenger is cleared.
 * Channel selections and logo updates are sent to every client messenger from the ServiceContext.
 * State kept across calls is the pending reply messenger, the last scanned broadcast type, whether
 * a channel was ever selected, and a cached last tuner state.
 */
package jp.quavirel.xit.wireless.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.BroadcastTypeT;
import jp.co.quavirel.AirTunerService.ChannelInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.co.quavirel.AirTunerService.EventInfo;
import jp.co.quavirel.AirTunerService.LastAirTunerState;
import jp.co.quavirel.AirTunerService.LogoInfo;
import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.BroadcastType;
import jp.co.quavirel.AirTunerService.Message.LastAirTunerInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.ScanProgressInfo;
import jp.quavirel.broadcast.BroadcastController;
import jp.quavirel.broadcast.ServiceContext;
import jp.quavirel.broadcast.TunerDbAccess;
import jp.quavirel.stationtv.util.LogHelper;

/**
 * Serves as the scan callback, passed per scan to channelScan, and as the logo callback,
 * registered once in the constructor.
 */
public class ChannelInterface implements ControlInterface.ChannelScanCallback, ControlInterface.LogoCallback, BroadcastController {
	/**
	 * Non-null only between a successful handleStartChannelScan and its onChannelScanned, or as
	 * set through setListener.
	 */
	private Messenger replyMessenger = null;
	private ServiceContext serviceContext = null;
	/**
	 * Stays true until selectChannel first returns 0. After that, each later selection stops the
	 * tuner preview first. Nothing here sets it back to true.
	 */
	private boolean channelNotSelected = true;
	private ChannelInfo currentChannel = null;
	/**
	 * Filled on the first non-null fetch and reused from then on without asking the tuner again.
	 */
	private LastAirTunerState lastAirTunerState = null;
	private ControlInterface controlInterface;
	private Context context;
	private ControlInterfaceMoveContents moveContents;
	private BroadcastType lastBroadcastType;

	/**
	 * コンストラクタ
	 */

	public ChannelInterface(ControlInterface controlInterface, ControlInterfaceMoveContents moveContents, Context context, ServiceContext serviceContext) {
		this.controlInterface = controlInterface;
		this.context = context;
		this.serviceContext = serviceContext;
		this.moveContents = moveContents;
		// Registers for logo updates, which arrive in onLogoUpdated for as long as this object
		// lives.
		this.controlInterface.setNotifyLogoCallback(this);
	}

	@Override
	public Message handleStartChannelSearch(Message requestMessage) {
		// 方向指定は参照せず、常に成功を返す
		AirTunerServiceMessageList.Channel.ChannelSearchDirection direction = AirTunerServiceMessageList.Channel.ChannelSearchDirection
				.fromValue(requestMessage.arg1);
		int tunerNo = requestMessage.arg2;
		Message responseMessage = Message.obtain(null,
				2000);
		responseMessage.arg1 = 0;
		responseMessage.arg2 = 0;
		return responseMessage;
	}
	
	@Override
	public Message handleStopChannelSearch(Message msg) {
		// 応答のみ返す
		return Message.obtain(null, 2001);
	}
	
	@Override
	public Message handleStartChannelScan(Message msg) {
		// チャンネルスキャンを開始する
		BroadcastType broadcastType = BroadcastType.fromValue(msg.arg1);
		lastBroadcastType = broadcastType;
		int areaId = msg.arg2;
		controlInterface.setAreaInfo(areaId);
		LogHelper.logDebug("StartChannelScan", "before channelScan");
		// Passing this as the callback routes scan completion to onChannelScanned.
		int ret = controlInterface.channelScan(broadcastType.toBroadcastTypeT(),this);
		LogHelper.logDebug("StartChannelScan", "after channelScan result = "+ret);
		// Lets onChannelScanned reply to the requester. It is cleared again below when ret is
		// nonzero, so a failed start leaves no pending scan and a late callback is dropped.
		replyMessenger = msg.replyTo;
		Message responseMessage = Message.obtain(null,2002);
		responseMessage.arg1 = ret;
		// arg2 echoes the requested type as its message value. The ScanId is fixed at 0.
		responseMessage.arg2 = broadcastType.toValue();
		responseMessage.getData().putInt("ScanId", 0);
		if (ret != 0) {
			replyMessenger = null;
		}
		return responseMessage;				
	}
	
	@Override
	public Message handleGetAreaInfo(Message msg) {
		// エリア情報を取得する
		int areaId = controlInterface.getAreaInfo();
		Message responseMessage = Message.obtain(null,2008);
		responseMessage.arg1 = areaId;
		return responseMessage;
	}
	
	@Override
	public Message handleGetChannelScanProgress(Message msg) {
		// チャンネルスキャン進捗を取得する
		int ret = controlInterface.channelScanProgress();
		Message responseMessage = Message.obtain(null,2003);
		responseMessage.arg1 = ret;
		// lastBroadcastType is only set in handleStartChannelScan, so a scan must have been started through it
		// first.
		responseMessage.arg2 = lastBroadcastType.toValue();
		return responseMessage;				
	}
	
	@Override
	public Message handleGetChannelScanProgressInfo(Message msg) {
		// チャンネルスキャン進捗情報を取得する
		ScanProgressInfo info = controlInterface.getChannelScanProgressInfo();
		Message responseMessage = Message.obtain(null,2009);
		// When the tuner has no progress info, the reply carries no "ScanProgressInfo" entry, so
		// clients must check for the key. The progress state crosses between the two enum types by
		// its numeric value.
		if (info != null) {
			jp.co.quavirel.AirTunerService.Message.ScanProgressInfo scanProgressInfo = new jp.co.quavirel.AirTunerService.Message.ScanProgressInfo();
			scanProgressInfo.setProgressState(jp.co.quavirel.AirTunerService.Message.ScanProgressInfo.ProgressState.fromValue(info.getProgressState().toValue()));
			scanProgressInfo.setProgressCurrent(info.getProgressCurrent());
			scanProgressInfo.setProgressTotal(info.getProgressTotal());
			responseMessage.getData().putParcelable("ScanProgressInfo", scanProgressInfo);
		}
		return responseMessage;
	}

	@Override
	public Message handleStopChannelScan(Message msg) {
		// チャンネルスキャンを停止する
		int broadcastType = msg.arg1;
		int areaId = msg.arg2;
		controlInterface.stopChannelScan();
		Message responseMessage = Message.obtain(null,2004);
		responseMessage.arg1 = broadcastType;
		responseMessage.arg2 = areaId;
		return responseMessage;				
	}

	@Override
	public Message handleSelectChannel(Message msg) {
		// 指定されたチャンネルを選局する
		String channelId;
		// The id is read under the key "String", and the 2006 notification below uses the same
		// key.
		channelId = msg.getData().getString("String");
		LogHelper.logDebug("ChannelInterface", "SelectChannel channelId = "+channelId);
		ReturnValue channels = controlInterface.getChannelList();
		ChannelInfo[] channelList = (ChannelInfo[])channels.getObjectArray();
		ChannelInfo targetChannel = null;
		// Stays -1 when the list is null or no id matches. The reply then reports failure and no
		// notification is sent.
		int ret = -1;
		if (channelList != null) {
			for(int i=0; i<channelList.length; i++) {
				// The id must equal channelId exactly. The first matching entry wins.
				if (channelList[i].getId().equals(channelId)) {
					LogHelper.logDebug("ChannelInterface", "match!");
					targetChannel = channelList[i];
					break;
				}
			}
		}
		if (targetChannel != null) {
			LogHelper.logDebug("ChannelInterface", "SelectChannel targetChannel = "+targetChannel.getServiceName());
			// The tuner preview is stopped only after an earlier successful selection. The
			// moved-content preview is stopped on every selection that found a match, whatever the
			// outcome.
			if (channelNotSelected == false) {
				controlInterface.stopPreview();
			}
			if (moveContents != null) {
				moveContents.stopPreview();
			}
			LogHelper.logDebug("ChannelInterface", "before selectChannel");
			ret = controlInterface.selectChannel(targetChannel);
			LogHelper.logDebug("ChannelInterface", "after selectChannel result = "+ret);
			if (ret == 0) {
				channelNotSelected = false;
			}
		}
		Message responseMessage = Message.obtain(null,2005);
		responseMessage.arg1 = ret;
		// On success, every client also gets a 2006 message with the channel id and the watched
		// event id. The event id is 0 when none is known, because obtained Messages start with
		// cleared fields.
		if (ret == 0) {
			EventInfo nowEventInfo = controlInterface.getWatchingEventInfo();
			Message messageEvent = Message.obtain(null,2006);
			if (nowEventInfo != null) {
				messageEvent.arg1 = nowEventInfo.getId();
			}
			messageEvent.getData().putString("String", channelId);
			for (Messenger messenger : serviceContext.getClientMessengers())
			{                       
				try {                   
					// Message.obtain(messageEvent) gives each client its own copy. A
					// RemoteException from one client is printed and the loop moves on to the
					// rest.
					messenger.send(Message.obtain(messageEvent));               
				} catch (RemoteException e) {                
					e.printStackTrace();                
				}           
			}
		}
		return responseMessage;		
	}

	@Override
	public Message handleIsDoneChannelScan(Message msg) {
		// チャンネルスキャン済みかどうかを返す
		Message responseMessage = Message.obtain(null,2007);
		// Reports 1 when a last channel exists, or when the channel list has at least one
		// terrestrial (TR) entry. For example, a list holding only BS and CS channels reports 0,
		// and so does a null list.
		if (controlInterface.getLastChannel() == null) {
			LogHelper.logDebug("ChannelInterface", "IsDoneChannelScan: ラストチャンネルなし");
			ReturnValue channels = controlInterface.getChannelList();
			ChannelInfo[] channelList = (ChannelInfo[])channels.getObjectArray();
			if (channelList == null) {
				LogHelper.logDebug("ChannelInterface", "IsDoneChannelScan: チャンネルリストなし");
				responseMessage.arg1 = 0;
			} else {
				responseMessage.arg1 = 0;
				LogHelper.logDebug("ChannelInterface", "IsDoneChannelScan: チャンネルリストあり");
				for(int i=0; i<channelList.length; i++) {
					if (channelList[i].getBroadcastType() == BroadcastTypeT.BROADCAST_TYPE_TR) {
						LogHelper.logDebug("ChannelInterface", "IsDoneChannelScan: チャンネルリスト地上波あり");
						responseMessage.arg1 = 1;
					}
				}
			}
		} else {
			LogHelper.logDebug("ChannelInterface", "IsDoneChannelScan: ラストチャンネルあり");
			responseMessage.arg1 = 1;
		}
		return responseMessage;		
	}

	@Override
	public Message handleGetLastAirTunerState(Message msg) {
		// 前回のAirTuner状態を返す
		Message responseMessage = Message.obtain(null,2011);
		// Only a non-null result is cached, so a null from the tuner is fetched again on the next
		// call and answered with -1.
		if (lastAirTunerState == null) {
			lastAirTunerState = controlInterface.getLastAirTunerState();
		}
		if (lastAirTunerState == null) {
			responseMessage.arg1 = -1;
		} else {
			responseMessage.arg1 = 0;
			LastAirTunerInfo lastAirTunerInfo = new LastAirTunerInfo();
			if (lastAirTunerState.getChannelInfo() != null) {
				// The channel id goes both into the bundle and into the parcelable, so clients can
				// read either.
				responseMessage.getData().putString("ChannelId", lastAirTunerState.getChannelInfo().getId());
				lastAirTunerInfo.SetChannelId(lastAirTunerState.getChannelInfo().getId());
			}
			// Each switch maps enum to enum. A value with no case leaves that LastAirTunerInfo
			// field at its default.
			switch (lastAirTunerState.getRecodingBroadcastType()) {
			case BROADCAST_TYPE_TR:
				lastAirTunerInfo.SetRecodingBroadcastType(BroadcastType.TR);
				break;
			case BROADCAST_TYPE_BS:
				lastAirTunerInfo.SetRecodingBroadcastType(BroadcastType.BS);
				break;
			case BROADCAST_TYPE_CS:
				lastAirTunerInfo.SetRecodingBroadcastType(BroadcastType.CS);
				break;
			}
			lastAirTunerInfo.SetRecodingServiceId(lastAirTunerState.getRecodingServiceId());
			switch (lastAirTunerState.getRecodingState()) {
			case RS_UNKNOWN:
				lastAirTunerInfo.SetRecodingState(LastAirTunerInfo.RecodingState.RS_UNKNOWN);
				break;
			case RS_READY:
				lastAirTunerInfo.SetRecodingState(LastAirTunerInfo.RecodingState.RS_READY);
				break;
			case RS_RECORDING:
				lastAirTunerInfo.SetRecodingState(LastAirTunerInfo.RecodingState.RS_RECORDING);
				break;
			case RS_INVALID:
				lastAirTunerInfo.SetRecodingState(LastAirTunerInfo.RecodingState.RS_INVALID);
				break;
			}
			switch (lastAirTunerState.getStorageState()) {
			case SS_UNKNOWN:
				lastAirTunerInfo.setStorageState(LastAirTunerInfo.StorageState.SS_UNKNOWN);
				break;
			case SS_UNCONNECTED:
				lastAirTunerInfo.setStorageState(LastAirTunerInfo.StorageState.SS_UNCONNECTED);
				break;
			case SS_UNINITIALIZED:
				lastAirTunerInfo.setStorageState(LastAirTunerInfo.StorageState.SS_UNINITIALIZED);
				break;
			case SS_READY:
				lastAirTunerInfo.setStorageState(LastAirTunerInfo.StorageState.SS_READY);
				break;
			case SS_DETECTING:
				lastAirTunerInfo.setStorageState(LastAirTunerInfo.StorageState.SS_DETECTING);
				break;
			}

			responseMessage.getData().putParcelable("LastAirTunerInfo", lastAirTunerInfo);
		}
		return responseMessage;		
	}
	
	@Override
	public Message handleLogo(Message msg) {
		// チャンネルロゴを取得する
		BroadcastTypeT broadcastType = BroadcastTypeT.BROADCAST_TYPE_TR;
		// 0, 1 and 2 select TR, BS and CS. Any other value keeps the TR default.
		switch (msg.arg1) {
		case 0:
			broadcastType = BroadcastTypeT.BROADCAST_TYPE_TR;
			break;
		case 1:
			broadcastType = BroadcastTypeT.BROADCAST_TYPE_BS;
			break;
		case 2:
			broadcastType = BroadcastTypeT.BROADCAST_TYPE_CS;
			break;
		}
		int serviceId = msg.arg2;
		LogoInfo logoInfo = controlInterface.getLogo(true, broadcastType, serviceId);
		Message responseMessage = Message.obtain(null, 2012);
		if (logoInfo == null) {
			responseMessage.arg1 = -1;
			// arg2 echoes the raw request value, not the mapped type. A request with arg1 = 5
			// queries TR but replies with arg2 = 5.
			responseMessage.arg2 = msg.arg1;
			responseMessage.getData().putInt("ServiceId", serviceId);
		} else {
			responseMessage.arg1 = 0;
			responseMessage.arg2 = msg.arg1;
			responseMessage.getData().putInt("ServiceId", serviceId);
			responseMessage.getData().putByteArray("LogoData", logoInfo.getLogoData());
		}
		return responseMessage;		
	}

	@Override
	public Message handleChangedChannelSetting(Message msg) {
		// チャンネル設定の変更を通知する
		controlInterface.changedChannelSetting();
		return Message.obtain(null,2014);
	}	
	
	@Override
	public Message handleChangedThumbCommunication(Message msg) {
		// サムネイル通信の変更を通知する
		LogHelper.logDebug("ChannelInterface", "ChangedThumbCommunication");
		controlInterface.changedThumbCommunication();
		return Message.obtain(null,2015);
	}

	/**
	 * Drops (null) or replaces the reply target of a pending channel scan.
	 */
	@Override
	public void setListener(Messenger listener) {
		replyMessenger = listener;
	}

	//チャンネルリストの更新
	@Override
	public synchronized boolean tuneBroadcast(String udn,BroadcastTypeT broadcastType) {
		BroadcastTypeT getType = null;
		LogHelper.logDebug("AirTunerService", "Enter GetChannelList");
		ReturnValue channels = controlInterface.getChannelList();
		LogHelper.logDebug("AirTunerService", "GetChannelList ret = "+channels.getError());
		// Retries once on a nonzero error. A second failure still goes on to read the array, which
		// may be null and then clears the table.
		if (channels.getError() != 0) {
			// 失敗した場合は1度だけ再取得する
			channels = controlInterface.getChannelList();
			LogHelper.logDebug("AirTunerService", "GetChannelList retry ret = "+channels.getError());
		}
		ChannelInfo[] channelList = (ChannelInfo[])channels.getObjectArray();
		if(channelList == null) {
			LogHelper.logInfo("AirTunerService", "channelList == null");
			// A null list deletes all channel rows and returns false, whatever broadcastType was
			// asked for.
			TunerDbAccess.deleteAll(context, "channel");
			return false;
		} else {
			LogHelper.logInfo("AirTunerService", "channelList.length = "+channelList.length);
			ContentValues values;
			List<ContentValues> tmpList = new ArrayList<ContentValues>();
			for(int i=0; i<channelList.length; i++) {
				values = new ContentValues();
				getType = channelList[i].getBroadcastType();
				// A null broadcastType keeps every channel. Otherwise only channels of that type
				// become rows.
				if ((broadcastType == null) || (getType == broadcastType)) {
					values.put("channelId", channelList[i].getId());
					values.put("frequency", channelList[i].getPhysicalFrequency());
					values.put("channelNumber", channelList[i].getPhysicalChannelNumber());
					values.put("broadcastType", BroadcastType.fromBroadcastTypeT(channelList[i].getBroadcastType()).toValue());
					values.put("channelName", channelList[i].getServiceName());
					values.put("channelNr",channelList[i].getChannelNumber());
					values.put("icon", channelList[i].getChannelLogoPicturePath());
					values.put("iconResolution", channelList[i].getChannelLogoPictureSize());
					values.put("networkID", channelList[i].getNetworkId());
					values.put("transportStreamID", channelList[i].getTsId());
					values.put("serviceID", channelList[i].getServiceId());
					values.put("serviceType", channelList[i].getServiceType());
					// Each written row is marked available.
					values.put("available", 1);
					values.put("upnpRelationUri", channelList[i].getUPnPdeviceURI());
					values.put("remoteProhibit", channelList[i].getRemoteProhibit());
					tmpList.add(values);
				}
			}
			// A typed update passes insertRows a where clause on that type's numeric value. An
			// untyped update passes none.
			if(broadcastType != null) {
				List<String> whereArgs = new ArrayList<String>();
				whereArgs.add(""+BroadcastType.fromBroadcastTypeT(broadcastType).toValue());
				
				TunerDbAccess.insertRows(context, "channel", tmpList, true, "broadcastType = ?", whereArgs);
			} else {
				TunerDbAccess.insertRows(context, "channel", tmpList, true, null, null);
			}
			tmpList.clear();
		}
		LogHelper.logDebug("AirTunerService", "Exit GetChannelList");

		return true;
	}

	//チャンネルリストからポート番号を取得する
	@Override
	public synchronized int getStatus() {
		int port = 0;
		String URL = null;
		LogHelper.logDebug("AirTunerService", "Enter GetChannelListPort");
		ReturnValue channels = controlInterface.getChannelList();
		LogHelper.logDebug("AirTunerService", "GetChannelListPort ret = "+channels.getError());
		if (channels.getError() != 0) {
			// 失敗した場合は1度だけ再取得する
			channels = controlInterface.getChannelList();
			LogHelper.logDebug("AirTunerService", "GetChannelListPort retry ret = "+channels.getError());
		}
		ChannelInfo[] channelList = (ChannelInfo[])channels.getObjectArray();
		if(channelList == null) {
			LogHelper.logInfo("AirTunerService", "GetChannelListPort channelList == null");
			return 0;
		} else {
			LogHelper.logInfo("AirTunerService", "GetChannelListPort channelList.length = "+channelList.length);
			if (channelList.length == 0) return 0;
			URL = channelList[0].getUPnPdeviceURI();
			if (URL != null) {
				int tmpPort = 0;
				try {
					tmpPort = (new URL(URL)).getPort();
				} catch (MalformedURLException e) {
					tmpPort = 0;
				}
				port = tmpPort;
			}
			LogHelper.logDebug("AirTunerService", " GetChannelListPort channelPort = "+port);
		}
		LogHelper.logDebug("AirTunerService", "Exit GetChannelListPort");
		return port;
	}
	
	/**
	 * Acts only while a scan started by handleStartChannelScan is pending. A null replyMessenger means no scan
	 * is pending, so the callback is dropped.
	 */
	@Override
	public void onChannelScanned(BroadcastTypeT broadcastType) {
		if (replyMessenger == null) {
			return;
		}
		// The table is refreshed for the scanned type before the client is told, so a client
		// reading it after the 2010 message sees the new channels.
		tuneBroadcast(serviceContext.getDeviceInfo().GetUDN(),broadcastType);
		Message responseMessage = Message.obtain(null,2010);
		responseMessage.arg1 = 0;
		// A type outside TR, BS and CS leaves arg2 at 0.
		if (broadcastType == BroadcastTypeT.BROADCAST_TYPE_TR) {
			responseMessage.arg2 = BroadcastType.TR.toValue();
		} else if (broadcastType == BroadcastTypeT.BROADCAST_TYPE_BS) {
			responseMessage.arg2 = BroadcastType.BS.toValue();
		} else if (broadcastType == BroadcastTypeT.BROADCAST_TYPE_CS) {
			responseMessage.arg2 = BroadcastType.CS.toValue();
		}
		try {
			replyMessenger.send(responseMessage);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Cleared after the send, so further scan callbacks are ignored until another scan is
		// started.
		replyMessenger = null;
	}

	@Override
	public void onLogoUpdated(int broadcastType, int serviceId) {
		Message responseMessage = Message.obtain(null, 2013);
		// Shifts the callback's type down by one, so 1 becomes 0, the value handleLogo maps to TR.
		// Each client gets its own copy, and a failing client does not stop the rest.
		responseMessage.arg1 = broadcastType - 1;
		responseMessage.arg2 = serviceId;
		for (Messenger messenger : serviceContext.getClientMessengers())
		{                       
			try {                   
				messenger.send(Message.obtain(responseMessage));               
			} catch (RemoteException e) {                
				e.printStackTrace();                
			}           
		}		
	}
}
