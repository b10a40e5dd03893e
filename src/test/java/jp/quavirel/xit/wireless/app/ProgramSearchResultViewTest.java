package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quavirel.AirTunerService.ReservationInfo;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.TunerServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Program search: keyword, genre and broadcast type go into the EPG query; the hits are listed by start time. */
@RunWith(RobolectricTestRunner.class)
public class ProgramSearchResultViewTest {

	/** EPG events (two hits, out of order) and an empty reservation table; remembers the event query */
	public static class Epg extends ContentProvider {
		static String selection;
		static String[] args;
		@Override public boolean onCreate() { return true; }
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
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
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
		list.layout(0, 0, 480, 800);
		assertEquals("朝のニュース", ((android.widget.TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.text_view_program_search_result_title)).getText().toString());
	}

	@Test
	public void checkedHitsAreReservedInOneBatch() {
		// stand-in for the tuner service: records the commands it gets
		final List<Message> sent = new ArrayList<Message>();
		Application app = RuntimeEnvironment.getApplication();
		Messenger tuner = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { sent.add(Message.obtain(msg)); }
		});
		Intent bind = new Intent("jp.test.TUNER").setPackage("jp.quavirel.lucastation.wireless.app");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, "Tuner"), tuner.getBinder());
		TunerServiceManager.getInstance().detach();
		TunerServiceManager.getInstance().attach(app);
		TunerServiceManager.getInstance().bindService(new MessageHandler() {
			public void handleMessage(Message msg) { }
		}, "jp.test.TUNER");

		ProgramSearchResultView view = searched();
		DeviceInfo disk = new DeviceInfo("http://127.0.0.1/", "uuid:tuner");
		disk.SetStorageState(DeviceInfo.StrageState.USEABLE);
		disk.SetStorageFreeByte(500L * 1024 * 1024 * 1024);
		view.setDeviceInfo(disk);
		MultiChoiceListView list = (MultiChoiceListView) view.findViewById(R.id.program_search_result_list);
		list.startMultiChoice();
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		view.isPopupEnabled();
		list.getCustomView().findViewById(R.id.button_reserve).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Message add = sent.get(sent.size() - 1);
		assertEquals(8012, add.what);
		add.getData().setClassLoader(ReservationInfo.class.getClassLoader());
		assertEquals(2, add.getData().getParcelableArrayList("ReservationInfoList").size());
		TunerServiceManager.getInstance().unbindAll();
	}
}
