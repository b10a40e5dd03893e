package jp.quavirel.xit.wireless.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupMenu;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;

import org.xwalk.core.XWalkView;

public class ATScreenActivity
    extends ScreenActivity
    implements View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener, MessageHandler
{
    /**
     * Static, so the Bluetooth connection state outlives this activity instance and is shared by
     * every instance.
     */
    private static boolean bluetoothConnected = false;
    ContentChangeObserver contentObserver;
    private boolean isFullScreenMessageShown = false;
    private ATProgramDetailDialog programDetailDialog = null;
    private boolean isAudioDelayPending = false;
    private boolean active = true;
    public DirectVideoView directVideoView = null;
    private boolean autoHideEnabled = true;
    private boolean isMuted = false;
    private boolean isStreamingStarted = false;
    private boolean stopRequested = false;
    private boolean aspectAutoAdjust = true;
    private AirTunerState airTunerState = new AirTunerState();
    private ErrorStackList errorNotifier = new ErrorStackList();
    private boolean channelFlickShown = false;
    private boolean errorShowing = false;
    private boolean comErrorShowing = false;
    private Timer reconnectTimer = null;
    private int lastChannel = -1;
    /**
     * -1 means no Bluetooth headset level has been stored yet.
     */
    private int bluetoothHeadsetVolume = -1;
    private long lastMuteTime = 0;

    ProgramInfo currentProgramInfo = null;
    private boolean hasReceivedStatus = false;

    private boolean isBatteryLow = false;

    int lastVideoX = 0;
    int lastVideoY = 0;
    int lastVideoWidth = 0;
    int aspectRatioMode = 0;
    BroadcastReceiver screenOffReceiver = null;
    BroadcastReceiver bluetoothReceiver = null;
    PhoneStateListener phoneStateListener = null;
    TelephonyManager telephonyManager = null;
    boolean inCall = false;
    protected AudioManager audioManager = null;
    private boolean isHeadsetMuted = false;

    private int videoBottom = 0;
    private int areaBottom = 0;
    private int portraitOffsetY = 0;

    /**
     * Stores the headset volume whenever a system setting changes.
     */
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
            storeHeadsetVolume();
        }
    }

    enum AspectRatio {
        ASPECT_RATIO_16_9,
        ASPECT_RATIO_4_3
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // Read before super.onCreate, and only while the offset is still 0, so a value already
        // held by this instance is kept.
        if(0 == portraitOffsetY &&  null != prefs) {
            portraitOffsetY = prefs.getInt("preference_key_portrait_offset_y", 0);
        }

        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        // An EXIT launch stops here, after super.onCreate, so none of the state reset, receivers,
        // listeners or web views below are set up.
        boolean isExit = intent.getBooleanExtra("EXIT", false);
        if (isExit) {
            return;
        }

        clearWifiPreferences();

        // State held statically by the managers below outlives this activity, so it is reset on
        // every creation, not only on first start.
        isSuspended = false;


        isFlagB = false;
        PlaybackController.clearRunning();
        PlaybackController.setPlayed(false);
        CurrentContent.clear(null);
        PlaybackMode.setMode(3);
        channelFlickShown = false;

        errorShowing = false;
        comErrorShowing = false;


        currentProgramInfo = null;
        aspectAutoAdjust = true;
        inCall = false;
        stopRequested = false;

        autoHideEnabled = true;
        isMuted = false;

        lastVideoX = 0;
        lastVideoY = 0;
        lastVideoWidth = 0;
        aspectRatioMode = 0;
        isBatteryLow = false;
        isStreamingStarted = false;




        if(null != prefs) {
            autoHideEnabled = prefs.getBoolean("preference_key_keyword_screen_zoom", true);
        }

        // Fallback when no offset was saved: 5.5% of the longer screen side, truncated. A
        // 1920-pixel side gives 105.
        if(0 == portraitOffsetY){
            int px = ScreenUtils.getScreenWidth(this);
            int py = ScreenUtils.getScreenHeight(this);
            int max = (px > py) ? px : py;

            portraitOffsetY =  (int)(max * 0.055);
        }

        ScheduleManager.setBusy(false);
        ScheduleManager.setPaused(false);
        hasReceivedStatus = false;
        isAudioDelayPending = false;
        active = true;
        programDetailDialog = null;
        isFullScreenMessageShown = false;

        applyActionBarTypeface();
        setSecureWindow();

        ChannelData channelData =
                ChannelBroadcastListManager.getInstance().getCurrentChannel();

        if (channelData != null && screenLayout != null) {
            ATSplitBar splitBar =
                    (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
            if (splitBar != null) {
                splitBar.setCurrentBroadcast(channelData.getBroadcastType());
            }
        }


        if (errorNotifier != null) {
            errorNotifier.setBaseValue(AribErrorInfo.NotifyDescript.PLAY_NOERR.toValue());
            errorNotifier.setListener(new ErrorStackList.StackListener() {

                @Override
                public void onItemShown(int id) {
                    showErrorMessage(id);
                }

                @Override
                public void onItemHidden(int id) {
                    hideErrorMessage();
                }

            });
        }
        ContentRepository.getInstance().setLoaded(false);
        ContentRepository.getInstance().setPosition(0);
        ContentRepository.getInstance().setListener(
                new ContentRepository.RefreshListener() {

                    @Override
                    public void onRefresh() {
                        refreshSplitBar();
                    }

                });

        refreshPlaybackList(null);
        if (airTunerState != null) {
            airTunerState.acquireWifiLock(this, this.getString(R.string.app_name));
        }

        // keep screen turned on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        screenOffReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String strAction = intent.getAction();
                if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Screen off calls restartApplication unless a call is in progress. inCall is
                    // maintained by the phone state listener.
                    if(!inCall ) {
                        restartApplication();
                    }

                    if(!SlideStateManager.isPanelVisible()) {
                        AppLogger.logError("StationTV", "ACTION_SCREEN_OFF");
                        SlideStateManager.notifySlideCallback();
                    }
                }


                if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    final boolean locked = km.inKeyguardRestrictedInputMode();

                    AppLogger.logError("StationTV", "ACTION_SCREEN_ON inKeyguardRestrictedInputMode : " + locked);

                    // Easy settings open on screen on only when the keyguard is not active and the
                    // activity is suspended.
                    if (!locked) {
                        if (isSuspended) {
                            openEasySettings();
                        }
                    }
                }

                if (strAction.equals(Intent.ACTION_USER_PRESENT)) {

                }

                if (strAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    final int level = intent.getIntExtra("level", 0);
                    final int status = intent.getIntExtra("status", 0);
                    AppLogger.logError("StationTV", "BroadcastReceiver: action = " + strAction + ", level = " + level + ", status = " + status);
                    // The warning shows once per discharge, at level 10 or below. It is re-armed
                    // only when a CHARGING status arrives; other statuses such as FULL keep
                    // isBatteryLow set. If the level and status extras are missing, both default
                    // to 0 and the warning fires.
                    if ((status != BatteryManager.BATTERY_STATUS_CHARGING)
                            && (level <= 10) && !isBatteryLow) {
                        isBatteryLow = true;
                        showShortResText(getApplicationContext(), R.string.label_battery_message);
                    } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        isBatteryLow = false;
                    }
                }

                /**
                 * ヘッドセット判定
                 */
                if (strAction.equals(Intent.ACTION_HEADSET_PLUG)) {
                    int state = intent.getIntExtra("state", -1);

                    AppLogger.logError("StationTV", "Intent.ACTION_HEADSET_PLUG : " + state);

                    // Headset plug events are ignored unless aspectAutoAdjust is false and the
                    // channel index is not 2. State 0 is unplugged, 1 is plugged, and -1 (missing
                    // extra) does nothing.
                    if(!aspectAutoAdjust && HardwareObjectManager.getChannelIndex() != 2) {

                        if (state == 0) {
                            muteSpeakerForHeadset();
                        } else if (state == 1) {
                            final int lastPrefHeadsetVolume = lastChannel;
                            // No wired level has been stored yet, so the current volume becomes
                            // the baseline before the restore is scheduled.
                            if (lastPrefHeadsetVolume < 0) {
                                storeHeadsetVolume();
                            }

                            startRestoreHeadsetVolume(false);
                        }
                    }
                }
            }
        };

        AppLogger.logError("StationTV", "onCreate to sendSetAudioDelay");
        // The first audio delay assumes no Bluetooth output. The Bluetooth receivers switch it
        // later.
        TunerCommands.setAudioMode(null, getAudioDelay(false));

        /**
         * Bluetooth
         */
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                if (strAction.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);

                    AppLogger.logError("StationTV", "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED : " + state);

                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            bluetoothConnected = true;
                            AppLogger.logError("StationTV", "STATE_CONNECTED to sendSetAudioDelay");
                            TunerCommands.setAudioMode(null, getAudioDelay(true));
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // Without an earlier connected or playing event, a disconnect only
                            // resets the audio delay. After one, it mutes instead. The flag is not
                            // cleared here; only adapter STATE_OFF clears it.
                            if (bluetoothConnected == false) {
                                AppLog.verbose("not Bluetooth disconnect after connection established.");
                                AppLogger.logError("StationTV", "STATE_DISCONNECTED to sendSetAudioDelay");
                                TunerCommands.setAudioMode(null, getAudioDelay(false));
                            } else {
                                muteSpeakerForHeadset();
                            }
                    }
                }

                if (strAction.equals("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")) {
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    AppLogger.logError("StationTV", "BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED : " + state);
                    switch (state) {
                        // Both playing states count as connected, so a later disconnect or
                        // adapter-off leads to muting.
                        case BluetoothA2dp.STATE_NOT_PLAYING:
                            AppLog.verbose("receive BluetoothA2dp.STATE_NOT_PLAYING.");
                            bluetoothConnected = true;
                            break;
                        case BluetoothA2dp.STATE_PLAYING:
                            AppLog.verbose("receive BluetoothA2dp.STATE_PLAYING.");
                            bluetoothConnected = true;

                            AppLogger.logError("StationTV", "STATE_PLAYING to sendSetAudioDelay");
                            TunerCommands.setAudioMode(null, getAudioDelay(true));

                            final int lastPrefHeadsetVolume = bluetoothHeadsetVolume;
                            if (lastPrefHeadsetVolume < 0) {
                                storeHeadsetVolume();
                            }

                            startRestoreHeadsetVolume(true);
                            break;
                    }
                }

                if (strAction.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                    AppLogger.logError("StationTV", "BluetoothAdapter.ACTION_STATE_CHANGED : " + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Acts only if a connection was seen. It mutes, switches the audio
                            // delay back to the non-Bluetooth value and clears the flag.
                            if (bluetoothConnected == false) {
                                AppLog.verbose("not Bluetooth disconnect after connection established.");
                            } else {
                                muteSpeakerForHeadset();
                                AppLogger.logError("StationTV", "STATE_OFF to sendSetAudioDelay");
                                TunerCommands.setAudioMode(null, getAudioDelay(false));
                                bluetoothConnected = false;
                            }
                            break;
                    }
                }
            }
        };

        SlideStateManager.setSlideCallback(new SlideStateManager.SlideCallback() {
            @Override
            public void onSlideChanged() {
                if(!inCall) {
                    exitApplication();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(screenOffReceiver, filter);

        try {
            IntentFilter filterBluetooth = new IntentFilter();
            filterBluetooth.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            filterBluetooth.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
            filterBluetooth.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

            String permission = Manifest.permission.BLUETOOTH;
            // On Android O and later, broadcasts are accepted only from senders holding the
            // BLUETOOTH permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(bluetoothReceiver, filterBluetooth, permission, null);
            } else {
                registerReceiver(bluetoothReceiver, filterBluetooth);
            }

        } catch (Exception e) {
            AppLogger.logInfo("StationTV", "bluetooth registerReceiver error");
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state,
                                           String callingNumber) {
                // Ringing stops playback and sets inCall. Off-hook falls to default, so inCall
                // stays true for the whole call until IDLE.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        inCall = false;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        inCall = true;
                        PlaybackController.stopPlayback(messenger);
                        break;
                    default:
                        break;
                }
            }
        };

        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);




        /**
         * KeyguardManager
         */

        HardwareObjectManager.getChannelIndex();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        final boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        AppLogger.logError("StationTV", "inKeyguardRestrictedInputMode : " + locked);

        // Starting behind the keyguard restarts the application straight away, the same way a
        // screen-off event does.
        if(locked){
            restartApplication();
        }


        Intent receivedIntent = this.getIntent();
        String contentId = null;
        // Channel index 3 plays the content named by the intent's objectId extra in mode 52,
        // instead of the default mode 3 set above.
        if (HardwareObjectManager.getChannelIndex() == 3) {
            contentId = (String) receivedIntent.getStringExtra("objectId");
            CurrentContent.setAlternateSource(true);
            CurrentContent.loadCurrent(this, contentId, true);
            PlaybackController.setPlayed(false);
            PlaybackMode.setMode(52);
            channelFlickShown = true;

            ATSplitBar splitBar = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
            if (splitBar != null) {
                splitBar.onModeSelected(2);
            }
        } else {
            CurrentContent.setAlternateSource(false);
        }
        CurrentContent.setReady(false);
        ATHelpActivity.setInactive();


        final View fullScreenMessage = findViewById(R.id.full_screen_message);
        if (null != fullScreenMessage) {
            fullScreenMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    AppLogger.logError("StationTV","onLayoutChange height = " + view.getHeight());

                    // Centres the message in the gap between the video bottom and the area bottom.
                    // With videoBottom 600, areaBottom 1000 and height 100, (1000 - 600 - 100) / 2
                    // = 150, so y = 750.
                    int y =(areaBottom - videoBottom - view.getHeight()) / 2;
                    y = videoBottom + y;

                    AppLogger.logError("StationTV","fullscreen message y = " + y + ", video bottom = " + videoBottom + ", areaBottom = " + areaBottom);

                    // The message hides once it is taller than the gap by two or more pixels.
                    // Integer division truncates -1 / 2 to 0, which still gives y == videoBottom.
                    if(!autoHideEnabled && HardwareObjectManager.getChannelIndex() != 0 && y >= videoBottom) {
                        view.setVisibility(View.VISIBLE);
                        view.setY(y);
                    }else{
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        String initUIUrl = "file:///android_asset/xit_foa_at/spa/index.html?ohd=";

        AppLogger.logError("StationTV", "initUIUrl : " + initUIUrl);

        // Only indexes 1 and 2 pass through, and every other value, including 3, is sent as 0.
        // Index 3 in non-tuner mode gives "index.html?ohd=0&sb=0".
        int channelIndex = HardwareObjectManager.getChannelIndex();
        switch (channelIndex) {
            case 1:
                channelIndex = 1;
                break;
            case 2:
                channelIndex = 2;
                break;
            default:
                channelIndex = 0;
                break;
        }

        initUIUrl += String.valueOf(channelIndex);
        if (HardwareObjectManager.isTunerMode()) {
            initUIUrl += "&sb=1";
        }else{
            initUIUrl += "&sb=0";
        }



        // Both web views are configured and load the same URL if both exist in the layout. A
        // background colour of 0 is transparent, so the video below shows through.
        if (findViewById(R.id.xwalk_webview) != null) {
            /**
             * for XWalker
             */
            XWalkView webView = (XWalkView) findViewById(R.id.xwalk_webview);
            if (webView != null) {
                TextureView view = findXWalkTextureView(webView);
                view.setOpaque(false);

                AppLogger.logError("ATScreeen", initUIUrl);

                webView.setBackgroundColor(0);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl(initUIUrl);
            } else {
                AppLogger.logError("ATScreeen", "webView == null");
            }
        }

        if (findViewById(R.id.normal_webview) != null) {
            WebView webView = (WebView) findViewById(R.id.normal_webview);

            if (webView != null) {
                AppLogger.logError("StationTV","webview : normal_webview");

                AppLogger.logError("ATScreeen", initUIUrl);
                webView.setBackgroundColor(0);
                // The hardware layer is used only above O, that is from API 27. API 26 and below
                // use software.
                if (Build.VERSION_CODES.O < Build.VERSION.SDK_INT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl(initUIUrl);
            } else {
                AppLogger.logError("ATScreeen", "webView == null");
            }
        }
        WebSlidePanel.setATScreenActivity(ATScreenActivity.this);

        // Stores the current level before the observer is registered, so headset levels have a
        // starting value.
        storeHeadsetVolume();

        contentObserver = new ContentChangeObserver(new Handler());
        // Watches all of Settings.System, including descendant URIs. Every change re-reads the
        // music volume through storeHeadsetVolume.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
    }

    /**
     * Either A2DP or SCO counts as a Bluetooth headset. Any exception is logged and reported as
     * false.
     */
    private boolean isBluetoothHeadsetOn() {
        boolean result = false;
        try {
            if (null == audioManager) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            boolean a2dpOn = audioManager.isBluetoothA2dpOn();
            boolean scoOn = audioManager.isBluetoothScoOn();
            result = a2dpOn || scoOn;
        } catch (Exception e) {
            AppLogger.logError("StationTV", "isBluetoothHeadset check device error");
        }
        return result;
    }

    /**
     * Any exception is logged and reported as false.
     */
    private boolean isWiredHeadsetOn() {
        boolean result = false;
        try {
            if (null == audioManager) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            result = audioManager.isWiredHeadsetOn();
        } catch (Exception e) {
            AppLogger.logError("StationTV", "isBluetoothHeadset check device error");
        }
        return result;
    }

    private void storeHeadsetVolume() {

        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            int nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            AppLogger.logError("StationTV", "storeHeadsetVolume currentVolume : " + nowVolume);

            AppLogger.logError("StationTV", "storeHeadsetVolume isBluetoothHeadset() : " + isBluetoothHeadsetOn());
            AppLogger.logError("StationTV", "storeHeadsetVolume isWiredHeadset() : " + isWiredHeadsetOn());


            // A zero reading within 1000 ms after lastMuteTime is ignored. muteSpeakerForHeadset
            // sets lastMuteTime before muting, so a settings change right after it cannot replace
            // the stored headset level with 0.
            if(nowVolume == 0 && (lastMuteTime + 1000) > System.currentTimeMillis()) {
                return;
            }

            if(isBluetoothHeadsetOn()) {
                bluetoothHeadsetVolume = nowVolume;
            }
            if(isWiredHeadsetOn()) {
                // The wired-headset level is kept in lastChannel. The HEADSET_PLUG branch and the
                // restore task read it back from there, and -1 means nothing has been stored yet.
                lastChannel = nowVolume;
            }


        } catch (Exception e) {
            AppLogger.logError("StationTV", "storeHeadsetVolume error");
        }


    }

    /**
     * Safe to call repeatedly. The field is always null afterwards.
     */
    private void cancelRestoreVolumeTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = null;
    }

    /**
     * Cancels any pending speaker mute and restore, then checks again after 2000 ms on a daemon
     * Timer thread, not the UI thread. If the headset is still present and the volume is 0, the
     * stored level is written back. If the volume is already above 0, that value is stored
     * instead.
     */
    private void startRestoreHeadsetVolume(final boolean bluetooth) {

        cancelSpeakerMuteTimer();
        cancelRestoreVolumeTimer();

        if(audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        AppLogger.logError("StationTV", "startRestoreHeadsetVolume start : " + bluetooth);

        reconnectTimer = new Timer(true);
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    AppLogger.logError("StationTV", "startRestoreHeadsetVolume start : " + bluetooth);
                    if (audioManager == null) {
                        return;
                    }

                    boolean headSetOn = (bluetooth ? isBluetoothHeadsetOn() : isWiredHeadsetOn());
                    if (headSetOn) {
                        int nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                        if (nowVolume > 0) {
                            storeHeadsetVolume();
                            AppLogger.logError("StationTV", "startRestoreHeadsetVolume nowVolume > 0 : " + nowVolume);
                            return;
                        }

                        int headsetVolume = (bluetooth) ? bluetoothHeadsetVolume : lastChannel;

                        // A level of -1 (never stored) or 0 leaves the volume unchanged.
                        if (headsetVolume <= 0) {
                            AppLogger.logError("StationTV", "startRestoreHeadsetVolume headsetVolume == 0 : " + nowVolume);
                            return;
                        }

                        AppLogger.logError("StationTV", "startRestoreHeadsetVolume setStreamVolume : " + nowVolume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, headsetVolume, 0);
                    }
                } catch (Exception e) {
                    AppLogger.logError("StationTV", "startRestoreHeadsetVolume error");
                }
            }
        }, 2000);
    }

    /**
     * Records the mute time before muting so storeHeadsetVolume ignores the 0 that follows.
     * Nothing happens if the volume controller view is absent.
     */
    private void muteSpeakerForHeadset() {

        ATVolumeControllerView speaker = (ATVolumeControllerView) this.screenLayout.findViewById(R.id.screen_volume_controller);
        if (null != speaker) {
            speaker.updateMuteState();
            boolean isOn = speaker.isMuteOn();

            lastMuteTime = System.currentTimeMillis();
            AppLogger.logError("StationTV", "speakerMute : " + lastMuteTime);

            speaker.muteSpeaker();
            isHeadsetMuted = false;
            // The toast and isHeadsetMuted are set only when the speaker was not already muted
            // before this call.
            if (!isOn) {
                isHeadsetMuted = true;
                showShortResText(this, R.string.toast_label_mute_off_headset_off);
            }

            refreshHeadsetMute();
        }
    }
}
