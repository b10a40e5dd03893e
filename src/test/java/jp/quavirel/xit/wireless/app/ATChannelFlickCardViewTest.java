/*
 * Runs ATChannelFlickCardView against a provider that serves both a channel table and an event
 * table, with event times built around the current second. The first test loads two channels and
 * adds them as one page. It reloads programs and waits for the worker thread to fill the
 * ProgramCardAdapter, then checks the titles and that a grid tap reports the channel id and
 * broadcast type through OnNotifyListener. The second test builds its lists with ListsStand and
 * checks which card position is marked selected when a favorite comes first.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import jp.quavirel.xit.common.ReadOnlyProvider;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Flick cards: one card per channel with the program on air and the next one; a tap picks the channel. */
@RunWith(RobolectricTestRunner.class)
public class ATChannelFlickCardViewTest {

	/**
	 * Seconds since the epoch, computed once so every event row shares one reference point.
	 */
	static final int NOW = (int) (System.currentTimeMillis() / 1000);

	/** the tuner's channel and event tables */
	public static class Tuner extends ReadOnlyProvider {
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			// The URI path decides the table. Channel queries return only the row whose id equals
			// args[0]; every other query returns all three events regardless of the selection.
			if (u.getPath().endsWith("channel")) {
				if (args[0].equals("7fe00400")) c.addRow(new Object[] {"7fe00400", "011", 0, "地上1", 11, 1, 0x400, 0x7fe0, 0});
				if (args[0].equals("7fe10400")) c.addRow(new Object[] {"7fe10400", "031", 0, "地上3", 31, 1, 0x408, 0x7fe1, 0});
			} else {
				// channelTableID, title, start, end, genre1, eventShare, eventShareEventID, eventID, eventShareServiceID, serviceID[, description]
				c.addRow(Arrays.copyOf(new Object[] {"7fe00400", "朝のニュース", NOW - 600, NOW + 600, 0x00, 0, 0, 1, 0, 0x400, ""}, cols.length));
				// Arrays.copyOf trims or pads with nulls so each row fits the requested column
				// count, with or without the description. 天気予報 starts at NOW + 600, exactly when
				// 朝のニュース ends, so it is that channel's next program.
				c.addRow(Arrays.copyOf(new Object[] {"7fe00400", "天気予報", NOW + 600, NOW + 1200, 0x01, 0, 0, 2, 0, 0x400, ""}, cols.length));
				// ドラマ started 60 s ago and ends 3000 s from now, so it is on air for 7fe10400.
				c.addRow(Arrays.copyOf(new Object[] {"7fe10400", "ドラマ", NOW - 60, NOW + 3000, 0x30, 0, 0, 3, 0, 0x408, ""}, cols.length));
			}
			return c;
		}
	}

	@Test
	public void cardsShowTheProgramsOnAirAndATapSelectsTheChannel() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Sets the app's provider prefix to the authority registered on the next line.
		a.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit()
				.putString("ContentProviderUriKey", "content://test.tuner/").commit();
		Robolectric.setupContentProvider(Tuner.class, "test.tuner");
		List<ChannelData> td = new ArrayList<ChannelData>();
		for (String id : new String[] {"7fe00400", "7fe10400"}) {
			ChannelData ch = new ChannelData();
			// The boolean result is not checked; both ids exist in the channel table.
			ch.loadByChannelId(a, id);
			td.add(ch);
		}

		ATChannelFlickCardView cards = new ATChannelFlickCardView(a, null);
		a.setContentView(cards);
		cards.inflateCardView();
		cards.addChannelPage(td, 0);
		cards.reloadPrograms();
		GridView grid = (GridView) cards.findViewById(R.id.flick_card_grid);
		ProgramCardAdapter adapter = (ProgramCardAdapter) grid.getAdapter();
		// the cards load on a worker thread: wait until they hold titles (at most two minutes)
		for (long end = System.nanoTime() + 120_000_000_000L; adapter.getItem(1).title == null && System.nanoTime() < end;) {
			// Sleeping lets the worker run, and idling the main looper delivers what it posted.
			// The loop stops once card 1 has a title.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("朝のニュース", adapter.getItem(0).title);
		assertEquals("天気予報", adapter.getItem(0).nextTitle);
		assertEquals("ドラマ", adapter.getItem(1).title);

		final String[] picked = new String[1];
		cards.setOnNotifyListener(new ATChannelFlickCardView.OnNotifyListener() {
			public void onChannelSelected(String channelTableId, int broadcastType) { picked[0] = channelTableId + "/" + broadcastType; }
		});
		// Position 1 is the second channel, so the listener should receive its id 7fe10400 and
		// broadcast type 0.
		cards.onItemClick(grid, null, 1, 1);
		assertEquals("7fe10400/0", picked[0]);
	}

	/** The current channel's card is highlighted, also when a favorite channel precedes it. */
	@Test
	public void focusHighlightsTheCurrentChannelsCard() throws Exception {
		// ListsStand fills ChannelBroadcastListManager, and its list 0 feeds the cards.
		new ListsStand().channels();
		List<ChannelData> td = ChannelBroadcastListManager.getInstance().getChannelList(0);
		// Making the first channel a favorite is the case under test: focusing the second channel
		// must still select card position 1.
		td.get(0).setFavorite(true);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ATChannelFlickCardView cards = new ATChannelFlickCardView(a, null);
		a.setContentView(cards);
		cards.inflateCardView();
		cards.addChannelPage(td, 0);
		cards.focusChannel(td.get(1));
		GridView grid = (GridView) cards.findViewById(R.id.flick_card_grid);
		assertEquals(1, ((ProgramCardAdapter) grid.getAdapter()).selectedPosition);
	}
}
