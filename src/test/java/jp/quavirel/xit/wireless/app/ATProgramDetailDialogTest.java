package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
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
	public static class Events extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			if (u.getPath().endsWith("event")) {
				// title, channelTableID, genre1, eventID, start, end, description, longDescription, eventShare, eventShareEventID, caProgramInfo, eventShareServiceID
				c.addRow(Arrays.asList("ドラマ特集", "TR_7fe00400", 0x30, 1234, 2000000000, 2000003600, "第1話", "出演者ほか", 0, 0, 0, 0).toArray());
			}
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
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
}
