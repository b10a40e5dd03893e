package jp.quavirel.xit.wireless.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceActivity.Header;

import java.util.ArrayList;
import java.util.List;

import jp.quavirel.xit.wireless.app.DeviceModeConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The header list per device mode and connect mode, and the result codes settings hands back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {

	@After
	public void reset() {
		DeviceModeConfig.setMode(10); // the process default
		DeviceModeConfig.setChannelIndex(0);
		SettingsPreferences.resultCode = 0;
	}

	/** Short names of the headers left for a mode; "-" is a category row, "-#" one with a pinned id. */
	private static String headers(SettingsPreferences a, int mode, int channelIndex) {
		DeviceModeConfig.setMode(mode);
		DeviceModeConfig.setChannelIndex(channelIndex);
		List<Header> list = new ArrayList<Header>();
		a.onBuildHeaders(list);
		StringBuilder sb = new StringBuilder();
		for (Header h : list) {
			String name = h.fragment.substring(h.fragment.lastIndexOf('.') + 1);
			sb.append(name.startsWith("CategoryDummy") ? (h.id != -1 ? "-#" : "-")
					: name.replace("PrefsFragment", "").replace("Fragment", "")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void headersFollowModeAndConnectMode() {
		SettingsPreferences a = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
		String view = "- SubtitleTextSuper Audio Watch Genre ViewPoint ThumbnailCommunication Parental Password";
		String info = "- TunerInfo CardInfo ConnectMode SettingsInfo AppInfo - CopyLog ApplicationInitialize";
		// mode 1 (Wi-Fi tuner): network section; the outside section goes, the cloud plugin stays
		assertEquals("-# WifiSetting ICommand Append -# TunerInitialize EpgScan -# ChannelScan ReceiveTunerLevel " + view
				+ " -# StationNotification Board ReceiverNotification " + info,
				headers(a, 1, 0));
		assertEquals("ICommand", a.onGetInitialHeader().fragment.replaceAll(".*\\.|PrefsFragment", ""));
		// mode 4: outside viewing and NexTV instead of the network section
		assertTrue(headers(a, 4, 0).startsWith("-# Outside NexTv Append -# TunerInitialize"));
		// mode 13: soft CAS, and no PIN, age limit or board
		String m13 = headers(a, 13, 0);
		assertTrue(m13, m13.contains("TunerInfo SoftCasInfo ConnectMode") && !m13.contains("Parental")
				&& !m13.contains("Password") && !m13.contains("Board") && !m13.contains("Wifi"));
		// mode 6 (PC recorder): no tuner maintenance, no notices, tuner info opens first
		assertEquals("-# Outside NexTv Append -# ChannelScan ReceiveTunerLevel " + view + " " + info, headers(a, 6, 0));
		assertEquals(TunerInfoPrefsFragment.class.getName(), a.onGetInitialHeader().fragment);
		// mode 8 drops the outside section too; mode 11 the reception level; mode 7 keeps maintenance and notices
		assertTrue(headers(a, 8, 0).startsWith("-# ChannelScan ReceiveTunerLevel -"));
		assertTrue(headers(a, 11, 0).startsWith("-# Outside NexTv Append -# ChannelScan -"));
		assertTrue(headers(a, 7, 0).startsWith("-# TunerInitialize EpgScan -# ChannelScan"));
		assertTrue(headers(a, 7, 0).contains("-# StationNotification Board ReceiverNotification"));
		// connect mode 3 (copied content): its own header set
		assertEquals("- SubtitleTextSuper Audio - ConnectMode SettingsInfo AppInfo - CopyLog", headers(a, 1, 3));
	}

	@Test
	public void resultCodesReachTheCaller() {
		// a panel's result goes through finishPreferencePanel and is handed back on the next resume
		SettingsPreferences a = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
		a.finishPreferencePanel(null, -2, null);
		assertEquals(-2, SettingsPreferences.resultCode);
		Robolectric.buildActivity(SettingsPreferences.class).setup();
		assertEquals(0, SettingsPreferences.resultCode);
		SettingsPreferences b = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
		SettingsPreferences.resultCode = -4;
		b.onPostResume();
		assertTrue(b.isFinishing());
		assertEquals(-4, shadowOf(b).getResultCode());
		assertEquals(0, SettingsPreferences.resultCode);
	}
}
