/*
 * Exercises TunerServiceManager against an in-process Messenger that Robolectric's shadow
 * application returns for bindService. The manager is attached to the application, and screens
 * bind through it. Each echoed reply is routed to the most recently bound MessageHandler.
 * commandCodes then checks which request code each TunerCommands helper sends. Each test detaches
 * and reattaches the singleton first and unbinds at the end, because the manager lives on across
 * tests in the same JVM.
 */
package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.ReservationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen binds the tuner service through TunerServiceManager and gets the replies in handleMessage. */
@RunWith(RobolectricTestRunner.class)
public class TunerServiceManagerTest {

	/**
	 * Records every code delivered to it; code 0 arrives when the binding connects.
	 */
	static class Screen implements MessageHandler {
		final List<Integer> got = new ArrayList<Integer>();
		@Override public void handleMessage(Message msg) { got.add(msg.what); }
	}

	/**
	 * Request codes seen by the service in the tests that use the instance-level helper.
	 */
	private final List<Integer> received = new ArrayList<Integer>();

	private Application bindableTuner() {
		return bindableTuner(received, new ArrayList<String>());
	}

	/** Stand-in for the tuner service: records each request (and its "String") and answers it with its own code. */
	static Application bindableTuner(final List<Integer> received, final List<String> strings) {
		Application app = RuntimeEnvironment.getApplication();
		// The service side is a Handler on the main looper, so requests are handled only when the
		// test idles that looper. Each reply goes to msg.replyTo with the same what, giving the
		// caller an echo.
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) {
				received.add(msg.what);
				// Message.getData creates an empty bundle when none was set, so requests without a
				// String extra record null.
				strings.add(msg.getData().getString("String"));
				try {
					msg.replyTo.send(Message.obtain(null, msg.what));
				} catch (RemoteException e) {
					// A failed reply fails the test outright instead of silently losing the echo.
					throw new RuntimeException(e);
				}
			}
		});
		// Robolectric returns this binder only for a bindService intent equal to this one: the
		// action given as the service name, plus this package.
		Intent intent = new Intent("jp.test.TUNER").setPackage("jp.quavirel.lucastation.wireless.app");
		// With this off, unbinding only records the connection and never calls
		// onServiceDisconnected, so the unbound count reflects unbindLast and unbindAll alone.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, "TunerService"), service.getBinder());
		return app;
	}

	@Test
	public void bindsAndRoutesRepliesToTheLatestScreen() {
		Application app = bindableTuner();
		TunerServiceManager tsm = TunerServiceManager.getInstance();
		tsm.detach();
		tsm.attach(app);
		tsm.unbindAll(); // bindings left by earlier tests in this JVM
		// This baseline lets later checks compare deltas rather than absolute counts.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		Screen first = new Screen();
		assertTrue(tsm.bindService(first, "jp.test.TUNER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("connected", 0, (int) first.got.get(0));

		// Code 1006 goes out with no parcel. After idling, the service has recorded it and its
		// echo is first's second message.
		assertTrue(tsm.sendMessageWithParcel(null, 1006, 0, 0, null, null, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1006, (int) received.get(0));
		assertEquals(1006, (int) first.got.get(1));

		// the next screen binds: it gets what 0 and the replies, the older binding is dropped on unbindLast
		Screen second = new Screen();
		assertTrue(tsm.bindService(second, "jp.test.TUNER"));
		shadowOf(Looper.getMainLooper()).idle();
		// unbindLast releases exactly one connection, so the unbound count rises by one.
		tsm.unbindLast();
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
		// Once second has bound, the echo of 5000 reaches only second, and first stays at its two
		// messages.
		tsm.sendMessageWithParcel(null, 5000, 0, 0, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0, 5000]", second.got.toString());
		assertEquals(2, first.got.size());

		// unbindAll releases the remaining binding, two in all since the baseline.
		tsm.unbindAll();
		assertEquals(unbound + 2, shadowOf(app).getUnboundServiceConnections().size());
		tsm.detach();
	}

	@Test
	public void commandCodes() {
		Application app = bindableTuner();
		TunerServiceManager.getInstance().detach();
		TunerServiceManager.getInstance().attach(app);
		TunerServiceManager.getInstance().bindService(new Screen(), "jp.test.TUNER");
		shadowOf(Looper.getMainLooper()).idle();
		// The five helpers are queued and delivered in call order by the single idle below. The
		// expected codes are 2012, 2002, then 8003, 8001 and 8009 for add, update and change of a
		// reservation.
		TunerCommands.requestLogo(null, 0, 1024);       // logo request (ATProgramDetailActivity waits for 2012)
		TunerCommands.setPlaybackMode(null, 0, 11);   // channel scan start (EasySettingChannelScanActivity waits for 2002)
		TunerCommands.addReservation(null, new ReservationInfo());
		TunerCommands.updateReservation(null, new ReservationInfo());
		TunerCommands.changeReservation(null, new ReservationInfo());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[2012, 2002, 8003, 8001, 8009]", received.toString());
		TunerServiceManager.getInstance().unbindAll();
		TunerServiceManager.getInstance().detach();
	}
}
