/*
 * Settings screen for two video-quality lists, local and remote; only one of them stays on screen,
 * chosen by DeviceModeConfig.getChannelIndex(). onCreate reads the stored list indices from shared
 * preferences, selects them in the lists and disables both. onResume binds to the tuner service
 * with this fragment as the MessageHandler and sends request messages. handleMessage enables the
 * lists once a successful 11004 reply carrying data arrives. Changing either list stores the value
 * and sets the static changed_flag_; outside channel index 2 it also pauses content and stops
 * playback. Case 10004 of handleMessage restarts playback and reapplies the output settings.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.CurrentContent;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.PlaybackController;
import jp.quavirel.xit.wireless.app.PlaybackMode;

/**
 *  テレビ視聴関係設定の表示モジュールです。
 */
public final class WatchPrefsFragment extends ATPreferenceFragment implements MessageHandler {

    public static final String BUNDLE_KEY_TRANSCODE_SETTINGS = "TranscodeSettings";

    /**
     * Static, so it outlives the fragment. Either setter sets it to true, and only
     * ClearChangedFlag resets it, which lets other screens see whether a quality changed.
     */
    static boolean changed_flag_ = false;

    private ListPreference mWatchQualityPreference = null;
    private ListPreference mWatchRemoteQualityPreference = null;

    /**
     * Stored positions in the list entries, 0 when nothing is stored. They index getEntries()
     * directly, so a stored value has to lie within the entries array.
     */
    private int mQuality = 0;
    private int mRemoteQuality = 0;

    public static void ClearChangedFlag() {
        changed_flag_ = false;
    }

