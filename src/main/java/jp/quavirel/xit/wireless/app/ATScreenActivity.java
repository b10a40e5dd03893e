/*
 * Runs the main viewing screen of a remote tuner client. It plays live channels or recorded
 * content on a DirectVideoView surface with two overlay views for subtitles and superimposed text.
 * It hosts a web UI in an XWalk view or a platform WebView, and it manages the program guide, the
 * search screens and the recording controls. Commands go out through TunerServiceManager and
 * TunerCommands with this activity's messenger, and each reply or notification comes back through
 * handleMessage. handleMessage switches on the message number and updates shared state such as
 * currentProgramInfo, deviceInfo, deviceErrorCode and the static PlaybackMode and CurrentContent.
 * onCreate resets that state and registers the receivers, onResume sends status requests and
 * reapplies changed settings, and onDestroy unregisters the receivers and cancels the volume,
 * polling and refresh timers.
 */
package jp.quavirel.xit.wireless.app;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo.NotifyDescript;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo.OccurredType;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo;
import jp.co.quavirel.AirTunerService.Message.AutoMessageInfo;
import jp.co.quavirel.AirTunerService.Message.BmlOutputPositionParam;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.EpgUpdateInfo;
import jp.co.quavirel.AirTunerService.Message.LastAirTunerInfo;
import jp.co.quavirel.AirTunerService.Message.NexTvForumInfo;
import jp.co.quavirel.AirTunerService.Message.PlayControlParam;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.co.quavirel.AirTunerService.Message.RecordContentControlParam;
import jp.co.quavirel.AirTunerService.Message.RecordingControlParam;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.co.quavirel.AirTunerService.Message.TunerInfo;
import jp.co.quavirel.AirTunerService.Message.WebSurfingOnPreviewControlParam;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.AudioRouteUtil;
import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.HardDiskInfoController;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ProgramSearchController;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.SlideBarView;
import jp.quavirel.xit.common.StatusMonitor;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.EpgScanPrefsFragment;
import jp.quavirel.xit.wireless.app.settings.ParentalPrefsFragment;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferencesTab;
import jp.quavirel.xit.wireless.app.settings.SubtitleTextSuperPrefsFragment;
import jp.quavirel.xit.wireless.app.settings.WatchPrefsFragment;
import org.xwalk.core.XWalkView;

/**
 * As a MessageHandler, this activity receives every tuner-service reply in handleMessage, and
 * initViews also gives it to the ProgramSearchController as that controller's handler. Nested
 * DialogFragments reach back into it through getActivity and an instanceof check, so they do
 * nothing once the activity is gone.
 */
