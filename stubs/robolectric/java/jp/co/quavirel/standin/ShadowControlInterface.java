// Stand-in for the native side of ControlInterface (libraries stationtv_at_px_pxproxy_*,
// ReceiverBridgeWebSocket, stationtv_at_px_stream/control): the natives the service's jobs call,
// working on the one tuner held by TunerBox.
// Not shadowed, as no job reaches them (their ControlInterface method has no caller, or calls
// another native): clearParentalAgeNt (the app clears the age by setting -1), unlockParentalNt
// (the viewing screen unlocks with setParentalSettingNt), getAnntenaIntensityStringNt,
// getEncryptClientIDNt, getEventListWithCountNt, getEventListWithTimeNt, getFixedChannelListNt,
// setChannelListNt, setDayUpdateIdListNt, startPreviewNt, updateRemoteLimitNt,
// setOnesegSubtitleOutputPositionNt, getSubtitleInfoOfOnesegNt, getSubtitleInfoOfFullsegNt,
// getTextSuperInfoOfFullsegNt, getAirTunerTimeNt (TunerCommands.stopContent, its only sender, has
// no caller), getLoggingLevelNt and setLoggingLevelNt (their messages 11008/11009 come only from
// LogginglevelDialog, which nothing opens), getRecContentListNt and getAreaInfoNt
// (getRecContentList and getAreaInfo call getDmsContentListNt and getAirTunerAreaInfoNt).
package jp.co.quavirel.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.quavirel.AirTunerService.AirTunerInfo;
import jp.co.quavirel.AirTunerService.BCasInfo;
import jp.co.quavirel.AirTunerService.Message.NexTvForumInfo;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.co.quavirel.AirTunerService.Message.TranscodeSettings;
import jp.co.quavirel.AirTunerService.Message.WiFiSettings;
import jp.co.quavirel.AirTunerService.Message.iCommandSettings;
import jp.co.quavirel.AirTunerService.BroadcastTypeT;
import jp.co.quavirel.AirTunerService.AutoMessageInfo;
import jp.co.quavirel.AirTunerService.ChannelInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.EmmMailInfo;
import jp.co.quavirel.AirTunerService.EventInfo;
import jp.co.quavirel.AirTunerService.FontType;
import jp.co.quavirel.AirTunerService.LogoInfo;
import jp.co.quavirel.AirTunerService.LastAirTunerState;
import jp.co.quavirel.AirTunerService.NetworkInterfaceModeT;
import jp.co.quavirel.AirTunerService.RecContentInfo;
import jp.co.quavirel.AirTunerService.ReceiverMessageInfo;
import jp.co.quavirel.AirTunerService.ReservationInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.SoftCasInfo;
import jp.co.quavirel.AirTunerService.ThumbnailInfo;
import jp.co.quavirel.AirTunerService.TsRmpMakerIdInfo;
import jp.co.quavirel.AirTunerService.ScanProgressInfo;

/**
 * Robolectric shadow of ControlInterface whose natives all work on the one shared TunerBox,
 * whatever handle they are given. Lists and settings are read from and written to that box
 * (settings as strings in its props through store and intSetting), each change is logged with
 * record, and tuner events go back to the real ControlInterface through fireTo, some deferred on
 * the box's eventThread. Each instance keeps its own pairing flag, client id, scan progress and
 * Player. The calls need an order: initNt registers the client, connectNt must come before pairing
 * and tuner info, requestPairingAuthNt before getXmppAccountNt, and setClientIDNt before any
 * remote-client registration.
 */
@Implements(ControlInterface.class)
public class ShadowControlInterface {
    private static long nextHandle = 1;

    @RealObject
    private ControlInterface real;
    private boolean paired;
    private String clientId;
    private volatile BroadcastTypeT scanning;
    private volatile BroadcastTypeT scanned;
    private volatile boolean scanEnding;

    private static TunerBox box() {
        return TunerBox.get();
    }

    // ---- instance and connection

    @Implementation
    protected long initNt(ControlInterface.TunerTypeT tunerType, ControlInterface.SegmentTypeT segmentType) {
        box().addClient(real);
        synchronized (ShadowControlInterface.class) {
            return nextHandle++;
        }
    }

    @Implementation
    protected int setClientIDNt(long handle, String clientId) {
        this.clientId = clientId;
        box().record("setClientID " + clientId);
        return 0;
    }

