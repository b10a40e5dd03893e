/*
 * Wires the saved channel lists, TunerServiceManager and a ScreenControllerKeyView together, then
 * feeds touch pairs to the view. It checks which channel becomes current and what reaches the
 * service. ChannelListManagerTest.saveScannedChannels supplies three terrestrial channels.
 * TunerServiceManagerTest.bindableTuner records each request code and its String extra and echoes
 * the code back, and a local MessageHandler records what the manager hands to the screen. Each
 * swipe idles the main looper, so queued messages are delivered before the assertions run.
 */
package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A horizontal swipe on the viewing screen tunes the next (right) or previous (left) channel. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControllerKeyViewTest {

	/**
	 * Sends a down/up pair 50 ms apart at y 100 and 105, so the x travel alone separates a swipe
	 * from a tap.
	 */
	private static void swipe(ScreenControllerKeyView v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.onTouch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 105, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void swipeChangesChannel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ChannelListManagerTest.saveScannedChannels(activity);
		ChannelBroadcastListManager.reset();
		ChannelBroadcastListManager channels = ChannelBroadcastListManager.getInstance();
		channels.setContext(activity);
		channels.reloadChannels();
		// Passing null makes the manager choose its start channel, which is 地上1 in the saved list.
		channels.setCurrentChannel(null);

		List<Integer> sent = new ArrayList<Integer>();
		List<String> ids = new ArrayList<String>();
		TunerServiceManagerTest.bindableTuner(sent, ids);
		final List<Integer> local = new ArrayList<Integer>();
		// Detaching and reattaching clears any binding state a previous test left on the
		// singleton.
		TunerServiceManager.getInstance().detach();
		TunerServiceManager.getInstance().attach(activity);
		// the manager holds its listener weakly (a screen keeps itself alive): this test keeps it
		MessageHandler screen = new MessageHandler() {
			@Override public void handleMessage(Message msg) { local.add(msg.what); }
		};
		TunerServiceManager.getInstance().bindService(screen, "jp.test.TUNER");
		shadowOf(Looper.getMainLooper()).idle();

		ScreenControllerKeyView view = new ScreenControllerKeyView(activity, null);
		view.init(640, 360, null, null);
		view.setSplitBar(new SlideBarView(activity, null));
		final List<Integer> screenModes = new ArrayList<Integer>();
		view.setChangeScreenListener(new ChangeScreenListener() {
			@Override public void onChangeScreen(int mode) { screenModes.add(mode); }
		});
		// A rightward swipe from x 100 to 300 steps to the next channel, 地上1 to 地上3.
		swipe(view, 100, 300);
		assertEquals("地上3", channels.getCurrentChannel().getChannelName());
		// Two leftward swipes step back: first 地上3 to 地上1, then a wrap from the first channel to
		// the last, 地上5.
		swipe(view, 300, 100);
		swipe(view, 300, 100);
		assertEquals("地上5", channels.getCurrentChannel().getChannelName()); // wrapped to the last
		// 10 px of travel counts as a tap: the change-screen listener gets mode 5, the key view
		// becomes visible, and no request is sent.
		swipe(view, 100, 110); // a tap shows the keys (portrait), no tune
		assertEquals("[5]", screenModes.toString());
		assertEquals(true, view.isKeyViewVisible());
		// Three tunes, each sent as code 2005, carry the ids of 地上3, 地上1 and 地上5 in that order.
		assertEquals("[2005, 2005, 2005]", sent.toString());
		assertEquals("[7fe10400, 7fe00400, 7fe20400]", ids.toString());
		// The leading 0 is the connect notice delivered on binding.
		assertEquals("[0, 10, 2005, 10, 2005, 10, 2005]", local.toString()); // local "tuning" notice, then the reply
		// The fence keeps the handler strongly reachable up to this point, so the manager's weak
		// reference cannot be cleared while messages are still expected.
		java.lang.ref.Reference.reachabilityFence(screen);
		// Cleanup hides the keys and releases the binding so that later tests start unbound.
		view.hideKeyView();
		TunerServiceManager.getInstance().unbindAll();
		TunerServiceManager.getInstance().detach();
	}
}
