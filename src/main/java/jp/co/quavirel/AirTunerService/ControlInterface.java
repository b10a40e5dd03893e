/*
 * Wraps a native tuner engine that is held as a numeric handle, and adds Java-side bookkeeping
 * that turns content-provider rows into WebSocket-facing program, service, recording and
 * reservation records. Callers first call init, which loads native libraries by SDK level and
 * creates the handle. For the remote tuner they then call setServerUUID and connect. Many public
 * methods only forward to a native method, and most of them return -1, null or an error
 * ReturnValue while the handle is zero. Listeners sit in copy-on-write lists that private dispatch
 * methods walk, and a one-second Timer refreshes per-broadcast viewing-point tables. Before/after
 * snapshot pairs compare recordings and reservations and pass the added, edited and deleted IDs to
 * the native side.
 */
package jp.co.quavirel.AirTunerService;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.quavirel.AirTunerService.Message.CaptionNotifyInfo;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.co.quavirel.AirTunerService.Message.TranscodeSettings;
import jp.co.quavirel.AirTunerService.Message.WiFiSettings;
import jp.co.quavirel.AirTunerService.Message.iCommandSettings;
import jp.co.quavirel.AirTunerService.pis_client.rest.rank.ViewingPointData;
import jp.co.quavirel.AirTunerService.pis_client.rest.thumbnail.ThumbnailData;
import jp.co.quavirel.AirTunerService.pis_client.user.ThumbnailApiClientUser;
import jp.co.quavirel.AirTunerService.pis_client.user.ViewingPointApiClientUser;
import jp.co.quavirel.db.ProviderUris.ChannelUris;
import jp.co.quavirel.db.ProviderUris.EventUris;
import jp.co.quavirel.db.ProviderUris.RecContentUris;
import jp.co.quavirel.db.ProviderUris.ReservationUris;
import jp.quavirel.stationtv.util.IdentifyTerminalUtility;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.xit.a.LabelPreferences;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shared state is guarded by separate monitors: mCurrentServiceIdLock for the watched service and
 * cached tuner info, mViewChannelTableSynchronizedObject for the visible-channel table,
 * mViewPointSynchronizedObject for the viewing-point arrays, the instance monitor for the
 * before/after database snapshots, and reservationAddedSendLogList itself for pending added-logs.
 */
public class ControlInterface {
	/**
	 * AIR_TUNER is required by setServerUUID, connect, the pairing calls, firmware update and
	 * disconnect, while setChannelList and getAnntenaIntensityString require LOCAL_TUNER; each of
	 * these returns a failure value when the type does not match.
	 */
	public enum TunerTypeT {
		AIR_TUNER,
		LOCAL_TUNER
	}

	/**
	 * Passed unchanged to initNt, so its effect lies in the native engine; the no-argument init
	 * uses FULL_SEG.
	 */
	public enum SegmentTypeT {
		ONE_SEG,
		FULL_SEG,
		AUTO
	}

	static final int WAIT_TIME_FOR_TUNNEL  = 0;  // トンネル構築
	static final int WAIT_TIME_FOR_PRESENCE = 30; // presence取得
	static final int WAIT_TIME_FOR_LOGIN = 60;    // XMPPログイン

	/**
	 * Native handle; zero means init has not succeeded yet or destroy has run. isInitialized tests
	 * it, initImpl sets it once and destroy clears it, and the guarded wrappers return -1, null or
	 * an error ReturnValue while it is zero.
	 */
	private long NtInstance_;
	private boolean cloudtunerLibLoaded_ = false;
	private Context context_;
	/**
	 * Set by setServerUUID and not reset anywhere in this class; connect refuses to run until it
	 * is true, which forces the call order setServerUUID then connect.
	 */
	private boolean uuidSet_;
	/**
	 * When false, getReservations reports every reservation's duplication flag as false instead of
	 * reading the duplicateWeekDay column; init resets it to true.
	 */
	private boolean enableReservationDuplicateInfo_ = true;
	/**
	 * Switch for viewing-point polling, PIS thumbnail fetching and every SendLogToEventHub call;
	 * init resets it to true, so a setEnablePisClient(false) made before init does not last.
	 */
	private boolean enablePisClient_ = true;
	/**
	 * Parent key for every content-provider URI built here (events, channels, recordings,
	 * reservations); it stays null until setServerUUID runs, so earlier queries pass a null
	 * parent.
	 */
	private String serverUUIDStr_;
	private TunerTypeT tunerType_;
	/**
	 * Nonzero only after setServerUUID; getWebSocketThumnails checks a channel's remote-prohibit
	 * flag only when this and the requested service ID are both nonzero.
	 */
	private int upnpPortLocal_ = 0;
	/**
	 * Service ID of the channel last selected, or 0 while nothing is previewing; stopPreview sets
	 * it back to 0. It decides the previewing value -1, 0 or 1 in getServiceDataList and gates the
	 * live-play and live-stop logs.
	 */
	private Integer currentServiceId_ = 0;
	/**
	 * Guards both currentServiceId_ and airTunerInfo_, so selectChannel's one-time activation
	 * check and stopPreview's read see a consistent pair.
	 */
	private final Object mCurrentServiceIdLock = new Object();
	/**
	 * Broadcast type of the last selected channel, null before the first selectChannel; its
	 * toValue is compared with the 1-based codes 1, 2 and 3 that this class derives from the TR,
	 * BS and CS channel-table prefixes.
	 */
	private BroadcastTypeT currentBroadcastType_;

	/**
	 * Tuner info cached on the first selectChannel after a connection; a non-null value marks that
	 * the activation log has been sent. disconnect sets it back to null, so the next connection
	 * sends it again.
	 */
	private AirTunerInfo airTunerInfo_ = null;
	/**
	 * Area code read from the native cache in selectChannel and passed to every SendLogToEventHub
	 * call; it stays 0 until then.
	 */
	private int areaCode_ = 0;

	/**
	 * Last seen value of the thumbnail-communication preference; connect refreshes it and
	 * changedThumbCommunication compares against it to detect a change.
	 */
	boolean mIsThumnailCommunication;

	/**
	 * App-private file read by loadChannelData through getFileStreamPath and openFileInput;
	 * loadChannelData deletes it when parsing fails.
	 */
	private static final String FILEPATH = "channellistdata.xml";

    /**
     * Only stores the context; no native work happens until init or initWithoutLoadingLibrary
     * creates the handle.
     */
    public ControlInterface(Context arg_context) {
        context_ = arg_context;
		NtInstance_ = 0;
		uuidSet_ = false;
	}

    public boolean isInitialized() {
        return NtInstance_ != 0;
    }

	/**
	 * Loads native libraries and then creates the handle. For AIR_TUNER the first SDK threshold
	 * met picks the proxy library: 24+ loads _700, 23 loads _600, 21–22 load _500, 19–20 load
	 * _440, 18 loads _430, 17 loads _420 and anything older loads _400. For example SDK 22 fails
	 * the 24 and 23 tests, meets 21 and loads _500. System.loadLibrary throws UnsatisfiedLinkError
	 * when a library cannot be loaded, and that error leaves this method before initImpl runs.
	 */
	public int init(TunerTypeT arg_tunerType, SegmentTypeT arg_segmentType) {
		LogHelper.logWarn("ControlInterface", "init tunetType = " + arg_tunerType);
		if (arg_tunerType == TunerTypeT.AIR_TUNER) {
			int sdkVersion = android.os.Build.VERSION.SDK_INT;
			int terminalIndex = IdentifyTerminalUtility.getTerminalType();

			LogHelper.logWarn("ControlInterface", "sdkVersion:" + sdkVersion);
			if(sdkVersion >= 24){// Android 7.0（Nougat）
				System.loadLibrary("stationtv_at_px_pxproxy_700");
				LogHelper.logWarn("ControlInterface", "use px_pxproxy_700");
			}else if(sdkVersion >= 23){// Android 6.0（Marshmallow）
				System.loadLibrary("stationtv_at_px_pxproxy_600");
				LogHelper.logWarn("ControlInterface", "use px_pxproxy_600");
			}else if(sdkVersion >= 21){// Android 5.0（Lollipop)
				System.loadLibrary("stationtv_at_px_pxproxy_500");
				LogHelper.logWarn("ControlInterface", "use px_pxproxy_500");
			}else if(sdkVersion >= 19){
				// px_pxproxy_440_nv is available for Nvidia Shield Tablet.
				if (sdkVersion == 19 && terminalIndex == 2 /* NVIDIA Shield */) {
					System.loadLibrary("stationtv_at_px_pxproxy_440_nv");
					LogHelper.logWarn("ControlInterface", "terminalIndex = " + terminalIndex + ", this is Nvidia Shield Tablet!");
				}else{
					System.loadLibrary("stationtv_at_px_pxproxy_440");
				}
			}else if(sdkVersion >= 18){// Android 4.3 Jelly Bean MR2
				System.loadLibrary("stationtv_at_px_pxproxy_430");
			}else if(sdkVersion >= 17){// Android 4.2 Jelly Bean
				System.loadLibrary("stationtv_at_px_pxproxy_420");
			}else{
				System.loadLibrary("stationtv_at_px_pxproxy_400");
			}
			// These four libraries are loaded after the version-specific proxy in every AIR_TUNER
			// case.
			System.loadLibrary("ReceiverBridgeWebSocket");
			System.loadLibrary("stationtv_at_px_utility");
			System.loadLibrary("stationtv_at_px_stream");
			System.loadLibrary("stationtv_at_px_control");
		}else{
			// The local tuner needs only the stream and control libraries, whose names come from
			// LocalTunerLibString.
			System.loadLibrary(LocalTunerLibString.getLocalTunerStreamLibString());
			System.loadLibrary(LocalTunerLibString.getLocalTunerControlLibString());
		}
        // Both flags are reset on every init, so any earlier setEnableReservationDuplicationInfo
        // or setEnablePisClient call is overridden.
        enableReservationDuplicateInfo_ = true;
		enablePisClient_ = true;
		return initImpl(arg_tunerType, arg_segmentType);
	}

	/**
	 * Same as init(AIR_TUNER, FULL_SEG).
	 */
	public int init() {
		return init(TunerTypeT.AIR_TUNER, SegmentTypeT.FULL_SEG);
	}

	/**
	 * Skips System.loadLibrary, so the libraries must already be in the process, for example from
	 * an earlier init; otherwise the first native call throws UnsatisfiedLinkError. Unlike init,
	 * it leaves the two enable flags as they are.
	 */
	public int initWithoutLoadingLibrary(TunerTypeT arg_tunerType, SegmentTypeT arg_segmentType) {
		LogHelper.logWarn("ControlInterface", "init tunerType = " + arg_tunerType);
		return initImpl(arg_tunerType, arg_segmentType);
	}

	/**
	 * A handle is created only if none exists, so a repeated init reuses the first handle and its
	 * segment type, while tunerType_ is still overwritten. A zero result from initNt gives -1;
	 * otherwise the result of setClientIDNt is returned.
	 */
	private int initImpl(TunerTypeT arg_tunerType, SegmentTypeT arg_segmentType) {
        if (NtInstance_ == 0) {
            NtInstance_ = initNt(arg_tunerType, arg_segmentType);
        }
        if (NtInstance_ == 0) { return -1; }
		tunerType_ = arg_tunerType;
		// The client ID is the literal prefix "and" followed by the terminal-unique string from
		// IdChecker.
		String clientId = "and" + IdChecker.getTerminalUniqueStringNotPhoneState(context_, 61);
		return setClientIDNt(NtInstance_, clientId);
	}

	public ReturnValue getXmppAccount() {
		// A null result means the handle is zero.
		if (NtInstance_ == 0) { return null; }
		return getXmppAccountNt(NtInstance_);
	}

	public int setDataPort(int arg_commandPort) {
		if (NtInstance_ == 0) { return -1; }
		return setDataPortNt(NtInstance_, arg_commandPort);
	}

	public int setBrowsePort(int arg_port) {
		if (NtInstance_ == 0) { return -1; }
		return setBrowsePortNt(NtInstance_, arg_port);
	}

	public int setStreamPort(int arg_port, int arg_wsPort) {
		if (NtInstance_ == 0) { return -1; }
		return setStreamPortNt(NtInstance_, arg_port, arg_wsPort);
	}

	public int setDayUpdateIdList(UpnpObjectInfo[] arg_objectList) {
		if (NtInstance_ == 0) { return -1; }
		return setDayUpdateIdListNt(NtInstance_, arg_objectList);
	}

