/*
 * Models one recording reservation: what to record (event, service, network and stream IDs, start
 * time, duration), how it repeats, and its scheduling and failure state. The constructor fills
 * every field except ChannelId_ with a fixed default, and all setters store values without checks.
 * getWeekString turns a seven-bit weekday mask into text. outputLog uses it, together with a date
 * formatted from StartTime_, to write a multi-line summary through LogHelper.
 */
package jp.co.quavirel.AirTunerService;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quavirel.stationtv.util.LogHelper;

public class ReservationInfo {

	/**
	 * outputLog logs this type by its constant name, for example RT_EPG.
	 */
	public enum ReservationTypeT {
		RT_DIRECT, /* 即時指定予約               */
		RT_MANUAL, /* 時間指定予約               */
		RT_EPG /* EPG予約                    */
	}

	/**
	 * outputLog prints the state with toString, so the log shows these constant names, for example
	 * SS_RUNNING.
	 */
	public enum ScheduleStateT {
		SS_IDLE, /* アイドル(録画待ち)         */
		SS_PREPARING, /* チューナ起動中,録画準備中  */
		SS_RUNNING, /* 録画中                     */
		SS_INDEFINITE_END, /* 停止不定録画中             */
		SS_DONE
		/* 録画済(リピート有りの場合は取り得ない状態) */
	}

	public enum BroadcastWaveT {
		TR, /* 地デジ                 */
		BS, /* BS                     */
		CS
		/* CS                     */
	}

	private String Id_;
	private ReservationTypeT ReservationType_;
	private String Label_;
	private int DesiredPriority_;
	private int Duration_;
	private String Title_;
	/**
	 * ChannelId_ is the one field the constructor leaves out, so it stays at Java's default of
	 * null until setChannelId is called.
	 */
	private String ChannelId_;

	private int EventId_;
	/**
	 * outputLog treats this as seconds since the epoch: it multiplies by 1000 to build a
	 * java.util.Date.
	 */
	private int StartTime_;
	private int OriginalNetworkId_;
	private int TransportStreamId_;
	private int ServiceId_;
	private BroadcastWaveT BroadcastWave_;
	private int TimeMigration_;
	private int RepeatCount_;
	/**
	 * RepeatWeekDay_ and DuplicateWeekDay_ are bit masks with bit0 for Sunday through bit6 for
	 * Saturday, decoded by getWeekString when logged; higher bits are ignored there.
	 */
	private int RepeatWeekDay_;
	private int DuplicateWeekDay_;
	private int IsChild_;
	private int PayService_;
	private ScheduleStateT ScheduleState_;
	private int CurrentRecordCount_;
	private int FailRecordCount_;
	private int FailRecordState_;
	private int RecQuality_;

	/**
	 * Defaults give a direct, terrestrial, idle reservation with all counters at zero.
	 * ReservationType_ and ScheduleState_ start non-null, which outputLog needs because it calls
	 * toString on both.
	 */
	public ReservationInfo() {
		Id_ = null;
		ReservationType_ = ReservationTypeT.RT_DIRECT;
		Label_ = null;
		DesiredPriority_ = 0;
		Duration_ = 0;
		Title_ = null;

		EventId_ = 0;
		StartTime_ = 0;
		OriginalNetworkId_ = 0;
		TransportStreamId_ = 0;
		ServiceId_ = 0;
		BroadcastWave_ = BroadcastWaveT.TR;
		TimeMigration_ = 0;
		RepeatCount_ = 0;
		RepeatWeekDay_ = 0;
		DuplicateWeekDay_ = 0;
		IsChild_ = 0;
		PayService_ = 0;
		ScheduleState_ = ScheduleStateT.SS_IDLE;
		CurrentRecordCount_ = 0;
		FailRecordCount_ = 0;
		FailRecordState_ = 0;
		RecQuality_ = 0;
	}

	/**
	 * 予約情報の識別子IDをセットするメソッド
	 * 
	 * @param id
	 *            識別子ID
	 */
	public void setId(String id) {
		this.Id_ = id;
	}

	/**
	 * 予約情報の識別子IDを取得するメソッド
	 * 
	 * @return 識別子ID
	 */
	public String getId() {
		return Id_;
	}

	/**
	 * 予約情報のタイプをセットするメソッド
	 * 
	 * @param reservationType
	 *            予約情報のタイプ
	 */
	public void setReservationType(ReservationTypeT reservationType) {
		// Passing null here makes a later outputLog call throw NullPointerException when it calls
		// toString on the type.
		this.ReservationType_ = reservationType;
	}

