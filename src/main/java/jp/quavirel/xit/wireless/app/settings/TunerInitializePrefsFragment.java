/*
 * Builds the tuner-initialize settings screen, which offers a tuner reset and an HDD format and
 * shows HDD capacity rows. Each button listener asks for confirmation and refuses while a
 * recording is running or pending. It then sends a request code through TunerServiceManager. The
 * service's replies come back through handleMessage, which refreshes the HDD rows, reports format
 * results, or clears local data and ends the app after a tuner reset. onResume binds the service
 * and asks for fresh HDD info each time the screen comes back.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceCategory;
import android.view.View;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.ContentRepository;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.PlaybackController;
import jp.quavirel.xit.wireless.app.ScheduleManager;

// チューナー設定＞チューナー初期化
public final class TunerInitializePrefsFragment extends ATPreferenceFragment implements MessageHandler {
    /**
     * Set to the newest instance in onCreate. TunerInitNotificationDialog reads tuner_init_error_
     * and calls finishApp through this reference. If it is null when the dialog runs, the dialog's
     * catch blocks swallow the exception.
     */
    private static       TunerInitializePrefsFragment	tunerInitializePrefsFragment_		= null;
    public static final String							TAG									= "StationTV";

    /**
     * Row whose button starts the tuner reset; if the XML lacks its key it stays null and no
     * listener is attached.
     */
    DescriptionButtonPreference							mTunerInitalizeDescript				= null;
    /**
     * Row whose button starts the HDD format; it is never looked up in mode 7, and updateHddInfo
     * skips it while null.
     */
    DescriptionButtonPreference							mHddInitalizeDescript				= null;
    /**
     * True only when the last HDD info reported USEABLE. Both updateHddInfo and
     * updateReservationInfo fill or blank their rows from it, so a reservation update before the
     * first HDD reply leaves the row blank.
     */
    boolean												bHddConnected						= false;
    /**
     * Result code of the last tuner reset reply, 0 on success; TunerInitNotificationDialog picks
     * its message from it.
     */
    int													tuner_init_error_					= 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // Each creation overwrites the shared static reference, so the nested dialogs reach the
        // newest instance of this fragment.
        this.tunerInitializePrefsFragment_ = this;

        super.onCreate(savedInstanceState);

        // Raises the shared SettingsPreferences flag; the other two settings fragments in this
        // package set it the same way.
        SettingsPreferences.sBackFinishEnabled = true;

        // 設定項目ファイルを読み込む
        addPreferencesFromResource(R.xml.settings_preferences_tunerinitialize);

        // チューナー初期化
        mTunerInitalizeDescript = (DescriptionButtonPreference) findPreference(getString(R.string.preference_key_tunerinitialize_tuner_init));
        if (mTunerInitalizeDescript != null) {
            // Any channel index other than 0 disables the reset button.
            if (DeviceModeConfig.getChannelIndex() != 0) {
                mTunerInitalizeDescript.setButtonEnabled(false);
            }

            // The listed modes get the alternate description text; every other mode, 7 included,
            // gets the default text.
            if ((DeviceModeConfig.getMode() == 4)
                    || (DeviceModeConfig.getMode() == 5)
                    || (DeviceModeConfig.getMode() == 10)
                    || (DeviceModeConfig.getMode() == 13)
                    || (DeviceModeConfig.getMode() == 11)
                    || (DeviceModeConfig.getMode() == 14)
                    || (DeviceModeConfig.getMode() == 15)) {
                mTunerInitalizeDescript.setSummary(getActivity().getText(R.string.label_setting_tuner_init_description_310L));
            }
            else {
                mTunerInitalizeDescript.setSummary(getActivity().getText(R.string.label_setting_tuner_init_description));
            }

            // Captured so the anonymous listeners look up the fragment's activity at click time
            // rather than at setup.
            final ATPreferenceFragment fragment = this;
            mTunerInitalizeDescript.setButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ignoring clicks while any AlertDialogFragment is showing keeps repeated taps
                    // from stacking several confirmation dialogs.
                    if (AlertDialogFragment.isShowingDialog()) {
                        return;
                    }

                    // 録画中、録画待機中はエラーを表示
                    if (ScheduleManager.isPendingState() || ScheduleManager.isRecordingState()) {
                        Activity activity = fragment.getActivity();

                        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
                        builder.setMessage(R.string.error_rec_message_tuner_connect);
                        builder.setPositiveButton(R.string.label_general_ok, null);

                        AlertDialogFragment.show(activity, builder);

                        return;
                    }

                    // ダイアログを作成
                    Activity activity = fragment.getActivity();

                    AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
                    builder.setMessage(R.string.label_setting_tuner_init_run_msg);
                    // Only the OK button sends the request; Cancel passes a null listener and just
                    // closes the dialog.
                    builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Playback is stopped first only on supported devices. The reset
                            // request is then sent without waiting, and its outcome arrives later
                            // as case 11000 in handleMessage.
                            if (DeviceModeConfig.isSupported()) {
                                // 受信を停止
                                PlaybackController.stopPlayback((Messenger) null);
                            }
                            // チューナー初期化を発行
                            TunerServiceManager.getInstance().sendMessageWithParcel(null, 11000, 0, 0, null, null, null);
                        }
                    });

                    builder.setNegativeButton(R.string.label_general_cancel, null);

                    AlertDialogFragment.show(activity, builder);

                }
            });
        }

        // In mode 7 both HDD categories are removed and mHddInitalizeDescript is never looked up,
        // so no format button is wired there.
        if (DeviceModeConfig.getMode() == 7) {
            // HDDにかかわる表示・操作を削除
            PreferenceCategory installationCategory =  (PreferenceCategory) findPreference("hddInitCategory");
            PreferenceCategory infoCagegory = (PreferenceCategory) findPreference("hddInfoCategory");

            if (installationCategory != null) {
                getPreferenceScreen().removePreference(installationCategory);
            }
            if (infoCagegory != null) {
                getPreferenceScreen().removePreference(infoCagegory);
            }
        }
        else {

            // HDDの初期化
            mHddInitalizeDescript = (DescriptionButtonPreference) findPreference(getString(R.string.preference_key_tunerinitialize_tuner_hdd_init));
            // The button starts disabled. Only updateHddInfo enables it, after an HDD info reply
            // whose state is anything but NOT_CONNECTED.
            if (mHddInitalizeDescript != null) {
                // HDDが接続されていない場合は初期化は行えないようにする
                mHddInitalizeDescript.setButtonEnabled(false);
                final ATPreferenceFragment fragment = this;
                // ボタン押下
                mHddInitalizeDescript.setButtonClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (AlertDialogFragment.isShowingDialog()) {
                            return;
                        }

                        // 録画中、録画待機中はエラーを表示
                        if (ScheduleManager.isPendingState() || ScheduleManager.isRecordingState()) {
                            Activity activity = fragment.getActivity();

                            AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
                            builder.setMessage(R.string.error_rec_message_tuner_connect);
                            builder.setPositiveButton(R.string.label_general_ok, null);

                            AlertDialogFragment.show(activity, builder);

                            return;
                        }

                        // ダイアログを作成
                        Activity activity = fragment.getActivity();

                        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
                        builder.setMessage(R.string.label_setting_hdd_init_run_msg);
                        // Confirming sends request 1017. The result returns as case 1017 in
                        // handleMessage, which shows either an error dialog or a success toast.
                        builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // HDD初期化を発行
                                TunerServiceManager.getInstance().sendMessageWithParcel(null, 1017, 0, 0, null, null, null);

                            }
                        });

                        builder.setNegativeButton(R.string.label_general_cancel, null);

                        AlertDialogFragment.show(activity, builder);

                    }
                });
            }

        }

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Attach and bind happen on every resume, and the two requests below are sent right after
        // binding; all replies reach handleMessage because this fragment is passed as the handler.
        TunerServiceManager.getInstance().attach(getActivity());

        // AirTunerServiceとバインド
        boolean bind = TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION);
        AppLog.verbose("bind = " + bind);

        // Its reply is handled as case 11007, which calls onDisConnectAirTuner when arg1 is 0.
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 11007, 0, 0, null, null, null);

        // 最新のHDD情報を取得
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 1006, 0, 0, null, null, null);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void handleMessage(android.os.Message nativeMessage) {

        // Replies can arrive after the fragment is gone; returning here keeps getActivity() and
        // findPreference from being used on a destroyed fragment.
        if (isDestroyed()) {
            return;
        }

        AppLog.verbose("Message Received.");

        switch (nativeMessage.what) {
        // HDD情報を取得
        case 1006: {
            // 成功時のみ情報を受け取ります。失敗は無視されます。
            if(nativeMessage.arg1 == 0){
                Bundle data = nativeMessage.getData();

                // Within the outer check only the Bundle decides: a missing Bundle goes to
                // updateHddInfo(null), which disables the format button and blanks the rows.
                if (nativeMessage.arg1 == 0 && data != null) {
                    // The class loader must be set before getParcelable so the DeviceInfo
                    // parcelable from the service's message package can be unmarshalled.
                    data.setClassLoader(this.getActivity().getClassLoader());
                    DeviceInfo info = (DeviceInfo) data.getParcelable("DeviceInfo");
                    updateHddInfo(info);
                }
                else {
                    updateHddInfo(null);
                }
            }
        }

        break;

        // HDD初期化
        case 1017: {

            // HDDフォーマット完了時
            if (nativeMessage.arg1 != 0) {
            	Activity activity = getActivity();

            	// ダイアログを作成
    	        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
    	        builder.setPositiveButton(R.string.label_general_ok, null);
    	        // Integer division groups a whole range. Any arg1 from -200 to -299 gives -2 (for
    	        // example -215 / 100 = -2), so all of them show the disconnected message. -199
    	        // gives -1 and falls through to the internal-error text.
    	        if(nativeMessage.arg1/100 == -2){
    	        // 切断状態
    	            builder.setMessage(activity.getString(R.string.label_airtuner_disconnected));
    	        }
            	else if(nativeMessage.arg1 == 815){
            	// 再生中
            		builder.setMessage(activity.getString(R.string.error_playing_message_tuner_connect));
            	}
            	else if(nativeMessage.arg1 == 811){
            	// 録画中
            		builder.setMessage(activity.getString(R.string.error_rec_message_tuner_connect));
            	}
            	else{
            	// 内部エラー
            		builder.setMessage(activity.getString(R.string.message_toast_hdd_format_error));
            	}
		        AlertDialogFragment.show(activity, builder);
	        }
            else {
            	AppUtils.showShortToast(getActivity(), R.string.message_toast_hdd_format_success);
            }

            AppLog.verbose("FORMAT_DRIVE, result = " + nativeMessage.arg1);

            break;
        }

        // チューナー初期化
        case 11000: {
            AppLog.verbose("RESET_AIRTUNER, result = " + nativeMessage.arg1);
            // The result is kept whether or not it is 0. Local data is wiped only on 0, but the
            // dialog, and so the app finish, follows in both cases.
            tuner_init_error_ = nativeMessage.arg1;

            // メッセージ送信が問題なかった場合
            if (nativeMessage.arg1 == 0) {
                // アプリのローカルDB初期化を実行
                initialize_tuner();
            }

            // ダイアログを表示後アプリ終了
            DialogFragment newFragment = new TunerInitNotificationDialog();
            // Whenever this dialog is destroyed, its onDestroy calls finishApp, so dismissing it
            // ends the app.
            newFragment.show(getFragmentManager(), TAG);

            break;
        }

        // ログレベル設定の応答
        case 11009: {
            // A 11009 reply is answered at once with 11008, the same code LogginglevelDialog sends
            // from its onDestroy.
            TunerServiceManager.getInstance().sendMessageWithParcel(null, 11008, 0, 0, null, null, null);
            break;
        }

        case 1018: {
            // Device情報を取得する
            TunerServiceManager.getInstance().sendMessageWithParcel(null, 1006, 0, 0, null, null, null);
            break;
        }

        case 11007: {
            if (nativeMessage.arg1 == 0) {
                onDisConnectAirTuner();
            }
            break;
        }

        case 8004: {
            // Refreshes only the reservation row, using bHddConnected from the last HDD info
            // reply.
            updateReservationInfo();
            break;
        }

        case 0: {
            // On message 0 the last binding is released and a null receiver is registered with
            // DeviceConnectionManager.
            TunerServiceManager.getInstance().unbindLast();

            DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(null);

            break;
        }

        default:
            // 何もしません。
            break;
        }
    }

    // デバイス情報を取得して更新する
    private final void updateHddInfo(DeviceInfo info) {
        // HDDの状態
        bHddConnected = false;
        // The rows use a stricter test than the button. They are filled only for USEABLE, while
        // the format button is enabled for every state except NOT_CONNECTED. A drive that is
        // connected but not usable can therefore be formatted while its capacity rows stay blank.
        if (info != null && info.GetStorageState() == DeviceInfo.StrageState.USEABLE) {
            bHddConnected = true;
        }

        if (mHddInitalizeDescript != null) {
            if (info != null) {
                mHddInitalizeDescript.setButtonEnabled(info.GetStorageState() != DeviceInfo.StrageState.NOT_CONNECTED);
            }
            else {
                mHddInitalizeDescript.setButtonEnabled(false);
            }
        }

        // HDD情報更新
        String summaryformat = getString(R.string.label_setting_tuner_hdd_info_summry_format);
        // Both stay 0 when the drive is not usable; the free row is derived from them as total
        // minus recorded.
        float fTotalUnit = 0.0f;
        float fRecUnit = 0.0f;

        // Total
        UnClickablePreference preference_total = (UnClickablePreference)findPreference(getString(R.string.preference_key_tunerinitialize_hdd_info_total_ps));
        if(preference_total != null) {
            if (bHddConnected) {
                preference_total.setTitle(R.string.label_setting_tuner_hdd_info_total);
                double doubleByte = info.GetStorageTotalByte();
                float blockSize = DeviceModeConfig.getBlockSize();
                // Bytes are divided by the stream bit rate for the drive's assumed bitrate times
                // the block size cubed. For example, a block size of 1024 makes the cube
                // 1073741824.
                doubleByte = doubleByte / (DeviceModeConfig.getStreamBitRate(info.GetStorageAssumedBitrate()) * blockSize * blockSize * blockSize);

                // setScale(1, HALF_UP) keeps one decimal, so 123.45678 becomes 123.5. Because new
                // BigDecimal(double) takes the exact binary value, a double shown as 12.35 is
                // really slightly below it and rounds to 12.3.
                BigDecimal bdTotal = new BigDecimal(doubleByte);
                bdTotal = bdTotal.setScale(1, BigDecimal.ROUND_HALF_UP);
                fTotalUnit = bdTotal.floatValue();
                preference_total.setSummary(String.format(summaryformat, fTotalUnit));
            }
            else {
                preference_total.setTitle(R.string.label_setting_tuner_hdd_info_total_unconnect);
                preference_total.setSummary("");
            }
        }


        // Recorded
        UnClickablePreference preference_rec = (UnClickablePreference)findPreference(getString(R.string.preference_key_tunerinitialize_hdd_info_rec_ps));
        if(preference_rec != null) {
            if (bHddConnected) {
                preference_rec.setTitle(R.string.label_setting_tuner_hdd_info_rec);

                long usedByte = info.GetStorageUsedByte();
                // The recorded figure comes from ContentRepository.bytesToUnit with the same
                // assumed bitrate, not from the division used for the total.
                fRecUnit =  ContentRepository.bytesToUnit(getActivity(), usedByte, info.GetStorageAssumedBitrate());
                preference_rec.setSummary(String.format(summaryformat, fRecUnit));
            }
            else {
                preference_rec.setTitle("");
                preference_rec.setSummary("");
            }
        }

        // Free
        UnClickablePreference preference_free = (UnClickablePreference)findPreference(getString(R.string.preference_key_tunerinitialize_hdd_info_free_ps));
        if(preference_free != null) {
            if (bHddConnected) {
                preference_free.setTitle(R.string.label_setting_tuner_hdd_info_free);
                // Free is total minus recorded after each was converted, so total 120.5 and
                // recorded 30.2 give about 90.3; float subtraction can carry a small binary error
                // into the formatted value.
                preference_free.setSummary(String.format(summaryformat, fTotalUnit - fRecUnit));
            }
            else {
                preference_free.setTitle("");
                preference_free.setSummary("");
            }
        }

        // Reservation 予約情報をセット
        updateReservationInfo();
    }

    // 予約情報の更新
    private final void updateReservationInfo() {
        // HDD情報更新
        String unitNum = null;
        String summaryformat = getString(R.string.label_setting_tuner_hdd_info_summry_format);
        // Reserved
        UnClickablePreference preference_reserved = (UnClickablePreference)findPreference(getString(R.string.preference_key_tunerinitialize_hdd_info_res_ps));
        if(preference_reserved != null) {
            // Blank unless the last HDD info was USEABLE; this method also runs on its own for
            // message 8004.
            if (bHddConnected) {
                preference_reserved.setTitle(R.string.label_setting_tuner_hdd_info_res);
                // The remaining total is divided by 3600 and rounded HALF_UP to one decimal, so
                // 5400 becomes 1.5 and 4000 (1.111...) becomes 1.1.
                double doubleTime = ScheduleManager.getTotalRemaining(getActivity()) / 3600.0;
                BigDecimal bdTime = new BigDecimal(doubleTime);
                bdTime = bdTime.setScale(1, BigDecimal.ROUND_HALF_UP);
                unitNum= String.format(summaryformat, bdTime.floatValue());
                preference_reserved.setSummary(unitNum);
            }
            else {
                preference_reserved.setTitle("");
                preference_reserved.setSummary("");
            }
        }
    }

    // アプリのローカルDB初期化
    private final void initialize_tuner() {
        // 保持しているローカルデータDBのクリアを行う
        SharedPreferences pref = getActivity().getSharedPreferences(AppPrefs.packageName, Activity.MODE_PRIVATE);
        // Table names are concatenated onto this stored prefix. When it is absent no provider
        // deletion is tried, but the preferences below are still reset.
        String providerUriName = pref.getString("ContentProviderUriKey", null);
        if (providerUriName != null) {
            // Each table is deleted in its own try block, so a failure on one still lets the
            // others be cleared; a null selection asks the provider for all rows.
            try {
                Uri uri = Uri.parse(providerUriName + "channel");
                getActivity().getContentResolver().delete(uri, null, null);
            } catch (SQLException e) {
                AppLog.verbose("faield to delete channel");
            } catch (Exception e) {
                AppLog.verbose("failed to parse");
            }

            try {
                Uri uri = Uri.parse(providerUriName + "mail");
                getActivity().getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
            }

            try {
                Uri uri = Uri.parse(providerUriName + "message");
                getActivity().getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
            }

            try {
                Uri uri = Uri.parse(providerUriName + "event");
                getActivity().getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
            }
        }

        // Preference内アプリのデータをクリアする
        // アプリ起動後にリストの取得を行う
        SharedPreferences.Editor editor = pref.edit();
        // DBに保持しているチャンネル一覧のテーブル名（アドレス）を削除してDB作成済みフラグをOFFに
        editor.putString("ContentProviderUriKey", null);
        editor.putString("CurrentCHannelIdKey", null);
        editor.putBoolean("ChannelScanKey", true);
        // commit writes synchronously, so the cleared keys are stored before the notification
        // dialog can end the app.
        editor.commit();

        // XMLチャンネルリストのクリア
        ChannelListManager.getInstance().deleteXmlData(getActivity());
    }

    @SuppressLint("ValidFragment")
    public final static class LogginglevelDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Copied from the "checked" argument; it decides whether OK sends arg1 2 or 1.
         */
        boolean checked_ = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The caller must have set arguments holding a "checked" boolean; with no arguments
            // this line throws.
            checked_ = getArguments().getBoolean("checked");
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.label_general_ok, this)
            .setPositiveButton(R.string.label_general_ok, this).setNegativeButton(R.string.label_general_cancel, null)
            .setMessage(R.string.label_setting_logginglevel_run_msg).create();

            // Outside touches do not close the dialog, so it ends only through its buttons or
            // back.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Sent on every destruction, whether the user pressed OK, Cancel or back, so 11008
            // follows each closing of this dialog.
            TunerServiceManager.getInstance().sendMessageWithParcel(null, 11008, 0, 0, null, null, null);

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // OK dismisses first, then sends 11009 with arg1 2 when checked_ is true and 1
                // otherwise. The onDestroy that follows also sends 11008.
                dismiss();

                // はいを選択したらログレベル設定結果送信
                TunerServiceManager.getInstance().sendMessageWithParcel(null, 11009,
                        checked_ ? 2 : 1, 0, null, null, null);
            }

        }

    }

    @SuppressLint("ValidFragment")
    public final static class TunerInitNotificationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Defaults to the success text; any nonzero tuner_init_error_ switches to the error
            // text. If the static reference is null, the exception is swallowed and the success
            // text stays.
            int resId = R.string.label_setting_tuner_init_ran_msg;
            try{
                if (tunerInitializePrefsFragment_.tuner_init_error_ != 0) {
                    // エラーの場合
                    resId = R.string.label_setting_tuner_init_error_msg;
                }
            }
            catch (Exception e) {}
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.label_general_ok, null).setMessage(resId).create();

            // Outside touches are ignored, so the message must be acknowledged with OK before
            // onDestroy ends the app.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        // 破棄時にアプリを終了
        @Override
        public void onDestroy() {
            super.onDestroy();

            try {
                // finishApp runs on the static instance with this dialog's activity and RESULT_OK;
                // any exception, such as a null reference, is swallowed and the app stays open.
                tunerInitializePrefsFragment_.finishApp(getActivity(), Activity.RESULT_OK);
            }
            catch (Exception e) {
            }
        }
    }

}
