package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.xit.common.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The program guide's days: a day runs from 05:00 to 05:00 JST, and one day of events is fetched. */
@RunWith(RobolectricTestRunner.class)
public class ProgramListViewTest {

	/** the EPG event table (and an empty reservation table); remembers the last event query's arguments */
	public static class EventTable extends ContentProvider {
		static String[] lastArgs;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			if (u.getPath().endsWith("event")) lastArgs = args;
			return new MatrixCursor(cols);
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static final long HOUR = 3600000L;
	/** 2026-12-16 00:00 JST */
	private static final long DEC16 = 1797346800000L;

	@Test
	public void aDayStartsAt5amJstAndTheGuideFetchesThatWholeDay() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit()
				.putString("ContentProviderUriKey", "content://test.epg/").commit();
		Robolectric.setupContentProvider(EventTable.class, "test.epg");
		Robolectric.setupContentProvider(EventTable.class, ProviderUris.getAuthority()); // the tuner's reservations: none
		ProgramListView guide = new ProgramListView(a, null);

		assertEquals(DEC16 + 5 * HOUR, guide.alignToBaseTime(DEC16 + 6 * HOUR));
		assertEquals(DEC16 + 5 * HOUR, guide.alignToBaseTime(DEC16 + 5 * HOUR));
		assertEquals(DEC16 - 19 * HOUR, guide.alignToBaseTime(DEC16 + 3 * HOUR)); // 03:00 belongs to the day before

		guide.channelGroup = ProgramListView.ChannelGroup.BS;
		long top = (DEC16 + 5 * HOUR) / 1000;
		assertEquals(true, guide.fetchPrograms(top));
		assertEquals(Arrays.asList(String.valueOf(top), String.valueOf(top + 86400), "%BS%"), Arrays.asList(EventTable.lastArgs));
	}
}
