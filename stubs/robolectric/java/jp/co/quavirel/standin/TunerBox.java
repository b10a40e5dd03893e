// Stand-in for the tuner box: one IST-BAUL201 tuner (hardware + firmware) as the maker's native
// libraries (stationtv_at_px_*, ReceiverBridgeWebSocket) would present it. It holds the tuner's
// state (identity, channels, EPG events, recordings, reservations, storage, mails and receiver
// messages, the services' auto-display messages, settings), read from the plain data file
// stubs/tuner/tuner-state.properties or the file named by -Dtuner.state=<path>.
// The shadows in this package read and change this state; a change fires the callbacks the Java
// code registered, from the box's own event thread, as the device's notifications would arrive.
package jp.co.quavirel.standin;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.quavirel.AirTunerService.AirTunerInfo;
import jp.co.quavirel.AirTunerService.AutoMessageInfo;
import jp.co.quavirel.AirTunerService.BroadcastTypeT;
import jp.co.quavirel.AirTunerService.ChannelInfo;
import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.DtcpResInfo;
import jp.co.quavirel.AirTunerService.EmmMailInfo;
import jp.co.quavirel.AirTunerService.EventInfo;
import jp.co.quavirel.AirTunerService.NotifyEpgUpdate;
import jp.co.quavirel.AirTunerService.RecContentInfo;
import jp.co.quavirel.AirTunerService.ReceiverMessageInfo;
import jp.co.quavirel.AirTunerService.ReservationInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.VersionClass;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.co.quavirel.AirTunerService.Message.TranscodeSettings;
import jp.co.quavirel.AirTunerService.Message.WiFiSettings;
import jp.co.quavirel.AirTunerService.Message.iCommandSettings;

public class TunerBox {
    public static final String DEFAULT_FILE = "stubs/tuner/tuner-state.properties";

    private static TunerBox box;

    /** The box, loaded on first use. */
    public static synchronized TunerBox get() {
        if (box == null) {
            box = new TunerBox(System.getProperty("tuner.state", DEFAULT_FILE));
        }
        return box;
    }

    /**
     * Tuner reset: the box goes back to its data file's state; the clients stay connected and what
     * they changed so far stays in changes().
     */
    static synchronized void restore() {
        TunerBox fresh = new TunerBox(box.path);
        synchronized (box) {
            fresh.clients.addAll(box.clients);
            fresh.connected = box.connected;
            fresh.log.addAll(box.log);
        }
        box.eventThread.shutdown();
        box = fresh;
    }

    /** Drops the box; the next get() reads the data file again (one fresh box per test). */
    public static synchronized void reset() {
        if (box != null) {
            box.eventThread.shutdownNow();
        }
        box = null;
    }

