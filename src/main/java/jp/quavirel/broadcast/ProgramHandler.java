/*
 * Turns client request messages into tuner control-interface calls, and pushes tuner notifications
 * (current-program changes, schedule updates, scan completion) to every client messenger held by
 * the service context. Request methods take the incoming Message and return a reply built with
 * Message.obtain, or null when no reply is sent. Programme-guide data is copied into the "event"
 * table by EpgFetcher background threads. A fetcher started by a client request is kept in
 * epgFetcher, and startFetch and startFetchAll only create one while that field is null. Fetchers
 * started by schedule-update notifications are kept in the fetchers list under its own lock.
 * release() unregisters the callbacks, cancels every fetcher and waits for them to end.
 */
package jp.quavirel.broadcast;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.quavirel.AirTunerService.BroadcastTypeT;
import jp.co.quavirel.AirTunerService.ChannelInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.EventInfo;
import jp.co.quavirel.AirTunerService.Message.BroadcastType;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.EpgUpdateInfo;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.co.quavirel.AirTunerService.NotifyEpgUpdate;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.ScanProgressInfo;
import jp.quavirel.stationtv.util.LogHelper;

/**
 * The constructor registers this object for program and EPG update notifications. The scan
 * callback is passed separately with each startEpgScan call.
 */
public class ProgramHandler implements ControlInterface.EpgScanCallback, ControlInterface.EpgUpdateCallback, ControlInterface.ProgramUpdateCallback
{
	private ControlInterface controlInterface;
	private Context context;
	private ServiceContext clientManager = null;
	/**
	 * Fetcher started by startFetch or startFetchAll. While it is non-null, new start requests are
	 * refused with -1. Its own finish() sets it back to null.
	 */
	private EpgFetcher epgFetcher = null;
	/**
	 * Fetchers started by onEpgUpdated. Every access synchronizes on this list, and each fetcher
	 * removes itself in finish().
	 */
	public List<EpgFetcher> fetchers = new ArrayList<EpgFetcher>();
	
	public ProgramHandler(ControlInterface controlInterface, Context context, ServiceContext pClientManager)
	{
		this.controlInterface = controlInterface;
		this.context = context;
		this.clientManager = pClientManager;
		this.controlInterface.setNotifyProgramUpdateCallback(this);
		this.controlInterface.setNotifyEpgUpdateCallback(this);
		fetchers = new ArrayList<EpgFetcher> ();
	}
	
	public void release()
	{
		// Order matters: unregister, then cancel, then join. Joining without cancelling first
		// would wait for every download to complete.
		controlInterface.removeNotifyProgramUpdateCallBack(this);
		controlInterface.removeNotifyEpgUpdateCallBack(this);
		stopAllFetchers(null);
		joinFetchers();
	}
	
	/*
	 * ユーザーからのメッセージに関するメソッド
	 */
	public Message getCurrentProgram(Message message)
	{
		// The reply always carries the same code. The ProgramInfo parcel is added only when an
		// event is being watched, so clients must check whether the key is present.
		final EventInfo eventInfo = controlInterface.getWatchingEventInfo();
		Message result = Message.obtain(null, 5000);
		if (eventInfo != null)
		{
			ProgramInfo programInfo = new ProgramInfo(
									eventInfo.getTitle(),
									eventInfo.getGenre1(), eventInfo.getGenre2(), eventInfo.getGenre3(),
									eventInfo.getScheduledStartTime(), eventInfo.getScheduledEndTime(),
									eventInfo.getDescription(), eventInfo.getLongDescription(),
									eventInfo.getRating(),
									eventInfo.getVideoComponentType(), eventInfo.getAudioComponentType(),
									eventInfo.getCaptionInfo(),
									eventInfo.getCaProgramInfo(), eventInfo.getCaProgramInfoAvailable(),
									eventInfo.getCopyCount());
			programInfo.SetEventId(eventInfo.getId());
			programInfo.SetNextEventId(eventInfo.getNextId());
			result.getData().putParcelable("ProgramInfo", programInfo);
		}
		return result;
	}
	public Message getTestProgram(Message message)
	{
		Message result = Message.obtain(null, 5001);
		
		// Fixed sample values, independent of the tuner.
		ProgramInfo programInfo = new ProgramInfo("title", 0, 0, 0, 1234567890, 1234577890, "description", "longDescription", 0, 0, 0, 0, 0, 0, 10);
		result.getData().putParcelable("ProgramInfo", programInfo);
		return result;
	}
	public Message startFetch(Message message)
	{
		// arg1 and arg2 are the time window for EpgFetcher. An event is kept if it ends at or
		// after fromTime and, unless toTime is 0, starts at or before toTime. For example, with
		// the window 100–200, an event running 50–120 is kept and one running 210–300 is dropped.
		// With toTime 0, every event ending at 100 or later is kept.
		int fromTime = message.arg1;
		int toTime   = message.arg2;
		int retCode = -1;
		if(epgFetcher == null)
		{
			DeviceInfo deviceInfo = clientManager.getDeviceInfo();
			ChannelInfo channelInfo = controlInterface.getLastChannel();
			// Without a last channel no fetcher starts and arg1 stays -1. A fetcher that is
			// already running also gives -1.
			if(channelInfo != null)
			{
				List<Integer> ids = new ArrayList<Integer>();
				ids.add(Integer.valueOf(channelInfo.getServiceId()));
				epgFetcher = new EpgFetcher(deviceInfo.GetUDN(), channelInfo.getBroadcastType(), ids, fromTime, toTime);
				epgFetcher.start();
				retCode = 0;
			}
		}
		else
		{
			LogHelper.logDebug("ProgramInterface", "running thread");
		}
		Message result = Message.obtain(null, 5002);
		result.arg1 = retCode;
		return result;
	}

