/*
 * Tests ATCopyConfirmActivity on recordings supplied by ListsStand. CopyJobTest.openConfirm starts
 * the screen with object ids, CopyJobTest.filled waits for its list, and an alert dialog names why
 * entries were left out. The start button is then pressed under storage sizes set through
 * ShadowStatFs. TunerBox's change log is counted for entries beginning with "move " to see whether
 * a request was sent. ShadowVenenoManage is reset at the start of each test.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.quavirel.db.ProviderUris;
import jp.co.quavirel.standin.ShadowVenenoManage;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;

/** The rules the copy confirmation rests on: what is left out, the summary, the size limit. */
@RunWith(RobolectricTestRunner.class)
public class ATCopyConfirmActivityTest {

	@Test
	public void copiedAndCopyNeverAreLeftOutAndTooLargeIsRefused() throws Exception {
		ShadowVenenoManage.reset();
		ListsStand stand = new ListsStand();
		// Marking 1001 as already copied before the screen opens is what excludes it from the
		// list.
		CopyJobTest.copied(stand, "200000001001");
		// 1001 is on the phone already, 1002 (protected, 30 min) may be copied, 1003 is copy-never
		ATCopyConfirmActivity confirm = CopyJobTest.openConfirm(stand, "200000001001", "200000001002", "200000001003");
		// Of the three ids only 1002 remains, and the latest dialog carries the message for items
		// already moved.
		assertEquals(1, CopyJobTest.filled(confirm).getCount());
		assertEquals("200000001002", confirm.getListAdapter().getItem(0));
		assertEquals(confirm.getString(R.string.move_exclude_moved_dialog_message),
				((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// 30 min at the best quality: 1800 s * 5000 / 8e6 = 1.125, shown rounded up; 16 GB free
		assertEquals(String.format(confirm.getString(R.string.label_copy_size), 1.2, 16.0),
				((TextView) confirm.findViewById(R.id.text_copy_size)).getText().toString());

		// with 1 GB free the copy is refused before anything is sent
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// The start button sits in the action bar's custom view; idling afterwards lets the
		// refusal dialog appear.
		confirm.getActionBar().getCustomView().findViewById(R.id.button_start_copy).performClick();
		ListsStand.idle();
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(confirm.getString(R.string.message_start_copy_error_size),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// Exactly one change-log entry starts with "move ", and by the comment above the refused
		// press itself sends none.
		assertEquals(1, TunerBox.get().changes().stream().filter(c -> c.startsWith("move ")).count());
	}

	@Test
	public void recordingNowAndProtectedLastCopyAreLeftOut() throws Exception {
		ShadowVenenoManage.reset();
		// Each spec is one comma-separated recording row, described by its trailing comment.
		ListsStand stand = ListsStand.with("recording.4=1004,TR,1048,0,120,1000,0,10,スポーツ中継", // on air now
				"recording.5=1005,BS,101,-60,60,1000,1,1,BSニュース"); // protected, one copy left
		// Waits until the provider holds the row for 1005, the last one added, before any screen
		// opens.
		ListsStand.until(() -> stand.value("reccontent", "objectId", "objectId = ?", "200000001005") != null);
		String[][] cases = { { "200000001004", stand.app.getString(R.string.move_exclude_recording_dialog_message) },
				{ "200000001005", stand.app.getString(R.string.move_exclude_copycount_one_protection_dialog_message) } };
		// Each case opens its own confirm screen, with the excluded id first and 1001 second. Only
		// 1001 may remain, and the dialog must show that case's message.
		for (String[] c : cases) {
			ATCopyConfirmActivity confirm = CopyJobTest.openConfirm(stand, c[0], "200000001001");
			assertEquals(1, CopyJobTest.filled(confirm).getCount());
			assertEquals("200000001001", confirm.getListAdapter().getItem(0));
			assertEquals(c[1], message(ShadowAlertDialog.getLatestDialog()));
		}
	}

	@Test
	public void overFourteenHoursOrFiveHundredCopiesIsRefused() throws Exception {
		ShadowVenenoManage.reset();
		// The 15-hour recording passes the list filter and is refused only when the start button
		// is pressed.
		ListsStand stand = ListsStand.with("recording.4=1004,BS,141,-2000,900,1000,0,10,長時間"); // 15 hours
		ListsStand.until(() -> stand.value("reccontent", "objectId", "objectId = ?", "200000001004") != null);
		ATCopyConfirmActivity confirm = CopyJobTest.openConfirm(stand, "200000001004");
		assertEquals(1, CopyJobTest.filled(confirm).getCount());
		// The counts are free blocks, which at 4096 bytes each give the 64 GB, and the 1 GB above.
		// That much space rules out the size check, so this refusal must come from the duration
		// limit.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16777216, 16777216, 16777216); // 64 GB free
		confirm.getActionBar().getCustomView().findViewById(R.id.button_start_copy).performClick();
		ListsStand.idle();
		assertEquals(confirm.getString(R.string.message_start_copy_error_time), message(ShadowAlertDialog.getLatestDialog()));

		// 500 copies on the phone already: the one more is refused first
		ContentValues[] copies = new ContentValues[500];
		// Each of the 500 rows has a distinct objectId and inSdCard 0, so all of them count as
		// copies on the phone.
		for (int i = 0; i < copies.length; i++) {
			copies[i] = new ContentValues();
			copies[i].put("objectId", "/copies/" + i);
			copies[i].put("inSdCard", 0);
		}
		stand.app.getContentResolver().bulkInsert(ProviderUris.CopyContentUris.uri, copies);
		confirm.getActionBar().getCustomView().findViewById(R.id.button_start_copy).performClick();
		ListsStand.idle();
		// The expected text joins three resources, the second and third each formatted with 1.
		assertEquals(confirm.getString(R.string.message_start_copy_error_copycount1)
				+ confirm.getString(R.string.message_start_copy_error_copycount2, 1)
				+ confirm.getString(R.string.message_start_copy_error_copycount3, 1), message(ShadowAlertDialog.getLatestDialog()));
		// No entry at all starts with "move ", so neither refusal sent a request.
		assertEquals(0, TunerBox.get().changes().stream().filter(c -> c.startsWith("move ")).count());
	}

	/**
	 * Returns the message text of a dialog by reading its standard android.R.id.message view.
	 */
	static String message(android.app.Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
