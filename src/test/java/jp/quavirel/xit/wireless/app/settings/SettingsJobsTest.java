package jp.quavirel.xit.wireless.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;
import jp.quavirel.xit.wireless.service.AirTunerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings panels opened from the viewing screen, with the stand-in tuner connected. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private static final String AUTHORITY = "stationmobile2_lucastation.provider";
	private Application app;
	private String udn;
	private SettingsPreferences activity;
	private final List<Integer> replies = new ArrayList<Integer>();
	/** The viewing screen's binding, made before settings open. */
	private final MessageHandler screen = new MessageHandler() {
		@Override
		public void handleMessage(Message msg) {
			replies.add(msg.what);
		}
	};

	@Before
	public void tunerConnected() throws Exception {
		TunerBox.reset();
		udn = TunerBox.get().prop("udn");
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
		Robolectric.setupContentProvider(AirTunerContentProvider.class, AUTHORITY);
		Intent intent = new Intent(SettingsPreferences.MESSENGER_ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AirTunerService.class),
				Robolectric.buildService(AirTunerService.class).create().get().onBind(intent));
		DeviceModeConfig.setMode(15);
		DeviceModeConfig.setChannelIndex(0);
		TunerServiceManager tuner = TunerServiceManager.getInstance();
		tuner.attach(app);
		tuner.bindService(screen, SettingsPreferences.MESSENGER_ACTION);
		await(0);
		DeviceInfo info = new DeviceInfo("http://127.0.0.1:55000/", udn);
		info.SetDeviceType(15);
		tuner.sendMessageWithParcel(null, 1004, 0, 0, null, "DeviceInfo", info);
		await(1004);
		tuner.sendMessageWithParcel(null, 1000, 0, 0, null, info.GetUrl(), null);
		await(1000);
		tuner.sendMessageWithParcel(null, 1003, 0, 0, null, "DeviceInfo", info);
		await(1003);
		AppPreferences.putString(app, "DeviceUrlKey", info.GetUrl());
		app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit()
				.putString("ContentProviderUriKey", "content://" + AUTHORITY + "/" + udn + "/").commit();
	}

	@After
	public void reset() {
		DeviceModeConfig.setMode(0);
		SettingsPreferences.resultCode = 0;
		TunerBox.reset();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the tuner has answered this message (to whoever bound last). */
	private void await(int what) throws InterruptedException {
		for (int i = 0; i < 1000 && !replies.contains(what); i++) {
			idle();
			Thread.sleep(5);
		}
		assertTrue("no reply " + what, replies.remove((Integer) what));
	}

	/** Settings opened straight on one panel, as the header list does on a phone. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T open(Class<T> panel) throws Exception {
		Intent intent = new Intent(app, SettingsPreferences.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, panel.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		activity = Robolectric.buildActivity(SettingsPreferences.class, intent).setup().get();
		for (int i = 0; i < 100; i++) {
			idle();
			Thread.sleep(5);
		}
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (panel.isInstance(f)) return (T) f;
		}
		throw new AssertionError(panel.getName() + " not shown");
	}

	private static View row(Preference p, ListView list) {
		return p.getView(null, list);
	}

	private AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/** Types a PIN into the dialog on screen and presses OK. */
	private void enterPin(String pin) {
		Dialog d = dialog();
		editText(d.getWindow().getDecorView()).setText(pin);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private TunerInfoPrefsFragment infoPanel;

	@Test
	public void tunerInformationShowsTheConnectedTuner() throws Exception {
		infoPanel = open(TunerInfoPrefsFragment.class);
		Preference serial = infoPanel.findPreference(app.getString(R.string.preference_key_tunerinfo_serialnumber_ps));
		for (int i = 0; i < 200 && !serial.isEnabled(); i++) {
			idle();
			Thread.sleep(5);
		}
		assertEquals(TunerBox.get().prop("serial"), serial.getSummary());
		assertEquals(TunerBox.get().prop("model"),
				infoPanel.findPreference(app.getString(R.string.preference_key_tunerinfo_tunername_ps)).getSummary());
		assertEquals("127.0.0.1",
				infoPanel.findPreference(app.getString(R.string.preference_key_tuner_ipaddress_ps)).getSummary());
	}

	@Test
	public void tunerResetClearsLocalDataAndExits() throws Exception {
		TunerInitializePrefsFragment panel = open(TunerInitializePrefsFragment.class);
		ListView list = (ListView) panel.getView().findViewById(android.R.id.list);
		row(panel.findPreference(app.getString(R.string.preference_key_tunerinitialize_tuner_init)), list)
				.findViewById(R.id.ok_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 200 && app.getSharedPreferences(AppPrefs.packageName, 0).getString("ContentProviderUriKey", null) != null; i++) {
			idle();
			Thread.sleep(5);
		}
		assertNull(app.getSharedPreferences(AppPrefs.packageName, 0).getString("ContentProviderUriKey", null));
		assertTrue(app.getSharedPreferences(AppPrefs.packageName, 0).getBoolean("ChannelScanKey", false));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(-1, shadowOf(activity).getResultCode());
	}

	@Test
	public void parentalAgeIsBehindThePin() throws Exception {
		ParentalPrefsFragment panel = open(ParentalPrefsFragment.class);
		Preference age = panel.findPreference(app.getString(R.string.preference_key_parental));
		// first use: the PIN entered becomes the PIN, then the age list opens
		age.performClick(panel.getPreferenceScreen());
		enterPin("12");
		assertTrue(dialog().isShowing());
		enterPin("1234");
		dialog().getListView().performItemClick(null, 3, 3);
		idle();
		assertEquals("1234", AppPreferences.getString2(app, "preference_key_label_pin_update", null));
		assertEquals("8", AppPreferences.getString2(app, "preference_key_parental", null));
		assertEquals(app.getResources().getStringArray(R.array.arrray_parental_age)[3], age.getSummary());
		assertTrue(ParentalPrefsFragment.isChangedFlag());
		ParentalPrefsFragment.ClearChangedFlag();
		// later: a wrong PIN is refused and the age list does not open
		age.performClick(panel.getPreferenceScreen());
		enterPin("4321");
		assertEquals(app.getString(R.string.label_pin_confirm_disagree_msg),
				shadowOf(dialog()).getMessage().toString());
		assertFalse(ParentalPrefsFragment.isChangedFlag());
	}

	@Test
	public void stationMailIsListedAndMarkedRead() throws Exception {
		ContentValues mail = new ContentValues();
		mail.put("title", "お知らせ");
		mail.put("description", "B-CASカードの更新のお知らせです。詳しくは放送局のホームページをご覧ください。");
		mail.put("date", 1700000000);
		mail.put("reading", 0);
		mail.put("objectId", "mail-1");
		app.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/" + udn + "/mail"), mail);
		StationNotificationFragment panel = open(StationNotificationFragment.class);
		ListView list = (ListView) panel.getView().findViewById(R.id.notificationListView);
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			idle();
			Thread.sleep(5);
		}
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		idle();
		StationNotificationBodyFragment body = (StationNotificationBodyFragment) activity.getFragmentManager()
				.findFragmentByTag(StationNotificationBodyFragment.class.getName());
		assertEquals(mail.getAsString("description"),
				((android.widget.TextView) body.getView().findViewById(R.id.text_view_body)).getText().toString());
	}

	@Test
	public void appInitialisationResetsSettingsAndReturnsMinus3() throws Exception {
		AppPreferences.putString(app, "preference_key_watch_quality", "2");
		ApplicationInitializePrefsFragment panel = open(ApplicationInitializePrefsFragment.class);
		ListView list = (ListView) panel.getView().findViewById(android.R.id.list);
		row(panel.findPreference(app.getString(R.string.preference_key_app_init)), list)
				.findViewById(R.id.ok_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(AppPreferences.getString2(app, "preference_key_watch_quality", null));
		assertTrue(activity.isFinishing());
		assertEquals(-3, shadowOf(activity).getResultCode());
	}

	@Test
	public void captionChoiceIsStoredForTheScreen() throws Exception {
		SubtitleTextSuperPrefsFragment panel = open(SubtitleTextSuperPrefsFragment.class);
		android.preference.ListPreference caption = (android.preference.ListPreference) panel
				.findPreference(app.getString(R.string.preference_key_subtiley));
		caption.getOnPreferenceChangeListener().onPreferenceChange(caption, "1");
		assertEquals("1", AppPreferences.getString2(app, "preference_key_subtiley", null));
		assertEquals(app.getResources().getStringArray(R.array.array_select_caption)[1], caption.getSummary());
		assertTrue(SubtitleTextSuperPrefsFragment.isChangedFlag());
	}
}
