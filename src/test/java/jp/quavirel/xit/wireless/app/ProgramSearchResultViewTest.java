package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import jp.quavirel.xit.common.ReadOnlyProvider;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.MultiChoiceListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


/** Program search: keyword, genre and broadcast type go into the EPG query; the hits are listed by start time. */
@RunWith(RobolectricTestRunner.class)
public class ProgramSearchResultViewTest {

	/** EPG events (two hits, out of order) and an empty reservation table; remembers the event query */
	public static class Epg extends ReadOnlyProvider {
		static String selection;
		static String[] args;
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] a, String order) {
			MatrixCursor c = new MatrixCursor(cols == null ? new String[] {"_id"} : cols);
			if (u.getPath().endsWith("event")) {
				selection = sel;
				args = a;
				c.addRow(new Object[] {"BS_4010101", "夜のニュース", NOW + 7200, NOW + 9000, "", "", 0x00, 11, 0, 0, 101, 0, 0});
				c.addRow(new Object[] {"BS_4010101", "朝のニュース", NOW + 3600, NOW + 5400, "", "", 0x00, 10, 0, 0, 101, 0, 0});
			}
			return c;
		}
	}

	static final int NOW = (int) (System.currentTimeMillis() / 1000);

	/** the search result view on a screen, after a search for "ニュース" on CS in genre ニュース／報道 */
	private ProgramSearchResultView searched() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit()
				.putString("ContentProviderUriKey", "content://test.epg/").commit();
		Robolectric.setupContentProvider(Epg.class, "test.epg");
		Robolectric.setupContentProvider(Epg.class, ProviderUris.getAuthority());
		ProgramSearchResultView view = new ProgramSearchResultView(a, null);
		a.setContentView(view);
		view.setup(LayoutInflater.from(a).inflate(R.layout.view_screen_programsearch_result_action_bar, null), null);

		view.searchProgram(2, 0, "ニュース", -1); // CS, genre ニュース／報道, keyword, from now on
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void searchesByKeywordGenreAndBroadcastTypeAndListsTheHitsByStartTime() {
		ProgramSearchResultView view = searched();

		assertTrue(Epg.selection, Epg.selection.startsWith("eventShare = ? AND channelTableID LIKE ? AND genre1 >= ? AND genre1 < ?"));
		assertEquals(Arrays.asList("0", "%CS%", "0", "16"), Arrays.asList(Epg.args).subList(0, 4));
		assertTrue(Arrays.asList(Epg.args).contains("%ニュース%"));
		ListView list = (ListView) view.findViewById(R.id.program_search_result_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("朝のニュース", title(list, 0));
	}

	/** Job 8 on the viewing screen, the tuner's EPG and the real service: guide → search → reserve two hits → genre. */
	@Test
	public void searchFromTheGuideAndReserveTheCheckedHitsOnTheTuner() throws Exception {
		ListsStand stand = new ListsStand();
		ATScreenActivity screen = stand.screen();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_program_list));
		View search = screen.findViewById(R.id.button_search_program);
		ListsStand.until(() -> search.isShown()); // the storage bar, once the tuner's storage is known
		search.performClick();
		ProgramSearchView form = (ProgramSearchView) screen.findViewById(R.id.program_search_view);
		((TextView) form.findViewById(R.id.autocompletetextview_program_search_keyword)).setText("７");
		form.findViewById(R.id.program_search_layout_broadcast).performClick(); // its dialog: 地デジ
		ListsStand.idle();
		shadowOf(findList(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(1);
		ListsStand.idle();
		View go = screen.getActionBar().getCustomView().findViewById(R.id.button_program_search);
		assertTrue(go.isShown()); // the search's bar
		go.performClick();

		MultiChoiceListView list = (MultiChoiceListView) screen.findViewById(R.id.program_search_result_list);
		ListsStand.until(() -> list.getAdapter().getCount() == 2); // ニュース７ 0-60 min, ドキュメント７２時間 60-120 min
		assertEquals("７", ((android.widget.AutoCompleteTextView) form.findViewById(R.id.autocompletetextview_program_search_keyword))
				.getAdapter().getItem(0)); // the keyword history offered by the form
		list.startMultiChoice();
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		list.getCustomView().findViewById(R.id.button_reserve).performClick();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		ListsStand.until(() -> stand.value("reservation", "reservationID", "eventID = ?", "4001") != null
				&& stand.value("reservation", "reservationID", "eventID = ?", "4002") != null && !progress.isShowing());
		assertEquals(progress, ShadowDialog.getLatestDialog()); // all reserved: no failure or overlap notice

		// the result view's genre narrows the same search
		((android.widget.Spinner) screen.findViewById(R.id.program_search_genre_spinner)).setSelection(1); // ニュース／報道
		ListsStand.until(() -> list.getAdapter().getCount() == 1 && "ニュース７".equals(title(list, 0)));
	}

	private static String title(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_view_program_search_result_title))
				.getText().toString();
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
