/*
 * Exercises ControlInterface against a TunerBox through the app's content provider. Before each
 * test the box is reset and the app is given a signature so the provider admits it. The provider
 * is then registered, and init, setServerUUID with the box's udn and connect must each return 0
 * before the box's events are awaited. The tests pair and read channels, create and delete a
 * reservation, toggle recording protection, and bracket a direct provider insert with the
 * before/after content update calls.
 */
package jp.co.quavirel.AirTunerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.Signature;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;

import jp.co.quavirel.standin.TunerBox;

/**
 * The ControlInterface paths the tuner service uses, against the stand-in tuner box.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlInterfaceTest {
    private ControlInterface ci;
    private TunerBox box;

    @Before
    public void connect() {
        // Reset first so every test starts from the same box state, whatever an earlier test
        // changed.
        TunerBox.reset();
        box = TunerBox.get();
        // the installed app is signed: the provider admits signed partner apps only
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
        Robolectric.setupContentProvider(AirTunerContentProvider.class, ProviderUris.getAuthority());
        ci = new ControlInterface(app);
        assertEquals(0, ci.init());
        assertEquals(0, ci.setServerUUID(0, 0, 0, 0, 0, 0, box.prop("udn").getBytes(), new byte[] { 127, 0, 0, 1 },
                new byte[] { 2, 0, 0, 0, 0, 1 }, NetworkInterfaceModeT.NetworkInterface_BAUL201));
        assertEquals(0, ci.connect("http://127.0.0.1:55000/"));
        box.awaitEvents();
    }

    @Test
    public void connectPairsAndReadsTheTuner() {
        assertEquals(box.prop("udn"), ci.getAirTunerInfo(true).getUniqueDeviceName());
        // The key from requestPairingKey is accepted with 0, while the short wrong key at the end
        // gets -1.
        assertEquals(0, ci.requestPairingAuth(ci.requestPairingKey()));
        assertEquals(box.prop("xmpp.user"), ((XmppAccount) ci.getXmppAccount().getObject()).getUserName());
        ChannelInfo[] channels = ci.getChannelList().getObjectArray();
        // The box lists five channels, and selecting the first makes its current program the
        // watching event.
        assertEquals(5, channels.length);
        assertEquals(0, ci.selectChannel(channels[0]));
        assertEquals("ニュース７", ci.getWatchingEventInfo().getTitle());
        assertEquals(-1, ci.requestPairingAuth(new byte[] { 1, 2, 3 }));
    }

    @Test
    public void reservationChangesNotifyTheClient() {
        final List<String> seen = new ArrayList<String>();
        // Each update notification adds one entry, which is counted at the end.
        ci.setNotifyReservationUpdateCallback(() -> seen.add("update"));
        ReservationInfo request = new ReservationInfo();
        request.setServiceId(1032);
        request.setEventId(5002);
        ReturnValue created = ci.createDmsReservation(request);
        String id = ((ReservationInfo) created.getObject()).getId();
        assertEquals("趣味の園芸", ((ReservationInfo) created.getObject()).getTitle());
        // Only top-level reservations (isChild 0) are counted: there are two, the new one
        // included.
        assertEquals(2, java.util.Arrays.stream(ci.getRecReserveList()).filter(r -> r.getIsChild() == 0).count());
        assertEquals(0, ci.deleteDmsReservation(id));
        // Deleting the same id a second time fails.
        assertEquals(-1, ci.deleteDmsReservation(id));
        box.awaitEvents();
        // Two notifications are expected across one create, one successful delete and one failed
        // delete.
        assertEquals(2, seen.size());
    }

    @Test
    public void protectedRecordingIsNotDeleted() {
        String id = ci.getRecContentList()[0].getId();
        RecContentInfo change = new RecContentInfo();
        change.setProtection(1);
        assertEquals(0, ci.updateDmsContent(id, change));
        // With protection set to 1, delete returns -1. After protection is set back to 0, the
        // delete succeeds and the recording can no longer be read.
        assertEquals(-1, ci.deleteDmsContent(id));
        change.setProtection(0);
        ci.updateDmsContent(id, change);
        assertEquals(0, ci.deleteDmsContent(id));
        assertNull(ci.getRecContentInfo(id, false));
        assertTrue(ci.getAirTunerInfo().getStorageFreeByte() > 0);
    }

    @Test
    public void newRecordingIsReportedAsNewNotAsEdited() {
        Application app = RuntimeEnvironment.getApplication();
        // The insert goes straight through the content resolver between beforeContentDBUpdate and
        // afterContentDBUpdate, and the box must record it as new content with 1004, not as an
        // edit.
        ci.beforeContentDBUpdate();
        ContentValues row = new ContentValues();
        row.put("objectId", "200000001004");
        row.put("creationTime", 1);
        app.getContentResolver().bulkInsert(ProviderUris.RecContentUris.uriForParent(box.prop("udn")), new ContentValues[] { row });
        ci.afterContentDBUpdate();
        assertTrue(box.changes().toString(), box.changes().contains("contentInfoNew [1004]"));
    }
}
