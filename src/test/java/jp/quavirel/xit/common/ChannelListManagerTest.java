package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.quavirel.xit.wireless.app.DeviceModeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel list the scan result screen saves (init + saveList) is read back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListManagerTest {

	/** The service's channel table: channelId, channelNumber, broadcastType, channelName, ... */
	public static class ChannelTable extends ReadOnlyProvider {
		/** the scan result: three terrestrial channels, one BS, one CS; the last row was not checked */
		static final Object[][] ROWS = {
			{"7fe00400", "011", 0, "地上1", 11, 1, 0x400, 0x7fe0, 0},
			{"7fe10400", "031", 0, "地上3", 31, 1, 0x408, 0x7fe1, 0},
			{"7fe20400", "051", 0, "地上5", 51, 1, 0x410, 0x7fe2, 0},
			{"4010101", "101", 1, "BS1", 101, 1, 0x65, 0x4010, 0},
			{"6000201", "201", 2, "CS1", 201, 1, 0xc9, 0x6000, 0},
			{"7fe30400", "061", 0, "地上6", 61, 1, 0x418, 0x7fe3, 0},
		};
		static final int SAVED = 5;
		@Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			for (Object[] row : ROWS) {
				if (row[0].equals(args[0])) c.addRow(row);
			}
			return c;
		}
	}

	private static List<String> ids(ChannelList list) {
		List<String> out = new ArrayList<String>();
		for (ChannelData d : list.getChannels()) out.add(d.getChannelId());
		return out;
	}

	/** The stand-in channel table, and the channel list saved as the scan result screen's complete button does. */
	static ChannelList saveScannedChannels(Context ctx) {
		// state other tests in this JVM may have left: default mode, no last channel from the tuner
		DeviceModeConfig.setMode(10);
		DeviceModeConfig.setChannelIndex(0);
		ChannelBroadcastListManager.setLastChannelId(null);
		Robolectric.setupContentProvider(ChannelTable.class, "test.tuner");
		// EasySettingDeviceSearchActivity stores the provider prefix this way
		ctx.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit()
				.putString("ContentProviderUriKey", "content://test.tuner/").commit();
		ChannelList scanned = new ChannelList();
		for (int i = 0; i < ChannelTable.SAVED; i++) {
			ChannelData d = new ChannelData();
			assertTrue(d.loadByChannelId(ctx, (String) ChannelTable.ROWS[i][0]));
			List<ChannelData> one = new ArrayList<ChannelData>();
			one.add(d);
			scanned.addChannels(one);
		}
		ChannelListManager.resetInstance();
		ChannelListManager.getInstance().init(ctx);
		ChannelListManager.getInstance().saveList(scanned);
		return scanned;
	}

	@Test
	public void savedListIsReadBackAfterRestart() {
		Context ctx = RuntimeEnvironment.getApplication();
		ChannelList scanned = saveScannedChannels(ctx);
		assertTrue(ctx.getFileStreamPath("channellistdata.xml").exists());

		// next start: FirstActivity resets the manager, the screen reads the file
		ChannelListManager.resetInstance();
		ChannelListManager.getInstance().init(ctx);
		ChannelList read = ChannelListManager.getInstance().getFirstList();
		assertEquals("list01", read.getName());
		assertEquals(ids(scanned), ids(read));
		assertEquals("BS1", read.getChannels().get(3).getChannelName());
		assertEquals(2, read.getChannels().get(4).getBroadcastType());
		assertTrue(ChannelListManager.getInstance().containsChannel(scanned.getChannels().get(0)));

		// saving again under the same name replaces the list instead of adding one
		ChannelList fewer = new ChannelList();
		fewer.addChannels(read.getChannels().subList(0, 1));
		ChannelListManager.getInstance().saveList(fewer);
		ChannelListManager.resetInstance();
		ChannelListManager.getInstance().init(ctx);
		assertEquals(1, ChannelListManager.getInstance().getFirstList().getChannelCount());
	}

	@Test
	public void emptyListIsReadBackAfterRestart() {
		Context ctx = RuntimeEnvironment.getApplication();
		saveScannedChannels(ctx);
		// every channel unticked on the scan screen saves an empty list
		ChannelListManager.getInstance().saveList(new ChannelList());
		ChannelListManager.resetInstance();
		ChannelListManager.getInstance().init(ctx);
		assertEquals(0, ChannelListManager.getInstance().getFirstList().getChannelCount());
		assertTrue(ctx.getFileStreamPath("channellistdata.xml").exists());
	}
}
