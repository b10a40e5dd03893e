package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import java.util.Timer;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.AudioRouteUtil;
import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ProgramSearchController;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.EpgScanPrefsFragment;
import jp.quavirel.xit.wireless.app.settings.ParentalPrefsFragment;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SubtitleTextSuperPrefsFragment;
import jp.quavirel.xit.wireless.app.settings.WatchPrefsFragment;

public class ATScreenActivity extends ScreenActivity
        implements View.OnSystemUiVisibilityChangeListener,
        PopupMenu.OnMenuItemClickListener,
        MessageHandler {

    ContentChangeObserver contentObserver;

    private boolean exitPending = false;

    private boolean isActive = false;

    private int selectedIndex = -1;

    private String lockedProgramId = null;

    private String lastChannelId = null;

    private ATProgramDetailDialog programDetailDialog = null;

    private boolean active = true;

    public DirectVideoView videoView = null;

    private boolean isSeeking = false;

    private boolean autoHideEnabled = true;

    private TunerTimeoutErrorDialog tunerTimeoutDialog = null;

    private boolean isStreamingStarted = false;

    private boolean stopRequested = false;

    private CountDownTimer autoHideTimer2 = null;

    private boolean controlsVisible = false;

    public Timer timer = null;

    private PendingFlag deviceStatusTracker = new PendingFlag();
    private WifiLockHolder airTunerState = new WifiLockHolder();
    private ErrorStackList errorNotifier = new ErrorStackList();

    private boolean channelFlickShown = false;
    private long lastMuteTime = 0;

    ProgramInfo currentProgramInfo = null;
    ProgramInfo nextProgramInfo = null;

    private boolean activityResultPending = false;

    BroadcastReceiver screenOffReceiver = null;

    BroadcastReceiver bluetoothReceiver = null;

    PhoneStateListener phoneStateListener = null;
    TelephonyManager telephonyManager = null;
    boolean inCall = false;

    private CountDownTimer scanTimer = null;

    protected AudioManager audioManager = null;

    private boolean isHeadsetMuted = false;

    private ProgramSearchController searchController = null;

    private Timer autoHideTimer3 = null;

    private int portraitOffsetY = 0;

    protected boolean awaitingStart = false;
    protected long startTimeMillis = 0;
    protected long stopTimeMillis = 0;

    private ATScreenFlickCardControllerView.OnVolumeChangedListener volumeChangedListener =
            new ATScreenFlickCardControllerView.OnVolumeChangedListener() {
                @Override
                public void onVolumeChanged() {
                    toggleScreenZoom();
                }
            };

    public class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change seen by this observer stores the headset volume again.
            storeHeadsetVolume();
        }
    }

    // For two seconds, forces the media volume back to zero whenever it rises above it
    private void startSpeakerMuteTimer() {

        // Both timers are cancelled first, so only one mute timer ever runs, and a pending volume
        // restore cannot undo the mute.
        cancelSpeakerMuteTimer();
        cancelRestoreVolumeTimer();

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        // The timer gives 2000 ms at 100 ms ticks, about 20 checks. Any rise in the music volume
        // during that window is pushed back to 0 within one tick.
        scanTimer = new CountDownTimer(2000, 100) {
            @Override
            public void onFinish() {
                scanTimer = null;
            }

            @Override
            public void onTick(long remaining) {
                try {
                    if (audioManager != null) {
                        int stream_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (stream_volume > 0) {
                            AppLogger.logError("StationTV", "SpeakerMuteTimer stream_volume > 0");
                            // The time of the latest forced mute is recorded on every tick that
                            // had to mute.
                            lastMuteTime = System.currentTimeMillis();
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            // isHeadsetMuted stays true after the first mute, so the toast shows
                            // only once however many ticks find the volume raised.
                            if (isHeadsetMuted == false) {
                                showShortResText(getApplicationContext(), R.string.toast_label_mute_off_headset_off);
                            }
                            isHeadsetMuted = true;
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logError("StationTV", "SpeakerMuteTimer error");
                }
            }
        };

        scanTimer.start();
    }

    private void cancelSpeakerMuteTimer() {
        try {
            if (scanTimer != null) {
                scanTimer.cancel();
            }
            scanTimer = null;
        } catch (Exception e) {
            AppLogger.logError("StationTV", "cancelSpeakerMuteTimer error");
        }
    }

    // Looks through the view tree for a TextureView whose parent is a Crosswalk view
    private TextureView findXWalkTextureView(ViewGroup group) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextureView) {
                android.view.ViewParent parent = child.getParent();
                Class<?> cls = parent.getClass();
                // Class.toString gives "class " plus the full name, so this matches "XWalk"
                // anywhere in the package or class name of the parent.
                String name = cls.toString();
                if (name.contains("XWalk"))
                    return (TextureView) child;
            } else {
                if (child instanceof android.view.ViewGroup) {
                    TextureView textureView = findXWalkTextureView((ViewGroup) child);
                    if (textureView != null)
                        return textureView;
                }
            }
        }
        return null;
    }

    private void resetScreenControls() {
        ATScreenFlickCardControllerView view = (ATScreenFlickCardControllerView) findViewById(R.id.screen_controller);
        if (view != null) {
            view.resetControls();
        }
    }

    private void refreshChannelFlickCards() {
        ATChannelFlickCardView view = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
        if (view != null) {
            view.clear();
            // Lists 0, 1 and 2 are loaded into the card slots of the same index, after clear. The
            // current channel is set only once all lists are in place, and before the refresh.
            view.setChannels(ChannelListManager.getInstance().getChannels(0), 0);
            view.setChannels(ChannelListManager.getInstance().getChannels(1), 1);
            view.setChannels(ChannelListManager.getInstance().getChannels(2), 2);
            view.setCurrentChannel(ChannelListManager.getInstance().getCurrentChannel());
            view.refresh();
        }
    }

    private void redrawChannelFlickCards() {
        ATChannelFlickCardView view = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
        if (view != null) {
            view.refresh();
        }
    }

    @Override
    public void initializeViews() {
        super.initializeViews();
        // Each video view is created once. A second call to initializeViews keeps the existing
        // views.
        if (surfaceView == null) {
            surfaceView = new DirectVideoView(this);
            addOverlayView();
        }
        if (previewView1 == null) {
            previewView1 = new DirectVideoView(this);
            addHeaderView();
            // Media-overlay ordering places these preview surfaces above the main video surface.
            previewView1.setZOrderMediaOverlay(true);
        }
        if (previewView2 == null) {
            previewView2 = new DirectVideoView(this);
            addFooterView();
            previewView2.setZOrderMediaOverlay(true);
        }
        ATChannelInsertView insertView = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (insertView != null) {
            insertView.initialize();
        }
        ATScreenFlickCardControllerView controllerView = (ATScreenFlickCardControllerView) findViewById(R.id.screen_controller);
        if (controllerView != null) {
            ATChannelFlickCardView flickCardView = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
            if (flickCardView != null) {
                flickCardView.initialize();
            }
            controllerView.setFlickcardView(flickCardView);
            controllerView.initialize();
        }
        layoutControllerViews();
        refreshChannelFlickCards();
        programSearchView = (ProgramSearchView) findViewById(R.id.program_search_view);
        if (programSearchView != null) {
            programSearchView.initialize();
        }
        searchController = new ProgramSearchController();
        searchController.setHandler(this);
        programSearchResultView = (ProgramSearchResultView) findViewById(R.id.program_search_result_view);
        if (programSearchResultView != null && searchController != null) {
            programSearchResultView.initialize(programSearchState, searchController);
        }
        ATScreenPlayControllerKeyView keyView = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
        if (keyView != null) {
            keyView.setOnRecordClickListener(recordClickListener);
            keyView.setOnVolumeChanged(volumeChangedListener);
        }
    }

    @Override
    public void onScreenLayoutChanged() {
        super.onScreenLayoutChanged();
        layoutControllerViews();
        ATSplitBar sb = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
        if (sb != null) {
            // The split bar's view is removed in landscape and kept in portrait.
            if (!ScreenUtils.isLandscape(this)) {
                sb.setRemoveView(false);
            } else {
                sb.setRemoveView(true);
            }
        }
    }

    protected void layoutControllerViews() {
        int width;
        int height;
        int offsetY;
        // In landscape the controllers cover the whole display at the top. In portrait they are
        // shifted down by portraitOffsetY.
        if (ScreenUtils.isLandscape(this)) {
            width = ScreenUtils.getDisplayWidth(this);
            height = ScreenUtils.getDisplayHeight(this);
            offsetY = 0;
        } else {
            width = ScreenUtils.getScreenWidth(this);
            // In portrait the controller area matches a 16:9 video band across the screen width.
            // For example, width 1080 gives 1080 * 9 / 16 = 607, after integer division drops the
            // .5.
            height = width * 9 / 16;
            offsetY = portraitOffsetY;
        }
        ATChannelInsertView insertView = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (insertView != null) {
            insertView.setY(offsetY);
            insertView.setScreenSize(width, height);
        }
        ATScreenFlickCardControllerView controllerView = (ATScreenFlickCardControllerView) findViewById(R.id.screen_controller);
        if (controllerView != null) {
            controllerView.setY(offsetY);
            controllerView.setScreenSize(width, height);
        }
        FrameLayout layout = (FrameLayout) findViewById(R.id.screen_controller_background_framelayout);
        if (layout != null) {
            layout.setY(offsetY);
        }
    }

    private void openChannelInsert(int index, int source) {
        ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (view != null) {
            ChannelData current = ChannelListManager.getInstance().getCurrentChannel();
            updateActionBarTitle(null, false, true);
            // The screen mode changes only when the insert actually opens. The service is selected
            // below whether or not it opened.
            if (view.open(current, index)) {
                if (ScreenUtils.isLandscape(this)) {
                    View actionBar = screenLayout.findViewById(R.id.action_bar_view);
                    setLandscapeFullscreen(screenLayout);
                    actionBar.setVisibility(View.GONE);
                } else {
                    setPortraitScreen(screenLayout);
                }
            }
            // For source 11 the service comes from the recorded program's channel, not the current
            // channel.
            if (source == 11) {
                clearProtectionFrames();
                RecordedProgram program = RecordedProgramStore.find(this, CurrentContent.getContentKey());
                if (program != null) {
                    String channelId = program.getChannelId();
                    if (channelId != null) {
                        ChannelData channel = new ChannelData();
                        int tuneType;
                        int serviceId;
                        // When the channel id cannot be loaded, the tune type is parsed from the
                        // id itself, and the service id comes from the recorded program.
                        if (channel.loadByChannelId(this, channelId)) {
                            tuneType = channel.getTuneType();
                            serviceId = channel.getServiceId();
                        } else {
                            tuneType = ChannelData.parseTuneType(channelId);
                            serviceId = program.getServiceId();
                        }
                        TunerCommands.selectService(null, tuneType, serviceId);
                    }
                }
            } else if (current != null) {
                TunerCommands.selectService(null, current.getTuneType(), current.getServiceId());
            }
        }
    }

    private void setChannelInsertVisible(boolean visible) {
        ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (view != null) {
            if (visible) {
                view.show();
            } else {
                view.hide();
                updateActionBarTitle(ChannelListManager.getInstance().getCurrentChannel(), true, true);
            }
        }
        // In recording mode the protection frames follow every show or hide of the insert.
        if (PlaybackMode.isRecordingMode()) {
            updateProtectionFrames();
        }
    }

    private boolean isChannelInsertVisible() {
        ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onResume() {
        isStreamingStarted = false;
        activityResultPending = false;
        // A suspended or recreating activity only resets the two flags above and resumes.
        // Settings, tuner messages and changed-flag handling are all skipped.
        if (isSuspended || isRecreating) {
            super.onResume();
            return;
        }
        isSeeking = false;

        loadSettings();

        if (PlaybackMode.isRecordingMode() && PlaybackMode.isMode50()) {
            isPreviewing = false;
            startStatusPolling();
            clearProtectionFrames();
        }

        setChannelInsertVisible(true);

        super.onResume();
        exitPending = false;
        isActive = true;

        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1024, 0, 0,
                (Object) null, (String) null, (Parcelable) null);
        if (deviceStatusTracker != null) {
            // The tracker is restarted on every full resume, so an exit marked during an earlier
            // visit cannot carry over.
            deviceStatusTracker.begin();
        }

        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1021, 0, 0, (Object) null, (String) null, (Parcelable) null);
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1030, 0, 0, (Object) null, (String) null, (Parcelable) null);
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1025, 0, 0, (Object) null, (String) null, (Parcelable) null);

        AudioSuppresser.getInstance().startSuppress(this);

        if (isTunerReady && (ViewpointState.hasChanged()
                || SettingsPreferences.sChannelSettingsChanged || EpgScanPrefsFragment.isChangedFlag())) {
            // Each flag is cleared before acting on it, so a change is applied on one resume only.
            ViewpointState.resetChanged();
            SettingsPreferences.sChannelSettingsChanged = false;
            EpgScanPrefsFragment.ClearChangedFlag();

            noOpUpdate(false);
        }

        if (DeviceModeConfig.getChannelIndex() != 0 && WatchPrefsFragment
                .isChangedFlag()) {
            WatchPrefsFragment.ClearChangedFlag();
            updateVideoLayout(true);
        }

        // Re-apply the parental check
        if (ParentalPrefsFragment.isChangedFlag()) {
            ParentalPrefsFragment.ClearChangedFlag();
            if (PlaybackMode.isRecordingMode()) {
                int rate = CurrentContent.getGenre();
                String id = CurrentContent.getDescription();
                // A nonzero rating that is no longer locked restarts playback at the current
                // position in mode 52.
                if (rate != 0 && !isChannelLocked(rate) && lastChannelId == null && lockedProgramId != null) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                    PlaybackMode.setMode(52);
                    refreshPlayback();
                }
                if (requestPinCheck(rate, id, false)) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                    PlaybackMode.setMode(52);
                    refreshPlayback();
                }
            } else {

                int rating = 0;
                // The current program's rating is preferred, the next program's rating is used
                // only when there is no current one, and 0 is used when neither exists.
                if (currentProgramInfo != null) {
                    rating = currentProgramInfo.GetRating();
                } else if (nextProgramInfo != null) {
                    rating = nextProgramInfo.GetRating();
                }

                if (rating != 0 && !isChannelLocked(rating) && lastChannelId == null && lockedProgramId != null) {
                    initializePreview();
                }
                TunerCommands.requestStorageInfo(messenger);

            }
        }

        // Re-apply the subtitle settings
        if (SubtitleTextSuperPrefsFragment.isChangedFlag()) {
            SubtitleTextSuperPrefsFragment.ClearChangedFlag();
            if (DeviceModeConfig.getChannelIndex() == 0) {
                updatePreviewViews();
            } else {
                updateVideoLayout(true);
            }
            PlaybackController.setSubtitleOutputPosition(messenger, this, previewView1);
            PlaybackController.setTextSuperOutputPosition(messenger, this, previewView2);
        }

        if (isTunerReady) {
            programListView.setZOrderMediaOverlay(true);
            TunerCommands.setCaptionMode(null, 0);
            TunerCommands.setCaptionEnabled(null, 0);
        }
        String useDirect = null;

        // Direct audio output is chosen only in mode 9, and only when a connected device is
        // reported. In every other case it is off.
        if (DeviceModeConfig.isMode9()) {
            useDirect = AudioRouteUtil.getConnectedDevice();
        } else {
            useDirect = null;
        }

        if (useDirect == null)
            applyAudioOutput(false);
        else
            applyAudioOutput(true);

        if (ATHelpActivity.isActive()) {
            ATHelpActivity.setInactive();
            new WebView(this);
        }

        this.getChannelList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;

        // On supported devices only status polling stops here. On other devices the preview is
        // finalized.
        if (DeviceModeConfig.isSupported()) {
            stopStatusPolling();
        } else {
            finalizePreview();
        }
        if (errorNotifier != null) {
            errorNotifier.clear();
        }
        hideErrorMessage();

        // This pairs with onUserLeaveHint, which applies the tracker, and startActivity, which
        // cancels it. Leaving for another app exits the application here, while opening one of
        // this app's own screens does not.
        if (deviceStatusTracker != null && deviceStatusTracker.isApplied()) {
            exitApplication();
        }

        if (autoHideTimer3 != null) {
            autoHideTimer3.cancel();
            autoHideTimer3 = null;
        }
    }


    @Override
    protected void onStop() {
        AppLogger.logError("ATScreenActivity", "onStop");
        super.onStop();
        if (isFinishing() == false) {
            App app = (App) this.getApplication();
            if (app != null) {
                ActivityCounter tracker = app.getActivityTracker();
                if (tracker != null) {
                    // The activity is stopping without finishing, and the tracker counts no
                    // started activities, so the application is exited.
                    if (tracker.getStartedCount() == 0) {
                        AppLogger.logError("ATScreenActivity", "appWantFinish");
                        exitApplication();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.logError("AirTunerServiceSource_log", "ATScreenActivity#onDestroy");
        cancelTimeoutTimer();
        cancelRefreshTimer();

        cancelInactivityTimer();

        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;

            TunerCommands.setAudioDelay(null, getAudioDelay(false));
        }

        if (telephonyManager != null) {
            if (phoneStateListener != null) {
                // LISTEN_NONE stops all call-state callbacks to this listener.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
        }

        SlideStateManager.setSlideCallback((SlideStateManager.SlideCallback) null);

        if (airTunerState != null)
            airTunerState.releaseWifiLock();

        if (tunerTimeoutDialog != null) {
            tunerTimeoutDialog = null;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();

        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);

        cancelSpeakerMuteTimer();
        cancelRestoreVolumeTimer();
        AudioSuppresser.getInstance().stopSuppress();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityResultPending = false;
        // requestCode 2 is handled alone and always returns here, whatever resultCode is. None of
        // the result-code branches below ever run for it.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                StorageAccess.persistPickedDirectory(this, data);
            }
            if (StorageAccess.hasPersistedAccess(this) == false) {
                ATSplitBar sb = (ATSplitBar) (screenLayout.findViewById(R.id.slidbar));
                if (sb != null) {
                    sb.refreshCopyTabs();
                }
            }
            SlideStateManager.setPanelVisible(false);

            AppLogger.logError("StationTV", "onActivityResult() requestCode = 2");

            return;
        }
        // -1 is the value of Activity.RESULT_OK, so any OK result for a request other than 2 exits
        // the application.
        if (resultCode == -1) {
            exitApplication();
        } else if (resultCode == -2) {
            openEasySettings();
        } else if (resultCode == -3) {
            releaseServices();
            Intent intent = new Intent(this, EasySettingDeviceConnectionActivity.class);
            startActivity(intent);
            finish();
        } else if (resultCode == -5) {
            if (data != null) {
                String objectId = data.getStringExtra("objectId");
                String oldId = CurrentContent.getChannelId();
                // A seek is needed when nothing is loaded yet or a different object was picked.
                // For the same object, the current position is kept as the resume offset instead.
                boolean needSeek = (oldId == null
                        || oldId.compareTo(objectId) != 0);
                CurrentContent.setReady(true);
                CurrentContent.loadCurrent(ATScreenActivity.this, objectId, false);
                if (!needSeek) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                } else {
                    PlaybackController.setPlayed(false);
                }

                refreshOverlay(!PlaybackMode.isRecordingMode());
                // The overlay is refreshed before the mode is set to 52, while isRecordingMode
                // still reflects the previous mode.
                PlaybackMode.setMode(52);
                channelFlickShown = true;
            } else {
                if (DeviceModeConfig.isSupported() && PlaybackMode.isRecordingMode()) {
                    refreshOverlay(true);
                    updateActionBarTitle(null, false, true);
                }
                // Without data, the content is marked not ready and cleared, and the mode falls
                // back to 3.
                CurrentContent.setReady(false);
                CurrentContent.clear(null);

                PlaybackMode.setMode(3);
                channelFlickShown = false;
            }

        } else if (resultCode == -6) {
            if (data != null) {
                String url = data.getStringExtra("url");
                if (url != null && screenLayout != null) {
                    ATSplitBar sb = (ATSplitBar) screenLayout
                            .findViewById(R.id.slidbar);
                    if (sb != null) {
                        sb.openWebPage(url);
                    }
                }
            }
        } else if (resultCode == -7) {
            if (data != null) {
                String cid = data.getStringExtra("channelTableId");
                if (cid != null && !cid.isEmpty()) {

                    ChannelData prev = ChannelListManager.getInstance().getCurrentChannel();
                    if (prev == null || !cid.equals(prev.getChannelId())) {
                        TunerCommands.tuneChannelById(messenger, cid, true);
                    }

                    // Keep handling back presses until nothing is left to close
                    do {
                        // This returns from onActivityResult as soon as the tuner is not ready, so
                        // the log line below runs only once handleBackPress returns false.
                        if (!isTunerReady) {
                            return;
                        }
                    } while (handleBackPress());
                    AppLogger.logInfo("StationTV",
                            "番組表から戻るときに異常発生");
                }
            }
        } else if (resultCode == -8) {

            if (data != null) {
                String objectId = data.getStringExtra("objectId");
                AppLogger.logError("StationTV", "startPlay " + objectId);
                String oldId = CurrentContent.getChannelId();
                // The same rule as the -5 branch applies. This path also marks the content as
                // coming from the alternate source and passes true to loadCurrent.
                boolean needSeek = (oldId == null
                        || oldId.compareTo(objectId) != 0);
                CurrentContent.setReady(true);
                CurrentContent.setAlternateSource(true);
                CurrentContent.loadCurrent(ATScreenActivity.this, objectId, true);

                if (!needSeek) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                } else {
                    PlaybackController.setPlayed(false);
                }
                refreshOverlay(!PlaybackMode.isRecordingMode());
                PlaybackMode.setMode(52);
                channelFlickShown = true;
            } else if (DeviceModeConfig.getChannelIndex() == 3) {
                AppLogger.logError("StationTV", "startPlay pass");
            } else {
                if (DeviceModeConfig.isSupported() && PlaybackMode.isRecordingMode()) {
                    refreshOverlay(true);
                    updateActionBarTitle(null, false, true);
                }
                CurrentContent.setReady(false);
                CurrentContent.clear(null);

                PlaybackMode.setMode(3);
                channelFlickShown = false;
            }
        } else {
            // -4 shares this branch with every other code. After the back press, the
            // channel-settings check below still runs when requestCode is 0.
            if (resultCode == -4) {
                handleBackPress();
            }
            if (requestCode == 0 && SettingsPreferences.sChannelSettingsChanged) {

                ChannelData currentChannel = ChannelListManager.getInstance().getCurrentChannel();
                if (currentChannel != null) {
                    // The current channel is looked up again in the list. It is dropped when its
                    // id is non-empty but createChannel gives null.
                    ChannelData ch = ChannelListManager.getInstance().findChannelById(currentChannel.getChannelId());
                    if (ch != null && !ch.getChannelId().isEmpty()
                            && ChannelListManager.getInstance().createChannel(this, ch.getChannelId()) == null) {
                        ch = null;
                    }
                    // Because && binds tighter than ||, this reads as "ch is null, or ch has an
                    // empty id". A channel that could not be created was already set to null
                    // above, so it also lands here.
                    if (ch == null || ch != null && ch.getChannelId().isEmpty()) {
                        ChannelData first = ChannelListManager.getInstance().getFirstChannel();
                        if (first != null) {
                            // Switch to a channel that can be received
                            ChannelListManager.getInstance().setCurrentChannel(first);
                        } else if (ch == null || !ch.getChannelId().isEmpty()) {

                            ChannelData defaultChannel = new ChannelData();
                            defaultChannel.loadByChannelId(this, "");
                            ChannelListManager.getInstance().setCurrentChannel(defaultChannel);
                            setChannelInsertVisible(false);
                            hideSeekingProgress();
                            refreshOverlay(false);
                            showChannelNotFoundDialog();
                        }
                    }
                }

                refreshChannelViews();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (deviceStatusTracker != null) {
            // Marks the pending exit that onPause acts on. startActivity cancels it, and onResume
            // begins it again.
            deviceStatusTracker.apply();
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        if (deviceStatusTracker != null) {
            // The cancel must come before super.startActivity, so the pause that follows does not
            // treat this navigation as leaving the app.
            deviceStatusTracker.cancel();
        }
        super.startActivity(intent);
    }
}
