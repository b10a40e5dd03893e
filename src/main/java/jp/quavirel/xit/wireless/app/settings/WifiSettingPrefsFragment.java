package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import jp.co.quavirel.AirTunerService.Message.WiFiSettings;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.NetworkUtils;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AlertDialogFragment.AlertDialogBuilder;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.PlaybackController;

/**
 * Passed to bindService in onResume as the MessageHandler; handleMessage acts on reply codes 0,
 * 11001, 11002 and 11007 and ignores the rest.
 */
public final class WifiSettingPrefsFragment extends ATPreferenceFragment implements MessageHandler {
    /**
     * Most recently created instance, set in onCreate; the static WifiModeDialog has no outer
     * instance, so it reaches the mode setters through this field.
     */
    static WifiSettingPrefsFragment wifi_setting_pref_;

    /**
     * Root layout returned from onCreateView; it holds the OK button shared by all modes and the
     * wifi_mode_settings_base frame into which a mode setter puts one panel.
     */
    View fragment_main_view_;

    /**
     * Access point panel, inflated once per onCreateView without being attached, then reused each
     * time settingAccessPointMode shows it, so its field listeners are replaced on every call.
     */
    View wifi_ap_main_view_;

    /**
     * Stand-alone panel, reused the same way by settingStandAloneMode.
     */
    View wifi_sa_main_view_;

    /**
     * Station panel, reused the same way by settingStationMode; onSSIDChanged also reads its SSID
     * field.
     */
    View wifi_st_main_view_;

    /**
     * Mode the screen currently shows, which can differ from what the device has stored; static so
     * WifiModeDialog can pre-check the matching radio row.
     */
    private static WiFiSettings.ModeSettingT mCurrentMode = WiFiSettings.ModeSettingT.AUTO_MODE;

    /**
     * Set when the user edits a field or picks a mode other than the one the device reports; each
     * mode setter enables or disables OK from it. Reset to false after each successful settings
     * reply is applied.
     */
    private static boolean mChangedSetting = false;

    /**
     * Bundle key for the WiFiSettings parcel, used both when reading the 11002 reply and when
     * sending request 11001.
     */
    private static final String WIFI_SETTNIG_KEY = "WiFiSettings";

    /**
     * An IPv4 address is four bytes; both getIpAddressText and convertIpAddress use this length.
     */
    private final int IP_LENGTH = 4;

    private SwitchPreference mAutoPreference = null;

    private PreferenceScreen mModePreference = null;

    private TextView mWlanLevelTextView = null;

    /**
     * Settings last received from the service; the OK handlers modify this same object in place
     * before sending it, so it also holds edits that were sent.
     */
    private WiFiSettings mWiFiSettings = null;

    /**
     * Channel numbers in spinner order: spinner position i stands for element i.
     * Arrays.binarySearch on these tables needs them in ascending order.
     */
    private int mChannel2GValues[] = null;

    private int mChannel5GValues[] = null;

    /**
     * Mirrors the auto switch state as the mode setters set it.
     */
    private boolean mIsAutoPreferenceChecked = false;

