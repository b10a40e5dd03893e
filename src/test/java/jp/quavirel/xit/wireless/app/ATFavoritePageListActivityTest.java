/*
 * Stores three bookmarks in FavoritePageStore and drives ATFavoritePageListActivity through a
 * drag, a delete and a tap. After each step the test reloads or reads the store and checks its
 * titles in order.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Bookmarks of the split-bar web panel: add, reorder by dragging, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class ATFavoritePageListActivityTest {

	/**
	 * Joins the stored titles in store order, so "CBA" means C first and A last.
	 */
	private static String titles() {
		String s = "";
		for (int i = 0; i < FavoritePageStore.size(); i++) s += FavoritePageStore.getTitle(i);
		return s;
	}

	/**
	 * Sends one event at x 10 and at the row's vertical middle, or at y 0 when no row is given;
	 * for example, a row with top 100 and height 50 gives y 125.
	 */
	private static void touch(ListView list, int action, View row) {
		long t = SystemClock.uptimeMillis();
		float y = row == null ? 0 : row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	@Test
	public void bookmarksAreAddedReorderedDeletedAndOpened() {
		Context ctx = RuntimeEnvironment.getApplication();
		FavoritePageStore.load(ctx);
		for (String p : new String[] {"A", "B", "C"}) {
			assertEquals(FavoritePageStore.AddResult.SUCCESS, FavoritePageStore.add(ctx, p, "http://127.0.0.1/" + p));
		}
		// A second add with a new title but an existing URL is rejected, so duplicates are found
		// by URL.
		assertEquals(FavoritePageStore.AddResult.ALREADY_APPENDED, FavoritePageStore.add(ctx, "A2", "http://127.0.0.1/A"));
		// Saving before the activity starts lets its list show the three rows.
		FavoritePageStore.save(ctx);

		ActivityController<ATFavoritePageListActivity> c = Robolectric.buildActivity(ATFavoritePageListActivity.class).setup();
		ATFavoritePageListActivity a = c.get();
		ListView list = a.getListView();
		assertEquals(3, list.getAdapter().getCount());

		// drag A by its handle onto the last row
		list.getChildAt(0).findViewById(jp.quavirel.lucastation.wireless.app.R.id.drag_image_view)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
		// The lift carries no row, so only the resulting store order is checked.
		touch(list, MotionEvent.ACTION_UP, null);
		assertEquals("CBA", titles());

		// selection mode, check B, delete
		a.onOptionsItemSelected(new RoboMenuItem(jp.quavirel.lucastation.wireless.app.R.id.select_mode_item));
		// After the drag, position 1 holds B.
		list.setItemChecked(1, true);
		a.deleteChecked();
		// Pausing before the reload makes the check read what the store holds after the activity
		// has paused.
		c.pause();
		FavoritePageStore.load(ctx);
		assertEquals("CA", titles());

		// a tap opens the page: result -6 with its URL
		c.resume();
		// With the list now C, A, position 1 is A, so its URL comes back in the result intent.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(-6, shadowOf(a).getResultCode());
		assertEquals("http://127.0.0.1/A", shadowOf(a).getResultIntent().getStringExtra("url"));
	}
}