	public Message stopFetch(Message message)
	{
		// The field is read once into a local, so the null check and cancel() act on the same
		// object even if finish() clears the field in between. cancel() only sets a flag, so the
		// thread stops at its next check. Returning null means no reply is sent.
		EpgFetcher current = epgFetcher;
		if(current != null)
		{
			current.cancel();
		}
		return null;
	}
	public Message startFetchAll(Message message)
	{
		int fromTime = message.arg1;
		int toTime   = message.arg2;
		int retCode = -1;
		if(epgFetcher == null)
		{
			DeviceInfo deviceInfo = clientManager.getDeviceInfo();
			ReturnValue retVal = controlInterface.getChannelList();
			
			// The service ID of every listed channel is fetched in a single thread, while the
			// broadcast type stays terrestrial whatever the channels are.
			ChannelInfo[] channelList = (ChannelInfo[])retVal.getObjectArray();
			
			if(channelList != null)
			{
				List<Integer> ids = new ArrayList<Integer>();
				for(ChannelInfo channelinfo: channelList)
				{
					ids.add(Integer.valueOf(channelinfo.getServiceId()));
				}
				BroadcastTypeT type = BroadcastTypeT.BROADCAST_TYPE_TR;// always terrestrial
				epgFetcher = new EpgFetcher(deviceInfo.GetUDN(), type, ids, fromTime, toTime);
				epgFetcher.start();
				retCode = 0;
			}
			else
			{
				// When the list is null, the control interface's error code is returned in place
				// of -1.
				retCode = retVal.getError();
			}
		}
		else
		{
			LogHelper.logDebug("ProgramInterface", "running thread");
		}
		Message result = Message.obtain(null, 5006);
		result.arg1 = retCode;
		return result;
	}
	public Message stopAllFetchers(Message message)
	{
		EpgFetcher current = epgFetcher;
		if(current != null)
		{
			current.cancel();
		}
		// Cancelling while holding the list lock keeps finish() from removing entries during the
		// iteration.
		synchronized(fetchers)
		{
			for(EpgFetcher fetcher: fetchers)
			{
				if(fetcher != null)
				{
					fetcher.cancel();
				}
			}
		}
		return null;
	}
	public Message startEpgScan(Message message)
	{
		Message result = Message.obtain(null, 5012);
		result.arg1 = -1;
		
		BroadcastTypeT broadcastType = BroadcastTypeT.BROADCAST_TYPE_TR;
		// arg1 values 0, 1 and 2 select TR, BS and CS. Any other value returns at once with arg1
		// -1 and no scan started.
		switch(message.arg1)
		{
		case 0:
			broadcastType = BroadcastTypeT.BROADCAST_TYPE_TR;
			break;
		case 1:
			broadcastType = BroadcastTypeT.BROADCAST_TYPE_BS;
			break;
		case 2:
			broadcastType = BroadcastTypeT.BROADCAST_TYPE_CS;
			break;
		default:
			return result;
		}
		// Passing this as the callback routes scan completion to onEpgScanEvent. arg2 echoes the
		// requested type back to the client.
		int retCode = controlInterface.startEpgScan(broadcastType, this);
		result.arg1 = retCode;
		result.arg2 = message.arg1;
		return result;
	}
	public Message stopEpgScan(Message message)
	{
		Message result = Message.obtain(null, 5013);
		result.arg1 = controlInterface.stopEpgScan();
		return result;
	}
	public Message getEpgScanProgress(Message msg)
	{
		final ScanProgressInfo retInfo = controlInterface.getEpgScanProgressInfo();
		Message result = Message.obtain(null, 5011);
		if(retInfo != null)
		{
			jp.co.quavirel.AirTunerService.Message.ScanProgressInfo scanProgressInfo = new jp.co.quavirel.AirTunerService.Message.ScanProgressInfo();
			// The state is converted between the two ScanProgressInfo types through its numeric
			// value, so both enums must use matching values.
			scanProgressInfo.setProgressState(
					jp.co.quavirel.AirTunerService.Message.ScanProgressInfo.ProgressState.fromValue(
							retInfo.getProgressState().toValue()));
			scanProgressInfo.setProgressCurrent(retInfo.getProgressCurrent());
			scanProgressInfo.setProgressTotal(retInfo.getProgressTotal());
			result.getData().putParcelable("ScanProgressInfo", scanProgressInfo);
		}
		return result;
	}
		
