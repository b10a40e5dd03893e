package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.co.quavirel.standin.TunerBox;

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

		// repeat on (the switch shows while repeat is off): the tuner previews the dates it would record (8009)
		assertEquals(true, edit.get().findViewById(R.id.repeat_recording_switch).isShown());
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

	/** Job 2: a new date/time reservation (channel, date, time, days) at the time of another is refused. */
	@Test
	public void dateTimeReservationConflictIsRefused() throws Exception {
		final ListsStand stand = new ListsStand();
		stand.channels();
		ActivityController<ATReservationListActivity> list =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		list.get().onOptionsItemSelected(new RoboMenuItem(R.id.datetime_reservation_item));
		final ATReservationEditActivity edit = Robolectric.buildActivity(ATReservationEditActivity.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		ListsStand.idle();
		// channel: the second terrestrial one in the channel dialog
		tap(edit, R.id.broadcast_row);
		ATReservationEditActivity.ThreeChannelListDialog channels = (ATReservationEditActivity.ThreeChannelListDialog)
				edit.getFragmentManager().findFragmentByTag("StationTV");
		ListView tr = find(channels.getDialog().getWindow().getDecorView(), ListView.class);
		tr.performItemClick(tr.getAdapter().getView(1, null, tr), 1, 1);
		ListsStand.idle();
		assertEquals(true, ((TextView) edit.findViewById(R.id.broadcast_station_text)).getText().toString().endsWith("スタンド教育"));
		// date and time: those of the tuner's reservation 0x00000001
		int start = Integer.parseInt(stand.value("reservation", "scheduledStartDateTime", "reservationID = ?", "0x00000001"));
		int duration = Integer.parseInt(stand.value("reservation", "scheduledDuration", "reservationID = ?", "0x00000001"));
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		at.setTimeInMillis(start * 1000L);
		tap(edit, R.id.start_date_row);
		((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(
				at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int row : new int[] { R.id.start_time_row, R.id.end_time_row }) {
			tap(edit, row);
			TimePicker picker = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), TimePicker.class);
			picker.setHour(at.get(Calendar.HOUR_OF_DAY));
			picker.setMinute(at.get(Calendar.MINUTE));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ListsStand.idle();
			at.add(Calendar.SECOND, duration);
		}
		// repeat Monday to Friday (this model's day ranges)
		edit.findViewById(R.id.repeat_recording_switch).performClick();
		tap(edit, R.id.week_row);
		ListView days = ShadowAlertDialog.getLatestAlertDialog().getListView();
		days.performItemClick(days.getAdapter().getView(2, null, days), 2, 2);
		assertEquals(View.GONE, edit.findViewById(R.id.labelname_row).getVisibility()); // no labels on this model
		tap(edit, R.id.apply_button);
		stand.until(() -> edit.getString(R.string.label_duplicate_datetime_reservation_err)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(false, edit.isFinishing());
		assertEquals(1, TunerBox.get().reservationIds().size());
	}

	/** A tap on the edit screen after its 500 ms lock against repeated taps. */
	static void tap(android.app.Activity a, int id) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		a.findViewById(id).performClick();
		ListsStand.idle();
	}

	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	/** Job 1: the storage bar shows the free and reserved hours; the filters switch between the lists. */
	@Test
	public void storageBarAndFilters() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATReservationListActivity> c =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 1);
		final ATHardDiskInfoView bar = c.get().findViewById(R.id.harddisk_info_view);
		stand.until(() -> bar.getFreeHours() > 0);
		assertEquals(1.5f, bar.getReservationHours(), 0f); // the 90-minute film
		c.get().getActionBar().setSelectedNavigationItem(1); // only reservations overlapping another
		stand.until(() -> c.get().getListAdapter().getCount() == 0);

		// a 30-minute date/time reservation on another channel in the middle of the film
		ReservationInfo info = new ReservationInfo();
		info.SetChannelId("TR_1032");
		info.SetTitle("手動");
		info.SetReservationType(1);
		info.SetStartTime(Integer.parseInt(stand.value("reservation", "scheduledStartDateTime", "reservationID = ?", "0x00000001")) + 1800);
		info.SetDuration(1800);
		assertEquals(0, stand.request(8003, ListsStand.bundle("ReservationInfo", info)).arg1);
		stand.until(() -> c.get().getListAdapter().getCount() == 2);
		assertEquals(2.0f, bar.getReservationHours(), 0f);
		c.get().getActionBar().setSelectedNavigationItem(0);
		stand.until(() -> c.get().getListAdapter().getCount() == 2);
	}

	/**
	 * Jobs 1 and 2: a row shows its title and its info button shows its program; the row opens the reservation for editing,
	 * where protection set changes the tuner's reservation (no new one); opened again, it is deleted.
	 */
	@Test
	public void detailEditsThenRowDeletesReservation() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATReservationListActivity> c =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 1);
		ListView lv = c.get().getListView();
		RecordingJobTest.shownRow(lv).findViewById(R.id.info_button).performClick(); // the row as shown: title, times apart, button
		ATProgramDetailActivity detail = Robolectric.buildActivity(ATProgramDetailActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		assertEquals("名作映画劇場", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
		assertEquals("往年の名作を放送", ((TextView) detail.findViewById(R.id.program_detail_text)).getText().toString());

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		final ATReservationEditActivity edit = Robolectric.buildActivity(ATReservationEditActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		ListsStand.idle();
		tap(edit, R.id.protect_rec_switch);
		tap(edit, R.id.apply_button);
		stand.until(() -> "1".equals(stand.value("reservation", "protection", "reservationID = ?", "0x00000001")));
		stand.until(() -> edit.isFinishing()); // the table changes before the screen has the tuner's reply
		assertEquals(java.util.Arrays.asList("0x00000001"), TunerBox.get().reservationIds());

		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		final ATReservationEditActivity again = Robolectric.buildActivity(ATReservationEditActivity.class,
				shadowOf(c.get()).getNextStartedActivity()).setup().get();
		ListsStand.idle();
		tap(again, R.id.delete_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stand.until(() -> again.isFinishing());
		assertEquals(0, TunerBox.get().reservationIds().size());
	}

	/** Job 1: the list protects, unprotects, then deletes, the selected reservation on the tuner (its action mode's menu). */
	@Test
	public void listProtectsThenDeletes() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATReservationListActivity> c =
				Robolectric.buildActivity(ATReservationListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 1);
		MultiChoiceListView list = (MultiChoiceListView) c.get().getListView();
		list.startMultiChoice();
		list.setItemChecked(0, true);
		assertEquals(true, list.getActionModeMenu().performIdentifierAction(R.id.program_protect, 0));
		stand.until(() -> "1".equals(stand.value("reservation", "protection", "reservationID = ?", "0x00000001"))
				&& ((Reservation) c.get().getListAdapter().getItem(0)).isProtected()); // the list has the tuner's answer

		list.startMultiChoice(); // now protected: only the unprotect is offered
		list.setItemChecked(0, true);
		assertEquals(false, list.getActionModeMenu().findItem(R.id.program_protect).isVisible());
		assertEquals(true, list.getActionModeMenu().performIdentifierAction(R.id.program_unprotect, 0));
		stand.until(() -> "0".equals(stand.value("reservation", "protection", "reservationID = ?", "0x00000001")));

		list.startMultiChoice();
		list.setItemChecked(0, true);
		c.get().onMenuItemSelected(new RoboMenuItem(R.id.menu_item_delete));
		ListsStand.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stand.until(() -> stand.value("reservation", "reservationID", "reservationID = ?", "0x00000001") == null);
		stand.until(() -> c.get().getListAdapter().getCount() == 0);
	}
}
