package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MultiChoiceListView;

/** Job 3: deleting several recordings on the tuner list; the protected one is refused and stays. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

	@Test
	public void protectedRecordingIsNotDeleted() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 3);

		MultiChoiceListView list = (MultiChoiceListView) c.get().getListView();
		list.startMultiChoice();
		ListAdapter adapter = c.get().getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			String id = (String) adapter.getItem(i);
			if (id.equals("200000001002") || id.equals("200000001003")) list.setItemChecked(i, true);
		}
		c.get().onMenuItemSelected(new RoboMenuItem(R.id.menu_item_delete));
		ListsStand.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		stand.until(() -> stand.value("reccontent", "objectId", "objectId = ?", "200000001003") == null);
		stand.until(() -> c.get().getString(R.string.messege_content_delete_protect_err)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", stand.value("reccontent", "protection", "objectId = ?", "200000001002"));
		assertEquals("200000001001", stand.value("reccontent", "objectId", "objectId = ?", "200000001001"));
	}

	/** Job 4: the recording's detail screen protects it on the tuner. */
	@Test
	public void detailProtectsRecording() throws Exception {
		final ListsStand stand = new ListsStand();
		// as the list's info button hands it on
		Intent intent = new Intent(stand.app, ATRecContentEditActivity.class)
				.putExtra("REC_CONTENT_KEY", ContentDao.findCopyInfoById(stand.app, "200000001001"));
		ATRecContentEditActivity detail = Robolectric.buildActivity(ATRecContentEditActivity.class, intent).setup().get();
		ListsStand.idle();
		detail.findViewById(R.id.protect_switch).performClick();
		stand.until(() -> "1".equals(stand.value("reccontent", "protection", "objectId = ?", "200000001001")));
	}

	/** Job 3: a tapped recording goes back to the viewing screen to be played (result -5 with its id). */
	@Test
	public void tappedRecordingIsPlayed() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 3);
		String id = (String) c.get().getListAdapter().getItem(0);
		android.widget.ListView list = c.get().getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		stand.until(() -> c.get().isFinishing());
		assertEquals(-5, shadowOf(c.get()).getResultCode());
		assertEquals(id, shadowOf(c.get()).getResultIntent().getStringExtra("objectId"));
	}
}