    /**
     * Loads the preference XML, wires the auto switch and the mode preference, both disabled until
     * the first settings reply, and loads the channel tables.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 戻るボタンでアプリを終了させるフラグを設定
        SettingsPreferences.sBackFinishEnabled = true;

        // Published before any dialog can open, so WifiModeDialog callbacks reach this instance.
        wifi_setting_pref_ = this;

        // プリファレンス xml 読み込み
        addPreferencesFromResource(R.xml.settings_preferences_wifisetting_at);

        // 送信Switch
        mAutoPreference = (SwitchPreference) findPreference(getString(R.string.preference_key_wifisetting_auto_sp));
        if (mAutoPreference != null) {
            // Stays disabled until handleMessage applies a successful settings reply, so the
            // switch cannot run a mode setter before mWiFiSettings exists.
            mAutoPreference.setEnabled(false);
            // Returns false whenever the value would change, so the framework never stores it; the
            // switch is set instead by settingAutoMode or by whichever mode the chooser leads to,
            // and cancelling the chooser leaves the switch as it was.
            mAutoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference pref, Object newValue) {
                    // 以前と同じ設定の場合は何もしない
                    if (pref instanceof SwitchPreference) {
                        boolean checked = ((SwitchPreference) pref).isChecked();
                        // Same value as now: nothing to do, and returning true lets the unchanged
                        // value stand.
                        if (checked == ((Boolean) newValue)) {
                            return true;
                        }
                    }

                    // Turning the switch off opens the mode chooser; turning it on applies auto
                    // mode at once.
                    boolean isAutoPrefChecked = Boolean.valueOf(newValue.toString());
                    // mModePreference is assigned after this listener is registered, but the
                    // listener fires only on user action, after onCreate has finished.
                    if (mModePreference != null) {
                        if (!isAutoPrefChecked) {
                            // オート設定を False にする。
                            new WifiModeDialog().show(getFragmentManager(), "dialog");
                        } else {
                            // オート設定を True にする。
                            settingAutoMode();
                        }
                    }
                    return false;
                }
            });
        }

        mModePreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_wifisetting_mode_lp));
        if (mModePreference != null) {
            // Enabled only by the stand-alone, access point and station setters; settingAutoMode
            // disables it again.
            mModePreference.setEnabled(false);
            mModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // Opens the same mode chooser that turning the switch off opens.
                    new WifiModeDialog().show(getFragmentManager(), "dialog");
                    return false;
                }

            });
        }

        // Position-to-channel tables shared by the stand-alone and access point panels, read both
        // when showing and when sending channels.
        mChannel2GValues = getResources().getIntArray(R.array.wifisetting_wifi_2gchannel_values);
        mChannel5GValues = getResources().getIntArray(R.array.wifisetting_wifi_5gchannel_values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three mode panels below are inflated with attachToRoot false and only reach the
        // screen when their mode setter adds one of them to the frame.
        fragment_main_view_ = inflater.inflate(R.layout.settings_wifi_prefs_layout, container, false);

        wifi_ap_main_view_ = inflater.inflate(R.layout.settings_wifi_ap_dialog_at, container, false);
        wifi_sa_main_view_ = inflater.inflate(R.layout.settings_wifi_sa_dialog_at, container, false);
        wifi_st_main_view_ = inflater.inflate(R.layout.settings_wifi_st_dialog_at, container, false);

        return fragment_main_view_;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // アクティビティへのハンドラー登録
        TunerServiceManager.getInstance().attach(getActivity());

        // プリファレンスコントロール制御用WiFi設定値取得
        AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));
        // Requests the current Wi-Fi settings; the reply arrives as 11002 in handleMessage and
        // drives the whole screen. Sent on every resume, so coming back to the screen reloads the
        // settings and, on success, clears the change flag.
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 11002, 0, 0, (Object) null,
                (String) null, (Parcelable) null);

        // WiFi接続監視
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 11007, 0, 0, (Object) null,
                (String) null, (Parcelable) null);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Handles each service reply by its what code; codes other than the four below are ignored.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Replies can arrive after the fragment is gone, when its views and activity must not be
        // touched.
        if (isDestroyed()) {
            return;
        }
        AppLog.verbose("Message Received.");
        switch (msg.what) {
        // Code 0 releases the most recent binding through unbindLast.
        case 0:
            TunerServiceManager.getInstance().unbindLast();
            break;
        // Reply to the settings sent by sendWifiSeting; only its result is logged, since finishing
        // waits for the restart dialog.
        case 11001:
            // WiFi設定値
            AppLog.format("SET_AIRTUNER_WIFI_INFO. result = %1$d", msg.arg1);
            // 再起動後処理は、再起動ダイアログのOKボタンより実施。
            break;
        case 11002:
            // WiFi設定値
            AppLog.format("GET_AIRTUNER_WIFI_INFO. result = %1$d", msg.arg1);
            WiFiSettings wiFiSettings = null;
            // arg1 of 0 marks success; any other result leaves the screen and mWiFiSettings as
            // they were.
            if (msg.arg1 == 0) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    Context context = getActivity();
                    // Without an activity there is no class loader to unparcel with, so the reply
                    // is dropped.
                    if (context == null) {
                        break;
                    }
                    // Needed so the bundle can rebuild the app's WiFiSettings class when
                    // unparceling rather than failing to find it with the default loader.
                    bundle.setClassLoader(context.getClassLoader());
                    wiFiSettings = bundle.getParcelable(WIFI_SETTNIG_KEY);
                    // Stored even when null, so a reply without the parcel clears the previous
                    // settings before the break below.
                    mWiFiSettings = wiFiSettings;
                    if (wiFiSettings == null) {
                        // WiFi設定値取得失敗時
                        break;
                    }

                    // Each setter compares this same mode with its own, so none of them flags a
                    // change for the device's own state.
                    switch (wiFiSettings.getMode()) {
                    case AUTO_MODE:
                        settingAutoMode();
                        break;
                    case STAND_ALONE_MODE:
                        settingStandAloneMode();
                        break;
                    case AP_MODE:
                        settingAccessPointMode();
                        break;
                    case ST_MODE:
                        settingStationMode();
                        break;
                    default:
                        break;
                    }

                    // 変更済みフラグ初期化
                    mChangedSetting = false;
                    // Enabled only after a successful reply, so any mode setter reached from the
                    // switch finds mWiFiSettings set.
                    mAutoPreference.setEnabled(true);
                }
            }
            break;
        case 11007:
            // A zero result for the connection watch requested in onResume runs the disconnect
            // handler.
            if (msg.arg1 == 0) {
                onDisConnectAirTuner();
            }
            break;
        default:
            break;
        }
    }

    /**
     * オートモード選択時の処理
     */
    private void settingAutoMode() {
        // オート設定を True にする。
        mIsAutoPreferenceChecked = true;
        // The switch and mode preference are updated here rather than by the preference framework,
        // because the switch listener returns false.
        mAutoPreference.setChecked(mIsAutoPreferenceChecked);
        // Auto mode has no panel, so the mode preference is disabled and the frame is emptied at
        // the end.
        mModePreference.setEnabled(false);
        mModePreference.setSummary(getString(R.string.label_setting_wifi_automode_summary));
        mCurrentMode = WiFiSettings.ModeSettingT.AUTO_MODE;
        // The single OK button is shared by every mode; each setter replaces its click listener,
        // so only the last shown mode's action runs.
        Button addButton = (Button) fragment_main_view_.findViewById(R.id.wifi_ok_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModePreference.setSummary(R.string.label_setting_wifi_automode_summary);
                WiFiSettings wiFiSettings = mWiFiSettings;
                if (wiFiSettings != null) {
                    // Only the mode is changed; every other field of the received settings is sent
                    // as it was.
                    wiFiSettings.setMode(WiFiSettings.ModeSettingT.AUTO_MODE);
                    sendWifiSeting(wiFiSettings, true);
                }
            }
        });

        // OK is useful only when leaving another mode; if the device already reports auto mode,
        // sending would change nothing.
        if (mWiFiSettings.getMode() == WiFiSettings.ModeSettingT.AUTO_MODE) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }
        FrameLayout settingBase = (FrameLayout) fragment_main_view_.findViewById(R.id.wifi_mode_settings_base);
        settingBase.removeAllViews();
    }

    /**
     * スタンドアロンモード選択時の処理
     */
    private void settingStandAloneMode() {
        // オート設定を False にする。
        mIsAutoPreferenceChecked = false;
        // Unchecking the switch here is what keeps it off after the chooser picks this mode.
        mAutoPreference.setChecked(mIsAutoPreferenceChecked);
        mModePreference.setEnabled(true);
        String summary = getString(R.string.array_setting_wifi_sa_mode);
        mModePreference.setSummary(summary);
        // Choosing this mode while the device reports another counts as a change, so OK starts
        // enabled.
        if (mWiFiSettings.getMode() != WiFiSettings.ModeSettingT.STAND_ALONE_MODE) {
            mChangedSetting = true;
        }
        mCurrentMode = WiFiSettings.ModeSettingT.STAND_ALONE_MODE;

        // Captures the shared settings object; the OK listener writes the chosen channels into it
        // later.
        final WiFiSettings wiFiSettings = mWiFiSettings;
        final Spinner channel2GSpinner = (Spinner) wifi_sa_main_view_.findViewById(R.id.channel2GSpinner);
        final Spinner channel5GSpinner = (Spinner) wifi_sa_main_view_.findViewById(R.id.channel5GSpinner);
        final int position2G = wiFiSettings.getWiFiChannelOf2GHz();
        final Button okButton = (Button) fragment_main_view_.findViewById(R.id.wifi_ok_button);

        // Maps the stored channel number to a spinner position, e.g. channel 6 in a table {1, 6,
        // 11} gives position 1; the result is a valid position only when the channel is in the
        // table.
        final int position2GSpinner = Arrays.binarySearch(mChannel2GValues, position2G);
        channel2GSpinner.setSelection(position2GSpinner);
        // The callback can arrive with the initial position after setSelection, so only a position
        // different from the stored one counts as a change.
        channel2GSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position2GSpinner != position) {
                    mChangedSetting = true;
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        final int position5G = wiFiSettings.getWiFiChannelOf5GHz();
        final int position5GSpinner = Arrays.binarySearch(mChannel5GValues, position5G);
        channel5GSpinner.setSelection(position5GSpinner);
        channel5GSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position5GSpinner != position) {
                    mChangedSetting = true;
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions map back to channel numbers through the same tables, the inverse of
                // the binarySearch above.
                int position = (channel2GSpinner == null) ? 0 : channel2GSpinner.getSelectedItemPosition();
                int position2 = (channel5GSpinner == null) ? 0 : channel5GSpinner.getSelectedItemPosition();
                int value = mChannel2GValues[position];
                int value2 = mChannel5GValues[position2];

                // Writes into mWiFiSettings itself, so the edited values stay in memory once sent.
                wiFiSettings.setMode(WiFiSettings.ModeSettingT.STAND_ALONE_MODE);
                wiFiSettings.setWiFiChannelOf2GHz(value);
                wiFiSettings.setWiFiChannelOf5GHz(value2);
                sendWifiSeting(wiFiSettings, true);
            }
        });
        // OK follows the change flag, which may already be true from the mode switch above or from
        // earlier edits.
        if (!mChangedSetting) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }

        // The frame is cleared before adding because the same panel view is reused, and a view
        // that already has a parent cannot be added again.
        FrameLayout settingBase = (FrameLayout) fragment_main_view_.findViewById(R.id.wifi_mode_settings_base);
        settingBase.removeAllViews();
        settingBase.addView(wifi_sa_main_view_);
    }

    /**
     * アクセスポイントモード選択時の処理
     */
    private void settingAccessPointMode() {
        // オート設定を False にする。
        mIsAutoPreferenceChecked = false;
        // As in the stand-alone setter, the switch is unchecked and the mode preference enabled so
        // the chooser stays reachable.
        mAutoPreference.setChecked(mIsAutoPreferenceChecked);
        mModePreference.setEnabled(true);
        String summary = getString(R.string.array_setting_wifi_ap_mode);
        mModePreference.setSummary(summary);
        // A mode change away from what the device reports enables OK from the start.
        if (mWiFiSettings.getMode() != WiFiSettings.ModeSettingT.AP_MODE) {
            mChangedSetting = true;
        }
        mCurrentMode = WiFiSettings.ModeSettingT.AP_MODE;

        final WiFiSettings wiFiSettings = mWiFiSettings;
        final Spinner channel2GSpinner = (Spinner) wifi_ap_main_view_.findViewById(R.id.channel2GSpinner);
        final Spinner channel5GSpinner = (Spinner) wifi_ap_main_view_.findViewById(R.id.channel5GSpinner);
        // The four address fields are handed to prepareDhcpSpiner so that choosing DHCP disables
        // them.
        final Spinner dhcpSpinner = (Spinner) wifi_ap_main_view_.findViewById(R.id.useDHCPSpinner);
        final EditText ipText = (EditText) wifi_ap_main_view_.findViewById(R.id.ipAddressEditText);
        final EditText subText = (EditText) wifi_ap_main_view_.findViewById(R.id.subnetMaskEditText);
        final EditText dnsText = (EditText) wifi_ap_main_view_.findViewById(R.id.dnsAddressEditText);
        final EditText gateWayText = (EditText) wifi_ap_main_view_.findViewById(R.id.gateWayEditText);
        final Button okButton = (Button) fragment_main_view_.findViewById(R.id.wifi_ok_button);

        final int position2G = wiFiSettings.getWiFiChannelOf2GHz();
        // Same channel-to-position lookup as the stand-alone panel, against the shared tables.
        final int position2GSpinner = Arrays.binarySearch(mChannel2GValues, position2G);
        channel2GSpinner.setSelection(position2GSpinner);
        channel2GSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position2GSpinner != position) {
                    mChangedSetting = true;
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        final int position5G = wiFiSettings.getWiFiChannelOf5GHz();
        final int position5GSpinner = Arrays.binarySearch(mChannel5GValues, position5G);
        channel5GSpinner.setSelection(position5GSpinner);
        channel5GSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position5GSpinner != position) {
                    mChangedSetting = true;
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Selects the DHCP entry from the stored settings and ties the address fields' enabled
        // state to it.
        prepareDhcpSpiner(dhcpSpinner, okButton, ipText, subText, dnsText, gateWayText);

        // Text comes from getIpAddressText, e.g. bytes {-64, -88, 0, 10} show as 192.168.0.10.
        ipText.setText(getIpAddressText(wiFiSettings.getIpAddress()));
        // Any focus change, gained or lost, counts as an edit, even when the text is untouched.
        ipText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        subText.setText(getIpAddressText(wiFiSettings.getSubnetMask()));
        subText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        dnsText.setText(getIpAddressText(wiFiSettings.getDns()));
        dnsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        gateWayText.setText(getIpAddressText(wiFiSettings.getGateway()));
        gateWayText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            // Recomputed at each click before validation, so isInputValid sees the spinner choice
            // of that click.
            private boolean useDhcp = false;
            @Override
            public void onClick(View v) {
                String selectItem = (String) dhcpSpinner.getSelectedItem();
                // DHCP is detected by comparing the selected item text with the DHCP label string.
                useDhcp = getString(R.string.array_setting_wifi_ip_dhcp).equals(selectItem);
                if (!isInputValid()) {
                    return;
                }

                // Settings are written only after every check passes; a failed check leaves
                // mWiFiSettings untouched.
                wiFiSettings.setMode(WiFiSettings.ModeSettingT.AP_MODE);
                wiFiSettings.setIsUseDhcp(useDhcp);

                // The address fields are converted even when DHCP is chosen; convertIpAddress
                // turns blank text into four zero bytes.
                byte[] ipAddress = convertIpAddress(ipText.getText().toString());
                wiFiSettings.setIpAddress(ipAddress);
                byte[] subnetMask = convertIpAddress(subText.getText().toString());
                wiFiSettings.setSubnetMask(subnetMask);
                byte[] dns = convertIpAddress(dnsText.getText().toString());
                wiFiSettings.setDns(dns);
                byte[] gateWay = convertIpAddress(gateWayText.getText().toString());
                wiFiSettings.setGateway(gateWay);

                int position = (channel2GSpinner == null) ? 0 : channel2GSpinner.getSelectedItemPosition();
                int position2 = (channel5GSpinner == null) ? 0 : channel5GSpinner.getSelectedItemPosition();
                int value = mChannel2GValues[position];
                int value2 = mChannel5GValues[position2];
                wiFiSettings.setWiFiChannelOf2GHz(value);
                wiFiSettings.setWiFiChannelOf5GHz(value2);

                sendWifiSeting(wiFiSettings, true);
            }

            // With DHCP nothing is checked. Otherwise the fields are checked in ascending key
            // order, since SparseArray keeps keys sorted, so the message resource IDs decide which
            // error shows first.
            private final boolean isInputValid() {
                if (useDhcp == true) {
                    return true;
                }

                SparseArray<EditText> inputArray = new SparseArray<EditText>();
                inputArray.put(R.string.label_setting_wifi_ip_address_invalid_msg, ipText);
                inputArray.put(R.string.label_setting_wifi_subnet_invalid_msg, subText);
                inputArray.put(R.string.label_setting_wifi_dns_invalid_msg, dnsText);
                inputArray.put(R.string.label_setting_wifi_gateway_invalid_msg, gateWayText);
                int size = inputArray.size();
                for (int i = 0; i < size; i++) {
                    int key = inputArray.keyAt(i);
                    EditText editText = inputArray.valueAt(i);
                    if (editText != null) {
                        String ipAddress = editText.getText().toString();
                        boolean isValid = isIpAddress(ipAddress);
                        if (!isValid && (key == R.string.label_setting_wifi_subnet_invalid_msg)) {
                            // サブネットマスクが不正値（"0.0.0.0"等）の場合にはメッセージを表示させない。
                            String subName = editText.getText().toString();
                            if (subName.length() > 0) {
                                ipAddress = subName.replace('0', '1');
                                isValid = isIpAddress(ipAddress);
                            }
                        }
                        if (!isValid) {
                            // The failing field's key is the string resource of its message;
                            // checking stops at the first failure.
                            AppUtils.showLongToast(getActivity(), key);
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        if (!mChangedSetting) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }

        FrameLayout settingBase = (FrameLayout) fragment_main_view_.findViewById(R.id.wifi_mode_settings_base);
        settingBase.removeAllViews();
        settingBase.addView(wifi_ap_main_view_);
    }

    /**
     * ステーションモード選択時の処理
     */
    private void settingStationMode() {
        // オート設定を False にする。
        mIsAutoPreferenceChecked = false;
        // Unchecked switch and enabled mode preference, as for the other non-auto modes.
        mAutoPreference.setChecked(mIsAutoPreferenceChecked);
        mModePreference.setEnabled(true);
        String summary = getString(R.string.array_setting_wifi_st_mode);
        mModePreference.setSummary(summary);
        // Entering station mode from another mode enables OK at once.
        if (mWiFiSettings.getMode() != WiFiSettings.ModeSettingT.ST_MODE) {
            mChangedSetting = true;
        }
        mCurrentMode = WiFiSettings.ModeSettingT.ST_MODE;

        final Button okButton = (Button) fragment_main_view_.findViewById(R.id.wifi_ok_button);
        final WiFiSettings wiFiSettings = mWiFiSettings;
        final Spinner dhcpSpinner = (Spinner) wifi_st_main_view_.findViewById(R.id.useDHCPSpinner);
        final EditText ipAddressEditText = (EditText) wifi_st_main_view_.findViewById(R.id.ipAddressEditText);
        final EditText subnetMaskEditText = (EditText) wifi_st_main_view_.findViewById(R.id.subnetMaskEditText);
        final EditText dnsAddressEditText = (EditText) wifi_st_main_view_.findViewById(R.id.dnsAddressEditText);
        final EditText gateWayEditText = (EditText) wifi_st_main_view_.findViewById(R.id.gateWayEditText);
        final EditText ssidEditText = (EditText) wifi_st_main_view_.findViewById(R.id.ssidEditText);
        // パスフレーズ
        final EditText passEditText = (EditText) wifi_st_main_view_.findViewById(R.id.passEditText);
        // パスフレーズ(確認)
        final EditText pass2EditText = (EditText) wifi_st_main_view_.findViewById(R.id.pass2EditText);
        final Spinner bandSpinner = (Spinner) wifi_st_main_view_.findViewById(R.id.bandSpinner);
        // 受信レベル
        mWlanLevelTextView = (TextView) wifi_st_main_view_.findViewById(R.id.wlanLevelTextView);
        // The reception level row and its title are hidden in this panel.
        mWlanLevelTextView.setVisibility(View.GONE);
        TextView wlanLevelTitleTextView = (TextView) wifi_st_main_view_.findViewById(R.id.wlanLevelTextView_title);
        if (wlanLevelTitleTextView != null) {
            wlanLevelTitleTextView.setVisibility(View.GONE);
        }
        // The SSID picker fills the SSID field from a Wi-Fi scan through showSSIDList and
        // onSSIDChanged.
        Button ssidButton = (Button) wifi_st_main_view_.findViewById(R.id.ssid_button);
        if (ssidButton != null) {
            ssidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSSIDList();
                }
            });
        }
        // Same DHCP wiring as the access point panel; choosing DHCP disables the four address
        // fields.
        prepareDhcpSpiner(dhcpSpinner, okButton, ipAddressEditText, subnetMaskEditText, dnsAddressEditText,
                gateWayEditText);

        ipAddressEditText.setText(getIpAddressText(wiFiSettings.getIpAddress()));
        ipAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        subnetMaskEditText.setText(getIpAddressText(wiFiSettings.getSubnetMask()));
        subnetMaskEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        dnsAddressEditText.setText(getIpAddressText(wiFiSettings.getDns()));
        dnsAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        gateWayEditText.setText(getIpAddressText(wiFiSettings.getGateway()));
        gateWayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });

        // Shows the SSID the device stores for station mode.
        ssidEditText.setText(wiFiSettings.getSsidOfStMode());
        ssidEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });

        // パスフレーズの初期値がない場合は、空をセットする。
        final String apPassPhrase = wiFiSettings.getApPassPhraseOfStMode();
        // Both passphrase fields start with the stored passphrase, so the match check passes until
        // one of them is edited.
        passEditText.setText(apPassPhrase);
        passEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });
        pass2EditText.setText(apPassPhrase);
        pass2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mChangedSetting = true;
                okButton.setEnabled(true);
            }
        });

        // 接続周波数帯
        final int toValue = wiFiSettings.getStModeConnectingFreq().toValue();
        // Spinner position equals the enum's numeric value, and the OK handler maps back with
        // fromValue, so the spinner entries must follow the enum's order.
        bandSpinner.setSelection(toValue);
        bandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (toValue != position) {
                    mChangedSetting = true;
                    okButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            // Set from the spinner at each click before isInputValid reads it.
            private boolean useDhcp = false;
            @Override
            public void onClick(View v) {
                String selectItem = (String) dhcpSpinner.getSelectedItem();
                useDhcp = getString(R.string.array_setting_wifi_ip_dhcp).equals(selectItem);
                if (!isInputValid()) {
                    return;
                }

                wiFiSettings.setMode(WiFiSettings.ModeSettingT.ST_MODE);
                wiFiSettings.setIsUseDhcp(useDhcp);

                // Unlike access point mode, station mode keeps the stored addresses when DHCP is
                // chosen.
                if (useDhcp == false) {
                    byte[] ipAddress = convertIpAddress(ipAddressEditText.getText().toString());
                    wiFiSettings.setIpAddress(ipAddress);
                    byte[] subnetMask = convertIpAddress(subnetMaskEditText.getText().toString());
                    wiFiSettings.setSubnetMask(subnetMask);
                    byte[] dns = convertIpAddress(dnsAddressEditText.getText().toString());
                    wiFiSettings.setDns(dns);
                    byte[] gateWay = convertIpAddress(gateWayEditText.getText().toString());
                    wiFiSettings.setGateway(gateWay);
                }

                String ssid = ssidEditText.getText().toString();
                wiFiSettings.setSsidOfStMode(ssid);

                String pass = passEditText.getText().toString();
                wiFiSettings.setApPassPhraseOfStMode(pass);

                final int spinerPosition = bandSpinner.getSelectedItemPosition();
                // Converts the band spinner position back into the enum through fromValue.
                wiFiSettings.setStModeConnectingFreq(WiFiSettings.StModeConnectingFreqT.fromValue(spinerPosition));

                sendWifiSeting(wiFiSettings, true);
            }

            // Stops at the first failure and shows its message: addresses (only without DHCP, in
            // key order), then a non-blank SSID, then a passphrase of at least 8 characters equal
            // to its confirmation.
            private final boolean isInputValid() {
                if (useDhcp == true) {
                    // Fix Me.
                    // DHCP が ON の時に DNS が入力されている場合は処理をしていない
                } else {
                    SparseArray<EditText> inputArray = new SparseArray<EditText>();
                    inputArray.put(R.string.label_setting_wifi_ip_address_invalid_msg, ipAddressEditText);
                    inputArray.put(R.string.label_setting_wifi_subnet_invalid_msg, subnetMaskEditText);
                    inputArray.put(R.string.label_setting_wifi_dns_invalid_msg, dnsAddressEditText);
                    inputArray.put(R.string.label_setting_wifi_gateway_invalid_msg, gateWayEditText);
                    int size = inputArray.size();
                    for (int i = 0; i < size; i++) {
                        int key = inputArray.keyAt(i);
                        EditText editText = inputArray.valueAt(i);
                        if (editText != null) {
                            String ipAddress = editText.getText().toString();
                            boolean isValid = isIpAddress(ipAddress);
                            if (!isValid && (key == R.string.label_setting_wifi_subnet_invalid_msg)) {
                                // サブネットマスクが不正値（"0.0.0.0"等）の場合にはメッセージを表示させない。
                                String subName = editText.getText().toString();
                                if (subName.length() > 0) {
                                    ipAddress = subName.replace('0', '1');
                                    isValid = isIpAddress(ipAddress);
                                }
                            }
                            if (!isValid) {
                                AppUtils.showLongToast(getActivity(), key);
                                return false;
                            }
                        }
                    }
                }
                // The SSID is checked even with DHCP; its message is built from the SSID label.
                if (StringUtils.isBlank(ssidEditText.getText().toString())) {
                    String ssid = getString(R.string.label_setting_wifi_ssid);
                    String format = getString(R.string.label_setting_wifi_not_entered_msg, ssid);
                    AppUtils.showShortToast(getActivity(), format);
                    return false;
                }

                String pass = passEditText.getText().toString();
                // A 7-character passphrase such as abc1234 is rejected here, before the
                // confirmation is compared.
                if (pass == null || pass.length() < 8) {
                    AppUtils.showLongToast(getActivity(), R.string.label_setting_wifi_pass_length_invalid_msg);
                    return false;
                }
                // Only the first field's text is sent; the second serves just this comparison.
                if (!pass.equals(pass2EditText.getText().toString())) {
                    AppUtils.showLongToast(getActivity(), R.string.label_setting_wifi_pass_inconsistent_msg);
                    return false;
                }
                return true;
            }
        });
        if (!mChangedSetting) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }

        FrameLayout settingBase = (FrameLayout) fragment_main_view_.findViewById(R.id.wifi_mode_settings_base);
        settingBase.removeAllViews();
        settingBase.addView(wifi_st_main_view_);
    }

    /**
     * SSIDの選択リストを表示
     */
    private void showSSIDList() {
        // Each scan result becomes one row, so row i of the list is scanResults element i, which
        // the click handler relies on.
        final ArrayList<ScanResult> scanResults = NetworkUtils.scanWifiNetworks(getActivity());

        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> item = null;

        for (int i = 0; i < scanResults.size(); ++i) {
            item = new HashMap<String, String>();
            String ssid = scanResults.get(i).SSID;
            String capa = null;
            // capa fills the second line: WPA2 when the capabilities text contains it, otherwise
            // null, which SimpleAdapter shows as an empty line.
            if ((scanResults.get(i).capabilities != null) && scanResults.get(i).capabilities.contains("WPA2")) {
                capa = "WPA2";
            }
            item.put("ssid", ssid);
            item.put("capa", capa);
            items.add(item);
        }
        String[] keys = { "ssid", "capa" };
        int[] ids = { android.R.id.text1, android.R.id.text2 };
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, android.R.layout.simple_list_item_2, keys, ids);
        Activity context = getActivity();
        final AlertDialogBuilder builder = new AlertDialogBuilder(context);
        // Row 0 starts checked; tapping any row applies that network.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                String ssid = scanResults.get(which).SSID;
                // A network whose capabilities lack WPA2 only gets a notice and its SSID is still
                // applied; a null capabilities string shows no notice.
                if ((scanResults.get(which).capabilities != null) && !scanResults.get(which).capabilities.contains("WPA2")) {
                    AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                    builder.setMessage(R.string.label_setting_wifi_wpa2_meg);
                    builder.setPositiveButton(R.string.label_general_ok, null);
                    AlertDialogFragment.show(getActivity(), builder);
                }
                // The list closes before the SSID is applied, whether or not the notice appeared.
                di.dismiss();
                onSSIDChanged(ssid);
            }
        });
        builder.setNegativeButton(R.string.label_general_cancel, null);
        builder.setCanceledOnTouchOutside(false);
        AlertDialogFragment.show(context, builder);
    }

    /**
     * Does what a manual SSID edit would: writes the field, marks a change and enables OK.
     */
    private void onSSIDChanged(String ssid) {
        mChangedSetting = true;
        final EditText ssidEditText = (EditText) wifi_st_main_view_.findViewById(R.id.ssidEditText);
        if (ssidEditText != null) {
            ssidEditText.setText(ssid);
        }
        final Button okButton = (Button) fragment_main_view_.findViewById(R.id.wifi_ok_button);
        if (okButton != null) {
            okButton.setEnabled(true);
        }
    }

    private final boolean isIpAddress(String address) {
        // Uses the platform's dotted IPv4 pattern with matches, so the whole string must fit;
        // extra text before or after fails.
        Matcher matcher = Patterns.IP_ADDRESS.matcher(address);
        return matcher.matches();
    }

    /**
     * Spinner position 0 stands for DHCP and 1 for fixed addresses, chosen from the stored
     * getIsUseDhcp value.
     */
    private void prepareDhcpSpiner(Spinner dhcpSpinner, Button okButton, final View... enablesGroup) {
        // Without a spinner nothing is wired and the given fields keep their enabled state.
        if (dhcpSpinner == null) {
            return;
        }
        int initialPosition = 1;
        boolean isUseDhcp = mWiFiSettings.getIsUseDhcp();
        if (isUseDhcp == true) {
            initialPosition = 0;
        } else {
            initialPosition = 1;
        }
        final int position = initialPosition;
        final String[] dhcpModes = getResources().getStringArray(R.array.wifisetting_usedhcp_mode);

        final Button useDhcpOkButton = okButton;
        // Installed before setSelection below, so the selection callback also sets the fields'
        // enabled state for the starting choice.
        dhcpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only a choice different from the stored one flags a change.
                if (arg2 != position) {
                    mChangedSetting = true;
                    useDhcpOkButton.setEnabled(true);
                }
                if (enablesGroup != null && enablesGroup.length > 0) {
                    // Compares the resource array entry at the chosen position with the DHCP
                    // label; any other entry enables the fields.
                    boolean isDhcp = getString(R.string.array_setting_wifi_ip_dhcp).equals(dhcpModes[arg2]);
                    for (int i = 0; i < enablesGroup.length; i++) {
                        View view = enablesGroup[i];
                        if (view != null) {
                            view.setEnabled(!isDhcp);
                        }
                    }
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        dhcpSpinner.setSelection(initialPosition);
    }

    /**
     * Masking with 0xFF turns signed bytes into 0 to 255, e.g. byte -64 becomes 192. Null or fewer
     * than four bytes give null, and bytes past the fourth are ignored.
     */
    private final String getIpAddressText(byte[] ipAddress) {
        if (ipAddress == null || ipAddress.length < IP_LENGTH) {
            return null;
        }
        int one = ipAddress[0] & 0xFF;
        int two = ipAddress[1] & 0xFF;
        int three = ipAddress[2] & 0xFF;
        int four = ipAddress[3] & 0xFF;
        return String.format(Locale.getDefault(), "%1$d.%2$d.%3$d.%4$d", one, two, three, four);
    }

    /**
     * Parses dotted text into four bytes; byteValue keeps the low 8 bits, so 192 is stored as -64
     * and 300 as 44. A non-numeric part throws NumberFormatException.
     */
    private final byte[] convertIpAddress(String ipAddressNumber) {
        byte[] ipAddress = new byte[IP_LENGTH];
        if (StringUtils.isBlank(ipAddressNumber)) {
            // Blank text yields four zero bytes.
            return ipAddress;
        }
        // The dot is escaped because split takes a regular expression; parts past the fourth are
        // ignored.
        String[] addresses = ipAddressNumber.split("\\.");
        if (addresses == null || addresses.length < IP_LENGTH) {
            return ipAddress;
        }
        for (int i = 0; i < IP_LENGTH; i++) {
            Integer value = Integer.valueOf(addresses[i]);
            ipAddress[i] = value.byteValue();
        }
        return ipAddress;
    }

    /**
     * Sends the settings and, with restart true, shows the restart notice whose dismissal runs
     * wifisettingfinish with the same object.
     */
    private final void sendWifiSeting(final WiFiSettings wiFiSettings, boolean restart) {
        if (wiFiSettings == null) {
            return;
        }
        final WiFiSettings settings = wiFiSettings;
        // Playback is stopped before the new settings are sent, on devices where DeviceModeConfig
        // reports support.
        if (DeviceModeConfig.isSupported()) {
            // Playbackを終了。
            PlaybackController.stopPlayback(null);
        }
        // Posts the parcel under WIFI_SETTNIG_KEY as request 11001; handleMessage only logs the
        // reply.
        AppLog.verbose("Send SET_AIRTUNER_WIFI_INFO result = "
                + TunerServiceManager.getInstance().sendMessageWithParcel(null, 11001, 0, 0, null,
                        WIFI_SETTNIG_KEY, wiFiSettings));

        if (!restart) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // Station mode gets its own restart message.
        if (wiFiSettings.getMode() == WiFiSettings.ModeSettingT.ST_MODE) {
            builder.setMessage(R.string.label_setting_wifi_restart_st_meg);
        } else {
            builder.setMessage(R.string.label_setting_wifi_restart_meg);
        }
        builder.setPositiveButton(R.string.label_general_ok, null);
        // The finish step is tied to dismissal of the notice, not to its OK button, which has no
        // listener of its own.
        AlertDialogFragment.show(getActivity(), builder, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                wifisettingfinish(settings);
            }
        });
    }

    /**
     * Replaces the app preferences with a summary of the sent settings, then calls finishApp.
     */
    public void wifisettingfinish(WiFiSettings wiFiSettings) {
        SharedPreferences preferences = getActivity().getSharedPreferences(AppPreferences.prefsName, 0);
        String deviceUDN = preferences.getString("DeviceUdnKey", null);
        // clear() drops every key in the file at commit; the device UDN is read first and written
        // back below so it survives.
        SharedPreferences.Editor prefsEditor = preferences.edit().clear();
        // 設定を反映
        switch (wiFiSettings.getMode()) {
        case AUTO_MODE:
            prefsEditor.putString("preference_key_wifi_mode", Integer.toString(0));
            break;
        case STAND_ALONE_MODE:
            prefsEditor.putString("preference_key_wifi_mode", Integer.toString(1));
            prefsEditor.putString("preference_key_wifi_24_channel", Integer.toString(wiFiSettings.getWiFiChannelOf2GHz()));
            prefsEditor.putString("preference_key_wifi_52_channel", Integer.toString(wiFiSettings.getWiFiChannelOf5GHz()));
            break;
        case AP_MODE:
            prefsEditor.putString("preference_key_wifi_mode", Integer.toString(2));
            prefsEditor.putString("preference_key_wifi_24_channel", Integer.toString(wiFiSettings.getWiFiChannelOf2GHz()));
            prefsEditor.putString("preference_key_wifi_52_channel", Integer.toString(wiFiSettings.getWiFiChannelOf5GHz()));
            // DHCP is stored as the text 1 or 0.
            prefsEditor.putString("preference_key_wifi_dhcp", Integer.toString(wiFiSettings.getIsUseDhcp() ? 1 : 0));
            break;
        case ST_MODE:
            prefsEditor.putString("preference_key_wifi_mode", Integer.toString(3));
            prefsEditor.putString("preference_key_wifi_ssid", wiFiSettings.getSsidOfStMode());
            prefsEditor.putString("preference_key_wifi_connecting", Integer.toString(wiFiSettings.getStModeConnectingFreq()
                    .toValue()));
            break;
        default:
            break;
        }

        // An editor applies clear() before its puts at commit, whatever the call order, so this
        // key and the mode keys above are kept.
        prefsEditor.putString("DeviceUdnKey", deviceUDN);
        AppLogger.logError("WifiSettingPrefs", "deviceUDN = " + deviceUDN);
        // commit writes synchronously, so the values are saved before finishApp runs.
        prefsEditor.commit();
        finishApp(getActivity());
    }

    /**
     * One row of the mode chooser: title and description text.
     */
    public static class SettingModeItem {
        public String title;
        public String description;
    }

    /**
     * Mode chooser listing the three non-auto modes; picking one calls the matching setter on
     * wifi_setting_pref_.
     */
    public static class WifiModeDialog extends DialogFragment {
        private AlertDialog dialog_;
        private View layout_;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            layout_ = LayoutInflater.from(getActivity()).inflate(R.layout.settings_wifi_mode_dialog, null);

            List<SettingModeItem> settingItemList = createSettingModeAdapter(getActivity());
            ListView modeListview = (ListView) layout_.findViewById(R.id.mode_listView);
            ModeAdapter adapter = new ModeAdapter(getActivity(), 0, settingItemList);
            // Row order from createSettingModeAdapter is access point 0, stand-alone 1, station 2;
            // auto mode uses -1 so no radio is checked.
            switch (mCurrentMode) {
            case AUTO_MODE:
                adapter.setSelectedPosition(-1);
                break;
            case STAND_ALONE_MODE:
                adapter.setSelectedPosition(1);
                break;
            case AP_MODE:
                adapter.setSelectedPosition(0);
                break;
            case ST_MODE:
                adapter.setSelectedPosition(2);
                break;
            default:
                break;
            }

            modeListview.setAdapter(adapter);
            modeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                // リストアイテム押されたときの処理
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chooser closes before the mode is applied or the station notice opens.
                    dialog_.dismiss();
                    switch (position) {
                    case 0:
                        if (wifi_setting_pref_ != null)
                            wifi_setting_pref_.settingAccessPointMode();
                        break;
                    case 1:
                        if (wifi_setting_pref_ != null)
                            wifi_setting_pref_.settingStandAloneMode();
                        break;
                    // Station mode needs confirmation: it is applied only from the notice's OK
                    // button, and any other exit leaves the current mode.
                    case 2:
                        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                        builder.setMessage(R.string.label_setting_wifi_st_notice_msg);

                        builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (wifi_setting_pref_ != null)
                                    wifi_setting_pref_.settingStationMode();
                            }
                        });
                        AlertDialogFragment.show(getActivity(), builder);
                        break;
                    }
                }
            });

            AlertDialog.Builder dlgBuild = new AlertDialog.Builder(getActivity());
            dlgBuild.setNegativeButton(getText(R.string.label_general_cancel), null);
            dlgBuild.setTitle(getText(R.string.label_setting_wifi_modeselect));
            dlgBuild.setView(layout_);
            // Kept so the item click handler can dismiss it; it is set before any row can be
            // tapped.
            dialog_ = dlgBuild.create();
            return dialog_;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        /**
         * Draws each mode row with a radio that marks selectedPosition; -1 matches no row.
         */
        class ModeAdapter extends ArrayAdapter<SettingModeItem> {
            private LayoutInflater inflater;
            private List<SettingModeItem> items;
            int selectedPosition = -1;

            // コンストラクタ
            public ModeAdapter(Context context, int textViewResourceId, List<SettingModeItem> objects) {
                super(context, textViewResourceId, objects);
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                items = objects;
            }

            public void setSelectedPosition(int position) {
                selectedPosition = position;
            }

            // 一行ごとのView要素を作成
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Recycled rows are reused as they are, so every field and the radio state are set
                // again below.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.settings_wifi_mode_row, null);
                }

                final TextView titleTextView = (TextView) convertView.findViewById(R.id.mode_title_textView);
                titleTextView.setText(items.get(position).title);

                final TextView descriptionTextView = (TextView) convertView.findViewById(R.id.mode_description_textView);
                descriptionTextView.setText(items.get(position).description);
                RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.current_mode_radioButton);
                if (radioButton != null) {
                    if (position == selectedPosition) {
                        radioButton.setChecked(true);
                    } else {
                        radioButton.setChecked(false);
                    }
                    // The radio only shows state; taps go to the row itself.
                    radioButton.setClickable(false);
                }
                // Routes row taps to the list's item click handler; the cast needs parent to be
                // the ListView this adapter is attached to.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // リストビュー側の onItemClick を呼び出す
                        ((ListView) parent).performItemClick(v, position, 0L);
                    }
                });
                return convertView;
            }
        }
    }

    /**
     * Builds the chooser rows; their order fixes the positions WifiModeDialog switches on.
     */
    public static List<SettingModeItem> createSettingModeAdapter(Context context) {
        List<SettingModeItem> items = new ArrayList<SettingModeItem>();

        SettingModeItem item = null;
        item = new SettingModeItem();
        item.title = (String) context.getText(R.string.array_setting_wifi_ap_mode);
        item.description = (String) context.getText(R.string.lable_setting_wifi_mode_ap_description);
        items.add(item);
        item = new SettingModeItem();
        item.title = (String) context.getText(R.string.array_setting_wifi_sa_mode);
        item.description = (String) context.getText(R.string.lable_setting_wifi_mode_sa_description);
        items.add(item);
        item = new SettingModeItem();
        item.title = (String) context.getText(R.string.array_setting_wifi_st_mode);
        item.description = (String) context.getText(R.string.lable_setting_wifi_mode_st_description);
        items.add(item);

        return items;
    }

}
