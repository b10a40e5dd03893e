package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ARIB/B-CAS errors are shown one at a time, in arrival order, each until its display time ends. */
@RunWith(RobolectricTestRunner.class)
public class ErrorStackListTest {

	private final List<String> events = new ArrayList<String>();

	/** waits out one display time (shortened to 20 ms) until the main thread has run the hide */
	private void timeout() throws InterruptedException {
		int before = events.size();
		for (long end = System.nanoTime() + 120_000_000_000L; events.size() == before && System.nanoTime() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void queuedErrorsAreShownInOrderAndARepeatIsNotQueuedTwice() throws Exception {
		ErrorStackList list = new ErrorStackList();
		Field delay = ErrorStackList.class.getDeclaredField("hideDelayMs");
		delay.setAccessible(true);
		delay.setInt(list, 20);
		list.setBaseValue(0);
		list.setListener(new ErrorStackList.StackListener() {
			public void onItemShown(int item) { events.add("show " + item); }
			public void onItemHidden(int item) { events.add("hide " + item); }
		});

		list.show(0xE200);
		list.show(0xEC22);
		list.show(0xEC22); // same as the last queued one: not queued again
		list.show(0xEC23);
		assertEquals("[show 57856]", events.toString());

		timeout();
		timeout();
		timeout();
		assertEquals("[show 57856, hide 57856, show 60450, hide 60450, show 60451, hide 60451]", events.toString());
		assertEquals(0xEC23, list.getDisplayedItem());
	}
}
