/*
 * Builds and drives a settings screen for going-out (remote access) configuration, talking to a
 * tuner service through TunerServiceManager. onCreate wires every row disabled and hidden.
 * onResume binds the service and sends queries; handleMessage caches the returned RemoteSettings
 * and settingRemoteSettingsControl maps it onto the switch, tab, UPnP and port rows. User edits
 * only change this fragment's fields until the agree button opens UseOutsideDialog, whose OK
 * builds a new RemoteSettings, sends it with code 11010 and shows the progress spinner. The nested
 * dialogs reach the fragment through the static outsidePrefsFragment_ set in onCreate, so they
 * need onCreate to have run first.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.quavirel.AirTunerService.Message.NexTvForumInfo;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;

/**
 * Passed as the MessageHandler to bindService in onResume, so service replies arrive in
 * handleMessage.
 */
public final class OutsidePrefsFragment extends ATPreferenceFragment implements MessageHandler {
	/**
	 * Static handle the nested static dialog classes use to read and write this fragment's rows
	 * and fields; it is overwritten by each onCreate, so it refers to the most recently created
	 * instance.
	 */
	private static OutsidePrefsFragment outsidePrefsFragment_;

	// 外出宣言
	private CustomPreferenceScreen mUseOutsidePreference = null;
	private OutSideTabPreference mOutSideTabPreference = null;
	private CustomPreferenceScreen mOutSideUPnPPreference = null;
	private PreferenceScreen mInternalPortNumberPreference = null;
	private PreferenceScreen mExternalPortNumberPreference = null;
	private PreferenceScreen mTunnelPortNumberPreference = null;
	DescriptionButtonPreference mAgreeDescript = null;

	/**
	 * Type-mask values exchanged in RemoteSettings: settingRemoteSettingsControl maps each one to
	 * a tab and UPnP switch state, and UseOutsideDialog writes them back.
	 */
	private final int TUNNELTYPE_MANUAL = 0x100b;
	public static final int TUNNELTYPE_AUTO_UPNP_ENABLE = 0x40b;
	private final int TUNNELTYPE_AUTO_UPNP_DISABLE = 0x0b;
	/**
	 * Marks a port as not set; an external port still at this value blocks the agree button while
	 * the manual tab is selected.
	 */
	private final int PORT_DEFAULT = -1;
	private int internal_port_number_ = PORT_DEFAULT;
	private int external_port_number_ = PORT_DEFAULT;
	/**
	 * Starts true and is replaced by each 11013 reply (true when getRes() is nonzero); while
	 * false, a successful enable sends 11012.
	 */
	boolean next_forum_regist_client_ = true;
	/**
	 * Last settings received from the service, used to restore the rows when a 11010 reply reports
	 * a nonzero arg1.
	 */
	RemoteSettings remoteSettings_ = null;
	/**
	 * tuner_use_outside_ mirrors the service state (type mask nonzero); use_outside_ is the switch
	 * state shown on screen, and the two differ while the user edits.
	 */
	boolean tuner_use_outside_ = false;
	boolean use_outside_ = false;
	/**
	 * Selected tab: 0 shows the UPnP switch, any other value shows the two port rows; -1 until a
	 * settings reply sets it.
	 */
	int tab_current_index_ = -1;

	public final static String TAG = "StationTV";

	/**
	 * Non-cancelable spinner shown after a settings request is sent, and dismissed by the 11010 or
	 * 11011 reply handling.
	 */
	ProgressDialog setting_progress_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else so the dialogs can reach this instance.
		outsidePrefsFragment_ = this;
		super.onCreate(savedInstanceState);

		SettingsPreferences.sBackFinishEnabled = true;

		remoteSettings_ = null;

		addPreferencesFromResource(R.xml.settings_preferences_outside);

		// 設定中に表示するダイアログ
		setting_progress_ = new ProgressDialog(getActivity());
		setting_progress_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setting_progress_.setCancelable(false);
		setting_progress_.setCanceledOnTouchOutside(false);
		setting_progress_.setMessage(getString(R.string.label_setting_use_outside_progress));

