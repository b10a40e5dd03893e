package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import jp.quavirel.xit.common.ReadOnlyProvider;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The program detail dialog on the viewing screen: shows the program and reserves it through the reservation editor. */
@RunWith(RobolectricTestRunner.class)
public class ATProgramDetailDialogTest {

	/** the tuner's event table with one program (and no reservations) */
	public static class Events extends ReadOnlyProvider {
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			if (u.getPath().endsWith("event")) {
				// title, channelTableID, genre1, eventID, start, end, description, longDescription, eventShare, eventShareEventID, caProgramInfo, eventShareServiceID
				c.addRow(Arrays.asList("ドラマ特集", "TR_7fe00400", 0x30, 1234, 2000000000, 2000003600, "第1話", "出演者ほか", 0, 0, 0, 0).toArray());
			}
			return c;
		}
	}

	@Test
	public void showsTheProgramAndOpensTheReservationEditorForIt() {
		Robolectric.setupContentProvider(Events.class, ProviderUris.getAuthority());
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ATProgramDetailDialog dialog = new ATProgramDetailDialog(a);
		dialog.setProgramId("1234", "1024");
		dialog.show(a.getFragmentManager(), "detail");
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog shown = (AlertDialog) dialog.getDialog();
		assertEquals("ドラマ特集", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
		assertEquals("出演者ほか", ((TextView) shown.findViewById(R.id.program_long_detail_text)).getText().toString());

		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ATReservationEditActivity.class.getName(), next.getComponent().getClassName());
		Reservation r = (Reservation) next.getSerializableExtra("RESERVATION_ENTITY");
		assertEquals("ドラマ特集", r.getTitle());
		assertEquals(1234, r.getEventId());
		assertEquals(3600, r.getDuration());
		assertEquals("TR_7fe00400", r.getChannelId());
	}

	/** Job 9 on the viewing screen and the tuner: the split bar's schedule of the channel opens the tuner's reserved
	 *  program in the detail dialog, whose button opens that reservation in the editor; a channel with no programs left empties it. */
	@Test
	public void scheduleOpensTheReservedProgramAndItsReservationForEditing() throws Exception {
		ListsStand stand = new ListsStand();
		ATScreenActivity screen = stand.screen();
		ATSplitBar bar = (ATSplitBar) screen.findViewById(R.id.slidbar);
		bar.onTapped(screen.findViewById(R.id.buttonprogramlist_tab));
		android.widget.ListView list = (android.widget.ListView) ((android.view.View) org.robolectric.util.ReflectionHelpers
				.getField(bar, "programListView")).findViewById(R.id.listview01);
		// TR_1024's programs; 名作映画劇場 (event 4003) is the tuner's reservation 0x00000001
		ListsStand.until(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				ChannelSettings p = (ChannelSettings) list.getAdapter().getItem(i);
				if (p.getTableId() == 4003 && "0x00000001".equals(p.getIconName())) {
					return shadowOf(list).performItemClick(i);
				}
			}
			return false;
		});
		ListsStand.idle();
		AlertDialog shown = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListsStand.until(() -> "名作映画劇場".equals(((TextView) shown.findViewById(R.id.title_text)).getText().toString()));
		assertEquals(screen.getString(R.string.label_reservation_info), shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListsStand.idle();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(ATReservationEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("RESERVATION_MODE", -1));
		assertEquals("0x00000001", ((Reservation) edit.getSerializableExtra("RESERVATION_ENTITY")).getReservationId());

		// a channel with no programs left: the schedule shows its empty view, not the last channel's rows
		ReservationScheduleManager.getInstance().loadChannelSchedule(screen, "TR_0000");
		android.view.View empty = ((android.view.View) list.getParent()).findViewById(R.id.empty);
		ListsStand.until(() -> empty.getVisibility() == android.view.View.VISIBLE && list.getAdapter().getCount() == 0);
	}
}
