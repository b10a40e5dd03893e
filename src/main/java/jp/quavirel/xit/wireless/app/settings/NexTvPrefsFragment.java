/*
 * Shows the NexTV forum settings screen: a registration switch, a client count and a remove-all
 * button, all driven by tuner-service messages. onResume binds to the service and requests the
 * connection state (11007) and, when the cloud plugin is installed, the forum info (11013). The
 * 11013 reply enables the entries, sets the switch and fills in the count. Toggling the switch, or
 * confirming remove-all, sends 11012 with set_nextv_mode_ (0 on, 1 off, 2 remove all). The 11012
 * reply chooses its alert from that mode, resets the mode to -1 and requests 11013 again.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import jp.co.quavirel.AirTunerService.Message.NexTvForumInfo;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 * 設定画面のプリファレンス設定.
 */
public final class NexTvPrefsFragment extends ATPreferenceFragment implements MessageHandler {

	public static final String TAG = "StationTV";

	ProgressDialog setting_progress_;


	/**
	 *	　nextv
	 */
	private CustomPreferenceScreen mNexTvPreference = null;
	private UnClickablePreference mNexTvCountPreference = null;
	DescriptionButtonPreference mRemoveAllButton = null;
	/**
	 * Holds the last reported or requested registration state. The switch listener compares
	 * against it, so setChecked driven by an 11013 reply, which updates this field first, does not
	 * send 11012 again.
	 */
	boolean next_forum_regist_client_ = false;

	/**
	 * -1 means no 11012 request is waiting; the 11012 reply handler reads this value and then
	 * resets it.
	 */
	int set_nextv_mode_ = -1;