		// 外出宣言
		mUseOutsidePreference = (CustomPreferenceScreen) findPreference(getString(R.string.preference_key_use_outside_sp));
		if (mUseOutsidePreference != null) {
			// Every row starts disabled and is enabled only by settingRemoteSettingsControl once
			// the service has replied.
			mUseOutsidePreference.setState(2);
			mUseOutsidePreference.setEnabled(false);
			mUseOutsidePreference
					.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// ON → OFF時のみ
							if (tuner_use_outside_ && (isChecked == false)) {
								if (AlertDialogFragment.isShowingDialog())
									return;
								mUseOutsidePreference.setChecked(isChecked);
								Bundle args = new Bundle();
								args.putBoolean("cancel_outsidepreference_on", true);
								UseOutsideDialog dlg = new UseOutsideDialog();
								dlg.setArguments(args);
								dlg.show(getFragmentManager(), TAG);
							}
							else {
								// Skips the rebuild when the switch reports the state already
								// held, such as when setUseOutside sets it.
								if (use_outside_ != isChecked) {
									setUseOutside(isChecked);
								}
							}
						}
					});
		}

		// 外出宣言：TAB
		mOutSideTabPreference = (OutSideTabPreference) findPreference(getString(R.string.preference_key_use_outside_upnp_tab));
		if (mOutSideTabPreference != null) {
			mOutSideTabPreference.setEnabled(false);
			mOutSideTabPreference
					.setTabListener(new OutSideTabHost.OnTabSelectListener() {
						@Override
						public void onTabSelected(int index) {
							setTabIndex(index);
						}
					});
		}

		// 外出宣言：UPnP設定を自動にする
		mOutSideUPnPPreference = (CustomPreferenceScreen) findPreference(getString(R.string.preference_key_use_outside_enable_upnp));
		if (mOutSideUPnPPreference != null) {
			mOutSideUPnPPreference.setState(2);
			mOutSideUPnPPreference.setEnabled(false);
			mOutSideUPnPPreference
					.setSwitchListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Only the checked state changes here; it is read when
							// UseOutsideDialog builds the type mask.
							mOutSideUPnPPreference.setChecked(isChecked);
						}
					});
			mOutSideUPnPPreference.setTitleText(mOutSideUPnPPreference.getTitle().toString());
		}

		// 外出宣言：内部ポート番号
		mInternalPortNumberPreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_use_outside_internal_port_number_title));
		if (mInternalPortNumberPreference != null) {
			mInternalPortNumberPreference.setEnabled(false);
			mInternalPortNumberPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// true edits the internal port, false the external one.
							PortSettingDialog(true);
							return false;
						}
					});
		}

		// 外出宣言：外部ポート番号
		mExternalPortNumberPreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_use_outside_external_port_number_title));
		if (mExternalPortNumberPreference != null) {
			mExternalPortNumberPreference.setEnabled(false);
			mExternalPortNumberPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							PortSettingDialog(false);
							return false;
						}
					});
		}

		// 外出宣言：トンネルポート
		mTunnelPortNumberPreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_use_tunnel_port_title));
		if (mTunnelPortNumberPreference != null) {
			mTunnelPortNumberPreference.setEnabled(false);
			mTunnelPortNumberPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							tunnelPortSettingDialog();
							return false;
						}
					});

			final SharedPreferences sp = getActivity().getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
			// A stored value of 0 or less means no tunnel port has been saved, so the summary
			// keeps its two blank lines with no number.
			int port = sp.getInt("preference_key_upnp_tunnel_port", 0);
			final String summary_text = getString(R.string.label_setting_use_tunnel_port_summary);
			if (port > 0) {
				mTunnelPortNumberPreference.setSummary(summary_text + "\n\n" + port);
			}
			else {
				mTunnelPortNumberPreference.setSummary(summary_text + "\n\n ");
			}
		}

		// 外出宣言：同意ボタン
		mAgreeDescript = (DescriptionButtonPreference) findPreference(getString(R.string.preference_key_use_outside_agree));
		if (mAgreeDescript != null) {
			mAgreeDescript.setButtonEnabled(false);
			mAgreeDescript.setButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores the tap while another alert is showing, so dialogs do not stack.
					if (AlertDialogFragment.isShowingDialog())
						return;

					// 外部ポート指定時、外部ポートは必須
					if (tab_current_index_ != 0 && external_port_number_ == PORT_DEFAULT) {
						Activity activity = getActivity();
						AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
						builder.setMessage(R.string.label_setting_use_outside_external_port_noinput);
						builder.setPositiveButton(R.string.label_general_ok, null);
						AlertDialogFragment.show(activity, builder);
						return;
					}

					UseOutsideDialog dlg = new UseOutsideDialog();
					dlg.show(getFragmentManager(), TAG);
				}
			});
		}

		// 無効にしておく
		setUseOutside(false);

		// CloudPlugin が有効？
		if (!DeviceModeConfig.hasCloudPluginInstalled(getActivity())) {
			Activity activity = getActivity();
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
			builder.setMessage(R.string.label_setting_notinstalled_cloudplugin);
			builder.setPositiveButton(R.string.label_general_ok, null);
			AlertDialogFragment.show(activity, builder);
			return;
		}

	}

	private void setUseOutside(boolean use_outside) {
		// Removing before adding leaves exactly the rows the current mode needs, whatever the
		// previous state was. In recording mode only the tunnel-port row is added; otherwise,
		// unless the mode is 11, the tab row is added and setTabIndex restores its sub-rows.
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("rootCategory");
		if (preferenceScreen == null)
			return;

		use_outside_ = use_outside;

		if (use_outside_) {
			preferenceScreen.removePreference(mAgreeDescript);
			preferenceScreen.removePreference(mOutSideTabPreference);
			preferenceScreen.removePreference(mTunnelPortNumberPreference);

			if (DeviceModeConfig.isRecordingMode()) {
				preferenceScreen.addPreference(mTunnelPortNumberPreference);
			}
			else if (DeviceModeConfig.getMode() != 11) {
				preferenceScreen.addPreference(mOutSideTabPreference);
				// Re-applies the stored tab so the UPnP switch or the port rows reappear under the
				// tab row.
				setTabIndex(tab_current_index_);
			}
			preferenceScreen.addPreference(mAgreeDescript);
		}
		else {
			preferenceScreen.removePreference(mOutSideTabPreference);
			preferenceScreen.removePreference(mOutSideUPnPPreference);
			preferenceScreen.removePreference(mInternalPortNumberPreference);
			preferenceScreen.removePreference(mExternalPortNumberPreference);
			preferenceScreen.removePreference(mTunnelPortNumberPreference);
			preferenceScreen.removePreference(mAgreeDescript);
		}
		// Keeps the switch in step when the call comes from settingRemoteSettingsControl rather
		// than from the user.
		mUseOutsidePreference.setChecked(use_outside_);
	}

	private void setTabIndex(int index) {
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("rootCategory");
		if (preferenceScreen == null)
			return;

		// The tab widget and the stored index update even when going-out is off; rows are only
		// shown when it is on.
		tab_current_index_ = index;

		mOutSideTabPreference.setCurrentTab(tab_current_index_);
		if (use_outside_) {
			if (index == 0) {
				preferenceScreen.removePreference(mOutSideUPnPPreference);
				preferenceScreen.removePreference(mInternalPortNumberPreference);
				preferenceScreen.removePreference(mExternalPortNumberPreference);
				preferenceScreen.addPreference(mOutSideUPnPPreference);
			}
			else {
				preferenceScreen.removePreference(mOutSideUPnPPreference);
				preferenceScreen.removePreference(mInternalPortNumberPreference);
				preferenceScreen.removePreference(mExternalPortNumberPreference);
				preferenceScreen.addPreference(mInternalPortNumberPreference);
				preferenceScreen.addPreference(mExternalPortNumberPreference);
			}
		}
	}

	/**
	 * Opens a PortSettingDialog; the flag travels as the "bInternalPort" argument.
	 */
	private void PortSettingDialog(boolean bInternalPort) {
		Bundle args = new Bundle();
		args.putBoolean("bInternalPort", bInternalPort);
		PortSettingDialog dlg = new PortSettingDialog();
		dlg.setArguments(args);

		dlg.show(getFragmentManager(), TAG);
	}

	/**
	 * Opens the tunnel-port editor, which reads and writes SharedPreferences itself.
	 */
	private void tunnelPortSettingDialog() {
		Bundle args = new Bundle();
		TunnelPortSettingDialog dlg = new TunnelPortSettingDialog();
		dlg.setArguments(args);

		dlg.show(getFragmentManager(), TAG);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Binds on every resume, then sends code 11007 (a reply with arg1 0 leads to the
		// disconnect handler). With the plugin installed it also sends 11013 and 11011, whose
		// replies fill in the forum flag and the settings rows.
		TunerServiceManager.getInstance().attach(getActivity());
		AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));
		TunerServiceManager.getInstance().sendMessageWithParcel(null, 11007, 0, 0, null, null, null);
		if (DeviceModeConfig.hasCloudPluginInstalled(getActivity())) {
			TunerServiceManager.getInstance().sendMessageWithParcel(null, 11013, 0, 0, null, null, null);
			TunerServiceManager.getInstance().sendMessageWithParcel(null, 11011, 0, 0, null, null, null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void handleMessage(Message msg) {
		// Replies can arrive after the fragment is gone; returning early keeps them from touching
		// dead views.
		if (isDestroyed())
			return;
		AppLog.verbose("Message Received.");

		switch (msg.what) {
			case 0:
				// Code 0 drops the last binding and sends a register message with a null
				// Messenger.
				TunerServiceManager.getInstance().unbindLast();
				DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver((Messenger) null);
				break;

			case 11007:
				if (msg.arg1 == 0) {
					onDisConnectAirTuner();
				}
				break;

			// 外出宣言設定の応答
			case 11010: {
				// arg1 0 on a settings reply re-queries with 11011; the spinner stays up until
				// that reply is handled.
				if (msg.arg1 == 0) {
					TunerServiceManager.getInstance().sendMessageWithParcel(null, 11011, 0, 0, null, null, null);
					break;
				}

				// Any other arg1 shows the disconnected alert and restores the rows from the
				// cached settings, undoing the user's edits.
				if (setting_progress_.isShowing())
					setting_progress_.dismiss();
				final Activity activity = getActivity();
				AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
				builder.setPositiveButton(R.string.label_general_ok, null);
				builder.setMessage(activity.getString(R.string.label_airtuner_disconnected));
				AlertDialogFragment.show(activity, builder);
				if (remoteSettings_ != null) {
					settingRemoteSettingsControl(remoteSettings_);
				}
				break;
			}

			case 11011:
				if (msg.arg1 == 0) {
					// The bundle needs this app's class loader before RemoteSettings can be read
					// from it.
					final boolean has_cloud_plugin = DeviceModeConfig.hasCloudPluginInstalled(getActivity());
					if (has_cloud_plugin) {
						Bundle reply = msg.getData();
						reply.setClassLoader(getActivity().getClassLoader());
						RemoteSettings remoteSettings = (RemoteSettings) reply.getParcelable("RemoteSettings");
						if (remoteSettings != null) {
							remoteSettings_ = remoteSettings;
							settingRemoteSettingsControl(remoteSettings);

							// 通知
							if (setting_progress_.isShowing() && !AlertDialogFragment.isShowingDialog()) {
								if (DeviceModeConfig.getChannelIndex() != 0)
									return;

								// メッセージ表示
								final Activity activity = getActivity();
								AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);

								if (remoteSettings.getTypeMask() != 0) {
									builder.setMessage(R.string.label_setting_use_outside_on_description);
								}
								else {
									builder.setMessage(R.string.label_setting_use_outside_off_description);
								}
								builder.setPositiveButton(R.string.label_general_ok, null);
								AlertDialogFragment.show(activity, builder);

								// After enabling, a false forum flag triggers 11012, whose reply
								// in turn re-queries 11013 to refresh the flag.
								if (remoteSettings.getTypeMask() != 0) {
									if (!next_forum_regist_client_) {
										TunerServiceManager.getInstance().sendMessageWithParcel(
											null, 11012, 0, 0, null, null, null);
									}
								}
							}
						}
						// Reached for every reply with a non-null bundle when the plugin is
						// present, even when the settings were null.
						if (setting_progress_.isShowing())
							setting_progress_.dismiss();
					}
				}
				break;

			case 11012:
				// Answers 11012 by refreshing the forum information.
				TunerServiceManager.getInstance().sendMessageWithParcel(null, 11013, 0, 0, null, null, null);
				break;

			case 11013:
				if (msg.arg1 == 0 && DeviceModeConfig.hasCloudPluginInstalled(getActivity())
						&& DeviceModeConfig.getChannelIndex() == 0) {
					Bundle reply = msg.getData();
					reply.setClassLoader(getActivity().getClassLoader());
					NexTvForumInfo forumInfo = (NexTvForumInfo) reply.getParcelable("NexTvForumInfo");
					if (forumInfo != null) {
						// A nonzero result sets the flag true, which stops further 11012 sends on
						// enable.
						next_forum_regist_client_ = forumInfo.getRes() != 0;
					}
				}
				break;
		}
	}

	/**
	 * Enables each control only when channel index is 0, fills in the port summaries and sets the
	 * tab and switch from the type mask. For example, 0x40b gives tab 0 with UPnP checked and
	 * going-out on; 0x100b gives tab 1; 0 goes to the default branch and turns going-out off.
	 */
	public void settingRemoteSettingsControl(RemoteSettings remoteSettings) {
		if (remoteSettings == null)
			return;

		mUseOutsidePreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
		mOutSideTabPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
		mOutSideUPnPPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
		mInternalPortNumberPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
		mExternalPortNumberPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
		mTunnelPortNumberPreference.setEnabled(DeviceModeConfig.getChannelIndex() == 0);
		mAgreeDescript.setButtonEnabled(DeviceModeConfig.getChannelIndex() == 0);

		// 内部ポート番号
		internal_port_number_ = remoteSettings.getTcpInternalPort();
		// Negative ports mean unset; the summary becomes a single space rather than a number.
		if (internal_port_number_ < 0) {
			mInternalPortNumberPreference.setSummary(" ");
		}
		else {
			mInternalPortNumberPreference.setSummary("" + internal_port_number_);
		}

		// 外部ポート番号
		external_port_number_ = remoteSettings.getTcpExternalPort();
		if (external_port_number_ < 0) {
			mExternalPortNumberPreference.setSummary(" ");
		}
		else {
			mExternalPortNumberPreference.setSummary("" + external_port_number_);
		}

		// Any nonzero mask counts as active, even an unlisted one, which still takes the default
		// branch below and leaves the switch off.
		tuner_use_outside_ = (remoteSettings.getTypeMask() != 0) ? true : false;

		switch (remoteSettings.getTypeMask()) {
			default:
				tab_current_index_ = 0;
				mOutSideUPnPPreference.setChecked(true);
				setUseOutside(false);
				break;
			case TUNNELTYPE_AUTO_UPNP_DISABLE:
				tab_current_index_ = 0;
				mOutSideUPnPPreference.setChecked(false);
				setUseOutside(true);
				break;
			case TUNNELTYPE_AUTO_UPNP_ENABLE:
				tab_current_index_ = 0;
				mOutSideUPnPPreference.setChecked(true);
				setUseOutside(true);
				break;
			case TUNNELTYPE_MANUAL:
				tab_current_index_ = 1;
				mOutSideUPnPPreference.setChecked(true);
				setUseOutside(true);
				break;
		}
	}

	/**
	 * Confirmation dialog whose OK turns the current rows into a RemoteSettings request; cancel or
	 * back re-checks the going-out switch when opened from the switch's off path.
	 */
	@SuppressLint("ValidFragment")
	public static final class UseOutsideDialog extends DialogFragment
			implements DialogInterface.OnClickListener, android.content.DialogInterface.OnKeyListener {
		boolean cancel_outsidepreference_on = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = getArguments();
			if (args != null) {
				// The agree button opens this dialog without arguments, so the flag stays false
				// there.
				cancel_outsidepreference_on = args.getBoolean("cancel_outsidepreference_on", false);
			}
			android.app.AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setPositiveButton(R.string.label_general_ok, this);
			b.setPositiveButton(R.string.label_general_ok, this);
			b.setNegativeButton(R.string.label_general_cancel, this);
			b.setMessage(R.string.label_setting_logginglevel_run_msg);
			AlertDialog dialog = b.create();
			// Outside taps cannot dismiss it, so the dialog closes only through a button or back.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					// Hosts are sent empty in every branch; only the ports and the type mask vary.
					RemoteSettings rset = new RemoteSettings();
					rset.setUdpHost("");
					rset.setTcpHost("");

					try {
						// Switch off: all ports -1 and mask 0. Tab 0: ports -1, mask from the UPnP
						// switch. Otherwise both UDP and TCP get the stored internal and external
						// ports, for example 8080 and 18080, with the manual mask.
						if (outsidePrefsFragment_.mUseOutsidePreference.isChecked() == false) {
							// UDPポート番号
							rset.setUdpInternalPort(-1);
							rset.setUdpExternalPort(-1);
							// TCPポート番号
							rset.setTcpInternalPort(-1);
							rset.setTcpExternalPort(-1);
							// 外出宣言をOFF
							rset.setTypeMask(0);
						}
						else if (outsidePrefsFragment_.tab_current_index_ == 0) {
							// UDPポート番号
							rset.setUdpInternalPort(-1);
							rset.setUdpExternalPort(-1);
							// TCPポート番号
							rset.setTcpInternalPort(-1);
							rset.setTcpExternalPort(-1);
							// UPnP自動割り振りか
							if (outsidePrefsFragment_.mOutSideUPnPPreference.isChecked()) {
								rset.setTypeMask(TUNNELTYPE_AUTO_UPNP_ENABLE);
							}
							else {
								// Same value as TUNNELTYPE_AUTO_UPNP_DISABLE, meaning auto mode
								// with the UPnP switch off.
								rset.setTypeMask(0x0b);
							}
						}
						else {
							rset.setUdpInternalPort(outsidePrefsFragment_.internal_port_number_);
							rset.setUdpExternalPort(outsidePrefsFragment_.external_port_number_);
							rset.setTcpInternalPort(outsidePrefsFragment_.internal_port_number_);
							rset.setTcpExternalPort(outsidePrefsFragment_.external_port_number_);
							rset.setTypeMask(0x100b);
						}

						// With a nonzero channel index the dialog has closed but nothing is sent
						// and no spinner appears.
						if (DeviceModeConfig.getChannelIndex() != 0)
							break;
						TunerServiceManager.getInstance().sendMessageWithParcel(null, 11010, 0, 0,
								null, "RemoteSettings", rset);
						outsidePrefsFragment_.setting_progress_.show();
					}
					catch (Exception e) {
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					try {
						if (cancel_outsidepreference_on) {
							outsidePrefsFragment_.mUseOutsidePreference.setChecked(true);
						}
					}
					catch (Exception e) {
					}
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returns false so the back key still closes the dialog after the switch is restored.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (cancel_outsidepreference_on) {
					try {
						outsidePrefsFragment_.mUseOutsidePreference.setChecked(true);
					}
					catch (Exception e) {
					}
				}
			}
			return false;
		}
	}

	/**
	 * Edits one of the two TCP/UDP port values in the fragment. The value is applied to the
	 * fragment immediately but only sent to the service through UseOutsideDialog.
	 */
	@SuppressLint("ValidFragment")
	public static final class PortSettingDialog extends DialogFragment implements DialogInterface.OnClickListener {
		private AlertDialog mDialog;

		private EditText mEditText = null;

		private boolean bInternaPort_ = false;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			bInternaPort_ = getArguments().getBoolean("bInternalPort");
			// The second setFilters call below replaces this length filter; PortNumberInputFilter
			// applies its own five-character limit.
			InputFilter[] inputFilter = new InputFilter[] {new InputFilter.LengthFilter(5)};
			mEditText = new EditText(getActivity());
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEditText.setFilters(inputFilter);

			FrameLayout frame = new FrameLayout(getActivity());
			frame.setPadding(50, 50, 50, 50);
			frame.addView(mEditText);

			// 入力規制設定
			mEditText.setFilters(new InputFilter[] { new PortNumberInputFilter() });

			mEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Re-checks the OK button on every edit, so it stays disabled while the field
					// is empty.
					CheckDialogPositive();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mDialog = new AlertDialog.Builder(getActivity())
					.setView(frame)
					.setNegativeButton(R.string.label_general_cancel, this)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			try {
				if (bInternaPort_) {
					mDialog.setTitle(R.string.label_setting_use_outside_internal_port_number_title);
					// Prefills the field only with a non-negative stored port; -1 leaves it empty
					// with OK disabled.
					if (outsidePrefsFragment_.internal_port_number_ >= 0)
						mEditText.setText("" + outsidePrefsFragment_.internal_port_number_);
				}
				else {
					mDialog.setTitle(R.string.label_setting_use_outside_external_port_number_title);
					if (outsidePrefsFragment_.external_port_number_ >= 0)
						mEditText.setText("" + outsidePrefsFragment_.external_port_number_);
				}
			}
			catch (Exception e) {
			}
			// 入力欄の背景を設定
			if (mEditText != null)
				mEditText.setBackgroundResource(R.drawable.edit_text_line_drawable);
			mDialog.setCanceledOnTouchOutside(false);
			// Opens the soft keyboard as soon as the dialog appears.
			mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			return mDialog;
		}

		/**
		 * getButton returns null until the dialog has been shown, so the enable call is guarded.
		 */
		public void CheckDialogPositive() {
			Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			boolean b = mEditText.getText().toString().isEmpty() ? false : true;
			if (button != null)
				button.setEnabled(b);
		}

		@Override
		public void onResume() {
			super.onResume();

			CheckDialogPositive();

			// Replacing the shown button's click listener keeps OK from closing the dialog on its
			// own; this click handler dismisses it after reading the text.
			Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button == null)
				return;

			// 無理やりボタンに処理を設定する
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mEditText == null)
						return;

					final String edit_text = mEditText.getText().toString();
					// 閉じる
					dismiss();

					// 変更
					try {
						if (bInternaPort_) {
							// Only the fragment field and row summary change; a parse failure is
							// swallowed after the dialog has already closed.
							outsidePrefsFragment_.internal_port_number_ = Integer.parseInt(edit_text);
							outsidePrefsFragment_.mInternalPortNumberPreference.setSummary("" + outsidePrefsFragment_.internal_port_number_);
						}
						else {
							outsidePrefsFragment_.external_port_number_ = Integer.parseInt(edit_text);
							outsidePrefsFragment_.mExternalPortNumberPreference.setSummary("" + outsidePrefsFragment_.external_port_number_);
						}
					}
					catch (Exception e) {
					}
				}
			});

			try {
				// ディバイダーの色設定
				Resources resources = mDialog.getContext().getResources();
				// Looks up the platform's divider and title views by name; either may be absent,
				// hence the null checks and the catch.
				int dividerId = resources.getIdentifier("titleDivider", "id", "android");
				View divider = getDialog().findViewById(dividerId);
				if (divider != null)
					divider.setBackgroundColor(resources.getColor(R.color.at_control_color));

				// タイトルの色設定
				int textViewId = resources.getIdentifier("alertTitle", "id", "android");
				TextView tv = (TextView) getDialog().findViewById(textViewId);
				if (tv != null)
					tv.setTextColor(resources.getColor(R.color.at_control_color));
			}
			catch (Exception e) {
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					dismiss();
					break;
			}
		}

		/**
		 * Builds the text as it would look after the edit and rejects the edit by returning "".
		 * For example, "6553" plus "6" gives 65536, which is above 0xffff and is refused;
		 * deletions that empty the field are allowed.
		 */
		private class PortNumberInputFilter implements InputFilter {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String past_string = dest.toString();
				String replace_string = source.toString();
				String next_string = past_string.substring(0, dstart) + replace_string + past_string.substring(dend);

				// 空でない場合
				if (next_string.isEmpty() == false) {
					// 65535より大きい数字
					try {
						if (Integer.parseInt(next_string) > 0xffff)
							return "";

						if (Integer.parseInt(next_string) < 0) {
							return "";
						}
					}
					catch (NumberFormatException e) {
						return "";
					}
					// Caps the length at five, so leading zeros cannot make it longer: "00080"
					// passes while "000080" is refused.
					if (next_string.length() > 5)
						return "";
				}

				return source;
			}
		}
	}

	/**
	 * Edits the tunnel port kept in SharedPreferences under "preference_key_upnp_tunnel_port",
	 * independent of the RemoteSettings request.
	 */
	@SuppressLint("ValidFragment")
	public static final class TunnelPortSettingDialog extends DialogFragment implements DialogInterface.OnClickListener {
		private AlertDialog mDialog;

		private EditText mEditText = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			InputFilter[] inputFilter = new InputFilter[] {new InputFilter.LengthFilter(5)};
			mEditText = new EditText(getActivity());
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			mEditText.setFilters(inputFilter);

			FrameLayout frame = new FrameLayout(getActivity());
			frame.setPadding(50, 50, 50, 50);
			frame.addView(mEditText);

			// 入力規制設定
			mEditText.setFilters(new InputFilter[] { new TunnelPortInputFilter() });

			mEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					CheckDialogPositive();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mDialog = new AlertDialog.Builder(getActivity())
					.setView(frame)
					.setNegativeButton(R.string.label_general_cancel, this)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();

			final SharedPreferences sp = getActivity().getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
			// Shows the saved port only if one above 0 exists.
			int port = sp.getInt("preference_key_upnp_tunnel_port", 0);
			mDialog.setTitle(R.string.label_setting_use_tunnel_port_title);
			if (port > 0)
				mEditText.setText("" + port);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			return mDialog;
		}

		public void CheckDialogPositive() {
			Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			boolean b = mEditText.getText().toString().isEmpty() ? false : true;
			if (button != null)
				button.setEnabled(b);
		}

		@Override
		public void onResume() {
			super.onResume();

			CheckDialogPositive();

			Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button == null)
				return;

			// 無理やりボタンに処理を設定する
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mEditText == null)
						return;

					final String edit_text = mEditText.getText().toString();
					// 変更
					try {
						int port = Integer.parseInt(edit_text);

						final SharedPreferences sp = getActivity().getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
						// Only 49152 to 65535 is saved. For example, 50000 is committed and shown
						// in the summary, while 8080 shows the range alert and returns before
						// dismiss.
						if (port >= 49152 && port <= 65535) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putInt("preference_key_upnp_tunnel_port", port);
							editor.commit();

							final String summary_text = getString(R.string.label_setting_use_tunnel_port_summary);
							outsidePrefsFragment_.mTunnelPortNumberPreference.setSummary(summary_text + "\n\n" + port);
						}
						else {
							Activity activity = getActivity();
							AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
							builder.setMessage(R.string.label_setting_use_tunnel_port_range_error);
							builder.setPositiveButton(R.string.label_general_ok, null);
							AlertDialogFragment.show(activity, builder);
							return;
						}
					}
					catch (Exception e) {
					}
					// 閉じる
					dismiss();
				}
			});

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					dismiss();
					break;
			}
		}

		/**
		 * Unlike PortNumberInputFilter there is no 0xffff cap while typing; five digits can reach
		 * 99999, which the OK handler's range check then refuses.
		 */
		private class TunnelPortInputFilter implements InputFilter {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String past_string = dest.toString();
				String replace_string = source.toString();
				String next_string = past_string.substring(0, dstart) + replace_string + past_string.substring(dend);

				// 空でない場合
				if (next_string.isEmpty() == false) {
					try {
						if (Integer.parseInt(next_string) < 0) {
							return "";
						}
					}
					catch (NumberFormatException e) {
						return "";
					}
					if (next_string.length() > 5)
						return "";
				}

				return source;
			}
		}
	}
}