    @Implementation
    protected int setCommunicationInfoNt(long handle, byte[] localIP, int portLocal, int xmppPort, int xmppProxyPort,
            int xmppSvcPort, int stunPort, int turnPort, byte[] localMAC, String serverUUID, String deviceID,
            NetworkInterfaceModeT netiface) {
        box().record("setCommunicationInfo " + serverUUID + " " + netiface);
        return 0;
    }

    /** Connects to the tuner; the tuner then sends its lists and EPG (initial sync). connect.accept=false: it does not answer. */
    @Implementation
    protected int connectNt(long handle, String address) {
        TunerBox box = box();
        if ("false".equals(box.prop("connect.accept"))) {
            box.record("connect refused " + address);
            return -1;
        }
        synchronized (box) {
            box.connected = true;
        }
        box.record("connect " + address);
        box.initialSync();
        return 0;
    }

    @Implementation
    protected boolean isAirTunerConnectedNt(long handle) {
        return box().connected;
    }

    @Implementation
    protected int disconnectNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            box.connected = false;
        }
        paired = false;
        return 0;
    }

    @Implementation
    protected int destroyNt(long handle) {
        box().removeClient(real);
        return 0;
    }

    /** The tuner hands out its pairing key unless pairing is refused (pairing.accept=false). */
    @Implementation
    protected byte[] requestPairingKeyNt(long handle) {
        TunerBox box = box();
        if (!box.connected || !Boolean.parseBoolean(box.prop("pairing.accept"))) {
            return null;
        }
        return TunerBox.hex(box.prop("pairing.key"));
    }

    @Implementation
    protected int requestPairingAuthNt(long handle, byte[] key) {
        TunerBox box = box();
        paired = box.connected && Boolean.parseBoolean(box.prop("pairing.accept"))
                && Arrays.equals(key, TunerBox.hex(box.prop("pairing.key")));
        box.record("pairingAuth " + paired);
        return paired ? 0 : -1;
    }

    @Implementation
    protected ReturnValue getXmppAccountNt(long handle) {
        if (!paired) {
            ReturnValue ret = new ReturnValue();
            ret.setError(-1);
            return ret;
        }
        return box().xmppAccount();
    }

    @Implementation
    protected AirTunerInfo getAirTunerInfoNt(long handle, boolean getCache) {
        return box().connected ? box().airTunerInfo() : null;
    }

    @Implementation
    protected LastAirTunerState getLastAirTunerStateNt(long handle) {
        TunerBox box = box();
        LastAirTunerState state = new LastAirTunerState();
        synchronized (box) {
            state.setChannelInfo(box.currentChannel != null ? box.currentChannel : box.channels.get(0));
        }
        state.setRecodingState(LastAirTunerState.RecodingStateT.RS_READY);
        state.setStorageState("USEABLE".equals(box.prop("storage.state")) ? LastAirTunerState.StorageStateT.SS_READY
                : LastAirTunerState.StorageStateT.SS_UNCONNECTED);
        return state;
    }

    // ---- channels

    @Implementation
    protected ReturnValue getChannelListNt(long handle) {
        return box().channelList();
    }

    @Implementation
    protected ChannelInfo getLastChannelNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return box.currentChannel != null ? box.currentChannel : box.channels.get(0);
        }
    }

    @Implementation
    protected int selectChannelNt(long handle, ChannelInfo channel) {
        TunerBox box = box();
        ChannelInfo c = (channel == null) ? null : box.channel(channel.getBroadcastType(), channel.getServiceId());
        if (c == null) {
            return -1;
        }
        ChannelInfo before;
        synchronized (box) {
            before = box.currentChannel;
            box.currentChannel = c;
        }
        box.record("selectChannel " + c.getId());
        // the auto-display message changes when the service left or the one now received has one
        if (box.autoMessages.containsKey(c.getId()) || before != null && box.autoMessages.containsKey(before.getId())) {
            box.fireTo(real, "doNotifyAutoMessageCallBack", ClassParameter.from(boolean.class, true));
        }
        // the tuner announces the present program of the service it now receives
        box.fireTo(real, "doNotifyProgramUpdateCallBack", ClassParameter.from(short.class, (short) c.getServiceId()));
        // and its tuner information (now in use) changed
        box.fireTo(real, "doNotifyTunerInfoCallBack");
        return 0;
    }

    @Implementation
    protected int getAirTunerAreaInfoNt(long handle, boolean getCache) {
        return box().area;
    }

    @Implementation
    protected int setAreaInfoNt(long handle, int areaCode) {
        TunerBox box = box();
        synchronized (box) {
            box.area = areaCode;
        }
        return 0;
    }

    /** Scans one wave (a wave without services finds none); when done the caller's scan callback gets the wave. */
    @Implementation
    protected int channelScanNt(long handle, BroadcastTypeT broadcastType) {
        scanning = broadcastType;
        scanned = null;
        scanEnding = false;
        box().record("channelScan " + broadcastType);
        return 0;
    }

    @Implementation
    protected int stopChannelScanNt(long handle) {
        scanning = null;
        return 0;
    }

    /**
     * Progress in percent. The scan (instant here) ends once the app first asks for its progress,
     * so always after the start has returned, as a real scan ends seconds later: the done callback,
     * then the result.
     */
    @Implementation
    protected synchronized int channelScanProgressNt(long handle) {
        if (scanning != null && !scanEnding) {
            scanEnding = true;
            box().fireTo(real, "channelScanCallBackFromNt", ClassParameter.from(BroadcastTypeT.class, scanning));
            box().eventThread.execute(() -> {
                scanned = scanning;
                scanning = null;
            });
        }
        return (scanned != null) ? 100 : 0;
    }

    @Implementation
    protected ScanProgressInfo getChannelScanProgressInfoNt(long handle) {
        return progress(scanning, scanned);
    }

    private ScanProgressInfo progress(BroadcastTypeT running, BroadcastTypeT done) {
        ScanProgressInfo info = new ScanProgressInfo();
        BroadcastTypeT bt = (running != null) ? running : done;
        int total = (bt == null) ? 0 : box().serviceIds(bt).length;
        info.setProgressState(running != null ? ScanProgressInfo.ProgressStateT.IN_PROGRESS
                : done != null ? ScanProgressInfo.ProgressStateT.COMPLETED : ScanProgressInfo.ProgressStateT.UNKNOWN);
        info.setProgressCurrent(running != null ? 0 : total);
        info.setProgressTotal(total);
        return info;
    }

    // ---- EPG

    @Implementation
    protected ReturnValue getEventListNt(long handle, BroadcastTypeT broadcastType, int serviceId) {
        return box().eventList(broadcastType, serviceId);
    }

    @Implementation
    protected EventInfo getWatchingEventInfoNt(long handle) {
        return box().watchingEvent();
    }

    private volatile BroadcastTypeT epgScanned;

    /** EPG scan of one wave: the EPG update of every service of it, then the scan callback. */
    @Implementation
    protected int startEpgScanNt(long handle, BroadcastTypeT broadcastType) {
        box().record("epgScan " + broadcastType);
        epgScanned = null;
        box().epgChanged(broadcastType, true);
        box().eventThread.execute(() -> epgScanned = broadcastType);
        box().fireTo(real, "epgScanCallBackFromNt", ClassParameter.from(BroadcastTypeT.class, broadcastType));
        return 0;
    }

    @Implementation
    protected ScanProgressInfo getEpgScanProgressInfoNt(long handle) {
        return progress(null, epgScanned);
    }

    /** The scan ends at once here; a stop only reaches the tuner. */
    @Implementation
    protected int stopEpgScanNt(long handle) {
        box().record("stopEpgScan");
        return 0;
    }

    /** The channel settings changed: the tuner refreshes the programme information it serves. */
    @Implementation
    protected int updateEpgInfoNt(long handle) {
        box().record("updateEpgInfo");
        return 0;
    }

    @Implementation
    protected int thumbnailAppSettingChangedNt(long handle) {
        box().record("thumbnailSettingChanged");
        return 0;
    }

    // ---- reservations

    @Implementation
    protected ReservationInfo[] getDmsReservationListNt(long handle) {
        return box().reservationList();
    }

    @Implementation
    protected ReturnValue createDmsReservationNt(long handle, ReservationInfo info) {
        TunerBox box = box();
        ReturnValue ret = new ReturnValue();
        ReservationInfo created;
        synchronized (box) {
            created = box.addReservation(info, box.nextReservation);
            if (created != null) {
                box.nextReservation++;
            }
        }
        if (created == null) {
            ret.setError(-1);
            return ret;
        }
        box.record("createReservation " + created.getId());
        TunerBox.set(ret, "object_", created);
        box.reservationsChanged();
        return ret;
    }

    @Implementation
    protected ReservationInfo updateDmsReservationNt(long handle, String objectId, ReservationInfo info) {
        TunerBox box = box();
        ReservationInfo updated;
        synchronized (box) {
            if (!box.reservations.containsKey(objectId)) {
                return null;
            }
            box.reservations.remove(objectId);
            updated = box.addReservation(info, Integer.decode(objectId));
        }
        box.record("updateReservation " + objectId);
        box.reservationsChanged();
        return updated;
    }

    @Implementation
    protected ReservationInfo[] testRegisterDmsReservationNt(long handle, ReservationInfo info) {
        return box().trial(info);
    }

    @Implementation
    protected ReservationInfo[] testRegisterDmsReservationMultiNt(long handle, ReservationInfo[] infos) {
        List<ReservationInfo> list = new ArrayList<ReservationInfo>();
        for (ReservationInfo info : infos) {
            list.addAll(Arrays.asList(box().trial(info)));
        }
        return list.toArray(new ReservationInfo[0]);
    }

    @Implementation
    protected int deleteDmsReservationNt(long handle, String objectId) {
        TunerBox box = box();
        synchronized (box) {
            if (box.reservations.remove(objectId) == null) {
                return -1;
            }
        }
        box.record("deleteReservation " + objectId);
        box.reservationsChanged();
        return 0;
    }

    /** Holds the list notifications until resumeNotifyUpdate. */
    @Implementation
    protected int pauseNotifyUpdateNt(long handle, int typeId) {
        TunerBox box = box();
        synchronized (box) {
            box.paused = true;
        }
        return 0;
    }

    @Implementation
    protected int resumeNotifyUpdateNt(long handle, int typeId) {
        TunerBox box = box();
        boolean reservations;
        boolean contents;
        synchronized (box) {
            box.paused = false;
            reservations = box.reservationsPending;
            contents = box.contentsPending;
            box.reservationsPending = false;
            box.contentsPending = false;
        }
        if (reservations) {
            box.reservationsChanged();
        }
        if (contents) {
            box.contentsChanged();
        }
        return 0;
    }

    // ---- recordings

    @Implementation
    protected RecContentInfo[] getDmsContentListNt(long handle) {
        return box().recordingList(null);
    }

    @Implementation
    protected RecContentInfo[] getDmsContentListWithDayNt(long handle, String day) {
        return box().recordingList(day);
    }

    /** The recordings with their copy counts (copies left to the phone). */
    @Implementation
    protected ReturnValue getDmsContentListOnlyCopyCountNt(long handle) {
        ReturnValue ret = new ReturnValue();
        ret.setObjectArray(box().recordingList(null));
        return ret;
    }

    @Implementation
    protected RecContentInfo getDmsContentNt(long handle, String objectId, boolean getCopyCount) {
        TunerBox box = box();
        synchronized (box) {
            return box.recordings.get(objectId);
        }
    }

    /** Changes protection, label, resume point and viewing state of a recording. */
    @Implementation
    protected int updateDmsContentNt(long handle, String objectId, RecContentInfo content) {
        TunerBox box = box();
        synchronized (box) {
            RecContentInfo r = box.recordings.get(objectId);
            if (r == null || content == null) {
                return -1;
            }
            r.setProtection(content.getProtection());
            r.setLabel(content.getLabel());
            r.setResumeOffset(content.getResumeOffset());
            r.setViewingState(content.getViewingState());
        }
        box.record("updateContent " + objectId + " protection=" + content.getProtection());
        box.contentsChanged();
        return 0;
    }

    /** Deletes a recording; a protected one is refused (-1). */
    @Implementation
    protected int deleteDmsContentNt(long handle, String objectId) {
        TunerBox box = box();
        synchronized (box) {
            RecContentInfo r = box.recordings.get(objectId);
            if (r == null || r.getProtection() != 0) {
                return -1;
            }
            box.recordings.remove(objectId);
        }
        box.record("deleteContent " + objectId);
        box.contentsChanged();
        return 0;
    }

    // ---- playback of recordings

    private final Player player = new Player();

    /** Plays a recording, named by its object id or content URL, from the offset (ms). */
    @Implementation
    protected int selectContentNt(long handle, String objectId, long resumeOffset, int videoPid) {
        TunerBox box = box();
        synchronized (box) {
            for (RecContentInfo r : box.recordings.values()) {
                if (r.getId().equals(objectId) || r.getContentUri().equals(objectId)) {
                    player.select(r.getId(), resumeOffset);
                    box.record("selectContent " + r.getId() + " " + resumeOffset);
                    // the renderer reports its first frame, as the stream player does
                    jp.co.quavirel.AirTunerService.NotifyStreamStatus shown = new jp.co.quavirel.AirTunerService.NotifyStreamStatus();
                    shown.setInfoType(jp.co.quavirel.AirTunerService.NotifyStreamStatus.InfoType_T.FIRST_FRAME_DISPLAYED);
                    box.fireTo(real, "doNotifyStreamStatusCallBack",
                            ClassParameter.from(jp.co.quavirel.AirTunerService.NotifyStreamStatus.class, shown));
                    return 0;
                }
            }
        }
        return -1;
    }

    @Implementation
    protected int pauseNt(long handle) {
        box().record("pause");
        return player.pause();
    }

    @Implementation
    protected int replayNt(long handle) {
        box().record("replay");
        return player.resume();
    }

    @Implementation
    protected long getCurrentPositionNt(long handle) {
        return player.position();
    }

    @Implementation
    protected int stopPreviewNt(long handle) {
        return player.stop();
    }

    // ---- preview and output settings (the picture, captions and sound the tuner streams)

    @Implementation
    protected int intPreviewNt(long handle) {
        return store("preview", true);
    }

    @Implementation
    protected int finPreviewNt(long handle) {
        return store("preview", false);
    }

    @Implementation
    protected int setVideoOutputPositionNt(long handle, android.view.Surface surface, android.graphics.Rect windowRect,
            android.graphics.Rect sourceRect, android.graphics.Rect targetRect, int fullSeg) {
        return store("video.output", windowRect);
    }

    @Implementation
    protected int setFontNt(long handle, FontType fontType, String fontFamilyName) {
        return store("caption.font", fontType);
    }

    @Implementation
    protected int setFullsegSubtitleOutputPositionNt(long handle, android.view.Surface surface,
            android.graphics.Rect outputRect, jp.co.quavirel.AirTunerService.CaptionLayoutT layout) {
        return store("subtitle.layout", layout);
    }

    @Implementation
    protected int setFullsegTextSuperOutputPositionNt(long handle, android.view.Surface surface,
            android.graphics.Rect outputRect, jp.co.quavirel.AirTunerService.CaptionLayoutT layout) {
        return store("textsuper.layout", layout);
    }

    @Implementation
    protected int setSubtitleSettingNt(long handle, int id) {
        return store("subtitle", id);
    }

    @Implementation
    protected int setTextSuperSettingNt(long handle, int id) {
        return store("textsuper", id);
    }

    @Implementation
    protected int setDualMonoModeNt(long handle, ControlInterface.DualMonoPlayMode_t mode) {
        return store("dualmono", mode);
    }

    @Implementation
    protected int setAudioDelayNt(long handle, int delay) {
        return store("audio.delay", delay);
    }

    /** This tuner's broadcasts carry no logos, its recordings no thumbnails. */
    @Implementation
    protected LogoInfo getLogoNt(long handle, boolean getCache, BroadcastTypeT broadcastType, int serviceId) {
        return null;
    }

    @Implementation
    protected ThumbnailInfo getThumbnailNt(long handle, boolean getCache, String thumbnailUrl) {
        return null;
    }

    // ---- change lists the app reports for the tuner's WebSocket clients

    @Implementation
    protected int updateContentInfoNewNt(long handle, long[] ids) {
        box().record("contentInfoNew " + Arrays.toString(ids));
        return 0;
    }

    @Implementation
    protected int updateContentInfoEditNt(long handle, long[] ids) {
        box().record("contentInfoEdit " + Arrays.toString(ids));
        return 0;
    }

    @Implementation
    protected int updateContentInfoDeleteNt(long handle, long[] ids) {
        box().record("contentInfoDelete " + Arrays.toString(ids));
        return 0;
    }

    @Implementation
    protected int updateReservationNewNt(long handle, long[] ids) {
        box().record("reservationNew " + Arrays.toString(ids));
        return 0;
    }

    @Implementation
    protected int updateReservationEditNt(long handle, long[] ids) {
        box().record("reservationEdit " + Arrays.toString(ids));
        return 0;
    }

    @Implementation
    protected int updateReservationDeleteNt(long handle, long[] ids) {
        box().record("reservationDelete " + Arrays.toString(ids));
        return 0;
    }

    // ---- parental lock

    /**
     * Unlocks the parental lock of the programme on air with the tuner's PIN (parental.pin, or the
     * one the app set): the tuner then grants viewing (parental control permission). A wrong PIN,
     * or any with no PIN set, is refused (-1); enable=false cancels (0).
     */
    @Implementation
    protected int setParentalSettingNt(long handle, boolean enable, String pin) {
        TunerBox box = box();
        if (!enable) {
            return 0;
        }
        int tunerPin = intSetting("parental.pin");
        boolean ok = tunerPin >= 0 && pin != null && pin.matches("[0-9]+") && Integer.parseInt(pin) == tunerPin;
        box.record("parentalSetting " + (ok ? "ok" : "refused"));
        if (!ok) {
            return -1;
        }
        box.fireTo(real, "notifyParentalControlPermission");
        return 0;
    }

    @Implementation
    protected int setParentalPinNt(long handle, int pin) {
        return store("parental.pin", pin);
    }

    @Implementation
    protected int getParentalPinNt(long handle) {
        return intSetting("parental.pin");
    }

    @Implementation
    protected int clearParentalPinNt(long handle) {
        return store("parental.pin", -1);
    }

    @Implementation
    protected int setParentalAgeNt(long handle, int age) {
        return store("parental.age", age);
    }

    @Implementation
    protected int getParentalAgeNt(long handle) {
        return intSetting("parental.age");
    }

    /** Stores a setting of the tuner (under its data file key) and records it, e.g. "set parental.pin 5678". */
    private static int store(String key, Object value) {
        box().props.setProperty(key, String.valueOf(value));
        box().record("set " + key + " " + value);
        return 0;
    }

    /** A number setting, -1 when none is set (e.g. no PIN). */
    private static int intSetting(String key) {
        return Integer.parseInt(box().props.getProperty(key, "-1"));
    }

    // ---- tuner settings

    @Implementation
    protected WiFiSettings getAirTunerWiFiNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return TunerBox.copy(box.wifi, WiFiSettings.CREATOR);
        }
    }

    @Implementation
    protected int setAirTunerWiFiNt(long handle, WiFiSettings settings) {
        if (settings == null) {
            return -1;
        }
        TunerBox box = box();
        synchronized (box) {
            box.wifi = TunerBox.copy(settings, WiFiSettings.CREATOR);
        }
        box.record("setWiFi " + settings.getMode());
        return 0;
    }

    @Implementation
    protected ReturnValue getRemoteSettingNt(long handle) {
        TunerBox box = box();
        ReturnValue ret = new ReturnValue();
        synchronized (box) {
            TunerBox.set(ret, "object_", TunerBox.copy(box.remote, RemoteSettings.CREATOR));
        }
        return ret;
    }

    @Implementation
    protected int setRemoteSettingNt(long handle, RemoteSettings settings) {
        if (settings == null) {
            return -1;
        }
        TunerBox box = box();
        synchronized (box) {
            box.remote = TunerBox.copy(settings, RemoteSettings.CREATOR);
        }
        box.record("setRemoteSetting typeMask=" + settings.getTypeMask());
        return 0;
    }

    /** The B-CAS card in the tuner; null for a tuner without a card slot (no bcas.number). */
    @Implementation
    protected BCasInfo getBCasInfoNt(long handle) {
        TunerBox box = box();
        if (box.prop("bcas.number") == null) {
            return null;
        }
        BCasInfo info = new BCasInfo();
        info.setMakerType(box.prop("bcas.maker"));
        info.setVersion(Byte.parseByte(box.prop("bcas.version")));
        info.setIdString(box.prop("bcas.number"));
        return info;
    }

    /**
     * Soft CAS of a tuner without a card: softcas.maker, and softcas.ts.<n>=tsId,makerId,name per
     * transport stream; null when the tuner has no soft CAS.
     */
    @Implementation
    protected SoftCasInfo getSoftCasInfoNt(long handle) {
        TunerBox box = box();
        if (box.prop("softcas.maker") == null) {
            return null;
        }
        SoftCasInfo info = new SoftCasInfo();
        info.setOriginalRmpMakerId(box.prop("softcas.maker"));
        List<TsRmpMakerIdInfo> list = new ArrayList<TsRmpMakerIdInfo>();
        for (int i = 1; box.prop("softcas.ts." + i) != null; i++) {
            String[] f = box.prop("softcas.ts." + i).split(",", 3);
            TsRmpMakerIdInfo ts = new TsRmpMakerIdInfo();
            ts.setTsId(Integer.parseInt(f[0]));
            ts.setMakerId(f[1]);
            ts.setTsName(f[2]);
            list.add(ts);
        }
        info.setTsRmpMakerIdInfos(list.toArray(new TsRmpMakerIdInfo[0]));
        return info;
    }

    /** Antenna reception level of the selected channel (receive.level), -1 when not connected. */
    @Implementation
    protected int getAnntenaIntensityNt(long handle) {
        TunerBox box = box();
        return box.connected ? Integer.parseInt(box.prop("receive.level")) : -1;
    }

    /** Switches the attenuator before the tuner's receiver; the tuner information reports it. */
    @Implementation
    protected int setAttenuatorNt(long handle, boolean on) {
        TunerBox box = box();
        synchronized (box) {
            box.props.setProperty("attenuator", String.valueOf(on));
        }
        box.record("setAttenuator " + on);
        return 0;
    }

    @Implementation
    protected TranscodeSettings getAirTunerTranscodeSettingsNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return TunerBox.copy(box.transcode, TranscodeSettings.CREATOR);
        }
    }

    @Implementation
    protected int setAirTunerTranscodeSettingsNt(long handle, TranscodeSettings settings) {
        if (settings == null) {
            return -1;
        }
        TunerBox box = box();
        synchronized (box) {
            box.transcode = TunerBox.copy(settings, TranscodeSettings.CREATOR);
        }
        box.record("setTranscode aveBitRate=" + settings.getAveBitRate());
        return 0;
    }

    /** Plays the n-th audio stream of a multi-audio programme (1..8). */
    @Implementation
    protected int setPlayEsIndexOnMultiAudioEsNt(long handle, int index) {
        box().record("multiAudio " + index);
        return 0;
    }

    // ---- mails and receiver messages

    @Implementation
    protected EmmMailInfo[] getEmmMailListNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return box.mails.toArray(new EmmMailInfo[0]);
        }
    }

    @Implementation
    protected int setEmmMailNt(long handle, String objectId, byte state) {
        return markRead(box().mails, objectId, state, "emmMail");
    }

    @Implementation
    protected ReceiverMessageInfo[] getReceiverMessageListNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return box.messages.toArray(new ReceiverMessageInfo[0]);
        }
    }

    @Implementation
    protected int setReceiverMessageNt(long handle, String objectId, byte state) {
        return markRead(box().messages, objectId, state, "receiverMessage");
    }

    /** Marks a mail or receiver message (by object id) with the given state, e.g. 1 = read; -1 for an unknown one. */
    private static int markRead(List<?> notices, String objectId, byte state, String kind) {
        TunerBox box = box();
        synchronized (box) {
            for (Object m : notices) {
                if (ReflectionHelpers.callInstanceMethod(m, "getObjectId").equals(objectId)) {
                    ReflectionHelpers.callInstanceMethod(m, "setReading", ClassParameter.from(byte.class, state));
                    box.record(kind + " " + objectId + " " + state);
                    return 0;
                }
            }
        }
        return -1;
    }

    /** The auto-display message of the service tuned; without one, an erase. */
    @Implementation
    protected AutoMessageInfo getAutoMessageInfoNt(long handle, boolean isRemote) {
        TunerBox box = box();
        synchronized (box) {
            AutoMessageInfo message = box.currentChannel == null ? null : box.autoMessages.get(box.currentChannel.getId());
            return message != null ? message : new AutoMessageInfo();
        }
    }

    /** Registers this terminal's client id for remote viewing (res 0 when the tuner is full). */
    @Implementation
    protected ReturnValue registClientIDNt(long handle) {
        TunerBox box = box();
        NexTvForumInfo info = new NexTvForumInfo();
        synchronized (box) {
            boolean ok = box.remoteClients.contains(clientId)
                    || box.remoteClients.size() < Integer.parseInt(box.prop("remote.clients"));
            if (ok && !box.remoteClients.contains(clientId)) {
                box.remoteClients.add(clientId);
            }
            info.setRes(ok ? 1 : 0);
            info.setClnum(box.remoteClients.size());
        }
        box.record("registClientID " + info.getRes());
        return forumInfo(info);
    }

    @Implementation
    protected ReturnValue verifyClientIDNt(long handle) {
        TunerBox box = box();
        NexTvForumInfo info = new NexTvForumInfo();
        synchronized (box) {
            info.setRes(box.remoteClients.contains(clientId) ? 1 : 0);
            info.setClnum(box.remoteClients.size());
        }
        return forumInfo(info);
    }

    @Implementation
    protected ReturnValue getRemoteLimitNt(long handle) {
        TunerBox box = box();
        NexTvForumInfo info = new NexTvForumInfo();
        synchronized (box) {
            info.setDate(Integer.parseInt(box.prop("remote.date")));
        }
        info.setRemaining(remainingSeconds(box.prop("remote.date")));
        return forumInfo(info);
    }

    /** Seconds from now to the end of the day (yyyyMMdd, Japan time), 0 once it is over. */
    private static int remainingSeconds(String date) {
        java.time.ZonedDateTime end = java.time.LocalDate.parse(date, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                .plusDays(1).atStartOfDay(java.time.ZoneId.of("Asia/Tokyo"));
        return (int) Math.max(0, end.toEpochSecond() - System.currentTimeMillis() / 1000);
    }

    private static ReturnValue forumInfo(NexTvForumInfo info) {
        ReturnValue ret = new ReturnValue();
        TunerBox.set(ret, "object_", info);
        return ret;
    }

    @Implementation
    protected int deleteClientIDNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return box.remoteClients.remove(clientId) ? 0 : -1;
        }
    }

    @Implementation
    protected int resetClientIDNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            box.remoteClients.clear();
        }
        box.record("resetClientID");
        return 0;
    }

    // ---- maintenance

    /** Tuner reset: back to the data file's state. */
    @Implementation
    protected int doAirTunerResetNt(long handle) {
        TunerBox.restore();
        box().record("airTunerReset");
        return 0;
    }

    /** Initialises recording drive 1: its recordings are gone and it is ready for use. */
    @Implementation
    protected int formatDriveNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            box.recordings.clear();
            box.props.setProperty("storage.state", "USEABLE");
        }
        box.record("formatDrive");
        box.contentsChanged();
        box.fire("doNotifyTunerInfoCallBack");
        return 0;
    }

    /**
     * Firmware update from the image at the address: the tuner runs the version the image carries
     * (bytes 52-54); -1 when the image can't be had.
     */
    @Implementation
    protected int doUpdateAirTunerFirmwareNt(long handle, String url) {
        byte[] image;
        try {
            java.net.URLConnection c = new java.net.URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (java.io.InputStream in = c.getInputStream()) {
                image = in.readAllBytes();
            }
        } catch (java.io.IOException e) {
            return -1;
        }
        if (image.length < 55) {
            return -1;
        }
        TunerBox box = box();
        String version = image[52] + "." + image[53] + "." + image[54];
        synchronized (box) {
            box.props.setProperty("firmware", version);
        }
        box.record("updateFirmware " + version);
        return 0;
    }

    @Implementation
    protected int doUpdateCacheNt(long handle) {
        box().record("updateCache");
        return 0;
    }

    @Implementation
    protected int setAllowDuplicateRecordScheduleCountNt(long handle, int count) {
        return store("reservation.duplicates", count);
    }

    // ---- ports of the cloud tunnels (data, browse, stream) the tuner serves the app on

    @Implementation
    protected int setDataPortNt(long handle, int port) {
        return store("port.data", port);
    }

    @Implementation
    protected int setBrowsePortNt(long handle, int port) {
        return store("port.browse", port);
    }

    @Implementation
    protected int setStreamPortNt(long handle, int port, int wsPort) {
        return store("port.stream", port + " " + wsPort);
    }

    // ---- iCommand (remote reservation service account)

    @Implementation
    protected iCommandSettings getICommandSettingsNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            return TunerBox.copy(box.iCommand, iCommandSettings.CREATOR);
        }
    }

    @Implementation
    protected int setICommandSettingsNt(long handle, iCommandSettings settings) {
        if (settings == null) {
            return -1;
        }
        TunerBox box = box();
        synchronized (box) {
            box.iCommand = TunerBox.copy(settings, iCommandSettings.CREATOR);
        }
        box.record("setICommandSettings " + settings.getiCommandUserName());
        return 0;
    }

    /** Test sign-in of the stored account: 0 with a user name and password, else -1. */
    @Implementation
    protected int iCommandTestNt(long handle) {
        TunerBox box = box();
        synchronized (box) {
            String user = box.iCommand.getiCommandUserName();
            String password = box.iCommand.getiCommandPassword();
            boolean ok = user != null && !user.isEmpty() && password != null && !password.isEmpty();
            if (ok) {
                box.iCommand.setLastSyncTime(System.currentTimeMillis() / 1000);
            }
            box.iCommand.setICommandError(ok ? 0 : -1);
            return ok ? 0 : -1;
        }
    }
}