	/**
	 * 予約情報のタイプを取得するメソッド
	 * 
	 * @return 予約情報のタイプ
	 */
	public ReservationTypeT getReservationType() {
		return ReservationType_;
	}

	/**
	 * 番組名をセットするメソッド
	 * 
	 * @param title
	 *            番組名
	 */
	public void setTitle(String title) {
		this.Title_ = title;
	}

	/**
	 * 番組名を取得するメソッド
	 * 
	 * @return 番組名
	 */
	public String getTitle() {
		return Title_;
	}

	/**
	 * 予約情報のラベル情報（固有のタグ値）をセットするメソッド
	 * 
	 * @param label
	 *            ラベル情報
	 */
	public void setLabel(String label) {
		this.Label_ = label;
	}

	/**
	 * 予約情報のラベル情報（固有のタグ値）を取得するメソッド
	 * 
	 * @return ラベル情報
	 */
	public String getLabel() {
		return Label_;
	}

	/**
	 * 録画優先度をセットするメソッド
	 * 
	 * @param priority
	 *            録画優先度
	 */
	public void setDesiredPriority(int priority) {
		this.DesiredPriority_ = priority;
	}

	/**
	 * 録画優先度を取得するメソッド
	 * 
	 * @return 録画優先度
	 */
	public int getDesiredPriority() {
		return DesiredPriority_;
	}

	/**
	 * イベントIDをセットするメソッド
	 * 
	 * @param eventId
	 *            イベントID
	 */
	public void setEventId(int eventId) {
		this.EventId_ = eventId;
	}

	/**
	 * イベントIDを取得するメソッド
	 * 
	 * @return イベントID
	 */
	public int getEventId() {
		return EventId_;
	}

	/**
	 * 予約開始時間をセットするメソッド
	 * 
	 * @param startTime
	 *            予約開始時間
	 */
	public void setStartTime(int startTime) {
		this.StartTime_ = startTime;
	}

	/**
	 * 予約開始時間を取得するメソッド
	 * 
	 * @return 予約開始時間
	 */
	public int getStartTime() {
		return StartTime_;
	}

	/**
	 * 番組継続時間(秒)をセットするメソッド
	 * 
	 * @param duration
	 *            番組継続時間(秒)
	 */
	public void setDuration(int duration) {
		this.Duration_ = duration;
	}

	/**
	 * 番組継続時間(秒)を取得するメソッド
	 * 
	 * @return 番組継続時間(秒)
	 */
	public int getDuration() {
		return Duration_;
	}

	/**
	 * オリジナルネットワークIDをセットするメソッド
	 * 
	 * @param originalNetworkId
	 *            オリジナルネットワークID
	 */
	public void setOriginalNetworkId(int originalNetworkId) {
		this.OriginalNetworkId_ = originalNetworkId;
	}

	/**
	 * オリジナルネットワークIDを取得するメソッド
	 * 
	 * @return オリジナルネットワークID
	 */
	public int getOriginalNetworkId() {
		return OriginalNetworkId_;
	}

	/**
	 * トランスポートストリームIDをセットするメソッド
	 * 
	 * @param transportStreamId
	 *            トランスポートストリームID
	 */
	public void setTransportStreamId(int transportStreamId) {
		this.TransportStreamId_ = transportStreamId;
	}

	/**
	 * トランスポートストリームIDを取得するメソッド
	 * 
	 * @return トランスポートストリームID
	 */
	public int getTransportStreamId() {
		return TransportStreamId_;
	}

	/**
	 * サービスIDをセットするメソッド
	 * 
	 * @param serviceId
	 *            サービスID
	 */
	public void setServiceId(int serviceId) {
		this.ServiceId_ = serviceId;
	}

	/**
	 * サービスIDを取得するメソッド
	 * 
	 * @return サービスID
	 */
	public int getServiceId() {
		return ServiceId_;
	}

	/**
	 * 放送波の種類をセットするメソッド
	 * 
	 * @param broadcastWave
	 *            放送波の種類
	 */
	public void setBroadcastWave(BroadcastWaveT broadcastWave) {
		this.BroadcastWave_ = broadcastWave;
	}

	/**
	 * 放送波の種類を取得するメソッド
	 * 
	 * @return 放送波の種類
	 */
	public BroadcastWaveT getBroadcastWave() {
		return BroadcastWave_;
	}

	/**
	 * 録画マージンをセットするメソッド
	 * 
	 * @param timeMigration
	 *            録画マージン(分)
	 */
	public void setTimeMigration(int timeMigration) {
		this.TimeMigration_ = timeMigration;
	}

