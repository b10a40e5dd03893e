/*
 * Steps through the thumbnail communication and viewpoint setup screens, flips each switch and
 * checks that LabelPreferences reports the flipped values and that FirstKey marks setup as done.
 * startsNext checks which activity each click started. Robolectric does not start activities, so
 * each screen is built directly.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.a.LabelPreferences;
import jp.quavirel.xit.common.AppPrefs;

/** The last steps of the first run: thumbnail and viewpoint switches, setup marked done; back from the viewpoint step. */
@RunWith(RobolectricTestRunner.class)
public class EasySettingViewPointActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the next queued start intent without waiting, because these clicks start activities at
     * once. A missing start throws instead of failing the assertion.
     */
    private void startsNext(Class<? extends Activity> expected) {
        assertEquals(expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesAreSavedAndSetupIsDone() {
        EasySettingThumbnailCommunicationActivity thumbnail = Robolectric.buildActivity(EasySettingThumbnailCommunicationActivity.class).setup().get();
        Switch thumbnailSwitch = (Switch) thumbnail.findViewById(R.id.thumbnail_communication_switch);
        // The expected value is the opposite of the switch's starting state, so the test holds
        // whatever the default is.
        boolean thumbnailOn = !thumbnailSwitch.isChecked();
        thumbnailSwitch.performClick();
        thumbnail.findViewById(R.id.easy_setting_next_button).performClick();
        startsNext(EasySettingViewPointActivity.class);
        EasySettingViewPointActivity viewPoint = Robolectric.buildActivity(EasySettingViewPointActivity.class).setup().get();
        Switch viewPointSwitch = (Switch) viewPoint.findViewById(R.id.viewpoint_switch);
        boolean viewPointOn = !viewPointSwitch.isChecked();
        viewPointSwitch.performClick();
        viewPoint.findViewById(R.id.easy_setting_next_button).performClick();
        // The viewpoint step finishes the setup and goes to the viewing screen.
        startsNext(ATScreenActivity.class);

        assertTrue(app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).getBoolean("FirstKey", false));
        assertEquals(thumbnailOn, LabelPreferences.isLabelThumbnailCommunication(app));
        assertEquals(viewPointOn, LabelPreferences.isLabelViewPoint(app));
    }

    /** Back from the viewpoint step returns to the thumbnail step (it restarted itself). */
    @Test
    public void backGoesToTheThumbnailStep() {
        EasySettingViewPointActivity viewPoint = Robolectric.buildActivity(EasySettingViewPointActivity.class).setup().get();
        // A full key press, down then up, as a device sends for back.
        viewPoint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewPoint.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        startsNext(EasySettingThumbnailCommunicationActivity.class);
    }
}