	/**
	 * Requires an initialized AIR_TUNER instance. It records the UUID, decoded with the platform
	 * default charset, and the local UPnP port. If either IP or MAC is absent it discovers both
	 * with getNetworkInfo and returns -1 when none is found. It then builds a device ID from the
	 * MAC, or from ANDROID_ID when the MAC is all zero, and returns the result of
	 * setCommunicationInfoNt.
	 */
	public int setServerUUID(int arg_portLocal, int arg_xmppPort, int arg_xmppProxyPort, int arg_xmppSvcPort, int arg_stunPort, int arg_turnPort, byte[] arg_serverUUID, byte[] arg_localIP, byte[] arg_localMAC, NetworkInterfaceModeT arg_netiface) {
		if (NtInstance_ == 0) { return -1; }
		if (tunerType_ != TunerTypeT.AIR_TUNER) { return -1; }
		uuidSet_ = true;
		serverUUIDStr_ = new String(arg_serverUUID);
		upnpPortLocal_ = arg_portLocal;

		if (arg_localIP == null || arg_localMAC == null) {
			// getNetworkInfo fills 4 IP bytes and only the first 6 MAC bytes; the other 10 bytes
			// of the 16-byte MAC buffer stay zero and are passed on as they are.
			byte[] localIP = new byte[4];
			byte[] localMAC = new byte[16];
			if (getNetworkInfo(localIP, localMAC) != 0) { return -1; };
			// Each byte formats as two lowercase hex digits of its unsigned value. For example 00
			// 1A 2B FF 01 02 gives "001a2bff0102"; only the first six bytes are used.
			String mac = String.format("%02x%02x%02x%02x%02x%02x", localMAC[0], localMAC[1], localMAC[2], localMAC[3], localMAC[4], localMAC[5]);
			// An all-zero MAC is replaced by ANDROID_ID; if that setting is null, the string
			// "000000000000" goes to the native side unchanged.
			if (mac.equals("000000000000") == true) {
				String id = Settings.Secure.getString(context_.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (id != null) {
					mac = id;
				}
			}
			return setCommunicationInfoNt(NtInstance_, localIP, arg_portLocal, arg_xmppPort, arg_xmppProxyPort, arg_xmppSvcPort, arg_stunPort, arg_turnPort, localMAC, serverUUIDStr_, mac, arg_netiface);
		} else {
			// A caller-supplied MAC must have at least six bytes, or the format call throws
			// ArrayIndexOutOfBoundsException; the same zero-MAC substitution follows.
			String mac = String .format("%02x%02x%02x%02x%02x%02x", arg_localMAC[0], arg_localMAC[1], arg_localMAC[2], arg_localMAC[3], arg_localMAC[4], arg_localMAC[5]);
			LogHelper.logWarn("ControlInterface", "setServerUUID mac address  : " + mac);
			if (mac.equals("000000000000") == true) {
				String id = Settings.Secure.getString(context_.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (id != null) {
					mac = id;
				}
			}
			LogHelper.logWarn("ControlInterface", "setServerUUID id : " + mac);
			return setCommunicationInfoNt(NtInstance_, arg_localIP, arg_portLocal, arg_xmppPort, arg_xmppProxyPort, arg_xmppSvcPort, arg_stunPort, arg_turnPort, arg_localMAC, serverUUIDStr_, mac, arg_netiface);
		}
	}

	/**
	 * Requires an initialized AIR_TUNER instance on which setServerUUID has run. Before the native
	 * connect it caches the thumbnail preference, reloads the visible-channel table and restarts
	 * the viewing-point timer. The table must come first because initViewPointTimer builds its
	 * service keys from getServiceDataList with isWeb false, which keeps only channels listed in
	 * mViewChannelTable.
	 */
	public int connect(String address) {
        if (NtInstance_ == 0) { return -1; }
        if (tunerType_ != TunerTypeT.AIR_TUNER) { return -1; }
		if (uuidSet_ == false) { return -1; }

		mIsThumnailCommunication = LabelPreferences.isLabelThumbnailCommunication(context_);
        updateViewChannelTable();
        startViewPointTimer();
		return connectNt(NtInstance_, address);
	}

	/**
	 * null for a zero handle or a non-AIR_TUNER instance; the pairing key itself comes from the
	 * native side.
	 */
	public byte[] requestPairingKey() {
        if (NtInstance_ == 0) { return null; }
        if (tunerType_ != TunerTypeT.AIR_TUNER) { return null; }
		return requestPairingKeyNt(NtInstance_);
	}

	public int requestPairingAuth(byte[] arg_params) {
        if (NtInstance_ == 0) { return -1; }
        if (tunerType_ != TunerTypeT.AIR_TUNER) { return -1; }
		return requestPairingAuthNt(NtInstance_, arg_params);
	}

	/**
	 * Unlike most getters here, it reports a zero handle as a ReturnValue with error -1 instead of
	 * null, so callers can always read getError.
	 */
	public ReturnValue getChannelList() {
		if (NtInstance_ == 0) {
			ReturnValue ret = new ReturnValue();
			ret.setError(-1);
			return ret;
		}
		return getChannelListNt(NtInstance_);
	}

	/**
	 * Rejected with -1 unless the instance is initialized, the array is non-null and the tuner
	 * type is LOCAL_TUNER.
	 */
	public int setChannelList(ChannelInfo[] arg_channelInfo) {
        if (NtInstance_ == 0) { return -1; }
        if (arg_channelInfo == null) { return -1; }
        if (tunerType_ != TunerTypeT.LOCAL_TUNER) { return -1; }
		return setChannelListNt(NtInstance_, arg_channelInfo);
	}

	public ChannelInfo[] getFixedTrChannelList() {
		if (NtInstance_ == 0) { return null; }
		return getFixedChannelListNt(NtInstance_);
	}

	public AirTunerInfo getAirTunerInfo() {
		return getAirTunerInfo(false);
	}

	/**
	 * getCache is passed through to the native call; selectChannel passes true so the activation
	 * path uses cached data.
	 */
	public AirTunerInfo getAirTunerInfo(boolean getCache) {
        if (NtInstance_ == 0) { return null; }
        if (tunerType_ != TunerTypeT.AIR_TUNER) { return null; }
		return getAirTunerInfoNt(NtInstance_, getCache);
	}

	public LastAirTunerState getLastAirTunerState() {
		if (NtInstance_ == 0) { return null; }
		return getLastAirTunerStateNt(NtInstance_);
	}

	public int formatDrive() {
		if (NtInstance_ == 0) { return -1; }
		return formatDriveNt(NtInstance_);
	}

	public int doUpdateAirTunerFirmware(String arg_url) {
        if (NtInstance_ == 0) { return -1; }
        if (tunerType_ != TunerTypeT.AIR_TUNER) { return -1; }
		return doUpdateAirTunerFirmwareNt(NtInstance_, arg_url);
	}

	public ChannelInfo getLastChannel() {
		if (NtInstance_ == 0) { return null; }
		return getLastChannelNt(NtInstance_);
	}

	public LogoInfo getLogo(boolean getCache, BroadcastTypeT arg_broadcastType, int arg_serviceId) {
		if (NtInstance_ == 0) { return null; }
		return getLogoNt(NtInstance_, getCache, arg_broadcastType, arg_serviceId);
	}

	public ReservationInfo[] getRecReserveList() {
		if (NtInstance_ == 0) { return null; }
		return getDmsReservationListNt(NtInstance_);
	}

	/**
	 * The count is not range-checked here; the native side interprets it.
	 */
	public int setAllowDuplicateRecordScheduleCount(int arg_allowDuplicateRecordScheduleCount) {
        if (NtInstance_ == 0) { return -1; }
		return setAllowDuplicateRecordScheduleCountNt(NtInstance_, arg_allowDuplicateRecordScheduleCount);
	}

    /**
     * Read only by getReservations, per row, when it fills the duplication flag.
     */
    public void setEnableReservationDuplicationInfo(boolean enableReservationDuplicateInfo) {
        enableReservationDuplicateInfo_ = enableReservationDuplicateInfo;
    }
    /**
     * The viewing-point timer reads this on every tick, so switching it off resets the arrays
     * within about one second; it also gates thumbnail fetching and every event-hub log.
     */
    public void setEnablePisClient(boolean enablePisClient){
    	enablePisClient_ = enablePisClient;
	}
	public ReturnValue createDmsReservation(ReservationInfo arg_reservationInfo) {
		if (NtInstance_ == 0) { return null; }
		return createDmsReservationNt(NtInstance_, arg_reservationInfo);
	}

	public ReservationInfo updateDmsReservation(String arg_objectId, ReservationInfo arg_reservationInfo) {
		if (NtInstance_ == 0) { return null; }
		return updateDmsReservationNt(NtInstance_, arg_objectId, arg_reservationInfo);
	}

	public ReservationInfo[] testRegisterDmsReservation(ReservationInfo arg_reservationInfo) {
		if (NtInstance_ == 0) { return null; }
		return testRegisterDmsReservationNt(NtInstance_, arg_reservationInfo);
	}

	public ReservationInfo[] testRegisterDmsReservationMulti(ReservationInfo[] arg_reservationInfo) {
		if (NtInstance_ == 0) { return null; }
		return testRegisterDmsReservationMultiNt(NtInstance_, arg_reservationInfo);
	}

	public int deleteDmsReservation(String arg_objectId) {
		if (NtInstance_ == 0) { return -1; }
		return deleteDmsReservationNt(NtInstance_, arg_objectId);
	}

	/**
	 * Whole-service variant; a zero handle gives error -1 instead of null.
	 */
	public ReturnValue getEpgList(BroadcastTypeT arg_broadcastType, int arg_serviceId) {
		if (NtInstance_ == 0) {
			ReturnValue ret = new ReturnValue();
			ret.setError(-1);
			return ret;
		}
		return getEventListNt(NtInstance_, arg_broadcastType, arg_serviceId);
	}

	/**
	 * The native call takes a start and a duration, so the end time is turned into toTime minus
	 * fromTime. For example 1000 to 4600 sends duration 3600. fromTime greater than toTime returns
	 * error -1, and equal times send duration 0.
	 */
	public ReturnValue getEpgList(BroadcastTypeT arg_broadcastType, int arg_serviceId, long arg_fromTime, long arg_toTime) {
		if (NtInstance_ == 0) {
			ReturnValue ret = new ReturnValue();
			ret.setError(-1);
			return ret;
		}

		if (arg_fromTime > arg_toTime) {
			LogHelper.logDebug("ControlInterface", "getEpgList startTime > finishTime");
			ReturnValue ret = new ReturnValue();
			ret.setError(-1);
			return ret;
		}
		return getEventListWithTimeNt(NtInstance_, arg_broadcastType, arg_serviceId, arg_fromTime, arg_toTime-arg_fromTime);
	}

	/**
	 * A negative count returns error -1 without a native call; zero is passed through.
	 */
	public ReturnValue getEpgListWithCount(BroadcastTypeT arg_broadcastType, int arg_serviceId, long arg_fromTime, int arg_count) {
		if (NtInstance_ == 0) {
			ReturnValue ret = new ReturnValue();
			ret.setError(-1);
			return ret;
		}

		if (arg_count < 0) {
			ReturnValue ret = new ReturnValue();
			ret.setError(-1);
			return ret;
		}

		return getEventListWithCountNt(NtInstance_, arg_broadcastType, arg_serviceId, arg_fromTime, arg_count);
	}

	public EventInfo getWatchingEventInfo() {
		if (NtInstance_ == 0) { return null; }
		return getWatchingEventInfoNt(NtInstance_);
	}

	public ScanProgressInfo getEpgScanProgressInfo() {
		if(NtInstance_ == 0){ return null; }
		return getEpgScanProgressInfoNt(NtInstance_);
	}

	public RecContentInfo[] getRecContentList() {
		if (NtInstance_ == 0) { return null; }
		return getDmsContentListNt(NtInstance_);
	}

	public ReturnValue getRecContentListOnlyCopyCount() {
		if (NtInstance_ == 0) { return null; }
		return getDmsContentListOnlyCopyCountNt(NtInstance_);
	}

	public RecContentInfo[] getRecContentListWithDay(String arg_dayString) {
		if (NtInstance_ == 0) { return null; }
		return getDmsContentListWithDayNt(NtInstance_, arg_dayString);
	}

	public RecContentInfo getRecContentInfo(String arg_objectId, boolean arg_getCopyCount) {
		if (NtInstance_ == 0) { return null; }
		return getDmsContentNt(NtInstance_, arg_objectId, arg_getCopyCount);
	}

	public int updateDmsContent(String arg_objectId, RecContentInfo arg_content) {
		if (NtInstance_ == 0) { return -1; }
		return updateDmsContentNt(NtInstance_, arg_objectId, arg_content);
	}

	public int deleteDmsContent(String arg_objectId) {
		if (NtInstance_ == 0) { return -1; }
		return deleteDmsContentNt(NtInstance_, arg_objectId);
	}

	public ThumbnailInfo getThumbnail(boolean getCache, String thumbnailUrl) {
		if (NtInstance_ == 0) { return null; }
		return getThumbnailNt(NtInstance_, getCache, thumbnailUrl);
	}

	/**
	 * Reads the area code live, with getCache false, unlike selectChannel, which uses the cached
	 * value.
	 */
	public int getAreaInfo() {
		if (NtInstance_ == 0) { return -1; }
		return getAirTunerAreaInfoNt(NtInstance_, false);
	}

	/**
	 * Accepts 10 to 62 inclusive; for example 9 or 63 returns -1 without calling the native side.
	 */
	public int setAreaInfo(int arg_areaCode) {
		if (NtInstance_ == 0) { return -1; }
		if (arg_areaCode > 62 ||  arg_areaCode < 10) { return -1; }
		return setAreaInfoNt(NtInstance_, arg_areaCode);
	}

	public interface ChannelScanCallback {
		void onChannelScanned(BroadcastTypeT arg_broadcastType);
	}

	/**
	 * Holds one scan listener at a time; each channelScan replaces it, and it is not cleared when
	 * a scan ends.
	 */
	private ControlInterface.ChannelScanCallback callbackObj_;

	/**
	 * The listener is stored before the native scan starts, so a scan event raised at once already
	 * finds it.
	 */
	public int channelScan(BroadcastTypeT arg_broadcastType, ControlInterface.ChannelScanCallback callbackObj) {
		if (NtInstance_ == 0) {  return -1; }
		callbackObj_ = callbackObj;
		return channelScanNt(NtInstance_, arg_broadcastType);
	}

	public int stopChannelScan() {
		if (NtInstance_ == 0) { return -1; }
		return stopChannelScanNt(NtInstance_);
	}

	public int channelScanProgress() {
		if (NtInstance_ == 0) { return -1; }
		return channelScanProgressNt(NtInstance_);
	}

	/**
	 * Forwards one scan event to the stored listener and returns 0 whether or not a listener is
	 * set.
	 */
	private int channelScanCallBackFromNt(BroadcastTypeT arg_broadcastType) {
		if (callbackObj_ == null) { return 0; }
		callbackObj_.onChannelScanned(arg_broadcastType);
		return 0;
	}

	public ScanProgressInfo getChannelScanProgressInfo() {
		if (NtInstance_ == 0) { return null; }
		return getChannelScanProgressInfoNt(NtInstance_);
	}

	public int intPreview() {
		if (NtInstance_ == 0) { return -1; }
		return intPreviewNt(NtInstance_);
	}

	public int setVideoOutputPosition(Surface arg_surface, Rect windowRect, Rect sourceRect, Rect targetRect, int arg_fullSeg) {
		if (NtInstance_ == 0) { return -1; }
		return setVideoOutputPositionNt(NtInstance_, arg_surface, windowRect, sourceRect, targetRect, arg_fullSeg);
	}

	public int setFullsegSubtitleOutputPosition(Surface arg_surface, Rect outputRect, CaptionLayoutT captionLayout) {
		if (NtInstance_ == 0) { return -1; }
		return setFullsegSubtitleOutputPositionNt(NtInstance_, arg_surface, outputRect, captionLayout);
	}

	public int setFullsegTextSuperOutputPosition(Surface arg_surface, Rect outputRect, CaptionLayoutT captionLayout) {
		if (NtInstance_ == 0) { return -1; }
		return setFullsegTextSuperOutputPositionNt(NtInstance_, arg_surface, outputRect, captionLayout);
	}

	public int setOnesegSubtitleOutputPosition(Surface arg_surface, Rect outputRect, CaptionLayoutT captionLayout, int margineBottom, int margineLeft) {
		if (NtInstance_ == 0) { return -1; }
		return setOnesegSubtitleOutputPositionNt(NtInstance_, arg_surface, outputRect, captionLayout, margineBottom, margineLeft);
	}

	/**
	 * Records the selected broadcast type and service before the native call, so previewing flags
	 * and logs reflect the new channel even if selectChannelNt fails. It also loads the
	 * visible-channel table if needed and sends the activation log once per connection.
	 */
	public int selectChannel(ChannelInfo arg_channel) {
		if (NtInstance_ == 0) { return -1; }
		if (arg_channel == null) { return -1; }

		currentBroadcastType_ = arg_channel.getBroadcastType();
		synchronized(mCurrentServiceIdLock) {
			currentServiceId_ = arg_channel.getServiceId();
		}

		{
			// The table is still null here if connect did not load it or the file was absent. In
			// that case the timer is restarted after the lock is released. While the file stays
			// absent, every selectChannel repeats the load and the restart.
			boolean isTableCreate = false;
			synchronized (mViewChannelTableSynchronizedObject) {
				if (mViewChannelTable == null)
				{
					isTableCreate = true;
					updateViewChannelTable();
				}
			}
			if (isTableCreate) startViewPointTimer();
		}

		{
			// Runs at most once while airTunerInfo_ is null. An area code of 0 skips the
			// tuner-info fetch, leaving airTunerInfo_ null so the next selectChannel tries again.
			// Holding mCurrentServiceIdLock keeps two concurrent selects from both sending the
			// activation log.
			synchronized(mCurrentServiceIdLock) {
				if (enablePisClient_) {
					if (LabelPreferences.isLabelViewPoint(context_)) {
						if (airTunerInfo_ == null) {
							areaCode_ = getAirTunerAreaInfoNt(NtInstance_, true);

							if (areaCode_ != 0) {
								airTunerInfo_ = getAirTunerInfo(true);
							}

							if (airTunerInfo_ != null) {
								SendLogToEventHub.sendActivate(context_, airTunerInfo_, areaCode_);
							}
						}
					}
				}
			}
		}

		return selectChannelNt(NtInstance_, arg_channel);
	}

	public int selectContent(String arg_objectId, long arg_resumeOffset, int arg_parameterVideoPid) {
		if (NtInstance_ == 0) { return -1; }
		return selectContentNt(NtInstance_, arg_objectId, arg_resumeOffset, arg_parameterVideoPid);
	}

	public int startPreview() {
		if (NtInstance_ == 0) { return -1; }
		return startPreviewNt(NtInstance_);
	}

	/**
	 * The live-stop log is sent only when a service was being watched. The ID is read under the
	 * lock and the lock is released before the log call. currentServiceId_ is then cleared, so
	 * getServiceDataList reports previewing -1 from now on.
	 */
	public int stopPreview() {
		if (NtInstance_ == 0) { return -1; }
		{
			int currentServiceId;
			synchronized(mCurrentServiceIdLock) {
				currentServiceId = currentServiceId_;
			}

			if (enablePisClient_) {
				if (LabelPreferences.isLabelViewPoint(context_)) {
					if (currentServiceId != 0) {
						SendLogToEventHub.sendLiveStop(context_, this, areaCode_);
					}
				}
			}
		}
		synchronized(mCurrentServiceIdLock) {
			currentServiceId_ = 0;
		}

		return stopPreviewNt(NtInstance_);
	}

	public int finPreview() {
		if (NtInstance_ == 0) { return -1; }
		return finPreviewNt(NtInstance_);
	}

	public int pause() {
		if (NtInstance_ == 0) { return -1; }
		return pauseNt(NtInstance_);
	}

	public int replay() {
		if (NtInstance_ == 0) { return -1; }
		return replayNt(NtInstance_);
	}

	public long getCurrentPosition() {
		if (NtInstance_ == 0) { return -1; }
		return getCurrentPositionNt(NtInstance_);
	}

	public int getAirTunerTime() {
		if (NtInstance_ == 0) { return -1; }
		return getAirTunerTimeNt(NtInstance_);
	}


	/**
	 * The timer stop and the tuner-info reset run before the handle and type checks, so they take
	 * effect even on an uninitialized or local-tuner instance, which then returns -1.
	 */
	public int disconnect() {
		stopViewPointTimer();
		synchronized(mCurrentServiceIdLock) {
			airTunerInfo_ = null;
		}

		if (NtInstance_ == 0) { return -1; }
		if (tunerType_ != TunerTypeT.AIR_TUNER) { return -1; }
		return disconnectNt(NtInstance_);
	}

	/**
	 * Stops the viewing-point timer, destroys the native instance, zeroes the handle and deletes
	 * the PIS thumbnail cache. Afterwards the guarded calls fail until init creates a new handle.
	 */
	public void destroy() {
		stopViewPointTimer();
		LogHelper.logWarn("ControlInterface", "enter destroyNt");
		destroyNt(NtInstance_);
		LogHelper.logWarn("ControlInterface", "exit destroyNt");
		NtInstance_ = 0;

		// clear tumbnail cache
		ThumbnailApiClientUser pisClient = new ThumbnailApiClientUser(context_);
		pisClient.deleteThumbnailCache();
		LogHelper.logWarn("ControlInterface", "deleteThumbnailCache");
	}

	private int getNetworkInfo(byte[] localIP, byte[] localMAC) {
		try {
			Enumeration<NetworkInterface> interfaces;
			interfaces = NetworkInterface.getNetworkInterfaces();

			if(interfaces== null)return -1;

			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() == false) { continue; }
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					byte[] ip = inetAddresses.nextElement().getAddress();
					byte[] mac = networkInterface.getHardwareAddress();
					if (ip.length == 4) {
						if ((ip[0] & 0xff) == 127 && (ip[1] & 0xff) == 0 && (ip[2] & 0xff) == 0 && (ip[3] & 0xff) == 1) { continue; }
						if ((ip[0] & 0xff) == 0 && (ip[1] & 0xff) == 0 && (ip[2] & 0xff) == 0 && (ip[3] & 0xff) == 0) { continue; }
						if (mac == null) { continue; }
						System.arraycopy(ip, 0, localIP, 0, 4);
						System.arraycopy(mac, 0, localMAC, 0, 6);
						return 0;
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * This wrapper and the parental, reset, WiFi, transcode and CAS wrappers below pass
	 * NtInstance_ without the zero check, so a zero handle goes to the native side.
	 */
	public int getAnntenaIntensity() {
		return getAnntenaIntensityNt(NtInstance_);
	}

	public int setParentalPin(int pin) {
		return setParentalPinNt(NtInstance_, pin);
	}

	public int getParentalPin() {
		return getParentalPinNt(NtInstance_);
	}

	public int clearParentalPin() {
		return clearParentalPinNt(NtInstance_);
	}

	public int setParentalAge(int age) {
		return setParentalAgeNt(NtInstance_, age);
	}

	public int getParentalAge() {
		return getParentalAgeNt(NtInstance_);
	}

	public int clearParentalAge() {
		return clearParentalAgeNt(NtInstance_);
	}

	public int unlockParental(int pin) {
		return unlockParentalNt(NtInstance_, pin);
	}

	public int setParentalSetting(boolean trueFalse, String bml) {
		return setParentalSettingNt(NtInstance_, trueFalse, bml);
	}

	public int setSubtitleSetting(int id) {
		if (NtInstance_ == 0) { return -1; }
		return setSubtitleSettingNt(NtInstance_, id);
	}

	public int setTextSuperSetting(int id) {
		if (NtInstance_ == 0) { return -1; }
		return setTextSuperSettingNt(NtInstance_, id);
	}

	public int doAirTunerReset() {
		return doAirTunerResetNt(NtInstance_);
	}

	public int setAirTunerWiFi(WiFiSettings arg_params) {
		return setAirTunerWiFiNt(NtInstance_, arg_params);
	}

	public WiFiSettings getAirTunerWiFi() {
		return getAirTunerWiFiNt(NtInstance_);
	}

	public int setAirTunerTranscodeSettings(TranscodeSettings arg_settings) {
		return setAirTunerTranscodeSettingsNt(NtInstance_, arg_settings);
	}

	public TranscodeSettings getAirTunerTranscodeSettings() {
		return getAirTunerTranscodeSettingsNt(NtInstance_);
	}

	public BCasInfo getBCasInfo() {
		return getBCasInfoNt(NtInstance_);
	}

	public SoftCasInfo getSoftCasInfo() {
		return getSoftCasInfoNt(NtInstance_);
	}

	/**
	 * null unless the instance is initialized and uses the local tuner.
	 */
	public String getAnntenaIntensityString() {
		if (NtInstance_ == 0) { return null; }
		if (tunerType_ != TunerTypeT.LOCAL_TUNER) { return null; }
		return getAnntenaIntensityStringNt(NtInstance_);
	}

	public enum DualMonoPlayMode_t {
		PLAY_LL,
		PLAY_RR,
		PLAY_LR
	}

	public int setDualMonoMode(DualMonoPlayMode_t arg_mode) {
		if (NtInstance_ == 0) { return -1; }
		return setDualMonoModeNt(NtInstance_, arg_mode);
	}

	/**
	 * The delay is logged before the handle check, so a call on an uninitialized instance is still
	 * logged.
	 */
	public int setAudioDelay(int delay) {
	   LogHelper.logWarn("ControlInterface", "setAudioDelay delay=" + delay);

		if (NtInstance_ == 0) { return -1; }
		return setAudioDelayNt(NtInstance_, delay);
	}

	/**
	 * An index outside 1 to 8 is only logged at debug level; the call still goes to the native
	 * side with that value.
	 */
	public int setPlayEsIndexOnMultiAudioEs(int arg_audioIndex) {
		if (NtInstance_ == 0) { return -1; }
		if (arg_audioIndex < 1 || arg_audioIndex > 8) {
			LogHelper.logDebug("ControlInterface", "Invalid Audio Es Index");
		}
		return setPlayEsIndexOnMultiAudioEsNt(NtInstance_, arg_audioIndex);
	}

	public AutoMessageInfo getAutoMessageInfo(boolean getCache) {
		if (NtInstance_ == 0) { return null; }
		return getAutoMessageInfoNt(NtInstance_, getCache);
	}

	public LoggingLevel getLoggingLevel() {
		if (NtInstance_ == 0) { return null; }
		return getLoggingLevelNt(NtInstance_);
	}

	public int setLoggingLevel(LoggingLevel.LoggingLevelT level) {
		// A null level is rejected with -1 before the native call.
		if (NtInstance_ == 0 || level == null) { return -1; }
		return setLoggingLevelNt(NtInstance_, level);
	}

	/**
	 * false for a zero handle or a local tuner; otherwise the native side decides.
	 */
	public boolean isAirTunerConnected() {
		if (NtInstance_ == 0) { return false; }
		if (tunerType_ != TunerTypeT.AIR_TUNER) { return false; }
		return isAirTunerConnectedNt(NtInstance_);
	}

	public int setAttenuator(boolean trueFalse) {
		if (NtInstance_ == 0) { return -1; }
		return setAttenuatorNt(NtInstance_, trueFalse);
	}

	// Get SubtitleInfo of 1seg.
	public CaptionNotifyInfo getSubtitleInfoOfOneseg() {
		if (NtInstance_ == 0) { return null; }
		return getSubtitleInfoOfOnesegNt(NtInstance_);
	}

	// Get SubtitleInfo of fullseg.
	public CaptionNotifyInfo getSubtitleInfoOfFullseg() {
		if (NtInstance_ == 0) { return null; }
		return getSubtitleInfoOfFullsegNt(NtInstance_);
	}

	// Get SubtitleInfo of fullsegTextSuper.
	public CaptionNotifyInfo getTextSuperInfoOfFullseg() {
		if (NtInstance_ == 0) { return null; }
		return getTextSuperInfoOfFullsegNt(NtInstance_);
	}

    public interface InformationCallback {
        void onInformation(NotifyInformation notifyInfo);
    }

	/**
	 * Copy-on-write list: dispatch walks a snapshot, so a listener added or removed during
	 * onInformation takes effect on the next dispatch. Adding the same listener twice makes it run
	 * twice, and one remove drops one copy.
	 */
	private List<InformationCallback> notifyInfoCallbackList_ = new CopyOnWriteArrayList<InformationCallback>();

    public void setNotifyInfomationCallback(InformationCallback callbackObj) {
        notifyInfoCallbackList_.add(callbackObj);
    }

    public void removeNotifyInformationCallBack(InformationCallback callbackObj) {
        notifyInfoCallbackList_.remove(callbackObj);
    }

    public void cleanNotifyInformationCallBack() {
        notifyInfoCallbackList_.clear();
    }

	/**
	 * Dispatch runs on the caller's thread, in registration order; an exception thrown by one
	 * listener stops the listeners after it.
	 */
	private void doNotifyInfomationCallBack(NotifyInformation info) {
        for(InformationCallback callbackObj: notifyInfoCallbackList_) {
            callbackObj.onInformation(info);
        }
	}

    public interface ProgramUpdateCallback {
        void onProgramUpdated(short serviceId);
    }

    private List<ProgramUpdateCallback> notifyProgramUpdateCallBackList = new CopyOnWriteArrayList<ProgramUpdateCallback>();

    public void setNotifyProgramUpdateCallback(ProgramUpdateCallback callbackObj) {
        notifyProgramUpdateCallBackList.add(callbackObj);
    }

    public void removeNotifyProgramUpdateCallBack(ProgramUpdateCallback callbackObj) {
        notifyProgramUpdateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyProgramUpdateCallBack() {
        notifyProgramUpdateCallBackList.clear();
    }

	/**
	 * serviceId is a short, so values above 32767 arrive negative in listeners.
	 */
	private void doNotifyProgramUpdateCallBack(short serviceId) {
        for (ProgramUpdateCallback callbackObj: notifyProgramUpdateCallBackList) {
            callbackObj.onProgramUpdated(serviceId);
        }
	}

	public interface CaAlternativeCallback {
		void onCaAlternative(boolean onesegIsSc, boolean fullsegIsSc);
	}

	private List<CaAlternativeCallback> notifyCaAlternativeCallBackList = new CopyOnWriteArrayList<CaAlternativeCallback>();

	public void setNotifyCaAlternativeCallback(CaAlternativeCallback callbackObj) {
		notifyCaAlternativeCallBackList.add(callbackObj);
	}

	public void removeNotifyCaAlternativeCallBack(CaAlternativeCallback callbackObj) {
		notifyCaAlternativeCallBackList.remove(callbackObj);
	}

	public void cleanNotifyCaAlternativeCallBack() {
		notifyCaAlternativeCallBackList.clear();
	}

	/**
	 * Both flags are passed in one call, so each listener sees the one-seg and full-seg states
	 * together.
	 */
	private void doNotifyCaAlternativeCallBack(boolean onesegIsSc, boolean fullsegIsSc) {
		for (CaAlternativeCallback callbackObj: notifyCaAlternativeCallBackList) {
			callbackObj.onCaAlternative(onesegIsSc, fullsegIsSc);
		}
	}

	public interface ParentalLockCallback {
		void onParentalLockChanged(boolean locked);
	}

	private List<ParentalLockCallback> notifyParentalLockCallBackList = new CopyOnWriteArrayList<ParentalLockCallback>();

	public void setNotifyParentalLockCallback(ParentalLockCallback callbackObj) {
		notifyParentalLockCallBackList.add(callbackObj);
	}

	public void removeNotifyParentalLockCallBack(ParentalLockCallback callbackObj) {
		notifyParentalLockCallBackList.remove(callbackObj);
	}

	public void cleanNotifyParentalLockCallBack() {
		notifyParentalLockCallBackList.clear();
	}

	/**
	 * The parameter is named unlocked but is handed to onParentalLockChanged(locked) as it is.
	 */
	private void doNotifyParentalLockCallBack(boolean unlocked) {
		for (ParentalLockCallback callbackObj: notifyParentalLockCallBackList) {
			callbackObj.onParentalLockChanged(unlocked);
		}
	}

    public interface BroadcastMailCallback {
        void onBroadcastMail();
    }

    private List<BroadcastMailCallback> notifyBroadcastMailCallBackList = new CopyOnWriteArrayList<BroadcastMailCallback>();

    public void setNotifyBroadcastMailCallback(BroadcastMailCallback callbackObj) {
        notifyBroadcastMailCallBackList.add(callbackObj);
    }

    public void removeNotifyBroadcastMailCallBack(BroadcastMailCallback callbackObj) {
        notifyBroadcastMailCallBackList.remove(callbackObj);
    }

    public void cleanNotifyBroadcastMailCallBack() {
        notifyBroadcastMailCallBackList.clear();
    }

	private void doNotifyBroadcastMailCallBack() {
        for (BroadcastMailCallback callbackObj: notifyBroadcastMailCallBackList) {
            callbackObj.onBroadcastMail();
        }
	}

    public interface ReceiverMessageCallback {
        void onReceiverMessage();
    }

    private List<ReceiverMessageCallback> notifyReceiverMessageCallBackList = new CopyOnWriteArrayList<ReceiverMessageCallback>();

    public void setNotifyReceiverMessageCallback(ReceiverMessageCallback callbackObj) {
        notifyReceiverMessageCallBackList.add(callbackObj);
    }

    public void removeNotifyReceiverMessageCallBack(ReceiverMessageCallback callbackObj) {
        notifyReceiverMessageCallBackList.remove(callbackObj);
    }

    public void cleanNotifyReceiverMessageCallBack() {
        notifyReceiverMessageCallBackList.clear();
    }

	private void doNotifyReceiverMessageCallBack() {
        for (ReceiverMessageCallback callbackObj: notifyReceiverMessageCallBackList) {
            callbackObj.onReceiverMessage();
        }
	}

    public interface AutoMessageCallback {
        void onAutoMessage(boolean ready);
    }

    private List<AutoMessageCallback> notifyAutoMessageCallBackList = new CopyOnWriteArrayList<AutoMessageCallback>();

    public void setNotifyAutoMessageCallback(AutoMessageCallback callbackObj) {
        notifyAutoMessageCallBackList.add(callbackObj);
    }

    public void removeNotifyAutoMessageCallBack(AutoMessageCallback callbackObj) {
        notifyAutoMessageCallBackList.remove(callbackObj);
    }

    public void cleanNotifyAutoMessageCallBack() {
        notifyAutoMessageCallBackList.clear();
    }

	private void doNotifyAutoMessageCallBack(boolean ready) {
        for (AutoMessageCallback callbackObj: notifyAutoMessageCallBackList) {
            callbackObj.onAutoMessage(ready);
        }
	}

    public interface BoardStateCallback {
        void onBoardStateChanged();
    }

    private List<BoardStateCallback> notifyBoardStateCallBackList = new CopyOnWriteArrayList<BoardStateCallback>();

    public void setNotifyBoardStateCallback(BoardStateCallback callbackObj) {
        notifyBoardStateCallBackList.add(callbackObj);
    }

    public void removeNotifyBoardStateCallBack(BoardStateCallback callbackObj) {
        notifyBoardStateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyBoardStateCallBack() {
        notifyBoardStateCallBackList.clear();
    }

	private void doNotifyBoardStateCallBack() {
        for (BoardStateCallback callbackObj: notifyBoardStateCallBackList) {
            callbackObj.onBoardStateChanged();
        }
	}

    public interface EmmStateCallback {
		void onEmmStateChanged(NotifyEmmState emmState);
    }

    private List<EmmStateCallback> notifyEmmStateCallBackList = new CopyOnWriteArrayList<EmmStateCallback>();

    public void setNotifyEmmStateCallback(EmmStateCallback callbackObj) {
        notifyEmmStateCallBackList.add(callbackObj);
    }

    public void removeNotifyEmmStateCallBack(EmmStateCallback callbackObj) {
        notifyEmmStateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyEmmStateCallBack() {
        notifyEmmStateCallBackList.clear();
    }

	private void doNotifyEmmStateCallBack(NotifyEmmState emmState) {
        for (EmmStateCallback callbackObj: notifyEmmStateCallBackList) {
            callbackObj.onEmmStateChanged(emmState);
        }
	}

	public interface ContentsUpdateStateCallback {
		void onContentsUpdateState(NotifyRecContentUpdate contentsState);
	}

	private List<ContentsUpdateStateCallback> notifyContentsUpdateStateCallBackList = new CopyOnWriteArrayList<ContentsUpdateStateCallback>();

	public void setNotifyContentsUpdateStateCallback(ContentsUpdateStateCallback callbackObj) {
		notifyContentsUpdateStateCallBackList.add(callbackObj);
	}

	public void removeNotifyContentsUpdateStateCallBack(ContentsUpdateStateCallback callbackObj) {
		notifyContentsUpdateStateCallBackList.remove(callbackObj);
	}

	public void cleanNotifyContentsUpdateStateCallBack() {
		notifyContentsUpdateStateCallBackList.clear();
	}

	/**
	 * Each listener receives the same NotifyRecContentUpdate object, so a listener that changes it
	 * affects listeners called after it.
	 */
	private void doNotifyContentsUpdateStateCallBack(NotifyRecContentUpdate recContentState) {
		for (ContentsUpdateStateCallback callbackObj: notifyContentsUpdateStateCallBackList) {
			callbackObj.onContentsUpdateState(recContentState);
		}
	}

    public interface ContentsUpdateCallback {
        void onContentsUpdated(boolean partial);
		/**
		 * The day variant carries the day string, tune time, maximum update ID, item count and
		 * partial flag, all passed through from doNotifyContentsDayUpdateCallBack.
		 */
		void onContentsDayUpdated(String arg_day, long txTuneTime, int arg_maxUpdateId, int arg_itemCount, boolean arg_partial);
    }

    private List<ContentsUpdateCallback> notifyContentsUpdateCallBackList = new CopyOnWriteArrayList<ContentsUpdateCallback>();

    public void setNotifyContentsUpdateCallback(ContentsUpdateCallback callbackObj) {
        notifyContentsUpdateCallBackList.add(callbackObj);
    }

    public void removeNotifyContentsUpdateCallBack(ContentsUpdateCallback callbackObj) {
        notifyContentsUpdateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyContentsUpdateCallBack() {
        notifyContentsUpdateCallBackList.clear();
    }

	/**
	 * The complete-refresh and partial-refresh dispatches use the same listener list and differ
	 * only in the boolean they pass.
	 */
	private void doNotifyContentsUpdateCallBack() {
        for (ContentsUpdateCallback callbackObj: notifyContentsUpdateCallBackList) {
            callbackObj.onContentsUpdated(false);  // 完全更新
        }
	}

	private void doNotifyContentsPartialUpdateCallBack() {
        for (ContentsUpdateCallback callbackObj: notifyContentsUpdateCallBackList) {
            callbackObj.onContentsUpdated(true);  // 部分更新
        }
	}

	/**
	 * Passes all five arguments unchanged to every ContentsUpdateCallback.
	 */
	private void doNotifyContentsDayUpdateCallBack(String arg_day, long txTuneTime, int arg_maxUpdateId, int arg_itemCount, boolean arg_partial) {
		for (ContentsUpdateCallback callbackObj: notifyContentsUpdateCallBackList) {
			callbackObj.onContentsDayUpdated(arg_day, txTuneTime, arg_maxUpdateId, arg_itemCount, arg_partial);
		}
	}

    public interface ReservationUpdateCallback {
        void onReservationUpdated();
    }

    private List<ReservationUpdateCallback> notifyReservationUpdateCallBackList = new CopyOnWriteArrayList<ReservationUpdateCallback>();

    public void setNotifyReservationUpdateCallback(ReservationUpdateCallback callbackObj) {
        notifyReservationUpdateCallBackList.add(callbackObj);
    }

    public void removeNotifyReservationUpdateCallBack(ReservationUpdateCallback callbackObj) {
        notifyReservationUpdateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyReservationUpdateCallBack() {
        notifyReservationUpdateCallBackList.clear();
    }

	private void doNotifyReservationUpdateCallBack() {
        for (ReservationUpdateCallback callbackObj: notifyReservationUpdateCallBackList) {
            callbackObj.onReservationUpdated();
        }
	}

    public interface ChannelListUpdateCallback {
        void onChannelListUpdated();
    }

    private List<ChannelListUpdateCallback> notifyChannelListUpdateCallBackList = new CopyOnWriteArrayList<ChannelListUpdateCallback>();

    public void setNotifyChannelListUpdateCallback(ChannelListUpdateCallback callbackObj) {
        notifyChannelListUpdateCallBackList.add(callbackObj);
    }

    public void removeNotifyChannelListUpdateCallBack(ChannelListUpdateCallback callbackObj) {
        notifyChannelListUpdateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyChannelListUpdateCallBack() {
        notifyChannelListUpdateCallBackList.clear();
    }

	private void doNotifyChannelListUpdateCallBack() {
        for (ChannelListUpdateCallback callbackObj: notifyChannelListUpdateCallBackList) {
            callbackObj.onChannelListUpdated();
        }
	}

    public interface EpgUpdateCallback {
        void onEpgUpdated(NotifyEpgUpdate service);
    }

    private List<EpgUpdateCallback> notifyEpgUpdateCallBackList = new CopyOnWriteArrayList<EpgUpdateCallback>();

    public void setNotifyEpgUpdateCallback(EpgUpdateCallback callbackObj) {
        notifyEpgUpdateCallBackList.add(callbackObj);
    }

    public void removeNotifyEpgUpdateCallBack(EpgUpdateCallback callbackObj) {
        notifyEpgUpdateCallBackList.remove(callbackObj);
    }

    public void cleanNotifyEpgUpdateCallBack() {
        notifyEpgUpdateCallBackList.clear();
    }

	/**
	 * All listeners receive the same NotifyEpgUpdate instance.
	 */
	private void doNotifyEpgUpdateCallBack(NotifyEpgUpdate epgUpdateInfo) {
        for(EpgUpdateCallback callbackObj: notifyEpgUpdateCallBackList) {
            callbackObj.onEpgUpdated(epgUpdateInfo);
        }
	}

	public interface EpgScanCallback {
		void onEpgScanEvent(BroadcastTypeT broadcastType);
	}

	/**
	 * Holds one EPG-scan listener; startEpgScan replaces it each time.
	 */
	private EpgScanCallback epgScanCallbackObj_;

	/**
	 * Stores the listener first, then collapses any nonzero native result to -1, so callers see
	 * only 0 or -1 and not the native error code.
	 */
	public int startEpgScan(BroadcastTypeT broadcastType, EpgScanCallback callbackObj) {
		if (NtInstance_ == 0) { return -1; }
		epgScanCallbackObj_ = callbackObj;
		int error = startEpgScanNt(NtInstance_, broadcastType);
		if(error == 0){
			return 0;
		}
		return -1;
	}

	public int stopEpgScan() {
		if (NtInstance_ == 0) { return -1; }
		return stopEpgScanNt(NtInstance_);
	}

	/**
	 * Ignores the event when no EPG-scan listener is set.
	 */
	private void epgScanCallBackFromNt(BroadcastTypeT broadcastType) {
		if (epgScanCallbackObj_ == null) { return; }
		epgScanCallbackObj_.onEpgScanEvent(broadcastType);
	}

	public interface StreamStatusCallback {
		void onStreamStatus(NotifyStreamStatus svelementunc);
	}

	private List<StreamStatusCallback> notifyStreamStatusCallBackList = new CopyOnWriteArrayList<StreamStatusCallback>();

	public void setNotifyStreamStatusCallback(StreamStatusCallback callbackObj) {
		notifyStreamStatusCallBackList.add(callbackObj);
	}

	public void removeNotifyStreamStatusCallBack(StreamStatusCallback callbackObj) {
		notifyStreamStatusCallBackList.remove(callbackObj);
	}

	public void cleanNotifyStreamStatusCallBack() {
		notifyStreamStatusCallBackList.clear();
	}

	private void doNotifyStreamStatusCallBack(NotifyStreamStatus streamStatus) {
		for(StreamStatusCallback callbackObj: notifyStreamStatusCallBackList) {
			callbackObj.onStreamStatus(streamStatus);
		}
	}

	public interface TunerInfoCallback {
		void onTunerInfoUpdated();
	}

	private List<TunerInfoCallback> notifyTunerInfoCallBackList = new CopyOnWriteArrayList<TunerInfoCallback>();

	public void setNotifyTunerInfoCallback(TunerInfoCallback callbackObj) {
		notifyTunerInfoCallBackList.add(callbackObj);
	}

	public void removeNotifyTunerInfoCallBack(TunerInfoCallback callbackObj) {
		notifyTunerInfoCallBackList.remove(callbackObj);
	}

	public void cleanNotifyTunerInfoCallBack() {
		notifyTunerInfoCallBackList.clear();
	}

	private void doNotifyTunerInfoCallBack() {
		for(TunerInfoCallback callbackObj: notifyTunerInfoCallBackList) {
			callbackObj.onTunerInfoUpdated();
		}
	}

	public interface LogoCallback {
		void onLogoUpdated(int arg_length, int arg_originalNetworkId);
	}

	private List<LogoCallback> notifyLogoCallBackList = new CopyOnWriteArrayList<LogoCallback>();

	public void setNotifyLogoCallback(LogoCallback callbackObj) {
		notifyLogoCallBackList.add(callbackObj);
	}

	public void removeNotifyLogoCallBack(LogoCallback callbackObj) {
		notifyLogoCallBackList.remove(callbackObj);
	}

	public void cleanNotifyLogoCallBack() {
		notifyLogoCallBackList.clear();
	}

	/**
	 * Length and original network ID are passed through as received.
	 */
	private void doNotifyLogoCallBack(int arg_length, int arg_originalNetworkId) {
		for(LogoCallback callbackObj: notifyLogoCallBackList) {
			callbackObj.onLogoUpdated(arg_length, arg_originalNetworkId);
		}
	}

	public interface ThumbnailCallback {
		void onThumbnailUpdated(String arg_imageURL);
	}

	private List<ThumbnailCallback> notifyThumbnailCallBackList = new CopyOnWriteArrayList<ThumbnailCallback>();

	public void setNotifyThumbnailCallback(ThumbnailCallback callbackObj) {
		notifyThumbnailCallBackList.add(callbackObj);
	}

	public void removeNotifyThumbnailCallBack(ThumbnailCallback callbackObj) {
		notifyThumbnailCallBackList.remove(callbackObj);
	}

	public void cleanNotifyThumbnailCallBack() {
		notifyThumbnailCallBackList.clear();
	}

	private void doNotifyThumbnailCallBack(String arg_imageURL) {
		for(ThumbnailCallback callbackObj: notifyThumbnailCallBackList) {
			callbackObj.onThumbnailUpdated(arg_imageURL);
		}
	}

	public interface TunerFoundCallback {
		void onTunerFound();
	}

	private List<TunerFoundCallback> notifyTunerFoundCallBackList = new CopyOnWriteArrayList<TunerFoundCallback>();

	public void setNotifyTunerFoundCallback(TunerFoundCallback callbackObj) {
		notifyTunerFoundCallBackList.add(callbackObj);
	}

	public void removeNotifyTunerFoundCallBack(TunerFoundCallback callbackObj) {
		notifyTunerFoundCallBackList.remove(callbackObj);
	}

	public void cleanNotifyTunerFoundCallBack() {
		notifyTunerFoundCallBackList.clear();
	}

	private void doNotifyTunerFoundCallBack() {
		for(TunerFoundCallback callbackObj: notifyTunerFoundCallBackList) {
			callbackObj.onTunerFound();
		}
	}

	public interface SoundPlayCallback {
		void onSoundPlay(int cmdType, int streamId, boolean loop, String soundDataInfo);
	}

	private List<SoundPlayCallback> notifySoundPlayCallBackList = new CopyOnWriteArrayList<SoundPlayCallback>();

	public void setNotifySoundPlayCallback(SoundPlayCallback callbackObj) {
		notifySoundPlayCallBackList.add(callbackObj);
	}

	public void removeNotifySoundPlayCallBack(SoundPlayCallback callbackObj) {
		notifySoundPlayCallBackList.remove(callbackObj);
	}

	public void cleanNotifySoundPlayCallBack() {
		notifySoundPlayCallBackList.clear();
	}

	/**
	 * Decodes the raw sound data as UTF-8; null data gives an empty alert string. The synchronized
	 * block on the list makes concurrent sound notifications run one at a time. Because UTF-8 is a
	 * charset every Java platform must support, the early return in the catch is not reached in
	 * practice.
	 */
	private void doNotifySoundPlay(int cmdType, int streamId, boolean loop, byte[] soundDataInfo) {
		LogHelper.logWarn("cap_log", "doNotifySoundPlay");
		synchronized(notifySoundPlayCallBackList){
			String alertSound = null;
			try {
				String nullstr = new String("");
				byte[] nullbyte = nullstr.getBytes("US-ASCII");
				alertSound = new String((soundDataInfo != null) ? soundDataInfo : nullbyte, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return;
			}
			for(SoundPlayCallback callbackObj: notifySoundPlayCallBackList) {
				callbackObj.onSoundPlay(cmdType, streamId, loop, alertSound);
			}
		}
	}

	/**
	 * Methods here are invoked through the private notify* helpers below, each of which fans out
	 * to every registered WebSocket listener.
	 */
	public interface WebSocketCallback {
		void onShowWindow(int show);
		void onSelectChannel(int broadcastType, int serviceId);
		void onPlayControl(String contentId, int playbackState, long unixtimeMilliSecond, long resumeOffset);
		void onRecordingControl(int controlType, long serviceId, long programId, long duration);
		void onWebSurfingOnPreview(int surface, long position);
		void onParentalControlPermission();
		void onScreenDoubleTouch();
		void onBmlOutputPosition(long left, long top, long right, long bottom);
		void onTimerReservationError(int error);
	}

	/**
	 * Copy-on-write like the other listener lists, so listeners may register or unregister while a
	 * notification is being dispatched.
	 */
	private List<WebSocketCallback> notifyWebSocketCallBackList = new CopyOnWriteArrayList<WebSocketCallback>();

	public void setNotifyWebSocketCallBack(WebSocketCallback callbackObj) {
		notifyWebSocketCallBackList.add(callbackObj);
	}

	public void removeNotifyWebSocketCallBack(WebSocketCallback callbackObj) {
		notifyWebSocketCallBackList.remove(callbackObj);
	}

	public void cleanNotifyWebSocketCallBack() {
		notifyWebSocketCallBackList.clear();
	}

	private void notifySelectChannel(int broadcastType, int serviceId) {
		for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
			callbackObj.onSelectChannel(broadcastType, serviceId);
		}
	}

	private void notifyPlayControl(String contentId, int playbackState, long unixtimeMilliSecond, long resumeOffset) {
		for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
			callbackObj.onPlayControl(contentId, playbackState, unixtimeMilliSecond, resumeOffset);
		}
	}

	 private void notifyShowWindow(int show) {
		for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
			callbackObj.onShowWindow(show);
		}
	 }

	 private void notifyRecordingControl(int controlType, long unixtimeMilliSecond, long serviceId, long programId) {
		for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
			callbackObj.onRecordingControl(controlType, unixtimeMilliSecond, serviceId, programId);
		}
	 }

	 private void notifyWebSurfingOnPreview(int surface, long length) {
		for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
			callbackObj.onWebSurfingOnPreview(surface, length);
		}
	 }

	private void notifyParentalControlPermission() {
		for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
			callbackObj.onParentalControlPermission();
		}
	 }

    private void notifyBmlOutputPosition(long left, long top, long right, long bottom) {
        for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
            callbackObj.onBmlOutputPosition(left, top, right, bottom);
        }
    }

    private void notifyScreenDoubleTouch() {
        for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
            callbackObj.onScreenDoubleTouch();
        }
    }

    private void notifyTimerRservationError(int error) {
        for(WebSocketCallback callbackObj: notifyWebSocketCallBackList) {
            callbackObj.onTimerReservationError(error);
        }
    }

	public interface RecordContentControlCallback {
		int onRecordContentControl(String objectId, int controlResult, int errNo, long updateId);
	}

	private List<RecordContentControlCallback> notifyRecordContentControlCallBackList = new CopyOnWriteArrayList<RecordContentControlCallback>();

	public void setNotifyRecordContentControlCallBack(RecordContentControlCallback callbackObj) {
		notifyRecordContentControlCallBackList.add(callbackObj);
	}

	public void removeNotifyRecordContentControlCallBack(RecordContentControlCallback callbackObj) {
		notifyRecordContentControlCallBackList.remove(callbackObj);
	}

	public void cleanNotifyRecordContentControlCallBack() {
		notifyRecordContentControlCallBackList.clear();
	}

	/**
	 * Calls every listener and keeps the last nonzero result. For example, results 0, 5, 3 give 3,
	 * and all zeros give 0.
	 */
	private int notifyRecordContentControl(String arg_objectId, int arg_fromServer, int arg_errorCode, long arg_parameterResumePointMilliSeconds) {
		int ret = 0;
		for(RecordContentControlCallback callbackObj: notifyRecordContentControlCallBackList) {
			int ret2 = callbackObj.onRecordContentControl(arg_objectId, arg_fromServer, arg_errorCode, arg_parameterResumePointMilliSeconds);
			if (ret2 != 0) { ret = ret2; }
		}
		return ret;
	}

	public interface ReservationControlCallback {
		int onReservationControl(long parameterReservationIdValid, int parameterReservationState, int parameterScheduleErrorTypeValid,
								 long scheduledStartDateMilliSecondsValid, long startTxTuneTimeMilliSecondsValid, long stopTxTuneTimeMilliSecondsValid,
								 long firstTxTuneTimeMilliSecondsValid, long firstTxTuneChannelValid);
	}

	private List<ReservationControlCallback> notifyReservationControlCallBackList = new CopyOnWriteArrayList<ReservationControlCallback>();

	public void setNotifyReservationControlCallBack(ReservationControlCallback callbackObj) {
		notifyReservationControlCallBackList.add(callbackObj);
	}

	public void removeNotifyReservationControlCallBack(ReservationControlCallback callbackObj) {
		notifyReservationControlCallBackList.remove(callbackObj);
	}

	public void cleanNotifyReservationControlCallBack() {
		notifyReservationControlCallBackList.clear();
	}

	/**
	 * Aggregates like notifyRecordContentControl, keeping the last nonzero result. In addition,
	 * each listener that returns nonzero for a schedule-error state with error type 3 or 4
	 * triggers a timer-reservation error notification, so two such listeners produce two
	 * notifications.
	 */
	private int notifyReservationControl(long parameterReservationIdValid, int parameterReservationState, int parameterScheduleErrorTypeValid,
										 long scheduledStartDateMilliSecondsValid, long startTxTuneTimeMilliSecondsValid, long stopTxTuneTimeMilliSecondsValid,
										 long firstTxTuneTimeMilliSecondsValid, long firstTxTuneChannelValid) {

		int ret = 0;
		for(ReservationControlCallback callbackObj: notifyReservationControlCallBackList) {
			int ret2 = callbackObj.onReservationControl(parameterReservationIdValid, parameterReservationState, parameterScheduleErrorTypeValid,
					scheduledStartDateMilliSecondsValid, startTxTuneTimeMilliSecondsValid, stopTxTuneTimeMilliSecondsValid,
					firstTxTuneTimeMilliSecondsValid, firstTxTuneChannelValid);
			if (ret2 != 0) {
				if (parameterReservationState == 1) {//ReservationStateSCHEDULE_ERROR
					if (parameterScheduleErrorTypeValid == 3 || parameterScheduleErrorTypeValid == 4) {
						//ScheduleErrorTypeRECORDING_PEND  ScheduleErrorTypeCANNOT_RECORD_OTHER_CHANNEL
						notifyTimerRservationError(parameterScheduleErrorTypeValid);
					}
				}
				ret = ret2;
			}
		}
		return ret;
	}

    /**
     * Stored in LabelPreferences under the app context, not in the native engine.
     */
    private int getEpgMagnificationRatio() {
		return LabelPreferences.getLabelEpgMagnificationRatio(context_);
    }

    private void setEpgMagnificationRatio(int length) {
		LabelPreferences.setLabelEpgMagnificationRatio(context_, length);
	}

	public int setFont(FontType arg_fontType, String arg_fontFamilyName) {
		if (NtInstance_ == 0) { return -1; }
		return setFontNt(NtInstance_, arg_fontType, arg_fontFamilyName );
	}

	public EmmMailInfo[] getEmmMailList() {
		if (NtInstance_ == 0) { return null; }
		return getEmmMailListNt(NtInstance_);
	}

	public int setEmmMail(String arg_mailAddress, byte arg_boardIndex) {
		if (NtInstance_ == 0) { return -1; }
		return setEmmMailNt(NtInstance_, arg_mailAddress, arg_boardIndex);
	}

	public ReceiverMessageInfo[] getReceiverMessageList() {
		if (NtInstance_ == 0) { return null; }
		return getReceiverMessageListNt(NtInstance_);
	}

	public int setReceiverMessage(String arg_message, byte arg_boardIndex) {
		if (NtInstance_ == 0) { return -1; }
		return setReceiverMessageNt(NtInstance_, arg_message, arg_boardIndex);
	}

	public iCommandSettings getICommandSettings() {
		if (NtInstance_ == 0) { return null; }
		return getICommandSettingsNt(NtInstance_);
	}

	public int setICommandSettings(iCommandSettings arg_iCommandSettings) {
		if (NtInstance_ == 0) { return -1; }
		return setICommandSettingsNt(NtInstance_, arg_iCommandSettings);
	}

	public int iCommandTest() {
		if (NtInstance_ == 0) { return -1; }
		return iCommandTestNt(NtInstance_);
	}
	
	public int pauseNotifyUpdate(int arg_notifyId) {
		if (NtInstance_ == 0) { return -1; }
		return pauseNotifyUpdateNt(NtInstance_, arg_notifyId);
	}

	public int resumeNotifyUpdate(int arg_notifyId) {
		if (NtInstance_ == 0) { return -1; }
		return resumeNotifyUpdateNt(NtInstance_, arg_notifyId);
	}

	public int doUpdateCache() {
		if (NtInstance_ == 0) { return -1; }
		return doUpdateCacheNt(NtInstance_);
	}

	public ReturnValue getAirTunerRemoteSettings() {
		if (NtInstance_ == 0) { return null; }
		return getRemoteSettingNt(NtInstance_);
	}

	public int setAirTunerRemoteSettings(RemoteSettings arg_remoteSettings) {
		if (NtInstance_ == 0) { return -1; }
		return setRemoteSettingNt(NtInstance_, arg_remoteSettings);
	}

	public ReturnValue registClientID() {
		if (NtInstance_ == 0) { return null; }
		return registClientIDNt(NtInstance_);
	}

	public ReturnValue verifyClientID() {
		if (NtInstance_ == 0) { return null; }
		return verifyClientIDNt(NtInstance_);
	}

	public ReturnValue getRemoteLimit() {
		if (NtInstance_ == 0) { return null; }
		return getRemoteLimitNt(NtInstance_);
	}

	public int resetClientID() {
		if (NtInstance_ == 0) { return -1; }
		return resetClientIDNt(NtInstance_);
	}

	public int deleteClientID() {
		if (NtInstance_ == 0) { return -1; }
		return deleteClientIDNt(NtInstance_);
	}

	public int updateRemoteLimit() {
		if (NtInstance_ == 0) { return -1;}
		return updateRemoteLimitNt(NtInstance_);
	}

	/**
	 * Returns an empty string for a zero handle or a nonzero native error, so callers cannot tell
	 * failure apart from an empty ID.
	 */
	public String getEncryptClientID() {
		if (NtInstance_ == 0) { return ""; }
		ReturnValue data = getEncryptClientIDNt(NtInstance_);
		if (data.getError() != 0) { return ""; }
		return data.getString();
	}

	/**
	 * Returns "" for null input and for a string whose first UTF-8 byte is 0. An empty string
	 * makes bytes[0] throw, and the catch also yields "". Any other input comes back with the same
	 * characters, for example "abc" gives "abc".
	 */
	public static String safetyUTFString(String src) {
		try {
			if (src == null) { return ""; }
			byte[] bytes = src.getBytes("UTF-8");
			if (bytes[0] == 0) { return ""; }
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns null when the file is absent, unreadable or malformed, and otherwise the ordered
	 * channel IDs from every list element nested directly in one channellistdata element. For
	 * example <channellistdata><list name="x">A,B</list></channellistdata> gives [A, B]. The order
	 * matters, because getServiceDataList sorts services by it.
	 */
	private List<String> loadChannelData() {
		LogHelper.logWarn("ControlInterface", "ChannelIdListManager#loadXmlData");

		List<String> entries = new LinkedList<String>();
		File f = context_.getFileStreamPath(FILEPATH);
		if(!f.exists()) {
			LogHelper.logWarn("ControlInterface", "ChannelIdListManager#loadXmlData : no file");
			return null;
		}

		String xml ;
		try {
			FileInputStream fisChList = context_.openFileInput(FILEPATH);
			// Sizes the buffer from available() and reads once, then decodes with the platform
			// default charset.
			byte[] buf = new byte[fisChList.available()];
			fisChList.read(buf);
			xml = new String(buf);
			fisChList.close();
		} catch (Exception e) {
			LogHelper.logDebug("ControlInterface", "ChannelIdListManager#loadXmlData file error : " + e.getMessage());
			return null;
		}

		XmlPullParser parser = null;
		try {
			parser = Xml.newPullParser();
        	parser.setInput(new StringReader(xml));
		} catch (Exception e) {
			LogHelper.logDebug("ControlInterface", "ChannelIdListManager#loadXmlData xml error : " + e.getMessage());
			return null;
		}

		try {
	    	int eventType = parser.getEventType();
	    	int count = 0;

	    	// count tracks how many channellistdata elements are open, raised on their start tags
	    	// and lowered on their end tags.
	    	while (eventType != XmlPullParser.END_DOCUMENT) {

	    		switch (eventType) {
	    			case XmlPullParser.START_DOCUMENT:
	    				break;

					case XmlPullParser.START_TAG: {
						String startTag = parser.getName();
						if (startTag.equals("channellistdata")) {
							count++;
						} else if (startTag.equals("list") && count == 1) {
							String attr = parser.getAttributeValue(null, "name");
							// Moves to the text event inside the list element. For an empty
							// <list/> the next event is an end tag whose getText is null, so no
							// entries are added. The loop's own next() then steps past that event.
							eventType = parser.next();
							String rawData = parser.getText();
							// Splits on commas without trimming: "A,B,,C" gives A, B, an empty ID
							// and C, while trailing empty parts are dropped by String.split.
							String[] datas = (rawData == null || rawData.length() == 0) ? new String[0] : rawData.split(",");
							for (int i = 0; i < datas.length ; i++) { entries.add(datas[i]); }
						}
						break;
					}

					case XmlPullParser.END_TAG: {
						String endTag = parser.getName();
						if (endTag.equals("channellistdata")) {
							count--;
						}
						break;
					}
			  }
			  eventType = parser.next();
			}
			return entries;
		} catch (Exception e) {
			LogHelper.logDebug("ControlInterface", "ChannelIdListManager#loadXmlData parse error : " + e.getMessage());
			// The corrupt file is deleted, so the next load finds no file and returns null instead
			// of failing again.
			f.delete();
		}
		return null;
    }

	private Object mViewChannelTableSynchronizedObject = new Object();
    /**
     * Ordered channel IDs shown to the user, or null until a load succeeds. It decides visibility
     * and ordering in getServiceDataList and which services the viewing-point arrays track.
     */
    List<String> mViewChannelTable = null;

    /**
     * Replaces the table only when a load succeeds, so an absent or bad file keeps the previous
     * table.
     */
    public void updateViewChannelTable()
    {
    	List<String> table = loadChannelData();
    	if (table != null) {
			synchronized (mViewChannelTableSynchronizedObject) {
				mViewChannelTable = table;
			}
		}
    }

    /**
     * Reloads the visible-channel table, then asks the native side to refresh EPG data; the native
     * call is made even when the handle is zero.
     */
    public void changedChannelSetting()
    {
		LogHelper.logWarn("ControlInterface", "changedChannelSetting  ");
		updateViewChannelTable();
		updateEpgInfoNt(NtInstance_);
    }

    /**
     * Notifies the native side only when the preference differs from the cached value, and does
     * nothing when PIS access is disabled.
     */
    public void changedThumbCommunication()
    {
    	LogHelper.logWarn("ControlInterface", "changedThumbCommunication : " + mIsThumnailCommunication);
    	if (enablePisClient_ == false) { return; }

    	if (mIsThumnailCommunication != LabelPreferences.isLabelThumbnailCommunication(context_)) {
    		mIsThumnailCommunication = LabelPreferences.isLabelThumbnailCommunication(context_);
			thumbnailAppSettingChangedNt(NtInstance_);
    	}
    }

	/**
	 * Builds one program from the current cursor row. The native watching-event data overrides it
	 * when the row is the programme now playing. It is flagged as recording when any given
	 * reservation shares its channel table ID.
	 */
	public WebSocketProgram getWebSocketProgram(Cursor cursor, EventInfo eventInfo, List<WebSocketReservation> reservations) {

		WebSocketProgram webSoketProgram = new WebSocketProgram();
		String _channelTableID = ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelTableID")));
		int _broadcastType = 0;
		// Prefix codes are 1-based: TR gives 1, BS gives 2, CS gives 3, and a shorter or unknown
		// ID gives 0.
		if (_channelTableID.length() >= 2) {
			if (0 == _channelTableID.indexOf("TR")) { _broadcastType = 1; }
			if (0 == _channelTableID.indexOf("BS")) { _broadcastType = 2; }
			if (0 == _channelTableID.indexOf("CS")) { _broadcastType = 3; }
		}

		int _programServiceID = cursor.getInt(cursor.getColumnIndex("serviceID"));
		int _programEventID = cursor.getInt(cursor.getColumnIndex("eventID"));
		// Packs the broadcast index (code minus 1), the service ID and the event ID into 16-bit
		// fields. For example BS (code 2), service 101 (0x65) and event 0x1234 give 0x1_0065_1234.
		// An unknown prefix gives (0 - 1) & 0xffff, so the top field becomes 0xffff.
		long programObjectId = ((_broadcastType - 1) & 0xffffL) << 32 | ((_programServiceID & 0xffffL) << 16) | (_programEventID & 0xffffL);

		webSoketProgram.setObjectId(programObjectId);
		webSoketProgram.setServiceId(_programServiceID);
		webSoketProgram.setEventId(_programEventID);
		webSoketProgram.setEventName(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("title"))));
		// The times are read with getInt and then widened, so stored values must fit in an int.
		webSoketProgram.setStartDate((long) cursor.getInt(cursor.getColumnIndex("scheduledStartTime")));
		long endDate = (long) cursor.getInt(cursor.getColumnIndex("scheduledEndTime"));
		webSoketProgram.setEndDate(endDate);
		webSoketProgram.setEventDescription(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("description"))));
		webSoketProgram.setLongDescription(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("longDescription"))));

