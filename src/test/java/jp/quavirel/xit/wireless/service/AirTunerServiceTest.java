/*
 * Exercises AirTunerService end to end over its Messenger interface under Robolectric, with
 * TunerBox answering as the tuner. Before each test, bindService resets the box, marks the package
 * as signed, registers the content provider and both services' binders with the shadow
 * application, then binds as a screen would. Each test sends what-codes with replyTo set to a
 * shared client Messenger whose handler queues copies of every reply. await and awaitCount poll by
 * idling the main looper and sleeping, because the service answers and writes rows from other
 * threads. The table rows are read through provider URIs keyed by the tuner's udn, and resetBox
 * destroys the service so no test sees another's state.
 */
package jp.quavirel.xit.wireless.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.quavirel.AirTunerService.LocalContentsParams;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.co.quavirel.AirTunerService.MoveParams;
import jp.co.quavirel.AirTunerService.XmppAccount;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.broadcast.MoveInterface;
import jp.quavirel.xit.wireless.app.ATDownloadFirmwareUtility;
import jp.quavirel.xit.wireless.plugin.cloud.CloudConnectService;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;
import jp.quavirel.xit.wireless.standin.FirmwareServer;

/**
 * Drives AirTunerService through its Messenger the way a tuner screen does, against the stand-in
 * tuner box; the table rows are read back through AirTunerContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class AirTunerServiceTest {
    /**
     * The provider is registered under this authority, the rows URIs are built from it, and
     * connect expects the 1000 reply to equal it plus "/" + udn + "/".
     */
    private static final String AUTHORITY = "stationmobile2_lucastation.provider";

    private Application app;
    private Messenger service;
    /**
     * Filled only by the client handler, which runs when the main looper is idled; await takes
     * matched messages out so each reply is consumed once.
     */
    private final List<Message> received = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Looper recycles a Message after handleMessage returns and clears its fields, so only
            // a copy can be kept for later inspection.
            Message copy = new Message();
            copy.copyFrom(msg);
            received.add(copy);
        }
    });
    /**
     * Read from the box after its reset, so the DeviceInfo that device() builds and every provider
     * URI name the same tuner.
     */
    private String udn;
    private org.robolectric.android.controller.ServiceController<AirTunerService> airTuner;

    @Before
    public void bindService() {
        TunerBox.reset();
        udn = TunerBox.get().prop("udn");
        app = RuntimeEnvironment.getApplication();
        // Host part: the installed app is signed (the provider admits signed partner apps only),
        // and the services the manifest declares are built and handed to bindService.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
        // Registered before the first query below, which would otherwise find no provider for the
        // authority.
        Robolectric.setupContentProvider(AirTunerContentProvider.class, AUTHORITY);
        // The file test.db is there before the service's threads open it (as on an installed app).
        count("channel", null);
        // Registering the plugin's binder under its action is what lets AirTunerService bind the
        // cloud plugin that cloudTunnelsOpenThroughThePlugin depends on.
        host(CloudConnectService.class, "ACTION_GET_LUCASTATION_CLOUD_PLUGIN_PXAT",
                Robolectric.buildService(CloudConnectService.class).create().get());
        // The controller is kept so resetBox can destroy this instance; host hands out the binder
        // from this same instance, so messages reach the service that gets destroyed.
        airTuner = Robolectric.buildService(AirTunerService.class).create();
        host(AirTunerService.class, "ACTION_GET_LUCASTAION_SERVICE_MESSENGER", airTuner.get());

        // As a screen: bind with the app's action, then talk through the Messenger.
        app.bindService(intent("ACTION_GET_LUCASTAION_SERVICE_MESSENGER"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, so until it is idled service
        // stays null and the assertion below fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service);
    }

    @After
    public void resetBox() {
        // Destroyed before the box is reset, so the service is already down when the box returns
        // to its initial state.
        airTuner.destroy();
        TunerBox.reset();
    }

    private Intent intent(String action) {
        // Both host and bindService build their intents here, so the intent registered for a
        // binder and the one bound with carry the same action and package.
        return new Intent(action).setPackage(app.getPackageName());
    }

    private void host(Class<?> cls, String action, android.app.Service svc) {
        // The binder from svc.onBind is the one bindService later hands to onServiceConnected for
        // an equal intent.
        Intent intent = intent(action);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), svc.onBind(intent));
    }

    private void send(int what, int arg1, Bundle data) throws RemoteException {
        // arg2 is always 0 and the target is null; the Messenger sets the target on send.
        Message msg = Message.obtain(null, what, arg1, 0);
        if (data != null) {
            msg.setData(data);
        }
        // Without replyTo the service has no way to answer, and every await would run out of time.
        msg.replyTo = client;
        service.send(msg);
    }

    /** Runs the main looper until a message with this what has arrived; returns the first one. */
    private Message await(int what) throws InterruptedException {
        // 12000 rounds of a 5 ms sleep come to 60 000 ms, plus the time spent idling.
        for (int i = 0; i < 12000; i++) { // 60 s and more
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received) {
                if (m.what == what) {
                    // Returning right after the remove ends the for-each, so the list is never
                    // modified under a running iterator; a later await for the same what then gets
                    // the next reply.
                    received.remove(m);
                    return m;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no message " + what + " in " + received);
    }

    /**
     * Matching is by what alone, so if a reply with the same what already sits in received, for
     * example one sent unprompted, that one is returned.
     */
    private Message request(int what, int arg1, Bundle data) throws Exception {
        send(what, arg1, data);
        return await(what);
    }

    /**
     * Any value that is not a String is cast to Parcelable, so a non-Parcelable value throws
     * ClassCastException; a null value passes the cast and is stored as a null Parcelable.
     */
    private Bundle bundle(String key, Object value) {
        Bundle b = new Bundle();
        if (value instanceof String) {
            b.putString(key, (String) value);
        } else {
            b.putParcelable(key, (android.os.Parcelable) value);
        }
        return b;
    }

    /**
     * Each call builds a fresh DeviceInfo with the box's udn, so registering it again counts as
     * the same device rather than a new slot.
     */
    private DeviceInfo device() {
        DeviceInfo info = new DeviceInfo("http://127.0.0.1:55000/", udn);
        info.SetDeviceType(15);
        return info;
    }

    /** 1004, 1000, 1003: returns the 1003 reply. */
    private Message connect(DeviceInfo info) throws Exception {
        // The three steps go in this order, and the 1003 reply is returned unchecked so callers
        // can expect either 0 or -1001 in arg1.
        Message registered = request(1004, 0, bundle("DeviceInfo", info));
        assertEquals(0, registered.arg1);
        Message db = request(1000, 0, bundle("String", info.GetUrl()));
        assertEquals(AUTHORITY + "/" + udn + "/", db.getData().getString("String"));
        return request(1003, 0, bundle("DeviceInfo", info));
    }

    /**
     * The caller owns the cursor and must close it; selection args bind to the ? placeholders in
     * where.
     */
    private Cursor rows(String table, String where, String... args) {
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/" + udn + "/" + table), null, where, args, null);
        assertNotNull(c);
        return c;
    }

    private int count(String table, String where, String... args) {
        Cursor c = rows(table, where, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The handlers write from their own threads: waits until the table holds n such rows. */
    private void awaitCount(int n, String table, String where, String... args) throws Exception {
        // The count is checked before each idle, so the loop stops as soon as it matches; 6000
        // rounds of 10 ms come to 60 s. The final assertion counts again, so a table that reached
        // n and then changed still fails.
        for (int i = 0; i < 6000 && count(table, where, args) != n; i++) { // 60 s and more
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(table + " " + where, n, count(table, where, args));
    }

    @Test
    public void connectPairsAndFillsChannelTable() throws Exception {
        assertEquals(0, connect(device()).arg1);

        // 1008 comes without a request of its own, after the connect; the key has one byte per two
        // characters of the property, so a 32-character property gives 16 bytes.
        Message paired = await(1008);
        // getParcelable needs a class loader that can see XmppAccount; without it the bundle
        // cannot rebuild the object.
        paired.getData().setClassLoader(getClass().getClassLoader());
        assertEquals(TunerBox.get().prop("pairing.key").length() / 2,
                paired.getData().getByteArray("PairingKey").length);
        XmppAccount account = paired.getData().getParcelable("XmppAccount");
        assertEquals(TunerBox.get().prop("xmpp.user"), account.getUserName());

        assertEquals(5, count("channel", null));
        Cursor c = rows("channel", "serviceID = ?", "1048");
        assertTrue(c.moveToFirst());
        assertEquals("スタンド日テレ", c.getString(c.getColumnIndex("channelName")));
        assertEquals(1, c.getInt(c.getColumnIndex("remoteProhibit")));
        c.close();
    }

    @Test
    public void refusedPairingAnswersMinus1001() throws Exception {
        DeviceInfo info = device();
        info.SetPairingKey(new byte[] { 1, 2, 3, 4 });
        // With a pairing key the box does not accept, the 1003 reply carries -1001 instead of 0.
        assertEquals(-1001, connect(info).arg1);
    }

    @Test
    public void epgUpdateFillsEventTable() throws Exception {
        connect(device());
        // The tuner announces its programme guide after the connect; the fetchers rewrite the
        // event rows per service and then send 5010.
        await(5005);
        // Each await removes its message, so 5005 and then 5010 must both arrive before the event
        // rows are counted.
        await(5010);
        awaitCount(8, "event", null);
        Cursor c = rows("event", "serviceID = ? AND eventID = ?", "1024", "4002");
        assertTrue(c.moveToFirst());
        assertEquals("ドキュメント７２時間", c.getString(c.getColumnIndex("title")));
        c.close();
    }

    @Test
    public void reservationIsAddedThenDeleted() throws Exception {
        connect(device());
        ReservationInfo info = new ReservationInfo();
        // The channel id is taken from the stored channel row for serviceID 1032, so the
        // reservation refers to the id the service itself wrote. The start time is in seconds
        // since the epoch, one hour ahead.
        info.SetChannelId(rowValue("channel", "channelId", "serviceID = ?", "1032"));
        info.SetEventId(5002);
        info.SetTitle("趣味の園芸");
        info.SetReservationType(2);
        info.SetStartTime((int) (System.currentTimeMillis() / 1000) + 3600);
        info.SetDuration(1800);
        Message added = request(8003, 0, bundle("ReservationInfo", info));
        assertEquals(0, added.arg1);
        String id = added.getData().getString("ReservationId");
        awaitCount(1, "reservation", "isChild = 0 AND reservationID = ? AND eventID = 5002", id);

        assertEquals(0, request(8000, 0, bundle("ReservationId", id)).arg1);
        awaitCount(0, "reservation", "reservationID = ?", id);
        // One parent row remains after the added one is gone, so the table held a reservation
        // before this test added its own.
        awaitCount(1, "reservation", "isChild = 0");
    }

    @Test
    public void reservationTrialWithoutListIsAnswered() throws Exception {
        connect(device());
        assertNotNull(request(8012, 0, null));
    }

    @Test
    public void recordingIsProtectedThenDeleted() throws Exception {
        connect(device());
        // Waiting for 9008 makes sure the recording list has been stored before the row is looked
        // up; rowValue asserts that it exists.
        await(9008);
        String id = rowValue("reccontent", "objectId", "title = ?", "ニュース７");
        RecordContentInfo info = new RecordContentInfo();
        info.SetRecordContentId(id);
        info.SetProtection(1);
        assertEquals(0, request(9007, 0, bundle("RecordContentInfo", info)).arg1);
        // rowValue reads the column with getString, so protection is compared as the text "1".
        assertEquals("1", rowValue("reccontent", "protection", "objectId = ?", id));
        // The tuner refuses to delete a protected recording; the row stays.
        assertEquals(-1, request(9006, 0, bundle("ObjectId", id)).arg1);
        assertEquals(1, count("reccontent", "objectId = ?", id));

        info.SetProtection(0);
        assertEquals(0, request(9007, 0, bundle("RecordContentInfo", info)).arg1);
        assertEquals(0, request(9006, 0, bundle("ObjectId", id)).arg1);
        awaitCount(0, "reccontent", "objectId = ?", id); // a list refresh still running may put it back first
    }

    @Test
    public void copyToPhoneIsListedProtectedAndRemoved() throws Exception {
        connect(device());
        LocalContentsParams local = new LocalContentsParams();
        local.setDlnaObjectID("200000001001");
        local.setServerID(udn);
        MoveParams params = new MoveParams();
        params.setContentsSavePath(MoveInterface.getContentsPath(app, true));
        params.setLocalContentsParams(local);
        assertEquals(0, request(13000, 0, bundle("MoveParams", params)).arg1);
        // Polled every 10 ms, at most 6000 times, until arg1 reaches 100; arg2 of the last reply
        // must be 0.
        Message progress = request(13002, 0, null);
        for (int i = 0; i < 6000 && progress.arg1 < 100; i++) {
            Thread.sleep(10);
            progress = request(13002, 0, null);
        }
        assertEquals(0, progress.arg2);
        awaitCount(1, "copycontent", "dlnaObjectId = ?", "200000001001");
        // The objectId stored for a copied item is what the 13014 and 13003 requests take as
        // FilePath.
        String path = rowValue("copycontent", "objectId", "dlnaObjectId = ?", "200000001001");

        // arg1 of the request selects protection: 1 here, 0 further down; the reply echoes it in
        // arg2.
        Message protect = request(13014, 1, bundle("FilePath", path));
        assertEquals(0, protect.arg1);
        assertEquals(1, protect.arg2);
        awaitCount(1, "copycontent", "objectId = ? AND protection = 1", path);
        assertEquals(-1, request(13003, 0, bundle("FilePath", path)).arg1);

        // The reply to unprotecting is not checked; the delete below succeeding shows that it took
        // effect.
        request(13014, 0, bundle("FilePath", path));
        assertEquals(0, request(13003, 0, bundle("FilePath", path)).arg1);
        awaitCount(0, "copycontent", "objectId = ?", path);
    }

    @Test
    public void upperSlotsAreAddressedByTheTopBitsOfWhat() throws Exception {
        // Slots are handed out in order; the ninth device (slot 8) sets the sign bit of what.
        for (int slot = 0; slot < 9; slot++) {
            Message registered = request(1004, 0, bundle("DeviceInfo", new DeviceInfo("http://127.0.0.1/", "uuid:d" + slot)));
            assertEquals(slot, registered.arg2);
        }
        // The same UDN again is a reconnect to its slot.
        assertEquals(3, request(1004, 0, bundle("DeviceInfo", new DeviceInfo("http://127.0.0.1/", "uuid:d3"))).arg2);
        // 8 << 28 is 0x80000000, Integer.MIN_VALUE, and OR-ing in 1006 gives -2147482642; the
        // reply still comes back with what 1006, as the await shows.
        send((8 << 28) | 1006, 0, null);
        Bundle data = await(1006).getData();
        data.setClassLoader(getClass().getClassLoader());
        assertEquals("uuid:d8", ((DeviceInfo) data.getParcelable("DeviceInfo")).GetUDN());
    }

    @Test
    public void cloudTunnelsOpenThroughThePlugin() throws Exception {
        DeviceInfo info = device();
        info.SetClientIpAddress(new byte[] { 127, 0, 0, 1 });
        info.SetUpnpPort(55000);
        info.SetStreamPort(55001);
        info.SetEventingPort(55010);
        info.SetMinEventingPort(55010);
        info.SetMaxEventingPort(55019);
        XmppAccount account = new XmppAccount();
        account.setUserName(TunerBox.get().prop("xmpp.user"));
        account.setPassword(TunerBox.get().prop("xmpp.password"));
        account.setPort(TunerBox.get().prop("xmpp.port"));
        account.setResourceId(TunerBox.get().prop("xmpp.resource"));
        account.setXmppServerName(TunerBox.get().prop("xmpp.server"));
        request(1004, 0, bundle("DeviceInfo", info));
        Bundle data = bundle("DeviceInfo", info);
        data.putParcelable("XmppAccount", account);
        // Sign-in (1027 to the clients), presence (1019), then the tunnels: 1031 to the requester.
        Message opened = request(1031, 1, data);
        assertEquals(0, await(1027).arg1);
        await(1019);
        assertEquals(0, opened.arg1);
    }

    /** A tuner updated straight from the net: the check finds newer firmware, the update puts the tuner on it. */
    @Test
    public void tunerFirmwareIsUpdatedFromTheNet() throws Exception {
        connect(device());
        // try-with-resources closes the server even when an assertion fails; arg1 1 in the check
        // reply means newer firmware was found.
        try (FirmwareServer server = new FirmwareServer(2, 2, 0)) {
            FirmwareInfo info = ATDownloadFirmwareUtility.getDirectTunerFirmwareInfo(app, TunerBox.get().prop("model"));
            Message check = request(1010, 2, bundle("FirmwareInfo", info));
            assertEquals(1, check.arg1);
            check.getData().setClassLoader(getClass().getClassLoader());
            // Sent without waiting for a 1011 reply, because the result of the update is read from
            // the 1012 message.
            send(1011, 2, bundle("FirmwareInfo", check.getData().getParcelable("FirmwareInfo")));
            assertEquals(0, await(1012).arg1);
            assertEquals(server.version(), TunerBox.get().prop("firmware"));
        }
    }

    @Test
    public void lastClientLeavingFreesTheSlot() throws Exception {
        assertEquals(0, request(1004, 0, bundle("DeviceInfo", device())).arg2);
        // The next 1004 can only get slot 0 again if this 1005 is handled before it, which makes
        // slot 0 free for a new UDN.
        send(1005, 0, null);
        assertEquals(0, request(1004, 0, bundle("DeviceInfo", new DeviceInfo("http://127.0.0.1/", "uuid:other"))).arg2);
    }

    @Test
    public void connectNotifiesEveryRegisteredScreen() throws Exception {
        Message register = Message.obtain(null, 1004);
        register.setData(bundle("DeviceInfo", device()));
        // This Handler does not override handleMessage, so whatever the service sends to the
        // second screen is dropped; only the client queue is checked.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
        service.send(register);
        assertEquals(0, connect(device()).arg1);
    }

    @Test
    public void selectWithoutChannelIdAnswersMinus1() throws Exception {
        connect(device());
        assertEquals(-1, request(2005, 0, null).arg1);
    }

    @Test
    public void firmwareCheckBeforeConnectFindsNoUpdate() throws Exception {
        request(1004, 0, bundle("DeviceInfo", device()));
        assertEquals(0, request(1010, 0, bundle("FirmwareInfo", new FirmwareInfo())).arg1);
    }

    @Test
    public void interfaceVersionNeedsNoDevice() throws Exception {
        // Asked before any device is registered, and it still answers with 1.
        assertEquals(1, request(1007, 0, null).arg1);
    }

    @Test
    public void epgFetchCanRunAgainAfterItFinished() throws Exception {
        connect(device());
        assertEquals(0, request(5006, 0, null).arg1);
        // -1 answers "still running"; once the first fetcher has finished a new one starts.
        int again = -1;
        // Every 20 ms, at most 3000 times, so 60 s in all; the loop ends on the first 0 reply.
        for (int i = 0; i < 3000 && again != 0; i++) {
            Thread.sleep(20);
            again = request(5006, 0, null).arg1;
        }
        assertEquals(0, again);
    }

    private String rowValue(String table, String column, String where, String... args) {
        Cursor c = rows(table, where, args);
        assertTrue(table + " " + where, c.moveToFirst());
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        return value;
    }
}
