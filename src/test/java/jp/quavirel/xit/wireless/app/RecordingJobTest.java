package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.xit.common.TunerCommands;

/** Job 3: protecting several recordings, then deleting several on the tuner list; the protected one is refused and stays. */
@RunWith(RobolectricTestRunner.class)
public class RecordingJobTest {

	@Test
	public void protectedRecordingIsNotDeleted() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 3);

		MultiChoiceListView list = (MultiChoiceListView) c.get().getListView();
		ListAdapter adapter = c.get().getListAdapter();
		list.startMultiChoice(); // protect several (here the first and the already protected one)
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// the action mode's menu offers both for the mixed rows, and the copy
		android.view.Menu menu = list.getActionModeMenu();
		assertEquals(true, menu.findItem(R.id.program_unprotect).isVisible());
		assertEquals(true, menu.findItem(R.id.menu_item_copy).isEnabled());
		assertEquals(true, menu.performIdentifierAction(R.id.program_protect, 0));
		stand.until(() -> "1".equals(stand.value("reccontent", "protection", "objectId = ?", "200000001001"))
				&& !list.isActionModeActive()); // the tuner's last answer ends the selection
		list.startMultiChoice();
		for (int i = 0; i < adapter.getCount(); i++) {
			String id = (String) adapter.getItem(i);
			if (id.equals("200000001002") || id.equals("200000001003")) list.setItemChecked(i, true);
		}
		c.get().onMenuItemSelected(new RoboMenuItem(R.id.menu_item_delete));
		ListsStand.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		stand.until(() -> stand.value("reccontent", "objectId", "objectId = ?", "200000001003") == null);
		stand.until(() -> ShadowToast.showedToast(c.get().getString(R.string.messege_content_delete_protect_err)));
		assertEquals("1", stand.value("reccontent", "protection", "objectId = ?", "200000001002"));
		assertEquals("200000001001", stand.value("reccontent", "objectId", "objectId = ?", "200000001001"));
	}

	/** Job 3: sorts (newest, oldest, title), filters (unplayed, genre groups) and the keyword search. */
	@Test
	public void sortsFiltersAndSearch() throws Exception {
		final ListsStand stand = new ListsStand();
		// one recording was watched
		RecordedContent watched = ContentDao.findCopyInfoById(stand.app, "200000001002");
		watched.setViewingState(2);
		TunerCommands.addRecordContents(null, new ArrayList<>(Arrays.asList(watched.toRecordContentInfo())));
		stand.until(() -> "2".equals(stand.value("reccontent", "viewingState", "objectId = ?", "200000001002")));
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 3);
		assertEquals("200000001001 200000001002 200000001003", ids(c.get()));
		View bar = c.get().getActionBar().getCustomView();
		((Spinner) bar.findViewById(R.id.sort_spinner)).setSelection(1);
		stand.until(() -> ids(c.get()).equals("200000001003 200000001002 200000001001"));
		((Spinner) bar.findViewById(R.id.sort_spinner)).setSelection(2);
		stand.until(() -> ids(c.get()).equals("200000001002 200000001001 200000001003"));
		Spinner filter = (Spinner) bar.findViewById(R.id.filter_spinner);
		filter.setSelection(1);
		stand.until(() -> ids(c.get()).equals("200000001001 200000001003"));
		filter.setSelection(2); // genres (this model has no labels)
		stand.until(() -> ids(c.get()).equals(c.get().getString(R.string.label_genre_major_0) + " "
				+ c.get().getString(R.string.label_genre_major_10)));
		ListView list = c.get().getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		stand.until(() -> ids(c.get()).equals("200000001002 200000001003"));

		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.dtv_program_search_item));
		((TextView) c.get().findViewById(R.id.autocompletetextview_program_search_keyword)).setText("料理");
		c.get().getActionBar().getCustomView().findViewById(R.id.button_program_search).performClick();
		stand.until(() -> ids(c.get()).equals("200000001002"));
	}

	/** Job 3: a month with more than five recordings shows five and a "more" row that opens the whole month. */
	@Test
	public void monthShowsMore() throws Exception {
		// seven recordings of the last minutes in place of the data file's three, so all fall in one month
		String[] rows = new String[7];
		for (int i = 1; i <= 7; i++) {
			rows[i - 1] = "recording." + i + "=100" + i + ",TR,1024,-" + i + ",1,1000,0,10,p" + i;
		}
		final ListsStand stand = ListsStand.with(rows);
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 5);
		ListView list = c.get().getListView();
		View more = list.getAdapter().getView(4, null, list).findViewById(R.id.more_view);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		stand.until(() -> c.get().getListAdapter().getCount() == 7);
	}

	/** Job 3: the rows show their titles, info buttons and protection marks, by month and sorted by title (the plain rows). */
	@Test
	public void rowsShowTitles() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 3);
		assertEquals(View.GONE, shownRow(c.get().getListView()).findViewById(R.id.protection_image).getVisibility());
		Spinner sort = (Spinner) c.get().getActionBar().getCustomView().findViewById(R.id.sort_spinner);
		sort.setSelection(2);
		stand.until(() -> ids(c.get()).equals("200000001002 200000001001 200000001003"));
		// the protected recording's row shows its mark
		assertEquals(true, shownRow(c.get().getListView()).findViewById(R.id.protection_image).getWidth() > 0);
		sort.setSelection(0); // the list keeps its sort for its next opening (a static), here the class's next test
		stand.until(() -> ids(c.get()).equals("200000001001 200000001002 200000001003"));
	}

	/** The list's first row as the screen lays it out: its title and info button have room, its time stands apart from its date. */
	static View shownRow(ListView list) throws Exception {
		ListsStand.until(() -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals(true, row.findViewById(R.id.text_view_title).getWidth() > 0);
		assertEquals(true, row.findViewById(R.id.info_button).getWidth() > 0);
		View date = row.findViewById(R.id.text_view_date);
		View time = row.findViewById(R.id.text_view_time);
		assertEquals(true, time.getLeft() + time.getPaddingLeft() > date.getRight());
		return row;
	}

	static String ids(ATRecContentListActivity a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			b.append(i == 0 ? "" : " ").append(a.getListAdapter().getItem(i));
		}
		return b.toString();
	}

	/**
	 * Job 4: the recording's detail screen (the list's info button) protects it on the tuner (then it is
	 * not deleted), unprotects and deletes it; another's detail plays it: the list hands its id on (-5).
	 * Labels: not on this model.
	 */
	@Test
	public void detailProtectsDeletesAndPlaysRecording() throws Exception {
		final ListsStand stand = new ListsStand();
		final ActivityController<ATRecContentListActivity> c =
				Robolectric.buildActivity(ATRecContentListActivity.class).setup();
		stand.until(() -> c.get().getListAdapter() != null && c.get().getListAdapter().getCount() == 3);
		final ATRecContentEditActivity detail = detail(c.get(), 0); // 200000001001
		detail.findViewById(R.id.protect_switch).performClick();
		stand.until(() -> "1".equals(stand.value("reccontent", "protection", "objectId = ?", "200000001001"))
				&& detail.findViewById(R.id.protect_img).getVisibility() == View.VISIBLE); // the tuner's answer
		shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
		assertEquals(detail.getString(R.string.messege_content_delete_protect_err2), ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.protect_switch).performClick();
		stand.until(() -> "0".equals(stand.value("reccontent", "protection", "objectId = ?", "200000001001"))
				&& detail.findViewById(R.id.protect_img).getVisibility() != View.VISIBLE);
		shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
		ListsStand.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		stand.until(() -> detail.isFinishing());
		assertEquals(null, stand.value("reccontent", "objectId", "objectId = ?", "200000001001"));
		shadowOf(c.get()).receiveResult(detail.getIntent(), 0, null);
		stand.until(() -> c.get().getListAdapter().getCount() == 2);

		final ATRecContentEditActivity other = detail(c.get(), 1); // 200000001003
		shadowOf(other).clickMenuItem(R.id.menu_item_play);
		stand.until(() -> other.isFinishing());
		shadowOf(c.get()).receiveResult(other.getIntent(), shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		assertEquals(-5, shadowOf(c.get()).getResultCode());
		assertEquals("200000001003", shadowOf(c.get()).getResultIntent().getStringExtra("objectId"));
	}

	/** Job 4: the detail of a recording on air stays open when the recording goes away and the tuner reports again. */
	@Test
	public void detailOfRecordingGoneStaysOpen() throws Exception {
		final ListsStand stand = ListsStand.with("recording.4=1004,TR,1048,0,120,1000,0,10,スポーツ中継"); // on air now
		ListsStand.until(() -> stand.value("reccontent", "objectId", "objectId = ?", "200000001004") != null);
		final ATRecContentEditActivity detail = Robolectric.buildActivity(ATRecContentEditActivity.class,
				new Intent(stand.app, ATRecContentEditActivity.class).putExtra("REC_CONTENT_KEY",
						ContentDao.findCopyInfoById(stand.app, "200000001004"))).setup().get();
		stand.app.getContentResolver().delete(ProviderUris.RecContentUris.uri,
				"objectId = ?", new String[] { "200000001004" });
		detail.handleMessage(Message.obtain(null, 9008));
		detail.handleMessage(Message.obtain(null, 9008));
		assertEquals(false, detail.isFinishing());
	}

	/** The detail screen the list's info button opens for a row. */
	private static ATRecContentEditActivity detail(ATRecContentListActivity list, int row) {
		ListView rows = list.getListView();
		rows.getAdapter().getView(row, null, rows).findViewById(R.id.info_button).performClick();
		ATRecContentEditActivity detail = Robolectric.buildActivity(ATRecContentEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		ListsStand.idle();
		return detail;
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