	/**
	 * 録画マージンを取得するメソッド
	 * 
	 * @return 録画マージン(分)
	 */
	public int getTimeMigration() {
		return TimeMigration_;
	}

	/**
	 * リピート録画回数をセットするメソッド
	 * 
	 * @param repeatCount
	 *            リピート録画回数(0は無限リピート)
	 */
	public void setRepeatCount(int repeatCount) {
		this.RepeatCount_ = repeatCount;
	}

	/**
	 * リピート録画回数を取得するメソッド
	 * 
	 * @return リピート録画回数(0は無限リピート)
	 */
	public int getRepeatCount() {
		return RepeatCount_;
	}

	/**
	 * リピート情報をセットするメソッド
	 * 
	 * @param repeatWeekDay
	 *            リピート情報
	 */
	public void setRepeatWeekDay(int repeatWeekDay) {
		this.RepeatWeekDay_ = repeatWeekDay;
	}

	/**
	 * リピート情報を取得するメソッド
	 * 
	 * @return リピート情報
	 */
	public int getRepeatWeekDay() {
		return RepeatWeekDay_;
	}

	/**
	 * チャンネルIDをセットするメソッド
	 * 
	 * @param channelId
	 *            チャンネルID
	 */
	public void setChannelId(String channelId) {
		this.ChannelId_ = channelId;
	}

	/**
	 * チャンネルIDを取得するメソッド
	 * 
	 * @return チャンネルID
	 */
	public String getChannelId() {
		return ChannelId_;
	}

	/**
	 * 重複情報をセットするメソッド
	 * 
	 * @param duplicateWeekDay
	 *            重複情報
	 */
	public void setDuplicateWeekDay(int duplicateWeekDay) {
		this.DuplicateWeekDay_ = duplicateWeekDay;
	}

	/**
	 * 重複情報を取得するメソッド
	 * 
	 * @return 重複情報
	 */
	public int getDuplicateWeekDay() {
		return DuplicateWeekDay_;
	}

	/**
	 * 子予約フラグをセットするメソッド
	 * 
	 * @param isChild
	 *            子予約フラグ(0=親予約, 非0=子予約)
	 */
	public void setIsChild(int isChild) {
		this.IsChild_ = isChild;
	}

	/**
	 * 子予約フラグを取得するメソッド
	 * 
	 * @return 子予約フラグ(0=親予約, 非0=子予約)
	 */
	public int getIsChild() {
		return IsChild_;
	}

	/**
	 * 放送波サービス情報をセットするメソッド
	 * 
	 * @param payService
	 *            放送波サービス情報
	 */
	public void setPayService(int payService) {
		this.PayService_ = payService;
	}

	/**
	 * 放送波サービス情報を取得するメソッド
	 * 
	 * @return 放送波サービス情報
	 */
	public int getPayService() {
		return PayService_;
	}

	/**
	 * スケジュールの状態をセットするメソッド
	 * 
	 * @param scheduleState
	 *            スケジュールの状態
	 */
	public void setScheduleState(ScheduleStateT scheduleState) {
		// The same rule as for the reservation type applies: outputLog calls toString on this
		// value, so it must not be null at log time.
		this.ScheduleState_ = scheduleState;
	}

	/**
	 * スケジュールの状態を取得するメソッド
	 * 
	 * @return スケジュールの状態
	 */
	public ScheduleStateT getScheduleState() {
		return ScheduleState_;
	}

	/**
	 * 現在の録画回数をセットするメソッド
	 * 
	 * @param currentRecordCount
	 *            現在の録画回数
	 */
	public void setCurrentRecordCount(int currentRecordCount) {
		this.CurrentRecordCount_ = currentRecordCount;
	}

	/**
	 * 現在の録画回数を取得するメソッド
	 * 
	 * @return 現在の録画回数
	 */
	public int getCurrentRecordCount() {
		return CurrentRecordCount_;
	}

	/**
	 * 録画失敗回数をセットするメソッド
	 * 
	 * @param failRecordCount
	 *            録画失敗回数
	 */
	public void setFailRecordCount(int failRecordCount) {
		this.FailRecordCount_ = failRecordCount;
	}

	/**
	 * 録画失敗回数を取得するメソッド
	 * 
	 * @return 録画失敗回数
	 */
	public int getFailRecordCount() {
		return FailRecordCount_;
	}

