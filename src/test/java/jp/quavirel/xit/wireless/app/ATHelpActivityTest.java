/*
 * Saves a model name and then starts ATHelpActivity, checking that the WebView loads that model's
 * help URL from resources. The home menu item returns to that URL, and the back item finishes the
 * activity.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import jp.quavirel.lucastation.wireless.app.R;

/** Job 5: the help page of the saved model, with home and back. */
@RunWith(RobolectricTestRunner.class)
public class ATHelpActivityTest {
    @Test
    public void showsTheSavedModelsHelpWithHomeAndBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The model must be saved before the activity is built, because the page is checked right
        // after setup.
        app.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE).edit()
                .putString("DeviceModelNameKey", "IST-BAUL201").commit();
        ATHelpActivity help = Robolectric.buildActivity(ATHelpActivity.class).setup().get();
        // The WebView is taken as the first child of the help frame.
        WebView web = (WebView) ((FrameLayout) help.findViewById(R.id.help_webview_frame)).getChildAt(0);
        String page = app.getString(R.string.help_url_air100w);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // A different page is loaded so that home visibly reloads the model's page.
        web.loadUrl("http://127.0.0.1:18080/help/other.html");
        help.onOptionsItemSelected(new RoboMenuItem(R.id.help_home_item));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        help.onOptionsItemSelected(new RoboMenuItem(R.id.help_back_item));
        // The back item ends the activity instead of going back in the web history.
        assertTrue(help.isFinishing());
    }
}
