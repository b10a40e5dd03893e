/*
 * Runs an EPG scan from a settings screen: a button starts scans for terrestrial, then BS, then
 * CS, or only the first when DeviceModeConfig.isNotMode13() is false, and shows a progress dialog
 * fed by a once-per-second progress poll. Commands go out through TunerCommands and
 * TunerServiceManager, and replies come back through handleMessage. handleMessage moves to the
 * next type on each scan-complete notice, shows an alert when a start fails, and draws progress
 * updates. The click path, the poll and handleMessage share state_, the timer_/handler_ pair and
 * progressDialog_, and stoppedScanChannel resets all three together. A static reference to the
 * latest instance lets the dialog's cancel button reach the fragment.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavirel.AirTunerService.Message.ScanProgressInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.ScanProgressDialog;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.wireless.app.ScheduleManager;
import jp.quavirel.xit.wireless.app.PlaybackController;
import jp.quavirel.xit.wireless.app.WifiLockHolder;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;
import jp.quavirel.xit.wireless.app.CurrentContent;

public final class EpgScanPrefsFragment extends ATPreferenceFragment implements MessageHandler {
    /**
     * Poll period in milliseconds for the timer started in getScanProgress.
     */
    private static final int SCAN_PROGRESS_DURATION = 1000;

    /**
     * The three types are consecutive so handleMessage can step to the next one with
     * current_broadcasttype_ + 1, and updateScanProgress can weight progress by the type index.
     */
    private static final int EPGSCAN_BROADCASTTYPE_TD = 0;          // 地デジ
    private static final int EPGSCAN_BROADCASTTYPE_BS = 1;          // BS
    private static final int EPGSCAN_BROADCASTTYPE_CS = 2;          // CS

    private static final String TAG = "StationTV";

    /**
     * STATE_SCANNING while a scan sequence runs; onResume always resets it to STATE_FINISH.
     */
    private int state_ = STATE_FINISH;
    private ATScanProgressDialog progressDialog_ = null;
    private WifiLockHolder wifiManager_ = new WifiLockHolder();

    /**
     * Taken from the ScanId extra of a successful START_EPG_SCAN reply.
     */
    private int scanId_ = 0;
    /**
     * Poll timer and the Handler its ticks post to; both are non-null only between getScanProgress
     * and closeScanChannelProgress.
     */
    private Timer timer_ = null;
    private Handler handler_ = null;

    // 現在スキャン中の放送種別
    private int current_broadcasttype_ = EPGSCAN_BROADCASTTYPE_TD;

    private static final int STATE_SCANNING = 0;
    private static final int STATE_FINISH = 1;

    /**
     * Set in onCreate to the latest instance so the static dialog class can call cancelScan and
     * completeScan.
     */
    private static EpgScanPrefsFragment epgScanPrefsFragment_;

    /**
     * Set true when a scan start is accepted (arg1 of 0), and read and reset through isChangedFlag
     * and ClearChangedFlag.
     */
    static boolean changed_flag_ = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        epgScanPrefsFragment_ = this;
        super.onCreate(savedInstanceState);

        SettingsPreferences.sBackFinishEnabled = true;

        // Load the preferences.
        addPreferencesFromResource(R.xml.settings_preferences_epgscan);

        // Set the listeners of preference.
        DescriptionButtonEpgScanPreference buttonPreference;
        buttonPreference = (DescriptionButtonEpgScanPreference) findPreference(getString(R.string.preference_key_epgscan));
        if (buttonPreference != null) {
            // The scan button is disabled whenever DeviceModeConfig.getChannelIndex() is not 0.
            if (DeviceModeConfig.getChannelIndex() != 0) {
                buttonPreference.setButtonEnabled(false);
            }
            buttonPreference.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while another alert is showing, and when
                    // CurrentContent.isReady() is true a busy alert is shown instead of a scan
                    // starting.
                    if (AlertDialogFragment.isShowingDialog()) {
                        return;
                    }
                    if (CurrentContent.isReady()==true) {
                        Activity activity = getActivity();
                        AlertDialogFragment.AlertDialogBuilder builder2 = new AlertDialogFragment.AlertDialogBuilder(activity);
                        builder2.setPositiveButton(R.string.label_general_ok, null);
                        builder2.setMessage(activity.getString(R.string.label_airtuner_busy));
                        AlertDialogFragment.show(activity, builder2);
                    } else {
                        startScanChannel();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any scan state from before a pause is dropped here; onPause has already closed the
        // dialog and the timer.
        setScanState(STATE_FINISH);

        // Service接続
        TunerServiceManager.getInstance().attach(getActivity());
        // Binding routes service replies into handleMessage, including the reply to the 11007
        // command sent just below.
        boolean err = TunerServiceManager.getInstance().bindService(this,SettingsPreferences.MESSENGER_ACTION);
        AppLog.verbose("bind = " + err);

        TunerServiceManager.getInstance().sendMessageWithParcel(null,11007,0,0,null,null,null);

        if (wifiManager_ != null) {
            wifiManager_.acquireWifiLock(getActivity(), getString(R.string.app_name));
        }

        // Set keep screen.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The Wi-Fi lock and the keep-screen flag are held only between onResume and onPause.
        if (wifiManager_ != null) {
            wifiManager_.releaseWifiLock();
        }

        // Clear keep screen.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the timer and the dialog are closed here; state_ stays STATE_SCANNING until
        // onResume resets it.
        if (getScanState()==STATE_SCANNING) {
            closeScanChannelProgress();
        }

        DeviceConnectionManager.getInstance2().sendUnregisterNotifyMessageReceiver(null);
    }

    @Override
    public void handleMessage(Message msg) {
        if (isDestroyed()) {
            // PreferenceActivityが破棄されている場合、処理を行わない
            return;
        }

        AppLog.verbose("Message Received.");
        switch (msg.what) {
            // Drops the last binding, registers for notifications and, if a scan is running, asks
            // once for progress so the dialog can be redrawn.
            case 0:
                TunerServiceManager.getInstance().unbindLast();

                DeviceConnectionManager.getInstance2().sendRegisterNotifyMessageReceiver(null);

                // EPGスキャン中の場合は進捗情報を再取得する
                if (getScanState()==STATE_SCANNING) {
                    sendGetEpgScanProgressInfo();  // EPG関連情報取得コマンド送信
                }
                break;
            case 5009:
                AppLogger.logDebug(TAG, "EpgScanPrefsFragment#handleMessage : NOTIFY_EPG_SCAN_COMPLETE ret = " + msg.arg1);
                // The sequence ends when the finished type was CS or when isNotMode13() is false;
                // otherwise the next type starts, so TD (0) completing starts BS (1).
                if (current_broadcasttype_ == EPGSCAN_BROADCASTTYPE_CS || DeviceModeConfig.isNotMode13()==false) {
                    cancelScan();
                    completeScan();
                } else {
                    startScan(current_broadcasttype_ + 1);
                }
                break;
            case 11007:
                // Only an arg1 of 0 leads to onDisConnectAirTuner.
                if (msg.arg1==0) {
                    onDisConnectAirTuner();
                }
                break;
            case 5012:
                AppLogger.logDebug(TAG, "EpgScanPrefsFragment#handleMessage : START_EPG_SCAN ret = " + msg.arg1);
                // A non-zero arg1 means the start failed, so the scan is stopped at once and the
                // alert's OK button calls completeScan.
                if (msg.arg1 != 0) {
                    stoppedScanChannel();

                    // Alert the error.
                    Activity activity;
                    activity = getActivity();
                    AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
                    builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            completeScan();
                        }
                    });

                    // Integer division truncates toward zero, so an arg1 of -250 gives -2 and the
                    // disconnected message, while -199 gives -1 and falls through to the recording
                    // check or the busy message.
                    int code = msg.arg1 / 100;
                    if (code==-2) {
                        builder.setMessage(activity.getString(R.string.label_airtuner_disconnected));
                    } else if (ScheduleManager.isPendingState() || ScheduleManager.isRecordingState()) {
                        builder.setMessage(activity.getString(R.string.error_rec_message_tuner_connect));
                    } else {
                        builder.setMessage(activity.getString(R.string.label_airtuner_busy));
                    }
                    AlertDialogFragment.show(activity, builder);
                } else {
                    Bundle data = msg.getData();
                    data.setClassLoader(getActivity().getApplicationContext().getClassLoader());
                    scanId_ = data.getInt("ScanId");
                    changed_flag_ = true;
                }
                break;
            case 5011:
                Bundle data = msg.getData();
                // A missing bundle or missing ScanProgressInfo returns without touching the scan
                // state.
                if (data == null) {
                    return;
                }
                // The bundle needs the app class loader to unmarshal the ScanProgressInfo
                // parcelable.
                data.setClassLoader(getActivity().getClassLoader());

                ScanProgressInfo progressInfo = data.getParcelable("ScanProgressInfo");
                if (progressInfo == null) {
                    return;
                }
                ScanProgressInfo.ProgressState progressState = progressInfo.getProgressState();
                // Progress is applied only while scanning and resumed; with no dialog yet,
                // showScanChannelProgress creates one and starts a new poll.
                if (getScanState()==STATE_SCANNING && isResumed()) {
                    if (progressState == ScanProgressInfo.ProgressState.IN_PROGRESS) {  // スキャン中
                        if (progressDialog_ == null) {
                            showScanChannelProgress();
                        }
                        updateScanProgress(progressInfo);
                    } else if (progressState == ScanProgressInfo.ProgressState.COMPLETE) {       // スキャン完了
                    } else {                                                                        // 何らかのエラー
                        // Any state other than IN_PROGRESS and COMPLETE ends the scan and closes
                        // the dialog.
                        stoppedScanChannel();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * チャンネルスキャンを開始する
     */
    private void startScanChannel() {
        // A second click while a scan runs does nothing.
        if (getScanState() == STATE_SCANNING) {
            // スキャン中
            return;
        }
        // Playback is stopped first on supported devices.
        if (DeviceModeConfig.isSupported()) {
            PlaybackController.stopPlayback(null);
        }

        // The state is set before the scan starts so that the progress replies handleMessage
        // receives pass its scanning check.
        setScanState(STATE_SCANNING);
        progressDialog_ = new ATScanProgressDialog();
        progressDialog_.show(getFragmentManager(), TAG);
        // Starts with terrestrial; handleMessage chains BS and then CS from the complete notices.
        startScan(EPGSCAN_BROADCASTTYPE_TD);
        getScanProgress();
    }

    /**
     * EPGスキャンの進捗を取得する
     */
    private void sendGetEpgScanProgressInfo() {
        TunerCommands.requestEpgScanProgress(null);
    }

    /**
     * スキャンの進捗を取得を定期的に行う
     */
    private void getScanProgress() {
        // Daemon timer that fires at once and then every SCAN_PROGRESS_DURATION ms; the Handler
        // binds to the calling thread's looper, so each request is posted there instead of being
        // sent from the timer thread.
        timer_ = new Timer(true);
        handler_ = new Handler();
        timer_.schedule(new TimerTask() {
            @Override
            public void run() {
                // handler_ is read into a local once, so a tick that sees it nulled by
                // closeScanChannelProgress returns instead of posting.
                final Handler handler = handler_;
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TunerCommands.requestEpgScanProgress(null);
                    }
                });
            }
        }, 0, SCAN_PROGRESS_DURATION);
    }

    /**
     * プログレスダイアログを閉じる
     */
    private void closeScanChannelProgress() {
        // Each field is nulled after release, so repeated calls do nothing more.
        if (timer_ != null) {
            timer_.cancel();
            timer_ = null;
            handler_ = null;
        }
        if (progressDialog_ != null) {
            progressDialog_.dismiss();
            progressDialog_ = null;
        }
    }

    /**
     * プログレスダイアログを表示する
     */
    private void showScanChannelProgress() {
        setScanState(STATE_SCANNING);
        progressDialog_ = new ATScanProgressDialog();
        progressDialog_.show(getFragmentManager(), TAG);
        getScanProgress();
    }

    private void stoppedScanChannel() {
        // The state is set to finish first so later progress replies fail the scanning check in
        // handleMessage.
        setScanState(STATE_FINISH);

        closeScanChannelProgress();
    }

    private void setScanState(int state) {
        state_ = state;
    }

    private int getScanState() {
        return state_;
    }

    /**
     * Scan progress dialog that passes itself as the cancel-button and key listener, so cancelling
     * goes through onClick to the fragment.
     */
    @SuppressLint("ValidFragment")
    public static final class ATScanProgressDialog extends ScanProgressDialog {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.dialog_epg_scanning, null);

            // The drawable swap is best-effort: any exception leaves the bar's default drawable.
            try {
                final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.channel_scanning_progress_progress);
                if (progressBar != null) {
                    Drawable drawable = getActivity().getResources().getDrawable(R.drawable.progress_line_drawable);
                    if (drawable != null) {
                        progressBar.setProgressDrawable(drawable);
                    }
                }
            }
            catch (Exception e) {
            }

            final TextView progressText = (TextView) dialogView.findViewById(R.id.channel_scanning_progress_text);
            // The text starts at 0 percent and updateScanProgress rewrites it.
            progressText.setText(getString(R.string.label_channel_scanning_progress, 0));

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final Dialog dialog = builder.setView(dialogView)
                .setNegativeButton(R.string.label_general_cancel, this)
                .setOnKeyListener(this)
                .create();

            // Touches outside do not close it, so the scan ends only through the cancel button or
            // the completion paths.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Cancelling sends stopEpgScan before closing, the same order used when the last
                // broadcast type completes.
                epgScanPrefsFragment_.cancelScan();
                epgScanPrefsFragment_.completeScan();
            }
            catch (Exception e) {
            }
        }
    }

    private void startScan(int broadcasttype) {
        // Set first because handleMessage and updateScanProgress read it to pick the next type and
        // weight the progress.
        current_broadcasttype_ = broadcasttype;
        // 前回のスキャンデータを削除
        cancelScan();

        TunerCommands.startEpgScan(null, broadcasttype);
    }

    private void cancelScan() {
        TunerCommands.stopEpgScan(null);
    }

    private void completeScan() {
        stoppedScanChannel();
    }

    private void updateScanProgress(final ScanProgressInfo progressInfo) {
        final int state = progressInfo.getProgressCurrent();

        AppLogger.logError(TAG, "EpgScanPrefsFragment#updateScanProgress state : " + state + "%");

        // Values outside 0..99 are ignored, so a report of 100 never moves the bar.
        if (state >= 100 || state < 0) {
            return;
        }
        if (progressDialog_ == null) {
            return;
        }

        int value = state;
        // With three types each fills a third of the bar: BS (1) at 40% gives (100 + 40) / 3 = 46,
        // and CS (2) at 99% gives (200 + 99) / 3 = 99.
        if (DeviceModeConfig.isNotMode13()) {
            // 3放送種別分の進捗に換算する
            value = (current_broadcasttype_ * 100 + value) / 3;
        }

        AppLogger.logError(TAG, "EpgScanPrefsFragment#updateScanProgress value : " + value + "%");

        // The dialog may not exist yet right after show, in which case this update is skipped.
        final Dialog dialog = progressDialog_.getDialog();
        if (dialog == null) {
            return;
        }

        final TextView progressText = (TextView) dialog.findViewById(R.id.channel_scanning_progress_text);
        progressText.setText(getString(R.string.label_channel_scanning_progress, value));

        final ProgressBar progressBar = (ProgressBar) progressDialog_.getDialog().findViewById(R.id.channel_scanning_progress_progress);
        progressBar.setProgress(value);
    }

    /**
     * Clears the flag that a successful scan start set.
     */
    public static void ClearChangedFlag() {
        changed_flag_ = false;
    }

    public static boolean isChangedFlag() {
        return changed_flag_;
    }
}
