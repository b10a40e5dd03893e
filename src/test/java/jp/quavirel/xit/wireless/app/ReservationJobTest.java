package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MultiChoiceListView;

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
		final LinearLayout dates = edit.get().findViewById(R.id.recording_setting_list_layout);
		stand.until(() -> dates.getChildCount() > 0);
		assertEquals(null, stand.value("reservation", "reservationID", "eventID = 5002")); // a preview adds nothing
		edit.get().findViewById(R.id.repeat_recording_switch).performClick();

		edit.get().findViewById(R.id.apply_button).performClick();
		stand.until(() -> edit.get().isFinishing());
		stand.until(() -> stand.value("reservation", "reservationID", "eventID = 5002") != null);

		final ActivityController<ATReservationListActivity> list =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		stand.until(() -> list.get().getListAdapter() != null && list.get().getListAdapter().getCount() == 2);
		boolean shown = false;
		for (int i = 0; i < 2; i++) {
			shown |= program.getTitle().equals(((Reservation) list.get().getListAdapter().getItem(i)).getTitle());
		}
		assertEquals(true, shown);
	}

	/** Job 1: the list protects, then deletes, the selected reservation on the tuner. */
	@Test
	public void listProtectsThenDeletes() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATReservationListActivity> c =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 1);
		MultiChoiceListView list = (MultiChoiceListView) c.get().getListView();
		list.startMultiChoice();
		list.setItemChecked(0, true);
		c.get().onMenuItemSelected(new RoboMenuItem(R.id.program_protect));
		stand.until(() -> "1".equals(stand.value("reservation", "protection", "reservationID = ?", "0x00000001")));

		list.startMultiChoice();
		list.setItemChecked(0, true);
		c.get().onMenuItemSelected(new RoboMenuItem(R.id.menu_item_delete));
		ListsStand.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stand.until(() -> stand.value("reservation", "reservationID", "reservationID = ?", "0x00000001") == null);
		stand.until(() -> c.get().getListAdapter().getCount() == 0);
	}
}