		webSoketProgram.setGenre1(cursor.getInt(cursor.getColumnIndex("genre1")));
		webSoketProgram.setGenre2(cursor.getInt(cursor.getColumnIndex("genre2")));
		webSoketProgram.setGenre3(cursor.getInt(cursor.getColumnIndex("genre3")));
		webSoketProgram.setRecording(false);
		webSoketProgram.setPreviewing(false);
		webSoketProgram.setFreeCA((cursor.getInt(cursor.getColumnIndex("caProgramInfo")) != 0));
		webSoketProgram.setRegisterTime(webSoketProgram.getStartDate());
		webSoketProgram.setParentalRate(cursor.getInt(cursor.getColumnIndex("rating")));
		webSoketProgram.setRecommend(false);
		webSoketProgram.setReferEventFlag( (cursor.getInt(cursor.getColumnIndex("eventShare")) != 0));
		webSoketProgram.setReferServiceId( cursor.getInt(cursor.getColumnIndex("eventShareServiceID")));
		webSoketProgram.setReferEventId( cursor.getInt(cursor.getColumnIndex("eventShareEventID")));
		webSoketProgram.setChannelTableID(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelTableID"))));

		// When eventInfo is non-null and matches this event, the selected service and the selected
		// type, currentBroadcastType_ must have been set by selectChannel. The native event's
		// title, times, genres, CA flag, rating and descriptions then replace the database values,
		// and previewing is set to true.
		if (eventInfo != null) {
			if ((eventInfo.getId() == webSoketProgram.getEventId()) &&
					(currentServiceId_ == webSoketProgram.getServiceId()) &&
					(currentBroadcastType_.toValue() == _broadcastType)) {
				webSoketProgram.setEventName(ControlInterface.safetyUTFString(eventInfo.getTitle()));
				webSoketProgram.setStartDate(eventInfo.getScheduledStartTime());
				webSoketProgram.setEndDate(eventInfo.getScheduledEndTime());
				webSoketProgram.setEventDescription(ControlInterface.safetyUTFString(eventInfo.getDescription()));
				webSoketProgram.setGenre1(eventInfo.getGenre1());
				webSoketProgram.setGenre2(eventInfo.getGenre2());
				webSoketProgram.setGenre3(eventInfo.getGenre3());
				webSoketProgram.setPreviewing(true);
				webSoketProgram.setFreeCA((eventInfo.getCaProgramInfo() != 0));
				webSoketProgram.setRegisterTime(webSoketProgram.getStartDate());
				webSoketProgram.setParentalRate(eventInfo.getRating());
				webSoketProgram.setLongDescription(eventInfo.getLongDescription());
			}
		}

		// Recording is set by channel table ID alone, so any active reservation on the same
		// channel marks every program of that channel.
		if (reservations != null && reservations.size() > 0) {
			for (WebSocketReservation reservation : reservations) {
				if (reservation.getChannelTableID().equals(webSoketProgram.getChannelTableID())) {
					webSoketProgram.setRecording(true);
				}
			}
		}

		return webSoketProgram;
	}

