package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.plugin.cloud.CloudConnectService;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;
import jp.quavirel.xit.wireless.service.AirTunerService;

/**
 * Test host for the list screens: the app as installed (signed, provider and services hosted), the
 * stand-in tuner connected the way the start screens leave it, then the screens talk to the service.
 */
public class ListsStand {
	static final String AUTHORITY = "stationmobile2_lucastation.provider";
	static final String ACTION = "ACTION_GET_LUCASTAION_SERVICE_MESSENGER";
	final Application app = RuntimeEnvironment.getApplication();
	final List<Message> received = new ArrayList<Message>();
	Messenger service;

	ListsStand() throws Exception {
		TunerBox.reset();
		String udn = TunerBox.get().prop("udn");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
		Robolectric.setupContentProvider(AirTunerContentProvider.class, AUTHORITY);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		host(CloudConnectService.class, "ACTION_GET_LUCASTATION_CLOUD_PLUGIN_PXAT",
				Robolectric.buildService(CloudConnectService.class).create().get());
		host(AirTunerService.class, ACTION, Robolectric.buildService(AirTunerService.class).create().get());
		// what the start screens leave behind: the chosen tuner in the preferences, its model's mode
		app.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE).edit()
				.putString("DeviceUrlKey", "http://127.0.0.1:55000/").putString("DeviceUdnKey", udn)
				.putString("DeviceModelNameKey", TunerBox.get().prop("model")).commit();
		FeatureFlags.applyModelName("IST-BAUL201");
		DeviceConnectionManager.getInstance2().setContext(app);
		TunerServiceManager.getInstance().detach();
		TunerServiceManager.getInstance().attach(app);
		// the viewing screen the lists are opened from is bound already
		TunerServiceManager.getInstance().bindService(m -> { }, ACTION);

		app.bindService(new Intent(ACTION).setPackage(app.getPackageName()), new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName n, IBinder b) { service = new Messenger(b); }
			@Override public void onServiceDisconnected(ComponentName n) { }
		}, Context.BIND_AUTO_CREATE);
		idle();
		DeviceInfo info = DeviceConnectionManager.getInstance2().getDeviceInfo();
		info.SetDeviceType(15);
		assertEquals(0, request(1004, bundle("DeviceInfo", info)).arg1);
		request(1000, bundle("String", info.GetUrl()));
		assertEquals(0, request(1003, bundle("DeviceInfo", info)).arg1);
		await(9008); // the tuner's recordings are in the table, each day's too
		TunerBox.get().awaitEvents();
		for (String id : new String[] { "200000001001", "200000001002", "200000001003" }) {
			until(() -> value("reccontent", "objectId", "objectId = ?", id) != null);
		}
	}

	/** The stand on a tuner whose data file has these lines added (e.g. "recording.4=..."). */
	static ListsStand with(String... lines) throws Exception {
		java.io.File data = java.io.File.createTempFile("tuner", ".properties");
		data.deleteOnExit();
		java.nio.file.Files.write(data.toPath(), (new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
				TunerBox.DEFAULT_FILE)), "UTF-8") + "\n" + String.join("\n", lines)).getBytes("UTF-8"));
		System.setProperty("tuner.state", data.getPath());
		try {
			return new ListsStand();
		} finally {
			System.clearProperty("tuner.state");
		}
	}

	/** The channels the scan result screen saved and the viewing screen tuned (first terrestrial). */
	void channels() throws Exception {
		until(() -> value("channel", "channelId", "channelId = ?", "BS_141") != null);
		app.getSharedPreferences(jp.quavirel.xit.common.AppPrefs.packageName, 0).edit().putString("ContentProviderUriKey",
				"content://" + AUTHORITY + "/" + TunerBox.get().prop("udn") + "/").commit();
		jp.quavirel.xit.common.ChannelList scanned = new jp.quavirel.xit.common.ChannelList();
		for (String id : new String[] { "TR_1024", "TR_1032", "TR_1048", "BS_101", "BS_141" }) {
			jp.quavirel.xit.common.ChannelData channel = new jp.quavirel.xit.common.ChannelData();
			assertEquals(id, true, channel.loadByChannelId(app, id));
			scanned.addChannels(java.util.Collections.singletonList(channel));
		}
		jp.quavirel.xit.common.ChannelListManager.resetInstance();
		jp.quavirel.xit.common.ChannelListManager.getInstance().init(app);
		jp.quavirel.xit.common.ChannelListManager.getInstance().saveList(scanned);
		jp.quavirel.xit.common.ChannelBroadcastListManager.reset();
		jp.quavirel.xit.common.ChannelBroadcastListManager.setLastChannelId(null);
		jp.quavirel.xit.common.ChannelBroadcastListManager channels = jp.quavirel.xit.common.ChannelBroadcastListManager.getInstance();
		channels.setContext(app);
		channels.reloadChannels();
		channels.setCurrentChannel(null);
	}

	/** The viewing screen started on those channels, once it plays live TV (the first channel tuned). */
	ATScreenActivity screen() throws Exception {
		channels();
		TunerServiceManager.getInstance().detach(); // the screen binds the service itself
		shown = Robolectric.buildActivity(ATScreenActivity.class).setup();
		until(() -> TunerBox.get().changes().contains("selectChannel TR_1024"));
		return shown.get();
	}

	/** The viewing screen's controller, once screen() started it (to pause and resume it around a list on top). */
	org.robolectric.android.controller.ActivityController<ATScreenActivity> shown;

	private void host(Class<?> cls, String action, android.app.Service svc) {
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				svc.onBind(intent));
	}

	static Bundle bundle(String key, Object value) {
		Bundle b = new Bundle();
		if (value instanceof String) b.putString(key, (String) value);
		else b.putParcelable(key, (android.os.Parcelable) value);
		return b;
	}

	Message request(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message m) {
				Message copy = new Message();
				copy.copyFrom(m);
				received.add(copy);
			}
		});
		service.send(msg);
		return await(what);
	}

	Message await(int what) throws Exception {
		for (int i = 0; i < 12000; i++) { // 60 s and more
			idle();
			for (Message m : received) {
				if (m.what == what) {
					received.remove(m);
					return m;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no message " + what);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the service answers from its own threads), 60 s and more. */
	static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 6000 && !done.call(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(true, done.call());
	}

	String value(String table, String column, String where, String... args) {
		Cursor c = app.getContentResolver().query(
				android.net.Uri.parse("content://" + AUTHORITY + "/" + table), null, where, args, null);
		assertNotNull(c);
		String v = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		c.close();
		return v;
	}
}