	public void joinFetchers()
	{
		EpgFetcher current = epgFetcher;
		if(current != null)
		{
			try {
				current.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		/// 番組取得中のスレッドが終わるのを待つ
		List<EpgFetcher> list = null;
		// The threads are joined from a copy taken under the lock. Joining while holding the lock
		// would deadlock, because each thread's finish() needs that lock to remove itself.
		synchronized (fetchers)
		{
			list = new ArrayList<EpgFetcher>(fetchers);
		}
		try
		{
			for(EpgFetcher fetcher: list)
			{
				if(fetcher != null)
				{
					fetcher.join();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/*
	 * 番組情報に関するコールバック
	 */
	// 現在番組情報更新通知
	@Override
	public void onProgramUpdated(short serviceId) {
		LogHelper.logDebug("ProgramInterface", "NOTIFY_UPDATE_PRESENT_PROGRAM_INFO: serviceId = " + serviceId);
		// One template message is built, and each client receives its own copy from
		// Message.obtain(msg). A RemoteException from one client is printed, and the loop
		// continues with the other clients.
		Message msg = Message.obtain(null, 5004);
		msg.arg1 = serviceId;
		List<Messenger> messengers = clientManager.getClientMessengers();
		for(Messenger messenger: messengers)
		{
			try
			{
				messenger.send(Message.obtain(msg));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}
	/*
	 * epg更新
	 */
	@Override
	public void onEpgUpdated(NotifyEpgUpdate notifyEpgUpdate) {
		LogHelper.logDebug("ProgramInterface", "NOTIFY_UPDATE_PROGRAM_SCHEDULE_INFO " + notifyEpgUpdate.getBroadcastType());
		// Boxed copy of the changed service IDs, read later by the fetcher started below.
		List<Integer> ids = new ArrayList<Integer>();
		for(Integer id: notifyEpgUpdate.getChangedServiceIdList())
		{
			ids.add(id);
			LogHelper.logDebug("ProgramInterface", "NOTIFY_UPDATE_PROGRAM_SCHEDULE_INFO: " + String.valueOf(id));
		}
		Message msg = Message.obtain(null, 5005);
		EpgUpdateInfo epgUpdateInfo = new EpgUpdateInfo();

		switch(notifyEpgUpdate.getBroadcastType())
		{
		case BROADCAST_TYPE_TR:
			epgUpdateInfo.SetBroadcastType(BroadcastType.TR);
			break;
		case BROADCAST_TYPE_BS:
			epgUpdateInfo.SetBroadcastType(BroadcastType.BS);
			break;
		case BROADCAST_TYPE_CS:
			epgUpdateInfo.SetBroadcastType(BroadcastType.CS);
			break;
		}
		int[] list = notifyEpgUpdate.getChangedServiceIdList();
		int[] changedIdList = new int[list.length];
		for(int i = 0; i < changedIdList.length; i++)
		{
			changedIdList[i] = list[i];
		}
		epgUpdateInfo.SetChangedServiceIdList(changedIdList);
		epgUpdateInfo.SetAfterScan(notifyEpgUpdate.getAfterScan());
		msg.getData().putParcelable("EpgUpdateInfo", epgUpdateInfo);
		
		List<Messenger> messengers = clientManager.getClientMessengers();
		for(Messenger messenger: messengers)
		{
			try
			{
				messenger.send(Message.obtain(msg));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		DeviceInfo deviceInfo = clientManager.getDeviceInfo();
		// A window of 0 to 0 keeps every event whose end time is 0 or more, with no upper bound on
		// the start time.
		EpgFetcher fetcher = new EpgFetcher(deviceInfo.GetUDN(), notifyEpgUpdate.getBroadcastType(), ids, 0, 0);
		// The fetcher is added to the list before start(), so stopAllFetchers and joinFetchers can
		// already see it. The thread removes itself in finish().
		synchronized(fetchers)
		{
			fetchers.add(fetcher);
		}
		fetcher.start();
	}
	/*
	 * EPGスキャン完了
	 */
	@Override
	public void onEpgScanEvent(BroadcastTypeT broadcastType) {
		LogHelper.logDebug("ProgramInterface", "NOTIFY_EPG_SCAN_COMPLETE broadcastType = " + broadcastType);
		Message msg = Message.obtain(null, 5009);
		// arg1 carries the client-side BroadcastType value. For any other type it stays 0, as set
		// by Message.obtain.
		switch(broadcastType)
		{
		case BROADCAST_TYPE_TR:
			msg.arg1 = BroadcastType.TR.toValue();
			break;
		case BROADCAST_TYPE_BS:
			msg.arg1 = BroadcastType.BS.toValue();
			break;
		case BROADCAST_TYPE_CS:
			msg.arg1 = BroadcastType.CS.toValue();
			break;
		}
		List<Messenger> messengers = clientManager.getClientMessengers();
		for(Messenger messenger: messengers)
		{
			try
			{
				messenger.send(Message.obtain(msg));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	}

	/* チャンネル番組表取得スレッド*/
	private class EpgFetcher extends Thread
	{
        /**
         * cancel() writes this flag from other threads and run() reads it. Volatile makes the
         * write visible without locking. The flag is checked before each service and before each
         * event.
         */
        private volatile boolean cancelled;
        
        private BroadcastTypeT broadcastType;
        private List<Integer> serviceIds;
        private int fromTime;
        private int toTime;
        
        private String udn;
        public EpgFetcher(final String udn, final BroadcastTypeT broadcastType, final List<Integer> serviceIds, final int fromTime, final int toTime)
        {
            this.udn = udn;
            this.broadcastType = broadcastType;
            // The list is stored by reference, not copied.
            this.serviceIds = serviceIds;
            this.fromTime = fromTime;
            this.toTime = toTime;
        }
		@Override
		public synchronized void start() {
			cancelled = false;
			super.start();
		}
		public void cancel()
		{
			this.cancelled = true;
		}
		
		/**
		 * Runs on the fetcher thread at the end of run() for every result. It drops the fetcher's
		 * data, frees the epgFetcher slot, removes the fetcher from the list, and then tells all
		 * clients that fetching has ended.
		 */
		private void finish(int result)
        {
            udn = null;
            serviceIds = null;
			// A finished 5002/5006 fetcher frees the slot for the next request.
			if(epgFetcher == this)
			{
				epgFetcher = null;
			}
			synchronized(fetchers)
			{
				for(EpgFetcher fetcher: fetchers)
				{
					if(fetcher != null)
					{
						// Entries are matched by thread ID. The break right after remove() ends
						// the loop before the iterator steps over the changed list.
						if(fetcher.getId() == this.getId())
						{
							fetchers.remove(fetcher);
							LogHelper.logInfo("ProgramInterface", "Finalize :" + broadcastType);
							break;
						}
					}
				}
			}
			// 番組表取得完了をユーザーに通知
			Message msg = Message.obtain(null, 5010);
			List<Messenger> messengers = clientManager.getClientMessengers();
			for(Messenger messenger: messengers)
			{
				try
				{
					messenger.send(Message.obtain(msg));
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}

		}
		@Override
		public synchronized void run()
		{
			long beforeTime = System.currentTimeMillis();
			// result becomes 0 only when the loop runs out of service IDs. A cancel break leaves
			// it at -1, which skips updateEpgInfo.
			int result = -1;
			if(udn == null)
			{
				finish(-1);
				return;
			}
			List<ContentValues> values = new ArrayList<ContentValues>();
			Iterator<Integer> iterator = serviceIds.iterator();
			int totalCount = 0;
			while(true)
			{
				if(!iterator.hasNext())
				{
					result = 0;
					break;
				}
				Integer serviceId = iterator.next();
				// The cancel check comes after next(), so a pending cancel stops the run before
				// the next service's list is requested.
				if(cancelled)
				{
					// 番組表取得中断
					LogHelper.logInfo("AirTunerService", "EPG取得中断");
					break;
				}
				ReturnValue retVal = controlInterface.getEpgList(broadcastType, serviceId.intValue());
				// A null or failed reply skips only this service, and the loop goes on with the
				// next ID.
				if(retVal != null && retVal.getError() == 0)
				{
					LogHelper.logInfo("AirTunerService", "getEpgList " + broadcastType + ", " + serviceId);
					EventInfo[] eventInfos = (EventInfo[])retVal.getObjectArray();
					if(eventInfos == null)
					{
						LogHelper.logInfo("ProgramInterface", "eventList is zero.");
					}
					else
					{
						totalCount += eventInfos.length;
						for(int i = 0; i < eventInfos.length; i++)
						{
							if(cancelled)
							{
								// 番組表取得中断
								LogHelper.logInfo("AirTunerService", "EPG取得中断");
								// This break leaves only the event loop. Rows already collected
								// for this service are still written below.
								break;
							}
							// The time-window filter explained at startFetch.
							if(eventInfos[i].getScheduledEndTime() >= fromTime
									&& (toTime == 0 || eventInfos[i].getScheduledStartTime() <= toTime))
							{
								ContentValues value = new ContentValues();
								value.put("title", eventInfos[i].getTitle());
								value.put("channelTableID", eventInfos[i].getChannelTableID());
								value.put("serviceID", eventInfos[i].getService());
								value.put("eventID", eventInfos[i].getId());
								value.put("genre1", eventInfos[i].getGenre1());
								value.put("genre2", eventInfos[i].getGenre2());
								value.put("genre3", eventInfos[i].getGenre3());
								value.put("scheduledStartTime", eventInfos[i].getScheduledStartTime());
								value.put("scheduledEndTime", eventInfos[i].getScheduledEndTime());
								value.put("description", eventInfos[i].getDescription());
								value.put("longDescription", eventInfos[i].getLongDescription());
								value.put("rating", eventInfos[i].getRating());
								value.put("videoComponentType", eventInfos[i].getVideoComponentType());
								value.put("audioComponentType", eventInfos[i].getAudioComponentType());
								value.put("captionInfo", eventInfos[i].getCaptionInfo());
								value.put("caProgramInfo", eventInfos[i].getCaProgramInfo());
								value.put("caProgramInfoAvailable", eventInfos[i].getCaProgramInfoAvailable());
								value.put("copyCount", eventInfos[i].getCopyCount());
								value.put("eventShare", eventInfos[i].getHasShareEvent() ? 1 : 0);
								value.put("eventShareServiceID", eventInfos[i].getReferServiceId());
								value.put("eventShareEventID", eventInfos[i].getReferEventId());
								values.add(value);
							}
						}
					}
					// テーブルにクエリを発行
			        List<String> strings = new ArrayList<String>();
					switch(broadcastType)
					{
					case BROADCAST_TYPE_TR:
						strings.add("%TR%");
						break;
					case BROADCAST_TYPE_BS:
						strings.add("%BS%");
						break;
					case BROADCAST_TYPE_CS:
						strings.add("%CS%");
						break;
					}
					strings.add(String.valueOf(serviceId));
					// The selection arguments pair the type pattern with the service ID. For
					// example, BS service 211 gives ["%BS%", "211"].
					TunerDbAccess.insertRows(context, "event", values, true, "channelTableID LIKE ? AND serviceID = ?", strings);
					// Cleared so that each insert holds the rows of one service only.
					values.clear();
				}
				else
				{
					if(retVal == null)
						LogHelper.logDebug("ProgramInterface", "retVal == null");
					else
						LogHelper.logDebug("ProgramInterface", "retVal.getError() == " + retVal.getError());
				}
			}
			// Only a full pass tells the control interface that the schedule for this broadcast
			// type has been updated.
			if(result == 0)
				controlInterface.updateEpgInfo(broadcastType);
			finish(result);
			LogHelper.logDebug("AirTunerService", "番組取得時間: " + (float)((System.currentTimeMillis() - beforeTime)/1000) + "[秒], totalCount = " + totalCount);
		}
		
	}
}
