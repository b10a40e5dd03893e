package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import jp.co.quavirel.AirTunerService.Message.AribErrorInfo;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.standin.TunerBox;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelList;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.plugin.cloud.CloudConnectService;
import jp.quavirel.xit.wireless.provider.AirTunerContentProvider;
import jp.quavirel.xit.wireless.service.AirTunerService;

/**
 * The viewing screen (the merged ATScreenActivity) against the real tuner service on the stand-in
 * tuner box: the device is connected first, as the setup screens leave it, then the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ATScreenActivityTest {
    private Application app;
    private ActivityController<ATScreenActivity> controller;
    private ATScreenActivity screen;
    private final List<Integer> replies = new ArrayList<Integer>();

    @Before
    public void connectTunerAndStartScreen() throws Exception {

        TunerBox.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
        // as on a device, unbinding reports no disconnect: the screen's connect unbinds the earlier
        // screens' bindings, and a reported disconnect would drop the one service messenger they share
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Robolectric.setupContentProvider(AirTunerContentProvider.class, "stationmobile2_lucastation.provider");
        host("ACTION_GET_LUCASTATION_CLOUD_PLUGIN_PXAT", CloudConnectService.class,
                Robolectric.buildService(CloudConnectService.class).create().get().onBind(null));
        IBinder binder = Robolectric.buildService(AirTunerService.class).create().get().onBind(null);
        host("ACTION_GET_LUCASTAION_SERVICE_MESSENGER", AirTunerService.class, binder);
        // what the setup screens did before: register and connect the tuner
        Messenger service = new Messenger(binder);
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        DeviceInfo info = new DeviceInfo("http://127.0.0.1:55000/", TunerBox.get().prop("udn"));
        info.SetDeviceType(15);
        for (int what : new int[] { 1004, 1000, 1003 }) {
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            if (what == 1000) {
                data.putString("String", info.GetUrl());
            } else {
                data.putParcelable("DeviceInfo", info);
            }
            msg.setData(data);
            msg.replyTo = client;
            service.send(msg);
            waitFor(() -> replies.contains(what));
        }
        waitFor(() -> replies.contains(5010));
        // what the device search screen saved: the chosen tuner
        app.getSharedPreferences(AppPreferences.prefsName, 0).edit().putString("DeviceUrlKey", info.GetUrl())
                .putString("DeviceUdnKey", info.GetUDN()).putString("DeviceModelNameKey", "IST-BAUL201").commit();
        DeviceConnectionManager.getInstance().setContext(app);
        // what the channel scan result screen saved: the provider prefix and the chosen channels
        app.getSharedPreferences(AppPrefs.packageName, 0).edit().putString("ContentProviderUriKey",
                "content://stationmobile2_lucastation.provider/" + info.GetUDN() + "/").commit();
        ChannelList scanned = new ChannelList();
        for (String id : new String[] { "TR_1024", "TR_1032", "TR_1048", "BS_101", "BS_141" }) {
            ChannelData channel = new ChannelData();
            assertTrue(id, channel.loadByChannelId(app, id));
            scanned.addChannels(java.util.Collections.singletonList(channel));
        }
        ChannelListManager.resetInstance();
        ChannelListManager.getInstance().init(app);
        ChannelListManager.getInstance().saveList(scanned);
        ChannelBroadcastListManager.setLastChannelId(null);
        TunerServiceManager.getInstance().detach(); // singleton: drop the previous test's context

        // parental age setting 0: programs rated above it are locked
        app.getSharedPreferences(AppPreferences.prefsName, 0).edit().putString("preference_key_parental", "0").commit();
        controller = Robolectric.buildActivity(ATScreenActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void stop() {
        TunerBox.reset();
    }

    private void host(String action, Class<?> cls, IBinder binder) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the app's messages until the check holds (returns at once then); fails only after two minutes. */
    private void waitFor(Check check) throws Exception {
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out; tuner changes " + TunerBox.get().changes());
    }

    private boolean tuned(String serviceId) {
        for (String change : TunerBox.get().changes()) {
            if (change.startsWith("selectChannel") && change.contains(serviceId)) {
                return true;
            }
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen plays live TV: the last (or first) channel is tuned. */
    private void liveTvOn() throws Exception {
        waitFor(() -> tuned("1024"));
    }

    /** 1. Live TV: bind, last tuner info (2011), preview (6001), the first channel is tuned, its banner filled. */
    @Test
    public void liveTv() throws Exception {
        liveTvOn();
        // the channel banner was filled for the tuned channel (it fades out after the select result)
        waitFor(() -> ((TextView) screen.findViewById(R.id.channelInsert_view).findViewById(R.id.chinsert_channel_text))
                .getText().toString().contains("スタンド総合"));
        assertEquals("TR_1024", ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId());
    }

    /**
     * 2. Three-digit entry: a short number keeps the dialog; the number is looked up in the
     * channel table's channelNr (TR 1032 has 21 there).
     */
    @Test
    public void threeDigitEntryTunes() throws Exception {
        liveTvOn();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_channel_number));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = findEdit(numberDialog.getWindow().getDecorView());
        number.setText("02");
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(numberDialog.isShowing());
        number.setText("021");
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> tuned("1032"));
    }

    /** 3. A tap on the picture shows the action bar; its menu opens the reservation, recorded and copy lists. */
    @Test
    public void menuOpensListScreens() throws Exception {
        liveTvOn();
        assertFalse(screen.getActionBar().isShowing());
        tapPicture();
        assertTrue(screen.getActionBar().isShowing());
        int[] items = { R.id.screen_menu_reservation_list, R.id.screen_menu_rec_list, R.id.screen_menu_copy_list };
        Class<?>[] screens = { ATReservationListActivity.class, ATRecContentListActivity.class,
                ATCopyContentListActivity.class };
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(screen).getOptionsMenu().findItem(items[i]).isVisible());
            assertTrue(shadowOf(screen).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * 4. One-touch recording of the program on air (the tuner announces it and its information
     * after the tune): the record key's dialog, first row, reserves it; the tuner records it, and
     * after the refresh the key stops it.
     */
    @Test
    public void oneTouchRecordingStartsAndStops() throws Exception {
        liveTvOn();
        waitFor(() -> screen.currentProgramInfo != null && screen.deviceInfo != null);
        tapPicture();
        View record = screen.findViewById(R.id.record_button);
        assertTrue(record.isShown() && record.isEnabled());
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf((android.widget.ListView) findList(dialog.getWindow().getDecorView())).performItemClick(0);
        waitFor(() -> TunerBox.get().changes().toString().contains("createReservation"));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return ScheduleManager.isRecordingState() && record.isClickable();
        });
        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> TunerBox.get().changes().toString().contains("deleteReservation"));
    }

    /** A tap on the picture (the controller view), as a finger gives it. */
    private void tapPicture() {
        finger(screen.findViewById(R.id.screen_controller), 100, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Tunes by three-digit number as the user does and waits until the tuner tuned the service. */
    private void tuneByNumber(String number, String serviceId) throws Exception {
        int before = TunerBox.get().changes().size();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_channel_number));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(numberDialog.getWindow().getDecorView()).setText(number);
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            List<String> changes = TunerBox.get().changes();
            return changes.subList(before, changes.size()).contains("selectChannel TR_" + serviceId);
        });
    }

    /**
     * A finger on the screen across the view's middle from the fraction from to the fraction to of its width (a tap
     * when they are the same): the window hands it to whatever lies on top there.
     */
    private void fingerOnScreen(View view, float from, float to) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        finger(screen.getWindow().getDecorView(), at[0] + view.getWidth() * from, at[1] + view.getHeight() / 2f,
                at[0] + view.getWidth() * to);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the record key, with the keys, the split bar and the key row showing, opens its choice of the program to record. */
    @Test
    @Config(qualifiers = "ja-rJP-w400dp-h800dp") // a Japanese phone's screen and its text sizes, as the start command's
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fingerOnRecordKeyOpensItsChoice() throws Exception {
        liveTvOn();
        waitFor(() -> screen.currentProgramInfo != null && screen.deviceInfo != null);
        tapPicture();
        assertTrue(screen.findViewById(R.id.action_key_linearlayout).isShown());
        fingerOnScreen(screen.findViewById(R.id.record_button), 0.5f, 0.5f);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.label_menu_direct_rec_title), String.valueOf(shadowOf(dialog).getTitle()));
    }

    /** A finger put down on the view at (x, y) and lifted 40 ms later at (to, y): a tap, or a fling when it moved. */
    private static void finger(View view, float x, float y, float to) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        if (to != x) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, to, y, 0));
    }

    /** 8. A fling across the picture opens the flick cards; a tap on a card tunes its channel. */
    @Test
    public void flingOpensFlickCardsAndACardTunes() throws Exception {
        liveTvOn();
        View picture = screen.findViewById(R.id.screen_controller);
        finger(picture, picture.getWidth() * 0.2f, 100, picture.getWidth() * 0.8f);
        shadowOf(Looper.getMainLooper()).idle();
        View cards = screen.findViewById(R.id.channelflick_view);
        assertTrue(cards.isShown());
        android.widget.GridView terrestrial = (android.widget.GridView) cards.findViewById(R.id.flick_card_grid);
        View card = terrestrial.getChildAt(1);
        assertTrue(card.isShown() && card.getWidth() > 0 && card.getHeight() > 0);
        shadowOf(terrestrial).performItemClick(1);
        waitFor(() -> tuned("1032"));
    }

    /**
     * 9. In portrait a tap on the picture shows the split bar at the picture's foot, below the seek bar shown there
     * with the keys; a tab shows its panel (the recordings) in the room below.
     */
    @Test
    public void pictureTapShowsSplitBarAndATabItsPanel() throws Exception {
        liveTvOn();
        View bar = screen.findViewById(R.id.slidbar);
        assertFalse(bar.isShown());
        tapPicture();
        assertTrue(bar.isShown());
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        assertEquals(screen.findViewById(R.id.screen_controller_background_framelayout).getHeight()
                + screen.findViewById(R.id.screen_controll_seekbar).getHeight(), at[1]);
        finger(screen.findViewById(R.id.buttonrecordlist_tab), 1, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View recordings = ((ViewGroup) screen.findViewById(R.id.content)).getChildAt(1);
        assertTrue(recordings instanceof ATSplitRecContentListView && recordings.isShown() && recordings.getHeight() > 0);
    }

    /**
     * 5. Parental lock: the program on air on TR 1048 is rated (for 12 and over, above the age
     * setting); the tuner checks the PIN against the one the settings set, so the data file's PIN
     * is refused and the settings' PIN lets viewing resume.
     */
    @Test
    public void parentalLock() throws Exception {
        liveTvOn();
        String dataFilePin = TunerBox.get().prop("parental.pin");
        // what the settings' PIN entry sent to the tuner
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 3007, 5678, 0, null, null, null);
        waitFor(() -> TunerBox.get().changes().contains("set parental.pin 5678"));
        screen.getSharedPreferences(AppPreferences.prefsName, 0).edit()
                .putString("preference_key_label_pin_update", dataFilePin).commit();
        tuneByNumber("041", "1048");
        waitFor(() -> TunerBox.get().changes().contains("parentalSetting refused"));
        // with the settings' PIN: an unrated program, then the rated one again
        screen.getSharedPreferences(AppPreferences.prefsName, 0).edit()
                .putString("preference_key_label_pin_update", "5678").commit();
        tuneByNumber("011", "1024");
        tuneByNumber("041", "1048");
        waitFor(() -> TunerBox.get().changes().contains("parentalSetting ok"));
        // the tuner grants viewing (3014): the channel is tuned again
        waitFor(() -> {
            List<String> changes = TunerBox.get().changes();
            return changes.subList(changes.indexOf("parentalSetting ok"), changes.size()).toString().contains("selectChannel");
        });
    }

    /** Auto-display message: TR 1032 carries one, shown over its picture and erased when another service is tuned. */
    @Test
    public void autoMessageShownWhileItsServiceIsTuned() throws Exception {
        liveTvOn();
        View message = screen.findViewById(R.id.automessage_view);
        tuneByNumber("021", "1032");
        waitFor(() -> message.getVisibility() == View.VISIBLE && text(R.id.automessage_view).contains("一部変更"));
        tuneByNumber("011", "1024");
        waitFor(() -> message.getVisibility() == View.GONE);
    }

    /**
     * Outside viewing with this terminal registered: the tuner's remote viewing ends tomorrow
     * (remote.date), so the screen warns that two days at most are left.
     */
    @Test
    public void outsideViewingWarnsBeforeTheRemoteLimit() throws Exception {
        java.nio.file.Path state = java.nio.file.Files.createTempFile("tuner-remote", ".properties");
        state.toFile().deleteOnExit();
        String tomorrow = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tokyo")).plusDays(1)
                .format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        java.nio.file.Files.write(state, (new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(TunerBox.DEFAULT_FILE)),
                "UTF-8") + "\nremote.date=" + tomorrow + "\n").getBytes("UTF-8"));
        controller.pause().stop().destroy();
        System.setProperty("tuner.state", state.toString());
        try {
            connectTunerAndStartScreen();
        } finally {
            System.clearProperty("tuner.state");
        }
        // what the NexTV forum settings did: this terminal registered for remote viewing
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 11012, 0, 0, null, null, null);
        waitFor(() -> TunerBox.get().changes().contains("registClientID 1"));
        // the screen opened for outside viewing
        FeatureFlags.setChannelIndex(1);
        try {
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(ATScreenActivity.class).setup();
            screen = controller.get();
            String warning = String.format(screen.getString(R.string.label_setting_nextv_remaing_description), 2);
            waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && warning.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        } finally {
            FeatureFlags.setChannelIndex(0);
        }
    }

    /** 6. An ARIB error notice shows its own text (EC23 was shown as EC22). */
    @Test
    public void aribErrorShown() throws Exception {
        liveTvOn();
        screen.handleMessage(Message.obtain(null, 4000, AribErrorInfo.NotifyDescript.CAS_ERROR_EC23.toValue(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.error_live_arib_ec23), text(R.id.error_message_text));
    }

    /** A tuner error dialog closed with OK lets the next error show its own dialog. */
    @Test
    public void nextTunerErrorShownAfterTheFirstIsClosed() throws Exception {
        liveTvOn();
        screen.showErrorDialog(false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FeatureFlags.setMode(6); // a recorder model: this error has its own text
        try {
            screen.showErrorDialog(true);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            FeatureFlags.setMode(10);
        }
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
    }

    /** 7. The menu opens the program guide, with room on the screen; Up closes it. */
    @Test
    public void programGuideOpensAndCloses() throws Exception {
        liveTvOn();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_program_list));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.programlist_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: the screen is laid out
        assertTrue(screen.findViewById(R.id.programlist_view).getHeight() > 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.GONE, screen.findViewById(R.id.programlist_view).getVisibility());
    }

    /** Picks the first recording in the recorded list, as its screen answers; it plays from its start, its first frame enables the play (pause) key. */
    private String playFirstRecording() throws Exception {
        liveTvOn();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.screen_menu_rec_list));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        String id = TunerBox.get().recordingIds().get(0);
        controller.pause();
        shadowOf(screen).receiveResult(request, -5, new Intent().putExtra("objectId", id));
        controller.resume();
        waitFor(() -> TunerBox.get().changes().contains("selectContent " + id + " 0")
                && screen.findViewById(R.id.play_button).isEnabled());
        return id;
    }

    /** A recording picked in the recorded list plays; its controller pauses, resumes and skips. */
    @Test
    public void recordingPlaybackControls() throws Exception {
        String id = playFirstRecording();
        View keys = screen.findViewById(R.id.screen_volume_controller);
        keys.findViewById(R.id.play_button).performClick();
        waitFor(() -> TunerBox.get().changes().contains("pause"));
        keys.findViewById(R.id.play_button).performClick();
        waitFor(() -> TunerBox.get().changes().contains("replay"));
        ATScreenPlayControllerKeyView play = (ATScreenPlayControllerKeyView) screen.findViewById(R.id.screen_controller);
        long at = play.getSeekBarProgress();
        assertTrue(keys.findViewById(R.id.skip_forward_button).isEnabled());
        keys.findViewById(R.id.skip_forward_button).performClick();
        waitFor(() -> TunerBox.get().changes().contains("selectContent " + id + " " + (at + 15000)));
    }

    /** In recording playback a finger's drag on the seek bar, shown with the keys by a tap, plays from where it is let go (the bar counts seconds). */
    @Test
    public void seekBarDragInRecordingPlaybackSeeks() throws Exception {
        String id = playFirstRecording();
        tapPicture();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.screen_controll_seekbar).findViewById(R.id.seekbar);
        fingerOnScreen(bar, 0.1f, 0.6f);
        int to = bar.getProgress();
        assertTrue(to > bar.getMax() / 2);
        waitFor(() -> TunerBox.get().changes().contains("selectContent " + id + " " + to * 1000));
    }

    private static View findList(View view) {
        if (view instanceof android.widget.ListView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
