package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelBroadcastListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The split bar under the screen: its channel list panel tunes the tapped channel on the tuner. */
@RunWith(RobolectricTestRunner.class)
public class ATSplitBarTest {

	@Test
	public void channelListPanelTunesTheTappedChannel() throws Exception {
		ListsStand stand = new ListsStand();
		stand.channels();
		ChannelBroadcastListManager channels = ChannelBroadcastListManager.getInstance();
		// Channel 0 of list 0 is made current, so the tap on row 1 below is checked against a
		// different channel.
		channels.setCurrentChannel(channels.getChannelList(0).get(0)); // live TV is on TR_1024
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_screen);
		ATSplitBar bar = (ATSplitBar) a.findViewById(R.id.slidbar);
		bar.create(null, a.findViewById(R.id.action_bar_view)); // as ScreenActivity builds it
		// Runs the main-looper work left pending after create, so the bar is ready before any tab
		// is tapped.
		ListsStand.idle();

		bar.onTapped(a.findViewById(R.id.buttonchannellist_tab));
		ListsStand.idle();
		assertEquals(View.VISIBLE, bar.channelListView.getVisibility());
		// Opening the channel list also stores slide mode "0" in the app's preferences.
		assertEquals("0", a.getSharedPreferences(AppPreferences.prefsName, 0).getString("preference_key_slide_mode", null));
		ListView list = (ListView) bar.channelListView.getViewPager().getChildAt(0).findViewById(R.id.listview01);
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		// The click reaches the tuner asynchronously, so the test waits for a selectChannel change
		// instead of asserting at once.
		ListsStand.until(() -> TunerBox.get().changes().toString().contains("selectChannel"));
		// Row 1 must have tuned 1032; the whole change log is the failure message.
		assertTrue(TunerBox.get().changes().toString(), TunerBox.get().changes().toString().contains("1032"));
	}

	/** The copy list without a card hides the tab frame; the channel list shows its tabs again. */
	@Test
	public void channelTabsShownAgainAfterTheCopyList() throws Exception {
		new ListsStand().channels();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_screen);
		ATSplitBar bar = (ATSplitBar) a.findViewById(R.id.slidbar);
		bar.create(null, a.findViewById(R.id.action_bar_view));
		ListsStand.idle();
		View tabs = a.findViewById(R.id.action_key_linearlayout);
		// Panel 4 is the copy list; with no card present it hides the tab frame.
		bar.showPanel(4, false);
		assertEquals(View.GONE, tabs.getVisibility());
		bar.showPanel(0, false);
		assertEquals(View.VISIBLE, tabs.getVisibility());
	}
}