    public static boolean isChangedFlag() {
        return changed_flag_;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsPreferences.sBackFinishEnabled = true;
        addPreferencesFromResource(R.xml.settings_preferences_watch);

        /** 設定値の読み込み **/
        laodSettings();

        /** [画質]リスト設定部分の初期化処理 **/
        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the value string of the chosen entry, and the setters persist it
                // unchanged.
                if (preference == mWatchQualityPreference) {
                    setWatchQuality((String)newValue);
                }
                if (preference == mWatchRemoteQualityPreference) {
                    setWatchRemoteQuality((String)newValue);
                }
                // 選択項目のタイトルに変更する(デフォルトでは選択項目の値になっている)
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue maps the chosen value back to its position, so the summary
                    // shows the entry title instead of the raw value. Returning true lets the
                    // ListPreference keep the new value.
                    final int index = listPreference.findIndexOfValue((String) newValue);
                    preference.setSummary(listPreference.getEntries()[index]);
                }
                return true;
            }
        };

        CharSequence title = null;
        /** [画質]視聴 **/
        mWatchQualityPreference = (ListPreference)findPreference(getString(R.string.preference_key_watch_quality));
        if(mWatchQualityPreference != null){
            mWatchQualityPreference.setValue(String.valueOf(mQuality));
            mWatchQualityPreference.setOnPreferenceChangeListener(changeListener);
            title = mWatchQualityPreference.getEntries()[mQuality];
            mWatchQualityPreference.setSummary(title);
            // Stays disabled until a successful 11004 reply reaches handleMessage. Until then the
            // user can see the stored quality but cannot change it.
            mWatchQualityPreference.setEnabled(false);
        }

        /** [画質]リモート視聴 **/
        mWatchRemoteQualityPreference = (ListPreference)findPreference(getString(R.string.preference_key_watch_remote_quality));
        if(mWatchRemoteQualityPreference != null){
            mWatchRemoteQualityPreference.setValue(String.valueOf(mRemoteQuality));
            mWatchRemoteQualityPreference.setOnPreferenceChangeListener(changeListener);
            title = mWatchRemoteQualityPreference.getEntries()[mRemoteQuality];
            mWatchRemoteQualityPreference.setSummary(title);
            mWatchRemoteQualityPreference.setEnabled(false);
        }

        // 動作モードに応じて表示しない方の画質設定を外す
        if(DeviceModeConfig.getChannelIndex() == 0){
            // With index 0 only the local quality list is kept. Any other index keeps only the
            // remote list. Both branches look up the same "rootCategory" screen.
            PreferenceScreen rootPrefScreen = (PreferenceScreen) findPreference("rootCategory");
            if(rootPrefScreen != null){
                if(mWatchRemoteQualityPreference != null) rootPrefScreen.removePreference(mWatchRemoteQualityPreference);
            }
        }else{
            PreferenceScreen rootPrefScreen = (PreferenceScreen) findPreference("rootCategory");
            if(rootPrefScreen != null){
                if(mWatchQualityPreference != null) rootPrefScreen.removePreference(mWatchQualityPreference);
            }
        }

    }

    @Override
    public final void onResume() {
        super.onResume();

        // Attaches to the activity before binding with this fragment as the handler, so replies to
        // the requests below arrive in handleMessage.
        TunerServiceManager.getInstance().attach(getActivity());
        AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));

        // 画質情報取得・更新
        if(DeviceModeConfig.getChannelIndex() != 2){
            // This request is skipped when the index is 2. Only a 11004 reply enables the lists,
            // so in that case they remain disabled.
            TunerServiceManager.getInstance().sendMessageWithParcel(
                    null, 11004, 0, 0, null, null, null);
        }

        // Sent in every mode. A reply with arg1 equal to 0 leads to onDisConnectAirTuner in
        // handleMessage.
        TunerServiceManager.getInstance().sendMessageWithParcel(
                null, 11007, 0, 0, null, null, null);

    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * 機器からのメッセージを処理します。
     */

    @Override
    public final void handleMessage(Message msg) {
        // Replies can still arrive after the fragment is destroyed. Returning early keeps the
        // handler from touching getActivity() or the preferences.
        if (isDestroyed()) {
            return;
        }
        AppLog.verbose("Message Received.");

        switch (msg.what) {
            case 0:
                TunerServiceManager.getInstance().unbindLast();
                break;
            case 2005:
                // nothing
                break;
            case 6001:
                // nothing
                break;
            case 11007:
                if (msg.arg1 == 0) {
                    onDisConnectAirTuner();
                }
                break;
            case 10003:
            case 10005:
                if (msg.arg1 < 0) return;
                break;
            case 10004:
            {
                // Matches the setters, which pause and stop playback only when the index is not 2.
                if (DeviceModeConfig.getChannelIndex() != 2) {
                    boolean rec_mode = PlaybackMode.isRecordingMode();
                    long par_time = 0;
                    // The position is read only in recording mode; otherwise 0 is passed to
                    // toRelativeTime.
                    if (rec_mode) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            // Setting the class loader before reading lets the bundle unparcel its
                            // contents with the app's classes.
                            bundle.setClassLoader(getActivity().getClassLoader());
                            par_time = bundle.getLong("position", 0);
                        }
                    }
                    long time = CurrentContent.toRelativeTime(par_time);

                    if (DeviceModeConfig.isSupported()) {
                        // 再生再開
                        PlaybackController.startPlayback(null);
                        // Once playback has started, audio, transcode, output-position and
                        // subtitle settings are reapplied. The position derived above is sent
                        // last, followed by a tuner notice request.
                        PlaybackController.setMultiAudio(null, getActivity());
                        PlaybackController.setAudioBilingual(null, getActivity());
                        PlaybackController.sendTranscodeSettings(null, getActivity());
                        PlaybackController.setVideoOutputPosition(null, getActivity(), null);
                        PlaybackController.setSubtitleOutputPosition(null, getActivity(), null);
                        PlaybackController.setTextSuperOutputPosition(null, getActivity(), null);
                        PlaybackController.applySubtitleAndTextSuper(null, getActivity(), false);
                        PlaybackController.sendPlaybackPosition(null, getActivity(), time);
                        TunerCommands.requestNoticeTuner(null);
                        if (PlaybackMode.isRecordingMode()) {
                            PlaybackMode.setFlag(true);
                        }
                    }
                }
                break;
            }
            // getTransCodeSettings
            case 11004:
            {
                AppLog.verbose("GET_AIRTUNER_TRANSCODE_SETTINGS, result = " + msg.arg1);
                Bundle bundle = msg.getData();
                // The lists are enabled only when arg1 is 0 and data is present; any other reply
                // leaves them disabled. The follow-up 3011 request is sent only in that success
                // case.
                if(msg.arg1 == 0 && bundle != null){
                    if(mWatchQualityPreference != null) mWatchQualityPreference.setEnabled(true);
                    if(mWatchRemoteQualityPreference != null) mWatchRemoteQualityPreference.setEnabled(true);
                    TunerServiceManager.getInstance().sendMessageWithParcel(
                            null, 3011, 0, 0, null, null, null);
                }
                break;
            }
            // setTransCodeSettings
            case 11003:
            {
                AppLog.format("SET_AIRTUNER_TRANSCODE_SETTINGS. result = %1$d", msg.arg1);
                break;
            }
            default:
                break;
        }
    }

    /***************************************************/
    /* 設定値の保存
    /***************************************************/
    private void setWatchQuality(String quality){
        // The flag is set even when the chosen value equals the current one, because any accepted
        // change reaches this setter.
        changed_flag_ = true;
        // Uses the same key that laodSettings reads back, and the stored string is later parsed as
        // the list index.
        AppPreferences.putString(
                getActivity(), "preference_key_watch_quality", quality);
        if(DeviceModeConfig.getChannelIndex() == 2) {
            /* 何もしない. */
        }else{
            // Pauses the content on the tuner and, where supported, stops local playback, so the
            // new quality takes effect from the restart path in handleMessage case 10004.
            TunerCommands.pauseContent(null);
            if(DeviceModeConfig.isSupported()){
                PlaybackController.stopPlayback(null);
            }
        }
    }

    private void setWatchRemoteQuality(String quality){
        // Same sequence as setWatchQuality, but for the remote-quality key.
        changed_flag_ = true;
        AppPreferences.putString(
                getActivity(), "preference_key_watch_remote_quality", quality);
        if(DeviceModeConfig.getChannelIndex() == 2) {
            /* 何もしない. */
        }else{
            TunerCommands.pauseContent(null);
            if(DeviceModeConfig.isSupported()){
                PlaybackController.stopPlayback(null);
            }
        }
    }

    /***************************************************/
    /* 設定値の読み込み
    /***************************************************/
    private void laodSettings() {
        // 画質
        SharedPreferences sp = getActivity().getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // A missing key gives null and therefore index 0. A stored string that is not a number
        // makes Integer.parseInt throw NumberFormatException.
        String quality = sp.getString("preference_key_watch_quality", null);
        if(quality != null){
            mQuality = Integer.parseInt(quality);
        }else{
            mQuality = 0;
        }
        // RemoteQuality取得
        String remotequality = sp.getString("preference_key_watch_remote_quality", null);
        // Follows the same rule as the local quality: null becomes 0, and otherwise the stored
        // string is parsed as the index.
        if(remotequality != null){
            mRemoteQuality = Integer.parseInt(remotequality);
        }else{
            mRemoteQuality = 0;
        }

    }

}
