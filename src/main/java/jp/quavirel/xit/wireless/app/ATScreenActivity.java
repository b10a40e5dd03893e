package jp.quavirel.xit.wireless.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.PopupMenu;
import java.util.Timer;

import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.StatusMonitor;

public class ATScreenActivity extends ScreenActivity
        implements
        View.OnSystemUiVisibilityChangeListener,
        PopupMenu.OnMenuItemClickListener,
        MessageHandler
{
    private static final String LOG_TAG = DeviceModeConfig.getMessengerAction();

    static enum AspectRatio {
        ASPECT_RATIO_16_9,
        ASPECT_RATIO_4_3,
    }

    /**
     * Error dialog for a tuner timeout. Touching outside does not close it, but it does not block
     * the back key.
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
            // Without this, a stray tap beside the dialog would dismiss the timeout message before
            // it is read.
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // OK is the only button this dialog sets, so other button values are ignored.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                dismiss();
            }
        }
    }

    /**
     * Static fields are shared by every instance of this activity, not reset per screen.
     */
    private static int instanceCounter = 0;
    private static boolean bluetoothConnected = false;
    private boolean exitPending = false;
    private boolean isFullScreenMessageShown = false;
    private boolean isActive = false;

    private int selectedIndex = -1;
    private boolean isLoading = false;
    private boolean isStopPending = false;
    private String lockedProgramId = null;
    private String lastChannelId = null;
    private boolean isRecording = false;
    private ATProgramDetailDialog programDetailDialog = null;
    private int deviceErrorCode = 0;
    private boolean isAudioDelayPending = false;
    private boolean active = true;

    public DirectVideoView videoView = null;
    private boolean isSeeking = false;
    private boolean autoHideEnabled = true;
    private boolean isMuted = false;
    private TunerTimeoutErrorDialog tunerTimeoutDialog = null;
    private boolean isStreamingStarted = false;
    private boolean stopRequested = false;
    private CountDownTimer autoHideTimer2 = null;
    private boolean controlsVisible = false;
    private boolean isAutoMessageSuppressed = false;
    public Timer timer = null;
    public Handler handler2 = null;
    AirTunerServiceMessageList.Output.PlaybackQualityType playbackQuality =
            AirTunerServiceMessageList.Output.PlaybackQualityType.GOOD;

    private ScreenState deviceStatusTracker = new ScreenState();
    DeviceInfo deviceInfo = null;
    private boolean aspectAutoAdjust = true;

    private ContentSession airTunerState = new ContentSession();
    private ErrorStackList errorNotifier = new ErrorStackList();
    private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_16_9;

    private boolean channelFlickShown = false;
    private CountDownTimer autoHideTimer = null;
    private HardDiskSpaceDialog hardDiskSpaceDialog = new HardDiskSpaceDialog();
    private boolean hasPendingUpdate = false;
    private boolean hasStorageWarning = false;
    private boolean isRecordingStarted = false;
    private boolean errorShowing = false;
    private boolean comErrorShowing = false;
    private Timer reconnectTimer = null;
    private int lastChannel = -1;
    private int bluetoothHeadsetVolume = -1;
    private long lastMuteTime = 0;
    private boolean isKeyLocked = false;
    private boolean isFullScreen = false;
    private boolean isReadyToPlay = false;
    ProgramInfo currentProgramInfo = null;
    ProgramInfo nextProgramInfo = null;
    private boolean hasReceivedStatus = false;
    private CountDownTimer progressTimer = null;
    private CountDownTimer dismissTimer = null;
    private boolean isBatteryLow = false;
    private boolean activityResultPending = false;
    int lastVideoX = 0;
    int lastVideoY = 0;
    int lastVideoWidth = 0;
    int aspectRatioMode = 0;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 drives the periodic program list refresh. Every other value goes straight
            // to the base handler.
            if (msg.what == 0) {
                // The next update is scheduled before the list check, so the cycle keeps running
                // while the program list is hidden.
                scheduleNextProgramUpdate();

                // 番組リスト自動更新
                if (programListActive) {
                    programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyTimeCheck, false);

                    // Reservation data is refreshed as well only while a recording is in progress.
                    // The time check above runs either way.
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
    private Timer updateTimer = null;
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
     * Despite the interface name, this callback toggles screen zoom.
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
     * Record button. While recording, it offers to stop unless the scheduler is busy. While
     * pending, it shows a notice only. Otherwise the shown error decides whether a new recording
     * may start.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (ScheduleManager.isRecordingState()) {
                if (ScheduleManager.isBusy()) {
                    return;
                }

                setFirstControllerMode(true);

                ATRecDeleteDialog dr = new ATRecDeleteDialog();
                dr.show(getFragmentManager(), "StationTV");
            }
            else if (ScheduleManager.isPendingState()) {
                ATScreenActivity.showLongResText(getApplicationContext(), R.string.label_rec_channel_change);
                return;
            }
            else {

                // The error currently on display blocks recording. Each listed group shows its own
                // message instead of the record dialog.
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
                // These four codes share one message that differs from the group above.
                case BCAS_ERROR_8901:
                case BCAS_ERROR_8902:
                case BCAS_ERROR_8903:
                case BCAS_ERROR_A103:
                    ATScreenActivity.showLongResText(getApplicationContext(), R.string.error_rec_message_arib_a103);
                    break;
                case ARIB_ERROR_E203:
                    ATScreenActivity.showLongResText(getApplicationContext(), R.string.error_rec_message_arib_e203);
                    break;
                // No blocking error is shown. Recording still needs program info, an idle
                // scheduler and canStartRecording, and each failed check returns silently.
                default:
                    if (currentProgramInfo == null) {
                        return;
                    }

                    if (ScheduleManager.isBusy()) {
                        return;
                    }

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
     * Re-reads the headset volume whenever the observed content changes.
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
   	 * Full-width symbols in ascending order, all from U+FF01 to U+FF5D. No full-width digits or
   	 * letters are listed.
   	 */
   	private char[] fullWidthSymbols = {
        '\uFF01',  '\uFF03', '\uFF04',  '\uFF05', '\uFF06', '\uFF08',
        '\uFF09',  '\uFF0A', '\uFF0B',  '\uFF0C',  '\uFF0D',  '\uFF0E',
        '\uFF0F',  '\uFF1A', '\uFF1B',  '\uFF1C',  '\uFF1D',  '\uFF1E',
        '\uFF1F',  '\uFF20', '\uFF3B',  '\uFF3D',  '\uFF3E',  '\uFF3F',
        '\uFF5B',  '\uFF5C',  '\uFF5D'
    };
    
}