	/**
	 * Returns the program rows for one packed object ID. The query matches service and event ID,
	 * rows of other broadcast types are dropped, and a shared-event reference is followed to copy
	 * the fields of the referenced event.
	 */
	public List<WebSocketProgram> getProgramData(long objectId) {
		LogHelper.logInfo("ControlInterface", "getProgramData objectId : " + objectId);
		List<WebSocketProgram> webSoketPrograms = new ArrayList<>();
		Uri urlEvent = EventUris.uriForParent(serverUUIDStr_);
		Cursor cursor = null;
		// Unpacks the fields packed by getWebSocketProgram. For example 0x1_0065_1234 gives
		// broadcast index 1, service 101 and event 4660.
		int _objectBroadcastType = (int) ((objectId >> 32) & 0xffff );
		int _objectServiceId = (int) ((objectId >> 16) & 0xffff );
		int _objectEventId = (int) ( objectId & 0xffff);
		List<String> selectionArgs = new ArrayList<>();
		String selection;
		selectionArgs.add(String.valueOf(_objectServiceId));
		selectionArgs.add(String.valueOf(_objectEventId));
		selection = "serviceID = ? AND eventID = ?";
		try {
			cursor = context_.getContentResolver().query(urlEvent, null, selection, selectionArgs.toArray(new String[0]), null);
		} catch (Exception e) {
			LogHelper.logDebug("ControlInterface", "ChannelBroadcastListManager#setAllProgramData error : " + e.getMessage());
		}

		if (cursor != null) {
			try {
				// The watching event and the active reservations are fetched once per call and
				// reused for every row.
				EventInfo eventInfo = getWatchingEventInfo();
				List<WebSocketReservation> reservations = getReservations(-1, true);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					WebSocketProgram webSoketProgram = getWebSocketProgram(cursor, eventInfo, reservations);

					String _channelTableID = webSoketProgram.getChannelTableID();
					int _broadcastType = 0;
					if (_channelTableID.length() >= 2) {
						if (0 == _channelTableID.indexOf("TR")) { _broadcastType = 1; }
						if (0 == _channelTableID.indexOf("BS")) { _broadcastType = 2; }
						if (0 == _channelTableID.indexOf("CS")) { _broadcastType = 3; }
					}


					// A shared-event row fetches the referenced event on the same broadcast index
					// through a recursive call and copies its first match. The recursion goes as
					// deep as the chain of reference flags.
					if (webSoketProgram.getReferEventFlag()) {
						long referObjectId = ((_objectBroadcastType & 0xffffL) << 32) | ((webSoketProgram.getReferServiceId() & 0xffffL) << 16) | (webSoketProgram.getReferEventId() & 0xffffL);
						List<WebSocketProgram> referProgram = getProgramData(referObjectId);

						if (referProgram.size() > 0) {
							webSoketProgram.setEventName(referProgram.get(0).getEventName());
							webSoketProgram.setStartDate(referProgram.get(0).getStartDate());
							webSoketProgram.setEndDate(referProgram.get(0).getEndDate());
							webSoketProgram.setEventDescription(referProgram.get(0).getEventDescription());
							webSoketProgram.setGenre1(referProgram.get(0).getGenre1());
							webSoketProgram.setGenre2(referProgram.get(0).getGenre2());
							webSoketProgram.setGenre3(referProgram.get(0).getGenre3());
							webSoketProgram.setFreeCA(referProgram.get(0).getFreeCA());
							webSoketProgram.setRegisterTime(referProgram.get(0).getRegisterTime());
							webSoketProgram.setParentalRate(referProgram.get(0).getParentalRate());
						}
					}

					// Keeps a row only when its prefix code equals the requested index plus one;
					// for example index 1 keeps BS rows, code 2.
					if (_broadcastType == _objectBroadcastType + 1) {
						webSoketPrograms.add(webSoketProgram);
					}

					cursor.moveToNext();
				}
			} catch (Exception e) {
				LogHelper.logDebug("ControlInterface", "getProgramData error : " + e.getMessage());
			}finally {
				// The cursor is closed in every case; an exception in the loop is logged and the
				// programs collected so far are returned.
				cursor.close();
			}
		}

