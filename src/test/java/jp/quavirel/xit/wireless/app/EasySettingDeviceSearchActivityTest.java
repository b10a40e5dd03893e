/*
 * Runs the tuner search screen end to end against a tuner that answers over UPnP from a properties
 * data file, then checks what lands in the shared preferences and which activity starts next. Each
 * test first calls startTuner, which can edit one line of that file through the tuner.state system
 * property; tearDown clears the property and closes the responder. searchAndPick opens the screen
 * the first-run way, with a device list dialog, and laterRun opens it the reconnect way. The await
 * and next helpers poll until the screen's background work shows a result or starts an activity.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.standin.HostNetwork;
import jp.quavirel.xit.wireless.standin.ManifestServices;
import jp.quavirel.xit.wireless.standin.ShadowRealTabHost;
import jp.quavirel.xit.wireless.standin.UpnpTunerResponder;

/** Jobs 2 and 3 of the start: search over UPnP, pick, pair and connect, then the next screen; on the stand-in tuner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class })
public class EasySettingDeviceSearchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The search screen saves the chosen tuner here: UDN, location URL, pairing key and account.
    // laterRun seeds it.
    private final SharedPreferences device = app.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
    // Set by startTuner and null before then, which is why tearDown checks it. The tests read
    // answered as how many searches it replied to.
    private UpnpTunerResponder tuner;
    // Replaced by each searchAndPick or laterRun; shown and text read views from it.
    private EasySettingDeviceSearchActivity screen;

    /** Starts the tuner stand-in from the data file with one line changed (or as it is). */
    private void startTuner(String from, String to) throws Exception {
        // A null from keeps the default file. Otherwise every occurrence of from in a temporary
        // copy becomes to, e.g. "area=23" becomes "area=60".
        if (from != null) {
            File file = File.createTempFile("tuner", ".properties");
            file.deleteOnExit();
            String text = new String(Files.readAllBytes(new File(TunerBox.DEFAULT_FILE).toPath()), StandardCharsets.UTF_8);
            Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
            // Set before reset and get so that the new box is built from the edited copy.
            System.setProperty("tuner.state", file.getPath());
        }
        // Drops the previous test's box so the get below builds a fresh one.
        TunerBox.reset();
        // made here, before any screen: a new box sets Robolectric's clock to the tuner's time, and that jump must
        // not fall on the app's search window (a service thread would otherwise make it at an unknown moment)
        TunerBox.get();
        tuner = UpnpTunerResponder.start(0);
        // The screen needs a Wi-Fi connection and bound services before it searches.
        HostNetwork.connectWifi(app);
        ManifestServices.bindAll(app);
        // Leaves no service binding from an earlier test in the manager.
        TunerServiceManager.getInstance().detach();
    }

    @After
    public void tearDown() {
        // Later tests then read the default data file again.
        System.clearProperty("tuner.state");
        if (tuner != null) {
            tuner.close();
        }
    }

    // The what text labels the wait.
    private void await(String what, BooleanSupplier condition) {
        Await.until(what, condition);
    }

    // Returns false both for a missing view and for one that is hidden or gone, so assertions fail
    // cleanly instead of throwing.
    private boolean shown(int id) {
        View view = screen.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    // The id must name a TextView.
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the search screen and picks the first tuner the search lists. */
    private void searchAndPick(Intent intent) {
        // A null intent is a plain launch with nothing saved, so the screen searches and lists
        // what it finds.
        screen = Robolectric.buildActivity(EasySettingDeviceSearchActivity.class, intent).setup().get();
        // The list dialog appears only after the search has answers, so wait for it to show.
        await("device list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.easy_setting_device_list);
        // The responder is the only tuner on the network.
        assertEquals(1, list.getCount());
        // Clicking the item's view picks that tuner, which starts pairing and connecting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private Intent next(Class<?> expected) {
        // The one-element array lets the lambda store the intent it polled.
        Intent[] started = new Intent[1];
        // Each poll removes one intent from the queue, so an activity of another class fails the
        // assertion below instead of being skipped.
        await("start " + expected.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void firstRunFindsPairsAndGoesOnToTheChannels() throws Exception {
        startTuner(null, null);
        searchAndPick(null);
        // The next button shows only once pairing and connecting have finished.
        await("search complete", () -> shown(R.id.button_easy_setting_next_layout));
        TunerBox box = TunerBox.get();
        assertEquals(box.prop("udn"), device.getString("DeviceUdnKey", null));
        assertEquals(tuner.getLocation(), device.getString("DeviceUrlKey", null));
        // The screen stores the tuner's pairing key in upper case.
        assertEquals(box.prop("pairing.key").toUpperCase(), device.getString("preference_key_pairing_key", null));
        assertEquals(box.prop("xmpp.user"), device.getString("preference_key_xmmp_account_username", null));

        screen.findViewById(R.id.easy_setting_next_button).performClick();
        // Robolectric does not start activities itself, so each next screen is built from the
        // intent the last one sent.
        EasySettingChannelScanResultActivity result = Robolectric.buildActivity(EasySettingChannelScanResultActivity.class,
                next(EasySettingChannelScanResultActivity.class)).setup().get();
        // scan again: terrestrial in the tuner's area, with progress, then the result list
        result.findViewById(R.id.channel_scan_restart_button).performClick();
        EasySettingChannelScanNotTransActivity scan = Robolectric.buildActivity(EasySettingChannelScanNotTransActivity.class,
                next(EasySettingChannelScanNotTransActivity.class)).setup().get();
        // The area list starts at code 10: the default area=23 maps to index 13.
        await("area", () -> ((TextView) scan.findViewById(R.id.channel_scan_area_title_text)).getText().toString()
                .equals(app.getResources().getStringArray(R.array.array_channel_scan_area)[Integer.parseInt(TunerBox.get().prop("area")) - 10]));
        scan.findViewById(R.id.channel_scan_broadcast_type_text).performClick(); // 地上デジタル
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast type choice opens as an AlertDialog; item 1 is picked.
        ListView types = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        scan.findViewById(R.id.channel_scan_start_button).performClick();
        result = Robolectric.buildActivity(EasySettingChannelScanResultActivity.class,
                next(EasySettingChannelScanResultActivity.class)).setup().get();
        ListView channels = (ListView) result.findViewById(R.id.channel_1_list);
        // Terrestrial in the tuner's area yields three channels.
        assertEquals(3, channels.getCount());
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
        result.findViewById(R.id.easy_setting_complete_button).performClick();
        next(ATScreenActivity.class);
        // FirstKey true marks setup as done.
        assertEquals(true, app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).getBoolean("FirstKey", false));
    }

    /** A later run: setup done and the tuner saved; opens the search screen as connect mode does. */
    private void laterRun() {
        // FirstKey true plus a saved URL, UDN and model make the screen reconnect instead of
        // search. Call it only after startTuner, because it reads tuner.getLocation().
        app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).edit().putBoolean("FirstKey", true).commit();
        device.edit().putString("DeviceUrlKey", tuner.getLocation()).putString("DeviceUdnKey", TunerBox.get().prop("udn"))
                .putString("DeviceModelNameKey", "IST-BAUL201").commit();
        screen = Robolectric.buildActivity(EasySettingDeviceSearchActivity.class,
                new Intent(app, EasySettingDeviceSearchActivity.class).putExtra("IsFirst", false)).setup().get();
    }

    /** The tuner accepts area codes up to 62, past the app's list (10-58): the scan screen keeps its default area. */
    @Test
    public void scanScreenKeepsItsDefaultAreaForAnAreaCodePastTheList() throws Exception {
        // Area 60 would give index 50, past the end of the list.
        startTuner("area=23", "area=60");
        laterRun();
        next(ATScreenActivity.class);
        // The tuner is already connected by the reconnect, so the scan screen is opened directly.
        EasySettingChannelScanNotTransActivity scan = Robolectric.buildActivity(EasySettingChannelScanNotTransActivity.class).setup().get();
        TextView area = (TextView) scan.findViewById(R.id.channel_scan_area_title_text);
        await("area", () -> area.getText().length() > 0);
        // Runs any queued update so the area text is final before it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getResources().getStringArray(R.array.array_channel_scan_area)[14], area.getText().toString());
    }

    /** Later runs: the saved tuner is connected again without a search, and the viewing screen follows. */
    @Test
    public void laterRunReconnectsTheSavedTuner() throws Exception {
        startTuner(null, null);
        laterRun();
        next(ATScreenActivity.class);
        // Zero answers means the reconnect never searched.
        assertEquals(0, tuner.answered);
    }

    /** A failed connect searches and connects once more, then offers exit (ends) or initialisation (resets to setup). */
    @Test
    public void failedConnectRetriesOnceThenOffersExitOrInit() throws Exception {
        startTuner("connect.accept=true", "connect.accept=false");
        // Two passes, exitFirst 1 then 0, share one tuner, so its counts add up across them.
        for (int exitFirst = 1; exitFirst >= 0; exitFirst--) {
            laterRun();
            await("connect error", () -> shown(R.id.easy_setting_device_search_error_layout));
            assertTrue(shown(R.id.easy_setting_searching_appinit_button));
            assertEquals(app.getString(R.string.label_searching_not_find), text(R.id.easy_setting_guide_title_text));
            // One search per pass: 1 after the first pass, 2 after the second.
            assertEquals(2 - exitFirst, tuner.answered);
            // Two refused connects per pass, the first try and the retry: 2 after the first pass,
            // 4 after the second.
            assertEquals(4 - 2 * exitFirst, TunerBox.get().changes().stream().filter(c -> c.startsWith("connect refused")).count());
            assertTrue(shown(R.id.easy_setting_searching_appexit_button));
            if (exitFirst == 1) {
                screen.findViewById(R.id.easy_setting_searching_appexit_button).performClick();
                assertTrue(screen.isFinishing());
                // Exiting keeps the saved tuner.
                assertEquals(TunerBox.get().prop("udn"), device.getString("DeviceUdnKey", null));
            }
        }
        // Initialisation asks for confirmation; idling shows the dialog.
        screen.findViewById(R.id.easy_setting_searching_appinit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirmation's work before the resets are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(null, device.getString("DeviceUdnKey", null));
        assertFalse(app.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE).getBoolean("FirstKey", true));
    }

    /** The search keeps only supported models: a tuner of another model is not offered. */
    @Test
    public void searchSkipsUnsupportedModels() throws Exception {
        startTuner("model=IST-BAUL201", "model=PIX-DT195");
        // Nothing is saved, so this launch searches.
        screen = Robolectric.buildActivity(EasySettingDeviceSearchActivity.class).setup().get();
        await("not found", () -> shown(R.id.easy_setting_device_search_error_layout));
        // The tuner did answer the search but was filtered out by its model.
        assertEquals(1, tuner.answered);
        assertEquals(app.getString(R.string.label_searching_not_find), text(R.id.easy_setting_guide_title_text));
    }

    /** A tuner that refuses pairing leads to the pairing error, and nothing is paired. */
    @Test
    public void refusedPairingShowsThePairingError() throws Exception {
        startTuner("pairing.accept=true", "pairing.accept=false");
        searchAndPick(null);
        await("pairing error", () -> shown(R.id.easy_setting_device_search_error_layout));
        assertEquals(app.getString(R.string.label_pairing_error_title), text(R.id.easy_setting_guide_title_text));
        // The pairing key is stored only after pairing succeeds.
        assertEquals(null, device.getString("preference_key_pairing_key", null));
    }
}
