package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.quavirel.lucastation.wireless.app.R;

/** Job 2 then job 1: a program is reserved on the edit screen and shows in the reservation list. */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobTest {

	@Test
	public void reservationFromProgramShowsInList() throws Exception {
		final ListsStand stand = new ListsStand();
		stand.until(() -> stand.value("event", "scheduledStartTime", "eventID = 5002") != null);
		// the new type-2 reservation the program detail screen hands on (createReservationAndOpen)
		Reservation program = new Reservation();
		program.setTitle(stand.value("event", "title", "eventID = 5002"));
		program.setEventId(5002);
		program.setReservationType(2);
		int start = Integer.parseInt(stand.value("event", "scheduledStartTime", "eventID = 5002"));
		program.setStartTime(start);
		program.setDuration(Integer.parseInt(stand.value("event", "scheduledEndTime", "eventID = 5002")) - start);
		program.setChannelId(stand.value("event", "channelTableID", "eventID = 5002"));
		program.setTimeMigration(true);
		Intent intent = new Intent(stand.app, ATReservationEditActivity.class)
				.putExtra("RESERVATION_ENTITY", program).putExtra("RESERVATION_MODE", 0);
		final ActivityController<ATReservationEditActivity> edit =
				Robolectric.buildActivity(ATReservationEditActivity.class, intent).setup();
		ListsStand.idle();

		// repeat on: the tuner previews the dates it would record (8009)
		edit.get().findViewById(R.id.repeat_recording_switch).performClick();
		Thread.sleep(300);
		ListsStand.idle();
		assertEquals(null, stand.value("reservation", "reservationID", "eventID = 5002")); // a preview adds nothing
		edit.get().findViewById(R.id.repeat_recording_switch).performClick();

		edit.get().findViewById(R.id.apply_button).performClick();
		stand.until(() -> edit.get().isFinishing());
		assertNotNull(stand.value("reservation", "reservationID", "eventID = 5002"));

		final ActivityController<ATReservationListActivity> list =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		stand.until(() -> list.get().getListAdapter() != null && list.get().getListAdapter().getCount() == 2);
		boolean shown = false;
		for (int i = 0; i < 2; i++) {
			shown |= program.getTitle().equals(((Reservation) list.get().getListAdapter().getItem(i)).getTitle());
		}
		assertEquals(true, shown);
	}
}