    private final String path;
    final Properties props = new Properties();
    /** Start of the hour the file was loaded in (seconds); file times are minutes from here. */
    final long baseSec;
    final List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
    final List<EventInfo> events = new ArrayList<EventInfo>();
    final Map<String, RecContentInfo> recordings = new LinkedHashMap<String, RecContentInfo>();
    final Map<String, ReservationInfo> reservations = new LinkedHashMap<String, ReservationInfo>();
    final List<EmmMailInfo> mails = new ArrayList<EmmMailInfo>();
    final List<ReceiverMessageInfo> messages = new ArrayList<ReceiverMessageInfo>();
    /** Auto-display messages (superimpose) of the services, by channel id. */
    final Map<String, AutoMessageInfo> autoMessages = new LinkedHashMap<String, AutoMessageInfo>();
    int area;
    WiFiSettings wifi = new WiFiSettings();
    RemoteSettings remote = new RemoteSettings();
    iCommandSettings iCommand = new iCommandSettings();
    /** the stream the tuner transcodes to (resolution, bit rates) */
    TranscodeSettings transcode = new TranscodeSettings();
    /** client ids registered for remote viewing */
    final List<String> remoteClients = new ArrayList<String>();
    int nextReservation = 1;
    boolean connected;
    ChannelInfo currentChannel;
    /** The ControlInterface objects that opened a native instance (the device's clients). */
    final List<ControlInterface> clients = new ArrayList<ControlInterface>();
    /** Recording days (yyyyMMdd, JST) that had recordings, announced with each contents change. */
    final java.util.TreeSet<String> days = new java.util.TreeSet<String>();
    int contentsUpdateId;
    /** Notifications held by pauseNotifyUpdate, fired by resumeNotifyUpdate. */
    boolean paused;
    boolean reservationsPending;
    boolean contentsPending;
    /** The natives called that change state, oldest first (see changes()). */
    private final List<String> log = new ArrayList<String>();
    final ExecutorService eventThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tuner-box-events");
        t.setDaemon(true);
        return t;
    });

    TunerBox(String path) {
        this.path = path;
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (Exception e) {
            throw new IllegalStateException("tuner state file not readable: " + path, e);
        }
        // The tuner keeps broadcast time, i.e. the real time; Robolectric's clock starts in 1970, so
        // the terminal's clock is set to it (as a terminal's clock would be) before any time is used.
        long now = java.time.Instant.now().toEpochMilli();
        if (System.currentTimeMillis() < now - 86400000L) {
            android.os.SystemClock.setCurrentTimeMillis(now);
        }
        baseSec = now / 1000 / 3600 * 3600;
        area = Integer.parseInt(props.getProperty("area", "23"));
        wifi.setMode(WiFiSettings.ModeSettingT.valueOf(props.getProperty("wifi.mode", "AUTO_MODE")));
        wifi.setSsidOfStMode(props.getProperty("wifi.ssid"));
        wifi.setApPassPhraseOfStMode(props.getProperty("wifi.passphrase"));
        wifi.setWiFiChannelOf2GHz(Integer.parseInt(props.getProperty("wifi.channel2g", "1")));
        wifi.setWiFiChannelOf5GHz(Integer.parseInt(props.getProperty("wifi.channel5g", "36")));
        wifi.setIsUseDhcp(true);
        // outside viewing ports: none set (-1) unless the file sets them
        int internalPort = Integer.parseInt(props.getProperty("remote.port.internal", "-1"));
        int externalPort = Integer.parseInt(props.getProperty("remote.port.external", "-1"));
        remote.setTcpInternalPort(internalPort);
        remote.setUdpInternalPort(internalPort);
        remote.setTcpExternalPort(externalPort);
        remote.setUdpExternalPort(externalPort);
        iCommand.setiCommandUserName(props.getProperty("icommand.user", ""));
        iCommand.setiCommandPassword("");
        iCommand.setiCommandInterval(Integer.parseInt(props.getProperty("icommand.interval", "1800")));
        iCommand.setRemoteControlUsing(true);
        for (String[] f : rows("channel", 10)) {
            ChannelInfo c = new ChannelInfo();
            BroadcastTypeT bt = type(f[0]);
            int sid = Integer.parseInt(f[1]);
            set(c, "Id_", channelId(bt, sid));
            set(c, "BroadcastType_", bt);
            set(c, "ServiceId_", sid);
            set(c, "NetworkId_", Integer.parseInt(f[2]));
            set(c, "TsId_", Integer.parseInt(f[3]));
            set(c, "PhysicalChannelNumber_", f[4]);
            set(c, "PhysicalFrequency_", Integer.parseInt(f[5]));
            set(c, "ChannelNumber_", Integer.parseInt(f[4]));
            set(c, "ServiceType_", Integer.parseInt(f[7]));
            set(c, "RemoteProhibit_", Integer.parseInt(f[8]));
            set(c, "ServiceName_", f[9]);
            set(c, "UPnPdeviceURI_", "http://127.0.0.1:55000/" + channelId(bt, sid));
            channels.add(c);
        }
        for (String[] f : rows("event", 9)) {
            EventInfo e = new EventInfo();
            BroadcastTypeT bt = type(f[0]);
            int sid = Integer.parseInt(f[1]);
            int start = minutes(f[3]);
            e.setChannelTableID(channelId(bt, sid));
            e.setService(sid);
            e.setId(Integer.parseInt(f[2]));
            e.setScheduledStartTime(start);
            e.setScheduledEndTime(start + Integer.parseInt(f[4]) * 60);
            e.setGenreCount(1);
            e.setGenre1(Integer.parseInt(f[5]));
            e.setRating(Integer.parseInt(f[6]));
            e.setTitle(f[7]);
            e.setDescription(f[8]);
            events.add(e);
        }
        for (String[] f : rows("mail", 4)) {
            EmmMailInfo m = new EmmMailInfo();
            m.setObjectId(f[0]);
            m.setReceivetime(minutes(f[1]));
            m.setReading(Byte.parseByte(f[2]));
            m.setMessage(f[3]);
            mails.add(m);
        }
        for (String[] f : rows("message", 5)) {
            ReceiverMessageInfo m = new ReceiverMessageInfo();
            m.setObjectId(f[0]);
            m.setReceivetime(minutes(f[1]));
            m.setReading(Byte.parseByte(f[2]));
            m.setReceiverMessageType(ReceiverMessageInfo.MessageType.valueOf(f[3]));
            m.setMessage(f[4]);
            messages.add(m);
        }
        for (String[] f : rows("automessage", 6)) {
            AutoMessageInfo m = new AutoMessageInfo();
            set(m, "DisplayAction_", AutoMessageInfo.DisplayAction.valueOf(f[2]));
            set(m, "HorizontalPosition_", AutoMessageInfo.HorizontalPosition.valueOf(f[3]));
            set(m, "VerticalPosition_", AutoMessageInfo.VerticalPosition.valueOf(f[4]));
            set(m, "Message_", f[5]);
            autoMessages.put(channelId(type(f[0]), Integer.parseInt(f[1])), m);
        }
        int number = 0;
        for (String[] f : rows("recording", 9)) {
            number++;
            RecContentInfo r = new RecContentInfo();
            BroadcastTypeT bt = type(f[1]);
            int sid = Integer.parseInt(f[2]);
            ChannelInfo c = channel(bt, sid);
            int start = minutes(f[3]);
            int duration = Integer.parseInt(f[4]) * 60;
            String id = String.format(Locale.US, "20%010d", Long.parseLong(f[0]));
            r.setId(id);
            r.setContentUri("http://127.0.0.1:55000/content/" + id);
            r.setBroadcastType(bt);
            r.setServiceId(sid);
            r.setChannelId(channelId(bt, sid));
            r.setChannelTableID(channelId(bt, sid));
            if (c != null) {
                r.setChannelName(c.getServiceName());
                r.setChannelNr(c.getChannelNumber());
            }
            r.setScheduledStartTime(start);
            r.setScheduledEndTime(start + duration);
            r.setCreationTime(start);
            r.setDuration(duration);
            r.setRecordedSize(Long.parseLong(f[5]));
            r.setRecordedTotalSize(Long.parseLong(f[5]));
            r.setProtection(Integer.parseInt(f[6]));
            r.setCopyCount(Integer.parseInt(f[7]));
            r.setTitle(f[8]);
            r.setGenre1(Integer.parseInt(props.getProperty("recording." + number + ".genre", "0")));
            // still being recorded while its span reaches past now
            r.setRecordingState(start + duration > now / 1000 ? 1 : 0);
            DtcpResInfo res = new DtcpResInfo();
            res.setUrl("http://127.0.0.1:55000/dtcp/" + id + "?ch=1");
            res.setDuration(duration);
            res.setBitrate(8000000);
            r.setDtcpResInfos(new DtcpResInfo[] { res });
            recordings.put(id, r);
        }
        number = 0;
        for (String[] f : rows("reservation", 7)) {
            number++;
            ReservationInfo r = new ReservationInfo();
            r.setServiceId(Integer.parseInt(f[2]));
            r.setBroadcastWave(ReservationInfo.BroadcastWaveT.valueOf(f[1]));
            r.setEventId(Integer.parseInt(f[3]));
            r.setReservationType(r.getEventId() != 0 ? ReservationInfo.ReservationTypeT.RT_EPG
                    : ReservationInfo.ReservationTypeT.RT_MANUAL);
            r.setStartTime(minutes(f[4]));
            r.setDuration(Integer.parseInt(f[5]) * 60);
            r.setTitle(f[6]);
            // one-time (count 1, as the app files one) unless the file gives another count
            r.setRepeatCount(Integer.parseInt(props.getProperty("reservation." + number + ".repeatCount", "1")));
            nextReservation = Math.max(nextReservation, Integer.parseInt(f[0]));
            addReservation(r, Integer.parseInt(f[0]));
        }
        nextReservation++;
    }

    // ---- data file helpers

    /** Rows "<prefix>.1", "<prefix>.2", ... split into n fields (the last keeps its commas). */
    private List<String[]> rows(String prefix, int n) {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 1; props.getProperty(prefix + "." + i) != null; i++) {
            String[] f = props.getProperty(prefix + "." + i).split(",", n);
            for (int k = 0; k < f.length; k++) {
                f[k] = f[k].trim();
            }
            list.add(f);
        }
        return list;
    }

    private int minutes(String m) {
        return (int) (baseSec + Long.parseLong(m) * 60);
    }

    static BroadcastTypeT type(String s) {
        return s.equals("BS") ? BroadcastTypeT.BROADCAST_TYPE_BS
                : s.equals("CS") ? BroadcastTypeT.BROADCAST_TYPE_CS : BroadcastTypeT.BROADCAST_TYPE_TR;
    }

    static String channelId(BroadcastTypeT bt, int serviceId) {
        return bt.name().substring("BROADCAST_TYPE_".length()) + "_" + serviceId;
    }

    static void set(Object target, String field, Object value) {
        ReflectionHelpers.setField(target, field, value);
    }

    static byte[] mac(String s) {
        if (s == null) {
            return new byte[6];
        }
        String[] parts = s.split(":");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // ---- state read by the natives

    public String prop(String key) {
        return props.getProperty(key);
    }

    synchronized ChannelInfo channel(BroadcastTypeT bt, int serviceId) {
        for (ChannelInfo c : channels) {
            if (c.getBroadcastType() == bt && c.getServiceId() == serviceId) {
                return c;
            }
        }
        return null;
    }

    synchronized ReturnValue channelList() {
        ReturnValue ret = new ReturnValue();
        ret.setObjectArray(channels.toArray(new ChannelInfo[0]));
        return ret;
    }

    synchronized int[] serviceIds(BroadcastTypeT bt) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ChannelInfo c : channels) {
            if (c.getBroadcastType() == bt) {
                ids.add(c.getServiceId());
            }
        }
        int[] a = new int[ids.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ids.get(i);
        }
        return a;
    }

    synchronized ReturnValue eventList(BroadcastTypeT bt, int serviceId) {
        List<EventInfo> list = new ArrayList<EventInfo>();
        for (EventInfo e : events) {
            if (e.getService() == serviceId && e.getChannelTableID().equals(channelId(bt, serviceId))) {
                list.add(e);
            }
        }
        ReturnValue ret = new ReturnValue();
        if (channel(bt, serviceId) == null) {
            ret.setError(-1);
        } else {
            ret.setObjectArray(list.toArray(new EventInfo[0]));
        }
        return ret;
    }

    /** The event on air now on the selected channel, or null. */
    synchronized EventInfo watchingEvent() {
        if (currentChannel == null) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        for (EventInfo e : events) {
            if (e.getChannelTableID().equals(currentChannel.getId()) && e.getScheduledStartTime() <= now
                    && now < e.getScheduledEndTime()) {
                return e;
            }
        }
        return null;
    }

    synchronized long usedBytes() {
        long used = 0;
        for (RecContentInfo r : recordings.values()) {
            used += r.getRecordedTotalSize();
        }
        return used;
    }

    synchronized AirTunerInfo airTunerInfo() {
        AirTunerInfo info = new AirTunerInfo();
        set(info, "UniqueDeviceName_", prop("udn"));
        set(info, "FriendlyName_", prop("friendlyName"));
        set(info, "ModelName_", prop("model"));
        set(info, "ModelNumber_", prop("modelNumber"));
        set(info, "SerialNumber_", prop("serial"));
        set(info, "MacAddressEther_", mac(prop("mac.ether")));
        set(info, "MacAddress2GHz_", mac(prop("mac.2g")));
        set(info, "MacAddress5GHz_", mac(prop("mac.5g")));
        set(info, "Attenuator_", Boolean.parseBoolean(prop("attenuator")));
        VersionClass v = new VersionClass();
        String[] fw = prop("firmware").split("\\.");
        set(v, "MajorVersion_", Integer.parseInt(fw[0]));
        set(v, "MinorVersion_", Integer.parseInt(fw[1]));
        set(v, "SubMinorVersion_", Integer.parseInt(fw[2]));
        set(info, "Version_", v);
        for (String n : new String[] { "", "2" }) {
            long total = Long.parseLong(props.getProperty("storage" + n + ".totalBytes", "0"));
            long used = n.isEmpty() ? usedBytes() : 0;
            int bitrate = Integer.parseInt(props.getProperty("storage" + n + ".bitrate", "17"));
            set(info, "StorageState" + n + "_",
                    AirTunerInfo.StorageStateT.valueOf(props.getProperty("storage" + n + ".state", "NOT_CONNECTED")));
            set(info, "StorageTotalByte" + n + "_", total);
            set(info, "StorageUsedByte" + n + "_", used);
            set(info, "StorageFreeByte" + n + "_", total - used);
            // the same in GB
            set(info, "StorageTotal" + n + "_", (int) (total / 1000000000L));
            set(info, "StorageUsed" + n + "_", (int) (used / 1000000000L));
            set(info, "StorageFree" + n + "_", (int) ((total - used) / 1000000000L));
            set(info, "StorageAssumedBitrate" + n + "_", bitrate);
        }
        return info;
    }

    ReturnValue xmppAccount() {
        XmppAccount account = new XmppAccount();
        account.setUserName(prop("xmpp.user"));
        account.setPassword(prop("xmpp.password"));
        account.setPort(prop("xmpp.port"));
        account.setResourceId(prop("xmpp.resource"));
        account.setXmppServerName(prop("xmpp.server"));
        ReturnValue ret = new ReturnValue();
        set(ret, "object_", account);
        return ret;
    }

    synchronized RecContentInfo[] recordingList(String day) {
        List<RecContentInfo> list = new ArrayList<RecContentInfo>();
        for (RecContentInfo r : recordings.values()) {
            // "20000001" (or no day) stands for the whole list
            if (day == null || day.equals("20000001") || day.equals(day(r))) {
                list.add(r);
            }
        }
        return list.toArray(new RecContentInfo[0]);
    }

    /** The recording's day, in Japan time as the tuner counts days. */
    static String day(RecContentInfo r) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        return f.format(new java.util.Date(r.getCreationTime() * 1000L));
    }

    /**
     * Each reservation (isChild=0) followed by the dates it records (isChild=1, as trial() gives
     * them, in the reservation's state); the reservation carries the weekday bits of its dates that
     * overlap another one.
     */
    synchronized ReservationInfo[] reservationList() {
        List<ReservationInfo> list = new ArrayList<ReservationInfo>();
        for (ReservationInfo r : reservations.values()) {
            ReservationInfo[] rows = trial(r);
            int duplicates = 0;
            for (int i = 1; i < rows.length; i++) {
                rows[i].setScheduleState(r.getScheduleState());
                duplicates |= rows[i].getDuplicateWeekDay();
            }
            r.setDuplicateWeekDay(duplicates);
            list.add(r);
            list.addAll(Arrays.asList(rows).subList(1, rows.length));
        }
        return list.toArray(new ReservationInfo[0]);
    }

    /** A copy through a Parcel, as data crossing into and out of the tuner is copied. */
    static <T extends android.os.Parcelable> T copy(T value, android.os.Parcelable.Creator<?> creator) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            @SuppressWarnings("unchecked")
            T result = (T) creator.createFromParcel(parcel);
            return result;
        } finally {
            parcel.recycle();
        }
    }

    // ---- state changes

    /** Files a reservation under the id "0x%08x" of its number, completing it from the channel list. */
    synchronized ReservationInfo addReservation(ReservationInfo r, int number) {
        BroadcastTypeT bt = BroadcastTypeT.fromValue(r.getBroadcastWave().ordinal() + 1);
        ChannelInfo c = channel(bt, r.getServiceId());
        if (c == null) {
            return null;
        }
        r.setId(String.format(Locale.US, "0x%08x", number));
        r.setChannelId(c.getId());
        r.setOriginalNetworkId(c.getNetworkId());
        r.setTransportStreamId(c.getTsId());
        for (EventInfo e : events) {
            if (r.getEventId() != 0 && e.getId() == r.getEventId() && e.getService() == r.getServiceId()) {
                if (r.getTitle() == null) {
                    r.setTitle(e.getTitle());
                }
                if (r.getStartTime() == 0) {
                    r.setStartTime(e.getScheduledStartTime());
                    r.setDuration(e.getScheduledEndTime() - e.getScheduledStartTime());
                }
            }
        }
        // a program already on air is recorded at once
        long now = System.currentTimeMillis() / 1000;
        r.setScheduleState(r.getStartTime() <= now && now < r.getStartTime() + r.getDuration()
                ? ReservationInfo.ScheduleStateT.SS_RUNNING : ReservationInfo.ScheduleStateT.SS_IDLE);
        reservations.put(r.getId(), r);
        return r;
    }

    /**
     * Trial registration: the reservation (parent) followed by each date it would record (child,
     * isChild=1): the date itself, or for weekday repeats (repeatWeekDay bit0=Sun..bit6=Sat) the
     * matching days of the coming week, at most repeatCount when set. A date that overlaps a
     * filed reservation carries its weekday bit in duplicateWeekDay.
     */
    synchronized ReservationInfo[] trial(ReservationInfo r) {
        List<ReservationInfo> list = new ArrayList<ReservationInfo>();
        list.add(occurrence(r, r.getStartTime(), 0));
        java.util.Calendar day = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT+9")); // Japan's weekdays
        for (int d = 0; d < 7; d++) {
            long start = r.getStartTime() + d * 86400L;
            day.setTimeInMillis(start * 1000L);
            int bit = 1 << (day.get(java.util.Calendar.DAY_OF_WEEK) - 1);
            boolean records = (r.getRepeatWeekDay() == 0) ? d == 0 : (r.getRepeatWeekDay() & bit) != 0;
            if (records && (r.getRepeatCount() <= 0 || list.size() <= r.getRepeatCount())) {
                ReservationInfo child = occurrence(r, (int) start, 1);
                for (ReservationInfo o : reservations.values()) {
                    if (!o.getId().equals(r.getId()) && o.getStartTime() < start + r.getDuration()
                            && start < o.getStartTime() + o.getDuration()) {
                        child.setDuplicateWeekDay(bit);
                    }
                }
                list.add(child);
            }
        }
        return list.toArray(new ReservationInfo[0]);
    }

    private static ReservationInfo occurrence(ReservationInfo r, int start, int isChild) {
        ReservationInfo o = new ReservationInfo();
        o.setId(r.getId());
        o.setReservationType(r.getReservationType());
        o.setTitle(r.getTitle());
        o.setEventId(r.getEventId());
        o.setServiceId(r.getServiceId());
        o.setBroadcastWave(r.getBroadcastWave());
        o.setChannelId(r.getChannelId());
        o.setRepeatWeekDay(r.getRepeatWeekDay());
        o.setRepeatCount(r.getRepeatCount());
        o.setStartTime(start);
        o.setDuration(r.getDuration());
        o.setIsChild(isChild);
        return o;
    }

    synchronized void record(String entry) {
        log.add(entry);
    }

    // ---- notifications (reverse JNI)

    synchronized void addClient(ControlInterface ci) {
        if (!clients.contains(ci)) {
            clients.add(ci);
        }
    }

    synchronized void removeClient(ControlInterface ci) {
        clients.remove(ci);
    }

    /** Calls a callback method of ControlInterface on every client, on the event thread. */
    void fire(final String method, final ClassParameter<?>... args) {
        final List<ControlInterface> targets;
        synchronized (this) {
            targets = new ArrayList<ControlInterface>(clients);
        }
        eventThread.execute(() -> {
            for (ControlInterface ci : targets) {
                ReflectionHelpers.callInstanceMethod(ci, method, args);
            }
        });
    }

    /** Calls a callback method on one client only (scan callbacks go to the caller). */
    void fireTo(final ControlInterface ci, final String method, final ClassParameter<?>... args) {
        eventThread.execute(() -> ReflectionHelpers.callInstanceMethod(ci, method, args));
    }

    void reservationsChanged() {
        synchronized (this) {
            if (paused) {
                reservationsPending = true;
                return;
            }
        }
        fire("doNotifyReservationUpdateCallBack");
    }

    void contentsChanged() {
        synchronized (this) {
            if (paused) {
                contentsPending = true;
                return;
            }
        }
        fire("doNotifyContentsUpdateCallBack");
        // then each recording day: days left without recordings are announced too (0 items)
        List<String> list;
        int updateId;
        synchronized (this) {
            for (RecContentInfo r : recordings.values()) {
                days.add(day(r));
            }
            list = new ArrayList<String>(days);
            updateId = ++contentsUpdateId;
        }
        for (int i = 0; i < list.size(); i++) {
            fire("doNotifyContentsDayUpdateCallBack", ClassParameter.from(String.class, list.get(i)),
                    ClassParameter.from(long.class, (long) updateId), ClassParameter.from(int.class, list.size()),
                    ClassParameter.from(int.class, i), ClassParameter.from(boolean.class, false));
        }
    }

    void epgChanged(BroadcastTypeT bt, boolean afterScan) {
        NotifyEpgUpdate n = new NotifyEpgUpdate();
        n.setBroadcastType(bt);
        n.setChangedServiceIdList(serviceIds(bt));
        n.setAfterScan(afterScan);
        fire("doNotifyEpgUpdateCallBack", ClassParameter.from(NotifyEpgUpdate.class, n));
    }

    /** What the tuner sends after a client connects: its lists, mails and messages, and the EPG of every wave. */
    void initialSync() {
        reservationsChanged();
        contentsChanged();
        if (!mails.isEmpty()) {
            fire("doNotifyBroadcastMailCallBack");
        }
        if (!messages.isEmpty()) {
            fire("doNotifyReceiverMessageCallBack");
        }
        for (BroadcastTypeT bt : BroadcastTypeT.values()) {
            if (serviceIds(bt).length > 0) {
                epgChanged(bt, false);
            }
        }
    }

    /** Waits until every notification fired so far has been delivered. */
    public void awaitEvents() {
        try {
            eventThread.submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the app asked the tuner to change, oldest first, e.g. "deleteReservation 0x00000002". */
    public synchronized List<String> changes() {
        return new ArrayList<String>(log);
    }

    public synchronized List<String> recordingIds() {
        return new ArrayList<String>(recordings.keySet());
    }

    public synchronized List<String> reservationIds() {
        return new ArrayList<String>(reservations.keySet());
    }

    @Override
    public String toString() {
        return "TunerBox" + Arrays.asList(prop("model"), prop("serial"), prop("udn"));
    }
}