		return webSoketPrograms;
	}

	/**
	 * Queries programs on the given channels that overlap a time window, or match one event ID
	 * when eventID is positive. It then resolves shared-event rows against the other rows of the
	 * same result.
	 */
	public List<WebSocketProgram> getProgramDatas(List<String> channelTableIDList, long startTime, long endTime, int eventID, boolean isgetRelayProgram) {
		LogHelper.logInfo("ControlInterface", "getProgramDataIn");
		List<WebSocketProgram> webSoketPrograms = new ArrayList<>();
		Uri urlEvent = EventUris.uriForParent(serverUUIDStr_);
		Cursor cursor = null;
		List<String> selectionArgs = new ArrayList<>();
		String selection ="scheduledEndTime > ? AND scheduledStartTime < ?";

		// If either bound is 0, both become the current time in seconds, so the clause
		// scheduledEndTime > now AND scheduledStartTime < now selects programs on air right now.
		if ((startTime == 0) || (endTime == 0)) {
			startTime = System.currentTimeMillis() / 1000;
			endTime = startTime;
		}

		// With a positive eventID the time clause is replaced by "eventID = ? ", and the channel
		// clause is still appended after it.
		if (eventID > 0) {
			selectionArgs.add(String.valueOf(eventID));
			selection = "eventID = ? " ;
		} else {
			selectionArgs.add(String.valueOf(startTime));
			selectionArgs.add(String.valueOf(endTime));
		}

		// Appends one OR-ed channel test per ID. Two IDs give "... AND ( channelTableID = ? OR
		// channelTableID = ?  )", and an empty list adds no channel restriction.
		for (int i = 0 ; i < channelTableIDList.size(); i++) {
			selectionArgs.add(channelTableIDList.get(i));
			if (i == 0)  selection += " AND ( channelTableID = ? ";
			else         selection += " OR  channelTableID = ? ";
			if (i == channelTableIDList.size() - 1)  selection += " )";
        }
		try {
			cursor = context_.getContentResolver().query(urlEvent, null, selection, selectionArgs.toArray(new String[0]), null);
		} catch (Exception e) {
			LogHelper.logDebug("ControlInterface", "ChannelBroadcastListManager#setAllProgramData error : " + e.getMessage());
		}

		if (cursor != null) {

			LogHelper.logInfo("ControlInterface", "ChannelBroadcastListManager#getProgramDatas startTime : " + startTime + " EndTime : " + endTime);
			LogHelper.logInfo("ControlInterface", "ChannelBroadcastListManager#getProgramDatas size : " + cursor.getCount());
			try {
				EventInfo eventInfo = getWatchingEventInfo();
				List<WebSocketReservation> reservations = null;
				// When true, reservations are not fetched, so the recording flag stays false.
				// getReservations passes true, which stops getReservations and getProgramDatas
				// from calling each other endlessly.
				if(isgetRelayProgram == false)
				{
					reservations = getReservations(-1, true);
				}
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					WebSocketProgram webSoketProgram = getWebSocketProgram(cursor, eventInfo, reservations);
					LogHelper.logInfo("ControlInterface", ">> content provider - _id  : " + webSoketProgram.getObjectId());
					webSoketPrograms.add(webSoketProgram);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				LogHelper.logDebug("ControlInterface", "getProgramDatas error : " + e.getMessage());
			}finally {
				cursor.close();
			}
		}

		// A shared-event row copies fields from the first other row in this result whose service
		// and event IDs match its reference.
		for (int i = 0; i < webSoketPrograms.size(); i++) {
			if (webSoketPrograms.get(i).getReferEventFlag()) {
				boolean isReferEvent = false;
				for (int j = 0; j < webSoketPrograms.size(); j++) {
					if (i == j) {
						// nop;
					} else if ((webSoketPrograms.get(i).getReferServiceId() == webSoketPrograms.get(j).getServiceId()) &&
							(webSoketPrograms.get(i).getReferEventId() == webSoketPrograms.get(j).getEventId())) {
						webSoketPrograms.get(i).setEventName(webSoketPrograms.get(j).getEventName());
						webSoketPrograms.get(i).setStartDate(webSoketPrograms.get(j).getStartDate());
						webSoketPrograms.get(i).setEndDate(webSoketPrograms.get(j).getEndDate());
						webSoketPrograms.get(i).setEventDescription(webSoketPrograms.get(j).getEventDescription());
						webSoketPrograms.get(i).setGenre1(webSoketPrograms.get(j).getGenre1());
						webSoketPrograms.get(i).setGenre2(webSoketPrograms.get(j).getGenre2());
						webSoketPrograms.get(i).setGenre3(webSoketPrograms.get(j).getGenre3());
						webSoketPrograms.get(i).setFreeCA(webSoketPrograms.get(j).getFreeCA());
						webSoketPrograms.get(i).setRegisterTime(webSoketPrograms.get(j).getRegisterTime());
						webSoketPrograms.get(i).setParentalRate(webSoketPrograms.get(j).getParentalRate());
						isReferEvent = true;
						break;
					}
				}
				// With no matching row, title, description and genres are blanked, while times and
				// other fields keep their database values.
				if(!isReferEvent) {
					webSoketPrograms.get(i).setEventName("");
					webSoketPrograms.get(i).setEventDescription("");
					webSoketPrograms.get(i).setGenre1(0);
					webSoketPrograms.get(i).setGenre2(0);
					webSoketPrograms.get(i).setGenre3(0);
				}
			}
		}

		LogHelper.logInfo("ControlInterface", "getProgramDataInOut");
		return webSoketPrograms;
	}

	/**
	 * Unpacks a service object ID with the broadcast index in bits 16 to 31 and the service in
	 * bits 0 to 15. For example 0x0001_0065 gives index 1 and service 101. Hidden channels are
	 * included.
	 */
	public List<WebSocketService> getServiceDataListObjectId(long objectId) {
		int _okBroadcastType = (int) ((objectId >> 16) & 0xffff );
		int _okServiceId = (int) ( objectId & 0xffff );

		return getServiceDataList( _okBroadcastType, _okServiceId, null, true);
	}

	/**
	 * Queries channels once per listed service type, either by broadcast index and optional
	 * service ID or by one channel table ID. It builds service records with visibility and
	 * previewing state and moves channels listed in mViewChannelTable to the front in table order.
	 * With isWeb false, only listed channels are returned.
	 */
	public List<WebSocketService> getServiceDataList(int broadcastType, int svcId, String channelTableId, boolean isWeb) {
		// Each service-type code is queried in turn and the results are appended in this order
		// before each reordering pass.
		int[] serviceType = {1,2,165,166};

		Uri urlChannel = ChannelUris.uriForParent(serverUUIDStr_);
		int broadcastTypeTemp = broadcastType;
		String selection = null;
		List<WebSocketService> webSocketServices = new ArrayList<>();

		for (int i = 0 ; i < serviceType.length ; i++) {
			List<String> selectionArgs = new ArrayList<>();
			broadcastTypeTemp = broadcastType;
			Cursor cursor = null;
			// With a channel table ID, broadcastType and svcId are ignored for the query; the
			// index is taken from the prefix (TR 0, BS 1, CS 2), and the caller's value is kept
			// for any other prefix.
			if (channelTableId == null || channelTableId.isEmpty()) {
				selectionArgs.add(String.valueOf(broadcastTypeTemp));
				selectionArgs.add(String.valueOf(serviceType[i]));
				selectionArgs.add(String.valueOf("1"));
				selection = "broadcastType = ? AND serviceType = ? AND available = ?";
				if (svcId > 0) {
					selectionArgs.add(String.valueOf(svcId));
					selection = "broadcastType = ? AND serviceType = ? AND available = ? AND serviceID = ?";
				}
			} else {
				selectionArgs.add(channelTableId);
				selection = "channelId = ?";
				if (channelTableId.length() >= 2) {
					if (0 == channelTableId.indexOf("TR")) { broadcastTypeTemp = 0;}
					if (0 == channelTableId.indexOf("BS")) { broadcastTypeTemp = 1; }
					if (0 == channelTableId.indexOf("CS")) { broadcastTypeTemp = 2; }
				}
			}
			try {
				cursor = context_.getContentResolver().query(urlChannel, null, selection, selectionArgs.toArray(new String[0]), "channelNr ASC");
			} catch (Exception e) {
			}

			if (cursor != null) {
				// The table lock is held for the whole pass, so mViewChannelTable cannot be
				// swapped between the visibility test and the reordering.
				synchronized(mViewChannelTableSynchronizedObject) {
					try {
						LogHelper.logInfo("ControlInterface", ">> content provider - count : " + cursor.getCount());
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String channelId = ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelId")));
							boolean isVisible = (mViewChannelTable != null) && (mViewChannelTable.contains(channelId));
							// Web callers get every channel with its real visibility; other
							// callers get only table-listed channels, all marked visible.
							if (isWeb || isVisible) {
								WebSocketService webSocketService = new WebSocketService();
								int serviceID = cursor.getInt(cursor.getColumnIndex("serviceID"));
								// Service object ID: broadcast index in the upper 16 bits and
								// service ID in the lower 16 bits. For example index 1 and service
								// 101 give 0x00010065.
								webSocketService.setObjectId( (broadcastTypeTemp & 0xffff) << 16 | (serviceID & 0xffff));
								if (isWeb) {
									webSocketService.setVisible((mViewChannelTable != null) && (mViewChannelTable.contains(channelId)));
								} else {
									webSocketService.setVisible(true);
								}
								// The stored broadcastType column is 0-based; adding 1 gives the
								// 1-based code used by WebSocket records.
								webSocketService.setBroadcastType(cursor.getInt(cursor.getColumnIndex("broadcastType")) + 1);
								webSocketService.setServiceId(serviceID);

								// -1 means nothing is previewing, 1 means this service on the
								// selected broadcast type is previewing, and 0 means another
								// service is.
								if (currentServiceId_ == 0) {
									webSocketService.setPreviewing(-1);
								} else {
									if ((currentBroadcastType_.toValue() == (broadcastTypeTemp + 1) && (currentServiceId_ == webSocketService.getServiceId()))) {
										webSocketService.setPreviewing(1);
									} else {
										webSocketService.setPreviewing(0);
									}
								}

								webSocketService.setOriginalNetworkId(cursor.getInt(cursor.getColumnIndex("networkID")));
								webSocketService.setDigitalNumber(cursor.getInt(cursor.getColumnIndex("channelNr")));
								webSocketService.setBranchNumber(getChannelBrunchNumber(cursor.getString(cursor.getColumnIndex("channelNumber"))));
								webSocketService.setServiceName(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelName"))));
								webSocketService.setPreviewPoint(0);
								webSocketService.setChannelTableID(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelId"))));
								webSocketService.setRemoteProhibit(cursor.getInt(cursor.getColumnIndex("remoteProhibit")));
								LogHelper.logInfo("ControlInterface", "webSocketService.getChannelTableID() : " + webSocketService.getChannelTableID());
								webSocketServices.add(webSocketService);
							}
							cursor.moveToNext();
						}

						// Each pass walks the table in order and moves each matching service to a
						// new list, then inserts that list at the front. For example table [B, A]
						// and services [A, C, B] become [B, A, C].
						if (mViewChannelTable != null) {
							List<WebSocketService> webSocketServices2 = new ArrayList<>();

							for (int i2 = 0; i2 < mViewChannelTable.size(); i2++) {
								for (int j = 0; j < webSocketServices.size(); j++) {
									WebSocketService webSocketService = webSocketServices.get(j);
									if (mViewChannelTable.get(i2).equals(webSocketService.getChannelTableID())) {
										webSocketServices2.add(webSocketService);
										webSocketServices.remove(j);
										break;
									}
								}
							}

							for (int i2 = 0; i2 < webSocketServices2.size(); i2++) {
								webSocketServices.add(i2, webSocketServices2.get(i2));
							}
						}
					} finally {
						cursor.close();
					}
				}
			}
		}
		return webSocketServices;
	}


	/**
	 * Parses the number after a dash at index 3 in strings of five or more characters. "011-2"
	 * gives 2, "011-12" gives 12, "0112" is too short and gives 0, and "01-12" has no dash at or
	 * after index 3 and gives 0. A non-numeric tail such as "011-ab" is logged and gives 0.
	 */
	public int getChannelBrunchNumber(String channelNumber) {
		int targetNum = 0;
		if (channelNumber == null) { return 0; }
		try {
			if (channelNumber.length() >= 5) {
				StringBuilder tempChannelNumberBuilder = new  StringBuilder(channelNumber);
				int splitChIndex =  tempChannelNumberBuilder.indexOf("-", 3);

				if(splitChIndex  == 3  	) {
					int startIndex  = splitChIndex  + 1;

					String targetNumString = tempChannelNumberBuilder.substring(startIndex, channelNumber.length());
					targetNum = Integer.parseInt(targetNumString);
				}
			}
		} catch (Exception e) {
			LogHelper.logDebug("ControlInterface", "getChannelBrunchNumber error : " + channelNumber);
		}
		return targetNum;
	}

	/**
	 * Returns programs paired with their services. With no range and no object ID it returns the
	 * current program for every matching service, or a placeholder when a service has none.
	 * Otherwise it returns the range or object-ID query results joined to their services. When
	 * isUpdate is set, viewing points are filled in.
	 */
	public ReturnValue getWebSocketCurrentPrograms(int broadcastType, int serviceId, boolean isUpdate, long beginDateSecond, long finishDateSecond, boolean includeHiddenChannels, long objectId) {
		LogHelper.logInfo("ControlInterface", "getWebSocketCurrentPrograms programObjectId : " + objectId);
		int broadcastTypeTemp = broadcastType;
		String channelTableId = null;
		ReturnValue ret = new ReturnValue();
		List<WebSocketProgram> webSoketPrograms = new ArrayList<>();

		// A nonzero program object ID overrides the broadcast index with the value in bits 32 to
		// 47.
		if (objectId != 0) {
			broadcastTypeTemp = (int) ((objectId >> 32) & 0xffff );
		}

		List<WebSocketService> webSocketServices =  getServiceDataList(broadcastTypeTemp, serviceId, channelTableId, includeHiddenChannels);

		if (webSocketServices.size() != 0) {

			List<String> channelTableIDList = new ArrayList<>();
			for (int i = 0 ; i < webSocketServices.size(); i++) {
				channelTableIDList.add(webSocketServices.get(i).getChannelTableID());
			}

			List<WebSocketProgram> webSocketPrograms = null;
			if (objectId == 0) {
				// A time range sets isgetRelayProgram, so range queries skip the reservation
				// lookup and leave recording false.
				webSocketPrograms = getProgramDatas(channelTableIDList, beginDateSecond, finishDateSecond, 0, (beginDateSecond != 0));
			} else {
				webSocketPrograms = getProgramData(objectId);
			}

			// Current-program mode: exactly one entry per service, in service order, taking the
			// first program whose channel table ID matches.
			if ((beginDateSecond == 0) && (objectId == 0)) {
				for (int i = 0; i < webSocketServices.size(); i++) {
					WebSocketService webSocketService = webSocketServices.get(i);
					WebSocketProgram webSocketProgram = null;

					for (int j = 0; j < webSocketPrograms.size(); j++) {
						if (webSocketPrograms.get(j).getChannelTableID().equals(webSocketService.getChannelTableID())) {
							webSocketProgram = webSocketPrograms.get(j);
							break;
						}
					}

					// The placeholder carries the service's packed ID with event 0. For example
					// index 0 and service 1024 give 1024 << 16, which is 67108864.
					if (webSocketProgram == null) {
						long programObjectId = ((broadcastTypeTemp & 0xffffL) << 32) | ((webSocketService.getServiceId() & 0xffffL) << 16) | 0;
						webSocketProgram = new WebSocketProgram();
						webSocketProgram.setObjectId(programObjectId);
						LogHelper.logInfo("ControlInterface", "webSocketProgram : none : " + webSocketService.getChannelTableID());
					}

					webSocketProgram.setServiceInfo(webSocketService);
					webSoketPrograms.add(webSocketProgram);

					// getWatchingEventInfo is called again for each service. When this program is
					// the one being previewed and tuner info is cached, a live-play log is sent.
					if (webSocketProgram.getObjectId() != 0) {
						EventInfo eventInfo = getWatchingEventInfo();
						if (eventInfo != null) {
							if ((eventInfo.getId() == webSocketProgram.getEventId()) &&
								(currentServiceId_ == webSocketProgram.getServiceId())&&
								(currentBroadcastType_.toValue() == webSocketService.getBroadcastType())) {
								// NTプレビュー中

								{
									AirTunerInfo airTunerInfo = null;
									int currentServiceId;
									synchronized(mCurrentServiceIdLock) {
										airTunerInfo = airTunerInfo_;
										currentServiceId = currentServiceId_;
									}
									if (airTunerInfo != null) {
										if (currentServiceId != 0) {
											// NT検出済み、プレビュー中
											if (enablePisClient_) {
												if (LabelPreferences.isLabelViewPoint(context_)) {
													SendLogToEventHub.sendLivePlay(context_,this, webSocketProgram, areaCode_);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Range or object-ID mode: every program is paired with each service that has the
				// same channel table ID and added once per such pair.
				for (int i = 0; i < webSocketPrograms.size(); i++) {
					WebSocketProgram webSocketProgram = webSocketPrograms.get(i);

					for (int j = 0; j < webSocketServices.size(); j++) {
						WebSocketService webSocketService = webSocketServices.get(j);

						if (webSocketProgram.getChannelTableID().equals(webSocketService.getChannelTableID())) {
							webSocketProgram.setServiceInfo(webSocketService);
							webSoketPrograms.add(webSocketProgram);
						}
					}
				}
			}

			// Viewing points are copied under the viewing-point lock from the array for this
			// 0-based broadcast index. A service absent from the array gets 0.
			if (enablePisClient_) {
				if (isUpdate) {
					if (LabelPreferences.isLabelViewPoint(context_)) {
						synchronized (mViewPointSynchronizedObject) {
							SparseIntArray array = getBroadcastViewpoint(broadcastTypeTemp);
							if (array != null) {
								for (int i = 0; i < webSoketPrograms.size(); i++) {
									int viewpoint = array.get(webSoketPrograms.get(i).getServiceInfo().getServiceId(), 0);
									webSoketPrograms.get(i).getServiceInfo().setPreviewPoint(viewpoint);
								}
							}
						}
					}
				}
			}
		}

		LogHelper.logInfo("ControlInterface", ">> webSoketPrograms.size : " + webSoketPrograms.size());

		// An empty result is reported as error -1 rather than as an empty array.
		if (webSoketPrograms.size() > 0) {
			ret.setObjectArray(webSoketPrograms.toArray(new WebSocketProgram[0]));
		} else {
			ret.setError(-1);
		}

		return ret;
	}


	//-----------------------------------------------
	// view point
	// -----------------------------------------------
	private Timer mViewPointTimer = null;
	/**
	 * Tick counter from 0 to 60. Ticks 0, 1 and 2 fetch TR, BS and CS viewing points, and the
	 * other ticks only advance it.
	 */
	private int mViewPointBroadcast = 0;
	/**
	 * Guards the three viewing-point arrays and the tick counter.
	 */
	private final Object mViewPointSynchronizedObject = new Object();
	/**
	 * Maps service ID to its latest viewing point for one broadcast type; keys start as the
	 * visible services with value 0.
	 */
	private SparseIntArray mTRViewPointArray = new SparseIntArray();
	private SparseIntArray mBSViewPointArray = new SparseIntArray();
	private SparseIntArray mCSViewPointArray = new SparseIntArray();

	/**
	 * Rebuilds each array's keys from the visible services of that broadcast index, with points 0,
	 * and resets the counter. getServiceDataList takes the table lock while the viewing-point lock
	 * is held, so code that needs both must take them in that order.
	 */
	private void initViewPointTimer() {
		synchronized(mViewPointSynchronizedObject){
			mTRViewPointArray.clear();
			List<WebSocketService> webSocketServices = getServiceDataList(0, 0, null, false);
			for (int i = 0; i < webSocketServices.size(); i++) {
				mTRViewPointArray.put(webSocketServices.get(i).getServiceId(), 0);
			}
		}
		synchronized (mViewPointSynchronizedObject) {
			mBSViewPointArray.clear();
			List<WebSocketService> webSocketServices = getServiceDataList(1, 0, null, false);
			for (int i = 0; i < webSocketServices.size(); i++) {
				mBSViewPointArray.put(webSocketServices.get(i).getServiceId(), 0);
			}
		}
		synchronized (mViewPointSynchronizedObject) {
			mCSViewPointArray.clear();
			List<WebSocketService> webSocketServices = getServiceDataList(2, 0, null, false);
			for (int i = 0; i < webSocketServices.size(); i++) {
				mCSViewPointArray.put(webSocketServices.get(i).getServiceId(), 0);
			}
		}
		synchronized (mViewPointSynchronizedObject) {
			mViewPointBroadcast = 0;
		}
	}


	/**
	 * Maps the 0-based index 0, 1, 2 to the TR, BS and CS arrays; any other value gives null.
	 */
	private SparseIntArray getBroadcastViewpoint(int arg_broadcastType) {
		switch (arg_broadcastType) {
			case 0:
				return mTRViewPointArray;

			case 1:
				return mBSViewPointArray;

			case 2:
				return mCSViewPointArray;

			default:
				return null;
		}
	}

	/**
	 * Same index mapping, to the lowercase names passed to the viewing-point API; other values
	 * give null.
	 */
	private String getBroadcastString(int arg_broadcastType) {
		switch (arg_broadcastType) {
			case 0:
				return "tr";

			case 1:
				return "bs";

			case 2:
				return "cs";

			default:
				return null;
		}
	}

	/**
	 * Stops any running timer, rebuilds the arrays, then schedules a new task that runs at once
	 * and then every 1000 ms on the Timer's own thread.
	 */
	private void startViewPointTimer() {
		stopViewPointTimer();
		initViewPointTimer();
		mViewPointTimer = new Timer();
		Timer timer = mViewPointTimer;
		TimerTask timerTask = new TimerTask() {
			public void run() {

				List<Integer> serviceList = new ArrayList<Integer>();
				// While PIS access or the viewing-point preference is off, every tick rebuilds the
				// arrays with zero points, so stale points are not served.
				if (enablePisClient_ == false) {
					initViewPointTimer();
					synchronized (mViewPointSynchronizedObject) {
						mViewPointBroadcast = 0;
					}
				} else {
					if (LabelPreferences.isLabelViewPoint(context_) == false) {
						initViewPointTimer();
						synchronized (mViewPointSynchronizedObject) {
							mViewPointBroadcast = 0;
						}
					} else {
						int broadcast;
						synchronized (mViewPointSynchronizedObject) {
							broadcast = mViewPointBroadcast;
						}

						// The service keys are copied under the lock, the API call runs without
						// it, and the results are written back under it, so readers such as
						// getWebSocketCurrentPrograms are not blocked during the request.
						if (broadcast >= 0 && broadcast <= 2) {
							synchronized (mViewPointSynchronizedObject) {
								SparseIntArray array = getBroadcastViewpoint(broadcast);
								if (array != null) {
									for (int i = 0; i < array.size(); i++) {
										serviceList.add(array.keyAt(i));
									}
								}
							}

							ViewingPointApiClientUser viewingPointApi = new ViewingPointApiClientUser(context_);
							List<ViewingPointData> list = viewingPointApi.getViewingPoint(true, getBroadcastString(broadcast), serviceList);

							synchronized (mViewPointSynchronizedObject) {
								SparseIntArray array = getBroadcastViewpoint(broadcast);

								for (ViewingPointData data : list) {
									// Returned points overwrite the stored ones; a service ID that
									// was not a key is added.
									array.put(data.getServiceId(), data.getPoint());
								}
							}
						}
					}
				}

				// Values 0 to 60 make a cycle of 61 ticks: 0, 1 and 2 fetch, and at 60 the
				// increment gives 61, which wraps to 0. Each broadcast type is therefore refreshed
				// about once every 61 seconds. While disabled the counter is set to 0 and then
				// raised to 1, so after re-enabling the first fetch is BS.
				synchronized (mViewPointSynchronizedObject) {
					mViewPointBroadcast++;
					if (mViewPointBroadcast > 60) {
						mViewPointBroadcast = 0;
					}
				}
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Does nothing if no timer was ever started; otherwise it cancels the timer and rebuilds the
	 * arrays with zero points.
	 */
	private void stopViewPointTimer() {
		Timer timer = mViewPointTimer;
		if (timer == null) return;
		timer.cancel();
		initViewPointTimer();
	}

	//------------------------------------------
	// view point end
	//------------------------------------------


	private static ArrayList<Integer> asList(final int[] ar) {
        // Boxes each int in order; a null array throws.
        ArrayList<Integer> list = new ArrayList<Integer>();

		for (final int a : ar) {
			list.add(a);
		}
		return list;
	}

	/**
	 * Builds thumbnail entries by one of three paths. With PIS enabled and the channel not
	 * prohibited, it fetches from the PIS API. With PIS enabled and the channel prohibited, it
	 * returns one prohibit image when default images were requested. With PIS off it returns one
	 * genre or prohibit image per program info when default images were requested. A null result
	 * becomes error -1.
	 */
	public ReturnValue getWebSocketThumnails(WebSocketThumbnailInfo webSocketThumbnailInfo, boolean isGetCache) {

		LogHelper.logWarn("ControlInterface", "notify REQUEST_GET_THUMBNAIL");

		long beginDateSecond = webSocketThumbnailInfo.getSince();
		long finishDateSecond = webSocketThumbnailInfo.getUntil();
		String broadcastType = webSocketThumbnailInfo.getBroadcastTypeString();
		List<Integer> serviceIdList = asList(webSocketThumbnailInfo.getServiceIds());
		List<WebSocketThumbnailProgramInfo> webSocketThumbnailProgramInfoList = new ArrayList<>();
		if (webSocketThumbnailInfo.getProgramInfos() != null) {
			for (int i = 0; i < webSocketThumbnailInfo.getProgramInfos().length; i++) {
				webSocketThumbnailProgramInfoList.add(webSocketThumbnailInfo.getProgramInfos()[i]);
			}
		}
		boolean isUseDefaultImage = webSocketThumbnailInfo.getNeedGenreImage();
		WebSocketThumbnailInfo[] webSocketThumbnailInfos = null;

		int serviceId = 0;
		// Only the first requested service ID is used for the prohibition check and for the
		// service ID on generated images.
		if (serviceIdList.size() != 0) {serviceId = serviceIdList.get(0);}

		boolean isRemoteProhibit = false;
		// The prohibition check runs only when a local UPnP port was set and a service ID was
		// given.
		if (upnpPortLocal_ != 0 && serviceId != 0) {
			// getBroadcastType().toValue() is 1-based; subtracting 1 gives the index
			// getServiceDataList expects.
			List<WebSocketService> channelList = getServiceDataList(webSocketThumbnailInfo.getBroadcastType().toValue() -1, serviceId,  null, true);

			if (channelList.size() != 0) {
				isRemoteProhibit = (channelList.get(0).getRemoteProhibit() == 1) ? true : false;
			}
		}


		LogHelper.logWarn("ControlInterface", "since=" + beginDateSecond + ", until=" + finishDateSecond +
				", broadcastType=" + broadcastType);

		if ((enablePisClient_) && LabelPreferences.isLabelThumbnailCommunication(context_)) {
			if (isRemoteProhibit == false) {
				ThumbnailApiClientUser thumApiClient = new ThumbnailApiClientUser(context_);

				List<ThumbnailData> thumbnailDatas = thumApiClient.getThumbnail(true, beginDateSecond, finishDateSecond, broadcastType, serviceIdList, webSocketThumbnailProgramInfoList, isUseDefaultImage, isGetCache);

				//  PIS thumbnailDatas == null when getting thumbnail failure.
				if (thumbnailDatas != null && thumbnailDatas.size() > 0) {
					webSocketThumbnailInfos = new WebSocketThumbnailInfo[thumbnailDatas.size()];

					for (int i = 0; i < webSocketThumbnailInfos.length; i++) {

						ThumbnailData thumbnailData = thumbnailDatas.get(i);

						// The i-th thumbnail is paired with the i-th requested program info, so
						// the PIS result list must line up with the request's program list; its
						// first genre, or 0, picks the fallback image.
						int[] genres = webSocketThumbnailProgramInfoList.get(i).getGenres();
						int genre0 = 0;
						if (genres != null && genres.length > 0) {genre0 = genres[0];}

						// A genre-type result is replaced by the local genre image, and the size
						// is set only when that image loaded.
						if (thumbnailData.isGenre()) {
							webSocketThumbnailInfos[i] = new WebSocketThumbnailInfo();
							webSocketThumbnailInfos[i].setServiceId(thumbnailData.getServiceId());
							webSocketThumbnailInfos[i].setBroadcastType(thumbnailData.getBroadcastType());
							webSocketThumbnailInfos[i].setThumbnailType(WebSocketThumbnailInfo.ThumbnailTypeT.PIS);
							webSocketThumbnailInfos[i].setImage(WebSocketThumbnailInfo.getGenreImage(context_, genre0, false));
							if (null != webSocketThumbnailInfos[i].getImage()) {
								webSocketThumbnailInfos[i].setImageWidth(241);
								webSocketThumbnailInfos[i].setImageHeight(181);
							}
						} else {
							webSocketThumbnailInfos[i] = new WebSocketThumbnailInfo();
							webSocketThumbnailInfos[i].setServiceId(thumbnailData.getServiceId());
							webSocketThumbnailInfos[i].setBroadcastType(thumbnailData.getBroadcastType());
							webSocketThumbnailInfos[i].setThumbnailType(WebSocketThumbnailInfo.ThumbnailTypeT.PIS);
							webSocketThumbnailInfos[i].setImage(thumbnailData.getImage());
							webSocketThumbnailInfos[i].setImageWidth(thumbnailData.getImageWidth());
							webSocketThumbnailInfos[i].setImageHeight(thumbnailData.getImageHeight());
						}
					}
					LogHelper.logWarn("ControlInterface", "receive thumbnail array size=" + webSocketThumbnailInfos.length);
				}

			} else {
				if (isUseDefaultImage) {
					webSocketThumbnailInfos = new WebSocketThumbnailInfo[1];
					webSocketThumbnailInfos[0] = new WebSocketThumbnailInfo();
					webSocketThumbnailInfos[0].setServiceId(serviceId);
					webSocketThumbnailInfos[0].setBroadcastType(broadcastType);
					webSocketThumbnailInfos[0].setThumbnailType(WebSocketThumbnailInfo.ThumbnailTypeT.PIS);
					webSocketThumbnailInfos[0].setImage(WebSocketThumbnailInfo.getRemoteProhibitImage(context_, false));
					if (null != webSocketThumbnailInfos[0].getImage()) {
						webSocketThumbnailInfos[0].setImageWidth(241);
						webSocketThumbnailInfos[0].setImageHeight(181);
					}
				}
			}
		} else {
			// PIS is off: one image per program info, with the prohibit image taking priority over
			// the genre image, and a size set only for images that loaded.
			if (isUseDefaultImage) {
				webSocketThumbnailInfos = new WebSocketThumbnailInfo[webSocketThumbnailProgramInfoList.size()];

				for (int i = 0; i < webSocketThumbnailProgramInfoList.size(); i++) {
					int[] genres = webSocketThumbnailProgramInfoList.get(i).getGenres();
					int genre0 = 0;
					if (genres != null && genres.length > 0) {genre0 = genres[0];}

					webSocketThumbnailInfos[i] = new WebSocketThumbnailInfo();
					webSocketThumbnailInfos[i].setServiceId(serviceId);
					webSocketThumbnailInfos[i].setBroadcastType(broadcastType);
					webSocketThumbnailInfos[i].setThumbnailType(WebSocketThumbnailInfo.ThumbnailTypeT.PIS);
					if (isRemoteProhibit) {
						webSocketThumbnailInfos[i].setImage(WebSocketThumbnailInfo.getRemoteProhibitImage(context_, true));
					} else {
						webSocketThumbnailInfos[i].setImage(WebSocketThumbnailInfo.getGenreImage(context_, genre0, true));
					}
					if (null != webSocketThumbnailInfos[i].getImage()) {
						webSocketThumbnailInfos[i].setImageWidth(224);
						webSocketThumbnailInfos[i].setImageHeight(168);
					}
				}
			}

		}


		ReturnValue ret = new ReturnValue();
		if (webSocketThumbnailInfos != null) {
			ret.setObjectArray(webSocketThumbnailInfos);
		} else   {
			ret.setError(-1);
		}

		return ret;
	}



	/**
	 * Drops a two-character prefix and parses the rest as decimal; for example "200000000123"
	 * gives 123. Any parse failure or a string shorter than 2 characters gives 0.
	 */
	protected long toObjectId(String objectIdString) {
		try {
			String objectIdString2 = objectIdString.substring(2);
			LogHelper.logInfo("ControlInterface", "objectIdString : " + objectIdString2);
			return Long.parseLong(objectIdString2,10);
		} catch (Exception e) {
			return 0;
		}
	}


	/**
	 * Same as toObjectId but parses hexadecimal; for example "0x0000001a" gives 26.
	 */
	protected long toObjectId16(String objectIdString) {
		try {
			String objectIdString2 = objectIdString.substring(2);
			LogHelper.logInfo("ControlInterface", "objectIdString : " + objectIdString2);
			return Long.parseLong(objectIdString2,16);
		} catch (Exception e) {
			return 0;
		}
	}


	/**
	 * Orders by object ID ascending, comparing directly instead of subtracting so that long
	 * differences cannot overflow an int.
	 */
	public class WebSocketContentInfoComparator implements Comparator<WebSocketContentInfo> {
		public int compare(WebSocketContentInfo src, WebSocketContentInfo target) {
			if (src.getObjectId() < target.getObjectId()) {
				return -1;
			} else if (src.getObjectId() > target.getObjectId()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Snapshot taken by beforeContentDBUpdate and used up by afterContentDBUpdate; null means no
	 * snapshot is pending.
	 */
	List<WebSocketContentInfo> mBeforeWebSocketContentInfos = null;

	/**
	 * Both snapshot methods hold the instance monitor, so a comparison never runs while a snapshot
	 * is being taken.
	 */
	public synchronized void beforeContentDBUpdate() {
		mBeforeWebSocketContentInfos = getContentUpdateCheckList();
	}

	/**
	 * Returns early without a snapshot. Otherwise it sorts both lists by object ID and merges them
	 * from the top down, then sends added, edited and deleted IDs to the native side.
	 */
	public synchronized void afterContentDBUpdate() {
		if (mBeforeWebSocketContentInfos == null) {
			return;
		}

		List<Long> addList = new ArrayList<>();
		List<Long> editList = new ArrayList<>();
		List<Long> deleteList = new ArrayList<>();

		List<WebSocketContentInfo>afterWebSocketContentInfos = getContentUpdateCheckList();
        Collections.sort(mBeforeWebSocketContentInfos, new WebSocketContentInfoComparator());
        Collections.sort(afterWebSocketContentInfos, new WebSocketContentInfoComparator());

		// Example with before [1, 2, 4] and after [2, 3]. For 3, before-entry 4 is larger and is
		// marked deleted, 2 is smaller and stops the inner loop, so 3 is added. For 2, the
		// before-entry matches and is compared field by field. The leftover 1 is deleted
		// afterwards.
		for (int i = afterWebSocketContentInfos.size() - 1 ; i >= 0 ; i--) {

			WebSocketContentInfo afterwebSocketContentInfo = afterWebSocketContentInfos.get(i);
			boolean isFind = false;

			for (int j = mBeforeWebSocketContentInfos.size() -1 ; j >= 0 ; j--) {
				WebSocketContentInfo beforewebSocketContentInfo = mBeforeWebSocketContentInfos.get(j);
				if (beforewebSocketContentInfo.getObjectId() > afterwebSocketContentInfo.getObjectId()) {
					deleteList.add(beforewebSocketContentInfo.getObjectId());
					mBeforeWebSocketContentInfos.remove(j);
				} else if   (beforewebSocketContentInfo.getObjectId() == afterwebSocketContentInfo.getObjectId()) {
					mBeforeWebSocketContentInfos.remove(j);
					isFind = true;

					// A matched entry counts as edited when duration, playback state, resume
					// offset, delete protection or record state differ.
					if ((beforewebSocketContentInfo.getRecDuration() != afterwebSocketContentInfo.getRecDuration()) ||
						(beforewebSocketContentInfo.getPlaybackState() != afterwebSocketContentInfo.getPlaybackState()) ||
						(beforewebSocketContentInfo.getResumeOffset() != afterwebSocketContentInfo.getResumeOffset()) ||
						(beforewebSocketContentInfo.getDeleteProtected() != afterwebSocketContentInfo.getDeleteProtected()) ||
						(beforewebSocketContentInfo.getRecordState() != afterwebSocketContentInfo.getRecordState())) {
						editList.add(afterwebSocketContentInfo.getObjectId());
					}
					break;
				} else {
					break;
				}
			}

			// An after-entry with no match in the snapshot is reported in addList.
			if (isFind == false) {
				addList.add(afterwebSocketContentInfo.getObjectId());
			}
		}

		// Snapshot entries never matched by any after-entry were removed from the database.
		for (int j = mBeforeWebSocketContentInfos.size() -1 ; j >= 0 ; j--) {
			deleteList.add(mBeforeWebSocketContentInfos.get(j).getObjectId());
		}
		// Clearing the snapshot makes a second afterContentDBUpdate without a new
		// beforeContentDBUpdate return early.
		mBeforeWebSocketContentInfos.clear();
		mBeforeWebSocketContentInfos = null;


		// Each list is sent only when non-empty, in the order add, edit, delete.
		if (addList.size() != 0) {
			long[] list = new long[addList.size()];
			for (int i = 0 ; i < addList.size() ; i++) {
				list[i] = addList.get(i);
			}
			updateContentInfoNewNt(NtInstance_, list);
		}

		if (editList.size() != 0) {
			long[] list = new long[editList.size()];
			for (int i = 0 ; i < editList.size() ; i++) {
				list[i] = editList.get(i);
			}
			updateContentInfoEditNt(NtInstance_, list);
		}



		if (deleteList.size() != 0) {
			long[] list = new long[deleteList.size()];
			for (int i = 0 ; i < deleteList.size() ; i++) {
				list[i] = deleteList.get(i);
			}
			updateContentInfoDeleteNt(NtInstance_, list);
		}
	}

	/**
	 * Reads every recording with only the columns the comparison needs, oldest first, and maps
	 * each row to the same object ID, playback state, resume offset and record state that
	 * getWebSocketContentInfos reports.
	 */
	public List<WebSocketContentInfo> getContentUpdateCheckList() {
		List<WebSocketContentInfo> webSocketContentInfos = new ArrayList<>();
		Uri urlRecContent = RecContentUris.uriForParent(serverUUIDStr_);
		Cursor cursor = null;
		try {
			String recContentQueryString[] = {"objectId", "duration", "viewingState", "resumeOffset", "protection", "recordingState", "recordedState", "creationTime"};
			LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos query : all");
			cursor = context_.getContentResolver().query(urlRecContent, recContentQueryString, null, null, "creationTime ASC");
		} catch (Exception e) {
		}

		if (cursor != null) {
			try {
				LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos >> content provider - count : " + cursor.getCount());
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					WebSocketContentInfo webSocketContentInfo = new WebSocketContentInfo();
					webSocketContentInfo.setObjectId(toObjectId(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("objectId")))));
					LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos read : objectid" + webSocketContentInfo.getObjectId());
					webSocketContentInfo.setRecDuration(cursor.getInt(cursor.getColumnIndex("duration")));
					// The stored viewing state is shifted by 1 for the WebSocket value; the resume
					// offset is divided by 90 with integer truncation, for example 950 gives 10.
					webSocketContentInfo.setPlaybackState(cursor.getInt(cursor.getColumnIndex("viewingState")) + 1);
					webSocketContentInfo.setResumeOffset((cursor.getInt(cursor.getColumnIndex("resumeOffset")) / 90));
					webSocketContentInfo.setDeleteProtected((cursor.getInt(cursor.getColumnIndex("protection")) != 0));
					int recordState = 1;

					int recordingState = cursor.getInt(cursor.getColumnIndex("recordingState"));
					int recordedState = cursor.getInt(cursor.getColumnIndex("recordedState"));


					if (recordingState == 1) {  // recordingState: 0=recorded,1=recording
						recordState = 2;        // webProxy:RECORDING
					} else {
						if (recordedState == 0) { //recordedState: 0=CONTENTSTATE_NORMAL_END,   1=CONTENTSTATE_WRITE_SECTOR_ERROR,    2=CONTENTSTATE_ERROR_RECORDING_STOP
							recordState = 1;      // webProxy:  RECORDED
						} else {
							if (webSocketContentInfo.getRecDuration() == 0) {
								recordState = 4;      // webProxy:  RECORDING_ERROR
							} else {
								recordState = 1;      // webProxy:  RECORDED
							}
						}
					}

					webSocketContentInfo.setRecordState(recordState);
					webSocketContentInfos.add(webSocketContentInfo);
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}
		return webSocketContentInfos;
	}

	/**
	 * Selects recordings by one object ID when objectId is 0 or more, else recordings in progress
	 * when isRecording is set, else by content URI when one is given, else all of them. It returns
	 * them with program and service records, or error -1 when none are found.
	 */
	public ReturnValue getWebSocketContentInfos(long objectId, boolean isRecording, String contentUri) {

		LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos in : " + objectId);

		List<WebSocketReservation> webSocketReservations = getReservations(-1, true);

		ReturnValue ret = new ReturnValue();
		List<WebSocketContentInfo> webSocketContentInfos = new ArrayList<>();
		Uri urlRecContent = RecContentUris.uriForParent(serverUUIDStr_);
		Cursor cursor = null;
		try {
			if (objectId >= 0) {
				// The ID is rebuilt as "20" plus ten zero-padded digits, for example 123 gives
				// "200000000123", which toObjectId parses back to 123.
				String _selectionObjectId[] = {String.valueOf(String.format("20%010d", objectId))};
				cursor = context_.getContentResolver().query(urlRecContent, null, "objectId = ?", _selectionObjectId, "creationTime ASC");
			} else if (isRecording) {
				String _seclctionRecording[] = {String.valueOf(1)};
				cursor = context_.getContentResolver().query(urlRecContent, null, "recordingState = ?", _seclctionRecording, "creationTime ASC");
			} else if ((contentUri != null) && !contentUri.isEmpty()) {
				String _seclctionUri[] = {contentUri};
				cursor = context_.getContentResolver().query(urlRecContent, null, "contentUri = ?", _seclctionUri, "creationTime ASC");
			} else {
				LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos query : all");
				cursor =context_.getContentResolver().query(urlRecContent, null, null, null, "creationTime ASC");
			}

		} catch (Exception e) {
		}

		if (cursor != null) {
			try{
				LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos >> content provider - count : " + cursor.getCount());
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

						WebSocketContentInfo webSocketContentInfo = new WebSocketContentInfo();
						webSocketContentInfo.setObjectId(toObjectId(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("objectId")))));
						LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos read : objectid" + webSocketContentInfo.getObjectId());
						webSocketContentInfo.setRecStartDate(cursor.getInt(cursor.getColumnIndex("creationTime")));
						webSocketContentInfo.setRecDuration(cursor.getInt(cursor.getColumnIndex("duration")));
						webSocketContentInfo.setPlaybackState(cursor.getInt(cursor.getColumnIndex("viewingState")) + 1);
						webSocketContentInfo.setResumeOffset(cursor.getInt(cursor.getColumnIndex("resumeOffset")) / 90);
						webSocketContentInfo.setReservationId(0);
						webSocketContentInfo.setAutoRecordConditionId(0);
						webSocketContentInfo.setDeleteProtected((cursor.getInt(cursor.getColumnIndex("protection")) != 0));

						int recordState = 1;

						int recordingState = cursor.getInt(cursor.getColumnIndex("recordingState"));
						int recordedState = cursor.getInt(cursor.getColumnIndex("recordedState"));


						if (recordingState == 1) {  // recordingState: 0=recorded,1=recording
							recordState = 2;        // webProxy:RECORDING
						} else {
							if (recordedState == 0) { //recordedState: 0=CONTENTSTATE_NORMAL_END,   1=CONTENTSTATE_WRITE_SECTOR_ERROR,    2=CONTENTSTATE_ERROR_RECORDING_STOP
								recordState = 1;      // webProxy:  RECORDED
							} else {
								if (webSocketContentInfo.getRecDuration() == 0) {
									recordState = 4;      // webProxy:  RECORDING_ERROR
								} else {
									recordState = 1;      // webProxy:  RECORDED
								}
							}
						}


						webSocketContentInfo.setRecordState(recordState);
						webSocketContentInfo.setRecErrorState(WebSocketContentInfo.toRecErrorState(recordedState));

						webSocketContentInfo.setRecordQuality(WebSocketContentInfo.toRecordQuality(cursor.getString(cursor.getColumnIndex("desiredRecordQuality"))));

						WebSocketService webSocketService = new WebSocketService();
						webSocketService.setObjectId(0);
					    String _channelTableID = cursor.getString(cursor.getColumnIndex("channelTableID"));
						//TR BS CS
					int _broadcastType = 1;
					// The code defaults to 1 for TR; a null channel table ID throws inside the try
					// and leaves it at 1.
					try{
					    if (0 == _channelTableID.indexOf("TR")) {_broadcastType = 1;}
					    if (0 == _channelTableID.indexOf("BS")) {_broadcastType = 2;}
						try{
						if (0 == _channelTableID.indexOf("CS")) {_broadcastType = 3;}
						}catch(Exception e1) {}
				    }catch(Exception e) {}
					webSocketService.setBroadcastType(_broadcastType);

						webSocketService.setServiceId(cursor.getInt(cursor.getColumnIndex("serviceId")));
						webSocketService.setOriginalNetworkId(0);
						webSocketService.setDigitalNumber(cursor.getInt(cursor.getColumnIndex("channelNr")));

					// The branch number is taken from the first channel row matching this channel
					// table ID, or 0 when there is none.
					List<WebSocketService> webSocketServices = getServiceDataList(0, 0, _channelTableID, true);

						if (webSocketServices.size() > 0) {
						webSocketService.setBranchNumber(webSocketServices.get(0).getBranchNumber());
						} else {
							webSocketService.setBranchNumber(0);
						}

						webSocketService.setServiceName(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelName"))));
						webSocketService.setPreviewPoint(0);
						webSocketService.setChannelTableID(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelTableID"))));
						  WebSocketProgram webSocketProgram = new WebSocketProgram();
						webSocketProgram.setEventName(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("title"))));
						webSocketProgram.setStartDate((long) cursor.getInt(cursor.getColumnIndex("scheduledStartTime")));
						webSocketProgram.setEndDate((long) cursor.getInt(cursor.getColumnIndex("scheduledEndTime")));
						webSocketProgram.setEventDescription(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("description"))));
						webSocketProgram.setLongDescription(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("longDescription"))));
						webSocketProgram.setGenre1(cursor.getInt(cursor.getColumnIndex("genre1")));
						webSocketProgram.setGenre2(cursor.getInt(cursor.getColumnIndex("genre2")));
						webSocketProgram.setGenre3(cursor.getInt(cursor.getColumnIndex("genre3")));
						webSocketProgram.setRecording((recordState == 2) ? true : false);

						webSocketProgram.setFreeCA((cursor.getInt(cursor.getColumnIndex("caProgramInfo")) != 0));
						webSocketProgram.setParentalRate(cursor.getInt(cursor.getColumnIndex("rating")));
						webSocketProgram.setRecommend(false);
						webSocketProgram.setReferEventFlag(false);
						webSocketProgram.setReferServiceId(0);
						webSocketProgram.setReferEventId(0);
						webSocketProgram.setChannelTableID(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelTableID"))));

						try {
							// A recording in progress with a zero start or end takes it from a
							// reservation on the same channel. For example start 1000 and duration
							// 1800 give end 2800. Later matches overwrite earlier ones only while
							// the field is still zero.
							if ((webSocketProgram.getRecording() == true) && ((webSocketProgram.getStartDate() == 0) || (webSocketProgram.getEndDate() == 0))) {
								if (webSocketReservations != null) {
									for (WebSocketReservation webSocketReservation : webSocketReservations) {
										if (webSocketReservation.getChannelTableID().equals(webSocketProgram.getChannelTableID())) {
											if ((webSocketReservation.getStartDate() != 0) && (webSocketReservation.getDuration() != 0)) {
												if (webSocketProgram.getStartDate() == 0) {
													webSocketProgram.setStartDate(webSocketReservation.getStartDate());
												}
												if (webSocketProgram.getEndDate() == 0) {
													webSocketProgram.setEndDate(webSocketReservation.getStartDate() + webSocketReservation.getDuration());
												}
											}
										}
									}
								}
							}
						} catch (Exception e) {}

						webSocketProgram.setServiceInfo(webSocketService);
						webSocketContentInfo.setProgram(webSocketProgram);
						webSocketContentInfos.add(webSocketContentInfo);
					cursor.moveToNext();
						}
			} finally {
				cursor.close();
			}
		}

		LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos.size : " + webSocketContentInfos.size());

		if (webSocketContentInfos.size() > 0) {
			ret.setObjectArray(webSocketContentInfos.toArray(new WebSocketContentInfo[0]));
		} else {
			ret.setError(-1);
		}

		return ret;
	}

	public class WebSocketReservationInfoComparator implements Comparator<WebSocketReservation> {
		public int compare(WebSocketReservation src, WebSocketReservation target) {
			if (src.getObjectId() < target.getObjectId()) {
				return -1;
			} else if (src.getObjectId() > target.getObjectId()) {
				return 1;
			}
			return 0;
		}
	}

	List<WebSocketReservation> mBeforeWebSocketReservationInfo = null;

	/**
	 * Queries non-child reservations: one reservation when objectId is 0 or more, only schedule
	 * states 2 or 3 when onlyActiveList is set, otherwise all. Each row becomes a record with a
	 * program (EPG type) or a service target (manual type), using fallbacks when the channel is
	 * unknown.
	 */
	public List<WebSocketReservation> getReservations(long objectId, boolean onlyActiveList) {
		List<WebSocketReservation> webSocketReservations = new ArrayList<>();
		Uri urlReservation = ReservationUris.uriForParent(serverUUIDStr_);
		Cursor cursor = null;
		try {
			if (objectId >= 0) {
				// The ID is rebuilt as eight-digit hex, for example 26 gives "0x0000001a", which
				// toObjectId16 parses back to 26.
				String reservationId = String.format("0x%08x", objectId);
				String reservationQueryString2[] = {String.valueOf(0), String.valueOf(reservationId)};
				cursor = context_.getContentResolver().query(urlReservation, null, "isChild = ? AND reservationID = ? ", reservationQueryString2, "_id ASC");
			} else if (onlyActiveList) {
				String reservationQueryString[] = {String.valueOf(0), String.valueOf(2), String.valueOf(3)};
				cursor = context_.getContentResolver().query(urlReservation, null, "isChild = ? AND ( scheduleState = ? OR scheduleState = ? )", reservationQueryString, "_id ASC");
			} else {
				LogHelper.logInfo("ControlInterface", "getWebSocketContentInfos query : all");
				String reservationQueryString[] = {String.valueOf(0)};
				cursor = context_.getContentResolver().query(urlReservation, null, "isChild = ? ", reservationQueryString, "_id ASC");
			}
		} catch (Exception e) {
		}


		if (cursor != null) {
			try{
			LogHelper.logInfo("ControlInterface", "getWebSocketReservations >> content provider - count : " + cursor.getCount());
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				WebSocketReservation webSocketReservation = new WebSocketReservation();
				String _channelTableID =  ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelTableID")));

				List<String> overlapChannelTableIDList = new ArrayList<>();
				overlapChannelTableIDList.add(_channelTableID);

				// reservationID is stored as hex with a two-character prefix, which toObjectId16
				// strips.
				webSocketReservation.setObjectId(toObjectId16(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("reservationID")))));
				LogHelper.logInfo("ControlInterface", "getWebSocketReservations read : reservationID" + webSocketReservation.getObjectId());

				webSocketReservation.setReservationState(WebSocketReservation.toReservationState(cursor.getInt(cursor.getColumnIndex("scheduleState"))));
				webSocketReservation.setTitle(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("title"))));
				webSocketReservation.setDesiredPriority(cursor.getInt(cursor.getColumnIndex("protection")));
				webSocketReservation.setRecordType(WebSocketReservation.toRecordType(cursor.getInt(cursor.getColumnIndex("reservationType"))));

				// Four queries run per reservation row through getServiceDataList; only its first
				// result is used below.
				List<WebSocketService> webSocketServices = getServiceDataList(0, 0, _channelTableID, true);

				//UnDecided  HDTV  SDTV  INDENT  Top4D2K  Top8K4K
				webSocketReservation.setRecordQuality(WebSocketReservation.toRecordQuality(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("desiredRecordQuality")))));
				webSocketReservation.setStartDate(cursor.getInt(cursor.getColumnIndex("scheduledStartDateTime")));
				webSocketReservation.setDuration(cursor.getInt(cursor.getColumnIndex("scheduledDuration")));
				if (enableReservationDuplicateInfo_) {
					webSocketReservation.setDuplication(cursor.getInt(cursor.getColumnIndex("duplicateWeekDay")) != 0);
				} else {
					webSocketReservation.setDuplication(false);
				}

				webSocketReservation.setDetachable(false);
				//AccessDeniedIndirectRemoteNoResource   AccessDeniedIndirectRemoteProhibit  NoRecordError  ProtectError  RecordCountOver  ReserveError
				webSocketReservation.setRecErrorState(WebSocketReservation.toReservationErrorState(cursor.getInt(cursor.getColumnIndex("failRecordState"))));
				int tatalCount = cursor.getInt(cursor.getColumnIndex("totalDesiredRecordCount"));

				webSocketReservation.setType(1);
				webSocketReservation.setReserveDayOfWeek(cursor.getInt(cursor.getColumnIndex("repeatDayOfTheWeek")));
				webSocketReservation.setSearchKey("");
				if (tatalCount == 0) {tatalCount = -1;} // infinite
				webSocketReservation.setRepeatMaxCount(tatalCount);
				webSocketReservation.setRepeatCount(cursor.getInt(cursor.getColumnIndex("currentRecordCount")));
				webSocketReservation.setChannelTableID(ControlInterface.safetyUTFString(cursor.getString(cursor.getColumnIndex("channelTableID"))));

				// For an EPG reservation the program is looked up by event ID on its own channel
				// with isgetRelayProgram set, so this lookup does not call getReservations again.
				if (webSocketReservation.getRecordType() == WebSocketReservation.RECORD_TYPE_EPG) {
					int eventID = cursor.getInt(cursor.getColumnIndex("eventID"));

					List<WebSocketProgram> webSocketPrograms = getProgramDatas(overlapChannelTableIDList, 0, 0, eventID, true);
					LogHelper.logInfo("ControlInterface", "getWebSocketReservations eventId " + eventID + " : getSize : " + webSocketPrograms.size());
					WebSocketService webSocketService = null;
					if (webSocketServices.size() > 0) {
						webSocketService = webSocketServices.get(0);
					} else {
						webSocketService = new WebSocketService();
						// Fallback service: needs at least four characters, takes the 0-based
						// index from the prefix and reads the last four characters as a hex
						// service ID. For example an ID ending in 0065 gives service 101. A parse
						// failure leaves an empty service record.
						if (_channelTableID.length() >= 4) {
							int broadcastType = 0;
							if (0 == _channelTableID.indexOf("TR")) { broadcastType = 0; }
							if (0 == _channelTableID.indexOf("BS")) { broadcastType = 1; }
							if (0 == _channelTableID.indexOf("CS")) { broadcastType = 2; }

							try {
								int svcId = Integer.parseInt(_channelTableID.substring( _channelTableID.length() - 4), 16);
								int serviceObjectId = ((broadcastType & 0xffff) << 16 | (svcId & 0xffff));
								List<WebSocketService> webSocketServices2 = getServiceDataList(broadcastType, svcId, null, true);
								if (webSocketServices2.size() > 0) {
									webSocketService = webSocketServices2.get(0);
								} else {
									webSocketService.setObjectId(serviceObjectId);
									webSocketService.setBroadcastType(broadcastType + 1);
									webSocketService.setServiceId(svcId);
									webSocketService.setServiceName(" ");
								}
							} catch (Exception e) {}
						}
					}

					WebSocketProgram webSocketProgram = null;
					if (webSocketPrograms.size() > 0) {
						webSocketProgram = webSocketPrograms.get(0);
					} else {
						webSocketProgram = new WebSocketProgram();
						LogHelper.logInfo("ControlInterface", "getWebSocketReservations getStartDate " + webSocketReservation.getStartDate() + " : getDuration : " + webSocketReservation.getDuration());
						webSocketProgram.setStartDate(webSocketReservation.getStartDate());
						webSocketProgram.setEndDate(webSocketReservation.getStartDate() + webSocketReservation.getDuration());
						webSocketProgram.setEventId(eventID);
						webSocketProgram.setEventName(webSocketReservation.getTitle());
						// The placeholder program packs the service's 1-based type minus 1, its
						// service ID and the event ID, the same layout as getWebSocketProgram.
						long programObjectId = ((webSocketService.getBroadcastType() - 1) & 0xffffL) << 32 | (((webSocketService.getServiceId()) & 0xffffL) << 16) | (eventID & 0xffffL);
						webSocketProgram.setObjectId(programObjectId);
					}

					webSocketReservation.setRecordTargetId(webSocketProgram.getObjectId());
					webSocketReservation.setProgram(webSocketProgram);
					webSocketReservation.setServiceInfo(webSocketService);
				} else if (webSocketReservation.getRecordType() == WebSocketReservation.RECORD_TYPE_MANUAL) {

					// For a manual reservation the record target is the service's packed object ID
					// instead of a program ID.
					WebSocketService webSocketService = null;
					if (webSocketServices.size() > 0) {
						webSocketService = webSocketServices.get(0);
					} else {
						webSocketService = new WebSocketService();
						if (_channelTableID.length() >= 4) {
							int broadcastType = 0;
							if (0 == _channelTableID.indexOf("TR")) { broadcastType = 0; }
							if (0 == _channelTableID.indexOf("BS")) { broadcastType = 1; }
							if (0 == _channelTableID.indexOf("CS")) { broadcastType = 2; }
							try {
							int svcId = Integer.parseInt(_channelTableID.substring(_channelTableID.length()-4), 16);
							int serviceObjectId = ((broadcastType & 0xffff ) << 16 | (svcId &0xffff));
							try {
								List<WebSocketService> webSocketServices2 = getServiceDataList(broadcastType, svcId, null, true);
								if (webSocketServices2.size() > 0) {
									webSocketService = webSocketServices2.get(0);
								} else {
									webSocketService.setObjectId(serviceObjectId);
									webSocketService.setBroadcastType(broadcastType + 1);
									webSocketService.setServiceId(svcId);
									webSocketService.setServiceName(" ");
								}
							} catch( Exception e) {}
							} catch ( Exception e) {}
						}
					}

					webSocketReservation.setRecordTargetId(webSocketService.getObjectId());
					webSocketReservation.setServiceInfo(webSocketService);
				}

				webSocketReservations.add(webSocketReservation);
				cursor.moveToNext();
			}
			}finally {
				LogHelper.logInfo("ControlInterface", "getReservations cursor.close ");
				cursor.close();
			}
		}
		return webSocketReservations;
	}


	/**
	 * Includes every schedule state, not only active ones; an empty result is reported as error
	 * -1.
	 */
	public ReturnValue getWebSocketReservations(long objectId) {
		LogHelper.logInfo("ControlInterface", "getWebSocketReservations in : " + objectId);

		ReturnValue ret = new ReturnValue();
		List<WebSocketReservation> webSocketReservations = getReservations(objectId , false);
		LogHelper.logInfo("ControlInterface", "getWebSocketReservations.size : " + webSocketReservations.size());

		if (webSocketReservations.size() > 0) {
			ret.setObjectArray(webSocketReservations.toArray(new WebSocketReservation[0]));
		} else {
			ret.setError(-1);
		}

		return ret;
	}

	/**
	 * Snapshots every reservation in every state so that afterReservationDBUpdate can compare the
	 * full set.
	 */
	public synchronized void beforeReservationDBUpdate() {
		mBeforeWebSocketReservationInfo = getReservations(-1, false);
	}

	// reservations registered locally whose "added" log waits until they appear in the content provider
	List<WebSocketReservation> reservationAddedSendLogList = new ArrayList<WebSocketReservation>();

	/**
	 * Returns early without a snapshot. Otherwise it first sends the pending added-logs whose
	 * reservations now exist, then merges the sorted snapshot and current lists the same way as
	 * afterContentDBUpdate. It sends added, edited and deleted IDs to the native side and finally
	 * refreshes EPG data for the selected broadcast type.
	 */
	public synchronized void afterReservationDBUpdate() {
		if (mBeforeWebSocketReservationInfo == null) {
			return;
		}

		List<Long> addList = new ArrayList<>();
		List<Long> editList = new ArrayList<>();
		List<Long> deleteList = new ArrayList<>();

		List<WebSocketReservation>afterWebSocketReservationInfos = getReservations(-1, false);

		// Pending entries are walked from the end so that removing index i does not shift entries
		// not yet visited; the inner break stops at the first match.
		synchronized(reservationAddedSendLogList){
			for (int i = reservationAddedSendLogList.size() -1 ; i >= 0 ; i--) {
				WebSocketReservation pending = reservationAddedSendLogList.get(i);
				for (int j = afterWebSocketReservationInfos.size() - 1; j >= 0; j--) {
					WebSocketReservation afterwebSocketReservationInfo = afterWebSocketReservationInfos.get(j);
					try {
						if ((pending.getRecordType() == afterwebSocketReservationInfo.getRecordType()) &&
								(pending.getChannelTableID() != null) && (afterwebSocketReservationInfo.getChannelTableID() != null))  {
							if ((pending.getChannelTableID().equals(afterwebSocketReservationInfo.getChannelTableID()))) {

								// A pending EPG entry matches on record type, channel table ID and
								// program target ID.
								if ((pending.getRecordType() == WebSocketReservation.RECORD_TYPE_EPG) && (pending.getRecordTargetId() == afterwebSocketReservationInfo.getRecordTargetId())) {
									reservationAddedSendLogList.remove(i);
									if(enablePisClient_){
										if (LabelPreferences.isLabelViewPoint(context_)) {
											SendLogToEventHub.sendReservationAdded(context_, this, afterwebSocketReservationInfo, areaCode_);
										}
									}
									break;
								}

								// A pending manual entry matches on record type, channel table ID,
								// start date and duration, because it has no program ID.
								if ((pending.getRecordType() == WebSocketReservation.RECORD_TYPE_MANUAL) &&
										((pending.getStartDate() == afterwebSocketReservationInfo.getStartDate()) &&
										(pending.getDuration() == afterwebSocketReservationInfo.getDuration()))) {
									reservationAddedSendLogList.remove(i);
									if(enablePisClient_){
										if (LabelPreferences.isLabelViewPoint(context_)) {
											SendLogToEventHub.sendReservationAdded(context_, this, afterwebSocketReservationInfo, areaCode_);
										}
									}
									break;
								}
							}
						}
					} catch (Exception e) {}
				}
			}
        }

        Collections.sort(mBeforeWebSocketReservationInfo, new WebSocketReservationInfoComparator());
        Collections.sort(afterWebSocketReservationInfos, new WebSocketReservationInfoComparator());

		for (int i = afterWebSocketReservationInfos.size() - 1 ; i >= 0 ; i--) {

			WebSocketReservation afterwebSocketReservationInfo = afterWebSocketReservationInfos.get(i);
			boolean isFind = false;

			for (int j = mBeforeWebSocketReservationInfo.size() -1 ; j >= 0 ; j--) {
				WebSocketReservation beforeWebSocketReservationInfo = mBeforeWebSocketReservationInfo.get(j);
				if (beforeWebSocketReservationInfo.getObjectId() > afterwebSocketReservationInfo.getObjectId()) {
					deleteList.add(beforeWebSocketReservationInfo.getObjectId());
					mBeforeWebSocketReservationInfo.remove(j);
				} else if   (beforeWebSocketReservationInfo.getObjectId() == afterwebSocketReservationInfo.getObjectId()) {
					mBeforeWebSocketReservationInfo.remove(j);
					isFind = true;

					boolean isEdit = false;

					// A change of record type, of EPG event, of manual start or duration, or of
					// service ID or broadcast type counts as an edit, before the plainer field
					// checks below.
					if (beforeWebSocketReservationInfo.getRecordType() != afterwebSocketReservationInfo.getRecordType()) {
						isEdit = true;
					} else   {
						if ((beforeWebSocketReservationInfo.getRecordType() == WebSocketReservation.RECORD_TYPE_EPG) &&
								(beforeWebSocketReservationInfo.getProgram() != null) && (afterwebSocketReservationInfo.getProgram() != null) &&
								(beforeWebSocketReservationInfo.getProgram().getEventId() != afterwebSocketReservationInfo.getProgram().getEventId())) {
							isEdit = true;
						}
						if ((beforeWebSocketReservationInfo.getRecordType() == WebSocketReservation.RECORD_TYPE_MANUAL) &&
								((beforeWebSocketReservationInfo.getStartDate() != afterwebSocketReservationInfo.getStartDate()) ||
								(beforeWebSocketReservationInfo.getDuration() != afterwebSocketReservationInfo.getDuration()))) {
							isEdit = true;
						}
					}

					if ((beforeWebSocketReservationInfo.getServiceInfo() != null) && (afterwebSocketReservationInfo.getServiceInfo() != null) &&
							((beforeWebSocketReservationInfo.getServiceInfo().getServiceId() != afterwebSocketReservationInfo.getServiceInfo().getServiceId()) ||
							 (beforeWebSocketReservationInfo.getServiceInfo().getBroadcastType() != afterwebSocketReservationInfo.getServiceInfo().getBroadcastType()))) {
						isEdit = true;
					}

					// Besides isEdit, a change in state, quality, error state, type, weekday mask,
					// maximum repeat count or current repeat count also marks the reservation
					// edited.
					if ((isEdit) ||
						(beforeWebSocketReservationInfo.getReservationState() != afterwebSocketReservationInfo.getReservationState()) ||
						(beforeWebSocketReservationInfo.getRecordQuality() != afterwebSocketReservationInfo.getRecordQuality()) ||
						(beforeWebSocketReservationInfo.getRecErrorState() != afterwebSocketReservationInfo.getRecErrorState()) ||
						(beforeWebSocketReservationInfo.getType() != afterwebSocketReservationInfo.getType()) ||
						(beforeWebSocketReservationInfo.getReserveDayOfWeek() != afterwebSocketReservationInfo.getReserveDayOfWeek()) ||
						(beforeWebSocketReservationInfo.getRepeatMaxCount() != afterwebSocketReservationInfo.getRepeatMaxCount()) ||
						(beforeWebSocketReservationInfo.getRepeatCount() != afterwebSocketReservationInfo.getRepeatCount())) {
						editList.add(afterwebSocketReservationInfo.getObjectId());
					}
					break;
				} else {
					break;
				}
			}

			if (isFind == false) {
				addList.add(afterwebSocketReservationInfo.getObjectId());
			}

		}

		for (int j = mBeforeWebSocketReservationInfo.size() -1 ; j >= 0 ; j--) {
			deleteList.add(mBeforeWebSocketReservationInfo.get(j).getObjectId());
		}
		mBeforeWebSocketReservationInfo.clear();
		mBeforeWebSocketReservationInfo = null;

		if (addList.size() != 0) {
			long[] list = new long[addList.size()];
			for (int i = 0 ; i < addList.size() ; i++) {
				list[i] = addList.get(i);
			}
			updateReservationNewNt(NtInstance_, list);
		}

		if (editList.size() != 0) {
			long[] list = new long[editList.size()];
			for (int i = 0 ; i < editList.size() ; i++) {
				list[i] = editList.get(i);
			}
			updateReservationEditNt(NtInstance_, list);
		}

		if (deleteList.size() != 0) {
			long[] list = new long[deleteList.size()];
			for (int i = 0 ; i < deleteList.size() ; i++) {
				list[i] = deleteList.get(i);
			}
			updateReservationDeleteNt(NtInstance_, list);
		}

		// Passing the current type makes updateEpgInfo's type check pass, so the refresh depends
		// only on the handle being nonzero.
		updateEpgInfo(currentBroadcastType_);
	}

	/**
	 * Queues an added-log for an EPG reservation; afterReservationDBUpdate sends it once a
	 * reservation with the same channel and target program ID appears.
	 */
	public void sendLogReservationAddedEpg(WebSocketProgram webSocketProgram, String channelTableID) {
		WebSocketReservation reservation = new WebSocketReservation();
		reservation.setRecordType(WebSocketReservation.RECORD_TYPE_EPG);
		reservation.setChannelTableID(channelTableID);
		reservation.setRecordTargetId(webSocketProgram.getObjectId());

		synchronized(reservationAddedSendLogList){
			reservationAddedSendLogList.add(reservation);
		}
	}

	/**
	 * Queues an added-log for a manual reservation, matched later by channel, start date and
	 * duration.
	 */
	public void sendLogReservationAddedTime(WebSocketService webSocketService, int startDate, int duration){
		WebSocketReservation reservation = new WebSocketReservation();
		reservation.setRecordType(WebSocketReservation.RECORD_TYPE_MANUAL);
		reservation.setChannelTableID(webSocketService.getChannelTableID());
		reservation.setStartDate(startDate);
		reservation.setDuration(duration);

		synchronized(reservationAddedSendLogList){
			reservationAddedSendLogList.add(reservation);
		}
	}

	/**
	 * Updated and deleted logs are sent at once, unlike added logs, which wait for the database
	 * row.
	 */
	public void sendLogReservationUpdated(WebSocketReservation webSocketReservation) {
		if (enablePisClient_) {
			if (LabelPreferences.isLabelViewPoint(context_)) {
				SendLogToEventHub.sendReservationUpdated(context_, this, webSocketReservation, areaCode_);
			}
		}
	}

	public void sendLogReservationDeleted(WebSocketReservation webSocketReservation) {
		if (enablePisClient_) {
			if (LabelPreferences.isLabelViewPoint(context_)) {
				SendLogToEventHub.sendReservationDeleted(context_, this, webSocketReservation, areaCode_);
			}
		}
	}

	/**
	 * Does nothing for a zero handle or when the type differs from the selected channel's type.
	 */
	public void updateEpgInfo(BroadcastTypeT broadcastType) {
		if (NtInstance_ == 0) { return; }
		if (currentBroadcastType_ != broadcastType) { return; }

		updateEpgInfoNt(NtInstance_);
	}


	public int getRecContentsList() {
		return 0;
	}

	// xmppサーバー
	private native ReturnValue getXmppAccountNt(long handle);
	// automessage
	private native AutoMessageInfo getAutoMessageInfoNt(long handle, boolean isRemote);
	// logging level
	private native LoggingLevel getLoggingLevelNt(long handle);
	private native int setLoggingLevelNt(long handle, LoggingLevel.LoggingLevelT arg_loggingLevel);

	/**
	 * Returns the handle; initImpl treats 0 as failure.
	 */
	private native long initNt(TunerTypeT tunerType, SegmentTypeT segmentType);
	private native int setClientIDNt(long handle, String arg_clientID);
	private native int setDataPortNt(long handle, int arg_port);
	private native int setBrowsePortNt(long handle, int arg_port);
	private native int setStreamPortNt(long handle, int arg_port, int arg_wsPort);
	private native int setDayUpdateIdListNt(long handle, UpnpObjectInfo[] updateIdList);
	/**
	 * deviceID receives the MAC hex string, or ANDROID_ID when the MAC was all zero, as built in
	 * setServerUUID.
	 */
	private native int setCommunicationInfoNt(long handle, byte[] localIP, int portLocal, int xmppPort, int xmppProxyPort, int xmppSvcPort, int stunPort, int turnPort, byte[] localMAC, String serverUUID, String deviceID, NetworkInterfaceModeT netiface);
	private native int connectNt(long handle, String arg_serverUUID);
	private native byte[] requestPairingKeyNt(long handle);
	private native int requestPairingAuthNt(long handle, byte[] arg_params);
	// Channel list
	private native ReturnValue getChannelListNt(long handle);
	private native int setChannelListNt(long handle, ChannelInfo[] arg_channelInfo);
	private native ChannelInfo[] getFixedChannelListNt(long handle);
	private native AirTunerInfo getAirTunerInfoNt(long handle, boolean getCache);
	private native LastAirTunerState getLastAirTunerStateNt(long handle);
	private native int formatDriveNt(long handle);
	private native int doUpdateAirTunerFirmwareNt(long handle, String arg_url);
	// Channel
	private native ChannelInfo getLastChannelNt(long handle);
	private native LogoInfo getLogoNt(long handle, boolean getCache, BroadcastTypeT arg_broadcastType, int arg_serviceId);
	// Reservation
	private native ReservationInfo[] getDmsReservationListNt(long handle);
	private native int setAllowDuplicateRecordScheduleCountNt(long handle, int arg_allowDuplicateRecordScheduleCount);
	private native ReturnValue createDmsReservationNt(long handle, ReservationInfo arg_reservationInfo);
	private native ReservationInfo updateDmsReservationNt(long handle, String arg_objectId, ReservationInfo arg_reservationInfo);
	private native ReservationInfo[] testRegisterDmsReservationNt(long handle, ReservationInfo arg_reservationInfo);
	private native ReservationInfo[] testRegisterDmsReservationMultiNt(long handle, ReservationInfo[] arg_reservationInfo);
	private native int deleteDmsReservationNt(long handle, String arg_objectId);
	// Event (Epg)
	private native ReturnValue getEventListNt(long handle, BroadcastTypeT arg_broadcastType, int arg_serviceId);
	/**
	 * Takes a duration, not an end time; getEpgList converts its end time into a duration before
	 * calling.
	 */
	private native ReturnValue getEventListWithTimeNt(long handle, BroadcastTypeT arg_broadcastType, int arg_serviceId, long arg_fromTime, long arg_durationTime);
	private native ReturnValue getEventListWithCountNt(long handle, BroadcastTypeT arg_broadcastType, int arg_serviceId, long arg_fromTime, int arg_count);
	private native EventInfo getWatchingEventInfoNt(long handle);
	private native ScanProgressInfo getEpgScanProgressInfoNt(long handle);
	private native int startEpgScanNt(long handle, BroadcastTypeT arg_broadcastType);
	private native int stopEpgScanNt(long handle);
	// RecContent
	private native RecContentInfo[] getRecContentListNt(long handle);
	private native RecContentInfo[] getDmsContentListNt(long handle);
	private native ReturnValue getDmsContentListOnlyCopyCountNt(long handle);
	private native RecContentInfo[] getDmsContentListWithDayNt(long handle, String dayString);
	private native RecContentInfo getDmsContentNt(long handle, String arg_objectId, boolean arg_getCopyCount);
	private native int updateDmsContentNt(long handle, String arg_objectId, RecContentInfo arg_content);
	private native int deleteDmsContentNt(long handle, String arg_objectId);
	private native ThumbnailInfo getThumbnailNt(long handle, boolean getCache, String thumbnailUrl);
	private native int getAirTunerAreaInfoNt(long handle, boolean getCache);
	private native int setAreaInfoNt(long handle, int arg_areaCode);
	// Channel scan
	private native int channelScanNt(long handle, BroadcastTypeT arg_broadcastType);
	private native int stopChannelScanNt(long handle);
	private native int channelScanProgressNt(long handle);
	private native ScanProgressInfo getChannelScanProgressInfoNt(long handle);
	// Preview
	private native int intPreviewNt(long handle);
	private native int setVideoOutputPositionNt(long handle, Surface arg_surface, Rect windowRect, Rect sourceRect, Rect targetRect, int arg_fullSeg);
	private native int setFullsegSubtitleOutputPositionNt(long handle, Surface arg_surface, Rect outputRect, CaptionLayoutT captionLayout);
	private native int setFullsegTextSuperOutputPositionNt(long handle, Surface arg_surface, Rect outputRect, CaptionLayoutT captionLayout);
	private native int setOnesegSubtitleOutputPositionNt(long handle, Surface arg_surface, Rect outputRect, CaptionLayoutT captionLayout, int margineBottom, int margineLeft);
	private native int selectChannelNt(long handle, ChannelInfo arg_channel);
	private native int selectContentNt(long handle, String arg_objectId, long arg_resumeOffset, int arg_parameterVideoPid);
	private native int startPreviewNt(long handle);
	private native int stopPreviewNt(long handle);
	private native int finPreviewNt(long handle);
	// Control
	private native int pauseNt(long handle);
	private native int replayNt(long handle);
	private native long getCurrentPositionNt(long handle);
	private native int getAirTunerTimeNt(long handle);
	private native int disconnectNt(long handle);
	private native int destroyNt(long handle);
	private native boolean isAirTunerConnectedNt(long handle);
	// Receiver
	private native int getAnntenaIntensityNt(long handle);
  	private native int setParentalPinNt(long handle, int pin);
	private native int getParentalPinNt(long handle);
	private native int clearParentalPinNt(long handle);
	private native int setParentalAgeNt(long handle, int age);
	private native int getParentalAgeNt(long handle);
	private native int clearParentalAgeNt(long handle);
	private native int unlockParentalNt(long handle, int pin);
	private native int setParentalSettingNt(long handle, boolean trueFalse, String bml);
	private native int setSubtitleSettingNt(long handle, int id);
	private native int setTextSuperSettingNt(long handle, int id);
	private native int doAirTunerResetNt(long handle);
	private native int setAirTunerWiFiNt(long handle, WiFiSettings arg_params);
	private native WiFiSettings getAirTunerWiFiNt(long handle);
	private native int setAirTunerTranscodeSettingsNt(long handle, TranscodeSettings arg_settings);
	private native TranscodeSettings getAirTunerTranscodeSettingsNt(long handle);
	private native BCasInfo getBCasInfoNt(long handle);
	private native SoftCasInfo getSoftCasInfoNt(long handle);
	private native String getAnntenaIntensityStringNt(long handle);
    private native int setDualMonoModeNt(long handle, DualMonoPlayMode_t arg_mode);
	private native int setAudioDelayNt(long handle, int delay);
	private native int setAttenuatorNt(long handle, boolean trueFalse);

	// caption
	private native CaptionNotifyInfo getSubtitleInfoOfOnesegNt(long handle);
	private native CaptionNotifyInfo getSubtitleInfoOfFullsegNt(long handle);
	private native CaptionNotifyInfo getTextSuperInfoOfFullsegNt(long handle);

	// multi audio es
	private native int setPlayEsIndexOnMultiAudioEsNt(long handle, int arg_audioIndex);

	// font
	private native int setFontNt(long handle, FontType arg_fontType, String arg_fontFamilyName);

	// mail / message
	private native EmmMailInfo[] getEmmMailListNt(long handle);
	private native int setEmmMailNt(long handle, String arg_mailAddress, byte arg_boardIndex);
	private native ReceiverMessageInfo[] getReceiverMessageListNt(long handle);
	private native int setReceiverMessageNt(long handle, String arg_message, byte arg_boardIndex);

	// iCommand
	private native iCommandSettings getICommandSettingsNt(long handle);
	private native int setICommandSettingsNt(long handle, iCommandSettings arg_iCommandSettings);
	private native int iCommandTestNt(long handle);
	
	//nativeにUpdate_Contentsなどのnotificationをスキップするよう命令を出す
	private native int pauseNotifyUpdateNt(long handle, int typeId);
	private native int resumeNotifyUpdateNt(long handle, int typeId);

	// 強制キャッシュ更新予約
	private native int doUpdateCacheNt(long handle);

	// アプリとのクライアント登録管理
	// リモートの設定値の取得
	private native ReturnValue  getRemoteSettingNt(long handle);
	// リモートの設定値の設定
	private native int setRemoteSettingNt(long handle, RemoteSettings arg_remoteSettings);
	// クライアント登録
	private native ReturnValue registClientIDNt(long handle);
	// クライアント確認
	private native ReturnValue verifyClientIDNt(long handle);
	// アプリ登録上限確認
	private native ReturnValue getRemoteLimitNt(long handle);
	private native int resetClientIDNt(long handle);
	// Clientの削除
	private native int deleteClientIDNt(long handle);
	// 端末登録台数更新
	private native int updateRemoteLimitNt(long handle);
	// 秘文字列取得
	private native ReturnValue getEncryptClientIDNt(long handle);

	// エリア情報取得
	private native int getAreaInfoNt(long handle);

	// Bookkeeping
	private native int updateContentInfoNewNt(long handle, long[] arg_objectIdList);
	/**
	 * These receive the ID arrays built by the before/after comparisons; each is called only with
	 * a non-empty array.
	 */
	private native int updateReservationNewNt(long handle, long[] arg_objectIdList);
	private native int updateContentInfoEditNt(long handle, long[] arg_objectIdList);
	private native int updateReservationEditNt(long handle, long[] arg_objectIdList);
	private native int updateContentInfoDeleteNt(long handle, long[] arg_objectIdList);
	private native int updateReservationDeleteNt(long handle, long[] arg_objectIdList);
	private native int updateEpgInfoNt(long handle);

    // others
	private native int thumbnailAppSettingChangedNt(long handle);
}
