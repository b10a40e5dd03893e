/*
 * Drives the settings screen under Robolectric against a TunerBox tuner: each test opens one
 * settings panel on its own, taps its preferences, switches and dialog buttons, then checks what
 * landed in app preferences, in TunerBox's list of changes and in the activity's result code.
 * Setup resets TunerBox, registers the content provider, binds the tuner service through
 * TunerServiceManager with a handler that records every reply code, and sends three device
 * messages in a fixed order, waiting for each reply before the next. Nothing runs on the main
 * looper unless the test idles it, so waitFor polls a condition while idling, and most checks go
 * through it. Teardown destroys the open activity and puts the static mode, result code and
 * TunerBox back.
 */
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.a.LabelPreferences;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.CopyLogManager;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.EasySettingChannelScanActivity;
import jp.quavirel.xit.wireless.app.GenreSettings;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;
import jp.quavirel.xit.wireless.service.AirTunerService;
import jp.quavirel.xit.wireless.standin.ShadowRealTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings panels opened from the viewing screen, with the stand-in tuner connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class })
public class SettingsJobsTest {
	private static final String AUTHORITY = "stationmobile2_lucastation.provider";
	private Application app;
	// Read from TunerBox's properties in setup; it is the DeviceInfo's id and the stored
	// DeviceUdnKey, which the Wi-Fi test expects to survive when the URL key is cleared.
	private String udn;
	// Kept so that open and reset can pause, stop and destroy the previous settings activity
	// before another is built.
	private ActivityController<SettingsPreferences> controller;
	private SettingsPreferences activity;
	// Reply codes collected by the screen handler; await consumes one matching entry per call, so
	// a code that arrives twice can satisfy two waits.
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
		// Runs first so that prop and changes describe this test's tuner;
		// softCasTunerShowsItsMakerIds calls this whole method a second time, so each step here
		// has to tolerate running twice in one test.
		TunerBox.reset();
		// a dialog another test left open would make the panels ignore taps
		ReflectionHelpers.setStaticField(AlertDialogFragment.class, "showing_dialog_", false);
		udn = TunerBox.get().prop("udn");
		app = RuntimeEnvironment.getApplication();
		// Gives the package info a one-entry signature array before the provider is set up.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
		Robolectric.setupContentProvider(AirTunerContentProvider.class, AUTHORITY);
		// as on a device, unbinding an older connection does not report the service as gone
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// The bind intent is restricted to this package and mapped to the binder of a freshly
		// created AirTunerService, so bindService below connects in-process to that service.
		Intent intent = new Intent(SettingsPreferences.MESSENGER_ACTION).setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AirTunerService.class),
				Robolectric.buildService(AirTunerService.class).create().get().onBind(intent));
		// Mode 15 matches the device type put in the DeviceInfo below; tests that need another
		// mode set it after setup and before opening their panel.
		DeviceModeConfig.setMode(15);
		DeviceModeConfig.setChannelIndex(0);
		TunerServiceManager tuner = TunerServiceManager.getInstance();
		tuner.attach(app);
		tuner.bindService(screen, SettingsPreferences.MESSENGER_ACTION);
		// Waits for the first reply, code 0, so the messages below go over a binding that is
		// already up.
		await(0);
		DeviceInfo info = new DeviceInfo("http://127.0.0.1:55000/", udn);
		info.SetDeviceType(15);
		// Codes 1004, 1000 and 1003 are sent in this order and each reply is awaited before the
		// next is sent; 1004 and 1003 carry the DeviceInfo under the key "DeviceInfo", while 1000
		// passes the device URL in that key slot with no parcel.
		tuner.sendMessageWithParcel(null, 1004, 0, 0, null, "DeviceInfo", info);
		await(1004);
		tuner.sendMessageWithParcel(null, 1000, 0, 0, null, info.GetUrl(), null);
		await(1000);
		tuner.sendMessageWithParcel(null, 1003, 0, 0, null, "DeviceInfo", info);
		await(1003);
		// what the start screens leave behind: the chosen tuner, and the connection manager knows it
		AppPreferences.putString(app, "DeviceUrlKey", info.GetUrl());
		AppPreferences.putString(app, "DeviceUdnKey", udn);
		DeviceConnectionManager.getInstance2().setContext(app);
		// commit writes synchronously, so the panel built moments later already sees the provider
		// URI; the no-provider test removes this key and the tuner-reset test waits for it to
		// vanish.
		app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit()
				.putString("ContentProviderUriKey", "content://" + AUTHORITY + "/" + udn + "/").commit();
	}

	@After
	public void reset() {
		// closes what the panel left open (dialogs keep a static "showing" flag until destroyed)
		if (controller != null) controller.pause().stop().destroy();
		// Tests set modes 1 or 13, and the mode is static, so it is put back here or the next test
		// would start in the wrong mode.
		DeviceModeConfig.setMode(10); // the process default
		// resultCode is a static field on SettingsPreferences and would otherwise carry one test's
		// result into the next.
		SettingsPreferences.resultCode = 0;
		TunerBox.reset();
	}

	private void idle() {
		// Runs the tasks queued on the main looper; posted work such as dialogs, fragment
		// transactions and handler replies only happens when this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the tuner has answered this message (to whoever bound last). */
	private void await(int what) throws InterruptedException {
		// Polls rather than idling once, because the tuner's answer may need several looper passes
		// to arrive.
		waitFor(() -> replies.contains(what));
		// The Integer cast selects remove(Object); remove(int) would treat the code as an index,
		// so await(1004) would throw IndexOutOfBoundsException on a short list instead of removing
		// the reply.
		replies.remove((Integer) what);
	}

	/** Settings opened straight on one panel, as the header list does on a phone. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T open(Class<T> panel) throws Exception {
		// EXTRA_SHOW_FRAGMENT with EXTRA_NO_HEADERS makes PreferenceActivity start on that
		// fragment alone, without the header list.
		Intent intent = new Intent(app, SettingsPreferences.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, panel.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		// Tests open several panels in a row; destroying the previous activity first leaves one
		// settings activity, and its dialogs, at a time.
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(SettingsPreferences.class, intent).setup();
		activity = controller.get();
		final Fragment[] shown = new Fragment[1];
		// The fragment is attached by a transaction that only runs when the looper idles, so this
		// polls; on each pass every fragment is scanned and the last instance of the panel class
		// wins.
		waitFor(() -> {
			for (Fragment f : activity.getFragmentManager().getFragments()) {
				if (panel.isInstance(f)) shown[0] = f;
			}
			return shown[0] != null;
		});
		return (T) shown[0];
	}

	private static View row(Preference p, ListView list) {
		// With no convert view, getView inflates and binds a new row each call, which gives access
		// to widgets inside the row such as switches and OK buttons; because each call is a fresh
		// view, a check on a row's current state has to call row again.
		return p.getView(null, list);
	}

	private AlertDialog dialog() {
		// Idles first so a dialog shown by a posted task already exists when the latest dialog is
		// fetched; the cast assumes that dialog is an AlertDialog.
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int button) {
		// Idling after the click lets the button's follow-up, such as the next dialog or a message
		// to the tuner, run before the test looks.
		dialog().getButton(button).performClick();
		idle();
	}

	// Depth-first search of the view tree that returns the first EditText found, or null when the
	// tree holds none.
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
		// The PIN field is found by searching the dialog's decor view, so enterPin works on any
		// dialog that holds a single text field.
		editText(d.getWindow().getDecorView()).setText(pin);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Runs the main looper until the condition holds: at once when it does, at most 60 s on a loaded machine. */
	private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 60 s in nanoseconds, measured against System.nanoTime so that clock changes do not move
		// the deadline.
		long end = System.nanoTime() + 60_000_000_000L;
		// The condition is tested before idling, so one that already holds costs no looper pass
		// and no sleep.
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			idle();
			Thread.sleep(5);
		}
		// Fails the test on timeout rather than returning quietly, so no caller has to check the
		// outcome.
		assertTrue(done.getAsBoolean());
	}

	private static void type(View panel, int id, String text) {
		((EditText) panel.findViewById(id)).setText(text);
	}

	/** Presses the Wi-Fi panel's OK and returns the toast it raised, if any. */
	private String ok(View panel) {
		// Clearing the toasts first means a null return proves this press raised no toast; the
		// Wi-Fi test uses that to detect input that passed every check.
		ShadowToast.reset();
		panel.findViewById(R.id.wifi_ok_button).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tunerWifiGoesToStationModeAfterTheInputChecks() throws Exception {
		// The mode has to be set before open, because the panel reads it while it is built.
		DeviceModeConfig.setMode(1);
		WifiSettingPrefsFragment panel = open(WifiSettingPrefsFragment.class);
		final SwitchPreference auto = (SwitchPreference) panel.findPreference(app.getString(R.string.preference_key_wifisetting_auto_sp));
		// The auto switch starts disabled and is enabled later, so the listener is only driven
		// once that has happened.
		waitFor(() -> auto.isEnabled());
		// auto off opens the mode list; station mode shows a notice first
		auto.getOnPreferenceChangeListener().onPreferenceChange(auto, false);
		idle();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mode_listView)).performItemClick(null, 2, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		View v = panel.getView();
		((Spinner) v.findViewById(R.id.useDHCPSpinner)).setSelection(1);
		type(v, R.id.ipAddressEditText, "192.168.0.300");
		type(v, R.id.subnetMaskEditText, "255.255.255.0");
		type(v, R.id.dnsAddressEditText, "192.168.0.1");
		type(v, R.id.gateWayEditText, "192.168.0.1");
		assertEquals(app.getString(R.string.label_setting_wifi_ip_address_invalid_msg), ok(v));
		type(v, R.id.ipAddressEditText, "192.168.0.30");
		// An SSID of a single space is reported as not entered, with "SSID" filled into the
		// message.
		type(v, R.id.ssidEditText, " ");
		assertEquals(app.getString(R.string.label_setting_wifi_not_entered_msg, "SSID"), ok(v));
		type(v, R.id.ssidEditText, "standin-ap");
		// A five-character passphrase gives the length message; after that two differing
		// passphrases give the mismatch message, and only matching ones pass.
		type(v, R.id.passEditText, "short");
		type(v, R.id.pass2EditText, "short");
		assertEquals(app.getString(R.string.label_setting_wifi_pass_length_invalid_msg), ok(v));
		type(v, R.id.passEditText, "passphrase1");
		type(v, R.id.pass2EditText, "passphrase2");
		assertEquals(app.getString(R.string.label_setting_wifi_pass_inconsistent_msg), ok(v));
		type(v, R.id.pass2EditText, "passphrase1");
		assertNull(ok(v));
		// TunerBox records the station-mode command as "setWiFi ST_MODE" once the panel has sent
		// it.
		waitFor(() -> TunerBox.get().changes().contains("setWiFi ST_MODE"));
		// the tuner restarts with the new settings; the app keeps only the tuner's id and ends
		assertEquals(app.getString(R.string.label_setting_wifi_restart_st_meg), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// After the restart notice is confirmed, the SSID is stored, DeviceUdnKey is kept,
		// DeviceUrlKey is removed, and the activity finishes with RESULT_OK (-1).
		assertEquals("standin-ap", AppPreferences.getString(app, "preference_key_wifi_ssid", null));
		assertEquals(udn, AppPreferences.getString(app, "DeviceUdnKey", null));
		assertNull(AppPreferences.getString(app, "DeviceUrlKey", null));
		assertTrue(activity.isFinishing());
		assertEquals(-1, shadowOf(activity).getResultCode());
	}

	@Test
	public void iCommandAccountIsSetAndTested() throws Exception {
		DeviceModeConfig.setMode(1);
		ICommandPrefsFragment panel = open(ICommandPrefsFragment.class);
		final Preference account = panel.findPreference(app.getString(R.string.preference_key_icommandsetting));
		waitFor(() -> account.isEnabled());
		// With no account on the tuner, the summary shows the no-user label.
		assertEquals(app.getString(R.string.label_setting_icommand_no_user), account.getSummary());
		account.performClick(panel.getPreferenceScreen());
		AlertDialog login = dialog();
		((EditText) login.findViewById(R.id.userNameEditText)).setText("standin-user");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("standin-pass");
		press(DialogInterface.BUTTON_POSITIVE);
		// The summary turns into the user name only after the tuner has taken the account, hence
		// the wait.
		waitFor(() -> "standin-user".equals(String.valueOf(account.getSummary())));
		panel.findPreference(app.getString(R.string.preference_key_icommandtest)).performClick(panel.getPreferenceScreen());
		// The test-login preference answers with a dialog whose message is the test-login label.
		waitFor(() -> app.getString(R.string.label_setting_icommand_test_login).equals(String.valueOf(shadowOf(dialog()).getMessage())));
	}

	@Test
	public void goingOutSettingsReachTheTuner() throws Exception {
		// NexTV forum: this terminal registers and is counted, then "remove all" clears the tuner's list and ends the app
		NexTvPrefsFragment forum = open(NexTvPrefsFragment.class);
		// The list is the parent that row needs when it builds preference rows.
		ListView list = (ListView) forum.getView().findViewById(android.R.id.list);
		final Preference register = forum.findPreference(app.getString(R.string.preference_key_nextv_sp_title));
		final Preference count = forum.findPreference(app.getString(R.string.preference_key_nextv_count_title));
		waitFor(() -> register.isEnabled());
		((Switch) row(register, list).findViewById(R.id.right_switch)).setChecked(true);
		waitFor(() -> app.getString(R.string.label_setting_nextv_count_title, 1).equals(String.valueOf(count.getTitle())));
		assertEquals(app.getString(R.string.label_setting_nextv_on_description), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The agree row's OK, confirmed, leads to the remove-all dialog; TunerBox then shows
		// "resetClientID", and confirming ends with result -1.
		row(forum.findPreference(app.getString(R.string.preference_key_nextv_sp_agree)), list).findViewById(R.id.ok_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app.getString(R.string.label_setting_nextv_removeall_description).equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertTrue(TunerBox.get().changes().contains("resetClientID"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, shadowOf(activity).getResultCode());
		// outside viewing
		OutsidePrefsFragment panel = open(OutsidePrefsFragment.class);
		list = (ListView) panel.getView().findViewById(android.R.id.list);
		final Preference use = panel.findPreference(app.getString(R.string.preference_key_use_outside_sp));
		waitFor(() -> use.isEnabled());
		((Switch) row(use, list).findViewById(R.id.right_switch)).setChecked(true);
		// manual ports: the tuner has none set, so the external port shows blank and is asked for
		OutSideTabHost tabs = (OutSideTabHost) row(panel.findPreference(app.getString(R.string.preference_key_use_outside_upnp_tab)),
				list).findViewById(android.R.id.tabhost);
		// Tab 1 is the manual-port tab; with no port on the tuner its summary is a single space,
		// and agreeing there raises the no-input message.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals(" ", panel.findPreference(app.getString(R.string.preference_key_use_outside_external_port_number_title)).getSummary());
		row(panel.findPreference(app.getString(R.string.preference_key_use_outside_agree)), list)
				.findViewById(R.id.ok_button).performClick();
		assertEquals(app.getString(R.string.label_setting_use_outside_external_port_noinput), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Back on tab 0, agree and confirm succeed and the on-description dialog follows.
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		row(panel.findPreference(app.getString(R.string.preference_key_use_outside_agree)), list)
				.findViewById(R.id.ok_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app.getString(R.string.label_setting_use_outside_on_description)
				.equals(String.valueOf(shadowOf(dialog()).getMessage())));
		// auto ports with UPnP, as the tab and the UPnP switch stand
		assertTrue(TunerBox.get().changes().toString(), TunerBox.get().changes().contains("setRemoteSetting typeMask=" + 0x40b));
		// the cloud plugin is reported installed
		AppendPrefsFragment plugin = open(AppendPrefsFragment.class);
		list = (ListView) plugin.getView().findViewById(android.R.id.list);
		// The row's right-hand text shows the installed label for the plugin.
		assertEquals(app.getString(R.string.label_setting_append_outside_appended), ((TextView) row(plugin.findPreference(
				app.getString(R.string.preference_key_append_outside_title)), list).findViewById(R.id.right_text_view)).getText().toString());
	}

	@Test
	public void tunerInformationShowsTheConnectedTuner() throws Exception {
		TunerInfoPrefsFragment infoPanel = open(TunerInfoPrefsFragment.class);
		final Preference serial = infoPanel.findPreference(app.getString(R.string.preference_key_tunerinfo_serialnumber_ps));
		waitFor(() -> serial.isEnabled());
		// Serial and model come straight from TunerBox properties; the address matches the host of
		// the DeviceInfo URL built in setup.
		assertEquals(TunerBox.get().prop("serial"), serial.getSummary());
		assertEquals(TunerBox.get().prop("model"),
				infoPanel.findPreference(app.getString(R.string.preference_key_tunerinfo_tunername_ps)).getSummary());
		assertEquals("127.0.0.1",
				infoPanel.findPreference(app.getString(R.string.preference_key_tuner_ipaddress_ps)).getSummary());
		// the B-CAS card in the tuner
		CardInfoPrefsFragment card = open(CardInfoPrefsFragment.class);
		final Preference id = card.findPreference(app.getString(R.string.preference_key_casinfo_cardid_ps));
		waitFor(() -> id.isEnabled());
		assertEquals(TunerBox.get().prop("bcas.number"), id.getSummary());
		// The card summary is the guide string formatted with "T" and 1.
		assertEquals(app.getString(R.string.label_setting_cas_ver_maker_guide, "T", 1),
				card.findPreference(app.getString(R.string.preference_key_casinfo_cardinfo_ps)).getSummary());
		// connection mode, and the summary with what the tuner reports (drive, outside viewing off)
		assertEquals(app.getString(R.string.label_connect_mode_button_inside), open(ConnectModePrefsFragment.class)
				.findPreference(app.getString(R.string.preference_key_connect_mode_ps)).getSummary());
		SettingsInfoPrefsFragment summary = open(SettingsInfoPrefsFragment.class);
		final Preference total = summary.findPreference(app.getString(R.string.preference_key_tunerinitialize_hdd_info_total_ps));
		final Preference outside = summary.findPreference(app.getString(R.string.preference_key_use_outside_sp));
		// The drive total and the outside-viewing summary are both waited for before the address
		// is checked.
		waitFor(() -> total.getSummary() != null && app.getString(R.string.label_setting_use_outside_off).equals(outside.getSummary()));
		assertEquals("127.0.0.1", summary.findPreference(app.getString(R.string.preference_key_tuner_ipaddress_ps)).getSummary());
	}

	@Test
	public void softCasTunerShowsItsMakerIds() throws Exception {
		// a tuner without a card slot (mode 13): the same tuner's state, soft CAS in place of the card
		java.nio.file.Path state = java.nio.file.Files.createTempFile("tuner-softcas", ".properties");
		state.toFile().deleteOnExit();
		List<String> lines = new ArrayList<String>();
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(TunerBox.DEFAULT_FILE))) {
			if (!line.startsWith("bcas.")) lines.add(line);
		}
		lines.add("softcas.maker=0x0a");
		lines.add("softcas.ts.1=32736,0x0b,スタンド総合");
		java.nio.file.Files.write(state, lines);
		// The property is set only around the second setup and cleared in finally, so later tests
		// go back to the default file.
		System.setProperty("tuner.state", state.toString());
		try {
			tunerConnected();
		} finally {
			System.clearProperty("tuner.state");
		}
		// Mode 13 is set after reconnecting, because the setup just run sets mode 15.
		DeviceModeConfig.setMode(13);
		SoftCasInfoPrefsFragment panel = open(SoftCasInfoPrefsFragment.class);
		final android.preference.PreferenceCategory ts = (android.preference.PreferenceCategory) panel
				.findPreference(app.getString(R.string.preference_key_softcas_ts_repmaker_id_title));
		// The category gains one entry per softcas.ts line, one here, after the tuner answers.
		waitFor(() -> ts.getPreferenceCount() == 1);
		// The maker id and the single ts line appear as typed in the file: "0x0a" as a title, and
		// the name with "0x0b" as title and summary.
		assertEquals("0x0a", panel.findPreference(app.getString(R.string.preference_key_softcas_orignal_repmaker_id_ps)).getTitle());
		assertEquals("スタンド総合", ts.getPreference(0).getTitle());
		assertEquals("0x0b", ts.getPreference(0).getSummary());
	}

	@Test
	public void epgScanThenTunerResetClearsLocalDataAndExits() throws Exception {
		// programme guide: terrestrial, BS and CS one after another, with a progress dialog
		EpgScanPrefsFragment scan = open(EpgScanPrefsFragment.class);
		ListView list = (ListView) scan.getView().findViewById(android.R.id.list);
		// The scan is started from the OK button in the scan row, and a progress dialog is then
		// expected on screen.
		row(scan.findPreference(app.getString(R.string.preference_key_epgscan)), list).findViewById(R.id.ok_button).performClick();
		assertTrue(dialog().isShowing());
		// Finished means the CS scan is logged and the progress dialog has closed.
		waitFor(() -> TunerBox.get().changes().contains("epgScan BROADCAST_TYPE_CS") && !dialog().isShowing());
		// The changed flag is static and outlives the test, so it is cleared once checked.
		assertTrue(EpgScanPrefsFragment.isChangedFlag());
		EpgScanPrefsFragment.ClearChangedFlag();
		// channel list: the tuner's terrestrial channels in the first tab; a tap puts one on the list kept for viewing
		ChannelScanPrefsFragment channels = open(ChannelScanPrefsFragment.class);
		ListView td = (ListView) channels.getView().findViewById(R.id.channel_1_list);
		ChannelData first = (ChannelData) td.getAdapter().getItem(0);
		// Field 9 of the comma-separated channel.1 property is the name the list shows.
		assertEquals(TunerBox.get().prop("channel.1").split(",")[9], first.getChannelName());
		// A tap on row 0 adds that channel to ChannelListManager and sets the static sSettingFlag.
		td.performItemClick(td.getAdapter().getView(0, null, td), 0, 0);
		assertTrue(ChannelListManager.getInstance().containsChannel(first));
		assertTrue(SettingsPreferences.sSettingFlag);
		// a channel scan from here: on return the "exit" button ends settings with "channel list changed" (-4)
		channels.getView().findViewById(R.id.startChannelScanButton).performClick();
		Intent channelScan = shadowOf(activity).getNextStartedActivity();
		assertEquals(EasySettingChannelScanActivity.class.getName(), channelScan.getComponent().getClassName());
		// The activity is paused around receiveResult and resumed after, the order in which a
		// result reaches an activity coming back to the front.
		controller.pause();
		shadowOf(activity).receiveResult(channelScan, android.app.Activity.RESULT_OK, null);
		controller.resume();
		channels.getView().findViewById(R.id.exitChannelScanButton).performClick();
		// After a scan, the exit button finishes settings with -4.
		assertEquals(-4, shadowOf(activity).getResultCode());
		// reception level from the tuner, and its attenuator switched on
		ReceiveTunerLevelPrefsFragment level = open(ReceiveTunerLevelPrefsFragment.class);
		final Preference lv = level.findPreference(app.getString(R.string.preference_key_receivetunerlevel));
		final SwitchPreference attenuator = (SwitchPreference) level.findPreference(app.getString(R.string.preference_key_receivetunerlevel_attenuator));
		// The level title must equal receive.level and the attenuator must be enabled before it is
		// switched.
		waitFor(() -> TunerBox.get().prop("receive.level").equals(String.valueOf(lv.getTitle())) && attenuator.isEnabled());
		// Switched on here, and TunerBox's attenuator property reads "false" again after the reset
		// below.
		attenuator.getOnPreferenceChangeListener().onPreferenceChange(attenuator, true);
		waitFor(() -> attenuator.isChecked());
		// tuner reset: the tuner goes back to its data file's state (attenuator off)
		TunerInitializePrefsFragment panel = open(TunerInitializePrefsFragment.class);
		list = (ListView) panel.getView().findViewById(android.R.id.list);
		row(panel.findPreference(app.getString(R.string.preference_key_tunerinitialize_tuner_init)), list)
				.findViewById(R.id.ok_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The reset clears ContentProviderUriKey and sets ChannelScanKey; the second OK finishes
		// with -1.
		waitFor(() -> app.getSharedPreferences(AppPrefs.packageName, 0).getString("ContentProviderUriKey", null) == null);
		assertTrue(app.getSharedPreferences(AppPrefs.packageName, 0).getBoolean("ChannelScanKey", false));
		assertEquals("false", TunerBox.get().prop("attenuator"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(-1, shadowOf(activity).getResultCode());
	}

	@Test
	public void driveFormatEmptiesTheTunersDrive() throws Exception {
		TunerInitializePrefsFragment panel = open(TunerInitializePrefsFragment.class);
		final ListView list = (ListView) panel.getView().findViewById(android.R.id.list);
		final Preference hdd = panel.findPreference(app.getString(R.string.preference_key_tunerinitialize_tuner_hdd_init));
		// the button is enabled once the tuner reported its drive
		waitFor(() -> row(hdd, list).findViewById(R.id.ok_button).isEnabled());
		row(hdd, list).findViewById(R.id.ok_button).performClick();
		// Toasts are cleared just before confirming, so the success toast waited for comes from
		// this format.
		ShadowToast.reset();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> app.getString(R.string.message_toast_hdd_format_success).equals(ShadowToast.getTextOfLatestToast()));
		// The format leaves TunerBox with no recording ids.
		assertTrue(TunerBox.get().recordingIds().isEmpty());
	}

	@Test
	public void parentalAgeIsBehindThePin() throws Exception {
		ParentalPrefsFragment panel = open(ParentalPrefsFragment.class);
		Preference age = panel.findPreference(app.getString(R.string.preference_key_parental));
		// first use: the PIN entered becomes the PIN, then the age list opens
		age.performClick(panel.getPreferenceScreen());
		// A two-digit PIN is not taken: a dialog stays open and the PIN finally stored is "5678".
		enterPin("12");
		assertTrue(dialog().isShowing());
		enterPin("5678");
		// List position 3 is stored as age "8" and shown as entry 3 of the age array.
		dialog().getListView().performItemClick(null, 3, 3);
		idle();
		assertEquals("5678", AppPreferences.getString(app, "preference_key_label_pin_update", null));
		assertEquals("8", AppPreferences.getString(app, "preference_key_parental", null));
		// the tuner takes both
		waitFor(() -> TunerBox.get().changes().containsAll(java.util.Arrays.asList("set parental.pin 5678", "set parental.age 8")));
		assertEquals(app.getResources().getStringArray(R.array.arrray_parental_age)[3], age.getSummary());
		assertTrue(ParentalPrefsFragment.isChangedFlag());
		ParentalPrefsFragment.ClearChangedFlag();
		// later: a wrong PIN is refused and the age list does not open
		age.performClick(panel.getPreferenceScreen());
		// "4321" differs from the stored "5678", so the mismatch message appears and the changed
		// flag, cleared above, stays false.
		enterPin("4321");
		assertEquals(app.getString(R.string.label_pin_confirm_disagree_msg),
				shadowOf(dialog()).getMessage().toString());
		assertFalse(ParentalPrefsFragment.isChangedFlag());
	}

	@Test
	public void clearingThePinNeedsItAndLiftsTheAgeLimit() throws Exception {
		// With a PIN and an age preset, clearing asks for confirmation, then the PIN; afterwards
		// both keys are gone and TunerBox gets -1 for each.
		AppPreferences.putString(app, "preference_key_label_pin_update", "1234");
		AppPreferences.putString(app, "preference_key_parental", "12");
		PasswordPrefsFragment panel = open(PasswordPrefsFragment.class);
		final Preference clear = panel.findPreference(app.getString(R.string.preference_key_label_pin_clear));
		waitFor(() -> clear.isEnabled());
		clear.performClick(panel.getPreferenceScreen());
		press(DialogInterface.BUTTON_POSITIVE);
		enterPin("1234");
		waitFor(() -> app.getString(R.string.label_pin_clear_succeed_msg).equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertNull(AppPreferences.getString(app, "preference_key_label_pin_update", null));
		assertNull(AppPreferences.getString(app, "preference_key_parental", null));
		// and the tuner has no PIN any more
		waitFor(() -> TunerBox.get().changes().containsAll(java.util.Arrays.asList("set parental.pin -1", "set parental.age -1")));
	}

	@Test
	public void changingThePinAsksForTheCurrentOne() throws Exception {
		AppPreferences.putString(app, "preference_key_label_pin_update", "1234");
		PasswordPrefsFragment panel = open(PasswordPrefsFragment.class);
		final Preference update = panel.findPreference(app.getString(R.string.preference_key_label_pin_update));
		waitFor(() -> update.isEnabled());
		update.performClick(panel.getPreferenceScreen());
		// A wrong current PIN gives the mismatch message; on the second try the right PIN is
		// followed by the new one, which replaces the stored value.
		assertEquals(app.getString(R.string.label_pin_confirm), shadowOf(dialog()).getMessage().toString());
		enterPin("4321");
		assertEquals(app.getString(R.string.label_pin_confirm_disagree_msg), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		update.performClick(panel.getPreferenceScreen());
		enterPin("1234");
		enterPin("5678");
		assertEquals(app.getString(R.string.label_pin_update_succeed_msg), shadowOf(dialog()).getMessage().toString());
		assertEquals("5678", AppPreferences.getString(app, "preference_key_label_pin_update", null));
	}

	@Test
	public void licenceInformationShowsTheNotices() throws Exception {
		AppInfoPrefsFragment panel = open(AppInfoPrefsFragment.class);
		panel.findPreference(app.getString(R.string.preference_key_appinfo_licenseinfo_ps)).performClick(panel.getPreferenceScreen());
		// The license dialog's text holds the app's notices followed by the plugin's.
		String text = ((TextView) dialog().findViewById(R.id.text_view_license)).getText().toString();
		// the app's own notices, then the cloud plugin's (installed in this build)
		assertTrue(text.contains("Android Support Library") && text.contains("DejaVu Sans") && text.contains("Apache License"));
		assertTrue(text.contains("クラウドプラグイン"));
	}

	@Test
	public void stationMailIsListedAndMarkedRead() throws Exception {
		// the tuner announced its mail and receiver message on connect; the service stored them
		TunerBox.get().awaitEvents();
		StationNotificationFragment panel = open(StationNotificationFragment.class);
		final ListView list = (ListView) panel.getView().findViewById(R.id.notificationListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The unread mark is visible before the tap and invisible after it, on rows rebuilt from
		// the adapter.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_view_unread).getVisibility());
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_view_unread).getVisibility());
		StationNotificationBodyFragment body = (StationNotificationBodyFragment) activity.getFragmentManager()
				.findFragmentByTag(StationNotificationBodyFragment.class.getName());
		// With a limit of 4, the split keeps any commas of the body inside the fourth field, which
		// the body view must show in full.
		assertEquals(TunerBox.get().prop("mail.1").split(",", 4)[3],
				((TextView) body.getView().findViewById(R.id.text_view_body)).getText().toString());
		// Reading the mail is reported to the tuner as "emmMail mail-1 1".
		waitFor(() -> TunerBox.get().changes().contains("emmMail mail-1 1"));
		// receiver messages: opening one tells the tuner it was read
		ReceiverNotificationFragment messages = open(ReceiverNotificationFragment.class);
		final ListView received = (ListView) messages.getView().findViewById(R.id.notificationListView);
		waitFor(() -> received.getAdapter() != null && received.getAdapter().getCount() == 1);
		received.performItemClick(null, 0, 0);
		waitFor(() -> TunerBox.get().changes().contains("receiverMessage message-1 1"));
		// bulletin board: nothing received
		ShadowToast.reset();
		open(BoardFragment.class).getView().findViewById(R.id.button_receive).performClick();
		// With nothing received, the receive button toasts the zero-count label.
		assertEquals(app.getString(R.string.label_board_count_0), ShadowToast.getTextOfLatestToast());
		// copy log: all entries to the clipboard, then one opened
		CopyLogManager.addCopyLog(app, CopyLogManager.CopyLogEntry.CopyLogMessage.SuccessComplete);
		CopyLogFragment log = open(CopyLogFragment.class);
		log.getView().findViewById(R.id.button_copy_clipboard).performClick();
		String success = app.getString(R.string.message_copylog_success_complete);
		// The clipboard text ends with a space and the entry's message.
		assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText()
				.toString().endsWith(" " + success));
		ListView logs = (ListView) log.getView().findViewById(R.id.copy_log_list);
		logs.performItemClick(null, 0, 0);
		idle();
		assertEquals(success, ((TextView) activity.getFragmentManager().findFragmentByTag(CopyLogBodyFragment.class.getName())
				.getView().findViewById(R.id.text_view_body)).getText().toString());
	}

	@Test
	public void stationMailPanelOpensWithNoProviderStored() throws Exception {
		// Removes the provider URI stored by setup, so the panel opens without one and its list is
		// still enabled.
		app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit().remove("ContentProviderUriKey").commit();
		StationNotificationFragment panel = open(StationNotificationFragment.class);
		idle();
		assertTrue(panel.getView().findViewById(R.id.notificationListView).isEnabled());
	}

	@Test
	public void appInitialisationResetsSettingsAndReturnsMinus3() throws Exception {
		// A stored quality value is set so that initialisation can be seen removing it; the
		// activity then finishes with -3.
		AppPreferences.putString(app, "preference_key_watch_quality", "2");
		ApplicationInitializePrefsFragment panel = open(ApplicationInitializePrefsFragment.class);
		ListView list = (ListView) panel.getView().findViewById(android.R.id.list);
		row(panel.findPreference(app.getString(R.string.preference_key_app_init)), list)
				.findViewById(R.id.ok_button).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(AppPreferences.getString(app, "preference_key_watch_quality", null));
		assertTrue(activity.isFinishing());
		assertEquals(-3, shadowOf(activity).getResultCode());
	}

	@Test
	public void captionChoiceIsStoredForTheScreen() throws Exception {
		SubtitleTextSuperPrefsFragment panel = open(SubtitleTextSuperPrefsFragment.class);
		android.preference.ListPreference caption = (android.preference.ListPreference) panel
				.findPreference(app.getString(R.string.preference_key_subtiley));
		// Value "1" is stored as is, its summary is entry 1 of the caption array, and the changed
		// flag is set.
		caption.getOnPreferenceChangeListener().onPreferenceChange(caption, "1");
		assertEquals("1", AppPreferences.getString(app, "preference_key_subtiley", null));
		assertEquals(app.getResources().getStringArray(R.array.array_select_caption)[1], caption.getSummary());
		assertTrue(SubtitleTextSuperPrefsFragment.isChangedFlag());
		SubtitleTextSuperPrefsFragment.ClearChangedFlag();
		// audio: the second of the multiple audio streams, stored 1-based and played by the tuner
		ListPreference multi = (ListPreference) open(AudioPrefsFragment.class).findPreference(app.getString(R.string.preference_key_multi_audio));
		// Audio choice "1" is stored as "2" and sent to the tuner as "multiAudio 2".
		multi.getOnPreferenceChangeListener().onPreferenceChange(multi, "1");
		assertEquals("2", AppPreferences.getString(app, "preference_key_multi_audio", null));
		waitFor(() -> TunerBox.get().changes().contains("multiAudio 2"));
		// viewing quality: usable once the tuner has sent its transcoding; a change restarts the stream at the new rate
		final ListPreference quality = (ListPreference) open(WatchPrefsFragment.class).findPreference(app.getString(R.string.preference_key_watch_quality));
		waitFor(() -> quality.isEnabled());
		quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "1");
		// Quality "1" is sent as a transcode with aveBitRate=3500.
		waitFor(() -> TunerBox.get().changes().contains("setTranscode aveBitRate=3500"));
		assertTrue(WatchPrefsFragment.isChangedFlag());
		WatchPrefsFragment.ClearChangedFlag();
		// genre colours: a tap hides or shows one genre
		Object shown = GenreSettings.loadVisibility(app);
		ListView genres = (ListView) open(GenrePrefsFragment.class).getView().findViewById(R.id.genre_list);
		genres.performItemClick(genres.getAdapter().getView(0, null, genres), 0, 0);
		assertFalse(shown.equals(GenreSettings.loadVisibility(app)));
		// viewpoint switch
		boolean viewpoint = LabelPreferences.isLabelViewPoint(app);
		((Switch) open(ViewPointPrefsFragment.class).getView().findViewById(R.id.viewpoint_switch)).toggle();
		assertEquals(!viewpoint, LabelPreferences.isLabelViewPoint(app));
		// thumbnail communication switch (this tuner has no thumbnail client, so the tuner is not told)
		boolean thumbnails = LabelPreferences.isLabelThumbnailCommunication(app);
		((Switch) open(ThumbnailCommunicationPrefsFragment.class).getView().findViewById(R.id.thumbnail_communication_switch)).toggle();
		assertEquals(!thumbnails, LabelPreferences.isLabelThumbnailCommunication(app));
	}
}
