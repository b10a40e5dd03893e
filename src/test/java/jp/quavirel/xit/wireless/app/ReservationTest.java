package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;

/** The local checks the edit screen runs before it sends a reservation: Reservation.canRecord's codes, their messages. */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {
	private Application app;

	@Before
	public void provider() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
		Robolectric.setupContentProvider(AirTunerContentProvider.class, "stationmobile2_lucastation.provider");
		FeatureFlags.setMode(10);
	}

	/** A row of the reservation table as the service writes it. */
	static ContentValues row(String id, int type, String channel, int eventId, int start, int duration) {
		ContentValues v = new ContentValues();
		v.put("reservationID", id);
		v.put("reservationType", type);
		v.put("channelTableID", channel);
		v.put("eventID", eventId);
		v.put("title", "番組" + id);
		v.put("scheduledStartDateTime", start);
		v.put("scheduledDuration", duration);
		v.put("totalDesiredRecordCount", 1);
		v.put("currentRecordCount", 0);
		v.put("scheduleState", 0);
		v.put("isChild", 0);
		v.put("protection", 0);
		return v;
	}

	static Reservation reservation(int type, String channel, int eventId, int start, int duration) {
		Reservation r = new Reservation();
		r.setReservationType(type);
		r.setChannelId(channel);
		r.setEventId(eventId);
		r.setStartTime(start);
		r.setDuration(duration);
		r.setRecordCount(1);
		return r;
	}

	static DeviceInfo storage(DeviceInfo.StrageState state, long freeBytes) {
		DeviceInfo info = new DeviceInfo("http://127.0.0.1:55000/", "uuid:test");
		info.SetStorageState(state);
		info.SetStorageFreeByte(freeBytes);
		return info;
	}

	@Test
	public void canRecordCodes() {
		final long gb = 1024L * 1024L * 1024L;
		DeviceInfo usable = storage(DeviceInfo.StrageState.USEABLE, 100 * gb);
		app.getContentResolver().bulkInsert(ProviderUris.ReservationUris.uri, new ContentValues[] {
				row("0x00000001", 2, "TR7fe000400", 4003, 1800000000, 3600),
				row("0x00000002", 1, "BS4010101", 0, 1800090000, 1800) });

		// free of conflicts and storage: recordable
		Reservation fresh = reservation(2, "TR7fe000400", 4004, 1800003600, 3600);
		assertEquals(0, fresh.canRecord(app, usable));
		assertEquals(0, fresh.canRecord(app, null)); // no device info: storage not checked
		// storage states and space (one hour needs 7.5 * 1024 MB)
		assertEquals(6, fresh.canRecord(app, storage(DeviceInfo.StrageState.NOT_CONNECTED, 100 * gb)));
		assertEquals(5, fresh.canRecord(app, storage(DeviceInfo.StrageState.NOT_INITIALIZED, 100 * gb)));
		assertEquals(7, fresh.canRecord(app, storage(DeviceInfo.StrageState.USEABLE, 7 * gb)));
		// the edit screen's check of a new reservation refuses it with its message (the guide calls it so too)
		ATReservationEditActivity screen = new ATReservationEditActivity();
		assertEquals(false, screen.checkReservation(app, storage(DeviceInfo.StrageState.USEABLE, 7 * gb), fresh, true));
		assertEquals(app.getString(R.string.message_hdd_capacity_over_err), ShadowToast.getTextOfLatestToast());
		// the same program on the same channel is already reserved
		assertEquals(2, reservation(2, "TR7fe000400", 4003, 1800000000, 3600).canRecord(app, usable));
		// ... unless it is that reservation being edited
		Reservation edited = reservation(2, "TR7fe000400", 4003, 1800000000, 3600);
		edited.setReservationId("0x00000001");
		assertEquals(0, edited.canRecord(app, usable));
		// a date/time reservation with the same start and length as another
		assertEquals(1, reservation(1, "TR7fe000400", 0, 1800090000, 1800).canRecord(app, usable));

		// limits: 100 pending reservations, then 500 recordings on the tuner
		ContentValues[] many = new ContentValues[97];
		for (int i = 0; i < many.length; i++) {
			many[i] = row("0x1" + i, 1, "TR7fe000400", 0, 1900000000 + i * 3600, 60);
		}
		app.getContentResolver().bulkInsert(ProviderUris.ReservationUris.uri, many);
		assertEquals(0, fresh.canRecord(app, usable));
		app.getContentResolver().bulkInsert(ProviderUris.ReservationUris.uri, new ContentValues[] {
				row("0x2", 1, "TR7fe000400", 0, 2000000000, 60) });
		assertEquals(3, fresh.canRecord(app, usable));
		assertEquals(false, screen.checkReservation(app, usable, fresh, true));
		assertEquals(app.getString(R.string.message_reservation_count_over_err), ShadowToast.getTextOfLatestToast());
		app.getContentResolver().delete(ProviderUris.ReservationUris.uri, "reservationID = ?", new String[] { "0x2" });
		ContentValues[] recordings = new ContentValues[500];
		for (int i = 0; i < recordings.length; i++) {
			recordings[i] = new ContentValues();
			recordings[i].put("objectId", "2000000" + i);
		}
		app.getContentResolver().bulkInsert(ProviderUris.RecContentUris.uri, recordings);
		assertEquals(4, fresh.canRecord(app, usable));
	}
}