public class ATScreenActivity extends ScreenActivity
        implements
        View.OnSystemUiVisibilityChangeListener,
        PopupMenu.OnMenuItemClickListener,
        MessageHandler
{
    private static final String LOG_TAG = FeatureFlags.getMessengerAction();

    /**
     * Set from the video component type of each program-info reply (case 5000) and read by
     * updateVideoLayout to pick which side of the screen the video is fitted to.
     */
    static enum AspectRatio {
        ASPECT_RATIO_16_9,
        ASPECT_RATIO_4_3,
    }

    /**
     * Shown by the 4000 handler when a tuner timeout arrives during live viewing. The handler
     * looks it up by its class name as tag, so at most one copy is shown, and it restarts the
     * preview whether or not the user has pressed OK yet.
     */
    public static final class TunerTimeoutErrorDialog
            extends DialogFragment
            implements DialogInterface.OnClickListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.error_at_tuner_timeout)
                    .setPositiveButton(R.string.label_general_ok, this).create();
            // Touches outside the dialog are ignored, so the message stays up until the positive
            // button dismisses it in onClick.
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dismiss();
            }
        }
    }

    /**
     * Holds the video's top edge in pixels, which updateVideoLayout sets and then raises by the
     * action bar height in portrait. The three static toast helpers use it as their y offset, so
     * every instance and every caller shares the last value written.
     */
    private static int instanceCounter = 0;

    /**
     * Static, so it survives recreation of the activity. An A2DP connection or either playing
     * state sets it, and only a connection drop or an adapter turn-off after it was set mutes the
     * output; a drop without it only resets the audio delay.
     */
    private static boolean bluetoothConnected = false;

	/** バックキーでの終了確認トーストを表示済みであることを示すフラグ */
	private boolean exitPending = false;
    private boolean isFullScreenMessageShown = false;
    /**
     * True from onResume until onPause. The HDMI, Bluetooth and USB audio dialogs and the whole
     * 4000 error branch only act while it is set, so replies that arrive while another activity
     * covers this one are ignored.
     */
    private boolean isActive = false;

	/* メンバー変数 */

	private int selectedIndex = -1;
    private boolean isLoading = false;
    /**
     * Set by showPinDialog when it sends the PIN prompt request, so a second request is not sent
     * while one is pending. When requestPinCheck later sees an unlocked rating while this is set,
     * it sends startRecordingFor with 0 and an empty string and clears the flag.
     */
    private boolean isStopPending = false;
    /**
     * Title that last failed the parental check in requestPinCheck. The 3014 handler copies it
     * into lastChannelId, after which requestPinCheck lets that same title through without asking
     * again.
     */
    private String lockedProgramId = null;

	/**
	 * ロック番組の save
	 */
	private String lastChannelId = null;

    /** 初回のウィンドウフォーカス時の配置を済ませたか */
    private boolean isRecording = false;

	/**
	 * ProgramDetailDialog
	 */
	private ATProgramDetailDialog programDetailDialog = null;
    /**
     * Last nonzero error code from a channel select (2005) or start-streaming (10005) reply. A
     * second device error while one is stored exits the app; a first one is stored and triggers an
     * 11007 connection-state query. Success replies and initializePreview set it back to 0, which
     * is why the 11007 handler saves and restores it around its preview restart.
     */
    private int deviceErrorCode = 0;
    private boolean isAudioDelayPending = false;
    private boolean active = true;

    public DirectVideoView videoView = null;
    private boolean isSeeking = false;
    /**
     * Despite what it is used for, this is the screen zoom setting, stored under
     * preference_key_keyword_screen_zoom and flipped by toggleScreenZoom. When false,
     * updateVideoLayout shrinks the video to a quality-based size and may show the full-screen
     * message below it.
     */
    private boolean autoHideEnabled = true;
    /**
     * When true, refreshPlayback computes a resume position just as in mode 52; refreshPlayback
     * clears it after each call.
     */
    private boolean isMuted = false;
    /**
     * Created once by the 4000 handler and reused. onDestroy only drops the reference and does not
     * dismiss the dialog.
     */
    private TunerTimeoutErrorDialog tunerTimeoutDialog = null;
    private boolean isStreamingStarted = false;

	/** 停止要求を送信済みの場合trueとなる */
	private boolean stopRequested = false;

	/** 定期観測用タイマ */
	private CountDownTimer autoHideTimer2 = null;
    private boolean controlsVisible = false;
    /**
     * Set when a select reply (10 or 11) starts a new selection and cleared when the 2005 result
     * arrives. While it is set, 4006 auto-message replies are dropped, so a message polled before
     * the switch is not shown on the new channel.
     */
    private boolean isAutoMessageSuppressed = false;
    public Timer timer = null;
    public Handler handler2 = null;

	/** 再生品質状態 */
	AirTunerServiceMessageList.Output.PlaybackQualityType playbackQuality = AirTunerServiceMessageList.Output.PlaybackQualityType.GOOD;

    /**
     * Begun in onResume and armed by onUserLeaveHint, such as when the user presses home.
     * startActivity and startActivityForResult cancel it, so only leaving the app, and not opening
     * one of its own screens, makes onPause call exitApplication.
     */
    private PendingFlag deviceStatusTracker = new PendingFlag();
	/** 遠隔機器の各種情報を保持 */
	DeviceInfo deviceInfo = null;
    private boolean aspectAutoAdjust = true;
    /**
     * Holds a Wi-Fi lock from onCreate until onDestroy or restartApplication releases it.
     */
    private WifiLockHolder airTunerState = new WifiLockHolder();

	/**
	 * エラー通知リスト
	 */
	private ErrorStackList errorNotifier = new ErrorStackList();

    /** 映像の縦横比 */
    private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_16_9;

    private boolean channelFlickShown = false;
	/**
	 * The 500 ms timer of startStatusPolling. Each time it finishes, it sends a resume or pause
	 * content request and starts itself again, so it repeats until stopStatusPolling cancels it.
	 */
	private CountDownTimer autoHideTimer = null;
    /**
     * Only refreshed by updateDeviceInfo, and only while its dialog is showing.
     */
    private HardDiskSpaceDialog hardDiskSpaceDialog = new HardDiskSpaceDialog();
    private boolean hasPendingUpdate = false;
    private boolean hasStorageWarning = false;
    private boolean isRecordingStarted = false;

	/** エラーダイアログの重複表示を抑止するフラグ */
	private boolean errorShowing = false;

	/** 通信エラーダイアログの重複表示を抑止するフラグ */
	private boolean comErrorShowing = false;
    /**
     * One-shot timer of startRestoreHeadsetVolume. cancelRestoreVolumeTimer cancels it before any
     * new restore or mute timer starts, so at most one restore is pending at a time.
     */
    private Timer reconnectTimer = null;
    /**
     * Wired-headset media volume saved by storeHeadsetVolume; -1 means none has been saved yet,
     * and a plug event with -1 first saves the current volume.
     */
    private int lastChannel = -1;
    /**
     * Bluetooth counterpart of lastChannel, saved while A2DP or SCO is on; -1 means none has been
     * saved yet.
     */
    private int bluetoothHeadsetVolume = -1;
    /**
     * Time of the last forced mute. storeHeadsetVolume ignores a zero volume read within 1000 ms
     * of it, so the mute itself is not saved as the headset volume.
     */
    private long lastMuteTime = 0;
    private boolean isKeyLocked = false;
    private boolean isFullScreen = false;
    private boolean isReadyToPlay = false;

    /** 現在の番組情報 */
    ProgramInfo currentProgramInfo = null;
    ProgramInfo nextProgramInfo = null;
    /**
     * Set through setProgramInfoAvailable. While it is false, updateActionBarTitle drops the
     * channel it is given, so the bar shows no channel text until a program-info reply arrives.
     */
    private boolean hasReceivedStatus = false;
    /**
     * The 3-second timer of startTimeoutTimer; when it finishes it reschedules the program-end
     * timer.
     */
    private CountDownTimer progressTimer = null;
    /**
     * The 3-second timer of startRefreshTimer, started after a successful record start or stop
     * reply.
     */
    private CountDownTimer dismissTimer = null;
    /**
     * Latched when a battery broadcast reports 10 or less while not charging, so the low-battery
     * toast appears once per discharge; a charging broadcast clears it.
     */
    private boolean isBatteryLow = false;
    private boolean activityResultPending = false;

    /* 再配置の際のキャッシュとする値 */

    int lastVideoX = 0;
    /**
     * Together with lastVideoX, lastVideoWidth and lastVideoHeight, caches the last placement, so
     * updateVideoLayout with force false only re-animates the surface when one of the four values
     * changed. This cache is used for channel indexes other than 0.
     */
    int lastVideoY = 0;
    int lastVideoWidth = 0;
    int aspectRatioMode = 0;

    /**
     * Runs on the main thread and receives message 0 from the program-end timer of
     * scheduleNextProgramUpdate. It schedules the next end time and, while the guide is open,
     * refreshes the guide's time marks and, during a recording, its reservation marks too.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                scheduleNextProgramUpdate();

                // 番組リスト自動更新
                if (programListActive) {
                    programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyTimeCheck, false);

                    if (ScheduleManager.isRecordingState()) {
                        programListView.updateProgramListAsync(
                                ProgramListView.UpdateMode.OnlyReservation, false);
                    }
                }
            }

            super.handleMessage(msg);
        }
    };

    BroadcastReceiver primaryReceiver = null;
    BroadcastReceiver secondaryReceiver = null;

	/**
	 * PhoneStateListener
	 */

	PhoneStateListener phoneStateListener = null;
    TelephonyManager telephonyManager = null;
    boolean callStateActive = false;
    private int stateCode = 0;
    private boolean timerRunning = false;
    private CountDownTimer countDownTimer = null;
    protected AudioManager audioManager = null;
    private boolean volumeChanged = false;
    private int currentVolume = 0;
    private int maxVolume = 0;
    private StatusMonitor statusMonitor = null;
    private int updateCount = 0;
    protected boolean timeValid = false;
    protected long baseTime = 0L;
    protected long currentTime = 0L;
    protected long lastTime = -1L;
    protected long offsetTime = 0L;
    private boolean pendingResume = false;
    private boolean pendingPause = false;
    private int tapCount = 0;
    private long lastTapTime = 0L;
    long lastUpdateTime = 0L;

    /**
     * The controller's volume-adjust callback calls toggleScreenZoom, so this control switches the
     * zoom and leaves the volume alone.
     */
    private ATScreenFlickCardControllerView.VolumeListener flickCardListener =
            new ATScreenFlickCardControllerView.VolumeListener()
            {
                @Override
                public void onVolumeAdjust() {
                    toggleScreenZoom();
                }
            };

    /**
     * Record button handler. While a recording runs, it offers to delete the recording with
     * ATRecDeleteDialog. While one is pending, it only shows a toast. Otherwise a displayed CAS or
     * program error blocks recording with a toast, and with no such error it opens
     * ATDirectRecDialog after checking program info, the busy flag and the storage and count
     * limits.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (ScheduleManager.isRecordingState()) {
                if (ScheduleManager.isBusy()) {
                    return;
                }

                // Marks the schedule busy before the dialog opens. The dialog clears the flag
                // again in onDestroy when it was closed without sending a delete.
                setFirstControllerMode(true);

                ATRecDeleteDialog dr = new ATRecDeleteDialog();
                dr.show(getFragmentManager(), "StationTV");
            }
            else if (ScheduleManager.isPendingState()) {
                ATScreenActivity.showLongResText(getApplicationContext(), R.string.label_rec_channel_change);
                return;
            }
            else {

                // The error that errorNotifier is showing now decides whether recording may start;
                // fromValue turns the stored int back into the enum used by the switch.
                final AribErrorInfo.NotifyDescript errorCode =
                        AribErrorInfo.NotifyDescript.fromValue(errorNotifier.getDisplayedItem());
                switch (errorCode) {
                case BCAS_REMOVE:
                case BCAS_ERROR_A102:
                case BCAS_ERROR_ECFF:
                case BCAS_ERROR_EC01:
                case BCAS_ERROR_A105:
                case BCAS_ERROR_A106:
                case BCAS_ERROR_A107:
                case BCAS_ERROR_A1FF:

                case ARIB_ERROR_E200:
                case ARIB_ERROR_E201:
                case ARIB_ERROR_E202:
                case ARIB_ERROR_E204:
                case ARIB_ERROR_E209:
                case ARIB_ERROR_E210:

                case CAS_ERROR_EC21:
                case CAS_ERROR_EC22:
                case CAS_ERROR_EC23:
                    ATScreenActivity.showLongResText(getApplicationContext(), R.string.error_rec_message_arib);
                    break;
                case BCAS_ERROR_8901:
                case BCAS_ERROR_8902:
                case BCAS_ERROR_8903:
                case BCAS_ERROR_A103:
                    ATScreenActivity.showLongResText(getApplicationContext(), R.string.error_rec_message_arib_a103);
                    break;
                case ARIB_ERROR_E203:
                    ATScreenActivity.showLongResText(getApplicationContext(), R.string.error_rec_message_arib_e203);
                    break;
                default:
                    // ATDirectRecDialog reserves by the current program's event id, so nothing
                    // happens until a program-info reply has set currentProgramInfo.
                    if (currentProgramInfo == null) {
                        return;
                    }

                    if (ScheduleManager.isBusy()) {
                        return;
                    }

                    // canStartRecording shows its own toast for each failed check, so this branch
                    // only returns.
                    if (ATScreenActivity.this.canStartRecording() == false) {
                        return;
                    }

                    setFirstControllerMode(true);

                    ATDirectRecDialog dl = new ATDirectRecDialog();
                    dl.show(getFragmentManager(), "StationTV");
                    break;
                }
            }
        }
    };


    /**
     * Registered in onCreate on the system settings URI with descendants included. Any settings
     * change, such as a volume change, makes it save the current volume for whichever headset is
     * connected.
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
    };
    ContentChangeObserver contentObserver;

   	/**
   	 * Symbol characters that isSpecialChar accepts; toHalfWidth shifts them by the same fixed
   	 * offset it uses for letters and digits.
   	 */
   	private char[] fullWidthSymbols = {
        '\uFF01',  '\uFF03', '\uFF04',  '\uFF05', '\uFF06', '\uFF08',
        '\uFF09',  '\uFF0A', '\uFF0B',  '\uFF0C',  '\uFF0D',  '\uFF0E',
        '\uFF0F',  '\uFF1A', '\uFF1B',  '\uFF1C',  '\uFF1D',  '\uFF1E',
        '\uFF1F',  '\uFF20', '\uFF3B',  '\uFF3D',  '\uFF3E',  '\uFF3F',
        '\uFF5B',  '\uFF5C',  '\uFF5D'
    };
    public DirectVideoView directVideoView = null;
    BroadcastReceiver screenOffReceiver = null;
    BroadcastReceiver bluetoothReceiver = null;
    /**
     * Set when the phone rings and cleared only on CALL_STATE_IDLE, so it stays set through an
     * answered call. While it is set, the screen-off restart, the headset plug handling and the
     * slide-callback exit are all skipped.
     */
    boolean inCall = false;
    /**
     * True after a headset removal has muted output that was not muted before. It limits the mute
     * toast to one per removal, even though the 2-second mute timer may push the volume down
     * several times.
     */
    private boolean isHeadsetMuted = false;

    /** 映像の下端位置 */
    private int videoBottom = 0;

    /** 映像表示領域の下端位置 */
    private int areaBottom = 0;

    /** 縦画面時の映像の上端オフセット */
    private int portraitOffsetY = 0;

    /**
     * Reads the saved portrait offset before super.onCreate, then resets the playback and UI state
     * kept in statics, registers the broadcast receivers, the phone listener and the settings
     * observer, and loads the web UI. The steps after the EXIT check run only for a normal launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences prefs = getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // A new instance always starts at 0 here, so this reads the stored offset; a stored 0 is
        // replaced further down by a default computed from the screen size.
        if(0 == portraitOffsetY &&  null != prefs) {
            portraitOffsetY = prefs.getInt("preference_key_portrait_offset_y", 0);
        }

        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        // An EXIT launch returns here, before the Wi-Fi lock, the receivers, the phone listener
        // and the observer exist. onDestroy null-checks each of those for this case.
        boolean isExit = intent.getBooleanExtra("EXIT", false);
        if (isExit) {
            return;
        }

        // Removes the six Wi-Fi setting keys, so the setup values from an earlier session are not
        // reused.
        clearWifiPreferences();

        isSuspended = false;


        // The playback state lives in statics that outlive this activity, so each new screen
        // starts with nothing running, nothing played, no current content and mode 3.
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




        // The zoom setting defaults to true when it was never saved.
        if(null != prefs) {
            autoHideEnabled = prefs.getBoolean("preference_key_keyword_screen_zoom", true);
        }

        // The default portrait offset is 5.5% of the longer screen side, truncated; a 1080 x 1920
        // screen gives 1920 * 0.055 = 105.6, so the offset is 105 pixels.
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
        // FLAG_SECURE keeps the window out of screenshots and off displays that are not secure.
        setSecureWindow();

        ChannelData channelData =
                ChannelBroadcastListManager.getInstance().getCurrentChannel();

        // screenLayout may still be null at this point, so the split bar only gets the current
        // broadcast type when both the channel and the layout exist.
        if (channelData != null && screenLayout != null) {
            ATSplitBar splitBar =
                    (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
            if (splitBar != null) {
                splitBar.setCurrentBroadcast(channelData.getBroadcastType());
            }
        }


        // The listener turns each error that the list shows into text in the error view, and hides
        // that view when the shown error is cleared. PLAY_NOERR is given as the base value.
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
        // Marks the recording list as not loaded and moves it back to its first position; each
        // later repository refresh refreshes the split bar's recording list.
        ContentRepository.getInstance().setLoaded(false);
        ContentRepository.getInstance().setPosition(0);
        ContentRepository.getInstance().setListener(
                new ContentRepository.RefreshListener() {

                    @Override
                    public void onRefresh() {
                        refreshSplitBar();
                    }

                });

        // Passing null reloads the whole recording list rather than removing one item.
        refreshPlaybackList(null);
        if (airTunerState != null) {
            airTunerState.acquireWifiLock(this, this.getString(R.string.app_name));
        }

        // keep screen turned on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // A single receiver for the screen, battery, user-present and headset broadcasts
        // registered below; each action is compared in turn, and actions it does not check are
        // ignored.
        screenOffReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String strAction = intent.getAction();
                if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                    // Screen off outside a call releases the services and suspends the session
                    // through restartApplication. If the slide panel is hidden, the slide callback
                    // registered below is also notified, and that callback exits the app when no
                    // call is active.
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

                    // When the screen comes on without a keyguard and the session was suspended,
                    // the setup screen opens, and openEasySettings finishes this activity.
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
                    // For example, level 8 while discharging shows the toast once and latches
                    // isBatteryLow. Level 5 afterwards shows nothing, and any charging broadcast
                    // clears the latch.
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

                    // Headset plug events are ignored during a call and while the
                    // channel index is 2. State 0 is unplugged, 1 is plugged, and -1 (missing
                    // extra) does nothing.
                    if(!inCall && FeatureFlags.getChannelIndex() != 2) {

                        if (state == 0) {
                            muteSpeakerForHeadset();
                        } else if (state == 1) {
                            // Plugging in with no saved wired volume (-1) first saves the current
                            // one. The restore then waits 2 seconds and only raises a volume that
                            // is still zero.
                            final int lastPrefHeadsetVolume = lastChannel;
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
        // Starts with the non-Bluetooth audio delay; the Bluetooth receiver below switches to the
        // Bluetooth delay when A2DP connects or starts playing.
        TunerCommands.setAudioMode(null, getAudioDelay(false));

        /**
         * Bluetooth
         */
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                // A connection applies the Bluetooth audio delay. A disconnect before any
                // connection was seen only resets the delay, while a disconnect after one mutes
                // the output and leaves bluetoothConnected set.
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
                            if (bluetoothConnected == false) {
                                AppLog.verbose("not Bluetooth disconnect after connection established.");
                                AppLogger.logError("StationTV", "STATE_DISCONNECTED to sendSetAudioDelay");
                                TunerCommands.setAudioMode(null, getAudioDelay(false));
                            } else {
                                muteSpeakerForHeadset();
                            }
                    }
                }

                // Both playing states mark Bluetooth as seen. The playing state also applies the
                // Bluetooth delay and schedules a restore of the saved Bluetooth volume, saving
                // the current one first when none is stored.
                if (strAction.equals("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED")) {
                    int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                    AppLogger.logError("StationTV", "BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED : " + state);
                    switch (state) {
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

                // Turning the adapter off after a connection mutes the output, resets the delay
                // and clears the flag; with no connection seen, it only logs.
                if (strAction.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                    AppLogger.logError("StationTV", "BluetoothAdapter.ACTION_STATE_CHANGED : " + state);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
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

        // While no call is active, the slide callback exits the app; the screen-off branch above
        // notifies it when the slide panel is hidden.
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

        // A failure to register is only logged, and the activity then runs without Bluetooth audio
        // handling; onDestroy still unregisters the receiver because the field is not null.
        try {
            IntentFilter filterBluetooth = new IntentFilter();
            filterBluetooth.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            filterBluetooth.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
            filterBluetooth.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

            String permission = Manifest.permission.BLUETOOTH;
            // From API 26 on, the receiver only accepts these broadcasts from senders that hold
            // the BLUETOOTH permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(bluetoothReceiver, filterBluetooth, permission, null);
            } else {
                registerReceiver(bluetoothReceiver, filterBluetooth);
            }

        } catch (Exception e) {
            AppLogger.logInfo("StationTV", "bluetooth registerReceiver error");
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing stops playback and sets inCall; off-hook falls to default and changes nothing,
        // so only idle clears the flag.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state,
                                           String callingNumber) {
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

        FeatureFlags.getChannelIndex();
        // When started behind the keyguard, the session suspends at once through
        // restartApplication, which releases the services and the Wi-Fi lock.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        final boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        AppLogger.logError("StationTV", "inKeyguardRestrictedInputMode : " + locked);

        if(locked){
            restartApplication();
        }


        Intent receivedIntent = this.getIntent();
        String contentId = null;
        // Channel index 3 starts straight into playing the content whose id arrives as objectId,
        // from the alternate source in mode 52, and switches the split bar to mode 2. Every other
        // index clears the alternate-source flag.
        if (FeatureFlags.getChannelIndex() == 3) {
            contentId = receivedIntent.getStringExtra("objectId");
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
        // No content is ready yet; later results or list picks set it ready before refreshPlayback
        // may play.
        CurrentContent.setReady(false);
        ATHelpActivity.setInactive();


        // Re-centres the message between the video bottom and the area bottom whenever its own
        // height changes, using the values that updateVideoLayout last cached. For example,
        // videoBottom 712, areaBottom 1000 and height 88 give y = 712 + (1000 - 712 - 88) / 2 =
        // 812.
        final View fullScreenMessage = findViewById(R.id.full_screen_message);
        if (null != fullScreenMessage) {
            fullScreenMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    AppLogger.logError("StationTV","onLayoutChange height = " + view.getHeight());

                    int y =(areaBottom - videoBottom - view.getHeight()) / 2;
                    y = videoBottom + y;

                    AppLogger.logError("StationTV","fullscreen message y = " + y + ", video bottom = " + videoBottom + ", areaBottom = " + areaBottom);

                    // The message only shows with zoom off, a channel index other than 0 and a
                    // position not above the video's bottom edge.
                    if(!autoHideEnabled && FeatureFlags.getChannelIndex() != 0 && y >= videoBottom) {
                        view.setVisibility(View.VISIBLE);
                        view.setY(y);
                    }else{
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        // The asset page gets the channel index as the ohd query value and the tuner mode as sb, 1
        // or 0.
        String initUIUrl = "file:///android_asset/xit_foa_at/spa/index.html?ohd=";

        AppLogger.logError("StationTV", "initUIUrl : " + initUIUrl);

        // Only indexes 1 and 2 are passed through; any other index, including 3, is sent as 0.
        int channelIndex = FeatureFlags.getChannelIndex();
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
        if (FeatureFlags.isTunerMode()) {
            initUIUrl += "&sb=1";
        }else{
            initUIUrl += "&sb=0";
        }



        // Either web view may be in the layout that getLayoutId chose. Each gets a transparent
        // background, JavaScript and wide-viewport settings, and the same start URL.
        if (findViewById(R.id.xwalk_webview) != null) {
            /**
             * for XWalker
             */
            XWalkView webView = (XWalkView) findViewById(R.id.xwalk_webview);
            if (webView != null) {
                // The XWalk view draws through an inner TextureView, which is found by walking the
                // view tree; setOpaque(false) lets views behind it show through its transparent
                // parts.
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
                // Hardware layers are used only above API 26 (strictly greater than O); API 26 and
                // lower get a software layer.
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

        // Saves the volume of any headset already connected, so the first unplug or playing event
        // has a value to restore.
        storeHeadsetVolume();

        contentObserver = new ContentChangeObserver(new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
    }

    /**
     * True when A2DP or SCO routing is on; any exception, such as a missing audio service, reads
     * as false.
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

    /**
     * Saves the current music volume for each headset type that is on, for both if both are on;
     * with neither on, nothing is saved. Any exception is logged and ignored.
     */
    private void storeHeadsetVolume() {

        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            int nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            AppLogger.logError("StationTV", "storeHeadsetVolume currentVolume : " + nowVolume);

            AppLogger.logError("StationTV", "storeHeadsetVolume isBluetoothHeadset() : " + isBluetoothHeadsetOn());
            AppLogger.logError("StationTV", "storeHeadsetVolume isWiredHeadset() : " + isWiredHeadsetOn());


            // A zero read within a second of a forced mute is taken to come from that mute, so the
            // saved headset volume keeps its older value; for example, a mute at t and a read of 0
            // at t + 400 ms is skipped.
            if(nowVolume == 0 && (lastMuteTime + 1000) > System.currentTimeMillis()) {
                return;
            }

            if(isBluetoothHeadsetOn()) {
                bluetoothHeadsetVolume = nowVolume;
            }
            if(isWiredHeadsetOn()) {
                lastChannel = nowVolume;
            }


        } catch (Exception e) {
            AppLogger.logError("StationTV", "storeHeadsetVolume error");
        }


    }

    private void cancelRestoreVolumeTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = null;
    }

    /**
     * Cancels the mute timer first so it cannot push the volume back to zero, then after 2 seconds
     * on a timer thread checks the headset of the given kind. A volume above zero is saved and
     * kept, while a zero volume is raised to the saved one.
     */
    private void startRestoreHeadsetVolume(final boolean bluetooth) {

        cancelSpeakerMuteTimer();
        cancelRestoreVolumeTimer();

        if(audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        AppLogger.logError("StationTV", "startRestoreHeadsetVolume start : " + bluetooth);

        // A daemon Timer, so a pending restore does not keep the process alive.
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

                        // The bluetooth flag picks which saved value to use; 0 or -1 means nothing
                        // usable was saved, and the volume is left at zero.
                        int headsetVolume = (bluetooth) ? bluetoothHeadsetVolume : lastChannel;

                        if (headsetVolume <= 0) {
                            AppLogger.logError("StationTV", "startRestoreHeadsetVolume headsetVolume == 0 : " + nowVolume);
                            return;
                        }

                        AppLogger.logError("StationTV", "startRestoreHeadsetVolume setStreamVolume : " + nowVolume);
                        // Flags 0 set the volume without showing the system volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, headsetVolume, 0);
                    }
                } catch (Exception e) {
                    AppLogger.logError("StationTV", "startRestoreHeadsetVolume error");
                }
            }
        }, 2000);
    }

    /**
     * Mutes through the volume controller view and shows the toast only when output was not
     * already muted, then keeps the volume at zero for 2 seconds. Without the controller view,
     * nothing at all happens.
     */
    private void muteSpeakerForHeadset() {

        ATVolumeControllerView speaker = (ATVolumeControllerView) this.screenLayout.findViewById(R.id.screen_volume_controller);
        if (null != speaker) {
            speaker.refresh();
            boolean isOn = speaker.isMuted();

            // Stamped before muting, so the settings observer that fires for this change sees a
            // fresh mute time and does not save the zero.
            lastMuteTime = System.currentTimeMillis();
            AppLogger.logError("StationTV", "speakerMute : " + lastMuteTime);

            speaker.mute();
            isHeadsetMuted = false;
            if (!isOn) {
                isHeadsetMuted = true;
                showShortResText(this, R.string.toast_label_mute_off_headset_off);
            }

            startSpeakerMuteTimer();
        }
    }

    /**
     * The CountDownTimer of startSpeakerMuteTimer; it is null when no mute is being enforced.
     */
    private CountDownTimer scanTimer = null;

    private ProgramSearchController searchController = null;

    /**
     * Only cancelled in onPause.
     */
    private Timer autoHideTimer3 = null;

    protected boolean awaitingStart = false;
    protected long startTimeMillis = 0;
    protected long stopTimeMillis = 0;

    // For two seconds, forces the media volume back to zero whenever it rises above it
    private void startSpeakerMuteTimer() {

        cancelSpeakerMuteTimer();
        cancelRestoreVolumeTimer();

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        // Ticks every 100 ms for 2000 ms, so roughly twenty checks, each forcing a volume above
        // zero back to zero.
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
                            // Restamped on each forced mute, so the settings observer ignores the
                            // zero that this step writes.
                            lastMuteTime = System.currentTimeMillis();
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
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
        // Searches depth first and returns the first TextureView whose parent's class string
        // contains XWalk; a TextureView under another parent is skipped, and null comes back when
        // none matches.
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextureView) {
                android.view.ViewParent parent = child.getParent();
                Class<?> cls = parent.getClass();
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
            view.hideCard();
        }
    }

    /**
     * Rebuilds the flick cards as three pages, one for each of channel lists 0, 1 and 2, then
     * focuses the current channel and reloads the program data.
     */
    private void refreshChannelFlickCards() {
        ATChannelFlickCardView view = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
        if (view != null) {
            view.clearCards();
            view.addChannelPage(ChannelBroadcastListManager.getInstance().getChannelList(0), 0);
            view.addChannelPage(ChannelBroadcastListManager.getInstance().getChannelList(1), 1);
            view.addChannelPage(ChannelBroadcastListManager.getInstance().getChannelList(2), 2);
            view.focusChannel(ChannelBroadcastListManager.getInstance().getCurrentChannel());
            view.reloadPrograms();
        }
    }

    private void redrawChannelFlickCards() {
        ATChannelFlickCardView view = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
        if (view != null) {
            view.reloadPrograms();
        }
    }

    /**
     * Puts the main video surface at child index 0 of the root frame and the two overlay views at
     * indexes 1 and 2, so the overlays sit above the video. It then wires the banner, the
     * controller, the search views and the storage bar, and ends by laying out the controllers and
     * refreshing the flick cards.
     */
    @Override
    public void initViews() {
        super.initViews();
        // Each video view is created once. A second call to initViews keeps the existing
        // views.
        if (surfaceView == null) {
            surfaceView = new DirectVideoView(this);
            addOverlayView();
        }
        if (previewView1 == null) {
            previewView1 = new DirectVideoView(this);
            addHeaderView();
            // Only the two overlay views are marked as media overlays; the main surface keeps the
            // default order below them.
            previewView1.setZOrderMediaOverlay(true);
        }
        if (previewView2 == null) {
            previewView2 = new DirectVideoView(this);
            addFooterView();
            previewView2.setZOrderMediaOverlay(true);
        }
        ATChannelInsertView insertView = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (insertView != null) {
            insertView.rebuildViews();
        }
        ATScreenFlickCardControllerView controllerView = (ATScreenFlickCardControllerView) findViewById(R.id.screen_controller);
        if (controllerView != null) {
            ATChannelFlickCardView flickCardView = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
            if (flickCardView != null) {
                flickCardView.inflateCardView();
            }
            controllerView.setFlickcardView(flickCardView);
            controllerView.initControls();
        }
        layoutControllerViews();
        refreshChannelFlickCards();
        programSearchView = (ProgramSearchView) findViewById(R.id.program_search_view);
        if (programSearchView != null) {
            programSearchView.initViews();
        }
        // A new controller replaces any earlier one on each call.
        searchController = new ProgramSearchController();
        searchController.setHandler(this);
        // 番組表・検索結果のハードディスク表示
        channelSwitcher = new HardDiskInfoController();
        channelSwitcher.attachView(this);
        programSearchResultView = (ProgramSearchResultView) findViewById(R.id.program_search_result_view);
        if (programSearchResultView != null && channelSwitcher != null) {
            programSearchResultView.setup(searchResultActionBar, channelSwitcher);
        }
        // The same screen_controller view is also used as the key controller, which takes the
        // record listener and the zoom toggle.
        ATScreenPlayControllerKeyView keyView = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
        if (keyView != null) {
            keyView.setOnRecordClickListener(recordClickListener);
            keyView.setOnVolumeChanged(flickCardListener);
        }
    }

    /**
     * setRemoveView gets true in landscape and false in portrait, so the split bar's removable
     * view only stays in portrait.
     */
    @Override
    public void refreshLayout() {
        super.refreshLayout();
        layoutControllerViews();
        ATSplitBar sb = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
        if (sb != null) {
            if (!ScreenUtils.isLandscape(this)) {
                sb.setRemoveView(false);
            } else {
                sb.setRemoveView(true);
            }
        }
    }

    /**
     * In landscape the controllers cover the whole screen. In portrait they cover a 16:9 band of
     * the screen width, moved down by portraitOffsetY; a width of 1080 gives a band 1080 * 9 / 16
     * = 607 pixels high.
     */
    protected void layoutControllerViews() {
        int width;
        int height;
        int offsetY;
        if (ScreenUtils.isLandscape(this)) {
            width = ScreenUtils.getScreenWidth(this);
            height = ScreenUtils.getScreenHeight(this);
            offsetY = 0;
        } else {
            width = ScreenUtils.getScreenWidth(this);
            height = width * 9 / 16;
            offsetY = portraitOffsetY;
        }
        ATChannelInsertView insertView = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (insertView != null) {
            insertView.setY(offsetY);
            insertView.updateLayout(width, height);
        }
        ATScreenFlickCardControllerView controllerView = (ATScreenFlickCardControllerView) findViewById(R.id.screen_controller);
        if (controllerView != null) {
            controllerView.setY(offsetY);
            controllerView.layoutCards(width, height);
            controllerView.setCardSize(width, height);
        }
        FrameLayout layout = (FrameLayout) findViewById(R.id.screen_controller_background_framelayout);
        if (layout != null) {
            layout.setY(offsetY);
        }
    }

    /**
     * Shows the banner for the current channel with the given index; when it is shown, landscape
     * goes full screen without the action bar. Source 11, used by selectChannel3, asks for the
     * logo of the selected recording's channel; other sources ask for the current channel's logo.
     * The 2012 reply puts the logo into the banner.
     */
    private void openChannelInsert(int index, int source) {
        ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (view != null) {
            ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
            updateActionBarTitle(null, false, true);
            if (view.showChannel(current, index)) {
                if (ScreenUtils.isLandscape(this)) {
                    View actionBar = screenLayout.findViewById(R.id.action_bar_view);
                    setLandscapeFullscreen(screenLayout);
                    actionBar.setVisibility(View.GONE);
                } else {
                    setPortraitScreen(screenLayout);
                }
            }
            if (source == 11) {
                clearProtectionFrames();
                RecordedContent program = ContentDao.findContentById(this, CurrentContent.getDisplayUri());
                if (program != null) {
                    String channelId = program.getChannelTableId();
                    if (channelId != null) {
                        ChannelData channel = new ChannelData();
                        int tuneType;
                        int serviceId;
                        // When the channel id can no longer be loaded, the broadcast type is taken
                        // from the id itself and the service id from the recording.
                        if (channel.loadByChannelId(this, channelId)) {
                            tuneType = channel.getBroadcastType();
                            serviceId = channel.getServiceId();
                        } else {
                            tuneType = ChannelData.getBroadcastTypeCode(channelId);
                            serviceId = program.getServiceId();
                        }
                        TunerCommands.requestLogo(null, tuneType, serviceId);
                    }
                }
            } else if (current != null) {
                TunerCommands.requestLogo(null, current.getBroadcastType(), current.getServiceId());
            }
        }
    }

    /**
     * Hiding fades the banner and puts the channel title back in the action bar. In recording mode
     * the protection and end frames are re-evaluated whether the banner is shown or hidden.
     */
    private void setChannelInsertVisible(boolean visible) {
        ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        if (view != null) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.fadeOut();
                updateActionBarTitle(ChannelBroadcastListManager.getInstance().getCurrentChannel(), true, true);
            }
        }
        if (PlaybackMode.isRecordingMode()) {
            updateProtectionFrames();
        }
    }

    private boolean isChannelInsertVisible() {
        ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * A suspended or resume-suppressed instance only calls super and skips all of this. Otherwise
     * it re-reads settings, sends the 1024, 1021, 1030 and 1025 requests whose replies
     * handleMessage turns into the Bluetooth, HDMI, USB audio and certificate dialogs, begins the
     * leave tracker, and reapplies any settings changed on the settings screens.
     */
    @Override
    protected void onResume() {
        isStreamingStarted = false;
        activityResultPending = false;
        if (isSuspended || isResumeSuppressed) {
            super.onResume();
            return;
        }
        isSeeking = false;

        loadSettings();

        // Returning during recording playback in mode 50 restarts the 500 ms polling and hides the
        // protection frames.
        if (PlaybackMode.isRecordingMode() && PlaybackMode.isMode50()) {
            isPreviewing = false;
            startStatusPolling();
            clearProtectionFrames();
        }

        setChannelInsertVisible(true);

        super.onResume();
        exitPending = false;
        isActive = true;
        isSettingsOpened = false;

        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1024, 0, 0,
                (Object) null, (String) null, (Parcelable) null);
        if (deviceStatusTracker != null) {
            deviceStatusTracker.begin();
        }

        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1021, 0, 0, (Object) null, (String) null, (Parcelable) null);
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1030, 0, 0, (Object) null, (String) null, (Parcelable) null);
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1025, 0, 0, (Object) null, (String) null, (Parcelable) null);

        AudioSuppresser.getInstance().startSuppress(this);

        // Each settings flag is consumed here and cleared, so the next resume does not act on the
        // same change again.
        if (isBound && (GenreSettings.hasChanged()
                || SettingsPreferences.sSettingFlag || EpgScanPrefsFragment.isChangedFlag())) {
            GenreSettings.resetChanged();
            SettingsPreferences.sSettingFlag = false;
            EpgScanPrefsFragment.ClearChangedFlag();

            noOpUpdate(false);
        }

        // A changed watch-quality setting re-lays the video out for channel indexes other than 0,
        // where the quality picks the video size.
        if (FeatureFlags.getChannelIndex() != 0 && WatchPrefsFragment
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
                // A rating that is no longer locked, while a blocked title is still recorded and
                // none was unlocked, means the new setting lifted the lock; playback restarts in
                // mode 52 from the current position.
                if (rate != 0 && !isChannelLocked(rate) && lastChannelId == null && lockedProgramId != null) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                    PlaybackMode.setMode(52);
                    refreshPlayback();
                }
                // A rating that the new setting now locks also restarts playback, and
                // refreshPlayback's own check then raises the PIN prompt.
                if (requestPinCheck(rate, id, false)) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                    PlaybackMode.setMode(52);
                    refreshPlayback();
                }
            } else {

                // Live viewing checks the current program's rating, or the next program's when
                // there is no current one; 0 is never locked.
                int rating = 0;
                if (currentProgramInfo != null) {
                    rating = currentProgramInfo.GetRating();
                } else if (nextProgramInfo != null) {
                    rating = nextProgramInfo.GetRating();
                }

                if (rating != 0 && !isChannelLocked(rating) && lastChannelId == null && lockedProgramId != null) {
                    initializePreview();
                }
                TunerCommands.requestCurrentProgramInfo(messenger);

            }
        }

        // Re-apply the subtitle settings
        if (SubtitleTextSuperPrefsFragment.isChangedFlag()) {
            SubtitleTextSuperPrefsFragment.ClearChangedFlag();
            if (FeatureFlags.getChannelIndex() == 0) {
                updatePreviewViews();
            } else {
                updateVideoLayout(true);
            }
            // The overlay positions are sent again because updatePreviewViews or updateVideoLayout
            // may have moved the overlay views.
            PlaybackController.setSubtitleOutputPosition(messenger, this, previewView1);
            PlaybackController.setTextSuperOutputPosition(messenger, this, previewView2);
        }

        // While bound to the service, the guide view is layered as a media overlay and both
        // caption settings are sent as 0.
        if (isBound) {
            programListView.setZOrderMediaOverlay(true);
            TunerCommands.setCaptionMode(null, 0);
            TunerCommands.setCaptionEnabled(null, 0);
        }
        String useDirect = null;

        // Only mode 9 checks for a connected audio route. A non-null route loads the SD card
        // recordings as well as the internal ones and enables the copy list.
        if (FeatureFlags.isMode9()) {
            useDirect = AudioRouteUtil.getConnectedDevice();
        } else {
            useDirect = null;
        }

        if (useDirect == null)
            applyAudioOutput(false);
        else
            applyAudioOutput(true);

        // Coming back from help creates and drops a WebView, then marks help inactive.
        if (ATHelpActivity.isActive()) {
            ATHelpActivity.setInactive();
            new WebView(this);
        }

        // Called for its side effects: it refreshes the channel dialog, the current channel's
        // schedule and the flick cards.
        this.getChannelList();
    }

    /**
     * Stops the 500 ms polling when supported, otherwise closes the preview, and clears any shown
     * error. When onUserLeaveHint armed the tracker, the whole app exits here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;

        if (FeatureFlags.isSupported()) {
            stopStatusPolling();
        } else {
            finalizePreview();
        }
        if (errorNotifier != null) {
            errorNotifier.clear();
        }
        hideErrorMessage();

        if (deviceStatusTracker != null && deviceStatusTracker.isApplied()) {
            exitApplication();
        }

        if (autoHideTimer3 != null) {
            autoHideTimer3.cancel();
            autoHideTimer3 = null;
        }
    }


    /**
     * When this activity is not finishing and the application's counter shows no started
     * activities, the app exits rather than staying in the background.
     */
    @Override
    protected void onStop() {
        AppLogger.logError("ATScreenActivity", "onStop");
        super.onStop();
        if (isFinishing() == false) {
            App app = (App) this.getApplication();
            if (app != null) {
                ActivityCounter tracker = app.getActivityTracker();
                if (tracker != null) {
                    if (tracker.getStartedCount() == 0) {
                        AppLogger.logError("ATScreenActivity", "appWantFinish");
                        exitApplication();
                    }
                }
            }
        }
    }

    /**
     * Cancels the timers, unregisters the receivers, the phone listener and the observer, releases
     * the Wi-Fi lock and clears the keep-screen-on flag; the Timer fields and status polling are
     * stopped after super.onDestroy.
     */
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

            // Once Bluetooth events are no longer received, the non-Bluetooth audio delay is sent.
            TunerCommands.setAudioMode(null, getAudioDelay(false));
        }

        if (telephonyManager != null) {
            if (phoneStateListener != null) {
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

        if (this.autoMessageTimer != null) {
            this.autoMessageTimer.cancel();
            this.autoMessageTimer = null;
        }

        stopStatusPolling();

        // An EXIT launch returns from onCreate before the observer is created.
        if (contentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        }

        cancelSpeakerMuteTimer();
        cancelRestoreVolumeTimer();
        AudioSuppresser.getInstance().stopSuppress();

    }

    /**
     * Request 2 handles the directory picker. Other results dispatch on resultCode: -1 exits, -2
     * opens setup, -3 opens the device connection screen, -5 and -8 play a picked recording or
     * clear the content, -6 opens a web page, -7 tunes a channel picked in the guide, and any
     * other code (with -4 first going back one step) checks the current channel after settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityResultPending = false;
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                StorageAccess.persistPickedDirectory(this, data);
            }
            // Without persisted directory access, the copy tabs are rebuilt so they match what is
            // reachable; the slide panel is hidden either way.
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
                // The same content id keeps the current position as the resume offset, while a
                // different id starts unplayed from its own start.
                boolean needSeek = (oldId == null
                        || oldId.compareTo(objectId) != 0);
                CurrentContent.setReady(true);
                CurrentContent.loadCurrent(ATScreenActivity.this, objectId, false);
                if (!needSeek) {
                    CurrentContent.setResumeOffset(PlaybackController.getPosition());
                } else {
                    PlaybackController.setPlayed(false);
                }

                // Coming from live viewing also closes the preview, because refreshOverlay gets
                // true when not already in recording mode.
                refreshOverlay(!PlaybackMode.isRecordingMode());
                PlaybackMode.setMode(52);
                channelFlickShown = true;
            } else {
                if (FeatureFlags.isSupported() && PlaybackMode.isRecordingMode()) {
                    refreshOverlay(true);
                    updateActionBarTitle(null, false, true);
                }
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

                    ChannelData prev = ChannelBroadcastListManager.getInstance().getCurrentChannel();
                    // Tunes only when the picked channel differs from the current one.
                    if (prev == null || !cid.equals(prev.getChannelId())) {
                        TunerCommands.tuneChannelById(messenger, cid, true);
                    }

                    // Keep handling back presses until nothing is left to close
                    do {
                        // Returns as soon as the service is unbound; the log line after the loop
                        // only runs once every panel has been closed.
                        if (!isBound) {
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
            } else if (FeatureFlags.getChannelIndex() == 3) {
                AppLogger.logError("StationTV", "startPlay pass");
            } else {
                if (FeatureFlags.isSupported() && PlaybackMode.isRecordingMode()) {
                    refreshOverlay(true);
                    updateActionBarTitle(null, false, true);
                }
                CurrentContent.setReady(false);
                CurrentContent.clear(null);

                PlaybackMode.setMode(3);
                channelFlickShown = false;
            }
        } else {
            if (resultCode == -4) {
                handleBackPress();
            }
            // After settings (request 0) changed channels, checks that the current channel still
            // exists. If not, it switches to the first channel; with no channel at all, it loads
            // an empty channel, hides the banner and the progress, and shows the not-found dialog.
            if (requestCode == 0 && SettingsPreferences.sSettingFlag) {

                ChannelData currentChannel = ChannelBroadcastListManager.getInstance().getCurrentChannel();
                if (currentChannel != null) {
                    ChannelData ch = ChannelBroadcastListManager.getInstance().findChannelById(currentChannel.getChannelId());
                    // A channel that createChannel can no longer build counts as gone.
                    if (ch != null && !ch.getChannelId().isEmpty()
                            && ChannelBroadcastListManager.getInstance().createChannel(this, ch.getChannelId()) == null) {
                        ch = null;
                    }
                    if (ch == null || ch != null && ch.getChannelId().isEmpty()) {
                        ChannelData first = ChannelBroadcastListManager.getInstance().getFirstChannel();
                        if (first != null) {
                            // Switch to a channel that can be received
                            ChannelBroadcastListManager.getInstance().setCurrentChannel(first);
                        } else if (ch == null || !ch.getChannelId().isEmpty()) {

                            ChannelData defaultChannel = new ChannelData();
                            defaultChannel.loadByChannelId(this, "");
                            ChannelBroadcastListManager.getInstance().setCurrentChannel(defaultChannel);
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

    /**
     * Arms the tracker, so the onPause that follows exits the app.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (deviceStatusTracker != null) {
            deviceStatusTracker.apply();
        }
    }

    /**
     * Any activity started from here cancels the tracker, so opening the app's own screens never
     * counts as leaving.
     */
    @Override
    public void startActivity(final Intent intent) {
        if (deviceStatusTracker != null) {
            deviceStatusTracker.cancel();
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // 別アクティビティに遷移する時には保留状態をリセットする
        if (deviceStatusTracker != null) {
            deviceStatusTracker.cancel();
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * ASUSのTransformer Pad TF300Tであるかを判定する。
     * 
     * @return このデバイスが当該端末である場合はtrueを返し、それ以外の場合にはfalseを返す。
     */
    private boolean isAsusTf300t() {
        final String deviceManufacturer = Build.BRAND;
        final String modelName = Build.MODEL;

        if (deviceManufacturer.equals("asus") && modelName.equals("ASUS Pad TF300T")) {
            // ASUSのTransformer Pad TF300Tの場合
            AppLogger.logError("StationTV", "IsASUS_TF300T true");
            return true;
        }
        return false;
    }

    /**
     * Height part of the placement cache described at lastVideoY.
     */
    int lastVideoHeight = 0;

    protected boolean isSeekPending = false;

    protected long lastSeekTime = 0L;

    protected long pendingSeekPosition = -1L;

    /**
     * 映像を中央に配置します
     *
     * @param force
     *            強制的に再配置を行う場合にtrue
     */
    private void updateVideoLayout(boolean force) {
        FrameLayout layout = (FrameLayout) screenLayout.findViewById(R.id.screen_root_framelayout);

        ATAutoMessageView avmesView = (ATAutoMessageView) layout.findViewById(R.id.automessage_view);

        AppLogger.logError("StationTV", surfaceView.getWidth() + " x " + surfaceView.getHeight());

        // Starts from the whole screen. With zoom off, the target shrinks to a quality-based size,
        // and the aspect ratio then derives one side from the other.
        int viewWidth = ScreenUtils.getScreenWidth(this);
        int viewHeight = ScreenUtils.getScreenHeight(this);

        AppLogger.logError("StationTV", "videoView " + viewWidth + " x " + viewHeight);

        int width = viewWidth;
        int height = viewHeight;

        // With zoom off, alternate-source recordings size by display rating (1 gives 720 x 480, 2
        // or 3 give 320 x 240, anything else 1280 x 720); other indexes above 0 use the remote
        // quality setting. A size that reaches either screen side falls back to the full screen,
        // so 1280 x 720 on a 1280 x 800 screen uses the full 1280 x 800.
        if (!autoHideEnabled) {
            if (PlaybackMode.isRecordingMode() && CurrentContent.isAlternateSource() == true) {
                // 代替ソースの場合

                switch (CurrentContent.getDisplayRating()) {
                    case 1:
                        width = 720;
                        height = 480;
                        break;
                    case 2:
                    case 3:
                        width = 320;
                        height = 240;
                        break;
                    default:
                        width = 1280;
                        height = 720;
                        break;
                }

                if (width >= viewWidth || height >= viewHeight) {
                    width = viewWidth;
                    height = viewHeight;
                }

            } else if (FeatureFlags.getChannelIndex() != 0) {

                String qualityValue = AppPreferences.getString(this,
                        "preference_key_watch_remote_quality", null);
                int selectedIndex = 0;
                if (qualityValue != null) {
                    // A stored value that is not an integer throws NumberFormatException here.
                    selectedIndex = Integer.parseInt(qualityValue);
                }

                switch (selectedIndex) {
                    case 0:
                    default:
                        width = 1280;
                        height = 720;
                        break;
                    case 1:
                        width = 720;
                        height = 480;
                        break;
                    case 2:
                    case 3:
                        width = 320;
                        height = 240;
                        break;
                }

                if (width >= viewWidth || height >= viewHeight) {
                    width = viewWidth;
                    height = viewHeight;
                }

            }

        }

        // 映像表示領域の高さ
        int areaHeight;
        // Compares width and height in 16:9 units with integer division: a wider screen fits the
        // height, and any other fits the width. On a 1280 x 800 landscape screen, 80 is not
        // greater than 88, so with zoom on the height becomes 1280 * 9 / 16 = 720; on 2400 x 1080,
        // 150 > 120, so the width becomes 1080 * 16 / 9 = 1920.
        if (aspectRatio == AspectRatio.ASPECT_RATIO_16_9) {
            if ((viewWidth / 16) > (viewHeight / 9)) {
                width = height * 16 / 9;
                int areaWidth = viewHeight * 16 / 9;
                areaHeight = viewHeight;
            } else {
                height = width * 9 / 16;
                areaHeight = viewWidth * 9 / 16;
            }
        } else if (aspectRatio == AspectRatio.ASPECT_RATIO_4_3) {
            if (ScreenUtils.isLandscape(this)) {
                if ((viewWidth / 4) > (height / 3))

                {
                    width = height * 4 / 3;
                    int areaWidth = viewHeight * 4 / 3;
                    areaHeight = viewHeight;
                } else {
                    height = width * 3 / 4;
                    areaHeight = viewWidth * 3 / 4;
                }
            } else {
                // Portrait 4:3 first fits a 16:9 band and then narrows to 4:3 of its height; a
                // width of 1080 gives height 607 and width 607 * 4 / 3 = 809.
                height = width * 9 / 16;
                width = height * 4 / 3;
                areaHeight = viewWidth * 9 / 16;
                int areaWidth = viewHeight * 4 / 3;

                if (isAsusTf300t()) {
                    // Transformer Padでは幅を640に固定する
                    width = 640;
                }
            }
        } else {
            areaHeight = viewHeight;
        }

        // 左右中央を求める
        int left = (viewWidth - width) / 2;

        // Landscape centres vertically on the screen. Portrait centres inside the 16:9 area and
        // adds portraitOffsetY, so a band of height 607 with an offset of 105 gives top = 0 + 105.
        int top;
        if (ScreenUtils.isLandscape(this)) {
            top = (viewHeight - height) / 2;
        } else {
            top = (areaHeight - height) / 2 + portraitOffsetY;
        }

        // サーフェースの配置位置（isFlagXの場合は映像位置からずらす）
        int surfaceX;
        int surfaceY;
        if (isFlagX) {
            if ((viewWidth / 16) > (viewHeight / 9)) {
                surfaceX = height * 16 / 9;
                surfaceY = height;
            } else {
                surfaceY = width * 9 / 16;
                surfaceX = viewWidth;
            }
        } else {
            surfaceX = left;
            surfaceY = top;
        }

        // Channel index 0 applies the size at once, puts the overlay views at the same point and
        // skips both the cache and the animation.
        if (FeatureFlags.getChannelIndex() == 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            params.width = width;
            params.height = height;
            params.layoutAnimationParameters = new LayoutAnimationController.AnimationParameters();
            surfaceView.setLayoutParams(params);
            if (avmesView != null) {
                avmesView.setLayoutParams(params);
            }

            surfaceView.setX(surfaceX);
            surfaceView.setY(surfaceY);
            if (avmesView != null) {
                avmesView.setX(left);
                avmesView.setY(top);
            }

            // プレビュー用のビューも同じ位置に配置します
            previewView1.setX(surfaceX);
            previewView1.setY(surfaceY);

            previewView2.setX(surfaceX);
            previewView2.setY(surfaceY);

        } else if (force || lastVideoX != left || lastVideoY != top || lastVideoWidth != width || lastVideoHeight != height) {
            // サーフェースのサイズと配置のキャッシュ
            lastVideoX = left;
            lastVideoY = top;
            lastVideoWidth = width;
            lastVideoHeight = height;

            // 一旦、見えない場所に動かし、その後、アニメーションで映像を出現させる
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // The translate animation moves by zero, so it only adds a 300 ms delay. The surface
            // shrinks to 1 x 1 now, and onAnimationEnd restores its size at the new place; the
            // overlay views stay hidden until then.
            params.width = 1;
            params.height = 1;
            surfaceView.setLayoutParams(params);

            surfaceView.setX(surfaceX);
            surfaceView.setY(surfaceY);
            if (avmesView != null) {
                avmesView.setX(left);
                avmesView.setY(top);
            }

            // プレビュー用のビューも同じ位置に配置します
            previewView1.setX(left);
            previewView1.setY(top);

            previewView1.setVisibility(View.INVISIBLE);

            previewView2.setX(left);
            previewView2.setY(top);

            previewView2.setVisibility(View.INVISIBLE);

            // invalidateの呼び出しにより、映像の再描画が行われる
            surfaceView.invalidate();

            previewView1.invalidate();

            previewView2.invalidate();

            // Animationのインスタンスを生成する
            // パラメータとしてfromXDelta，toXDelta，fromYDelta，toYDeltaを設定する
            TranslateAnimation translateAnim = new TranslateAnimation(0, 0, 0, 0);
            // AccelerateDecelerateInterpolator：「加速,減速」のなめらかな動き
            AccelerateDecelerateInterpolator interpolater = new AccelerateDecelerateInterpolator();
            translateAnim.setInterpolator(interpolater);

            // fillBefore,fillAfterともにtrueの場合は，実行中・実行後共にアニメーションも適用され
            // falseの場合は，実行中・実行後共にアニメーションは適用されない
            translateAnim.setFillBefore(true);
            translateAnim.setFillAfter(true);
            translateAnim.setFillEnabled(true);

            // アニメーションを設定
            translateAnim.setDuration(300);

            // The final size is copied to final locals because the listener runs after this method
            // returns.
            final int animWidth = width;
            final int animHeight = height;

            // アニメーション終了時に本来のサイズを設定する
            translateAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // アニメーションが終了した際に呼び出されます
                    ATAutoMessageView avmesView = (ATAutoMessageView) screenLayout
                            .findViewById(R.id.automessage_view);

                    // サーフェースのサイズを戻す
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

                    params.width = animWidth;

                    params.height = animHeight;

                    surfaceView.setLayoutParams(params);

                    // AutoMessageView用のViewも同じサイズにします
                    if (avmesView != null) {
                        avmesView.setLayoutParams(params);
                    }

                    FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) previewView1.getLayoutParams();

                    params2.width = animWidth;

                    params2.height = animHeight;

                    previewView1.setLayoutParams(params2);

                    FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) previewView2.getLayoutParams();

                    params3.width = animWidth;

                    params3.height = animHeight;

                    previewView2.setLayoutParams(params3);

                    previewView1.setVisibility(View.VISIBLE);

                    previewView2.setVisibility(View.VISIBLE);

                    // プレビュー用のビューを設定
                    PlaybackController.setSubtitleOutputPosition(messenger, getApplicationContext(), previewView1);

                    PlaybackController.setTextSuperOutputPosition(messenger, getApplicationContext(), previewView2);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            // 現在の状態のアニメーションのキャンセル
            surfaceView.clearAnimation();

            // アニメーションの開始
            surfaceView.startAnimation(translateAnim);
        }

        // The quality text sits 40 pixels below the video's top edge.
        TextView playbackQualityEffectiveText = (TextView) findViewById(R.id.playback_quality_text);
        if (playbackQualityEffectiveText != null) {
            playbackQualityEffectiveText.setY(top + 40);
        }

        // ボリュームコントローラーに映像サイズを通知します
        ATVolumeControllerView controlView = (ATVolumeControllerView) screenLayout
                .findViewById(R.id.screen_volume_controller);
        if (controlView != null) {
            controlView.setVerticalOffset(width, height);
        }

        // 上の座標のオフセット
        instanceCounter = top;

        // アクションバー分のオフセットを算出
        if (!ScreenUtils.isLandscape(this)) {
            View actionBarView = screenLayout.findViewById(R.id.action_bar_view);
            if (actionBarView != null) {
                instanceCounter = instanceCounter + actionBarView.getHeight();
            }
        }

        // エラーメッセージ
        ATErrorTextView errorText = (ATErrorTextView) findViewById(R.id.error_message_text);
        if (errorText != null) {
            // The error text is placed over the content width and the video area height, with a 40
            // dp margin.
            errorText.updatePosition(ScreenUtils.getContentWidth(this), areaHeight, ScreenUtils.dpToPx(this, 40));
        }

        int bottom = top + height;

        AppLogger.logError("StationTV", "videoView " + left + ", " + top + ", " + (left + width) + ", " + bottom);

        // 映像の下の領域の中央にメッセージが表示されるようにする
        TextView fullScreenMessage = (TextView) layout.findViewById(R.id.full_screen_message);
        if (fullScreenMessage != null) {
            if (ScreenUtils.isLandscape(this)) {
                fullScreenMessage.setTextSize(0, (viewWidth * 24) / 1280);
            } else {
                fullScreenMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }

            AppLogger.logError("StationTV", "viewHeight = " + fullScreenMessage.getHeight());
            videoBottom = bottom;
            areaBottom = !ScreenUtils.isLandscape(this) ? areaHeight : viewHeight;
            // Centres the message in the space below the video. On a 1280 x 800 landscape screen
            // at 720 x 480 quality, the height is 405, top = (800 - 405) / 2 = 197 and bottom =
            // 602; a message 50 high gives 602 + (800 - 602 - 50) / 2 = 676, which is not above
            // 602, so it shows at 676.
            int messageViewCenter = videoBottom + (areaBottom - videoBottom - fullScreenMessage.getHeight()) / 2;

            AppLogger.logError("StationTV", "fullscreen message y = " + messageViewCenter + ", video bottom = "
                    + videoBottom + ", areaBottom = " + areaBottom);
            if (autoHideEnabled == false && FeatureFlags.getChannelIndex() != 0
                    && messageViewCenter >= videoBottom) {
                fullScreenMessage.setVisibility(View.VISIBLE);
                fullScreenMessage.setY(messageViewCenter);
            } else {
                fullScreenMessage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A rotation changes every size, so the layout is forced even when the cache would match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 縦横の変化による画面再配置時の通知
        updateVideoLayout(true);
    }

    /**
     * The first focus gain lays the video out once the views have sizes; isRecording only records
     * that this was done.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!isRecording) {
            // 配置だけ行う
            updateVideoLayout(true);
            isRecording = true;
        }
    }

    // メニュー表示
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_screen_at, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // 横画面ではボリュームコントローラーの表示状態をリセットする
        if (isFlagX == false && ScreenUtils.isLandscape(this)) {
            ATVolumeControllerView controlView = (ATVolumeControllerView) this.screenLayout
                    .findViewById(R.id.screen_volume_controller);
            if (controlView != null) {
                controlView.hide();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * タイトル検索を行います
     */
    public void searchTitleOnWeb() {
        String webPageUrl = null;
        String webContent = null;

        // キーワード検索処理用テキストを作成

        if (PlaybackMode.isRecordingMode()) {
            webContent = CurrentContent.getUri() + CurrentContent.getImageUrl();
        } else {
            webContent = null;
            if (currentProgramInfo != null) {
                webContent = currentProgramInfo.GetDescription() + currentProgramInfo.GetLongDescription();
            }
        }

        if (webContent != null) {
            ArrayList<String> urlList = extractUrls(webContent);
            if (urlList != null && urlList.size() > 0) {
                webPageUrl = urlList.get(0);
            }
        }

        // With no URL found, it falls back to a web search on the title: the recording's
        // description, or the current channel's user data. A null or empty title shows a toast and
        // opens nothing.
        if (webPageUrl == null) {

            String title = null;
            if (PlaybackMode.isRecordingMode()) {
                title = CurrentContent.getDescription();
            } else {
                title = ChannelBroadcastListManager.getInstance().getCurrentChannel().getUserData();
            }

            if (title == null) {
                showShortResText(this, R.string.label_title_search_nontitle);
                return;
            }

            if (title.isEmpty()) {
                showShortResText(this, R.string.label_title_search_nontitle);
                return;
            }

            // The query is the fixed search address, then the localized prefix string, then the
            // title encoded by TextNormalizer.
            StringBuilder embeddedUrl = new StringBuilder();
            embeddedUrl.append("http://www.google.co.jp/search");

            embeddedUrl.append("?q=");
            embeddedUrl.append(getString(R.string.web_interlock_pre_keyword));

            StringBuilder sb = new StringBuilder();
            sb.append(title);

            embeddedUrl.append(TextNormalizer.encodeKeyword(sb.toString()));
            webPageUrl = embeddedUrl.toString();
        }

        // Nothing opens without a layout and its split bar.
        if (screenLayout != null) {
            ATSplitBar splitbar = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
            if (splitbar != null) {
                splitbar.openWebPage(webPageUrl);
            }
        }

    }

    /**
     * 録画一覧画面を開きます
     */
    public void openRecordingList() {
        // 横画面の場合はフルスクリーンを解除する
        if (ScreenUtils.isLandscape(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Marks the content as not ready, so nothing plays until the list returns a pick; the
        // result comes back to onActivityResult as request 0.
        clearProtectionFrames();

        CurrentContent.setReady(false);
        Intent intent = new Intent(ATScreenActivity.this, ATRecContentListActivity.class);

        if (PlaybackMode.isRecordingMode()) {
            // チャンネルのObjectIdを渡す
            intent.putExtra("ObjectId", CurrentContent.getChannelId());
        }
        startActivityForResult(intent, 0);
    }

    /**
     * After 10 seconds it posts to the main thread, where cancelRequest and requestTimeSync run
     * once unless timeoutTimer was cleared first. timeoutTimer and handler are inherited fields,
     * and the runnable nulls both when done.
     */
    private void scheduleHideControls() {
        // 状態値の初期設定
        timeoutTimer = new Timer(true);

        handler = new Handler();

        // タイマーの設定
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイムアウト
                if (handler == null)
                    return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // タイムアウトした時の処理を記載します
                        if (timeoutTimer != null) {
                            cancelRequest();
                            requestTimeSync();

                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        handler = null;
                    }
                });
            }
        }, 10000L); // 10000ミリ秒後に実行

    }


    /**
     * Reference time used with hideTaskDelay in getCurrentPosition.
     */
    protected long lastPosition = 0L;

    long lastPositionUpdateTime = 0L;

    /**
     * 再生状態を更新します
     * <p>
     * 録画再生中か放送視聴中かを判定し<br>
     * それぞれに応じた再生を開始します
     * </p>
     */
    private void refreshPlayback() {

        long requestNum = 0;

        if (PlaybackMode.isRecordingMode()) {

            // In recording mode nothing happens unless a recording was picked (set ready by the
            // recorded list's result or the split bar's list).
            if (!CurrentContent.isReady()) {
                return;
            }

            // 再生中のコンテンツの視聴年齢設定を取得する
            int parentRate = CurrentContent.getGenre();

            AppLogger.logError("StationTV", "parentalAge = " + parentRate);

            // A locked rating raises the PIN prompt instead of playing. The controller is reset to
            // an empty seek bar on card 1, and the split bar goes to mode 2 for the alternate
            // source or mode 1 otherwise.
            boolean isPinNeeded = requestPinCheck(parentRate, CurrentContent.getDescription(), true);
            if (isPinNeeded) {
                // 暗証番号の入力を求める
                ATScreenPlayControllerKeyView screenPlayControllerView = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
                if (screenPlayControllerView != null) {
                    // シークバーの状態を初期化
                    screenPlayControllerView.setSeekBarState(0, 0);

                    screenPlayControllerView.setCreationTime(0);

                    lastSeekTime = 0;

                    // コントローラー表示を初期画面に戻す
                    screenPlayControllerView.showCard(1);

                    // コントローラーの状態を更新
                    screenPlayControllerView.refreshViews();

                }

                // スライドバー
                ATSplitBar split = (ATSplitBar) this.screenLayout.findViewById(R.id.slidbar);
                if (split != null) {
                    if (CurrentContent.isAlternateSource()) {
                        split.onModeSelected(2);
                    } else {
                        split.onModeSelected(1);
                    }
                }
                return;
            }

            // The title and rank identify the content for playContent; a null title sends no play
            // request.
            String createdAt = CurrentContent.getTitle();
            int rank = CurrentContent.getRank();

            // Only mode 52, or isMuted, computes a start position; otherwise requestNum stays 0
            // and playback starts from the beginning.
            if (PlaybackMode.isMode52() || isMuted) {

                // 再生中の再生時間を取得
                long position = 0;
                if (CurrentContent.isPlayable() == true) {
                    lastSeekTime = CurrentContent.getDuration() * 1000L;

                    // 現在の再生時間
                    position = getCurrentPosition() / 1000;
                } else {
                    lastSeekTime = 0;

                    // 最後に再生した時点を意味する
                    position = CurrentContent.getPlaybackPosition();
                }

                // A stored start time only applies to content not yet played; once played, the
                // start is 0.
                long requestTime = CurrentContent.getStartTime();

                if (PlaybackController.isPlayed()) {
                    requestTime = 0;
                }

                // For example, a position of 50 s and a requestTime of 2,700,000: 50,000 >
                // 2,700,000 / 90 + 15,000 = 45,000, so requestNum becomes 2,700,000 and then
                // 30,000 below. A position of 40 s gives 40,000, which is not above 45,000, so
                // requestNum stays 0.
                if (position != 0) {
                    if (position * 1000 > (requestTime / 90 + 15000)) {
                        // 再生位置が開始位置から15秒以上離れている場合は開始位置を指定します
                        requestNum = requestTime;
                    }
                    // else部の場合は、0秒で設定します。（デフォルトの値）
                } else {
                    // position が0の場合はそのまま設定します
                    requestNum = requestTime;
                }
                requestNum /= 90;

                if (CurrentContent.isPlayable() == true) {
                    // コンテンツの状態を要求する
                    TunerCommands.requestContentStatus(messenger);
                }
            }

            isMuted = false;

            if (createdAt != null) {
                // 録画リストモードの場合、録画IDを渡す
                TunerCommands.playContent(messenger, 1, createdAt, rank, (int) requestNum, false);
            }

        } else {

            // 直近でのチャンネル情報をもとにチャンネル再生を開始します
            if (FeatureFlags.isMode6To12() == false && FeatureFlags.isTunerMode()
                    && ScheduleManager.isRecordingState()) {
                String channelId = ScheduleManager.getActiveLabel();

                ChannelBroadcastListManager mgr = ChannelBroadcastListManager.getInstance();
                String beforeChannelId = null;
                ChannelData chData = mgr.getCurrentChannel();
                if (chData != null)
                    beforeChannelId = chData.getChannelId();

                if (channelId != null) {
                    ATScreenPlayControllerKeyView screenPlayControllerView = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
                    if (screenPlayControllerView != null) {
                        screenPlayControllerView.updateProgramTimes(null);
                    }

                    selectChannelById(channelId, false);
                }

                if (beforeChannelId != null && channelId != null && beforeChannelId.compareTo(channelId) != 0) {
                    // 予約の実行によりチャンネルが変更された場合に通知をだします
                    showLongResText(this, R.string.label_rec_channel_change);
                }

            } else if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
                selectChannelById(ChannelBroadcastListManager.getInstance().getCurrentChannel()
                        .getChannelId(), false);
            }
        }
    }

    /**
     * チャンネルIDを直接指定します
     * 
     * @param channelId
     *            チャンネルID
     * @see ScreenActivity#selectChannelById(String, boolean)
     */
    @Override
    public void selectChannelById(String channelId, boolean isRepeatingProgramChange) {
        AppLogger.logError("StationTV", "ATScreenActivity#selectChannel channelId : " + channelId);

        super.selectChannelById(channelId, isRepeatingProgramChange);
    }

    /**
     * Finds the earliest end time in getChannelList and schedules message 0 on messageHandler for
     * that moment, replacing any earlier timer. An empty list leaves Integer.MAX_VALUE, a time far
     * in the future. getChannelList also refreshes the channel dialog, the schedule and the flick
     * cards.
     */
    private void scheduleNextProgramUpdate() {

        // まず番組リストから次の番組の終了時刻を先読みする
        int nextProgramTime = Integer.MAX_VALUE;
        List<ProgramInfo2> list = getChannelList();

        for (ProgramInfo2 program : list) {
            if (program.getEndTime() < nextProgramTime) {
                nextProgramTime = program.getEndTime();
            }
        }

        // そのUNIX時間からCalendarへの変換
        long nextUnixTime = nextProgramTime;
        Calendar calendar = Calendar.getInstance();
        // End times are in seconds, so they are scaled to milliseconds; a time already past makes
        // the timer fire at once.
        calendar.setTimeInMillis(nextUnixTime * 1000);
        // デバッグ用ロギング
        AppLogger.logError("StationTV", "次の番組更新時刻: " + String.format("%2d/%2d %2d:%2d", calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        // 前回のタイマーを一旦停止する
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        // 完了時のメッセージを送信するタイマーをセット
        final Timer programTimer = new Timer();
        updateTimer = programTimer;
        programTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイマー処理後に後処理
                programTimer.cancel();

                // メインスレッドにイベントを送信
                Message msg = messageHandler.obtainMessage();
                msg.what = 0;
                msg.sendToTarget();
            }
        }, calendar.getTime());
    }

	private boolean isStopping = false;

	private boolean isResumed = false;

	/**
	 * When true, the next 6001 reply skips refreshPlayback; both the 3014 and 6001 handlers clear
	 * it.
	 */
	private boolean skipPreviewRefresh = false;
	/**
	 * Read by 1036, 10010 and 6001 so that a pending PIN prompt is cleared or respected before
	 * switching; 3014 clears it.
	 */
	private boolean isParentalLockShown = false;

	/**
	 * While true, the 1000, 1003 and 1004 replies drive the device connect handshake, and the
	 * case-0 handler does not start playback.
	 */
	private boolean isDeviceConnecting = false;

	/**
	 * Read by the next 10 or 11 select reply: false skips the banner and playback once, and that
	 * reply sets it back to true.
	 */
	private boolean startPlaybackOnSelect = true;

	private CountDownTimer hideCountDownTimer = null;

	/**
	 * Cleared by each 6001 reply; while it is true, the 7010 and 7013 replies skip their
	 * recording-mode updates.
	 */
	private boolean suppressPlaybackUpdate = false;

	private PendingFlag hasPausedPlayback = new PendingFlag();

	/**
	 * True until the 2011 reply has been handled. While it is true, a new service connection asks
	 * for 2011 instead of starting the preview directly.
	 */
	private boolean needLastTunerInfo = true;

	/**
	 * Like the Bluetooth and USB audio flags below, it latches on the first nonzero reply, so
	 * every later reply of the same numbers shows the dialog again while the activity is active.
	 */
	private boolean isHdmiConnected = false;

	private boolean isBluetoothConnected = false;

	private boolean isUsbAudioConnected = false;

	/**
	 * Set by NOT_REGISTERED or REMOTE_VIEWING_PROHIBITED notifications. While it is set, select
	 * and streaming errors are not stored as device errors, so they neither query the connection
	 * nor exit. The next select reply clears it.
	 */
	private boolean isViewingRestricted = false;

	/**
	 * Reset by each select reply along with hasNoVideoComponent and isStreamStopped. Once
	 * streaming has started (7013) and the program has no video component (5000), the overlay is
	 * refreshed and the progress hidden, whichever of the two replies arrives second.
	 */
	private boolean isStreamStarted = false;

	private boolean hasNoVideoComponent = false;

	private boolean isStreamStopped = false;
	/**
	 * The last program info that was not null. Case 18 shows it in the detail dialog after the
	 * current info has been cleared, unless its rating is locked.
	 */
	ProgramInfo lastProgramInfo = null;

	/**
	 * The first successful select forces a layout; later ones rely on the placement cache.
	 */
	private boolean hasSelectedChannel = false;
	/**
	 * Blocks a second settings launch from the 1037 handler until onResume clears it.
	 */
	private boolean isSettingsOpened = false;
	private boolean isReservationReloadPending = false;

	/**
	 * The 10-second auto-message poll started by 7010; select replies cancel it.
	 */
	private Timer autoMessageTimer = null;

	protected boolean isRemotePlayback = false;
	/**
	 * Last known playback position in milliseconds; the relative seeks of 10010 operations 3 and 4
	 * add to it.
	 */
	protected long playPosition = 0L;
	/**
	 * Nonzero only for chasing playback; 10010 operation 5 then scales getCurrentPosition instead
	 * of the full duration.
	 */
	protected long creationTime = 0L;
	/**
	 * Content length in milliseconds from the latest 10009 reply; recordedLengthUpdatedAt stamps
	 * when it arrived.
	 */
	protected long recordedLength = -1L;
	protected long recordedLengthUpdatedAt = 0L;

	private boolean isDateChangedByUser = false;

	private int channelRetryCount = 0;

	private long channelRetryTime = 0L;

	long lastEventTime = 0L;

	/**
	 * Dispatches tuner-service replies and notifications on msg.what. arg1 usually carries a
	 * result where 0 means success, and every Parcelable payload needs its class loader set before
	 * it is read.
	 */
	@Override
	public void handleMessage(Message mes) {
		int what = mes.what;
		Exception e;
		switch (what) {
			// The service binding is ready. It drops the previous binding, registers for
			// notifications, then either re-sends output positions to a running playback or starts
			// the first preview through 2011 or directly.
			case 0:
				TunerServiceManager.getInstance().unbindLast();
				// Notifications are registered for unless a reconnect is in progress on an existing
				// connection. The reconnect flag is cleared either way.
				if (!isConnected || !isReconnecting) {
					stopRequested = false;
					isConnected = true;
					bindTunerService();
				}
				isReconnecting = false;
				if (!isDeviceConnecting) {
					// A running playback keeps going; the subtitle and text outputs are only sent
					// while the guide is closed, and an 11007 query follows except for channel
					// index 3.
					if (PlaybackController.isRunning()) {
						PlaybackController.setVideoOutputPosition(messenger, this, surfaceView);
						if (!programListActive) {
							PlaybackController.setSubtitleOutputPosition(messenger, this, previewView1);
							PlaybackController.setTextSuperOutputPosition(messenger, this, previewView2);
						}
						if (FeatureFlags.getChannelIndex() == 3) {
							AppLogger.logError("StationTV", "play copy content: isInitializePreview");
						} else {
							TunerServiceManager.getInstance()
									.sendMessageWithParcel(messenger, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
						}
					} else {
						// Channel index 3 never waits for 2011 and starts the preview at once.
						if (FeatureFlags.getChannelIndex() == 3) {
							needLastTunerInfo = false;
						}
						if (needLastTunerInfo) {
							sendPollRequest();
						} else {
							AppLogger.logError("StationTV", "play copy content: after bindservice");
							initializePreview();
						}
					}
				}
				// Channel index 2 stops here and does not update the recording icon.
				if (FeatureFlags.getChannelIndex() == 2) {
					hideSeekingProgress();
					hideSeekingProgress();
					break;
				}
				refreshRecordingIcon(ScheduleManager.isRecordingState());
				break;
			// A selection has started: 10 is a channel select whose negative arg2 is an error, and
			// 11 carries a content position in arg2. The handler resets the stream flags, makes
			// the channel current, closes dialogs, clears errors, and then either plays or shows
			// the banner.
			case 10:
			case 11:
				{
					if (mes.what == 10 && mes.arg2 < 0) {
						showLongResText(this, R.string.message_recording_select_channel_err);
						break;
					}
					isStreamStarted = false;
					hasNoVideoComponent = false;
					isStreamStopped = false;
					String channelId = mes.getData().getString("ChannelId");
					AppLogger.logError("StationTV", "START_SELECT_CHANNEL: channelId = " + channelId);
					if (channelId != null) {
						ATSlidChannelBroadcastListView channelSelectView = ((ATSplitBar) this.screenLayout.findViewById(R.id.slidbar)).channelListView;
						channelSelectView.notifyAdapters();
						// The list type comes from the id text: an id containing TR uses list 0,
						// BS list 1, CS list 2, and anything else list 0.
						int broadcastType = channelId.contains("TR") ? 0 : channelId.contains("BS") ? 1 : channelId.contains("CS") ? 2 : 0;
						boolean isFound = false;
						// The channel being left gets setFavorite(false) before the match becomes
						// current, and the loop keeps scanning after a match.
						for (ChannelData item : ChannelBroadcastListManager.getInstance().getChannelList(broadcastType)) {
							if (item.getChannelId().compareTo(channelId) == 0) {
								if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
									ChannelBroadcastListManager.getInstance().getCurrentChannel().setFavorite(false);
								}
								ChannelBroadcastListManager.getInstance().setCurrentChannel(item);
								channelSelectView.notifyAdapters();
								isFound = true;
							}
						}
						// A channel missing from the list is built with createChannel; a null
						// result leaves the current channel as it was.
						if (!isFound) {
							ChannelData ch = ChannelBroadcastListManager.getInstance().createChannel(this, channelId);
							if (ch != null) {
								if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
									ChannelBroadcastListManager.getInstance().getCurrentChannel().setFavorite(false);
								}
								ChannelBroadcastListManager.getInstance().setCurrentChannel(ch);
								channelSelectView.notifyAdapters();
							}
						}
					}
					if (mes.arg1 == 1) {
						closeFavoriteDialog();
					}
					if (programListActive) {
												programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
					}
					if (ScreenUtils.isLandscape(this) && dialogFragment != null) {
						dialogFragment.dismiss();
						dialogFragment = null;
					}
					// A nonzero arg1 also drops the program info and its dialog, so the bar shows
					// no program until 5000 arrives.
					if (mes.arg1 != 0) {
						clearProgramDetail();
						currentProgramInfo = null;
						setProgramInfoAvailable(false);
					}
					ErrorStackList errors = this.errorNotifier;
					if (errors != null) {
						errors.clear();
						if (mes.arg1 != 0) {
							hideErrorMessage();
						}
					}
					// Recording playback outside remote mode plays at once; anything else shows
					// the banner with arg1 as its index.
					if (startPlaybackOnSelect) {
						ATAutoMessageView autoMessageView = (ATAutoMessageView) findViewById(R.id.automessage_view);
						if (autoMessageView != null) {
							autoMessageView.setAutoMessage(null);
						}
						if (PlaybackMode.isRecordingMode() && PlaybackMode.isNotRemoteMode()) {
							refreshPlayback();
						} else {
							openChannelInsert(mes.arg1, mes.what);
						}
					}
					startPlaybackOnSelect = true;
					isAutoMessageSuppressed = true;
					Timer messageTimer = this.autoMessageTimer;
					if (messageTimer != null) {
						messageTimer.cancel();
						this.autoMessageTimer = null;
					}
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (playController != null) {
						// For 11 outside isNotRemoteMode, the controller is reset to the content's
						// duration and chasing time, the split bar mode is set and mode 52
						// entered. In isNotRemoteMode only the seek bar moves to arg2.
						if (mes.what == 11) {
							PlaybackController.setPlayed(false);
							playController.showCard(1);
							if (!PlaybackMode.isNotRemoteMode()) {
								playPosition = mes.arg2;
								playController.setSeekBarState(mes.arg2, CurrentContent.getDuration() * 1000L);
								if (CurrentContent.isChasing()) {
									playController.setCreationTime(CurrentContent.getCreationTime() * 1000L);
									creationTime = CurrentContent.getCreationTime() * 1000L;
								} else {
									playController.setCreationTime(0L);
									creationTime = 0L;
								}
								ATSplitBar bar = (ATSplitBar) this.screenLayout.findViewById(R.id.slidbar);
								if (bar != null) {
									if (CurrentContent.isAlternateSource()) {
										bar.onModeSelected(2);
									} else {
										bar.onModeSelected(1);
									}
								}
								PlaybackMode.setMode(52);
								playController.refreshViews();
							} else {
								playPosition = mes.arg2;
								playController.updateSeekBarProgress(mes.arg2);
							}
							if (PlaybackMode.isRecordingMode() && CurrentContent.isAlternateSource()) {
								updateVideoLayout(true);
							}
						} else {
							startStatusPolling();
							PlaybackMode.setMode(3);
							playController.showCard(0);
							ATSplitBar bar = (ATSplitBar) this.screenLayout.findViewById(R.id.slidbar);
							if (bar != null) {
								bar.onModeSelected(0);
							}
							applyPlayback(CurrentContent.isAlternateSource());
						}
					}
					isViewingRestricted = false;
					break;
				}
			// Stores a search keyword at the top of a history of at most 20 entries, reloads the
			// history in the search view and starts the search.
			case 12:
				{
					((InputMethodManager) getSystemService("input_method"))
							.hideSoftInputFromWindow(this.screenLayout.getWindowToken(), 0);
					String keyword = mes.getData().getString("Keyword", null);
					if (keyword != null && !keyword.isEmpty()) {
						SharedPreferences sharedPreferences = getSharedPreferences(AppPreferences.prefsName, 0);
						int historyCount = sharedPreferences.getInt("preference_key_keyword_history_count", 0);
						List<String> history = new ArrayList<>();
						for (int index = 0; index < historyCount; index++) {
							String saved = sharedPreferences.getString("preference_key_keyword_history" + index, null);
							if (saved != null) {
								history.add(saved);
							}
						}
						// Drop earlier occurrences so the keyword moves to the top
						while (history.remove(keyword)) {}
						// Earlier copies were removed above, so the keyword moves to the top. With
						// history [a, b, c] and keyword b, the stored list becomes b, a, c; with
						// 20 entries and a new keyword, the count stays 20 and the oldest entry is
						// dropped.
						int size = history.size();
						SharedPreferences.Editor editor = sharedPreferences.edit();
						int newCount = size + 1;
						if (newCount > 20) {
							newCount = 20;
						}
						editor.putInt("preference_key_keyword_history_count", newCount);
						editor.putString("preference_key_keyword_history0", keyword);
						for (int index = 1; index < newCount; index++) {
							editor.putString("preference_key_keyword_history" + index, history.get(index - 1));
						}
						editor.commit();
						programSearchView.loadKeywordHistory();
						programSearchResultView.startSearch();
					}
					break;
				}
			// Keeps the guide's date spinner on page arg1. isDateChangedByUser is cleared before a
			// programmatic selection, and the guide is then fully updated.
			case 13:
				{
					AppLogger.logError("StationTV", "PROGRAM_LIST_VIEW_CHANGED: arg1 = " + mes.arg1);
					int arg1 = mes.arg1;
					Spinner spinner = (Spinner) this.programListActionBar.findViewById(R.id.action_bar_date_spinner);
					if (spinner != null) {
						if (arg1 != spinner.getSelectedItemPosition()) {
							isDateChangedByUser = false;
							AppLogger.logError("StationTV", "handleMessage: mIsChangedDateSpinnerByUser = " + isDateChangedByUser);
							spinner.setSelection(arg1);
						}
						programListView.updateProgramListAsync(ProgramListView.UpdateMode.ALL, true);
					}
					break;
				}
			// Plays content by the id in obj; channel index 2 and a null obj are ignored.
			case 14:
				if (FeatureFlags.getChannelIndex() == 2 || mes.obj == null) {
					break;
				}
				selectChannel3(mes.obj.toString());
				break;
			case 15:
				{
					String defaultMessage = ReservationUtil.noValue;
					showProgramDetail(mes.arg1, mes.arg2, mes.obj != null ? mes.obj.toString() : defaultMessage);
					break;
				}
			// Tunes the channel picked in the guide only when it differs from the current one,
			// then closes the channel dialog.
			case 16:
				{
					String channelId = (String) mes.obj;
					AppLogger.logError("StationTV", "SELECT_CHANNEL_BY_PROGRAM_LIST_VIEW: channeId = " + channelId);
					ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
					if (current == null || !channelId.equals(current.getChannelId())) {
						TunerCommands.tuneChannelById(null, channelId, true);
					}
					closeFavoriteDialog();
					break;
				}
			case 17:
				AppLogger.logError("StationTV",
						"SELECT_CHANNEL_BY_PROGRAM_LIST_VIEW: infortype = " + mes.arg1);
				showShortResText(this, R.string.label_toast_cannot_delete_recording_reserve_error);
				break;
			// With no current program info, the last known info is shown only when its rating is
			// not locked; otherwise the dialog gets the current info, which may be null.
			case 18:
				if (programDetailDialog != null) {
					if (currentProgramInfo == null) {
						ProgramInfo info = lastProgramInfo;
						if (info != null && !requestPinCheck(info.GetRating(), lastProgramInfo.GetTitle(), false)) {
							programDetailDialog.setData(lastProgramInfo);
							break;
						}
					}
					programDetailDialog.setData(currentProgramInfo);
				}
				break;
			// Channel index 3 starts the preview here; other indexes send the connect request only
			// while a connection is in progress.
			case 1000:
				if (FeatureFlags.getChannelIndex() == 3) {
					initializePreview();
					break;
				}
				if (isDeviceConnecting) {
					DeviceConnectionManager.getInstance2().sendConnectDevice(messenger, this, false);
				}
				break;
			// The connect result: 0 ends the handshake and starts the preview without auto-play on
			// the next select, and any other value shows the error and exits.
			case 1003:
				if (isDeviceConnecting) {
					if (mes.arg1 == 0) {
						isDeviceConnecting = false;
						startPlaybackOnSelect = false;
						initializePreview();
						break;
					}
					showLongResText(this, R.string.error_at_com_1001);
					exitApplication();
				}
				break;
			// On success during a connection the disconnect is sent, and on failure the app exits;
			// the schedule views are refreshed in every case without a status request.
			case 1004:
				if (isDeviceConnecting) {
					if (mes.arg1 == 0) {
						DeviceConnectionManager.getInstance2().sendDisconnectDevice(messenger);
					} else {
						showLongResText(this, R.string.error_at_com_1001);
						exitApplication();
					}
				}
				refreshAfterUpdate(false);
				break;
			// A device-status reply. It warns when storage that was usable is reported
			// disconnected, then stores deviceInfo and sets the repository storage state to 1 for
			// usable and 2 otherwise. With the guide visible it also feeds the guide and the
			// search results; without it, it refreshes the split bar when the state changed.
			case 1006:
				{
					if (mes.arg1 != 0) {
						break;
					}
					Bundle data = mes.getData();
					if (deviceInfo != null && DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState()) {
						data.setClassLoader(getClassLoader());
						DeviceInfo newInfo = (DeviceInfo) data.getParcelable("DeviceInfo");
						if (newInfo != null && DeviceInfo.StrageState.NOT_CONNECTED == newInfo.GetStorageState()) {
							showLongResText(getApplicationContext(), R.string.message_toast_hdd_reject);
						}
					}
					if (programListView.getVisibility() == View.VISIBLE) {
						data.setClassLoader(getClassLoader());
						deviceInfo = (DeviceInfo) data.getParcelable("DeviceInfo");
						// Storage that is not usable selects copy tab 0 and marks the recording
						// list not loaded; usable storage with an unloaded list sends 9017.
						if (!isStorageUsable()) {
							setCopyTab(0);
							ContentRepository.getInstance().setLoaded(false);
							refreshSplitBar();
						} else if (!ContentRepository.getInstance().isLoaded()) {
							requestStopRecording();
						}
						DeviceInfo info = deviceInfo;
						if (info == null) {
							break;
						}
						if (info != null && DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState()) {
							ContentRepository.getInstance().setStorageState(1);
						} else {
							ContentRepository.getInstance().setStorageState(2);
						}
						updateDeviceInfo();
						programListView.setDeviceInfo(deviceInfo);
						if (programSearchResultView.getVisibility() == View.VISIBLE) {
							programSearchResultView.setDeviceInfo(deviceInfo);
						}
						break;
					}
					if (mes.arg1 == 0 && data != null) {
						data.setClassLoader(getClassLoader());
						deviceInfo = (DeviceInfo) data.getParcelable("DeviceInfo");
						int previousState = ContentRepository.getInstance().getStorageState();
						if (deviceInfo != null && DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState()) {
							ContentRepository.getInstance().setStorageState(1);
						} else {
							ContentRepository.getInstance().setStorageState(2);
						}
						if (!isStorageUsable()) {
							setCopyTab(0);
							ContentRepository.getInstance().setLoaded(false);
							refreshSplitBar();
							break;
						}
						if (!ContentRepository.getInstance().isLoaded()) {
							requestStopRecording();
							if (previousState != ContentRepository.getInstance().getStorageState()) {
								refreshSplitBar();
							}
							break;
						}
						if (previousState != ContentRepository.getInstance().getStorageState()) {
							refreshSplitBar();
						}
					}
					break;
				}
			case 1017:
				if (mes.arg1 == 0) {
					AppUtils.showShortToast(this, R.string.message_toast_hdd_format_success);
				} else {
					AppUtils.showShortToast(this, R.string.message_toast_hdd_format_error);
				}
				AppLog.verbose("FORMAT_DRIVE, result = " + mes.arg1);
				break;
			// Asks for device status again, which comes back as 1006.
			case 1018:
				{
					TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
					break;
				}
			// The HDMI dialog's OK exits the app. The video surface is removed first so no video
			// stays on screen under the dialog.
			case 1020:
			case 1021:
				if (mes.arg1 != 0) {
					isHdmiConnected = true;
				}
				if (isHdmiConnected && isActive) {
					removeOverlayView();
					new HDMIConnectedErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			case 1023:
			case 1024:
				if (mes.arg1 != 0) {
					isBluetoothConnected = true;
				}
				if (isBluetoothConnected && isActive) {
					removeOverlayView();
					new BluetoothConnectedErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			// Only arg1 0 shows the certificate error dialog, whose OK exits the app.
			case 1025:
				if (mes.arg1 == 0) {
					new YbbCertErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			case 1029:
			case 1030:
				if (mes.arg1 != 0) {
					isUsbAudioConnected = true;
				}
				if (isUsbAudioConnected && isActive) {
					removeOverlayView();
					new UsbAudioConnectedErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			// Selects the first channel matching the transport stream id in arg1 and the service
			// id in arg2. A pending PIN prompt is cleared first by a check with rating 0, which is
			// never locked.
			case 1036:
				{
					int transportStreamId = mes.arg1;
					int serviceId = mes.arg2;
					List<ChannelData> channelListData = ChannelData.getChannelsByServiceId(getApplicationContext(), transportStreamId, serviceId);
					if (channelListData != null && channelListData.size() != 0) {
						if (isParentalLockShown) {
							requestPinCheck(0, "", false);
						}
						channelRetryCount = 0;
						channelRetryTime = 0L;
						selectChannel(channelListData.get(0), true);
					}
					break;
				}
			// arg1 8 opens settings once, as the settings menu item does through this same path.
			// clearFlags(1024) clears the same flag that openRecordingList clears by name as
			// FLAG_FULLSCREEN, and the intent carries the rotation and orientation.
			case 1037:
				if (mes.arg1 == 8 && !isSettingsOpened) {
					isSettingsOpened = true;
					if (ScreenUtils.isLandscape(this)) {
						getWindow().clearFlags(1024);
					}
					SettingsPreferences.resultCode = 0;
					Intent intent;
					if (ScreenUtils.isLargeScreen(this) && !FeatureFlags.isHpSlateLandscape()) {
						intent = new Intent(this, SettingsPreferencesTab.class);
					} else {
						intent = new Intent(this, SettingsPreferences.class);
					}
					Display defaultDisplay = getWindowManager().getDefaultDisplay();
					intent.putExtra("Rotation", defaultDisplay != null ? defaultDisplay.getRotation() : -1);
					intent.putExtra("Orientation", getResources().getConfiguration().orientation);
					startActivityForResult(intent, 0);
				}
				break;
			// Operation 0 opens the web panel with its height reduced by option1 parts per
			// 1,000,000 of the web view height, for example 1000 - 1000 * 300,000 / 1,000,000 =
			// 700; operation 1 hides the web view.
			case 1038:
				{
					if (FeatureFlags.getChannelIndex() == 2) {
						break;
					}
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					WebSurfingOnPreviewControlParam param = (WebSurfingOnPreviewControlParam) data.getParcelable("WebSurfingOnPreviewControlParam");
					switch (param.GetOperationt()) {
						case 0:
							{
								ATSplitBar bar = (ATSplitBar) this.screenLayout.findViewById(R.id.slidbar);
								int screenHeight = getWebViewHeight();
								if (bar != null) {
									if (screenHeight != 0) {
										bar.setScreenHeight(screenHeight - (int) (screenHeight * param.GetOption1() / 1000000L));
									}
									bar.resetWindow();
									bar.showPanel(1, true);
									setWebViewVisibility(0);
								}
								break;
							}
						case 1:
							setWebViewVisibility(8);
							break;
						default:
							break;
					}
					break;
				}
			// Only in live portrait (height greater than width), the video moves down by the
			// reported share of the web view height. A height of 2000 and a value of 50,000 give
			// 2000 * 50,000 / 1,000,000 = 100; the offset is saved and the layout forced only when
			// it changed.
			case 1039:
				{
					if (FeatureFlags.getChannelIndex() == 2) {
						break;
					}
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					BmlOutputPositionParam param = (BmlOutputPositionParam) data.getParcelable("BmlOutputPositionParam");
					if (param != null && !PlaybackMode.isRecordingMode() && getWebViewHeight() != 0 && getWebViewHeight() > getWebViewWidth()) {
						int offsetY = (int) (getWebViewHeight() * param.GetYPercent() / 1000000L);
						if (portraitOffsetY != offsetY) {
							portraitOffsetY = offsetY;
							updateVideoLayout(true);
							layoutControllerViews();
							SharedPreferences.Editor editor = getSharedPreferences(AppPreferences.prefsName, 0).edit();
							editor.putInt("preference_key_portrait_offset_y", portraitOffsetY);
							editor.commit();
						}
					}
					break;
				}
			// Any exception from the relayout is caught and dropped.
			case 1040:
				if (FeatureFlags.getChannelIndex() == 2) {
					break;
				}
				try {
					updateDataBroadcastLayout();
					break;
				} catch (Exception e1) {
					e = e1;
					break;
				}
			// The result of a channel select. Two device errors in a row exit the app, unless a
			// recording runs in modes 6 to 12. A channel that no longer builds only refreshes the
			// views; otherwise, unless viewing is restricted, the code is stored and 11007
			// queried. Success clears the code, and the first success forces a layout.
			case 2005:
				updateInfoOverlay();
				setChannelInsertVisible(false);
				if (mes.arg1 != 0) {
					hideSeekingProgress();
					hideSeekingProgress();
					AppLogger.logError("StationTV", "SELECT_CHANNEL Error:" + mes.arg1);
					boolean canReconnect = !(FeatureFlags.isMode6To12() && ScheduleManager.isRecordingState());
					if (isDeviceError(this.deviceErrorCode) && isDeviceError(mes.arg1) && canReconnect) {
						AppLogger.logError("StationTV",
								"deviceError(0)= " + this.deviceErrorCode + ", deviceError(1)= " + mes.arg1);
						this.deviceErrorCode = 0;
						showLongResText(this, R.string.error_at_com_1001);
						exitApplication();
					} else {
						ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
						if (current != null && ChannelBroadcastListManager.getInstance().createChannel(this, current.getChannelId()) == null) {
							hideSeekingProgress();
							hideSeekingProgress();
							if (!current.getChannelId().isEmpty()) {
								refreshChannelViews();
							}
							return;
						}
						if (!isViewingRestricted) {
							this.deviceErrorCode = mes.arg1;
							TunerServiceManager.getInstance()
									.sendMessageWithParcel(messenger, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
						}
					}
				} else {
					if (!hasSelectedChannel) {
						updateVideoLayout(true);
					}
					this.deviceErrorCode = 0;
				}
				hasSelectedChannel = true;
				isAutoMessageSuppressed = false;
				break;
			// Handled once per instance. Uninitialized storage shows the HDD dialog, whose paths
			// start the preview themselves; a recording in progress in modes 6 to 12 shows an
			// error and starts no preview. Every other case, including a failed reply, starts the
			// preview.
			case 2011:
				{
					if (!needLastTunerInfo) {
						return;
					}
					needLastTunerInfo = false;
					boolean shouldStartPreview = false;
					if (mes.arg1 == 0) {
						Bundle data = mes.getData();
						if (data != null) {
							data.setClassLoader(getClassLoader());
							LastAirTunerInfo info = (LastAirTunerInfo) data.getParcelable("LastAirTunerInfo");
							if (info != null
									&& info.getStorageState() == LastAirTunerInfo.StorageState.SS_UNINITIALIZED) {
								showHddFoundDialog();
								break;
							}
							if (info != null && FeatureFlags.isMode6To12() && info.GetRecodingState() == LastAirTunerInfo.RecodingState.RS_RECORDING) {
								showErrorDialog(true);
							} else {
								shouldStartPreview = true;
							}
						} else {
							shouldStartPreview = true;
						}
					} else {
						shouldStartPreview = true;
					}
					if (FeatureFlags.hasCloudPluginInstalled(this) && FeatureFlags.getChannelIndex() == 1) {
						TunerServiceManager.getInstance()
								.sendMessageWithParcel((Messenger) null, 11013, 1, 0, (Object) null, (String) null, (Parcelable) null);
					}
					if (shouldStartPreview) {
						initializePreview();
					}
					break;
				}
			// A logo goes to the guide when it is visible, otherwise to the open detail dialog,
			// and otherwise to the banner only when it is visible.
			case 2012:
				{
					AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + mes.arg1);
					if (mes.arg1 != 0) {
						break;
					}
					int networkId = mes.arg2;
					int serviceId = mes.getData().getInt("ServiceId");
					byte[] logoData = mes.getData().getByteArray("LogoData");
					ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
					if (programListView.getVisibility() == View.VISIBLE) {
						programListView.setLogo(networkId, serviceId, logoData);
						break;
					}
					ATProgramDetailDialog dialog = programDetailDialog;
					if (dialog != null) {
						dialog.setLogo(networkId, serviceId, logoData);
						break;
					}
					if (view.getVisibility() == View.VISIBLE) {
						view.applyLogo(networkId, serviceId, logoData);
					}
					break;
				}
			case 2013:
				{
					AppLogger.logError("StationTV",
							"NOTIFY_GET_LOGO: arg1 = " + mes.arg1 + ", arg2 = " + mes.arg2);
					// arg1 and arg2 are passed straight to requestLogo.
					TunerCommands.requestLogo(messenger, mes.arg1, mes.arg2);
					break;
				}
			case 3004:
				{
					Bundle data = mes.getData();
					if (mes.arg1 == 0 && data != null) {
						data.setClassLoader(getClassLoader());
						TunerInfo info = (TunerInfo) data.getParcelable("TunerInfo");
					}
					break;
				}
			// The PIN was accepted. The blocked title becomes the unlocked one and playback
			// restarts: refreshPlayback in live mode, initializePreview in recording mode.
			case 3014:
				lastChannelId = lockedProgramId;
				if (!PlaybackMode.isRecordingMode()) {
					refreshPlayback();
				} else {
					skipPreviewRefresh = false;
					initializePreview();
				}
				isParentalLockShown = false;
				break;
			// Error notifications are only acted on while the activity is active. Each
			// NotifyDescript gets its own path, and any value other than PLAY_NOERR also hides the
			// progress.
			case 4000:
				if (isActive) {
					AribErrorInfo.NotifyDescript descript = AribErrorInfo.NotifyDescript.fromValue(mes.arg1);
					// A socket error refreshes the surface and rebinds the service, unless a stop
					// is in progress.
					if (descript == AribErrorInfo.NotifyDescript.UPNP_SOCKET_ERROR) {
						if (!this.isStopping) {
							refreshOverlay(false);
							reconnect();
						}
					} else if (descript == AribErrorInfo.NotifyDescript.YBB_CERT_ERROR) {
						new YbbCertErrorDialog().show(getFragmentManager(), "StationTV");
					} else if (descript == AribErrorInfo.NotifyDescript.TUNER_TIMEOUT_ERROR) {
						if (PlaybackMode.isRecordingMode()) {
							CurrentContent.setResumeOffset(PlaybackController.getPosition());
							PlaybackMode.setMode(52);
						} else if (FeatureFlags.isSupported()) {
							try {
								// The tag lookup keeps at most one timeout dialog; an
								// IllegalStateException, such as after the state was saved, is
								// ignored.
								if (getFragmentManager()
										.findFragmentByTag(TunerTimeoutErrorDialog.class.getSimpleName()) == null) {
									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									if (transaction != null) {
										transaction.addToBackStack(null);
										transaction.commit();
									}
									if (tunerTimeoutDialog == null) {
										tunerTimeoutDialog = new TunerTimeoutErrorDialog();
									}
									tunerTimeoutDialog.show(getFragmentManager(), TunerTimeoutErrorDialog.class.getSimpleName());
								}
							} catch (IllegalStateException e1) {}
						}
						// Every timeout path clears the stored error and restarts the preview;
						// recording playback first stores its position and enters mode 52 so it
						// resumes there.
						this.deviceErrorCode = 0;
						finalizePreview();
						initializePreview();
					} else if (descript == AribErrorInfo.NotifyDescript.PLAYER_FATAL_ERROR) {
						TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1014, 0, 0, (Object) null, (String) null, (Parcelable) null);
					} else if (descript != AribErrorInfo.NotifyDescript.TUNER_BUSY_ERROR
							&& descript != AribErrorInfo.NotifyDescript.TUNER_RECORDING) {
						if (descript == AribErrorInfo.NotifyDescript.NOT_REGISTERED) {
							isViewingRestricted = true;
							this.deviceErrorCode = 0;
							ErrorStackList errors = this.errorNotifier;
							if (errors != null) {
								errors.show(AribErrorInfo.NotifyDescript.NOT_REGISTERED.toValue());
							}
						} else if (descript == AribErrorInfo.NotifyDescript.REMOTE_VIEWING_PROHIBITED) {
							isViewingRestricted = true;
							this.deviceErrorCode = 0;
							ErrorStackList errors = this.errorNotifier;
							if (errors != null) {
								errors.show(AribErrorInfo.NotifyDescript.REMOTE_VIEWING_PROHIBITED.toValue());
							}
						} else {
							// Other codes go to applyErrorNotify with the occurred type from the
							// payload, or OCCURRED when the payload has none.
							Bundle data = mes.getData();
							AribErrorInfo.OccurredType type = AribErrorInfo.OccurredType.OCCURRED;
							if (data != null) {
								data.setClassLoader(getClassLoader());
								AribErrorInfo info = (AribErrorInfo) data.getParcelable("AribErrorInfo");
								if (info != null) {
									type = info.GetOccurredType();
								}
							}
							applyErrorNotify(descript, type);
						}
					} else {
						if (descript == AribErrorInfo.NotifyDescript.TUNER_RECORDING && !FeatureFlags.isMode6To12()) {
							break;
						}
						boolean isConflictReserve = ScheduleManager.isRecordingState();
						showErrorDialog(descript == AribErrorInfo.NotifyDescript.TUNER_RECORDING ? true : isConflictReserve);
					}
					if (descript != AribErrorInfo.NotifyDescript.PLAY_NOERR) {
						hideSeekingProgress();
					}
				}
				break;
			// The notification only triggers a 4006 request for the message text.
			case 4005:
				{
					TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 4006, 0, 0, (Object) null, (String) null, (Parcelable) null);
					break;
				}
			// Shows the auto message unless a channel switch is in progress.
			case 4006:
				{
					if (isAutoMessageSuppressed) {
						break;
					}
					Bundle data = mes.getData();
					if (data == null) {
						break;
					}
					data.setClassLoader(getClassLoader());
					AutoMessageInfo info = (AutoMessageInfo) data.getParcelable("AutoMessageInfo");
					ATAutoMessageView autoMessageView = (ATAutoMessageView) findViewById(R.id.automessage_view);
					if (autoMessageView != null) {
						autoMessageView.setAutoMessage(info);
					}
					break;
				}
			// arg1 1 shows the A103 error; any other value clears the display only when A103 is
			// what is being shown.
			case 4009:
				{
					if (mes.arg1 == 1) {
						applyErrorNotify(AribErrorInfo.NotifyDescript.BCAS_ERROR_A103, AribErrorInfo.OccurredType.OCCURRED);
						break;
					}
					ErrorStackList errors = this.errorNotifier;
					if (errors != null && errors.getDisplayedItem() == AribErrorInfo.NotifyDescript.BCAS_ERROR_A103.toValue()) {
						this.errorNotifier.resetDisplayed();
					}
					break;
				}
			// Stores the program info, checks its rating against the parental setting and derives
			// the aspect ratio. Only an upper nibble of 0 with the whole byte equal to 1 gives
			// 4:3: 0x01 gives 4:3, while 0x03 and 0xB1 give 16:9.
			case 5000:
				{
					AppLogger.logError("StationTV", "GET_CURRENT_PROGRAM_INFO");
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					currentProgramInfo = (ProgramInfo) data.getParcelable("ProgramInfo");
					ProgramInfo info = currentProgramInfo;
					if (info != null) {
						setProgramInfoAvailable(true);
						int parentalAge = currentProgramInfo.GetRating();
						AppLogger.logError("StationTV", "parentalAge = " + parentalAge);
						String title = currentProgramInfo.GetTitle();
						lastProgramInfo = currentProgramInfo;
						requestPinCheck(parentalAge, title, true);
						int videoComponentType = (currentProgramInfo.GetVideoComponentType() & 0xF0) >> 4;
						AppLogger.logError("StationTV", "VideoComponentType = " + videoComponentType);
						if (videoComponentType == 0) {
							if ((currentProgramInfo.GetVideoComponentType() & 0xFF) == 1) {
								aspectRatio = AspectRatio.ASPECT_RATIO_4_3;
							} else {
								aspectRatio = AspectRatio.ASPECT_RATIO_16_9;
							}
						} else {
							aspectRatio = AspectRatio.ASPECT_RATIO_16_9;
						}
						// A type of exactly 0 marks the program as having no video component.
						if (currentProgramInfo.GetVideoComponentType() == 0) {
							hasNoVideoComponent = true;
						}
						if (isStreamStarted && hasNoVideoComponent) {
							hideSeekingProgress();
							if (FeatureFlags.isLocalBuild()) {
								if (!isStreamStopped) {
									refreshOverlay(false);
								}
							} else {
								refreshOverlay(false);
							}
							hideSeekingProgress();
							hideSeekingProgress();
							updateInfoOverlay();
						}
						// force is false, so for channel indexes other than 0 the surface only
						// re-animates when the new ratio changes its placement.
						updateVideoLayout(false);
						applyAspectRatio();
						ATProgramDetailDialog dialog = programDetailDialog;
						if (dialog != null) {
							dialog.setData(currentProgramInfo);
						}
						ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
						if (playController != null) {
							playController.updateProgramTimes(currentProgramInfo);
						}
						break;
					}
					// A null info also reaches the detail dialog, which receives null.
					ATProgramDetailDialog dialog = programDetailDialog;
					if (dialog != null) {
						dialog.setData(info);
					}
					break;
				}
			case 5004:
				{
					AppLogger.logError("StationTV",
							"NOTIFY_UPDATE_PRESENT_PROGRAM_INFO serviceID = " + mes.arg1);
					TunerCommands.requestCurrentProgramInfo(messenger);
					break;
				}
			case 5005:
				{
					refreshChannelViews();
					Bundle data = mes.getData();
					data.setClassLoader(getClassLoader());
					EpgUpdateInfo info = (EpgUpdateInfo) data.getParcelable("EpgUpdateInfo");
					AppLogger.logError("StationTV",
							"NOTIFY_UPDATE_PROGRAM_SCHEDULE_INFO afterScan = " + (info != null && info.GetAfterScan()));
					if (programListActive && info != null && info.GetAfterScan()) {
						programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
					}
					break;
				}
			case 5010:
				if (FeatureFlags.getChannelIndex() == 2) {
					updateCurrentChannel();
				} else {
					updateCurrentChannel();
				}
				if (programDetailDialog != null && !PlaybackMode.isRecordingMode()) {
					programDetailDialog.updateData();
				}
				break;
			// The preview is initialized. -1000, except on channel index 3, shows an error and
			// exits. Otherwise it sends the transcode, audio and output settings and plays, unless
			// skipped or a PIN prompt is open, and it adds a finished recording to the repository.
			case 6001:
				AppLogger.logError("StationTV", "play copy content: INITIALIZE_PREVIEW");
				suppressPlaybackUpdate = false;
				// Both inner paths exit; when no connection is in progress, the service binding is
				// also released first.
				if (mes.arg1 == -1000 && FeatureFlags.getChannelIndex() != 3) {
					if (!isDeviceConnecting) {
						TunerServiceManager.getInstance().unbindLast();
						AppLogger.logInfo("StationTV", "service reconnect");
						showLongResText(this, R.string.error_at_com_1001);
						exitApplication();
						return;
					}
					showLongResText(this, R.string.error_at_com_1001);
					exitApplication();
					break;
				}
				PlaybackController.sendTranscodeSettings(messenger, this);
				PlaybackController.setMultiAudio(messenger, this);
				PlaybackController.setAudioBilingual(messenger, this);
				PlaybackController.setVideoOutputPosition(messenger, this, surfaceView);
				if (FeatureFlags.getChannelIndex() == 0) {
					updatePreviewViews();
				} else {
					PlaybackController.setSubtitleOutputPosition(messenger, getApplicationContext(), null);
					PlaybackController.setTextSuperOutputPosition(messenger, getApplicationContext(), null);
					updateVideoLayout(true);
				}
				if (!skipPreviewRefresh && !isParentalLockShown) {
					refreshPlayback();
					updateInfoOverlay();
				}
				skipPreviewRefresh = false;
				isPreviewing = false;
				AppLogger.logError("StationTV", "play copy content: state = " + PlaybackMode.getMode());
				// The split bar is only refreshed when addId returns true for the current
				// recording's id.
				if (PlaybackMode.isRecordingMode() && CurrentContent.isRecorded() && !CurrentContent.isChasing()
						&& ContentRepository.getInstance().addId(CurrentContent.getObjectId())) {
					refreshSplitBar();
				}
				break;
			// Marks the stream stopped. In recording mode it flags recording and resets the seek
			// position when streaming never started. It then removes videoView, re-applies
			// subtitles and restarts the 10-second auto-message poll.
			case 7010:
				{
					isStreamStopped = true;
					if (PlaybackMode.isRecordingMode() && !suppressPlaybackUpdate) {
						PlaybackController.setRecording(true);
						if (CurrentContent.isRecorded() && !CurrentContent.isChasing()
								&& ContentRepository.getInstance().addId(CurrentContent.getObjectId())) {
							refreshSplitBar();
						}
						ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
						if (playController != null && !isStreamStarted) {
							playController.resetSeekPosition();
						}
					}
					hideSeekingProgress();
					hideSeekingProgress();
					if (videoView != null) {
						FrameLayout root = (FrameLayout) findViewById(R.id.screen_root_framelayout);
						if (root != null) {
							root.removeView(videoView);
						}
						videoView = null;
					}
					PlaybackController.applySubtitleAndTextSuper(messenger, this, programListActive);
					Timer messageTimer = this.autoMessageTimer;
					if (messageTimer != null) {
						messageTimer.cancel();
						this.autoMessageTimer = null;
					}
					// Poll the auto message every 10 seconds
					this.autoMessageTimer = new Timer();
					this.autoMessageTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							TunerServiceManager.getInstance()
									.sendMessageWithParcel(ATScreenActivity.this.messenger, 4006, 1, 0, (Object) null, (String) null,
											(Parcelable) null);
						}
					}, 10000L, 10000L);
					hideSeekingProgress();
					hideSeekingProgress();
					break;
				}
			// Marks streaming started. In recording mode a pending flag is consumed once: mode 51
			// only refreshes the controller, and any other mode resets the seek position and hides
			// the protection frames.
			case 7013:
				isStreamStarted = true;
				if (isStreamStarted && hasNoVideoComponent) {
					hideSeekingProgress();
					if (FeatureFlags.isLocalBuild()) {
						if (!isStreamStopped) {
							refreshOverlay(false);
						}
					} else {
						refreshOverlay(false);
					}
					hideSeekingProgress();
					hideSeekingProgress();
					updateInfoOverlay();
				}
				if (PlaybackMode.isRecordingMode() && !suppressPlaybackUpdate) {
					if (PlaybackMode.isFlagSet()) {
						PlaybackMode.setFlag(false);
						ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
						if (playController != null) {
							if (PlaybackMode.getMode() == 51) {
								playController.refreshViews();
								break;
							}
							playController.resetSeekPosition();
							clearProtectionFrames();
						}
						break;
					}
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (playController != null && PlaybackMode.getMode() != 51) {
						playController.resetSeekPosition();
					}
				}
				break;
			// The result of a record stop. Outside the guide, success starts the 3-second refresh
			// timer; any failure clears the paused flag.
			case 8000:
				if (!programListActive) {
					if (mes.arg1 != 0) {
						setSecondControllerMode(false);
						showLongResText(getApplicationContext(), R.string.message_rec_stop_message_tuner_error);
						break;
					}
					showLongResText(getApplicationContext(), R.string.message_rec_stop_message_tuner_sucess);
					startRefreshTimer();
					break;
				}
				if (mes.arg1 != 0) {
					setSecondControllerMode(false);
					showLongResText(getApplicationContext(), R.string.label_toast_error_cannot_delete_reserve);
					break;
				}
				showLongResText(getApplicationContext(), R.string.label_toast_inf_removed_reserve);
				break;
			// The result of adding a reservation. A duplicate weekday marks duplicates in the
			// search results or shows a dialog, and a visible search view only counts progress.
			// Otherwise failures pick a toast, where arg1 / 100 == -2 covers codes -200 to -299
			// (for example -250 / 100 = -2, but -199 / 100 = -1).
			case 8003:
				AppLogger.logError("StationTV", "TunerServiceMessage.ADD_RESERVATION");
				if (mes.arg1 == 0 && programListActive) {
					Bundle data = mes.getData();
					if (data != null) {
						data.setClassLoader(getClassLoader());
						int duplicateWeekDay = data.getInt("DuplicateWeekDay", 0);
						AppLogger.logError("StationTV",
								"ADD_RESERVATION: reservationId = " + data.getString("ReservationId")
										+ ", duplicateWeekDay = " + duplicateWeekDay);
						if (FeatureFlags.canShowProgram() && duplicateWeekDay != 0) {
							if (programSearchResultView.getVisibility() == View.VISIBLE) {
								programSearchResultView.markReserveDuplicate();
							} else {
								showDuplicateReservationError();
							}
						}
					}
				}
				if (programSearchResultView.getVisibility() == View.VISIBLE) {
					programSearchResultView.incrementReserveProgress();
					break;
				}
				if (!programListActive) {
					if (mes.arg1 != 0) {
						setSecondControllerMode(false);
						if (mes.arg1 / 100 == -2) {
							showLongResText(getApplicationContext(), R.string.error_rec_message_tuner);
							break;
						}
						if (!ScheduleManager.isPendingState() && !ScheduleManager.isRecordingState()) {
							showLongResText(getApplicationContext(), R.string.message_rec_message_tuner_error);
							break;
						}
						showLongResText(getApplicationContext(), R.string.error_rec_message_tuner_connect);
						break;
					}
					showLongResText(getApplicationContext(), R.string.message_rec_message_tuner_sucess);
					startRefreshTimer();
					break;
				}
				if (mes.arg1 != 0) {
					setSecondControllerMode(false);
					if (mes.arg1 / 100 == -2) {
						showLongResText(getApplicationContext(), R.string.error_rec_message_tuner);
						break;
					}
					if (!ScheduleManager.isPendingState() && !ScheduleManager.isRecordingState()) {
						showLongResText(getApplicationContext(), R.string.label_toast_inf_registered_reserve_error);
						break;
					}
					showLongResText(getApplicationContext(), R.string.error_rec_message_tuner_connect);
					break;
				}
				showLongResText(getApplicationContext(), R.string.label_toast_inf_registered_reserve);
				break;
			// Reservations changed; outside channel index 2, it clears the paused flag, refreshes
			// the schedule and the device info, and updates whichever of the search results or the
			// guide is visible.
			case 8004:
				if (FeatureFlags.getChannelIndex() == 2) {
					refreshAfterUpdate(true);
				} else {
					setSecondControllerMode(false);
					ScheduleManager.refresh(this);
					refreshAfterUpdate(true);
					updateDeviceInfo();
					if (programSearchResultView.getVisibility() == View.VISIBLE) {
						isReservationReloadPending = true;
						programSearchResultView.updateSearchResult();
					} else if (programListView.getVisibility() == View.VISIBLE) {
						programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
					}
				}
				AppLogger.logError("StationTV", "TunerServiceMessage.NOTIFY_UPDATE_RESERVATION_INFO:" + ScheduleManager.isRecordingState());
				break;
			// With search results visible, a positive arg2 reports success.
			case 8010:
				AppLogger.logError("StationTV", "TunerServiceMessage.ADD_RESERVATION_LIST");
				if (programSearchResultView.getVisibility() == View.VISIBLE) {
					int result = mes.arg1;
					if (mes.arg2 > 0) {
						programSearchResultView.showReserveResult(true);
						break;
					}
					programSearchResultView.showReserveResult(false);
				}
				break;
			// Reads Reservation0, Reservation1 and so on until a key is missing, and stops at the
			// first duplicate child reservation.
			case 8012:
				if (programSearchResultView.getVisibility() == View.VISIBLE) {
					Bundle data = mes.getData();
					if (data == null) {
						break;
					}
					data.setClassLoader(getClassLoader());
					int index = 0;
					while (true) {
						ReservationInfo reservation = (ReservationInfo) data.getParcelable("Reservation" + index);
						if (reservation == null) {
							break;
						}
						index++;
						if (reservation.GetIsChild() == 1 && FeatureFlags.canShowProgram() && reservation.GetDuplicateWeekDay() != 0) {
							programSearchResultView.markReserveDuplicate();
							break;
						}
					}
				}
				break;
			// Maps each reservation error type to a toast; types not listed show nothing.
			case 8013:
				{
					int errorType = mes.arg1;
					if (errorType == 3) {
						showShortResText(this, R.string.message_reservation_count_over_err);
						break;
					}
					if (errorType == 4) {
						showShortResText(this, R.string.message_rec_count_over_reservation_err);
						break;
					}
					if (errorType == 6) {
						showShortResText(this, R.string.message_no_storage_err);
						break;
					}
					if (errorType == 5) {
						showShortResText(this, R.string.message_hdd_unformat_err);
						break;
					}
					if (errorType == 7) {
						showShortResText(this, R.string.message_hdd_capacity_over_err);
						break;
					}
					if (errorType == 2) {
						showShortResText(this, R.string.label_duplicate_epg_reservation_err);
						break;
					}
					if (errorType == 1) {
						showShortResText(this, R.string.label_duplicate_datetime_reservation_err);
						break;
					}
					if (errorType == 101) {
						showShortResText(this, R.string.label_toast_cannot_edit_preparing_reserve_error);
						break;
					}
					if (errorType == 102) {
						showShortResText(this, R.string.label_toast_cannot_edit_recording_reserve_error);
						break;
					}
					if (errorType == 201) {
						showShortResText(this, R.string.toast_label_error_timer_reservation_add);
						break;
					}
					if (errorType == 202) {
						showShortResText(this, R.string.toast_label_error_timer_reservation_edit);
					}
					break;
				}
			// 501 gets its own message and any other nonzero value a general one.
			case 9006:
				AppLogger.logError("StationTV", "REMOVE_RECORD_CONTENT:" + mes.arg1);
				if (mes.arg1 == 501) {
					AppUtils.showShortToast(this, R.string.messege_content_delete_otherusering_err);
					break;
				}
				if (mes.arg1 != 0) {
					AppUtils.showShortToast(this, R.string.label_toast_error_delete);
					break;
				}
				AppUtils.showShortToast(this, R.string.inf_removed_record);
				break;
			// The recording list reply. With usable storage the list counts as loaded. A ParentID
			// of 8 or more characters removes that item unless MiddleOfMonth is set, while a
			// shorter or null one reloads the whole list.
			case 9008:
				{
					if (isStorageUsable()) {
						ContentRepository.getInstance().setLoaded(true);
					}
					String parentId = mes.getData().getString("ParentID");
					boolean middleOfMonth = mes.getData().getBoolean("MiddleOfMonth");
					if (parentId != null && parentId.length() >= 8) {
						if (!middleOfMonth) {
							refreshPlaybackList(parentId);
						}
					} else {
						refreshPlaybackList(null);
					}
					updateDeviceInfo();
					if (PlaybackMode.isRecordingMode()) {
						applyPlayback(CurrentContent.isAlternateSource());
					}
					break;
				}
			// A nonzero size plays the content; a failed reply or zero size clears the current
			// content and shows an error.
			case 9012:
				{
					AppLogger.logError("StationTV", "GET_RECORDED_SIZE: arg1 = " + mes.arg1);
					if (mes.arg1 == 0) {
						Bundle data = mes.getData();
						if (data.getLong("RecordedSize") != 0L) {
							applyChannel(data.getString("ObjectId"));
							break;
						}
						AppLogger.logError("StationTV",
								"GET_RECORDED_SIZE: obejctId " + data.getString("ObjectId") + " recordedSize is 0.");
					}
					CurrentContent.clear(null);
					hideSeekingProgress();
					showLongResText(this, R.string.label_recorded_size_err);
					break;
				}
			case 9017:
				if (mes.arg1 != 0) {
					ContentRepository.getInstance().setLoaded(true);
					refreshSplitBar();
				}
				break;
			// Recording control from the remote side. Operation 0 reserves the current event
			// (option1 1) or the next event (option1 2) on the current channel; operation 1 stops
			// a recording.
			case 9022:
				{
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					RecordingControlParam param = (RecordingControlParam) data.getParcelable("RecordingControlParam");
					switch (param.GetOperationt()) {
						case 0:
							{
								if (FeatureFlags.getChannelIndex() == 2 || currentProgramInfo == null) {
									break;
								}
								ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
								// This passes only when a current channel exists and its id is not
								// empty.
								if (current != null && (current == null || !current.getChannelId().isEmpty())) {
									switch ((int) param.GetOption1()) {
										case 1:
											{
												ReservationInfo info = Reservation.createEventReservation(currentProgramInfo.GetEventId(), true, current.getChannelId());
												TunerCommands.addReservation(messenger, info);
												break;
											}
										case 2:
											{
												ReservationInfo info = Reservation.createEventReservation(currentProgramInfo.GetNextEventId(), true, current.getChannelId());
												TunerCommands.addReservation(messenger, info);
												break;
											}
										default:
											break;
									}
								}
								break;
							}
						case 1:
							{
								// In PC recording mode, the running reservation whose channel
								// matches option1 and option2 is deleted; otherwise the active
								// recording's reservation is deleted.
								if (FeatureFlags.isPcRecordingMode()) {
									int targetType = (int) param.GetOption1();
									int targetServiceId = (int) param.GetOption2();
									for (Reservation reservation : ReservationQuery.getReservations(this, 0)) {
										if (!reservation.isRunning()) {
											continue;
										}
										String channel = reservation.getChannelId();
										// Channel ids are four dot-separated parts. The first
										// gives the type (TR 1, BS 2, CS 3, and anything else is
										// skipped) and the last a hexadecimal service id, so parts
										// TR, a, b and 1A give type 1 and service 26; this
										// numbering differs from the 0-based lists of case 10.
										String[] parts = channel.split("\\.");
										if (parts.length != 4) {
											AppLogger.logError("StationTV",
													"error : OPERATION_RecordStop channelSplit : " + channel);
											continue;
										}
										int broadcastType = parts[0].equals("TR") ? 1 : 0;
										if (parts[0].equals("BS")) {
											broadcastType = 2;
										}
										if (parts[0].equals("CS")) {
											broadcastType = 3;
										}
										if (broadcastType == 0) {
											AppLogger.logError("StationTV",
													"error : OPERATION_RecordStop channelSplit broadcastType : " + channel);
											continue;
										}
										int serviceId = Integer.parseInt(parts[3], 16);
										if (targetType == broadcastType && targetServiceId == serviceId) {
											TunerCommands.deleteReservation(messenger, reservation.getReservationId());
											break;
										}
									}
									break;
								}
								String recordingId = ScheduleManager.getActiveTitle();
								if (recordingId != null) {
									TunerCommands.deleteReservation(messenger, recordingId);
								}
								break;
							}
						default:
							break;
					}
					break;
				}
			// Operation 1 asks to delete the content with the given object id. Missing, recording
			// or protected content only shows a toast; otherwise a confirmation dialog sends the
			// delete, and any exception is caught.
			case 9023:
				try {
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					RecordContentControlParam param = (RecordContentControlParam) data.getParcelable("RecordContentControlParam");
					if (param.GetOperationt() != 1) {
						break;
					}
					String objectId = param.GetObjectId();
					RecordedContent content = ContentDao.findContentById(this, objectId);
					if (content == null) {
						AppUtils.showShortToast(this, R.string.label_toast_error_cannot_delete);
						break;
					}
					if (content.isRecording()) {
						AppUtils.showShortToast(this, R.string.messege_content_delete_recording_err);
						break;
					}
					if (content.isProtected()) {
						AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err2);
						break;
					}
					AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
					builder.setMessage(R.string.label_confirm_delete_record_item);
					builder.setPositiveButton(R.string.label_favoritepage_delete_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									TunerCommands.deleteContentItem(null, objectId);
								}
							});
					builder.setNegativeButton(R.string.label_general_cancel, null);
					builder.setButtonListenersEnabled(true);
					AlertDialogFragment.show(this, builder);
					break;
				} catch (Exception e1) {
					e = e1;
					break;
				}
			case 10001:
				clearProtectionFrames();
				break;
			// Pause results. A negative arg1 stops the polling only when the mode flag is set, and
			// a success stops it and shows the protection or end frame.
			case 10002:
			case 13008:
				AppLogger.logError("StationTV", "TunerServiceMessage.PAUSE:" + mes.arg1);
				if (mes.arg1 < 0) {
					if (PlaybackMode.isFlagSet()) {
						stopStatusPolling();
					}
					return;
				}
				stopStatusPolling();
				updateProtectionFrames();
				break;
			// Resume results. A negative arg1 restarts the polling only when the mode flag is set,
			// and a success hides the frames and restarts the polling.
			case 10003:
			case 13006:
			case 13009:
				if (mes.arg1 < 0) {
					if (PlaybackMode.isFlagSet()) {
						startStatusPolling();
					}
					return;
				}
				clearProtectionFrames();
				startStatusPolling();
				break;
			// Position updates count only in recording live mode. The absolute position is made
			// relative to the content, and only a positive position moves the seek bar.
			case 10004:
			case 13007:
				if (PlaybackMode.isRecordingMode() && PlaybackMode.isLiveMode()) {
					Bundle data = mes.getData();
					if (data == null) {
						break;
					}
					data.setClassLoader(getClassLoader());
					long position = data.getLong("position", -1L);
					long contentPosition = CurrentContent.toRelativeTime(position);
					PlaybackController.setPosition(contentPosition);
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (position > 0L) {
						playPosition = contentPosition;
						if (playController != null) {
							playController.updateSeekBarProgress(contentPosition);
						}
					}
				}
				break;
			// The start-streaming result, with the same two-error rule as 2005 but without the
			// channel check; the frames are hidden and the polling restarted either way.
			case 10005:
				if (mes.arg1 < 0) {
					hideSeekingProgress();
					hideSeekingProgress();
					AppLogger.logError("StationTV", "START_STREAMING Error:" + mes.arg1);
					if (isDeviceError(this.deviceErrorCode) && isDeviceError(mes.arg1)) {
						AppLogger.logError("StationTV",
								"deviceError(0)= " + this.deviceErrorCode + ", deviceError(1)= " + mes.arg1);
						this.deviceErrorCode = 0;
						showLongResText(this, R.string.error_at_com_1001);
						exitApplication();
					} else if (!isViewingRestricted) {
						this.deviceErrorCode = mes.arg1;
						TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
					}
				} else {
					this.deviceErrorCode = 0;
				}
				clearProtectionFrames();
				startStatusPolling();
				break;
			case 10006:
				refreshOverlay(false);
				break;
			// The first play notice in recording mode marks the content played, stops the polling
			// and shows the matching frame.
			case 10007:
				if (PlaybackMode.isRecordingMode() && !PlaybackController.isPlayed()) {
					PlaybackController.setPlayed(true);
					stopStatusPolling();
					updateProtectionFrames();
				}
				break;
			// arg1 is the length in seconds, so 1800 becomes 1,800,000 ms for the seek bar.
			case 10009:
				if (PlaybackMode.isRecordingMode()) {
					long lengthSeconds = mes.arg1;
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (playController != null) {
						long lengthMillis = lengthSeconds * 1000L;
						playController.setSeekBarState(playController.getSeekBarProgress(), lengthMillis);
						recordedLength = lengthMillis;
						recordedLengthUpdatedAt = System.currentTimeMillis();
					}
				}
				break;
			// Playback commands from the remote side, by operation. Channel index 2 ignores them,
			// and every command resets the channel retry counters.
			case 10010:
				{
					if (FeatureFlags.getChannelIndex() == 2) {
						break;
					}
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					PlayControlParam param = (PlayControlParam) data.getParcelable("PlayControlParam");
					channelRetryCount = 0;
					channelRetryTime = 0L;
					int operation = param.GetOperationt();
					switch (operation) {
						// Mode 67, then a seek to 0; seekTo still clamps it.
						case 7:
							PlaybackMode.setMode(67);
							seekTo(0L);
							break;
						case 10:
							{
								isRemotePlayback = false;
								// The end is the live position when chasing, or the full duration
								// otherwise. With a duration of 600 s and a position of 590,000
								// ms, 600,000 is not above 605,000, so the saved position becomes
								// 0.
								long endPosition;
								if (CurrentContent.isChasing()) {
									endPosition = getCurrentPosition();
								} else {
									endPosition = CurrentContent.getDuration() * 1000L;
								}
								long position = PlaybackController.getPosition();
								// Restart from the beginning when closed within 15 seconds of the end
								PlaybackController.setPosition(endPosition != 0L && endPosition <= 15000L + position ? 0L : position);
								CurrentContent.clear(null);
								PlaybackController.setRecording(false);
								startStatusPolling();
								PlaybackMode.setMode(54);
								TunerCommands.stopPlayback(null);
								break;
							}
						case 101:
							if (PlaybackMode.isRecordingMode()) {
								toggleRepeat();
							}
							break;
						case 1:
							PlaybackMode.setMode(51);
							TunerCommands.skipContent(null);
							break;
						// An object id starts remote playback of that content after clearing any
						// PIN prompt; with no id, mode 51 goes back to mode 50 and rewinds.
						case 2:
							{
								String contentId = param.GetObjectId();
								if (contentId != null && !contentId.isEmpty()) {
									if (isParentalLockShown) {
										requestPinCheck(0, "", false);
									}
									isRemotePlayback = true;
									CurrentContent.setStartedExternally(true);
									PlaybackMode.setMode(52);
									selectChannel3(contentId);
									break;
								}
								if (PlaybackMode.getMode() == 51) {
									PlaybackMode.setMode(50);
									TunerCommands.rewindContent(null);
								}
								break;
							}
						// option1 is added to the last known position, and seekTo clamps the
						// result.
						case 3:
						case 4:
							PlaybackMode.setMode(66);
							seekTo(playPosition + param.GetOption1());
							break;
						// Only option2 3 seeks. option1 is a share in 10,000ths of the duration,
						// or of the live position when chasing, so 2500 of 600,000 ms gives
						// 150,000.
						case 5:
							{
								if ((int) param.GetOption2() != 3) {
									break;
								}
								PlaybackMode.setMode(66);
								long duration = CurrentContent.getDuration() * 1000L;
								seekTo((creationTime != 0L ? getCurrentPosition() : duration) * param.GetOption1() / 10000L);
								break;
							}
						default:
							break;
					}
					break;
				}
			// The connection-state reply. With a device error stored, 0 exits the app, and any
			// other value restarts the preview while keeping the error so that a second error
			// exits. Without a stored error, 0 restarts the preview and other values do nothing.
			case 11007:
				AppLogger.logError("StationTV", "GET_AIRTUNER_CONNECTION_STATE = " + mes.arg1);
				if (this.deviceErrorCode != 0 && !isViewingRestricted) {
					if (mes.arg1 == 0) {
						showLongResText(this, R.string.error_at_com_1001);
						exitApplication();
						break;
					}
					int savedErrorCode = this.deviceErrorCode;
					finalizePreview();
					initializePreview();
					// initializePreview resets the code to 0, so it is put back afterwards.
					this.deviceErrorCode = savedErrorCode;
					break;
				}
				if (mes.arg1 == 0) {
					finalizePreview();
					initializePreview();
				}
				return;
			// With the cloud plugin on channel index 1: a res of 0 shows the registration error. A
			// remaining value between 0 and 864,000 shows a days warning, and other non-positive
			// values except -1 show the remaining error.
			case 11013:
				if (mes.arg1 == 0 && FeatureFlags.hasCloudPluginInstalled(this) && FeatureFlags.getChannelIndex() == 1) {
					Bundle data = mes.getData();
					data.setClassLoader(getClassLoader());
					NexTvForumInfo info = (NexTvForumInfo) data.getParcelable("NexTvForumInfo");
					if (info != null) {
						if (info.getRes() != 0) {
							int remaining = info.getRemaining();
							if (remaining > 0) {
								// Warn when fewer than 10 days remain
								if (remaining < 864000) {
									String text = (String) getText(R.string.label_setting_nextv_remaing_description);
									// Days round up, so 100,000 seconds gives ceil(1.16) = 2 days.
									int days = (int) Math.ceil(remaining / 86400.0);
									AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
									builder.setMessage(String.format(text, Integer.valueOf(days)));
									builder.setPositiveButton(R.string.label_general_ok, null);
									AlertDialogFragment.show(this, builder);
								}
								break;
							}
							if (remaining != -1) {
								AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
								builder.setMessage(getText(R.string.label_setting_nextv_error_remaing));
								builder.setPositiveButton(R.string.label_general_ok, null);
								AlertDialogFragment.show(this, builder);
							}
							break;
						}
						AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
						builder.setMessage(getText(R.string.label_setting_nextv_error_register));
						builder.setPositiveButton(R.string.label_general_ok, null);
						AlertDialogFragment.show(this, builder);
					}
				}
				break;
			default:
				break;
		}
	}

    /**
     * Date spinner position of the last selection; day moves are counted from it.
     */
    private int lastDateSelected = 0;

    /**
     * Set when the refresh timer updates the search results; the next back from the search screen
     * then refreshes the guide's reservations.
     */
    private boolean isFirstLaunch = false;
	/**
	 * The storage bar shown with the guide and the search screens; updateDeviceInfo feeds it.
	 */
	private HardDiskInfoController channelSwitcher = null;
    /**
     * While negative, getCurrentPosition measures from lastSeekTime alone.
     */
    protected long hideTaskDelay = -1;

    /**
     * Lets the date spinner skip its first selection event; set after that first event.
     */
    private boolean isBroadcastPending = false;
    private boolean isNetworkReady = false;
    long lastEventTime2 = 0;

    /**
     * Prefers the platform WebView over the XWalk view and returns 0 when neither is in the
     * layout; getWebViewWidth below does the same for the width.
     */
    private int getWebViewHeight() {
        View xwalkContentView = null, androidContentView = null, contentView = null;
        if (findViewById(R.id.xwalk_webview) != null) {
            xwalkContentView = findViewById(R.id.xwalk_webview);
        }
        if (findViewById(R.id.normal_webview) != null) {
            androidContentView = findViewById(R.id.normal_webview);
        }

        if (androidContentView != null)
            contentView = androidContentView;
        else if (xwalkContentView != null)
            contentView = xwalkContentView;

        if (contentView != null) {
            return contentView.getHeight();
        }
        return 0;
    }

    private int getWebViewWidth() {
        View xwalkContentView = null, androidContentView = null, contentView = null;
        if (findViewById(R.id.xwalk_webview) != null) {
            xwalkContentView = findViewById(R.id.xwalk_webview);
        }
        if (findViewById(R.id.normal_webview) != null) {
            androidContentView = findViewById(R.id.normal_webview);
        }

        if (androidContentView != null)
            contentView = androidContentView;
        else if (xwalkContentView != null)
            contentView = xwalkContentView;

        if (contentView != null) {
            return contentView.getWidth();
        }
        return 0;
    }

    /**
     * Clamps the target to at most 10 s before the current position and to no less than 0, then
     * plays the content from there. With a current position of 60,000 ms, a target of 70,000
     * becomes 50,000; below 10,000 ms every target becomes 0.
     */
    protected void seekTo(long targetPosition) {
        long playbackPosMilliSeconds = CurrentContent.getPlaybackPosition() * 1000L;

        // The live position is used only once lastSeekTime is set; otherwise the stored playback
        // position in seconds is scaled to milliseconds.
        long currentPosition = lastSeekTime != 0 ?
                getCurrentPosition() : playbackPosMilliSeconds;

        long upperLimitPosition = currentPosition - 10000;
        if (upperLimitPosition < 0)
            upperLimitPosition = 0;
        if (targetPosition > upperLimitPosition)
            targetPosition = upperLimitPosition;
        if (targetPosition < 0)
            targetPosition = 0;

        TunerCommands.playContent(null, 1,
                CurrentContent.getTitle(), CurrentContent.getRank(), (int) targetPosition, false);
    }

    /**
     * With hideTaskDelay negative, the position is now minus lastSeekTime. Otherwise it is
     * hideTaskDelay minus lastSeekTime plus the time since lastPosition.
     */
    private long getCurrentPosition() {
        long currentProgramPosition;
        if (hideTaskDelay < 0)
            currentProgramPosition = System.currentTimeMillis() - lastSeekTime;
        else
            currentProgramPosition = hideTaskDelay - lastSeekTime + (System.currentTimeMillis() - lastPosition);
        return currentProgramPosition;
    }

    /**
     * After 3 seconds it reschedules the program-end timer; a new call cancels a pending one
     * first.
     */
    private void startTimeoutTimer() {
        cancelTimeoutTimer();
        progressTimer = new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                scheduleNextProgramUpdate();
                progressTimer = null;
            }
        };
        progressTimer.start();
    }

    private void cancelTimeoutTimer() {
        if (progressTimer != null)
            progressTimer.cancel();
        progressTimer = null;
    }

    /**
     * 3 seconds after a record start or stop reply, it clears the busy flag, refreshes the
     * schedule and device info, and updates the visible search results or guide.
     */
    private void startRefreshTimer() {
        cancelRefreshTimer();

        dismissTimer = new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setFirstControllerMode(false);
                ScheduleManager.refresh(ATScreenActivity.this);
                refreshAfterUpdate(true);

                updateDeviceInfo();
                if (programSearchResultView.getVisibility() == View.VISIBLE) {
                    isFirstLaunch = true;
                    programSearchResultView.updateSearchResult();
                }
                else if (programListView.getVisibility() == View.VISIBLE) {
                    programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
                }
                dismissTimer = null;
            }
        };
        dismissTimer.start();
    }

    private void cancelRefreshTimer() {
        if (dismissTimer != null)
            dismissTimer.cancel();
        dismissTimer = null;
    }

    /**
     * Device info only reaches the storage bar and the space dialog while the guide is visible.
     */
    private void updateDeviceInfo() {
        if (deviceInfo == null)
            return;

        if (programListView == null)
            return;

        if (programListView.getVisibility() == View.VISIBLE) {

            DeviceInfo deviceInfo2 = deviceInfo;

            if (hardDiskSpaceDialog.getDialog() != null && hardDiskSpaceDialog.getDialog().isShowing()) {
                hardDiskSpaceDialog.UpdateHddInfo(deviceInfo2);
            }
            channelSwitcher.updateDeviceInfo(deviceInfo2);
        }
    }

    /**
     * Also refocuses the flick cards on the current channel.
     */
    @Override
	protected void refreshActionBarTitle() {
        super.refreshActionBarTitle();

        ATChannelFlickCardView channelFlickView = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
        if (channelFlickView != null) {
            channelFlickView.focusChannel(ChannelBroadcastListManager.getInstance().getCurrentChannel());
        }

    }

	/**
	 * Picks the custom action bar for the visible screen, where the search results, the search and
	 * the guide each return early, then fills in the channel and program text. The channel is
	 * dropped while the banner shows, when not playing, and before program info has arrived.
	 */
	@Override
	protected void updateActionBarTitle(ChannelData currentChannel, boolean isPlaying, boolean isSearching) {
		AppLogger.logError("StationTV", "Enter updateActionBarView");
		
		if (isChannelInsertVisible()) {
			currentChannel = null;
		}
		
		if (!isPlaying) {
			currentChannel = null;
		}
		
		if (!hasReceivedStatus) {
			currentChannel = null;
		}

		// action bar
        String broadcastTypeLabel = null;
        if (screenLayout != null) {
            // Alternate-source and recording playback both use the channel bar with an up button.
            if (CurrentContent.isAlternateSource()) {
                getActionBar().setTitle("");
                getActionBar().setCustomView(channelActionBar);
                getActionBar().setDisplayHomeAsUpEnabled(true);

            }
            else if (PlaybackMode.isRecordingMode()) {
                getActionBar().setTitle("");
                getActionBar().setCustomView(channelActionBar);
                getActionBar().setDisplayHomeAsUpEnabled(true);

            }
            else if (programSearchResultView != null && programSearchResultView.getVisibility() == View.VISIBLE) {
                getActionBar().setTitle("");
                setPortraitScreen(screenLayout);
                getActionBar().show(); // the guide's and the search's bars (setPortraitScreen hides the bar)
                screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.END;
                getActionBar().setCustomView(searchResultActionBar, lp);
                getActionBar().setDisplayHomeAsUpEnabled(true);

                Spinner dateSpinner = (Spinner)searchResultActionBar.findViewById(R.id.program_search_action_bar_date_spinner);
                setupDateSpinner2(dateSpinner);

                return;
            }
            else if (programSearchView != null && programSearchView.getVisibility() == View.VISIBLE) {
                setPortraitScreen(screenLayout);
                getActionBar().show(); // the guide's and the search's bars (setPortraitScreen hides the bar)
                screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.END;
                getActionBar().setCustomView(programSearchActionBar, lp);
                getActionBar().setTitle(R.string.label_programsearch_title);
                getActionBar().setDisplayHomeAsUpEnabled(true);

                return;
            }
            else if (programListView != null && programListView.getVisibility() == View.VISIBLE) {
                getActionBar().setTitle("");
                setPortraitScreen(screenLayout);
                getActionBar().show(); // the guide's and the search's bars (setPortraitScreen hides the bar)
                screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);
                getActionBar().setCustomView(programListActionBar);
                // the storage bar's menu and search buttons (hidden while the search is open) belong to the guide
                View searchButton = screenLayout.findViewById(R.id.button_search_program);
                if (searchButton != null) {
                    searchButton.setVisibility(View.VISIBLE);
                    screenLayout.findViewById(R.id.button_menu).setVisibility(View.VISIBLE);
                }
                if (FeatureFlags.getChannelIndex() != 2) {
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getActionBar().setDisplayHomeAsUpEnabled(false);
                }

                return;
            }
            else {
                getActionBar().setTitle("");
                getActionBar().setCustomView(channelActionBar);
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }

        }
        LinearLayout actionBarRootLayout = (LinearLayout) getActionBar().getCustomView();
        TextView channelNameTextView = (TextView) actionBarRootLayout
                .findViewById(R.id.action_bar_channel_name_text);
        TextView programTitleTextView = (TextView) actionBarRootLayout
                .findViewById(R.id.action_bar_program_name_text);

        if (channelNameTextView != null) {
            broadcastTypeLabel = null;
            String channelString = "";
            if (currentChannel != null) {
                // The type label gets two trailing spaces, so type 1 gives the BS label, two
                // spaces, the channel number, a space and the name; unknown types give four
                // spaces.
                if (FeatureFlags.isNotMode13()) {
                    switch (currentChannel.getBroadcastType()) {
                        case 0:
                            broadcastTypeLabel = getString(R.string.label_general_broadcast_type_td);
                            break;
                        case 1:
                            broadcastTypeLabel = getString(R.string.label_general_broadcast_type_bs);
                            break;
                        case 2:
                            broadcastTypeLabel = getString(R.string.label_general_broadcast_type_cs);
                            break;
                        default:
                            broadcastTypeLabel = "  ";
                            break;
                    }
                    broadcastTypeLabel += "  ";
                }

                if (currentChannel.getChannelName() == null) {
                    channelString = "";
                } else if(broadcastTypeLabel != null) {
                    channelString = broadcastTypeLabel + currentChannel.getChannelNumber() + " " + currentChannel.getChannelName();
                } else {
                    channelString = currentChannel.getChannelNumber() + " " + currentChannel.getChannelName();
                }
            }

            // Recording playback shows no channel text, only the recording's description when
            // playing.
            if (PlaybackMode.isRecordingMode()) {
                channelNameTextView.setText("");
            }
            else {
                channelNameTextView.setText(channelString);
            }
        }

        if (programTitleTextView != null) {
            if (PlaybackMode.isRecordingMode()) {
                if (!isPlaying) {
                    programTitleTextView.setText("");
                }
                else {
                    programTitleTextView.setText(CurrentContent.getDescription() == null ? "" : CurrentContent.getDescription());
                }

                refreshRecordingIcon(false);
            }
            else {
                if (currentChannel != null) {
                    AppLogger.logError("StationTV", "updateActionBarView: " + currentChannel.getUserData());
                }
                programTitleTextView.setText(currentChannel == null ? "" : currentChannel.getUserData());
                if (currentChannel == null) {
                    refreshRecordingIcon(false);
                } else {
                    refreshRecordingIcon(ScheduleManager.isRecordingState());
                }

            }
        }

        // In recording mode the channel text is removed from the layout, except on channel index
        // 1, where it keeps its space as INVISIBLE.
        if (PlaybackMode.isRecordingMode()) {
            if (FeatureFlags.getChannelIndex() != 1) {
                channelNameTextView.setVisibility(View.GONE);
            } else {
                channelNameTextView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            channelNameTextView.setVisibility(View.VISIBLE);
        }

        // Channel index 1 shows the mobile-data icon while a fallback IP is in use (nonzero) and
        // the Wi-Fi icon otherwise; other indexes hide both.
        if (FeatureFlags.getChannelIndex() == 1) {
            ImageView iv = null;
            iv = (ImageView) findViewById(R.id.action_bar_connect_mobiledata);
            if (iv != null)
                iv.setVisibility(DeviceConnectionManager.getInstance2().getFallbackIpUsed() == 0 ?
                        View.GONE : View.VISIBLE);

            iv = (ImageView) findViewById(R.id.action_bar_connect_wifi);
            if (iv != null)
                iv.setVisibility(DeviceConnectionManager.getInstance2().getFallbackIpUsed() == 0 ?
                        View.VISIBLE : View.GONE);
        } else {
            ImageView iv = null;
            iv = (ImageView) findViewById(R.id.action_bar_connect_mobiledata);
            if (iv != null)
                iv.setVisibility(View.GONE);

            iv = (ImageView) findViewById(R.id.action_bar_connect_wifi);
            if (iv != null)
                iv.setVisibility(View.GONE);
        }
			
		AppLogger.logError("StationTV", "Exit updateActionBarView");
	}

	/**
	 * Tapping the bar opens the program detail dialog, but only while a program title is shown.
	 */
	@Override
	protected View createChannelActionBar() {
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.view_screen_action_bar, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBarView.setLayoutParams(lp);
		
		actionBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout actionBarRootLayout = (LinearLayout) getActionBar().getCustomView();
				if (actionBarRootLayout == null)
			        return;
		        TextView programTitleTextView = (TextView) actionBarRootLayout
		                .findViewById(R.id.action_bar_program_name_text);
		        if (programTitleTextView == null)
		        	return;
		        String programTitle = programTitleTextView.getText().toString();
		        if (programTitle != null && !programTitle.isEmpty()) {
		            showProgramDetailDialog();
		        }
			}
		});
		
		return actionBarView;
	}
	
	@Override
	protected View createProgramListActionBar() {
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.view_screen_programlist_action_bar, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBarView.setLayoutParams(lp);

		Spinner broadcastSpinner = (Spinner) actionBarView.findViewById(R.id.action_bar_broadcast_spinner);
		if (broadcastSpinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_broadcast_spinner, android.R.layout.simple_spinner_dropdown_item);
			broadcastSpinner.setAdapter(adapter);

            ImageView broadcastSpinnerImage = (ImageView) actionBarView.findViewById(R.id.action_bar_broadcast_spinner_image);
            if (FeatureFlags.isNotMode13()) {
                broadcastSpinner.setVisibility(View.VISIBLE);
                if (broadcastSpinnerImage != null)
                    broadcastSpinnerImage.setVisibility(View.VISIBLE);
            } else {
                broadcastSpinner.setVisibility(View.GONE);
                if (broadcastSpinnerImage != null)
                    broadcastSpinnerImage.setVisibility(View.GONE);
            }

			broadcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					AppLogger.logError("StationTV", "BroadcastSpinner#onItemSelected : arg2 = " + position);
					// The spinner reports a selection on its own when first laid out; that first
					// call only sets isNetworkReady, and later calls switch the guide's channel
					// group.
					if (!isNetworkReady) {
						AppLogger.logError("StationTV", "BroadcastSpinner#onItemSelected : ユーザー操作による変更ではない");
						isNetworkReady = true;
						return;
					}
					int channelGroupIndex = 0;
					switch (position) {
					case 0:
						channelGroupIndex = 0;
						programListView.setChannelGroup(ProgramListView.ChannelGroup.TD);
						break;
					case 1:
						channelGroupIndex = 1;
						programListView.setChannelGroup(ProgramListView.ChannelGroup.BS);
						break;
					case 2:
						channelGroupIndex = 2;
						programListView.setChannelGroup(ProgramListView.ChannelGroup.CS);
						break;
					default:
						channelGroupIndex = 0;
						break;
					}
					List<ChannelData> channelList = ChannelBroadcastListManager.getInstance().getChannelList(channelGroupIndex);
					// The guide jumps to the group's first channel only when the list has more
					// than one channel; otherwise it is fully updated.
					if (channelList != null && channelList.size() > 1) {
						programListView.moveToProgram(null, channelList.get(0).getChannelId());
					} else {
						AppLogger.logError("StationTV", "BroadcastSpinner#onItemSelected : channelList none");
						programListView.updateProgramListAsync(ProgramListView.UpdateMode.ALL, false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		Spinner dateSpinner = (Spinner) actionBarView.findViewById(R.id.action_bar_date_spinner);
		if (dateSpinner != null) {
			dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					AppLogger.logError("StationTV", "DateSpinner#onItemSelected : arg2 = " + position
							+ ", lastSelected = " + lastDateSelected);
					if (!isBroadcastPending) {
						AppLogger.logError("StationTV", "DateSpinner#onItemSelected : ユーザー操作による変更ではない");
						isBroadcastPending = true;
						AppLogger.logError("StationTV", "onItemSelected: mIsChangedByUser = " + isBroadcastPending );
					}
					else {
						// Moves in whole days from the guide's top time, so going from position 1
						// to position 3 adds 2 x 24 hours.
						long selectedTime = programListView.getTopTime() + (position - lastDateSelected) * DateUtils.HOUR_IN_MILLIS * 24;
						programListView.moveToProgram(Long.valueOf(selectedTime), null);
					}
					lastDateSelected = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		setupDateSpinner(dateSpinner);

		return actionBarView;
	}

	/**
	 * Adds today's label and then seven dates. Before 05:00 the base is the previous day, so at
	 * 02:00 the dated entries start with today, while at 10:00 they start with tomorrow.
	 */
	private void setupDateSpinner(Spinner spinner) {
		if (spinner == null) {
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.label_today));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Hours before 5:00 count as the previous day
		if (calendar.get(Calendar.HOUR_OF_DAY) < 5) {
			calendar.setTimeInMillis(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS * 24);
		}
		for (int i = 0; i < 7; i++) {
			calendar.add(Calendar.DATE, 1);
			String dateElementString = String.format("%d/%d", calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE));
			switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				dateElementString += " (" + getString(R.string.label_sun) + ")";
				break;
			case Calendar.MONDAY:
				dateElementString += " (" + getString(R.string.label_mon) + ")";
				break;
			case Calendar.TUESDAY:
				dateElementString += " (" + getString(R.string.label_tue) + ")";
				break;
			case Calendar.WEDNESDAY:
				dateElementString += " (" + getString(R.string.label_wed) + ")";
				break;
			case Calendar.THURSDAY:
				dateElementString += " (" + getString(R.string.label_thu) + ")";
				break;
			case Calendar.FRIDAY:
				dateElementString += " (" + getString(R.string.label_fri) + ")";
				break;
			case Calendar.SATURDAY:
				dateElementString += " (" + getString(R.string.label_sat) + ")";
				break;
			}
			adapter.add(dateElementString);
		}
		spinner.setAdapter(adapter);
	}

	/**
	 * The search button saves the keyword history as case 12 does, then swaps the search view for
	 * the results, starts the search with date offset -1 and updates the action bar.
	 */
	@Override
	protected View createProgramSearchActionBar() {
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.view_screen_programsearch_action_bar, null);
		
		Button searchButton = (Button) actionBarView.findViewById(R.id.button_program_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager manager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(screenLayout.getWindowToken(), 0);
				
				final int searchTarget = ATScreenActivity.this.programSearchView.getSelectedBroadcastIndex();
				final int searchRange = ATScreenActivity.this.programSearchView.getSelectedGenreIndex();
				final String keyword = ATScreenActivity.this.programSearchView.getKeyword();
                if (keyword != null) {
                    final SharedPreferences prefs = getSharedPreferences(AppPreferences.prefsName, MODE_PRIVATE);
                    int prevHistoryCount = prefs.getInt("preference_key_keyword_history_count", 0);
                    List<String> historyList = new ArrayList<>();
                    for (int i = 0; i < prevHistoryCount; i++) {
                        String item = prefs.getString("preference_key_keyword_history" + i, null);
                        if (item != null) {
                            historyList.add(item);
                        }
                    }
                    while (historyList.remove(keyword));
                    int keywordHistoryCount = historyList.size();

                    final SharedPreferences.Editor editor = prefs.edit();
                    int itemCount = keywordHistoryCount + 1;
                    if (itemCount > 20) {
                        itemCount = 20;
                    }
                    editor.putInt("preference_key_keyword_history_count", itemCount);
                    editor.putString("preference_key_keyword_history0", keyword);

                    for (int i = 1; i < itemCount; i++) {
                        editor.putString("preference_key_keyword_history" + i, historyList.get(i - 1));
                    }
                    editor.commit();

                    ATScreenActivity.this.programSearchView.loadKeywordHistory();
                    ATScreenActivity.this.programSearchResultView.loadKeywordHistory();
                }

                programSearchView.setVisibility(View.INVISIBLE);

                channelSwitcher.setVisible(true);
				
	    		programSearchResultView.setVisibility(View.VISIBLE);
	    		programSearchResultView.setDeviceInfo(deviceInfo);
	    		
	    		programSearchResultView.setGenreType(searchRange);
	    		programSearchResultView.setBroadcastType(searchTarget);
	    			    		
	    		programSearchResultView.setDateOffset(-1);
	    		programSearchResultView.setKeyword(keyword);
	    			    		
	    		AppLogger.logError("StationTV", "createProgramSearchActionBarView: before SearchProgram");
	    		programSearchResultView.searchProgram(searchTarget, searchRange, keyword, -1);
	    		
	    		updateActionBarTitle(null, false, true);
			}
		});
		return actionBarView;
	}


	private final static String STATION_TV = "StationTV";

	/**
	 * get Layout ID.
	 * @return Layout ID.
	 */
	@Override
	public int getLayoutId() {
		int id = 0;
		if (FeatureFlags.isEnabledForSdk()) {
			id = R.layout.activity_screen_xwalk;
		} else {
			id = R.layout.activity_screen;
		}
		return id;
	}


	/**
	 * 番組検索結果用のアクションバー部分のビューを作成し、スピナーの初期化も行う.
	 * @return アクションバーのカスタムビュー
	 */
	@Override
	protected View createSearchResultActionBar() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.view_screen_programsearch_result_action_bar, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		Spinner spinner; 

		// 日時選択
		spinner = (Spinner) view.findViewById(R.id.program_search_action_bar_date_spinner);
		setupDateSpinner2(spinner);

		// ジャンル選択
		spinner = (Spinner) view.findViewById(R.id.program_search_action_bar_genre_spinner);
		if (spinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_select_genre, android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}

		// 放送波選択
		spinner = (Spinner) view.findViewById(R.id.program_search_action_bar_broadcast_spinner);
		if (spinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_broadcasttype2, android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// 放送波スピナーの表示切り替え
			ImageView img = (ImageView) view.findViewById(R.id.program_search_action_bar_broadcast_spinner_image);
			if (FeatureFlags.isNotMode13()) {
				spinner.setVisibility(View.VISIBLE);
				if (img != null) {
					img.setVisibility(View.VISIBLE);
				}
			} else {
				spinner.setVisibility(View.GONE);
				if (img != null) {
					img.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	/** 
	 * アクションバーに設定する日付スピナーの設定を行う(AT).
	 * @param spinner 日付スピナーオブジェクト
	 */
	private void setupDateSpinner2(Spinner spinner) {

		if (spinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);

			// 「一週間」項目を追加
			adapter.add(getString(R.string.ab_label_week));

			// 今日から7日後までの日付項目を追加
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Eight dates starting with today, after the week entry, with no early-morning shift,
			// unlike setupDateSpinner.
			for (int i = 0; i < 8; i++) {
				if (i > 0) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				String s = String.format("%d/%d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
				switch (calendar.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					s += " (" + getString(R.string.label_sun) + ")";
					break;
				case Calendar.MONDAY:
					s += " (" + getString(R.string.label_mon) + ")";
					break;
				case Calendar.TUESDAY:
					s += " (" + getString(R.string.label_tue) + ")";
					break;
				case Calendar.WEDNESDAY:
					s += " (" + getString(R.string.label_wed) + ")";
					break;
				case Calendar.THURSDAY:
					s += " (" + getString(R.string.label_thu) + ")";
					break;
				case Calendar.FRIDAY:
					s += " (" + getString(R.string.label_fri) + ")";
					break;
				case Calendar.SATURDAY:
					s += " (" + getString(R.string.label_sat) + ")";
					break;
				}
				adapter.add(s);
			}
			spinner.setAdapter(adapter);
			spinner.setVisibility(View.VISIBLE);
		}
	}

	//----------------------------------------------------------
	// public void releaseServices()
	//----------------------------------------------------------
	@Override
	public void releaseServices() {
		// Preview Close
		finalizePreview();

		unregisterListeners();

		// 現在のチャンネルの保存
		ChannelBroadcastListManager.getInstance().saveCurrentChannel();

		SlideBarView slidBarView = (SlideBarView) screenLayout.findViewById(R.id.slidbar);
		slidBarView.onShow();
	}

	//----------------------------------------------------------
	// protected void registerListeners()
	//----------------------------------------------------------
	protected void registerListeners() {
		DeviceConnectionManager.getInstance().setContext(this);

		// 登録済みフラグ
		active = true;

		DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(messenger);
		DeviceConnectionManager.getInstance2().sendConnectDevice(messenger, this, false);

		TunerServiceManager.getInstance().detach();
	}

	//----------------------------------------------------------
	// public void unregisterListeners()
	//----------------------------------------------------------
	public void unregisterListeners() {
		DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(messenger);

		active = false;
	}

	/** 番組詳細ダイアログを表示する(AirTuner). */
	private void showProgramDetailDialog() {

		if (programDetailDialog != null) {
			// すでに開いている場合は何もしない
			return;
		}

		programDetailDialog = new ATProgramDetailDialog(this);
		// Mode 2 is used for alternate-source recordings, mode 1 for other recordings and mode 0
		// for live viewing, which also passes the recording state.
		if (PlaybackMode.isRecordingMode() == true) {
			if (CurrentContent.isAlternateSource() == true) {
				programDetailDialog.setProgramId(CurrentContent.getChannelId(), null);
				programDetailDialog.setDialogMode(2);
			} else {
				programDetailDialog.setProgramId(CurrentContent.getChannelId(), null);
				programDetailDialog.setDialogMode(1);
			}
		} else {
			programDetailDialog.setDialogMode(0);
			programDetailDialog.setRecordState(ScheduleManager.isRecordingState());
		}
		// Dismissing clears the field, so the check at the top lets the next request open a new
		// dialog.
		programDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				programDetailDialog = null;
			}
		});
		programDetailDialog.show(getFragmentManager(), STATION_TV);
	}


	/**
	 * initializePreview
	 */
	@Override
	public void initializePreview() {
		if (FeatureFlags.getChannelIndex() == 2) {
			return;
		}
		super.initializePreview();

		deviceErrorCode = 0;
	}

	/**
	 * finalizePreview
	 */
	@Override
	public void finalizePreview() {
		super.finalizePreview();
	}

	/**
	 * Index 0 puts the video surface behind every other child of the root frame.
	 */
	protected void addOverlayView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (screenRootFrameLayout != null) {
			screenRootFrameLayout.addView(surfaceView, 0);
		}
	}

	protected void removeOverlayView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (screenRootFrameLayout != null) {
			screenRootFrameLayout.removeView(surfaceView);
		}
	}

	/** まだ親を持たない場合のみ追加する */
	protected void addHeaderView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (previewView1.getParent() == null && screenRootFrameLayout != null) {
			screenRootFrameLayout.addView(previewView1, 1);
		}
	}

	/** まだ親を持たない場合のみ追加する */
	protected void addFooterView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (previewView2.getParent() == null && screenRootFrameLayout != null) {
			screenRootFrameLayout.addView(previewView2, 2);
		}
	}

	/** surface を再表示し、映像出力位置を更新する */
	protected void refreshOverlay(boolean preview) {
		if (surfaceView != null) {
			surfaceView.setVisibility(View.INVISIBLE);
			surfaceView.setVisibility(View.VISIBLE);

			PlaybackController.setVideoOutputPosition(messenger, this, surfaceView);
			// With preview true the preview is also closed after the output position is re-sent.
			if (preview) {
				finalizePreview();
			}
		}
	}

	/** 
	 * 3桁番号を指定して選局を行う.
	 * @param broadcastType 放送種別
	 * @param threeDigitalNumber 3桁番号
	 */
	private void selectChannelByNumber(int broadcastType, int threeDigitalNumber) {
		AppLogger.logError(STATION_TV, "Enter SelectChannelByThreeDigitalNumber broadcastType = " + broadcastType + ", threeDigitalNumber = " + threeDigitalNumber);

		List<ChannelData> chList = ChannelData.getChannelsByThreeDigitNumber(getApplicationContext(), broadcastType, threeDigitalNumber);

		// Several channels with the same number open a choice dialog, one is selected directly,
		// and none shows the no-channel toast.
		if (chList.size() > 1)
		{
			// チャンネルが複数ある場合はダイアログからユーザに選択させる
			BranchDialog branchDialog = new BranchDialog();
			branchDialog.SetList(chList);
			branchDialog.show(getFragmentManager(), STATION_TV);
			return;
		}
		else if (chList.size() == 1)
		{
			// チャンネルが一つの場合はそれを選択する
			ChannelData data = chList.get(0);
			selectChannelByInfo(data);
		}
		else
		{
			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) no channel");

			// 選局先が無いことを通知
			String noScanErrorMsg = getString(R.string.error_live_arib_e204);
			showLongText(this.getApplicationContext(), noScanErrorMsg);
		}

		AppLogger.logError(STATION_TV, "Exit SelectChannelByThreeDigitalNumber broadcastType = " + broadcastType + ", threeDigitalNumber = " + threeDigitalNumber);
	}

	/** 
	 * 指定されたチャンネルに選局する.
	 * @param target 選局先のチャンネル
	 */
	private void selectChannelByInfo(ChannelData target) {
		AppLogger.logError(STATION_TV, "Enter SelectChannelByThreeDigitalNumber");

		// 現在選局中のものと同じなら何もしない
		if (target.getChannelId().equals(ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId()) == true) {
			return;
		}

		ATSlidChannelBroadcastListView listView = ((ATSplitBar)screenLayout.findViewById(R.id.slidbar)).channelListView;
		// 現在の放送種別のチャンネル一覧から探す
		ChannelData selected = null;
		// Looks first in the current broadcast type's list; a match selects the listed instance,
		// refreshes the list view and returns.
		int type = ChannelBroadcastListManager.getInstance().getCurrentChannel().getBroadcastType();
		List<ChannelData> channellist = ChannelBroadcastListManager.getInstance().getChannelList(type);
		for (Iterator<ChannelData> iterator = channellist.iterator(); iterator.hasNext();) {
			selected = iterator.next();
			if (selected.getChannelId().compareTo(target.getChannelId()) == 0) {
				// 前のチャンネルのお気に入りフラグリセット
				if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
					ChannelBroadcastListManager.getInstance().getCurrentChannel().setFavorite(false);
				}
				// 選局
				selectChannel(selected, true);
				listView.notifyAdapters();	
				return;
			}
		}

		String name = null;
		// サービス種別ごとに選局可否を判定
		switch (target.getServiceType()) {
		case 1:
		case 2:
		case 161:
		case 162:
		case 165:
		case 166:
			name = target.getChannelId();
			break;
		default:
			break;
		}

		int startTime = 0;
		int endTime = 0;
		String title = "";

		if (name != null) {
			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) channelId = " + name);

			listView.notifyAdapters();	

			// 番組情報から名称と表示位置を取得
			List<ProgramInfo2> infoList = ChannelBroadcastListManager.getInstance().queryAllPrograms();
			// Looks for a program whose getTitle equals the channel id. A reminder entry takes its
			// subtitle from a non-reminder program with the same channel and rating but keeps its
			// own times, and the first match ends the search.
			for (ProgramInfo2 info:infoList) {
				if (info.getTitle().compareTo(name)==0) {
					if (info.isReminder()==true) {
						List<ProgramInfo2> infoList2 = ChannelBroadcastListManager.getInstance().queryProgramsByEventAndService(info.getChannel(), info.getRating());
						for (ProgramInfo2 info2: infoList2) {
							if (info2.isReminder()==false) {
								title = info2.getSubtitle();
								startTime = info.getStartTime();
								endTime = info.getEndTime();
							}
						}
					} else {
						title = info.getSubtitle();
						startTime = info.getStartTime();
						endTime = info.getEndTime();
					}
					break;
				}
			}
			target.setUserData(title);
			target.setDisplayPositions(startTime, endTime);

			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) title = " + title);
			// 選局
			selectChannel(target, true);
		} else {
			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) no channel");

			// 選局先が無いことを通知
			String noScanErrorMsg = getString(R.string.error_live_arib_e204);
			showLongText(this.getApplicationContext(), noScanErrorMsg);
		}

		AppLogger.logError(STATION_TV, "Exit SelectChannelByThreeDigitalNumber");
	}

	/**
	 * 設定を読み込みます。
	 */
	private void loadSettings() {

		SharedPreferences settings = getSharedPreferences(AppPreferences.prefsName, MODE_PRIVATE);

		// ペアレンタル設定の値を保持する
		String value = settings.getString("preference_key_parental", null);
		if (value != null) {
			// -1 means no parental setting, which isChannelLocked treats as never locked; a
			// non-numeric value throws.
			selectedIndex = Integer.parseInt(value);
		} else {
			selectedIndex = -1;
		}

		boolean flickCardView = settings.getBoolean("preference_key_flick_card_view", false);
		ATChannelFlickCardView view = (ATChannelFlickCardView)findViewById(R.id.channelflick_view);
		if (view != null) {
			view.setLandscape(flickCardView);
		}
	}

	/**
	 * 設定を読み出して音声遅延を返す
	 * @param isBluetooth true: Bluetooth時　false: Bluetooth時以外
	 */
	private int getAudioDelay (boolean isBluetooth) {

		int ret = 0;
		int delay = 4;
		int delayStep = 100;
		String value;

		SharedPreferences sharedPrefs = getSharedPreferences(AppPreferences.prefsName, MODE_PRIVATE);
		if (isBluetooth == true) {
			value = sharedPrefs.getString("preference_key_bluetooth_audio_delay", null);
			// Bluetooth starts at -4 x 100 = -400 ms and adds (setting - 2) x 100, so a setting of
			// 3 gives -300. Other outputs start at 0, so 2 gives 0 and 4 gives 200.
			ret = -(delay * delayStep);

			if (value != null) {
				int v = Integer.parseInt(value);
				ret += (v-2) * delayStep;
			}
		} else {
			value = sharedPrefs.getString("preference_key_normal_audio_delay", null);
			ret = 0;
			if (value != null) {
				int v = Integer.parseInt(value);
				ret += (v-2) * delayStep;
			}

		}
		return ret;
	}

	

	/**
	 * アプリを終了する
	 */
	protected void exitApplication() {
		releaseServices();

		this.isFullScreenMessageShown = false;
		// Finishes the other activities and shows the slide panel again before finishing this one.
		SlideStateManager.finishActivities();
		SlideStateManager.setSlideVisible(true);
		finish();
		AppLogger.logError("AirTunerServiceSource_log", "Intent EXIT");
	}


	/**
	 * 再起動
	 */
	protected void restartApplication() {
		// Unlike exitApplication, this does not finish the activity. Channel index 3 sets
		// shouldResume and the others set isSuspended, which makes onResume skip its work and lets
		// a later unlocked screen-on open setup.
		SlideStateManager.finishActivities();
		// サービスの解除
		releaseServices();

		// 動画再生状態フラグのセット
		if (FeatureFlags.getChannelIndex() == 3) {
			shouldResume = true;
		} else {
			isSuspended = true;
		}
		WifiLockHolder airTunerState = this.airTunerState;
		if (airTunerState != null) {
			airTunerState.releaseWifiLock();
		}

		// スリープ状態変更
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppLogger.logError("AirTunerServiceSource_log", "setRestartApp");
	}

	/**
	 * 新セットアップアプリ(EasySetting)を起動
	 */
	protected void openEasySettings() {

		// Saves the web page's URL, releases the services, opens the device search screen with
		// IsFirst false and finishes this activity.
		ATSplitBar slidBarView = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
		if (slidBarView != null) {
			slidBarView.saveCurrentUrl();
		}
		// サービスの解除
		releaseServices();

		Intent intent = new Intent(this, EasySettingDeviceSearchActivity.class);
		intent.putExtra("IsFirst", false);

		startActivity(intent);

		finish();
	}

	/**
	 * 通信エラーダイアログを表示する
	 */
	protected void showCommunicationError() {
		// ダイアログ表示済みの場合、showの重複抑止のため何もしない
		if (comErrorShowing == true) {
			// Only onCreate resets the flag, so the dialog shows at most once per launch; its OK
			// opens setup.
			return;
		}
		// ダイアログ表示フラグON
		comErrorShowing = true;
		try {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
			builder.setMessage(R.string.error_at_com_1001);
			builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openEasySettings();
				}
			});
			AlertDialogFragment.show(this, builder);
		} catch (IllegalStateException e) {
		}
	}
	private int lastErrorId = 0;
	private long lastBackPress = 0; // 最後にエラーダイアログを表示した時刻
	/**
	 * 機器のエラー状態をダイアログに表示する(AirTuner用).
	 * 
	 * @param fatal エラー文言の選択に使うフラグ
	 */
	protected void showErrorDialog(boolean fatal) {
		// ダイアログ表示済みの場合、showの重複抑止のため何もしない
		if (errorShowing == true) {
			return;
		}
		// ダイアログ表示フラグON
		errorShowing = true;
		deviceErrorCode = 0;
		try {
			int detailMessageId = FeatureFlags.getErrorStringId(fatal);

			// 同じエラーを連続で表示しないようにする
			long now = System.currentTimeMillis();
			// The same message within 10 s is skipped: shown at t = 0, the same id at t = 4 s is
			// skipped and at t = 12 s is shown again. A different id always shows.
			if ((lastErrorId == detailMessageId) && (now < lastBackPress + 10000)) { // 前回の表示から10秒以内のみスキップする
				errorShowing = false;
				return;
			} else {
				lastErrorId = detailMessageId;
				lastBackPress = now;
			}
			// 表示中の同じダイアログを除去する
			
			final String tag = getString(R.string.error_at_com_1000);
			// A dialog still under the same tag is removed before the new one is shown.
			if (getFragmentManager().findFragmentByTag(tag)!= null){ 
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				if (transaction != null) {
					transaction.remove(getFragmentManager().findFragmentByTag(tag)); 
					transaction.addToBackStack(null); 
					transaction.commit(); 
				}
			}
			ErrorDialog dialog = new ErrorDialog();
			Bundle args = new Bundle();
			args.putInt("messageId", detailMessageId);
			dialog.setArguments(args);


			dialog.show(getFragmentManager(), tag);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Reads its message id from the arguments, so a recreated dialog shows the same text.
	 * Dismissal clears errorShowing so the next error can show.
	 */
	public static final class ErrorDialog extends DialogFragment  implements DialogInterface.OnClickListener {

		private int mMessageId = -1;

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			Activity act = getActivity();
			if (act instanceof ATScreenActivity) {
				((ATScreenActivity) act).errorShowing = false;
			}
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			mMessageId = getArguments().getInt("messageId");
			AlertDialog dialog =  new AlertDialog.Builder(getActivity())
			.setMessage(mMessageId)
			.setPositiveButton(R.string.label_general_ok, this)
			.create();
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dismiss();
			} 
		}		
	}

	private boolean enabled = true;

	
	/**
	 * タイムアウト処理
	 */
	public void sendTimeoutMessage() {

		// 定期観測一旦ストップ
		cancelInactivityTimer();

		// 送信済みの場合は何もしない
		if (stopRequested == true) {
			return;
		}

		// stopRequested makes 1026 go out only once, and startInactivityTimer does not start again
		// after it.
		TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1026, 0, 0, (Object)null, (String)null, (Parcelable)null);

		stopRequested = true;
	}

	/**
	 * 定期観測をスタートさせる
	 * 
	 */
	private void startInactivityTimer() {
		// 前回のタイマーがある場合は何もしない
		if (autoHideTimer2 != null) {
			return;
		}
		// 停止要求送信後は監視を再開しない
		if (stopRequested == true) {
			return;
		}
		// One 30-second countdown with no ticks that sends the timeout once when it finishes.
		autoHideTimer2 = new CountDownTimer(30000, 30000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			// 30秒経過でタイムアウト処理を行う
			@Override
			public void onFinish() {
				sendTimeoutMessage();
			}
		};
		autoHideTimer2.start();
	}

	/**
	 * 定期観測のストップ
	 */
	private void cancelInactivityTimer() {
		CountDownTimer autoHideTimer2 = this.autoHideTimer2;
		if (autoHideTimer2 != null) {
			autoHideTimer2.cancel();
		}
		this.autoHideTimer2 = null;
	}

	/**
	 * ステータス要求を送信する
	 */
	public void sendStatusRequest() {
		TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1006, 0, 0, (Object)null, (String)null, (Parcelable)null);
	}

	/** ポーリング要求を送信する */
	private void sendPollRequest() {
		TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 2011, 0, 0, (Object)null, (String)null, (Parcelable)null);
	}

	
	/**
	 * OK and cancel both lead to the init dialog. Each path of that dialog starts the preview, and
	 * its OK also sends 1017, whose reply shows the format result.
	 */
	protected void showHddFoundDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.label_hdd_found);
		alertDialog.setPositiveButton(this.getText(R.string.label_general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showHddInitDialog();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showHddInitDialog();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showHddInitDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.label_setting_hdd_init_run_msg);
		alertDialog.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1017, 0, 0, (Object)null, (String)null, (Parcelable)null);
				initializePreview();
			}
		});
		alertDialog.setNegativeButton(this.getText(R.string.label_general_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initializePreview();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				initializePreview();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	//----------------------------------------------------------
	// public boolean dispatchKeyEvent(KeyEvent event)
	//----------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (isAnyPanelVisible()) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return super.dispatchKeyEvent(event);

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return super.dispatchKeyEvent(event);

			default:
				break;
			}
		} else if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Backキーの押下が可能な場合のみ処理する
			if (handleBackKey(event) == false){
				return true;
			}
		} else {
			return super.dispatchKeyEvent(event);
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isPanelShowingOrLive() == true) {
				if (handleBackPress()) {
					return true;
				}
			}
			// 全画面表示中は元に戻す
			ATSplitBar slidBarView = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
			if (slidBarView != null && slidBarView.isFullScreen() == true) {
				slidBarView.resetWindow();
				return true;
			}
			if (exitPending) {
				exitApplication();
				return true;
			}

			AppUtils.showShortToast(this, R.string.label_confirm_app_close_retry);
			exitPending = true;
			// Clears the exit window after 20 seconds, so a later back press only shows the toast
			// again.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 20000);
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Closes one layer per call: the search results' selection or the results, then the search,
	 * then the guide. Returns false when none is open.
	 */
	private boolean handleBackPress() {
		if (programSearchResultView.getVisibility() == View.VISIBLE) {
			if (programSearchResultView.hasSelection() == true) {
				programSearchResultView.resetSelection();
				return true;
			}
			programSearchResultView.setVisibility(View.GONE);
			programSearchView.setVisibility(View.VISIBLE);
			channelSwitcher.setVisible(false);
			updateActionBarTitle(null, false, true);
			return true;
		}
		else if (programSearchView.getVisibility() == View.VISIBLE) {
			programSearchView.setVisibility(View.GONE);
			programListView.setVisibility(View.VISIBLE);
			channelSwitcher.setVisible(true);
			updateActionBarTitle(null, false, true);
			if (isFirstLaunch == true) {
				isFirstLaunch = false;
				programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
			}
			return true;
		}
		else if (programListView.getVisibility() == View.VISIBLE) {
			// Closing the guide marks it inactive, reschedules the program-end timer, lays out the
			// video again and restores the subtitle output.
			programListActive = false;
			programListView.finalize();
			programListView.setVisibility(View.GONE);
			channelSwitcher.setVisible(false);
			scheduleNextProgramUpdate();
			
			ChannelData channelData = ChannelBroadcastListManager.getInstance().getCurrentChannel();
			if (channelData == null) {
				AppLogger.logError("StationTV", "BackFromProgramView channel null");
			}
			else {
				AppLogger.logError("StationTV", "BackFromProgramView channel = " + channelData.getChannelName());
			}
			updateActionBarTitle(channelData, true, true);
			updateVideoLayout(true);
			PlaybackController.applySubtitleAndTextSuper(messenger, this, false);
			return true;
		}

		return false;
	}

	 /**
	  * パネルが展開されているか判定する。
	  *
	  * @return パネルの展開状態
	  */
	private boolean isAnyPanelVisible() {
		if (programSearchResultView.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (programSearchView.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (programListView.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * パネルが展開されているかを返す。番組表はチャンネル種別が 2 の時は対象外。
	 */
	private boolean isPanelShowingOrLive() {
		if (programSearchResultView.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (programSearchView.getVisibility() == View.VISIBLE) {
			return true;
		}
		return programListView.getVisibility() == View.VISIBLE && FeatureFlags.getChannelIndex() != 2;
	}

	/**
	 * Groups related codes under one shown code (the A102 group, and E201 with E202) and shows it.
	 * A FINISHED type clears the display unless A103 is shown, so EC01 shows as A102 and A103
	 * stays until 4009 clears it.
	 */
	private void applyErrorNotify(NotifyDescript notifyDescript, OccurredType occurredType) {
		int notifyCode = NotifyDescript.PLAY_NOERR.toValue();
		
		switch(notifyDescript) {
		case BCAS_REMOVE:			// B-CASカードが挿入されていない
			notifyCode = NotifyDescript.BCAS_REMOVE.toValue();
			break;
		case BCAS_ERROR_8901:		// ARIBエラー：8901
			notifyCode = NotifyDescript.BCAS_ERROR_8901.toValue();
			break;
		case BCAS_ERROR_8902:		// ARIBエラー：8902
			notifyCode = NotifyDescript.BCAS_ERROR_8902.toValue();
			break;
		case BCAS_ERROR_8903:		// ARIBエラー：8903
			notifyCode = NotifyDescript.BCAS_ERROR_8903.toValue();
			break;
		case BCAS_ERROR_A102:		// ARIBエラー：A102		以下のエラーは一括でA102をセットし、表示する
		case BCAS_ERROR_ECFF:		//			 ARIBエラー：ECFF
		case BCAS_ERROR_EC01:		//			 ARIBエラー：EC01
		case BCAS_ERROR_A105:		//			 ARIBエラー：A105
		case BCAS_ERROR_A106:		//			 ARIBエラー：A106
		case BCAS_ERROR_A107:		//			 ARIBエラー：A107
			notifyCode = NotifyDescript.BCAS_ERROR_A102.toValue();
			break;
		case BCAS_ERROR_A103:		// ARIBエラー：A103
			notifyCode = NotifyDescript.BCAS_ERROR_A103.toValue();
			break;
		case BCAS_ERROR_A1FF:		// ARIBエラー：A1FF
			notifyCode = NotifyDescript.BCAS_ERROR_A1FF.toValue();
			break;
		case ARIB_ERROR_E200:	// ARIBエラー：E200
			notifyCode = NotifyDescript.ARIB_ERROR_E200.toValue();
			break;
		case ARIB_ERROR_E201:		// ARIBエラー：E201		以下、2個のエラーは一括でE202をセットし、表示する
		case ARIB_ERROR_E202:		// ARIBエラー：E202
			notifyCode = NotifyDescript.ARIB_ERROR_E202.toValue();
			break;
		case ARIB_ERROR_E203:		// ARIBエラー：E203
			notifyCode = NotifyDescript.ARIB_ERROR_E203.toValue();
			break;
		case ARIB_ERROR_E204:		// ARIBエラー：E204
			notifyCode = NotifyDescript.ARIB_ERROR_E204.toValue();
			break;
		case ARIB_ERROR_E209:		// ARIBエラー：E209
			notifyCode = NotifyDescript.ARIB_ERROR_E209.toValue();
			break;
		case ARIB_ERROR_E210:		// ARIBエラー：E210
			notifyCode = NotifyDescript.ARIB_ERROR_E210.toValue();
			break;		
		case CAS_ERROR_EC21:		//	ARIBエラー：EC21
			notifyCode = NotifyDescript.CAS_ERROR_EC21.toValue();
			break;		
		case CAS_ERROR_EC22:		//	ARIBエラー：EC22
			notifyCode = NotifyDescript.CAS_ERROR_EC22.toValue();
			break;		
		case CAS_ERROR_EC23:		//	ARIBエラー：EC23
			notifyCode = NotifyDescript.CAS_ERROR_EC23.toValue();
			break;		
			default:
				break;
		}

		// エラーがあるときは表示要求
		if (notifyCode != NotifyDescript.PLAY_NOERR.toValue()) {
			if (errorNotifier != null) {
				errorNotifier.show(notifyCode);
			}
		}

		// エラー終了時は表示をリセット（A103 表示中を除く）
		if (occurredType == OccurredType.FINISHED) {
			
			if (errorNotifier != null) {
				if (errorNotifier.getDisplayedItem() != NotifyDescript.BCAS_ERROR_A103.toValue()) {
					errorNotifier.resetDisplayed();
				}
			}
		}
	}

	/**
	 * エラー通知メッセージ表示
	 * @param errorCode
	 */
	private void showErrorMessage(int errorCode) {
		String message = null;
		NotifyDescript notifyCode = NotifyDescript.fromValue(errorCode);
		
		switch (notifyCode) {
		case BCAS_REMOVE:
			message = getString(R.string.error_live_bcas_check);
			break;
		case BCAS_ERROR_8901:
			message = getString(R.string.error_live_arib_8901);
			break;
		case BCAS_ERROR_8902:
			message = getString(R.string.error_live_arib_8902);
			break;
		case BCAS_ERROR_8903:
			message = getString(R.string.error_live_arib_8903);
			break;
		case BCAS_ERROR_A102:
		case BCAS_ERROR_ECFF:	// ARIBエラー：ECFF
		case BCAS_ERROR_EC01:	// ARIBエラー：EC01
		case BCAS_ERROR_A105:	// ARIBエラー：A105
		case BCAS_ERROR_A106:	// ARIBエラー：A106
		case BCAS_ERROR_A107:	// ARIBエラー：A107
			message = getString(R.string.error_live_arib_ec01);
			break;
		case BCAS_ERROR_A103:	// ARIBエラー：A103
			message = getString(R.string.error_live_arib_a103);
			break;
		case BCAS_ERROR_A1FF:	// ARIBエラー：A1FF
			message = getString(R.string.error_live_arib_a1ff);
			break;
		case ARIB_ERROR_E200: 	// ARIBエラー：E200
			message = getString(R.string.error_live_arib_e200);
			break;
		case ARIB_ERROR_E201:	// ARIBエラー：E201		以下、2個のエラーは一括でE202に区分けする
		case ARIB_ERROR_E202:	// ARIBエラー：E202
			message = getString(R.string.error_live_arib_e202);
			break;
		case ARIB_ERROR_E203:	// ARIBエラー：E203
			message = getString(R.string.error_live_arib_e203);
			break;
		case ARIB_ERROR_E204:	// ARIBエラー：E204
			message = getString(R.string.error_live_arib_e204);
			break;
		case ARIB_ERROR_E209:	// ARIBエラー：E209
			message = getString(R.string.error_live_arib_e209);
			break;
		case ARIB_ERROR_E210:	// ARIBエラー：E210
			message = getString(R.string.error_live_arib_e210);
			break;
		case CAS_ERROR_EC21:	//	ARIBエラー：EC21
			message = getString(R.string.error_live_arib_ec21);
			break;
		case CAS_ERROR_EC22:	//	ARIBエラー：EC22
			message = getString(R.string.error_live_arib_ec22);
			break;
		case CAS_ERROR_EC23:	//	ARIBエラー：EC23
			message = getString(R.string.error_live_arib_ec23);
			break;
		case NOT_REGISTERED:
			message = getString(R.string.label_setting_nextv_error_select_channel);
			break;
		case REMOTE_VIEWING_PROHIBITED:
			message = getString(R.string.label_selectchannel_nextv_remoteprohibit_channel);
			break;
		default:
			break;
		}
		
		// Codes without a message leave the text view as it is.
		if (message != null) {
			TextView errorMessageText = (TextView)findViewById(R.id.error_message_text);
			if (errorMessageText != null) {
				errorMessageText.setText(message);
				errorMessageText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * エラーメッセージ削除
	 */
	private void hideErrorMessage() {
		// エラーメッセージを削除する
		TextView errorMessageText = (TextView)findViewById(R.id.error_message_text);
		if(errorMessageText != null) {
			errorMessageText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * アクションバーの Typeface を設定する。
	 */
	protected void applyActionBarTypeface() {
		// typeface を取得する。取得できなければ終了
		Typeface typeface = FontLoader.getTypeface(this, getResources().getAssets());
		// A null typeface from FontLoader keeps the default fonts.
		if (typeface == null) {
			return;
		}

		LinearLayout layout = (LinearLayout)getActionBar().getCustomView();

		// CustomActionView の ChannelName の Typeface
		TextView channelName = (TextView)layout.findViewById(R.id.action_bar_channel_name_text);
		if (channelName != null) {
			channelName.setTypeface(typeface);
		}

		// ProgramName の Typeface
		TextView programName = (TextView)layout.findViewById(R.id.action_bar_program_name_text);
		if (programName != null) {
			programName.setTypeface(typeface);
		}
	}

	private void setSecureWindow() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	// PIN コード認証画面を表示すべきか判定
	protected boolean requestPinCheck(int index, String channelId, boolean showPinView) {

		if (isChannelLocked(index) == true) {
			// ロック済み
			if (lastChannelId == null || (lastChannelId != null && channelId.equals(lastChannelId) == false)) {
				this.lockedProgramId = channelId;
				if (showPinView == true) {
					return showPinDialog();
				}
				else {
					return true;
				}
			}
		}
		else {
			// ロックされていない
			if (isStopPending == true) {
				TunerCommands.startRecordingFor(messenger, 0, "");
			}
			lockedProgramId = null;
			lastChannelId = null;
			isStopPending = false;
		}
		return false;
	}

	/**
	 * A nonzero rating is raised by 3 and locks when the setting index is below it. Rating 12
	 * becomes 15, so setting 13 locks and setting 15 does not; rating 0 never locks.
	 */
	protected boolean isChannelLocked(int index) {
		
		if (index != 0) {
			index += 3;
		}
		
		return selectedIndex != -1 && selectedIndex < index;
	}

	/**
	 * The first call stops the polling, hides the banner, closes and (in live mode) restarts the
	 * preview, then sends startRecordingFor 1 with the stored label. Later calls return false
	 * until requestPinCheck clears isStopPending.
	 */
	protected boolean showPinDialog() {
		
		if (isStopPending == false) {
			isStopPending = true;
			stopStatusPolling();
			
			setChannelInsertVisible(false);
			refreshOverlay(true);
			
			isLoading = true;
			// プレビュー
			if (PlaybackMode.isRecordingMode() == false) {
				initializePreview();
			}
			
			String message = getSharedPreferences(AppPreferences.prefsName, 0).getString("preference_key_label_pin_update", null);
			TunerCommands.startRecordingFor(messenger, 1, message);
			return true;
		}
		return false;
	}

	/**
	 * チャンネル番組の更新
	 */
	private void refreshChannelViews() {
		// スライドバーを非表示化
		SlideBarView slidbar = (SlideBarView)screenLayout.findViewById(R.id.slidbar);
		if (slidbar != null) {
			slidbar.onHide();
		}

		//  チャンネルリスト更新
		if(dialogFragment != null) {
			((ATChannelListDialog)dialogFragment).updateChannelBroadcastList();
		}

		// チャンネル ＆ フリックカード
		refreshChannelFlickCards();
	}

	/**
	 * Refreshes the channel dialog, the current channel's schedule and the flick cards before
	 * returning the inherited list.
	 */
	@Override
	public List<ProgramInfo2> getChannelList(){
		//  チャンネルリスト更新
		if(dialogFragment != null) {
			((ATChannelListDialog)dialogFragment).updateChannelBroadcastList();
		}

		// 番組表の更新
		updateCurrentChannel();

		// フリックカードの更新
		refreshChannelFlickCards();

		return super.getChannelList();
	}

	/**
	 * 定期的な状態確認を開始する
	 */
	private void startStatusPolling() {
		if (autoHideTimer == null) {
			autoHideTimer = new CountDownTimer(500L, 500L) {
				@Override
				public void onTick(long millisUntilFinished) {
						// Nothing
				}

				@Override
				public void onFinish() {
					// ステータス要求
					if(CurrentContent.isAlternateSource() == true) {
						TunerCommands.resumeContent(messenger);
					}
					else {
						TunerCommands.pauseContent(messenger);
					}
					// 次のスケジュール
					autoHideTimer.start();
				}
			};
		}
		autoHideTimer.start();
	}

	/**
	 * 定期的な状態確認を終了する
	 */
	private void stopStatusPolling() {
		// タイマー終了
		if (autoHideTimer != null) {
			autoHideTimer.cancel();
		}
	}

	/**
	 * 保護画像と終了画像の表示状態を更新する
	 */
	private void updateProtectionFrames() {
		AppLogger.logError("StationTV", "showProtectionBestShot:" + PlaybackMode.isMode51());
		FrameLayout protectionBestShotFrame = (FrameLayout)findViewById(R.id.protection_bestshot_framelayout);
		if (protectionBestShotFrame != null) {
			if (PlaybackMode.isMode51() == true) {
				protectionBestShotFrame.setVisibility(View.VISIBLE);
			}
			else {
				protectionBestShotFrame.setVisibility(View.INVISIBLE);
			}
		}
		FrameLayout finishEndFrame = (FrameLayout)findViewById(R.id.finishend_framelayout);
		if (finishEndFrame != null) {
			if (PlaybackMode.isMode54() == true) {
				finishEndFrame.setVisibility(View.VISIBLE);
			}
			else {
				finishEndFrame.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 保護画像と終了画像を非表示化する
	 */
	private void clearProtectionFrames() {
		FrameLayout bestShot = (FrameLayout)findViewById(R.id.protection_bestshot_framelayout);
		if(bestShot != null) bestShot.setVisibility(View.INVISIBLE);
		FrameLayout finishEnd = (FrameLayout)findViewById(R.id.finishend_framelayout);
		if(finishEnd != null) finishEnd.setVisibility(View.INVISIBLE);
	}

	private void showSeekingProgress() {

		FrameLayout seekingProgressLayout = (FrameLayout)findViewById(R.id.seeking_progress_framelayout);
		if (seekingProgressLayout != null) {
			seekingProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideSeekingProgress() {

		FrameLayout seekingProgressLayout = (FrameLayout)findViewById(R.id.seeking_progress_framelayout);
		if (seekingProgressLayout != null) {
			seekingProgressLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void clearWifiPreferences() {
		
		SharedPreferences sharedPreferences = getSharedPreferences(AppPreferences.prefsName, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Putting null removes each key from the preferences.
		editor.putString("preference_key_wifi_mode", null);
		editor.putString("preference_key_wifi_24_channel", null);
		editor.putString("preference_key_wifi_52_channel", null);
		editor.putString("preference_key_wifi_dhcp", null);
		editor.putString("preference_key_wifi_ssid", null);
		editor.putString("preference_key_wifi_connecting", null);
		editor.commit();
	}

	/**
	 * All three toast helpers place the toast at the top centre, moved down by the video top in
	 * instanceCounter.
	 */
	public final static void showLongText(Context context, CharSequence text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, instanceCounter);
		toast.show();
	}

	public final static void showLongResText(Context context, int textId) {
		Toast toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, instanceCounter);
		toast.show();
	}

	public final static void showShortResText(Context context, int textId) {
		Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, instanceCounter);
		toast.show();
	}
	

	/**
	 * Stops playback, loads the content by id with the current alternate-source setting and, if
	 * that works, restarts it unplayed in mode 52. The alternate source then picks the audio
	 * output by whether an external SD card exists; otherwise the split bar is refreshed.
	 */
	private void applyChannel(String channelId) {
		isLoading = false;

		PlaybackMode.setMode(52);

		// 再生を停止
		PlaybackController.stopPlayback(messenger);

		// 再生対象の変更
		boolean isSuccess = CurrentContent.loadCurrent(this, channelId, CurrentContent.isAlternateSource());
		if(isSuccess == true) {
			PlaybackController.setPlayed(false);
			PlaybackController.setRecording(false);

			// 再生を再開
			PlaybackController.startPlayback(messenger);

		}

		if (CurrentContent.isAlternateSource() == true) {
			// 外部 SD カードの有無に応じて反映
			if (SdCardUtility.getExternalSdCardPath() == null) {
				applyAudioOutput(false);
			}
			else {
				applyAudioOutput(true);
			}
		}
		else {
			refreshSplitBar();
		}
	}

	/**
	 * On a successful preview load it shows the banner as source 11, then requests the content
	 * through playRecordContent, or applies it directly for the alternate source.
	 */
	private void selectChannel3(String channelId) {
		boolean isSuccess = CurrentContent.loadPreview(this, channelId);
		if(isSuccess == true) {
			openChannelInsert(1, 11);
			if (CurrentContent.isAlternateSource() == false) {
				showMessage(channelId);
			}
			else {
				applyChannel(channelId);
			}
		}
	}

	private void refreshPlaybackList(final String removeChannelId) {

		// The recording state is captured before ScheduleManager.init, so a change caused by the
		// refresh triggers refreshAllViews.
		boolean isRecording = ScheduleManager.isRecordingState();

		// リストの更新
		if (removeChannelId == null) {
			ContentRepository.getInstance().refresh(this);
		}
		else {
			ContentRepository.getInstance().removeItem(this, removeChannelId);
		}
		List<RecordedContent2> repository = ContentRepository.getInstance().getItems();

		// 録画状態を更新
		ScheduleManager.refresh(this);

		ATScreenPlayControllerKeyView playerController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);

		// 録画中のコンテンツの作成時刻をコントローラに反映
		for (RecordedContent2 recordedContent: repository) {

			if (recordedContent.isRecordingFlag() == false) {
				continue;
			}

			if (playerController != null) {
				playerController.updateClock(recordedContent.getCreationTime() * 1000L);
			}

			break;
		}

		if (isRecording != ScheduleManager.isRecordingState()) {
			refreshAllViews();
		}

		// スプリットバー更新
		refreshSplitBar();
	}

	/**
	 * Internal recordings are always loaded; SD recordings only when the flag is true, and the
	 * same flag enables the copy list.
	 */
	private void applyAudioOutput(boolean isSourceDisplay) {

		RecordedContentQuery.loadContentsByStorage(this, RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Internal), true);

		if (isSourceDisplay == true) {

			RecordedContentQuery.loadContentsByStorage(this, RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Sd), false);
		}

		setSplitBarEnabled(isSourceDisplay);
	}

	private void refreshSplitBar() {

		ATSplitBar splitBar = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
		if (splitBar != null) {
			splitBar.refreshRecList();
		}
	}

	private void setSplitBarEnabled(boolean enabled) {

		ATSplitBar splitBar = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
		if (splitBar != null) {
			splitBar.setCopyListEnabled(enabled);
		}
	}

	private void applyPlayback(boolean isSourceDisplay) {

		// Reloads the current content. Content that cannot play resets the creation time and seek
		// range only when a creation time was set.
		CurrentContent.loadCurrent(this, CurrentContent.getChannelId(), isSourceDisplay);

		if (CurrentContent.isPlayable() == false) {
			// コントローラの時間などを更新
			ATScreenPlayControllerKeyView screenController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);
			if (screenController != null) {
				if (screenController.getCreationTime() != 0) {
					screenController.setCreationTime(0);
					lastSeekTime = 0;
					screenController.setSeekBarState(screenController.getSeekBarProgress(), CurrentContent.getPlaybackPosition() * 1000L);
				}
			}
		}
	}

	/**
	 * Opens the detail dialog for the given ids unless one is already open; dismissing it clears
	 * the field.
	 */
	private void showProgramDetail(int tunerId, int programId, String reservationId) {

		if(programDetailDialog != null) {
			return;
		}
		programDetailDialog = new ATProgramDetailDialog(this);
		programDetailDialog.setReservationId(reservationId);
		programDetailDialog.setProgramId(Integer.toString(tunerId), Integer.toString(programId));
		programDetailDialog.setDialogMode(0);
		programDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				programDetailDialog = null;
			}
			
		});
		programDetailDialog.setRecordState(ScheduleManager.isRecordingState());

		programDetailDialog.show(getFragmentManager(), "StationTV");
	}

	private void updateCurrentChannel() {
		// 現在のチャンネルの番組表更新
		ChannelData currentChannel = ChannelBroadcastListManager.getInstance().getCurrentChannel();
		if (currentChannel != null) {
			ReservationScheduleManager.getInstance().loadChannelSchedule(this, currentChannel.getChannelId());
		}
	}

	private void resetChannelState() {
		
		isLoading = false;
		PlaybackController.stopPlayback(messenger);

		CurrentContent.clear(null);
		PlaybackMode.setMode(3);

		PlaybackController.startPlayback(messenger);
	}

	/**
	 * Restarts the controller's timer, updates the recording icon in live mode and follows a
	 * recording's channel. Views are refreshed when the recording state changed, and a status
	 * request is sent when asked.
	 */
	private void refreshAfterUpdate(boolean isStatusPolling) {

		// 録画詳細を更新
		boolean isRecording = ScheduleManager.isRecordingState();
		ScheduleManager.refresh(this);

		ATScreenPlayControllerKeyView screenController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);
		if (screenController != null) {
			screenController.startTimer();
		}

		if (PlaybackMode.isRecordingMode() == false) {
			refreshRecordingIcon(ScheduleManager.isRecordingState());
		}

		checkRecordingChannelChange();

		if (isRecording != ScheduleManager.isRecordingState()) {
			refreshAllViews();
		}

		if (isStatusPolling == true) {
			// 状態要求
			sendStatusRequest();
		}
	}

	/**
	 * Refreshes every view that shows the recording state: the split bar list, the channel dialog,
	 * the flick cards and the detail dialog.
	 */
	private void refreshAllViews() {

		// スライドバーのUI
		ATSplitBar splitBar = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
		if (splitBar != null) {
			splitBar.refreshProgramList();
		}

		//  チャンネルリスト更新
		if(dialogFragment != null) {
			((ATChannelListDialog)dialogFragment).updateChannelBroadcastList();
		}

		// フリックカード更新
		ATChannelFlickCardView flickCardView = (ATChannelFlickCardView)findViewById(R.id.channelflick_view);
		if (flickCardView != null) {
			flickCardView.notifyAdapters();
		}

		// 録画状態の変化を伝える
		ATProgramDetailDialog programDetailDialog2 = programDetailDialog;
		if (programDetailDialog2 != null) {
			programDetailDialog2.updateRecordingState();
		}
	}

	/**
	 * Only in tuner mode or modes 6 to 12, outside channel index 2 and recording playback, while a
	 * recording runs and before streaming started. Modes 6 to 12 always select the recording's
	 * channel, and others only switch and show a toast when it differs.
	 */
	private void checkRecordingChannelChange() {

		if (FeatureFlags.isTunerMode() == false && FeatureFlags.isMode6To12() == false) {
			return;
		}
		if (FeatureFlags.getChannelIndex() == 2) {
			return;
		}

		if (PlaybackMode.isRecordingMode() == true) {
			return;
		}

		if (ScheduleManager.isRecordingState() == false) {
			return;
		}

		if (isStreamingStarted == true) {
			return;
		}

		String oldChannelId = ScheduleManager.getActiveLabel();
		String currentChannelId = null;

		ChannelData channelData = ChannelBroadcastListManager.getInstance().getCurrentChannel();
		if (channelData != null) {
			currentChannelId = channelData.getChannelId();
		}

		if (FeatureFlags.isMode6To12() == true) {
			if (oldChannelId != null) {
				selectChannelById(oldChannelId, false);
			}
		}
		else if (currentChannelId != null && oldChannelId != null && currentChannelId.compareTo(oldChannelId) != 0) {
			// 現在表示中のチャンネル情報をクリア
			ATScreenPlayControllerKeyView screenController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);
			if (screenController != null) {
				screenController.updateProgramTimes(null);
			}
			selectChannelById(oldChannelId, false);
			showLongResText(this, R.string.label_rec_channel_change);
		}
	}
    protected long timestamp = 0L;

    /**
     * Asks for a three-digit channel number. onResume replaces the OK listener so that a shorter
     * entry keeps the dialog open with a toast instead of closing it.
     */
    public static final class ThreeNumberChDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private EditText mEditText = null;
        private AlertDialog mDialog;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(3);

            mEditText = new EditText(getActivity());
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText.setFilters(filterArray);

            final FrameLayout fl = new FrameLayout(getActivity());
            fl.setPadding(50, 50, 50, 50);
            fl.addView(mEditText);

            mDialog = (new AlertDialog.Builder(getActivity()))
                    .setTitle(R.string.dc006_title)
                    .setView(fl)
                    .setNegativeButton(R.string.dc006_cancel, this)
                    .setPositiveButton(R.string.dc006_ok, this)
                    .create();

            mDialog.setCanceledOnTouchOutside(false);

            final Window dialogWindow = mDialog.getWindow();
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return mDialog;
        }

        @Override
        public void onResume() {
            super.onResume();

            final Button positiveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if (positiveButton == null) {
                return;
            }

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mEditText == null) {
                        return;
                    }

                    final String txt = mEditText.getText().toString();

                    if (txt.length() < 3) {
                        // 3桁でない場合はダイアログを閉じない
                        showShortResText(getActivity(), R.string.error_three_digital_number);
                        return;
                    }

                    dismiss();

                    final ChannelData ch = ChannelBroadcastListManager.getInstance().getCurrentChannel();
                    if (ch != null) {
                        int currentGroup = ch.getBroadcastType();
                        final Activity act = getActivity();
                        if (act != null && act instanceof ATScreenActivity) {
                            final ATScreenActivity atsact = (ATScreenActivity) act;
                            // The field only accepts digits and at most three, so 011 parses to 11
                            // and is looked up in the current channel's broadcast type.
                            atsact.selectChannelByNumber(currentGroup, Integer.parseInt(txt));
                        }
                    }
                }
            });
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                dismiss();
            }
        }
    }

    /**
     * Lets the user choose among channels that share a number; SetList must be called before the
     * dialog is shown.
     */
    public static final class BranchDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

        private ListView mChannelListView;
        private List<ChannelData> mChannelList = null;

        public void SetList(final List<ChannelData> channelList) {
            mChannelList = channelList;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            if (mChannelList == null) {
                return null;
            }

            mChannelListView = new ListView(getActivity());
            final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            for (final ChannelData ch : mChannelList) {
                listAdapter.add(ch.getChannelNumber() + " " + ch.getChannelName());
            }

            mChannelListView.setAdapter(listAdapter);
            mChannelListView.setOnItemClickListener(this);

            final FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.addView(mChannelListView);

            final AlertDialog dialog = (new AlertDialog.Builder(getActivity()))
                    .setTitle(R.string.dc007_title)
                    .setNegativeButton(R.string.dc007_cancel, this)
                    .setView(frameLayout)
                    .create();

            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            this.dismiss();
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            this.dismiss();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                atsact.selectChannel(mChannelList.get(position), true);
            }
        }
    }

    /**
     * Channel picker. Picking a different channel, or any channel while a recording runs in modes
     * 6 to 12, closes the picker and selects it. Dismissal clears the activity's dialogFragment so
     * other code stops updating it.
     */
    public static final class ATChannelListDialog extends DialogFragment {
        View layout_;
        ATSlidChannelBroadcastListView slidChannelListViewLayout_;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            final View layout =
                    layoutInflater.inflate(R.layout.dialog_channel_broadcast_list_at, null);
            layout_ = layout;

            slidChannelListViewLayout_ = (ATSlidChannelBroadcastListView) layout.findViewById(R.id.slidchannelbroadcastlistview);
            slidChannelListViewLayout_.refresh();

            final ATChannelListTabHost mTabHost = (ATChannelListTabHost) layout.findViewById(android.R.id.tabhost);
            mTabHost.setup();
            mTabHost.setViewPager(slidChannelListViewLayout_.getViewPager());
            slidChannelListViewLayout_.setTabHost(mTabHost);
            slidChannelListViewLayout_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final ChannelData ch = (ChannelData) parent.getItemAtPosition(position);
                    final String selected_channel_id = ch.getChannelId();
                    if (selected_channel_id != null) {
                        if ((FeatureFlags.isMode6To12() && ScheduleManager.isRecordingState())
                                || !selected_channel_id.equals(ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId())) {
                            ATChannelListDialog.this.dismiss();
                            final Activity act = getActivity();
                            if (act != null && act instanceof ATScreenActivity) {
                                final ATScreenActivity atsact = (ATScreenActivity) act;
                                atsact.selectChannel(ch, true);
                            }
                        }
                    }
                }
            });

            final ChannelData ch = ChannelBroadcastListManager.getInstance().getCurrentChannel();
            if (ch != null) {
                final int currentGroup = ch.getBroadcastType();
                mTabHost.setCurrentBroadcast(currentGroup);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.TransparentDialogStyle).setView(layout);

            return builder.create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                atsact.dialogFragment = null;
            }
        }

        public void updateChannelBroadcastList() {
            if (slidChannelListViewLayout_ != null) {
                slidChannelListViewLayout_.notifyAdapters();
            }
        }
    }

    /**
     * OK deletes the running recording's reservation. When the dialog goes away without sending,
     * onDestroy clears the busy flag set by the record button.
     */
    public static final class ATRecDeleteDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private boolean command_send_ = false;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            command_send_ = false;

            final AlertDialog alertDialog =
                    (new AlertDialog.Builder(getActivity())).setPositiveButton(R.string.label_general_ok, this)
                            .setNegativeButton(R.string.label_general_cancel, null)
                            .setMessage(R.string.message_rec_delete)
                            .create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // 録画中コンテンツの予約削除
            command_send_ = true;
            final String title = ScheduleManager.getActiveTitle();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (title != null) {
                    TunerCommands.deleteReservation(atsact.messenger, title);
                }
            }
            dismiss();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (!command_send_) {
                    atsact.setFirstControllerMode(false);
                }
            }
        }
    }

    /**
     * Item 0 reserves the current event and item 1 the next; item 1 is greyed out and disabled
     * when the next event id is 0. Cancel and any close without sending clear the busy flag.
     */
    public static final class ATDirectRecDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
        private final class DirectRecListAdapter extends ArrayAdapter<String> {
            public DirectRecListAdapter(final Activity activity, final List<String> list) {
                super(activity, android.R.layout.simple_list_item_1, android.R.id.text1, list);
            }

            @Override
            public final View getView(final int position, final View convertView, final ViewGroup parent) {
                final View itemView = super.getView(position, convertView, parent);
                boolean enabled = true;

                if (position == 1) {
                    final Activity act = getActivity();
                    if (act != null && act instanceof ATScreenActivity) {
                        if (((ATScreenActivity) act).currentProgramInfo.GetNextEventId() == 0) {
                            enabled = false;
                        }
                    }
                }

                if (!enabled) {
                    itemView.setEnabled(false);
                    final TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
                    if (textView != null) {
                        textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    }
                } else {
                    itemView.setEnabled(true);
                    final TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
                    if (textView != null) {
                        textView.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
                    }
                }

                return itemView;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }
        }

        private boolean command_send_ = false;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            command_send_ = false;

            final ListView listView = new ListView(getActivity());

            final List<String> displayList = new ArrayList<String>();
            final String[] list = getResources().getStringArray(R.array.array_direct_rec_dialog);
            for (int i = 0; i < list.length; i++) {
                displayList.add(list[i]);
            }
            listView.setAdapter(new DirectRecListAdapter(getActivity(), displayList));

            listView.setOnItemClickListener(this);

            final AlertDialog dialog = (new AlertDialog.Builder(getActivity())).setTitle(R.string.label_menu_direct_rec_title)
                    .setView(listView)
                    .setNegativeButton(R.string.label_general_cancel, this)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                atsact.setFirstControllerMode(false);
            }
            dismiss();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (!command_send_) {
                    atsact.setFirstControllerMode(false);
                }
            }
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Activity act = getActivity();
            if (act != null && act instanceof ATScreenActivity) {
                final ATScreenActivity atsact = (ATScreenActivity) act;
                if (atsact.currentProgramInfo == null) {
                    return;
                }
                final ChannelData channelData = ChannelBroadcastListManager.getInstance().getCurrentChannel();
                if (channelData == null) {
                    return;
                }

                if (channelData != null && channelData.getChannelId().isEmpty()) {
                    return;
                }
                ReservationInfo reserve = null;
                switch (position) {
                    case 0:
                        reserve = Reservation.createEventReservation(atsact.currentProgramInfo.GetEventId(), true,
                                channelData.getChannelId());
                        TunerCommands.addReservation(atsact.messenger, reserve);
                        command_send_ = true;
                        break;
                    case 1:
                        reserve = Reservation.createEventReservation(atsact.currentProgramInfo.GetNextEventId(), true,
                                channelData.getChannelId());
                        TunerCommands.addReservation(atsact.messenger, reserve);
                        command_send_ = true;
                        break;
                }
            }
            dismiss();
        }
    }

    /**
     * Sets the shared busy flag and redraws the controller so its buttons follow the flag.
     */
    private void setFirstControllerMode(final boolean state) {
        ScheduleManager.setBusy(state);
        final ATScreenPlayControllerKeyView controller = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
        if (controller != null) {
            controller.refreshController();
        }
    }

    /**
     * Sets the shared paused flag and redraws the controller.
     */
    private void setSecondControllerMode(final boolean state) {
        ScheduleManager.setPaused(state);
        final ATScreenPlayControllerKeyView controller = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
        if (controller != null) {
            controller.refreshController();
        }
    }

    /**
     * Channel index 0 has no zoom. Other indexes flip the setting, lay the video out again and
     * save the new value.
     */
    private void toggleScreenZoom() {
        if (FeatureFlags.getChannelIndex() != 0) {
            autoHideEnabled = !autoHideEnabled;
            updateVideoLayout(true);

            final SharedPreferences sharedPreferences = getSharedPreferences(AppPreferences.prefsName, 0);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("preference_key_keyword_screen_zoom", autoHideEnabled);
                editor.commit();
            }
        }
    }

    /**
     * Checks in order, each failure showing its own toast: device info present, pending
     * reservations below the limit, saved content below the count limit, and storage connected and
     * initialized.
     */
    private boolean canStartRecording() {
        if (deviceInfo == null) {
            return false;
        }
        final int curReservCount = ReservationQuery.countPendingRecords(this, 0, false);
        if (curReservCount >= ReservationUtil.getReservationLimit()) {
            AppUtils.showShortToast(this, R.string.message_reservation_count_over_err);
            return false;
        } else {
            final long curContentCount = ContentDao.countAll(this);
            if (curContentCount >= ReservationUtil.getCurrentCount()) {
                AppUtils.showShortToast(this, R.string.message_count_over_err);
                return false;
            }
        }

        // ストレージがない場合
        if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_CONNECTED) {
            AppUtils.showShortToast(this, R.string.message_no_storage_err);
            return false;
            // ストレージが初期化されていない場合
        } else if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED) {
            AppUtils.showShortToast(this, R.string.message_hdd_unformat_err);
            return false;
        }

        return true;
    }

    /**
     * Collects link-like runs that begin with a scheme or host prefix and run to the next
     * whitespace or to the end of the line. Full-width text is converted to half width, a bare
     * host prefix gets the http scheme, and trailing whitespace is dropped.
     */
    private ArrayList<String> extractUrls(final String input) {
        final ArrayList<String> result = new ArrayList<String>();

        final Pattern p = Pattern
                .compile(
                        "(http:|https:|www\\.|ani\\.|\uFF48\uFF54\uFF54\uFF50\uFF1A|\uFF48\uFF54\uFF54\uFF50\uFF53\uFF1A|\uFF57\uFF57\uFF57\\\uFF0E|\uFF41\uFF4E\uFF49\\\uFF0E)(.+?\\s|.+/?|.+\uFF0F?)",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        final Matcher m = p.matcher(input);

        while (m.find()) {
            String url = m.group();
            final Pattern p2 = Pattern.compile("[^ -~\uFF61-\uFF9F].+?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (p2.matcher(url).find()) {
                url = toHalfWidth(url);
            }

            final Pattern p4 = Pattern.compile("(\\Awww.|\\Aani.)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (p4.matcher(url).find()) {
                url = "http://" + url;
            }

            final Pattern p3 = Pattern.compile("\\s\\z", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            final Matcher m3 = p3.matcher(url);
            if (m3.find()) {
                url = m3.replaceAll("");
            }

            result.add(url);
        }

        return result;
    }

    /*
     * 与えられた文字列の全角英数文字、記号を半角に置き換える
     * @param str 置き換え元の文字列
     * @retval String 置き換え後の文字列
     */
    private String toHalfWidth(final String str) {
        final StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if ((('ａ' <= c) && (c <= 'ｚ')) || (('Ａ' <= c) && (c <= 'Ｚ')) || (('０' <= c) && (c <= '９')) || isSpecialChar(c)) {
                // Full-width letters, digits and listed symbols move down by the fixed offset
                // between the full-width and plain forms, so a full-width lowercase a becomes a
                // plain a.
                sb.setCharAt(i, (char) (c - ('Ａ' - 'A')));
            }
        }
        return sb.toString();
    }

    /*
     * 与えられた全角文字が記号か否かを返す
     * @param mSrc 調べる文字
     * @retval boolean true = 記号である
     */
    private boolean isSpecialChar(final char mSrc) {
        for (final char mPtn : fullWidthSymbols) {
            if (mPtn == mSrc) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recording icon shows only when the banner is hidden and the current channel is the one
     * being recorded.
     */
    private void refreshRecordingIcon(boolean isRecording) {
        final boolean isItemShow = this.isChannelInsertVisible();
        if (isItemShow) {
            isRecording = false;
        }
        if (isRecording) {
            String currentChId = null; // チャンネルID
            final String recChId = ScheduleManager.getActiveLabel(); // 録画中のチャンネルID
            final ChannelData ch = ChannelBroadcastListManager.getInstance().getCurrentChannel();
            if (ch != null) {
                currentChId = ch.getChannelId();
            }

            boolean isCheck = false;
            if (currentChId != null && recChId != null && currentChId.compareTo(recChId) == 0) { // 現在のチャンネルと録画中チャンネルが一致してる場合
                isCheck = true;
            }
            if (!isCheck) {
                isRecording = false; // チャンネルが異なっていればアイコンを表示しない
            }
        }
        final ImageView icon = (ImageView) getActionBar().getCustomView().findViewById(R.id.action_bar_ic_rec_image);
        if (icon != null) {
            icon.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    private void showMessage(final String message) {
        TunerCommands.playRecordContent(null, message);
    }

    /**
     * Initialized and uninitialized storage both count as usable; a missing or disconnected drive
     * does not.
     */
    private boolean isStorageUsable() {
        if (deviceInfo == null) {
            return false;
        }

        if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE) {
            return true;
        } else if (deviceInfo.GetStorageState() == DeviceInfo.StrageState.NOT_INITIALIZED) {
            return true;
        }

        return false;
    }

    /**
     * Sends 9017; a nonzero reply marks the content list loaded and refreshes the split bar.
     */
    private void requestStopRecording() {
        final TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.sendMessageWithParcel(messenger, 9017, 0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void sendRecordMessage(final int val) {
        final TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.sendMessageWithParcel((Messenger) null, 9018, val, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void showDuplicateReservationError() {
        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setMessage(R.string.label_error_duplicate_reservation);
        builder.setPositiveButton(R.string.label_general_ok, null);
        builder.setCanceledOnTouchOutside(false);
        AlertDialogFragment.show(this, builder);
    }

    public void setCopyTab(final int val) {
        final ATSplitBar mSlidBar = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
        if (mSlidBar != null) {
            mSlidBar.setCurrentCopyTab(val);
        }
    }

    private boolean isSignalWeak(final int level) {
        return level <= -100;
    }

    private void noOpUpdate(final boolean state) {
    }

    /**
     * Each menu item opens its screen or dialog; the settings item goes through the 1037 handler
     * so it shares the single-launch guard.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            handleBackPress();
            break;
        case R.id.screen_menu_program_list:
            openProgramList();
            break;
        case R.id.screen_menu_channel_list:
            dialogFragment = new ATChannelListDialog();
            dialogFragment.show(getFragmentManager(), "StationTV");
            break;
        case R.id.screen_menu_channel_number:
            new ThreeNumberChDialog().show(getFragmentManager(), "StationTV");
            break;
        case R.id.screen_menu_reservation_list:
            startActivityForResult(new Intent(this, ATReservationListActivity.class), 0);
            break;
        case R.id.screen_menu_rec_list:
            openRecordingList();
            break;
        case R.id.screen_menu_copy_list:
            startActivityForResult(new Intent(this, ATCopyContentListActivity.class), 0);
            break;
        case R.id.setting_item:
            // 設定画面は 1037 (arg1 8) と同じ手順で開く
            handleMessage(Message.obtain(null, 1037, 8, 0));
            break;
        case R.id.help_item:
            startActivityForResult(new Intent(this, ATHelpActivity.class), 0);
            break;
        default:
            break;
        }
        return true;
    }

    /** 番組表（ProgramListView）を開く。閉じるのは handleBackPress。 */
    private void openProgramList() {
        programListActive = true;
        programListView.setVisibility(View.VISIBLE);
        channelSwitcher.setVisible(true);
        updateActionBarTitle(null, false, true);
        programListView.updateChannelList();
        programListView.moveToProgram(System.currentTimeMillis(), null); // on the programs on air: the guide has no start until one is set
        scheduleNextProgramUpdate();
        sendStatusRequest(); // the 1006 reply hands the storage to the guide, its bar and the search results
    }

	/**
	 * OK exits the app, and so does any key that handleBackKey accepts. onKey always returns true,
	 * so every other key is swallowed while the dialog is up. The Bluetooth, USB audio and
	 * certificate dialogs below work the same way with their own messages.
	 */
	public static final class HDMIConnectedErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_hdmi_connected)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity)activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity)activity;
				if(actSplash.handleBackKey(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}

	public static final class BluetoothConnectedErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_bluetooth_connected)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity)activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity)activity;
				if(actSplash.handleBackKey(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}

	public static final class UsbAudioConnectedErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_usb_audio_connected)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity)activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity)activity;
				if(actSplash.handleBackKey(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}

	public static final class YbbCertErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_ybb_cert_failed)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if ((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity) activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity) activity;
				if (actSplash.handleBackKey(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}

    /** 番組表（ProgramListView）の表示中は true */
    private boolean programListActive = false;
    /** サービス接続済みの場合 true */
    private boolean isConnected = false;
    /** 再接続中の場合 true */
    private boolean isReconnecting = false;
    private boolean isFlagX = false;
    private boolean isFlagB = false;
    /** 遠隔操作によるリピート再生の指定 */
    private boolean isRepeat = false;

    /** サービス接続時に通知の受信を登録する（ScreenActivity の接続時処理と同じ） */
    private void bindTunerService() {
        DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(messenger);
    }

    /** 再接続する: プレビューを止めてサービスへ Bind し直す（接続後の登録は済みのものを使う） */
    private void reconnect() {
        // The case-0 handler sees this flag and, with a connection already up, skips registering
        // again before clearing the flag.
        isReconnecting = true;
        finalizePreview();
        TunerServiceManager.getInstance().bindService(this, FeatureFlags.getMessengerAction());
    }

    /** 開いているダイアログを閉じる */
    private void closeFavoriteDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    /** 番組詳細ダイアログを閉じる */
    private void clearProgramDetail() {
        if (programDetailDialog != null) {
            programDetailDialog.dismiss();
            programDetailDialog = null;
        }
    }

    /** 番組情報の受信状態（false の間はアクションバーのチャンネル表示を空にする） */
    private void setProgramInfoAvailable(boolean available) {
        hasReceivedStatus = available;
        refreshActionBarTitle();
    }

    /** アクションバーのチャンネル名・番組名を現在のチャンネルで更新する */
    private void updateInfoOverlay() {
        updateActionBarTitle(ChannelBroadcastListManager.getInstance().getCurrentChannel(), true, true);
    }

    /** 映像の縦横比が変わったので出力位置を送り直す */
    private void applyAspectRatio() {
        PlaybackController.setVideoOutputPosition(messenger, this, surfaceView);
    }

    /** チューナーとの通信エラーか（0 以外） */
    private boolean isDeviceError(int errorCode) {
        return errorCode != 0;
    }

    /** データ放送用の Web ビューの表示状態を設定する */
    private void setWebViewVisibility(int visibility) {
        View webView = findViewById(R.id.xwalk_webview) != null ? findViewById(R.id.xwalk_webview) : findViewById(R.id.normal_webview);
        if (webView != null) {
            webView.setVisibility(visibility);
        }
    }

    /** データ放送の表示位置が変わったので Web ビューを再配置する */
    private void updateDataBroadcastLayout() {
        View webView = findViewById(R.id.xwalk_webview) != null ? findViewById(R.id.xwalk_webview) : findViewById(R.id.normal_webview);
        if (webView != null) {
            webView.requestLayout();
        }
    }

    /** リピート再生の指定を切り替える */
    private void toggleRepeat() {
        isRepeat = !isRepeat;
    }
}
