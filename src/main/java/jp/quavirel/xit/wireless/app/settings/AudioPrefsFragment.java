/*
 * Shows the audio settings screen with three list options (multi-audio, bilingual audio and
 * Bluetooth audio delay), whose stored values come from the app preferences. onCreate first calls
 * laodSettings to read the stored strings into int fields, then gives each list its initial value
 * and summary and attaches one shared change listener. The listener writes each new choice back
 * through AppPreferences and, depending on DeviceModeConfig, asks PlaybackController or
 * TunerCommands to apply it. While resumed, the fragment binds to the tuner service with itself as
 * MessageHandler, and handleMessage reacts to the service's replies, including reapplying the
 * audio and output settings when message 10004 arrives.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;

import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.PlaybackMode;
import jp.quavirel.xit.wireless.app.PlaybackController;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.CurrentContent;

/**
 * Preferenceウィンドウに表示される項目を決定するフラグメント
 */
public final class AudioPrefsFragment extends ATPreferenceFragment implements
        MessageHandler {

    /**
     * Fallbacks used by laodSettings when a key is absent or not a number. Multi-audio is kept in
     * its stored 1-based form, so the default 1 shows list index 0.
     */
    private static final int DEFAULT_MULTI_AUDIO = 1;
    private static final int DEFAULT_AUDIO_BILINGUAL = 0;
    private static final int DEFAULT_AUDIO_DELAY = 2;

    // -----------------------------------------------------------
    // メンバ変数
    // -----------------------------------------------------------
    private ListPreference mMultiAudioPreference = null;
    private ListPreference mAudioBilingualPreference = null;
    private ListPreference mBluetoothAudioDelayPreference = null;
    private ListPreference mNormalAudioDelayPreference = null;

    /**
     * Settings as read by laodSettings. onCreate reads multi_audio_, audio_bilingual_ and
     * bluetooth_audio_delay_ to choose each list's initial value and summary entry.
     */
    private int multi_audio_ = DEFAULT_MULTI_AUDIO;
    private int audio_bilingual_ = DEFAULT_AUDIO_BILINGUAL;
    private int bluetooth_audio_delay_ = DEFAULT_AUDIO_DELAY;
    private int normal_audio_delay_ = DEFAULT_AUDIO_DELAY;

    // -----------------------------------------------------------
    // アクティビティ ライフサイクル メソッド
    // -----------------------------------------------------------

    /**
     * 本アクティビティ生成時の処理を実装する。
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the static flag in SettingsPreferences to true each time this screen is created.
        SettingsPreferences.sBackFinishEnabled = true;
        addPreferencesFromResource(R.xml.settings_preferences_audio);

        // 各種設定の読み込み
        laodSettings();

        // The fields must already be loaded at this point, because the preference setup below
        // reads them. audioFragment lets the anonymous listener compare the incoming preference
        // against this fragment's list fields.
        final AudioPrefsFragment audioFragment = this;
        Preference.OnPreferenceChangeListener listener;
        listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                if (preference == audioFragment.mMultiAudioPreference) {
                    // The list value is 0-based but the stored value is 1-based: choosing "0"
                    // stores "1" and choosing "1" stores "2". The setValue call in onCreate undoes
                    // this by subtracting 1.
                    int multi_audio = (Integer.valueOf((String) newValue)
                            .intValue()) + 1;

                    // 音声多重切替をAppPreferencesにセット
                    AppPreferences.putString(getActivity(),
                            "preference_key_multi_audio",
                            String.valueOf(multi_audio));

                    // The new multi-audio mode is pushed to playback only when the device mode is
                    // supported and the channel index is not 2; otherwise it is only saved.
                    if (DeviceModeConfig.isSupported()) {
                        if (DeviceModeConfig.getChannelIndex() != 2) {
                            // 音声多重切替を要求する
                            PlaybackController.setMultiAudio(null,
                                    getActivity());
                        }
                    }
                }

                if (preference == audioFragment.mAudioBilingualPreference) {

                    // 二重音声をAppPreferencesにセット
                    AppPreferences.putString(getActivity(),
                            "preference_key_audio_bilingual",
                            (String) newValue);

                    // Outside channel index 2, a bilingual change pauses content and, on supported
                    // devices, stops playback. setAudioBilingual is sent together with the other
                    // settings in the 10004 branch of handleMessage, right after startPlayback.
                    if (DeviceModeConfig.getChannelIndex() != 2) {
                        TunerCommands.pauseContent(null);
                        if (DeviceModeConfig.isSupported()) {
                            PlaybackController.stopPlayback(null);
                        }
                    }
                }

                // The Bluetooth delay is stored as the list value itself. An OK-only dialog then
                // shows the delay description every time the value changes.
                if (preference == audioFragment.mBluetoothAudioDelayPreference) {
                    // Bluetooth:オーディオディレイをAppPreferencesにセット
                    AppPreferences.putString(getActivity(),
                            "preference_key_bluetooth_audio_delay",
                            (String) newValue);
                    Activity activity = getActivity();
                    AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(
                            activity);
                    // メッセージ設定
                    builder.setMessage(R.string.label_setting_bluetooth_audio_delay_description);
                    builder.setPositiveButton(R.string.label_general_ok,
                            null);
                    AlertDialogFragment.show(activity, builder);
                }

                // Runs for every list after the branches above: the summary becomes the entry text
                // at the index of newValue. Returning true lets the ListPreference accept the new
                // value.
                if (preference instanceof ListPreference) {
                    ListPreference lp = (ListPreference) preference;
                    int index = lp.findIndexOfValue((String) newValue);
                    CharSequence summary = lp.getEntries()[index];
                    preference.setSummary(summary);
                }
                return true;
            }
        };

        // 音声多重の設定
        mMultiAudioPreference = (ListPreference) findPreference(getString(R.string.preference_key_multi_audio));

        // Each list is set up only when findPreference finds its key. Example: a stored "3" gives
        // multi_audio_ 3, list value "2" and summary entries[2].
        if (mMultiAudioPreference != null) {
            // 初期表示値の設定は保存されている数値よりも-1をする。
            mMultiAudioPreference.setValue(String.valueOf(multi_audio_ - 1));
            mMultiAudioPreference.setOnPreferenceChangeListener(listener);

            // entryの配列から multi_audio_-1 番目の項目をサマリーにセットする。
            CharSequence summary_str = mMultiAudioPreference.getEntries()[multi_audio_ - 1];

            mMultiAudioPreference.setSummary(summary_str);
        }

        // 二重音声の設定
        mAudioBilingualPreference = (ListPreference) findPreference(getString(R.string.preference_key_audio_bilingual));

        // The bilingual number is stored as-is, so a stored "1" selects list value "1" and summary
        // entries[1].
        if (mAudioBilingualPreference != null) {
            // 初期表示値の設定
            mAudioBilingualPreference.setValue(String.valueOf(audio_bilingual_));
            mAudioBilingualPreference.setOnPreferenceChangeListener(listener);

            // entryの配列から audio_bilingual_ 番目の項目をサマリーにセットする。
            CharSequence summary_str = mAudioBilingualPreference.getEntries()[audio_bilingual_];

            mAudioBilingualPreference.setSummary(summary_str);
        }

        // Bluetooth:オーディオディレイの設定
        mBluetoothAudioDelayPreference = (ListPreference) findPreference(getString(R.string.preference_key_bluetooth_audio_delay));
        // Follows the same pattern as bilingual: the stored delay number is both the list value
        // and the entries index, so the default 2 shows entries[2].
        if (mBluetoothAudioDelayPreference != null) {
            // 初期表示値の設定
            mBluetoothAudioDelayPreference.setValue(String.valueOf(bluetooth_audio_delay_));

            AppLog.verbose("bluetooth_audio_delay_ = " + String.valueOf(bluetooth_audio_delay_));
            mBluetoothAudioDelayPreference.setOnPreferenceChangeListener(listener);
            // entryの配列から bluetooth_audio_delay_ 番目の項目をサマリーにセットする。
            CharSequence summary_str = mBluetoothAudioDelayPreference.getEntries()[bluetooth_audio_delay_];
            mBluetoothAudioDelayPreference.setSummary(summary_str);
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        // Attaches the service manager to the host activity before binding, registers this
        // fragment as the reply handler, then sends request 11007. The matching case in
        // handleMessage calls onDisConnectAirTuner when arg1 is 0.
        TunerServiceManager.getInstance().attach(getActivity());
        AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this,
                SettingsPreferences.MESSENGER_ACTION));
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null,
                11007, 0, 0, (Object) null,
                (String) null, (Parcelable) null);
    }

    @Override
    public final void onPause() {
        // Only defers to the superclass. The unbind is done by unbindLast in the case 0 branch of
        // handleMessage.
        super.onPause();
    }

    // -----------------------------------------------------------
    // プライベートメソッド
    // -----------------------------------------------------------

    /**
     * 各設定項目の読み込み
     */
    private void laodSettings() {
        // Reads the private preferences file named by AppPreferences. Each key falls back to its
        // default when it is missing or not a number, because the empty catch blocks leave the
        // default in place.
        SharedPreferences pref = getActivity().getSharedPreferences(
                AppPreferences.prefsName, Activity.MODE_PRIVATE);
        // 音声多重
        String multi_audio_str = pref.getString("preference_key_multi_audio", null);
        multi_audio_ = DEFAULT_MULTI_AUDIO;
        if (multi_audio_str != null) {
            try {
                multi_audio_ = Integer.parseInt(multi_audio_str);
            } catch (Exception e) {
            }
        }

        // A stored 0 or negative multi-audio value is raised to 1, so the index multi_audio_ - 1
        // used in onCreate never drops below 0.
        if (multi_audio_ <= 0)
            multi_audio_ = 1;

        // 二重音声
        String audioBiLingual_str = pref.getString("preference_key_audio_bilingual", null);
        audio_bilingual_ = DEFAULT_AUDIO_BILINGUAL;
        if (audioBiLingual_str != null) {
            try {
                audio_bilingual_ = Integer.parseInt(audioBiLingual_str);
            } catch (Exception e) {
            }
        }

        // Bluetooth:オーディオディレイ
        String audioDelay_str = pref.getString("preference_key_bluetooth_audio_delay", null);
        bluetooth_audio_delay_ = DEFAULT_AUDIO_DELAY;
        if (audioDelay_str != null) {
            try {
                bluetooth_audio_delay_ = Integer.parseInt(audioDelay_str);
            } catch (Exception e) {
            }
        }
    }

    // -----------------------------------------------------------
    // MessageHandler実装
    // -----------------------------------------------------------

    @Override
    public void handleMessage(Message msg) {
        // Replies can arrive after the fragment is gone; this check drops them before getActivity
        // is used below.
        if (isDestroyed())
            return;
        AppLog.verbose("Message Received.");
        switch (msg.what) {
        case 0: {
            // Code 0 releases the most recent service binding.
            TunerServiceManager.getInstance().unbindLast();
        }
        break;
        case 2005: {
            TunerCommands.requestNoticeTuner(null);
        }
        break;
        case 6001:
            break;
        case 11007: {
            // An arg1 of 0 is passed on to the inherited onDisConnectAirTuner.
            if (msg.arg1 == 0) {
                onDisConnectAirTuner();
            }
        }
        break;
        case 10003:
        case 10005: {
            // A negative arg1 returns early; otherwise both codes end the switch with no action.
            if (msg.arg1 < 0) {
                return;
            }
        }
        break;
        case 10004: {
            // Channel index 2 skips the restart, matching the channel index 2 checks in the change
            // listener.
            if (DeviceModeConfig.getChannelIndex() == 2) {
                break;
            }
            boolean isRecordingMode = PlaybackMode.isRecordingMode();
            // The position defaults to 0 and is read from the reply bundle only in recording mode;
            // the class loader is set first so the bundle can be unparceled. Example: in recording
            // mode a bundle position of 5000 is passed to toRelativeTime, in any other mode 0 is
            // passed.
            long restoringPosition = 0;
            if (isRecordingMode) {
                Bundle data = msg.getData();
                if (data != null) {
                    data.setClassLoader(getActivity().getClassLoader());
                    restoringPosition = data.getLong("position", 0L);
                }
            }
            long positionServer = CurrentContent
                    .toRelativeTime(restoringPosition);
            if (DeviceModeConfig.isSupported()) {
                // Playback is started before any setting is sent. Then multi-audio, bilingual,
                // transcode, the three output positions, subtitle and text-super state and finally
                // the play position are applied in that order.
                PlaybackController.startPlayback(null);
                PlaybackController.setMultiAudio(null, getActivity());
                PlaybackController.setAudioBilingual(null, getActivity());
                PlaybackController.sendTranscodeSettings(null,
                        getActivity());
                PlaybackController.setVideoOutputPosition(null,
                        getActivity(), null);
                PlaybackController.setSubtitleOutputPosition(null,
                        getActivity(), null);
                PlaybackController.setTextSuperOutputPosition(null,
                        getActivity(), null);
                PlaybackController.applySubtitleAndTextSuper(null,
                        getActivity(), false);
                PlaybackController.sendPlaybackPosition(null,
                        getActivity(), positionServer);
                // In recording mode the playback mode flag is set to true after the position has
                // been sent.
                if (PlaybackMode.isRecordingMode()) {
                    PlaybackMode.setFlag(true);
                }
            }
        }
        break;
        default:
            break;
        }

    }
}