	/**
	 * Set on each onCreate, before super, so the static dialog classes can reach the most recently
	 * created instance.
	 */
	private static NexTvPrefsFragment nexTvPrefsFragment_;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		nexTvPrefsFragment_ = this;
		super.onCreate(savedInstanceState);
		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_nextv);

		setting_progress_ = new ProgressDialog(getActivity());
		setting_progress_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setting_progress_.setCancelable(false);
		setting_progress_.setCanceledOnTouchOutside(false);
		setting_progress_.setMessage(getString(R.string.label_setting_use_outside_progress));

		mNexTvPreference = ((CustomPreferenceScreen)findPreference(
				getString(R.string.preference_key_nextv_sp_title)));

		if (mNexTvPreference != null) {
			mNexTvPreference.setState(2);
			mNexTvPreference.setChecked(false);
			// All three controls stay disabled until an 11013 reply carries forum info.
			mNexTvPreference.setEnabled(false);

			mNexTvPreference.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (next_forum_regist_client_!=isChecked) {
						// With a channel index other than 0 the listener returns before the stored
						// state changes or any message is sent.
						if (DeviceModeConfig.getChannelIndex() != 0) {
							return;
						}
						if (isChecked) {
							set_nextv_mode_ = 0;
						}
						else {
							set_nextv_mode_ = 1;
						}
						next_forum_regist_client_ = isChecked;

						TunerServiceManager.getInstance().sendMessageWithParcel(
								null,
								11012,
								set_nextv_mode_,
								0,
								null,
								null,
								null);
					}
				}
			});
		}

		mNexTvCountPreference = (UnClickablePreference)findPreference(
				getString(R.string.preference_key_nextv_count_title));
		if (mNexTvCountPreference!=null) {
			mNexTvCountPreference.setEnabled(false);
		}

		mRemoveAllButton = (DescriptionButtonPreference)findPreference(
						getString(R.string.preference_key_nextv_sp_agree));
		if (mRemoveAllButton!=null) {
			mRemoveAllButton.setButtonEnabled(false);
			mRemoveAllButton.setButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DeviceModeConfig.getChannelIndex() != 0) {
						return;
					}
					if (AlertDialogFragment.isShowingDialog()) {
						return;
					}

					// The mode is set before the confirm dialog opens; that dialog's OK button
					// sends it as arg1 of 11012.
					set_nextv_mode_ = 2;
					NexTvRemoveAllDialog rad = new NexTvRemoveAllDialog();
					rad.show(getFragmentManager(), TAG);
				}
			});
		}

		// Without the plugin this alert appears, and since onResume never requests 11013, the
		// controls stay disabled.
		if (!DeviceModeConfig.hasCloudPluginInstalled(getActivity())) {
			Activity activity = getActivity();
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
			builder.setMessage(R.string.label_setting_notinstalled_cloudplugin);
			builder.setPositiveButton(R.string.label_general_ok, null);
			AlertDialogFragment.show(activity, builder);
		}

	}

	@Override
	public final void onResume() {
		super.onResume();
		TunerServiceManager.getInstance().attach(this.getActivity());
		boolean bRet = TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION);
		AppLog.verbose("bind = " + bRet);

		TunerServiceManager.getInstance().sendMessageWithParcel(
				null,
				11007,
				0,
				0,
				null,
				null,
				null);
		if (DeviceModeConfig.hasCloudPluginInstalled(getActivity())) {
			TunerServiceManager.getInstance().sendMessageWithParcel(
					null,
					11013,
					0,
					0,
					null,
					null,
					null);
		}
	}

	 @Override
	public final void onPause() {
		super.onPause();
	}

	 @Override
	public final void handleMessage(Message msg) {
		if (isDestroyed()) {
			return;
		}

		AppLog.verbose("Message Received.");
		switch (msg.what) {
		case 0:
			TunerServiceManager.getInstance().unbindLast();
			DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(null);
			break;
		case 11007:
			if ((msg.arg1)==0) {
				//  切断時のコール
				onDisConnectAirTuner();
			}
			break;
		case 11013:
			if ((msg.arg1)==0 && DeviceModeConfig.hasCloudPluginInstalled(getActivity())) {
				Object objData = null;
				Bundle data = msg.getData();
				if (data!=null) {
					data.setClassLoader(getActivity().getClassLoader());
					NexTvForumInfo nexTvForumInfo = data.getParcelable("NexTvForumInfo");
					objData = nexTvForumInfo;
					if (objData!=null) {
						// The controls are enabled only while the channel index is 0.
						mNexTvPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
						mNexTvCountPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
						mRemoveAllButton.setButtonEnabled(DeviceModeConfig.getChannelIndex() == 0);

						// A non-zero getRes means registered; the field is set before setChecked
						// so the switch listener sees no change.
						next_forum_regist_client_ = ((nexTvForumInfo.getRes())!=0);

						mNexTvPreference.setChecked(next_forum_regist_client_);

						String text_nexTV = (String)getActivity().getText(R.string.label_setting_nextv_count_title);
						// The client count is formatted into the localized title template.
						mNexTvCountPreference.setTitle(String.format(text_nexTV, nexTvForumInfo.getClnum()));
					}
				}
			}
			break;
		case 11012:
			{
				Activity activity = getActivity();
				AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);

				// Mode 0 shows an alert for both success and failure; mode 1 alerts only on
				// success; mode 2 opens the completion dialog on success, or on failure an error
				// whose text depends on recording mode. A reply while the mode is -1 shows nothing
				// but still refreshes.
				if (set_nextv_mode_ == 0) {
					if (msg.arg1==0) {
						builder.setMessage(R.string.label_setting_nextv_on_description);
					}
					else {
						builder.setMessage(R.string.label_setting_nextv_on_error_description);
					}
					builder.setPositiveButton(R.string.label_general_ok, null);
					AlertDialogFragment.show(activity, builder);
				}

				if (set_nextv_mode_ == 1) {
					if (msg.arg1==0) {
						builder.setMessage(R.string.label_setting_nextv_off_description);
						builder.setPositiveButton(R.string.label_general_ok, null);
						AlertDialogFragment.show(activity, builder);
					}
				}

				if (set_nextv_mode_ == 2) {
					if (msg.arg1==0) {
						new RemoveAllNotificationDialog().show(getFragmentManager(), TAG);
					}
					else {
						if (DeviceModeConfig.isRecordingMode()) {
							builder.setMessage(R.string.label_setting_nextv_removeall_error_pc);
						}
						else {
							builder.setMessage(R.string.label_setting_nextv_removeall_error);
						}
						builder.setPositiveButton(R.string.label_general_ok, null);
						AlertDialogFragment.show(activity, builder);
					}
				}
				// The pending mode is cleared and the forum info is fetched again, so the switch
				// and count match the service.
				set_nextv_mode_ = -1;
				TunerServiceManager.getInstance().sendMessageWithParcel(
						null,
						11013,
						0,
						0,
						null,
						null,
						null);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Static, so no fragment instance is needed. Sends 11010 with a RemoteSettings parcel under
	 * the key "RemoteSettings"; the type mask is 1035 when notifications are on and 0 when off,
	 * and every port field is -1.
	 */
	public static void sendSetAirTunerRemoteSettingsToTuner(boolean notityOn){
		RemoteSettings remoteSettings = new RemoteSettings();
		if (notityOn) {
			remoteSettings.setTypeMask(1035);
		}
		else {
			remoteSettings.setTypeMask(0);
		}
		remoteSettings.setUdpInternalPort(-1);
		remoteSettings.setUdpHost("");
		remoteSettings.setUdpExternalPort(-1);
		remoteSettings.setTcpInternalPort(-1);
		remoteSettings.setTcpHost("");
		remoteSettings.setTcpExternalPort(-1);
		TunerServiceManager.getInstance().sendMessageWithParcel(
				null, 11010, 0, 0, null, "RemoteSettings", remoteSettings);
	}

	/*
	 *	全削除通知ダイアログ.
	 */
	@SuppressLint("ValidFragment")
	public static final class RemoveAllNotificationDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.label_general_ok, null)
				.setMessage(R.string.label_setting_nextv_removeall_description)
				.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		/**
		 * Closing the completion dialog calls finishApp on the stored fragment with -1; any
		 * exception from that call is ignored.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			try {
				nexTvPrefsFragment_.finishApp(this.getActivity(), -1);
			} catch (Exception e) {
			}
		}
	}

	/*
	 *	NEXTV全削除ダイアログ
	 */
	@SuppressLint("ValidFragment")
	public static final class NexTvRemoveAllDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int str_id = R.string.label_setting_nextv_removeall_conform;
			// Recording mode picks a different confirmation text.
			if (DeviceModeConfig.isRecordingMode()) {
				str_id = R.string.label_setting_nextv_removeall_conform_pc;
			}

			final Dialog dialog = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.label_general_ok, this)
				.setPositiveButton(R.string.label_general_ok, this)
				.setNegativeButton(R.string.label_general_cancel, this)
				.setMessage(str_id).create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Only the positive button acts: it dismisses the dialog and sends 11012 with the stored
		 * fragment's pending mode, which the remove-all click set to 2; any exception from sending
		 * is ignored.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which==DialogInterface.BUTTON_POSITIVE) {
				dismiss();

				try {
					TunerServiceManager.getInstance().sendMessageWithParcel(
							null,
							11012,
							nexTvPrefsFragment_.set_nextv_mode_,
							0,
							null,
							null,
							null);
				} catch (Exception e) {
				}
			}
		}
	}
}
