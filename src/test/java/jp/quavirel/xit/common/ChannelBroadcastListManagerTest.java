package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Swiping on the viewing screen steps through the saved channels of the current broadcast type. */
@RunWith(RobolectricTestRunner.class)
public class ChannelBroadcastListManagerTest {

	@Test
	public void nextAndPreviousChannel() {
		Context ctx = RuntimeEnvironment.getApplication();
		ChannelListManagerTest.saveScannedChannels(ctx);
		// as ScreenActivity.onCreate builds the lists and picks the start channel
		ChannelBroadcastListManager.reset();
		ChannelBroadcastListManager m = ChannelBroadcastListManager.getInstance();
		m.setContext(ctx);
		m.reloadChannels();
		m.setCurrentChannel(null);
		assertEquals("地上1", m.getCurrentChannel().getChannelName());
		assertEquals(3, m.getChannelList(0).size());

		m.setCurrentChannel(m.getNextChannel());
		assertEquals("地上3", m.getCurrentChannel().getChannelName());
		assertEquals("地上5", m.getNextChannel().getChannelName());
		assertEquals("地上1", m.getPreviousChannel().getChannelName());
		m.setCurrentChannel(m.getNextChannel());
		assertEquals("地上1", m.getNextChannel().getChannelName()); // wraps around

		// after a reload the current channel is an object no longer in the lists: found by number
		m.setCurrentChannel(m.getPreviousChannel());
		m.reloadChannels();
		assertEquals("地上1", m.getPreviousChannel().getChannelName());
		assertEquals("地上5", m.getNextChannel().getChannelName());

		// a channel that is not in the saved list (ScreenActivity creates it from the last channel id)
		m.setCurrentChannel(m.createChannel(ctx, "7fe30400"));
		assertEquals("地上5", m.getPreviousChannel().getChannelName());
		assertEquals("地上1", m.getNextChannel().getChannelName());
		// one BS channel: nothing to step to
		m.setCurrentChannel(m.getChannelList(1).get(0));
		assertEquals(null, m.getNextChannel());
	}
}
