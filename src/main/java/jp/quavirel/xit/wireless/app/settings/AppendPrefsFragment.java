/*
 * Drives the external-integration settings screen. Each onResume binds the tuner service with this
 * fragment as the message handler and switches the integration entry between installed (state 0,
 * no button) and not installed (state 1, button opening a store page). Pressing the button opens
 * the store, hides the slide panel, and pauses content and stops playback unless the channel index
 * is 2. It then sets start_activity_ and starts a 100 ms timer that notifies SlideStateManager
 * while the home app's process is in the foreground. Message 10004 records a playback position in
 * recording mode; a later message 0 restarts playback at that position, with the saved audio,
 * transcode and position settings, only if start_activity_ is set.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceScreen;
import android.view.View;

import java.util.List;

import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.ATDeviceNoticeActivity;
import jp.quavirel.xit.wireless.app.PlaybackMode;
import jp.quavirel.xit.wireless.app.PlaybackController;
import jp.quavirel.xit.wireless.app.SlideStateManager;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 * 外部アプリ インストール案内のフラグメント表示と設定画面の表示制御を行う.
 */

public final class AppendPrefsFragment extends ATPreferenceFragment implements MessageHandler
{
	///***********************************************************************************
	///
	public static final String TAG = "StationTV";

	///***********************************************************************************
	/// Preference

	private CustomPreferenceScreen mOutSideAppendPreference = null;

	/**
	 * Runs from a successful outsidePlayCall until onResume, a failed launch or onDestroy cancels
	 * it.
	 */
	private CountDownTimer check_home_timer_ = null;
	/**
	 * Tick interval in milliseconds.
	 */
	static final int CHECK_HOME_TIMER_TIME = 100;
	/**
	 * Last position from message 10004 in recording mode, otherwise 0; it is sent back when
	 * message 0 restarts playback.
	 */
	private long play_position_ = 0;
	/**
	 * True from a successful store launch until the next message 0; it gates the playback restart.
	 */
	private boolean start_activity_ = false;

