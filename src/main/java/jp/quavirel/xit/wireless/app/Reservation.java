/*
 * Holds one recording reservation as mutable, Serializable fields with accessors, with times in
 * int seconds and millisecond helpers that widen to long. Repeats use a seven-bit weekday mask,
 * from which the remaining, page and display counts are derived together with recordCount and
 * recordedCount. toReservationInfo turns the object into a ReservationInfo whose shape depends on
 * reservationType. canRecord and canRecordWith run limit checks, then storage checks, then
 * checkConflict, returning the first failing check's integer code, with 0 meaning checkConflict
 * found nothing.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.wireless.app.ReservationUtil.RecordingState;

public class Reservation implements Serializable
{
	/**
	 * Starts as ReservationUtil.noValue; while it holds that value hasReservationId is false and
	 * the to-Info methods leave the id out.
	 */
	private String reservationId = ReservationUtil.noValue;
	private String title = null;
	private int startTime = 0;
	private int duration = 0;
	private int eventKind = 0;
	private int eventId = 0;
	/**
	 * Zero means no limit: getRemainingCount then returns Integer.MAX_VALUE and getPageCount
	 * returns 0.
	 */
	private int recordCount = 1;
	private int priority = 0;
	/**
	 * Kept as the raw int; getStatus maps it through RecordingState.fromValue on each call.
	 */
	private int status = ReservationUtil.RecordingState.IDLE.getValue();
	/**
	 * Picks the toReservationInfo branch: 2 event, 1 record, 0 event id; any other value gives
	 * null.
	 */
	private int reservationType = 1;
	private String label = null;
	private boolean protection = false;
	private boolean timeMigration = true;
	private int repeatDayOfWeek = 0;	// 曜日ごとの7bitフラグ
	private String channelId = null;
	private boolean running = false;
	private int recQuality = 0;
	private int recordedCount = 0;
	private int errorCount = 0;

    public boolean hasReservationId()
    {
        String reservationId = getReservationId();
		return reservationId != ReservationUtil.noValue;
    }

    public void setReservationId(String reservation)
    {
        reservationId = reservation;
    }

	public String getReservationId()
	{
		return reservationId;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public void setStartTime(int time)
	{
		startTime = time;
	}

	public int getStartTime()
	{
		return startTime;
	}

	public long getStartTimeMillis()
	{
		// Widening before multiplying avoids int overflow, which any start above 2,147,483 seconds
		// would otherwise hit.
		return ((long)getStartTime()) * 1000;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public int getEndTime()
	{
		return getStartTime() + getDuration();
	}
	
	public long getEndTimeMillis()
	{
		return ((long)getEndTime()) * 1000;
	}

	public void setEventKind(int kind)
	{
		eventKind = kind;
	}

	public int getEventKind()
	{
		return eventKind;
	}

    public boolean hasValidEventKind()
    {
        int eventKind = getEventKind();
		return ReservationUtil.isReservationOk(eventKind);
    }

	public void setRecordCount(int count)
	{
		this.recordCount = count;
	}

	public int getRecordCount()
	{
		return recordCount;
	}
	
	public int estimateRecordCount(int whenLaunch, int lastRecordedCount)
	{
		// Zero launches give 0; otherwise the days set in lastRecordedCount's mask times
		// whenLaunch, plus recordedCount. Example: mask 0b101 (2 days), whenLaunch 3,
		// recordedCount 1 gives 7.
		if( whenLaunch == 0 )
		{
			return 0;
		}
		return countBits(lastRecordedCount) * whenLaunch + getRecordedCount();
	}

	/**
	 * 残り録画回数をリピート曜日数で割ったページ数を返す。
	 */
	public int getPageCount()
	{
		int recordCount = getRecordCount();
		if( recordCount == 0 )
		{
			return 0;
		}
		int numRecordedHas = getRecordedCount();
		int numRecordedDoes = recordCount;
		int numRecordedRemaining = numRecordedDoes - numRecordedHas;
		if( numRecordedRemaining < 0 )
		{
			return 1;
		}
		int numDaysRepeat = getRepeatDayCount();
		if( numDaysRepeat == 0 )
		{
			return 1;
		}
		// Rounds up. Example: recordCount 10, recordedCount 3, two repeat days gives remaining 7,
		// 7 / 2 = 3 remainder 1, so 4 pages.
		int p = numRecordedRemaining / numDaysRepeat;
		if( numRecordedRemaining % numDaysRepeat != 0 )
		{
			p++;
		}
		return p;
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setReservationType(int type)
	{
		reservationType = type;
	}

	public int getReservationType()
	{
		return reservationType;
	}

	public void setEventId(int id)
	{
		eventId = id;
	}

	public int getEventId()
	{
		return eventId;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public RecordingState getStatus()
	{
		return RecordingState.fromValue(this.status);
	}

	public boolean isRunning()
	{
		RecordingState recordingState = getStatus();
		// INDEFINITE_END counts as running; isIdle is true for every other state except PREPARING.
		return (recordingState == RecordingState.RUNNING ||
				recordingState == RecordingState.INDEFINITE_END);
	}

	public boolean isPreparing()
	{
		RecordingState recordingState = getStatus();
		return (recordingState == RecordingState.PREPARING);
	}

	public boolean isIdle()
	{
		return ! (isRunning() || isPreparing());
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setProtection(boolean protection)
	{
		this.protection = protection;
	}

	public boolean isProtected()
	{
		return protection;
	}

	public void setTimeMigration(boolean timeMigration)
	{
		this.timeMigration = timeMigration;
	}

	public boolean isTimeMigration()
	{
		return timeMigration;
	}

	public void setChannelId(String channelId)
	{
		this.channelId = channelId;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public void setRepeatDayOfWeek(int repeatDayOfWeek)
	{
		this.repeatDayOfWeek = repeatDayOfWeek;
	}

	public int getRepeatDayOfWeek()
	{
		return this.repeatDayOfWeek;
	}
	
	public int getRepeatDayCount()
	{
		return countBits(this.repeatDayOfWeek);
	}

	public void setRecordedCount(int recordedCount)
	{
		this.recordedCount = recordedCount;
	}

	public int getRecordedCount()
	{
		return recordedCount;
	}

	public void setErrorCount(int errorCount)
	{
		this.errorCount = errorCount;
	}

	public int getErrorCount()
	{
		return errorCount;
	}
	
	public int getRemainingCount()
	{
        int remaining;
		if( recordCount == 0 )
		{
    		remaining = Integer.MAX_VALUE; // 無期限
		}
        else
		{
        	// Goes negative when more were recorded than planned, which isFinished also treats as
        	// finished.
        	remaining = recordCount - recordedCount;
	   	}
		
		return remaining;
	}

	public boolean isFinished()
	{
		return getRemainingCount() <= 0;
	}
    
    public boolean hasMultipleRemaining()
    {
		int remainingCount = getRemainingCount();
		return remainingCount > 1;
    }

	public boolean isDayBitSet(int index)
	{
		// Bit index 0 to 6, matched in getDisplayCount against the day index from
		// JstDateUtils.getDayOfWeek.
		return (((repeatDayOfWeek >> index) & 1) != 0);
	}
	
	/**
	 * 開始曜日から順にリピート曜日を数え、残り回数に達するまでの件数を返す。
	 * 該当が無い場合は 1、残り回数が無い場合は 0 を返す。
	 */
	public int getDisplayCount()
	{
		int count = 0;
		int remaining = getRemainingCount();
		if( remaining <= 0 )
		{
			return 0; // 録画完了状態。
		}
		// With more than one page the walk takes eight steps, so the start day is checked twice.
		// Example: days 1 and 3 set, start day 1, recordCount 5, none recorded: three pages, steps
		// visit 1,2,3,4,5,6,0,1 and count 3.
		int e = 8;
		int pageCount = getPageCount();
		if( pageCount == 1 )
		{
			e = 7;
		}
		int start = getStartDayIndex();
		int page = 0;
		for( int i = 0; i < e; i++ )
		{
			int j = (start + i) % 7;
			if( isDayBitSet(j) )
			{
				page++;
			}
			if( page >= remaining )
			{
				break;
			}
		}
		count = page;
		// An empty mask counts nothing, yet 1 is returned.
		if( count == 0 )
		{
			count = 1;
		}
		return count;
	}
	
	private int getStartDayIndex()
	{
		long startTime = getStartTimeMillis();
		return JstDateUtils.getDayOfWeek(startTime);
	}
	
	/**
	 * @return サイズ (MB)
	 */
	public long estimateSize(int bitrate)
	{
		// Duration in seconds times the stream rate for the given bitrate, times 1024, over 3600,
		// computed in floating point and truncated. Example: 3600 seconds gives rate × 1024.
		return (long)((long)duration * DeviceModeConfig.getStreamBitRate(bitrate) * 1024.0f / 3600.0);
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void setRecQuality(int quality)
	{
		this.recQuality = quality;
	}

	public int getRecQuality()
	{
		return recQuality;
	}

	public ReservationInfo toReservationInfo()
	{
		int reservationType = getReservationType();
		ReservationInfo info = null;
		if( reservationType == 2 )
		{
			info = toEventInfo();
		}
		else if( reservationType == 1 )
		{
			info = toRecordInfo();
		}
		else if( reservationType == 0 )
		{
			info = toEventIdInfo();
		}
		return info;
	}

	/**
	 * 予約種別 1 の ReservationInfo を作る
	 */
	public ReservationInfo toRecordInfo()
	{
		ReservationInfo info = new ReservationInfo();
		info.SetStartTime(getStartTime());
		info.SetDuration(getDuration());
		info.SetChannelId(getChannelId());

		// Label and title are set only when non-null; the quality sent is always 90.
		if( getLabel() != null ) info.SetLabel(getLabel());		
		if( getTitle() != null ) info.SetTitle(getTitle());

		info.SetRecordCount(getRecordCount());
		info.SetRepeatDayOfTheWeek(getRepeatDayOfWeek());
		info.SetTimeMigration(isTimeMigration() ? 1 : 0);
		info.SetProtection(isProtected() ? 1 : 0);
		info.SetReservationType(1);
		if( hasReservationId() )
		{
			info.SetReservationId(getReservationId());
		}
		info.SetRecQuality(90);
		return info;
	}

	/**
	 * 予約種別 2 の ReservationInfo を作る
	 */
	public ReservationInfo toEventInfo()
	{
		ReservationInfo info = new ReservationInfo();
		// Unlike toRecordInfo, the title is set even when null.
		info.SetTitle(getTitle());
		info.SetStartTime(getStartTime());
		info.SetDuration(getDuration());		
		info.SetEventId(getEventId());
		info.SetTimeMigration(isTimeMigration() ? 1 : 0);
		info.SetRecordCount(getRecordCount());
		info.SetRepeatDayOfTheWeek(getRepeatDayOfWeek());
		info.SetProtection(isProtected() ? 1 : 0);		
		info.SetChannelId(getChannelId());
		if( getLabel() != null ) info.SetLabel(getLabel());
		info.SetReservationType(2);
		if( hasReservationId() )
		{
			info.SetReservationId(getReservationId());
		}
		info.SetRecQuality(90);
		return info;
	}

	/**
	 * 予約種別 0 の ReservationInfo を作る
	 */
	public static ReservationInfo createEventReservation(int eventId, boolean timeMigration, String channelId)
	{
		// Carries no reservation id, start time or duration, only the event, channel and
		// time-migration flag.
		ReservationInfo info = new ReservationInfo();
		info.SetEventId(eventId);
		info.SetTimeMigration(timeMigration ? 1 : 0);
		info.SetReservationType(0);
		info.SetChannelId(channelId);
		info.SetRecQuality(90);
		return info;
	}

	/**
	 * 予約種別 0 の ReservationInfo を作る
	 */
	public ReservationInfo toEventIdInfo()
	{
		// Only event id, time migration and any existing id are sent; channel, times and counts
		// are left out.
		ReservationInfo ev = new ReservationInfo();
		ev.SetEventId(getEventId());
		ev.SetTimeMigration(isTimeMigration() ? 1 : 0);
		if( hasReservationId() )
		{
			ev.SetReservationId(getReservationId());
		}
		ev.SetReservationType(0);
		ev.SetRecQuality(90);
		return ev;
	}
	
	/**
	 * 予約可能かをチェックする。
	 * deviceInfo が null の場合は記録メディアのチェックを行わない。
	 */
	public int canRecord(Context context, DeviceInfo deviceInfo)
	{
		int result;

		int n, c;
		
		// 予約限界チェック1...(全予約数)
		n = ReservationQuery.countPendingRecords(context, 0, false);
		// Codes in check order: 3 pending count at limit, 4 content count at limit, 6 storage not
		// connected, 5 not initialized, 7 too little free space. A null deviceInfo skips the
		// storage checks.
		if( n >= ReservationUtil.getReservationLimit() )
		{
			return 3;
		}

		c = ContentDao.countAll(context);
		if( c >= ReservationUtil.getCurrentCount() )
		{
			return 4;
		}

		if( deviceInfo != null )
		{
			// 未接続
			if( deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_CONNECTED )
			{
				return 6;
			}
			// 未初期化
			if( deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED )
			{
				return 5;
			}

			// 利用可能な記録メディアの空き容量
			// MBytes
			long free = deviceInfo.GetStorageFreeByte() / 1024L / 1024L;

			int rate = deviceInfo.GetStorageAssumedBitrate();
			// Space already claimed by other schedules at the same rate, ignored in recording
			// mode. Example: 5000 MB free, this needs 2000, others 3500: 5500 exceeds 5000, so 7.
			long n2 = ScheduleManager.sumField(context, rate);
			if( DeviceModeConfig.isRecordingMode() )
			{
				n2 = 0;
			}
			long n1 = estimateSize(rate);
			// 必要な容量が足りるか？
			if( free < (n1 + n2) )
			{
				return 7;
			}
		}
		
		result = checkConflict(context);
		
	
		return result;
	}
	
	/**
	 * 仮想的な予約リストを含めて予約可能かをチェックする。
	 * 
	 * @param virtualReservations 仮想的なリスト。
	 */
	public int canRecordWith(final Context context,
			final DeviceInfo deviceInfo,
			final List<Reservation> virtualReservations)
	{
		int result;

		int n, c;
		
		// 予約限界チェック1...(全予約数)
		n = ReservationQuery.countPendingRecords(context, 0, false);
		// Each virtual reservation adds one to both the pending and the content count; the list
		// must be non-null.
		n += virtualReservations.size();
		if( n >= ReservationUtil.getReservationLimit() )
		{
			return 3;
		}

		c = ContentDao.countAll(context);
		c += virtualReservations.size();
		if( c >= ReservationUtil.getCurrentCount() )
		{
			return 4;
		}

		if( deviceInfo != null )
		{
			// 未接続
			if( deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_CONNECTED )
			{
				return 6;
			}
			
			// 未初期化
			if( deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED )
			{
				return 5;
			}
			int rate = deviceInfo.GetStorageAssumedBitrate();
			long n1;

			n1 = estimateSize(rate);  		

			// Only this reservation and the virtual ones count toward space here; unlike
			// canRecord, ScheduleManager.sumField is not added.
			if( ! DeviceModeConfig.isRecordingMode() )
			{
				// 仮想の予約の録画容量推計値も加える。
				final Iterator<Reservation> iterator = virtualReservations.iterator();
				while( iterator.hasNext() )
				{
					Reservation reservation = iterator.next();
					n1 += reservation.estimateSize(rate);
				}
			}
			long free = deviceInfo.GetStorageFreeByte() / 1024L / 1024L;
			// 必要な容量が足りるか？
			if( free < n1 )
			{
				return 7;
			}
		}
		
		result = checkConflict(context);
		
	
		return result;
	}
	
	public int checkConflict(Context context)
	{
        // Only type-2 reservations are checked for event conflicts, which return 2; otherwise a
        // reservation overlapping the start and duration returns 1, and 0 means neither.
        boolean isEvent = getReservationType() == 2;
        boolean hasConflict;
		if( ! isEvent )
		{
			hasConflict = false;
		}
        else
		{
        	hasConflict = ReservationQuery.hasConflict(context, getReservationId(), getEventId(), getChannelId());
	    }
		if( hasConflict )
		{
			return 2;
		} 
		else
		{
			int startTime = getStartTime();
            int duration = getDuration();
            boolean hasCollision = ReservationQuery.findConflictingReservation(context, getReservationId(), startTime, duration) != null;
            if( hasCollision )
			{
				return 1;
			}
		}
		return 0;
	}

	// 曜日フラグの立っているビット数を数える
	private int countBits(int n)
	{
		// Only the low seven bits are counted, one per weekday; higher bits are ignored. Example:
		// 0b1000101 gives 3.
		int count = 0;
		if( (n & 1) != 0 )
		{
			count++;
		}
		if( (n & 2) != 0 )
		{
			count++;
		}
		if( (n & 4) != 0 )
		{
			count++;
		}
		if( (n & 8) != 0 )
		{
			count++;
		}
		if( (n & 16) != 0 )
		{
			count++;
		}
		if( (n & 32) != 0 )
		{
			count++;
		}
		if( (n & 64) != 0 )
		{
			count++;
		}
		return count;
	}
}
