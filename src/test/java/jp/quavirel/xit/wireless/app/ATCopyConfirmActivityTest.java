package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.quavirel.standin.ShadowVenenoManage;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;

/** The rules the copy confirmation rests on: what is left out, the summary, the size limit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = jp.quavirel.host.ShadowSpinnerOnChange.class)
public class ATCopyConfirmActivityTest {

	@Test
	public void copiedAndCopyNeverAreLeftOutAndTooLargeIsRefused() throws Exception {
		ShadowVenenoManage.reset();
		ListsStand stand = new ListsStand();
		CopyJobTest.copied(stand, "200000001001");
		// 1001 is on the phone already, 1002 (protected, 30 min) may be copied, 1003 is copy-never
		ATCopyConfirmActivity confirm = CopyJobTest.openConfirm(stand, "200000001001", "200000001002", "200000001003");
		assertEquals(1, CopyJobTest.filled(confirm).getCount());
		assertEquals("200000001002", confirm.getListAdapter().getItem(0));
		assertEquals(confirm.getString(R.string.move_exclude_moved_dialog_message),
				((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// 30 min at the best quality: 1800 s * 5000 / 8e6 = 1.125, shown rounded up; 16 GB free
		assertEquals(String.format(confirm.getString(R.string.label_copy_size), 1.2, 16.0),
				((TextView) confirm.findViewById(R.id.text_copy_size)).getText().toString());

		// with 1 GB free the copy is refused before anything is sent
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		confirm.getActionBar().getCustomView().findViewById(R.id.button_start_copy).performClick();
		ListsStand.idle();
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(confirm.getString(R.string.message_start_copy_error_size),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		assertEquals(1, TunerBox.get().changes().stream().filter(c -> c.startsWith("move ")).count());
	}
}