	///***********************************************************************************
	/// 別アプリ起動タイマーの設定と解除
	private void startCheckHomeTimer()
	{
		// Cancelling first keeps at most one timer polling, even if outsidePlayCall runs twice.
		stopCheckHomeTimer();
		// A Long.MAX_VALUE duration makes the timer tick every 100 ms until cancelled, so onFinish
		// is never needed.
		check_home_timer_ = new CountDownTimer(Long.MAX_VALUE,CHECK_HOME_TIMER_TIME)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				checkHome();
			}
			@Override
			public void onFinish() {
			}
		}.start();
	}

	private void stopCheckHomeTimer()
	{
		if(check_home_timer_ != null)
		{
			check_home_timer_.cancel();
		}
		check_home_timer_ = null;
	}

	/**
	 * ホームアプリが前面にある場合のみ SlideStateManager に通知する.
	 */
	private void checkHome()
	{
		try
		{
			// If getActivity returns null after detachment, the exception is caught below and that
			// tick does nothing.
			final PackageManager mPackageManager = getActivity().getPackageManager();

			// Resolving the HOME intent gives the launcher's package name, which is compared with
			// the running process names.
			final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
			final ActivityInfo mActivityInfo = homeIntent.resolveActivityInfo(mPackageManager, 0);

			if (mActivityInfo == null)
			{
				return;
			}

			final ActivityManager mActivityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);

			final List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();

			for (final ActivityManager.RunningAppProcessInfo proc : procList)
			{
				if (proc.processName.equals(mActivityInfo.packageName) == true)
				{
					if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					{
						// Fires on every 100 ms tick for as long as the home process stays in the
						// foreground.
						SlideStateManager.notifySlideCallback();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	///***********************************************************************************
	/// Lifecycle override
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_append);

		// 外部連携設定 カテゴリ、および カテゴリ下の設定
		mOutSideAppendPreference = (CustomPreferenceScreen) findPreference(getString(R.string.preference_key_append_outside_title));
	}

	///***********************************************************************************
	/// 外部連携 設定
	///***********************************************************************************

	public void outsidePlayCall()
	{
		try
		{
			Intent intent;
			if(ATDeviceNoticeActivity.isUseGooglePlay())
			{
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse((String)getText(R.string.append_web_site_google_play)));
			} else {
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse((String)getText(R.string.append_web_site_amazon_store)));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
			// These steps run only after startActivity returns, so a failed launch skips the pause
			// and stop.
			SlideStateManager.hideSlidePanel();
			// With channel index 2, content is neither paused nor stopped.
			if(DeviceModeConfig.getChannelIndex() != 2)
			{
				TunerCommands.pauseContent(null);
				if(DeviceModeConfig.isSupported())
				{
					PlaybackController.stopPlayback((Messenger)null);
				}
			}
			start_activity_ = true;
			startCheckHomeTimer();
		}
		catch (Exception ex)
		{
			// Reached, for example, by ActivityNotFoundException when no app handles the store
			// URL: the flag is reset, a store-specific toast is shown and the panel is restored.
			start_activity_ = false;
			if(ATDeviceNoticeActivity.isUseGooglePlay())
			{
				AppUtils.showShortToast(getActivity(), R.string.label_not_found_google_play_msg);
			} else {
				AppUtils.showShortToast(getActivity(), R.string.label_not_found_amazon_app_store_msg);
			}
			SlideStateManager.showSlidePanel();
			stopCheckHomeTimer();
		}
	}

	///***********************************************************************************
	/// 受信した Message を処理する
	@Override
	public void handleMessage(Message msg)
	{
		// Messages delivered after onDestroy are dropped before getActivity is used.
		if (isDestroyed())
		{
			return;
		}

		AppLog.debug("Message Received.");

		switch (msg.what)
		{
		case 0:
			TunerServiceManager.getInstance().unbindLast();

			if(DeviceModeConfig.isSupported()) {
				// Playback restarts only after this fragment launched the store. Audio, transcode
				// and output settings are read from the activity, and the last call resumes at
				// play_position_.
				if(start_activity_)
				{
					PlaybackController.startPlayback((Messenger)null);
					PlaybackController.setMultiAudio(null, getActivity());
					PlaybackController.setAudioBilingual(null, getActivity());
					PlaybackController.sendTranscodeSettings(null, getActivity());
					PlaybackController.setVideoOutputPosition(null, getActivity(), null);
					PlaybackController.setSubtitleOutputPosition(null, getActivity(), null);
					PlaybackController.setTextSuperOutputPosition(null, getActivity(), null);
					PlaybackController.applySubtitleAndTextSuper(null, getActivity(), false);
					PlaybackController.sendPlaybackPosition(null, getActivity(), play_position_);
				}
			}
			// Cleared even when playback is unsupported, so a later message 0 does not restart
			// playback.
			start_activity_ = false;
			break;

		case 2005:
			TunerCommands.requestNoticeTuner(null);
			break;
		case 10003:
		case 10005:
			if (msg.arg1 < 0)
				break;
			break;
		case 10004:
			// With channel index 2, play_position_ keeps its previous value.
			if(DeviceModeConfig.getChannelIndex() == 2)
			{
				break;
			}

			if(PlaybackMode.isRecordingMode()) {
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// Sets the app's class loader before reading, so values in the bundle are
					// unparceled with it.
					bundle.setClassLoader(getActivity().getClassLoader());
					// A missing key gives 0.
					play_position_ = bundle.getLong("position", 0L);
				}else{
					play_position_ = 0;
				}
			} else {
				play_position_ = 0;
			}
			break;
		case 6001:
			break;
		case 11007:
			// Only arg1 == 0 shows the disconnect dialog, which the base class still skips for
			// channel index 3.
			if (msg.arg1 == 0)
			{
				onDisConnectAirTuner();
			}
			break;
		}
	}


	///***********************************************************************************
	/// Lifecycle override

	@Override
	public final void onResume()
	{
		super.onResume();

		SlideStateManager.showSlidePanel();
		TunerServiceManager.getInstance().attach(getActivity());
		// Messages from the bound service arrive in handleMessage through this fragment.
		TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION);
		// Returning to this screen ends home polling.
		stopCheckHomeTimer();
		// 外部連携設定 ヘッダー表示と表示切替
		if (mOutSideAppendPreference != null)
		{
			if (DeviceModeConfig.hasCloudPluginInstalled(getActivity()))
			{
				// 外部連携アプリ インストール済み
				if(installedCloudPlugin == false)
				{
					// installedCloudPlugin starts true, so this dialog appears only when the
					// plugin is found after an earlier resume of this instance saw it missing.
					final Activity activity = getActivity();
					AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
					builder.setMessage(R.string.label_setting_append_outside_appended_install);
					builder.setPositiveButton(R.string.label_general_ok, null);
					AlertDialogFragment.show(activity, builder);
				}
				installedCloudPlugin = true;
				// The installed state has no button listener, so the entry cannot start the store
				// again.
				mOutSideAppendPreference.setState(0);
				mOutSideAppendPreference.setRightText((String)getActivity().getText(R.string.label_setting_append_outside_appended));
				mOutSideAppendPreference.setButtonClickListener(null);
			}
			else
			{
				// Recorded so the next resume that finds the plugin shows the installed dialog.
				installedCloudPlugin = false;
				// 外部連携アプリ 未インストール
				mOutSideAppendPreference.setState(1);
				mOutSideAppendPreference.setRightText((String)getActivity().getText(R.string.label_setting_append_outside_button));
				mOutSideAppendPreference.setButtonClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						outsidePlayCall();
					}
				});
			}

			PreferenceScreen root = (PreferenceScreen)findPreference("rootCategory");
			// Without a "rootCategory" screen the entry keeps its new state but is not re-added.
			if (root == null)
				return;

			// 配下に選択ラベルの表示の為に、削除して再追加
			root.removePreference(mOutSideAppendPreference);
			root.addPreference(mOutSideAppendPreference);
		}
	}
	
	@Override
	public final void onPause()
	{
		super.onPause();
	}

	/**
	 * Starts true, so a plugin already present at the first resume shows no dialog.
	 */
	boolean installedCloudPlugin = true;

	@Override
	public final void onDestroy()
	{
		// The timer is cancelled before the base class marks the fragment destroyed.
		stopCheckHomeTimer();
		super.onDestroy();
	}
}
