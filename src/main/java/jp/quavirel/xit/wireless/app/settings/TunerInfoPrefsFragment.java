/*
 * Shows read-only details of the connected tuner in a preference screen: name, serial number,
 * version, MAC addresses, IP address and free recording time. onCreate inflates the rows, disables
 * most of them, fills the IP address from a stored URL and removes rows that do not fit the
 * current device mode. onResume binds to the tuner service and sends two requests. handleMessage
 * takes the replies and fills and enables the rows: what 1006 carries device info, 11007 a
 * connection check, and 0 asks to unbind. Free storage is shown only in recording mode or mode 11.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.PreferenceScreen;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.ContentRepository;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

public final class TunerInfoPrefsFragment extends ATPreferenceFragment
		implements MessageHandler {
	/**
	 * Minimum byte count getMACAddressText needs; only the first six bytes are ever formatted.
	 */
	private final int MAC_LENGTH = 6;

	private UnClickablePreference mTunerNamePreference = null;
	private UnClickablePreference mSerialNumberPreference = null;
	private UnClickablePreference mVersionPreference = null;
	private UnClickablePreference mMacAddressEtherPreference = null;
	private UnClickablePreference mMacAddress2ghzPreference = null;
	private UnClickablePreference mMacAddress5ghzPreference = null;
	private UnClickablePreference mHddInfoFreePreference = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsPreferences.sBackFinishEnabled = true;

		addPreferencesFromResource(R.xml.settings_preferences_tunerinfo);
		// Unlike the rows below, the tuner name row is not disabled here, but handleMessage still
		// enables it when it sets a summary.
		mTunerNamePreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinfo_tunername_ps));
		mSerialNumberPreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinfo_serialnumber_ps));
		// Each null check lets the XML resource omit a key without a crash; disabled rows stay
		// greyed out until handleMessage fills them.
		if (mSerialNumberPreference != null) {
			mSerialNumberPreference.setEnabled(false);
		}
		mVersionPreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinfo_version_ps));
		if (mVersionPreference != null) {
			mVersionPreference.setEnabled(false);
		}
		mMacAddressEtherPreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinfo_macaddressether_ps));
		if (mMacAddressEtherPreference != null) {
			mMacAddressEtherPreference.setEnabled(false);
		}
		mMacAddress2ghzPreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinfo_macAddress2ghz_ps));
		if (mMacAddress2ghzPreference != null) {
			mMacAddress2ghzPreference.setEnabled(false);
		}
		mMacAddress5ghzPreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinfo_macAddress5ghz_ps));
		if (mMacAddress5ghzPreference != null) {
			mMacAddress5ghzPreference.setEnabled(false);
		}
		mHddInfoFreePreference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tunerinitialize_hdd_info_free_ps));
		if (mHddInfoFreePreference != null) {
			mHddInfoFreePreference.setEnabled(false);
		}

		// IP Address
		final UnClickablePreference preference = (UnClickablePreference) findPreference(getString(R.string.preference_key_tuner_ipaddress_ps));
		if (preference != null) {
			String devUrl = AppPreferences.getString(getActivity(), "DeviceUrlKey", null);
			if (devUrl != null) {
				int index = devUrl.indexOf("//");
				if (index >= 0) {
					devUrl = devUrl.substring(index + 2);
				}
				// The scheme must be stripped first, or the colon in "http:" would cut the text
				// down to "http".
				index = devUrl.indexOf(":");
				if (index >= 0) {
					devUrl = devUrl.substring(0, index);
				}
			}
			preference.setSummary(devUrl);
		}

		PreferenceScreen screen = (PreferenceScreen)findPreference("rootCategory");

		// This test comes first, so a recording-mode device keeps only the storage row even if its
		// mode is 1. Mode 1 drops only the storage row; every other mode keeps the version and
		// Ether MAC rows and drops both WLAN MAC rows and the storage row.
		if (DeviceModeConfig.isRecordingMode() || DeviceModeConfig.getMode() == 11) {
			if (screen != null && mVersionPreference != null) {
				screen.removePreference(mVersionPreference);
			}
			if (screen != null && mMacAddressEtherPreference != null) {
				screen.removePreference(mMacAddressEtherPreference);
			}

			if (screen != null && mMacAddress2ghzPreference != null) {
				screen.removePreference(mMacAddress2ghzPreference);
			}
			if (screen != null && mMacAddress5ghzPreference != null) {
				screen.removePreference(mMacAddress5ghzPreference);
			}

		} else if (DeviceModeConfig.getMode() == 1) {
			if (screen != null && mHddInfoFreePreference != null) {
				screen.removePreference(mHddInfoFreePreference);
			}
		} else {
			if (screen != null && mMacAddress2ghzPreference != null) {
				screen.removePreference(mMacAddress2ghzPreference);
			}
			if (screen != null && mMacAddress5ghzPreference != null) {
				screen.removePreference(mMacAddress5ghzPreference);
			}
			if (screen != null && mHddInfoFreePreference != null) {
				screen.removePreference(mHddInfoFreePreference);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The service is attached and bound before any request is sent. The replies to 1006 and
		// 11007 arrive through handleMessage, and the bind result is only logged.
		TunerServiceManager.getInstance().attach(getActivity());
		AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));
		// request the device information
		TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null,
				1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
		// check the connection
		TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null,
				11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.quavirel.xit.common.MessageHandler#handleMessage(android.os.Message)
	 */

	@Override
	public void handleMessage(final Message msg) {
		// Replies can arrive after the fragment is gone; they are dropped so no preference is
		// touched.
		if (isDestroyed()) {
			return;
		}

		AppLog.verbose("Message Received.");

		switch (msg.what) {
		case 1006:
			AppLog.format("GET_DEVICE_INFO. result = %1$d", msg.arg1);
			Bundle bundle = msg.getData();
			if (msg.arg1 == 0 && bundle != null) {

				// The bundle needs the activity's class loader before the custom DeviceInfo
				// parcelable can be read back.
				bundle.setClassLoader(this.getActivity().getClassLoader());
				DeviceInfo deviceInfo = (DeviceInfo) bundle
						.getParcelable("DeviceInfo");

				// A success reply without DeviceInfo only switches the storage row to its
				// unconnected state; the other rows keep their old state.
				if (deviceInfo == null) {
					updateHddInfo(null);
					return;
				}

				// Tuner Name
				if (DeviceModeConfig.getMode() == 1 ||
						DeviceModeConfig.getMode() == 4 ||
						DeviceModeConfig.getMode() == 5 ||
						DeviceModeConfig.getMode() == 10 ||
						DeviceModeConfig.getMode() == 13 ||
						DeviceModeConfig.getMode() == 11 ||
						DeviceModeConfig.getMode() == 14 ||
						DeviceModeConfig.getMode() == 15) {
					// Mode 11 shows a fixed series label, modes 10, 13, 14 and 15 show the model
					// name reported by the device, and modes 1, 4 and 5 show a fixed name string.
					if (mTunerNamePreference != null) {
						String name = deviceInfo.GetModelName();
						if (DeviceModeConfig.getMode() == 11) {
							mTunerNamePreference.setSummary(R.string.label_setting_tuner_smb_series);
						} else if (DeviceModeConfig.getMode() == 10 ||
								DeviceModeConfig.getMode() == 13 ||
								DeviceModeConfig.getMode() == 14 ||
								DeviceModeConfig.getMode() == 15) {
							mTunerNamePreference.setSummary(name);
						} else {
							mTunerNamePreference.setSummary(R.string.label_setting_tuner_pixela_name);
						}
						mTunerNamePreference.setEnabled(true);
					}
				} else if (DeviceModeConfig.isRecordingMode()) {
					if (mTunerNamePreference != null) {
						deviceInfo.GetModelName();
						mTunerNamePreference.setSummary(R.string.label_setting_tuner_pc_name);
						mTunerNamePreference.setEnabled(true);
					}
				}

				// Serial Number
				String serialNumber = null;
				if (mSerialNumberPreference != null) {
					// In recording mode the serial row shows the device's friendly name instead of
					// its serial number.
					if (DeviceModeConfig.isRecordingMode()) {
						serialNumber = deviceInfo.GetFriendlyName();
					} else {
						serialNumber = deviceInfo.GetSerialNumber();
					}
					mSerialNumberPreference.setSummary(serialNumber);
					mSerialNumberPreference.setEnabled(true);
				}

				// Version
				String version = null;
				if (mVersionPreference != null) {
					version = deviceInfo.GetVersion();
					mVersionPreference.setSummary(version);
					mVersionPreference.setEnabled(true);
				}

				// Ether MAC Address
				if (mMacAddressEtherPreference != null) {
					// If the device reports fewer than six bytes, the summary is set to null.
					String text = getMACAddressText(deviceInfo.GetMacAddressEther());
					mMacAddressEtherPreference.setSummary(text);
					mMacAddressEtherPreference.setEnabled(true);
				}
				// WLAN(2.4GHz) MAC Address
				if (mMacAddress2ghzPreference != null) {
					String text = getMACAddressText(deviceInfo.GetMacAddress2GHz());
					mMacAddress2ghzPreference.setSummary(text);
					mMacAddress2ghzPreference.setEnabled(true);
				}
				// WLAN(5GHz) MAC Address
				if (mMacAddress5ghzPreference != null) {
					String text = getMACAddressText(deviceInfo.GetMacAddress5GHz());
					mMacAddress5ghzPreference.setSummary(text);
					mMacAddress5ghzPreference.setEnabled(true);
				}

				// Storage
				updateHddInfo(deviceInfo);
			} else {
				updateHddInfo(null);
			}
			break;
		case 11007:
			// An arg1 of 0 in the connection check reply is handled as a disconnect.
			if (msg.arg1 == 0) {
				onDisConnectAirTuner();
			}
			break;
		case 0:
			// A message with what 0 releases the most recent service binding.
			TunerServiceManager.getInstance().unbindLast();
			break;
		default:
			break;
		}
	}

	/**
	 * Fills a format string resource with the first six bytes in order; a null array throws on the
	 * length check.
	 */
	private String getMACAddressText(final byte[] macAddress) {
		final String guide = getString(R.string.label_setting_tuner_at_mac_guide);
		String macAddressText = null;
		// For a shorter array the method returns null instead of a partial address.
		if (macAddress.length >= MAC_LENGTH) {
			macAddressText = String.format(guide, macAddress[0], macAddress[1],
					macAddress[2], macAddress[3], macAddress[4],
					macAddress[5]);
		}
		return macAddressText;
	}

	private void updateHddInfo(final DeviceInfo deviceInfo) {
		// Matches onCreate, which removes the storage row in every other mode.
		if (!DeviceModeConfig.isRecordingMode() && DeviceModeConfig.getMode() != 11) {
			return;
		}
		boolean isConnect = false;
		final String summaryFormat = getString(R.string.label_setting_tuner_hdd_info_summry_format);
		if (deviceInfo != null) {
			// Only the USEABLE state counts as connected; a null DeviceInfo counts as unconnected.
			isConnect = (deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE);
		}

		if (mHddInfoFreePreference != null) {
			if (isConnect) {
				final double totalSize = deviceInfo.GetStorageTotalByte();
				final float block = DeviceModeConfig.getBlockSize();
				// Hours = totalBytes / (bitrate factor × block³). For example, a block size of
				// 1024 gives block³ = 1073741824, so 429496729600 bytes with a factor of 40 gives
				// 400 / 40 = 10.0.
				BigDecimal hourTotalSize = new BigDecimal(totalSize
						/ (DeviceModeConfig.getStreamBitRate(deviceInfo.GetStorageAssumedBitrate()) * block
								* block * block));

				// Rounds half up to one decimal, for example 12.25 becomes 12.3, before the used
				// amount is subtracted.
				hourTotalSize = hourTotalSize.setScale(1, BigDecimal.ROUND_HALF_UP);
				final float totalSize1 = hourTotalSize.floatValue();
				long usedSizeByByte = deviceInfo.GetStorageUsedByte();
				// The used bytes are converted with the same assumed bitrate, so free = rounded
				// total − used stays in one unit.
				float usedSize = ContentRepository.bytesToUnit(this.getActivity(), usedSizeByByte, deviceInfo.GetStorageAssumedBitrate());
				float freeSize = totalSize1 - usedSize;
				mHddInfoFreePreference.setTitle(R.string.label_setting_tuner_hdd_info_free);
				final String summary = String.format(summaryFormat,
						freeSize);
				mHddInfoFreePreference.setSummary(summary);
				mHddInfoFreePreference.setEnabled(true);
			} else {
				// When there is no usable storage, the title changes and the summary is cleared,
				// but the row is still enabled.
				mHddInfoFreePreference.setTitle(R.string.label_setting_tuner_hdd_info_total_unconnect);
				mHddInfoFreePreference.setSummary("");
				mHddInfoFreePreference.setEnabled(true);
			}
		}
	}
}