	/**
	 * 録画失敗時の状態をセットするメソッド
	 * 
	 * @param failRecordState
	 *            録画失敗時の状態
	 */
	public void setFailRecordState(int failRecordState) {
		this.FailRecordState_ = failRecordState;
	}

	/**
	 * 録画失敗時の状態を取得するメソッド
	 * 
	 * @return 録画失敗時の状態
	 */
	public int getFailRecordState() {
		return FailRecordState_;
	}

	/**
	 * 録画時の画質をセットするメソッド
	 * 
	 * @param recContentQuality
	 *            録画時の画質
	 */
	public void setRecordContentQuality(int recContentQuality) {
		// The value is stored in RecQuality_; the accessor names and the field name differ, so
		// search for both when tracing this value.
		this.RecQuality_ = recContentQuality;
	}

	/**
	 * 録画時の画質を取得するメソッド
	 * 
	 * @return 録画時の画質
	 */
	public int getRecordContentQuality() {
		return RecQuality_;
	}

	/**
	 * @brief   曜日ビットから曜日の文字列を取得
	 * @param   weekday  曜日ビット(bit0=Sun, bit1=Mon, ... bit6=Sat)
	 * @return  数値に対応する文字列
	 */
	public String getWeekString(int weekday) {
		// i counts bit positions 0 to 6 while s is shifted right each pass, so the low bit of s is
		// always bit i of the original weekday.
		int i = 0;
		int s = weekday;
		// Starts empty, so a mask with none of the low seven bits set returns an empty string.
		String string = new String();
		// Only seven passes run, so bits 7 and above, and the sign bit of a negative mask, never
		// affect the result.
		while (i < 7) {
			// Each set bit appends a three-letter name followed by a comma, which is kept even
			// after the last day; for example weekday 0b1000101 (69) sets bits 0, 2 and 6 and
			// gives "Sun,Tue,Sat,".
			if ((s & 1) != 0) {
				switch (i) {
				case 0:
					string += "Sun,";
					break;
				case 1:
					string += "Mon,";
					break;
				case 2:
					string += "Tue,";
					break;
				case 3:
					string += "Wed,";
					break;
				case 4:
					string += "Thr,";
					break;
				case 5:
					string += "Fri,";
					break;
				case 6:
					string += "Sat,";
					break;
				}
			}
			s = s >> 1;
			i++;
		}
		// Names are appended by ascending bit, so the result always lists days from Sunday toward
		// Saturday.
		return string;
	}

	/**
	 *
	 * @brief リザベーションログ出力
	 */
	public void outputLog() {
		// The cast to long comes before the multiply. An int count of seconds times 1000 would
		// overflow int for any value above about 2.1 million seconds, giving a wrong date.
		Date date = new Date((long) StartTime_ * 1000);
		// SimpleDateFormat uses the default locale and time zone here, so the weekday name and
		// clock time in the log depend on device settings; a new instance per call avoids sharing
		// this non-thread-safe class.
		final SimpleDateFormat format = new SimpleDateFormat(
				"yyyy/MM/dd EEE HH:mm:ss");

		// Each summary line goes out as a separate logInfo call under the same tag, with detail
		// lines prefixed by a dash.
		LogHelper.logInfo("ReservationInfo", (IsChild_ == 0) ? "Parent"
				: "Child");
		// Title_ may be null; string concatenation then prints the word null instead of failing.
		LogHelper.logInfo("ReservationInfo", "- EventId:" + EventId_
				+ ", Title:" + Title_);
		LogHelper.logInfo("ReservationInfo",
				"- Date:" + format.format(date) + ", Duration:" + Duration_
						+ "[s]");
		// Both weekday masks are decoded through getWeekString, so an empty mask logs nothing
		// after the colon.
		LogHelper.logInfo("ReservationInfo",
				"- RepeatWeekDay:" + getWeekString(RepeatWeekDay_));
		LogHelper.logInfo("ReservationInfo",
				"- DuplicateWeekDay:" + getWeekString(DuplicateWeekDay_));
		// ReservationType_ and ScheduleState_ are dereferenced here and on the next call; a null
		// in either ends the method with NullPointerException after the earlier lines are already
		// logged.
		LogHelper.logInfo("ReservationInfo", "- ReservationType:"
				+ ReservationType_.toString() + ", RepeatCount:" + RepeatCount_);
		LogHelper.logInfo("ReservationInfo",
				"- ScheduleState:" + ScheduleState_.toString());
		// PayService_ is written as its raw int, with no decoding.
		LogHelper.logInfo("ReservationInfo", "- PayService:" + PayService_);
	}

}
