/*
 * Drives the first-run screens by clicking their buttons and following each started activity with
 * next(), which also checks its class. The tests check the flags written to the common preferences
 * file named AppPrefs.packageName. They cover agreeing, disagreeing and a saved model in the
 * device preferences file. The three tests are agreeing to the disclaimer, disagreeing with it,
 * and later starts that are routed by the saved model name.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ATFirstActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The common preferences, where the disclaimer, notice and first-run flags are written.
     */
    private final SharedPreferences common = app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);

    /**
     * setup() takes the activity through create, start and resume; a null intent uses
     * Robolectric's default intent.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent next(Class<?> expected) {
        // Idling the main looper first runs any posted work that starts the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Job 1 and the first run's first steps: agree (remembered for this version) -> notice -> connection intro -> Wi-Fi page -> search. */
    @Test
    public void agreeIsRememberedAndLeadsThroughTheNoticeToTheSearch() {
        ATFirstActivity first = open(ATFirstActivity.class, null);
        first.findViewById(R.id.disclaimer_agree_button).performClick();
        // The key holds the version name; a version name of 1.2.0 gives "DisclaimerKey1.2.0".
        assertTrue(common.getBoolean("DisclaimerKey" + AppUtils.getVersionName(app), false));
        assertTrue(first.isFinishing());

        ATDeviceNoticeActivity notice = open(ATDeviceNoticeActivity.class, next(ATDeviceNoticeActivity.class));
        notice.findViewById(R.id.easy_setting_next_button).performClick();
        assertTrue(common.getBoolean("DeviceNotice", false));
        EasySettingDeviceConnectionActivity intro = open(EasySettingDeviceConnectionActivity.class, next(EasySettingDeviceConnectionActivity.class));
        intro.findViewById(R.id.easy_setting_next_button).performClick();
        EasySettingWifiConnectionActivity wifi = open(EasySettingWifiConnectionActivity.class, next(EasySettingWifiConnectionActivity.class));
        wifi.findViewById(R.id.easy_setting_next_button).performClick();
        // The Wi-Fi page's next step starts the search with IsFirst set to true.
        assertTrue(next(EasySettingDeviceSearchActivity.class).getBooleanExtra("IsFirst", false));

        // a later start goes on without the disclaimer
        open(ATFirstActivity.class, null);
        // The agreement for this version and DeviceNotice are both set, so the start skips the
        // disclaimer and the notice.
        next(EasySettingDeviceConnectionActivity.class);
    }

    /** An agreement given under another version does not count; disagreeing shows the notice and ends the app. */
    @Test
    public void disagreeEndsTheAppAndOldAgreementDoesNotCount() {
        // An agreement stored under version key 0.0.1 does not satisfy the check for the running
        // version.
        common.edit().putBoolean("DisclaimerKey0.0.1", true).commit();
        ATFirstActivity first = open(ATFirstActivity.class, null);
        first.findViewById(R.id.disclaimer_disagree_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The activity stays open while the dialog shows; only its positive button ends it.
        assertFalse(first.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        // Disagreeing writes no agreement for the current version.
        assertFalse(common.getBoolean("DisclaimerKey" + AppUtils.getVersionName(app), false));
    }

    /** Later runs: a saved tuner that needs no connect-mode choice goes straight to the search; IST-BAUL201 asks for the connect mode. */
    @Test
    public void laterRunsRouteBySavedModel() {
        // All three flags are set, so the start goes straight to routing by model.
        common.edit().putBoolean("DisclaimerKey" + AppUtils.getVersionName(app), true).putBoolean("DeviceNotice", true)
                .putBoolean("FirstKey", true).commit();
        SharedPreferences device = app.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // The model name lives in the separate AppPreferences.prefsName file.
        device.edit().putString("DeviceModelNameKey", "IST-BAUL201").commit();
        open(ATFirstActivity.class, null);
        // This model is routed to the connect-mode choice.
        next(ATConnectModeActivity.class);
        device.edit().putString("DeviceModelNameKey", "PIX-DT195").commit();
        open(ATFirstActivity.class, null);
        // A model that needs no connect-mode choice goes straight to the search.
        next(EasySettingDeviceSearchActivity.class);
    }
}
