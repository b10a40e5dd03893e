/*
 * Launches ATConnectModeActivity with firmware checking off and a stored device model. It picks
 * the third row of the mode list and presses next twice. Without a stored account password, the
 * first press starts nothing and leaves the screen open. Once the password key is written to the
 * same preferences, the second press opens EasySettingDeviceSearchActivity as a non-first run and
 * records the outside mode both in DeviceModeConfig and in the preferences.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quavirel.lucastation.wireless.app.R;

/** Job 3: the connect mode of a later run; outside needs the account an inside connection stored. */
@RunWith(RobolectricTestRunner.class)
public class ATConnectModeActivityTest {
    @Test
    public void outsideNeedsAnEarlierInsideConnectionThenSearchesInThatMode() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences device = app.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // The model name is written before setup, so it is already present when the activity is
        // created.
        device.edit().putString("DeviceModelNameKey", "IST-BAUL201").commit();
        ATConnectModeActivity screen = Robolectric.buildActivity(ATConnectModeActivity.class,
                new Intent(app, ATConnectModeActivity.class).putExtra("IsCheckFW", false)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.select_listview);
        // Position 2 with id 2 is the outside-viewing row.
        list.performItemClick(null, 2, 2); // 宅外で視聴
        screen.findViewById(R.id.easy_setting_next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was started and the screen is not finishing, so the press stopped because no
        // account was stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // Only the password key is added. The screen and its chosen row are unchanged, so the
        // second press retries the same choice.
        device.edit().putString("preference_key_xmmp_account_password", "standin-pass").commit();
        screen.findViewById(R.id.easy_setting_next_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EasySettingDeviceSearchActivity.class.getName(), next.getComponent().getClassName());
        // The lookup defaults to true, so reading false shows the extra was set to false
        // explicitly.
        assertFalse(next.getBooleanExtra("IsFirst", true));
        // The outside choice is stored as index 1 in DeviceModeConfig and as the string 1 under
        // the connect-mode key.
        assertEquals(1, DeviceModeConfig.getChannelIndex());
        assertEquals("1", device.getString("preference_key_watch_connect_mode", null));
    }
}
