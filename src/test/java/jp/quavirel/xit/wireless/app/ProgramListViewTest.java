package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import jp.quavirel.xit.common.ReadOnlyProvider;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.Arrays;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.quavirel.standin.TunerBox;

/** The program guide's days: a day runs from 05:00 to 05:00 JST, and one day of events is fetched. */
@RunWith(RobolectricTestRunner.class)
public class ProgramListViewTest {

	/** the EPG event table (and an empty reservation table); remembers the last event query's arguments */
	public static class EventTable extends ReadOnlyProvider {
		static String[] lastArgs;
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			if (u.getPath().endsWith("event")) lastArgs = args;
			return new MatrixCursor(cols);
		}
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

	/** The guide's first open, before any day is chosen, holds today's programs: one is on air where now is (not in the hour column). */
	@Test
	public void guideFirstOpenShowsTodaysPrograms() throws Exception {
		ATScreenActivity a = new ListsStand().screen();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_program_list));
		ProgramListView guide = (ProgramListView) a.findViewById(R.id.programlist_view);
		float d = a.getResources().getDisplayMetrics().density;
		float y = 40 * d + (System.currentTimeMillis() - guide.getTopTime()) * 3 * d / 60000f; // TR_1024's column, now
		ListsStand.until(() -> ReflectionHelpers.callInstanceMethod(guide, "findProgramAt",
				ClassParameter.from(float.class, 140 * d), ClassParameter.from(float.class, y)) != null);
		// the hour column left of TR_1024's column holds no program
		assertEquals(null, (Object) ReflectionHelpers.callInstanceMethod(guide, "findProgramAt",
				ClassParameter.from(float.class, 20 * d), ClassParameter.from(float.class, y)));
	}

	/** Job 7 on the viewing screen and the tuner: the menu opens the guide, its day list moves a day, a tap on the
	 *  program of the next hour opens its detail, a long press reserves it on the tuner (its detail then edits that reservation),
	 *  another cancels it. */
	@Test
	public void guideSwitchesDaysOpensDetailAndReservesAndCancels() throws Exception {
		ListsStand stand = new ListsStand();
		ATScreenActivity a = stand.screen();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_program_list));
		ProgramListView guide = (ProgramListView) a.findViewById(R.id.programlist_view);
		long now = System.currentTimeMillis();
		ListsStand.until(() -> guide.getTopTime() > 0);
		long top = guide.getTopTime();
		android.widget.Spinner days = (android.widget.Spinner) a.getActionBar().getCustomView().findViewById(R.id.action_bar_date_spinner);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: the bar is laid out
		days.setSelection(1);
		ListsStand.idle();
		assertEquals(top + 24 * HOUR, guide.getTopTime());
		days.setSelection(0);
		ListsStand.idle();
		assertEquals(top, guide.getTopTime());

		// TR_1024 is the first column; event 4002 starts at the next hour (one on air now would be recorded at once)
		float d = a.getResources().getDisplayMetrics().density;
		long later = now - now % HOUR + HOUR + 10 * 60000L; // ten minutes into the next hour
		MotionEvent at = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 140 * d, 40 * d + (later - top) * 3 * d / 60000f, 0);
		ListsStand.until(() -> guide.onSingleTapConfirmed(at) && shadowOf(a).peekNextStartedActivity() != null);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ATProgramDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(4002, ((jp.quavirel.xit.common.ProgramInfo2) detail.getSerializableExtra("PROGRAM_DATA")).getPriority());

		guide.onLongPress(at);
		ListsStand.until(() -> stand.value("reservation", "reservationID", "eventID = ?", "4002") != null);

		// reserved (the screen refreshes the marks on the tuner's notice), a long press cancels it
		String id = stand.value("reservation", "reservationID", "eventID = ?", "4002");
		ListsStand.until(() -> {
			ProgramListView.ProgramInfo2 p = ReflectionHelpers.callInstanceMethod(guide, "findProgramAt",
					ClassParameter.from(float.class, at.getX()), ClassParameter.from(float.class, at.getY()));
			return p != null && p.isReserved && id.equals(p.reservationId);
		});
		// its detail now opens the reservation for editing
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the guide ignores a second tap within 1 s
		guide.onSingleTapConfirmed(at);
		ATProgramDetailActivity reserved = Robolectric.buildActivity(ATProgramDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		reserved.getActionBar().getCustomView().findViewById(R.id.reserve_button).performClick();
		Intent edit = shadowOf(reserved).getNextStartedActivity();
		assertEquals(1, edit.getIntExtra("RESERVATION_MODE", -1));
		assertEquals(id, ((Reservation) edit.getSerializableExtra("RESERVATION_ENTITY")).getReservationId());
		guide.onLongPress(at);
		ListsStand.until(() -> stand.value("reservation", "reservationID", "eventID = ?", "4002") == null);
		assertEquals(true, TunerBox.get().changes().contains("deleteReservation " + id));
	}
}
