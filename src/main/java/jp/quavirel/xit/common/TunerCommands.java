/*
 * Static facade that turns each tuner operation into an Android Message and hands it to the
 * TunerServiceManager singleton. Most methods pick a message code, put small numbers in arg1 and
 * arg2, and attach at most a parcel, list or string under a fixed bundle key. They return whether
 * the send went through. Methods that go through sendMessageWithMap (codes 10 to 18 here) never
 * reach the service; they post to the local handler or to the replyTo messenger, which lets the UI
 * side see what was asked. The class holds no state of its own and reads mode flags from
 * DeviceModeConfig, ScheduleManager and CurrentContent.
 */
package jp.quavirel.xit.common;

import android.os.Messenger;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.quavirel.xit.wireless.app.CurrentContent;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.PlaybackMode;
import jp.quavirel.xit.wireless.app.ScheduleManager;

public class TunerCommands {

	// ////// Device Commands ////////////////////////////////////////////

	public static boolean connectDevice(Messenger replyTo, String pairingId) {
		// The pairing id is passed as the key with a null value, so sendMessageWithParcel stores
		// it as a plain string under the bundle key "String".
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1000, 0, 0, null, pairingId, null);
	}

	public static boolean selectDevice(Messenger replyTo, DeviceInfo deviceInfo, int connectNo) {
		// connectNo travels in arg1. If deviceInfo is null, the parcel is dropped and the literal
		// text "DeviceInfo" is stored under "String" instead.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1002, connectNo, 0, null, "DeviceInfo", deviceInfo);
	}

	public static boolean registerDevice(Messenger replyTo, DeviceInfo deviceInfo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1004, 0, 0, null, "DeviceInfo", deviceInfo);
	}

	public static boolean unregisterDevice(Messenger replyTo, DeviceInfo deviceInfo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1005, 0, 0, null, "DeviceInfo",
				deviceInfo);
	}

	public static boolean cancelDownloadFirmware(Messenger replyTo) {
		// No payload: the bundle stays empty and arg1 and arg2 are 0.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1034, 0, 0, null, null, null);
	}

	public static boolean openCloudStreamTunnels(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1035, 0, 0, null, null, null);
	}

	public static boolean sendDeviceAccount(Messenger replyTo, DeviceInfo deviceInfo, int result, XmppAccount account) {
		// The result code rides in arg1. Either parcel is left out when it is null, and the third
		// string slot is unused here.
		return TunerServiceManager.getInstance().sendMessageWithTwoParcels(replyTo, 1031, result, 0, null, "DeviceInfo", deviceInfo, "XmppAccount",
				account, null, null);
	}

	public static boolean sendDeviceAccountWithWait(Messenger replyTo, DeviceInfo deviceInfo, int result, XmppAccount account, int timeout) {
		// Same code 1031 as sendDeviceAccount, plus the timeout as an int under
		// "WaitTimeForPresence". The timeout is added whenever the key is non-null, so 0 is sent
		// as 0, not omitted.
		return TunerServiceManager.getInstance().sendMessageWithParcelsAndInt(replyTo, 1031, result, 0, null, "DeviceInfo", deviceInfo, "XmppAccount",
				account, "WaitTimeForPresence", timeout);
	}

	public static boolean sendDeviceAccountWithPem(Messenger replyTo, DeviceInfo deviceInfo, int result, XmppAccount account, String pem) {
		// Uses code 1003 rather than 1031. The pem path goes in as a string under "PemPath" and is
		// omitted when null.
		return TunerServiceManager.getInstance().sendMessageWithTwoParcels(replyTo, 1003, result, 0,
				null, "DeviceInfo", deviceInfo, "XmppAccount", account, "PemPath", pem);
	}

	// ////// Firmware Update Commands ////////////////////////////////////////////

	public static boolean updateFirmware(Messenger replyTo, int result, FirmwareInfo firmwareInfo) {
		// result goes in arg1 and the firmware parcel under "FirmwareInfo". Code 1010 differs from
		// sendFirmwareInfo's 1011 only in the message code.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1010, result, 0, null, "FirmwareInfo",
				firmwareInfo);
	}

	public static boolean sendFirmwareInfo(Messenger replyTo, int result, FirmwareInfo firmwareInfo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1011, result, 0, null, "FirmwareInfo",
				firmwareInfo);
	}

	public static boolean sendFirmwareUpdate(Messenger replyTo, FirmwareInfo firmwareInfo) {
		// Like updateFirmware but with code 1032 and arg1 fixed at 0.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 1032, 0, 0,
				null, "FirmwareInfo", firmwareInfo);
	}

	// ////// Playback Commands ////////////////////////////////////////////

	public static boolean requestChannelScanProgress(Messenger replyTo) {
		// Both args are -1 here, not the 0 used by most other requests.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2003, -1, -1, null, null, null);
	}

	public static boolean stopPlayback(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2004, 0, 0, null, null, null);
	}

	public static boolean resumeTuner(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2007, 0, 0, null, null, null);
	}

	public static boolean pauseTuner(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2011, 0, 0, null, null, null);
	}

	public static boolean requestAreaInfo(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2008, 0, 0, null, null, null);
	}

	public static boolean setChannelName(Messenger replyTo, String titleName) {
		// Goes to the local handler, or to replyTo when given, and not to the service. The title
		// travels as msg.obj rather than in the bundle.
		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 14, 0, 0, titleName, null);
	}

	public static boolean setDisplayMode(Messenger replyTo, int displayMode) {
		// Local message: displayMode is carried in arg1.
		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 13, displayMode, 0, null, null);
	}

	public static boolean requestLogo(Messenger replyTo, int broadcastType, int serviceId) {
		// The broadcast type goes in arg1 and the service id in arg2.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2012, broadcastType, serviceId, null, null, null);
	}

	public static boolean setPlaybackMode(Messenger replyTo, int zero, int value) {
		// Both ints pass through unchanged as arg1 and arg2.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2002, zero, value, null, null, null);
	}

	public static boolean setTimerOption(Messenger replyTo, int timerMode, int onTimer, String offTimer) {
		// Local message: timerMode in arg1, onTimer in arg2, and the off-timer string as msg.obj.
		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 15, timerMode, onTimer, offTimer, null);
	}

	public static boolean setLanguage(Messenger replyTo, String language) {
		// Local message with the language string as msg.obj.
		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 16, 0, 0, language, null);
	}

	public static boolean tuneChannel(Messenger replyTo, ChannelData channel, boolean viewable) {
		// Tunes from a ChannelData; its id takes precedence inside tuneChannelWithId.
		return tuneChannelWithId(replyTo, channel, null, viewable);
	}

	public static boolean tuneChannelById(Messenger replyTo, String channelId, boolean viewable) {
		// Tunes by id alone, so the current channel in ChannelBroadcastListManager is left
		// unchanged.
		return tuneChannelWithId(replyTo, null, channelId, viewable);
	}

	/**
	 * Runs the mode and recording checks, then posts a local code 10 notice followed by the tune
	 * request (code 2005) to the service. Returns false when refused, or when the service send
	 * fails.
	 */
	public static boolean tuneChannelWithId(Messenger replyTo, ChannelData channel, String channelId, boolean viewable) {
		// When the channel index is 2, the call is refused before anything is sent, and no local
		// notice is posted either.
		if (DeviceModeConfig.getChannelIndex() == 2) {
			return false;
		}

		String id = channelId;
		// When both are given, the ChannelData id overrides channelId.
		if (channel != null) {
			id = channel.getChannelId();
		}

		// While recording, switching to a channel other than the recording one is refused
		if (!DeviceModeConfig.isMode6To12()) {
			// The check applies only when the tune is meant to be viewable; a non-viewable tune is
			// always allowed through.
			if (ScheduleManager.isRecordingState() && viewable) {
				boolean isError = false;
				if (DeviceModeConfig.isTunerMode()) {
					String recordingChannelId = ScheduleManager.getActiveLabel();
					// A missing id or missing recording label counts as no conflict. Example: id
					// "A" against label "B" gives compareTo != 0 and refuses; "A" against "A"
					// passes.
					if (id != null && recordingChannelId != null
							&& id.compareTo(recordingChannelId) != 0) {
						isError = true;
					}
				}

				if (isError) {
					// The refusal notice uses arg2 = -1, against 0 on the success path below, so
					// the listener can tell the two apart. arg1 is always 1 here because viewable
					// must be true to reach this point.
					TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 10, (viewable) ? 1 : 0, -1, null, null);
					return false;
				}
			}
		}

		if (channel != null) {
			// The current channel is recorded only after the checks pass, so a refused tune leaves
			// it unchanged.
			ChannelBroadcastListManager.getInstance().setCurrentChannel(channel);
		}

		Map<String, String> newTunerList = new HashMap<String, String>();
		// id may still be null here if both channel and channelId were null.
		newTunerList.put("ChannelId", id);

		// The result of this local notice is ignored; the method's result comes only from the
		// service send below.
		TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 10, (viewable) ? 1 : 0, 0, null, newTunerList);
		// id is passed as the key with no parcel, so it arrives as a string under "String". A null
		// id sends the request with no string at all.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 2005, 0, 0, null, id, null);
	}

	public static boolean requestNoticeTuner(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 6000, 0, 0, null, null, null);
	}

	public static boolean requestContentList(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 9016, 0, 0, null, null, null);
	}

	public static boolean searchKeyword(Messenger replyTo, String keyword) {
		Map<String, String> map = new HashMap<String, String>();
		// Local message code 12 with the keyword in the bundle under "Keyword", not in msg.obj.
		map.put("Keyword", keyword);

		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 12, 0, 0, null, map);
	}

	public static boolean requestCurrentProgramInfo(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 5000, 0, 0, null, null, null);
	}

	public static boolean requestReservations(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 8011, 0, 0, null, null, null);
	}

	public static boolean updateReservations(Messenger replyTo, ArrayList<ReservationInfo> params) {
		// The list is stored under "ReservationInfoList". If params is null, that key text is
		// stored under "String" instead.
		return TunerServiceManager.getInstance().sendMessageWithParcelList(replyTo, 8010, 0, 0, null,
				"ReservationInfoList", params);
	}

	public static boolean changeReservation(Messenger replyTo, ReservationInfo params) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 8009, 0, 0, null, "ReservationInfo",
				params);
	}

	public static boolean deleteReservation(Messenger replyTo, String reservationId) {
		// The reservation id goes under "ReservationId". The int slot is given a null key and 0.
		return TunerServiceManager.getInstance().sendMessageWithIntAndString(replyTo, 8000, 0, 0, null, null, 0,
				"ReservationId", reservationId);
	}

	public static boolean updateReservation(Messenger replyTo, ReservationInfo params) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 8001, 0, 0, null, "ReservationInfo",
				params);
	}

	public static boolean addReservations(Messenger replyTo, ArrayList<ReservationInfo> params) {
		return TunerServiceManager.getInstance().sendMessageWithParcelList(replyTo, 8012, 0, 0, null,
				"ReservationInfoList", params);
	}

	public static boolean addReservation(Messenger replyTo, ReservationInfo params) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 8003, 0, 0, null, "ReservationInfo",
				params);
	}

	public static boolean deleteContentItem(Messenger replyTo, String objectId) {
		// Same shape as playRecordContent and sendContentObjectId; only the code (9006) differs.
		return TunerServiceManager.getInstance().sendMessageWithIntAndString(replyTo, 9006, 0, 0, null, null, 0,
				"ObjectId", objectId);
	}

	public static boolean sendContentObjectId(Messenger replyTo, String objectId) {
		return TunerServiceManager.getInstance().sendMessageWithIntAndString(replyTo, 9010, 0, 0, null, null, 0,
				"ObjectId", objectId);
	}

	public static boolean deleteContentList(Messenger replyTo, ArrayList<String> list) {
		// list must be non-null: it is copied into a String array under "ObjectIdList" before
		// sending.
		return TunerServiceManager.getInstance().sendMessageWithStringArray(replyTo, 9015, 0, 0, null, "ObjectIdList",
				list);
	}

	// ////// Record Commands ////////////////////////////////////////////

	public static boolean startRecordingFor(Messenger replyTo, int seconds, String channelId) {
		// The duration in seconds rides in arg1, and the channel id is stored as a string under
		// "String".
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 3013, seconds, 0, null, channelId, null);
	}

	public static boolean cancelRecording(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 3004, -1, -1, null, null, null);
	}

	public static boolean requestRecordContents(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 9014, 0, 0, null, null, null);
	}

	public static boolean addRecordContents(Messenger replyTo, ArrayList<RecordContentInfo> list) {
		// A null list leaves the literal key text under "String" instead of the list.
		return TunerServiceManager.getInstance().sendMessageWithParcelList(replyTo, 9013, 0, 0, null, "RecordContentList",
				list);
	}

	public static boolean playRecordContent(Messenger replyTo, String objectId) {
		return TunerServiceManager.getInstance().sendMessageWithIntAndString(replyTo, 9012, 0, 0, null, null, 0,
				"ObjectId", objectId);
	}

	// ////// Control Commands ////////////////////////////////////////////

	public static boolean rewindContent(Messenger replyTo) {
		// The current content source picks the code: 13009 for the alternate source, otherwise
		// 10003.
		if (CurrentContent.isAlternateSource()) {
			return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 13009, -1, -1, null, null, null);
		}
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 10003, -1, -1, null, null, null);
	}

	public static boolean skipContent(Messenger replyTo) {
		// Same source switch as rewindContent: 13008 or 10002.
		if (CurrentContent.isAlternateSource()) {
			return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 13008, -1, -1, null, null, null);
		}
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 10002, -1, -1, null, null, null);
	}

	public static boolean requestContentStatus(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 10006, -1, -1, null, null, null);
	}

	public static boolean pauseContent(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 10004, -1, -1, null, null, null);
	}

	public static boolean resumeContent(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 13007, -1, -1, null, null, null);
	}

	public static boolean stopContent(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 10009, -1, -1, null, null, null);
	}

	public static boolean playContent(Messenger replyTo, int contentIndex, String url, int serviceId, int startTime, boolean smoothRewind) {
		// First posts local code 11 with the smooth-rewind flag in arg1 and the startTime as
		// passed in arg2. The service request below gets the converted time instead.
		TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 11, ((smoothRewind) ? 1 : 0), startTime, null, null);

		PlaybackMode.setFlag(false);
		// The offset is converted to absolute time and narrowed to int so it fits in arg2.
		int time = (int) CurrentContent.toAbsoluteTime(startTime);
		// The alternate source gets code 13006 with only the url under "ContentPath", so serviceId
		// is not sent on this path.
		if (CurrentContent.isAlternateSource()) {
			return TunerServiceManager.getInstance().sendMessageWithString(replyTo, 13006, contentIndex, time, null,
					"ContentPath", url);
		}

		// Otherwise code 10005 carries serviceId as an int under "serviceId" and the url under
		// "url", with contentIndex in arg1 and the absolute time in arg2.
		return TunerServiceManager.getInstance().sendMessageWithIntAndString(replyTo, 10005, contentIndex, time, null, "serviceId", serviceId,
				"url", url);
	}

	// ////// System Commands ////////////////////////////////////////////

	public static boolean requestNotice(Messenger replyTo) {
		// Local message code 18 with no payload.
		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 18, 0, 0, null, null);
	}

	public static boolean setAudioMode(Messenger replyTo, int audioMode) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 7014, audioMode, 0, null, null, null);
	}

	public static boolean setVideoOutput(Messenger replyTo, Parcelable videoInfo) {
		// arg1 is fixed at 1. The video info parcel goes under "VideoOutputInfo".
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 7002, 1, 0, null, "VideoOutputInfo",
				videoInfo);
	}

	public static boolean setRegion(Messenger replyTo, int type) {
		// Local message: the region type is carried in arg1.
		return TunerServiceManager.getInstance().sendMessageWithMap(replyTo, 17, type, 0, null, null);
	}

	public static boolean stopEpgScan(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 5013, 0, 0, null, null, null);
	}

	public static boolean requestEpgScanProgress(Messenger replyTo) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 5011, 0, 0, null, null, null);
	}

	public static boolean startEpgScan(Messenger replyTo, int broadcastType) {
		// The broadcast type selects what to scan, via arg1.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 5012, broadcastType, 0, null, null, null);
	}

	public static boolean setCaptionInfo(Messenger replyTo, Parcelable info) {
		// Shares the "CaptionInfo" key with setCaptionStyle; only the code (7005 versus 7009)
		// tells them apart.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 7005, 0, 0, null, "CaptionInfo", info);
	}

	public static boolean setCaptionMode(Messenger replyTo, int mode) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 7006, mode, 0, null, null, null);
	}

	public static boolean setCaptionEnabled(Messenger replyTo, int caption_enabled) {
		// The enabled flag is passed as an int in arg1.
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 7008, caption_enabled, 0, null, null,
				null);
	}

	public static boolean setCaptionStyle(Messenger replyTo, Parcelable info) {
		return TunerServiceManager.getInstance().sendMessageWithParcel(replyTo, 7009, 0, 0, null, "CaptionInfo", info);
	}

	public static boolean isSupported(Messenger replyTo, int what, int arg1) {
		// Sends nothing, ignores its arguments and reports true for every input.
		return true;
	}

	public static boolean isAvailable(Messenger replyTo) {
		// Sends nothing and always reports true.
		return true;
	}
}
