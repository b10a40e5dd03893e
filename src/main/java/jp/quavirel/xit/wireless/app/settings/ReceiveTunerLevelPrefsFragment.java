/*
 * Shows the tuner's receive level in a non-clickable preference and, in compatible mode, an
 * attenuator switch. onResume binds this fragment to TunerServiceManager, sends requests 1006 and
 * 11007, and starts a self-restarting five-second timer that onPause cancels. Replies reach
 * handleMessage, which updates the two preferences. The switch starts disabled and a 1006 reply
 * sets its state; toggling it sends 3002, whose reply triggers another 1006 request. Outside
 * compatible mode the switch is removed from the screen.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.TunerInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 *@~japanese<p>受信しているテレビの受信レベルを表示します。</p>
@~english<p>The receiver level of the TV is displayed.</p>
 */
public final class ReceiveTunerLevelPrefsFragment extends ATPreferenceFragment implements MessageHandler {
	/** 更新間隔 **/
	private static final int UPDATE_DURATION = 5000;

	/* @~japanese アッテネータ低減 @~english Attenuator reduction */
	private SwitchPreference mAttenuatorSwitchPreference = null;

	/* @~japanese 受信レベル表示 @~english Receiver level display */
	private UnClickablePreference mTunerLevelPreference = null;

	private CountDownTimer tuner_level_timer_ = null;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Static flag shared across the settings screens; the notification body fragment sets it
		// back to false.
		SettingsPreferences.sBackFinishEnabled = true;

    // Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings_preferences_receive_tuner_level);


		// 受信レベルを取得
		mTunerLevelPreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_receivetunerlevel));
		if (mTunerLevelPreference != null) {
			mTunerLevelPreference.setTitle(R.string.lable_setting_scan_band_lv_getting);
		}

		mAttenuatorSwitchPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_receivetunerlevel_attenuator));

		if (DeviceModeConfig.isCompatibleMode()) {
			if (mAttenuatorSwitchPreference != null) {
				// Stays disabled until a 1006 reply arrives while the channel index is 0.
				mAttenuatorSwitchPreference.setEnabled(false);
				mAttenuatorSwitchPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
							Preference preference,Object newValue) {
							boolean value = (boolean) newValue;

							if (preference instanceof SwitchPreference) {
								SwitchPreference prefs = (SwitchPreference) preference;
								// Value unchanged: it is accepted without sending any message.
								if (prefs.isChecked() == value) {
									return true;
								}
							}

							if (!DeviceModeConfig.isCompatibleMode()) {
								return true;
							}

							// 低減
							int mode = value ? 1 : 0;
							// Sends 3002 with arg1 1 for on and 0 for off; returning true lets the
							// switch keep the new value before any reply comes back.
							TunerServiceManager
								.getInstance()
								.sendMessageWithParcel(
									(Messenger) null,
									3002,
									mode, 0,(Object) null,
									(String) null,(Parcelable) null);
							return true;
						}
					});
			}
		} else {
			// If the "rootCategory" group is missing, the switch is left on screen.
			PreferenceGroup root = (PreferenceGroup) findPreference("rootCategory");
			if (root == null) {
				return;
			}

			if (mAttenuatorSwitchPreference != null) {
				root.removePreference(mAttenuatorSwitchPreference);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		TunerServiceManager.getInstance().attach(getActivity());

		AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));

		// デバイス情報を取得
		TunerServiceManager.getInstance().sendMessageWithParcel(
			(Messenger) null,
			1006, 0, 0,
			(Object) null,(String) null,(Parcelable) null);

		TunerServiceManager.getInstance().sendMessageWithParcel(
			(Messenger) null,
			11007, 0, 0,
			(Object) null,(String) null,(Parcelable) null);

		//定期的に情報を更新
		if ( null == tuner_level_timer_ ){
			tuner_level_timer_ =  new CountDownTimer(UPDATE_DURATION, UPDATE_DURATION) {
				@Override public final void onTick(long l) {
				}
				@Override public final void onFinish() {
					TunerCommands.cancelRecording(null);
					// Restarting from onFinish makes the one-shot timer repeat every 5 seconds
					// until onPause cancels it.
					tuner_level_timer_.start();
				}
			};
		}
		// The timer object is reused across resumes, and the call below runs once right away
		// instead of waiting for the first 5 seconds.
		tuner_level_timer_.start();
		TunerCommands.cancelRecording(null);
	}

		@Override
	public void onPause() {
		super.onPause();

		if (null != tuner_level_timer_ ) {
			tuner_level_timer_.cancel();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Replies that arrive after destruction are dropped before any preference or the activity
		// is touched.
		if (isDestroyed()) {
			return;
		}

		AppLog.verbose("Message Received.");

		switch (msg.what) {
		case 0:
			TunerServiceManager.getInstance().unbindLast();
			break;

		case 1006:
					if (msg.arg1 == 0 && msg.getData() != null) {
				Bundle data = msg.getData();
				// The app's class loader is needed to unparcel DeviceInfo, which is not a
				// framework class.
				data.setClassLoader(getActivity().getClassLoader());
				DeviceInfo device_info = data.getParcelable("DeviceInfo");

				if (null == device_info ){
					break;
				}

				if (DeviceModeConfig.isCompatibleMode()) {
					if (mAttenuatorSwitchPreference != null) {
						mAttenuatorSwitchPreference.setChecked(device_info.GetAttenuator());

						// On any channel other than 0 the checked state is still updated, but the
						// switch stays disabled.
						if (DeviceModeConfig.getChannelIndex() == 0) {
							mAttenuatorSwitchPreference.setEnabled(true);
						}
					}
				}
			}
			break;

		case 3002:
			// デバイス情報を再取得
			TunerServiceManager.getInstance().sendMessageWithParcel(
				(Messenger) null,
				1006,
				0, 0, (Object) null,(String) null,(Parcelable) null);
			break;

		case 3004:
			Bundle data = msg.getData();
			if (msg.arg1 == 0
					&& data != null) {
				data.setClassLoader(getActivity().getClassLoader());
				TunerInfo tuner_info = data.getParcelable("TunerInfo");
				if (mTunerLevelPreference != null) {
					// A level of 0 or more is shown as its number, e.g. 42 becomes the title "42";
					// a negative value shows the error string.
					int iState = tuner_info.GetReceiveLevel();
					if (iState >= 0) {
						mTunerLevelPreference.setTitle(iState + "");
					}
					else {
						mTunerLevelPreference
								.setTitle(R.string.label_setting_menu_receive_tuner_level_error);
					}
				}
			}
			else {
				// A non-zero arg1 or a missing bundle also shows the error string.
				if (mTunerLevelPreference != null) {
					mTunerLevelPreference
							.setTitle(R.string.label_setting_menu_receive_tuner_level_error);
				}
			}
			break;

		case 11007:
			// Only a successful 11007 reply clears the title, setting it to an empty string.
			if (msg.arg1 == 0){
				if ( null != mTunerLevelPreference ) {
					mTunerLevelPreference.setTitle("");
				}
			}
			break;

		default: {
			break;
		}
		}
	}
}
