/*
 * Lets the user set, change or clear the parental PIN, keeping it in step across shared
 * preferences, the two preference rows and the tuner service. onCreate loads the stored PIN and
 * age, fills the PIN row, and wires the clear row and the update listener, with both rows
 * disabled. onResume binds the service and asks for the PIN state with message 3008; the update
 * row is enabled only by a success reply to that. setPin and clearPin each update the field,
 * storage, rows and service together, and handleMessage logs the replies and confirms a successful
 * clear.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.settings.preferences.PinUpdatePreference;

/**
 * パスワード設定画面です。<br/>
 * {@link ATPreferenceFragment} を継承し、 Pin
 * コードによる保護を行ないます。
 *
 */
public final class PasswordPrefsFragment extends ATPreferenceFragment implements MessageHandler {

    /** Pin設定Prefs */
    private PinUpdatePreference mPinUpdatePreference = null;
    /** Pinクリア設定Prefs */
    private PreferenceScreen mPinClearPreference = null;
    /** PIN文字列 */
    private String mPin = null;
    /** ペアレンタルコントロールの値。年齢を表します。未設定時は-1です。 */
    private int mParentalAge = -1;
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsPreferences.sBackFinishEnabled = true;
        this.addPreferencesFromResource(R.xml.settings_preferences_password);
        // Must run before the rows are filled, since mPin decides the update row's text.
        this.laodSettings();

        // Pin設定Prefs
        String key = this.getString(R.string.preference_key_label_pin_update);
        PinUpdatePreference preference = (PinUpdatePreference) findPreference(key);
        if (preference != null) {
            mPinUpdatePreference = preference;
            if (this.mPin == null) {
                mPinUpdatePreference.setText(null);
            } else {
                mPinUpdatePreference.setText(String.valueOf(this.mPin));
            }
            mPinUpdatePreference.setPinLength(4);
            // Starts disabled; handleMessage enables it once the 3008 reply reports success.
            preference.setEnabled(false);
            preference.setActivity(this.getActivity());
        }

        // Pinクリア設定Prefs
        key = this.getString(R.string.preference_key_label_pin_clear);
        PreferenceScreen pinClrPreference = (PreferenceScreen) findPreference(key);
        if (pinClrPreference != null) {
            mPinClearPreference = pinClrPreference;
            // Also disabled until the 3008 reply, and then enabled only if a PIN is stored.
            mPinClearPreference.setEnabled(false);
            final PasswordPrefsFragment fragment = this;
            mPinClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference preference) {
                    final Activity activity = fragment.getActivity();
                    AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
                    builder.setMessage(R.string.label_pin_clear_confirm_msg);
                    builder.setPositiveButton(R.string.label_clear, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Confirming the clear first asks for the current PIN; with no stored
                            // PIN, nothing happens.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (mPin != null) {
                                    final PinDialogHelper pinconfm = new PinDialogHelper(4);
                                    pinconfm.setListener(new PinDialogHelper.PinResultListener() {
                                        @Override
                                        public void onPinResult(final String pin, final boolean ok) {
                                            if (ok) {
                                                // clearPin runs only when the helper reports ok.
                                                clearPin();
                                            }
                                        }
                                    });
                                    pinconfm.showPinConfirmDialog(activity, mPin, R.string.label_pin_confirm);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.label_general_cancel, null);
                    AlertDialogFragment.show(activity, builder);

                    // Returns false, so the click is reported as not consumed.
                    return false;
                }
            });

            // This sits inside the clear-row branch, so the update listener is set only if the
            // clear row exists.
            preference.setListener(new PinUpdatePreference.PinUpdateListener() {
                @Override
                public final void onPinUpdated(final String oldPin, final String newPin) {
                    // Only the new PIN is used; oldPin is not read here.
                    setPin(newPin);
                }
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        TunerServiceManager.getInstance().attach(this.getActivity());
        AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));
        // In the channel index 2 mode, 3008 is not sent, so both rows stay disabled.
        if (DeviceModeConfig.getChannelIndex() != 2) {
            TunerServiceManager.getInstance().sendMessageWithParcel(null, 3008, 0, 0, null, null, null);
        }
        // handleMessage checks the reply to this message for a disconnect.
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 11007, 0, 0, null, null, null);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * メッセージを受け取ります
     *
     * @param message Message
     */
    @Override
    public final void handleMessage(final Message message) {
        // Replies that arrive after the fragment is gone are dropped.
        if (isDestroyed()) {
            return;
        }

        AppLog.verbose("Message Received.");
        switch (message.what) {
            case 0: {
                TunerServiceManager.getInstance().unbindLast();
            }
            break;
            case 11007: {
                if (message.arg1 == 0) {
                    this.onDisConnectAirTuner();
                }
            }
            break;
            case 3008: {
                // The reply carries a result in arg1 and an age in arg2; the age is only logged.
                int age = message.arg2;
                AppLog.format("GET_PARENTAL_PIN. result = %1$d, age = %2$d", message.arg1, age);
                if (message.arg1 == 0) {
                    this.mPinUpdatePreference.setEnabled(true);
                    // Clear is enabled only when a PIN is stored locally.
                    this.mPinClearPreference.setEnabled((this.mPin != null));
                }
            }
            break;
            case 3007: {
                // This reply is only logged; setPin has already changed the local state.
                AppLog.format("SET_PARENTAL_PIN. result = %1$d", message.arg1);
            }
            break;
            case 3009: {
                AppLog.format("CLEAR_PARENTAL_PIN. result = %1$d", message.arg1);
                // A success dialog appears only for result 0; any other result is only logged.
                if (message.arg1 == 0) {
                    AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this.getActivity());
                    builder.setMessage(R.string.label_pin_clear_succeed_msg);
                    builder.setPositiveButton(R.string.label_general_ok, null);
                    AlertDialogFragment.show(this.getActivity(), builder);
                }
            }
            break;
        }
    }

    /**
     * Pinを削除します。同時に、認証されたペアレンタルコントロールの値もリセットされます。
     *
     */
    private void clearPin() {
        // Clearing resets the age as well as the PIN.
        mPin = null;
        mParentalAge = -1;
        SharedPreferences prefs = this.getActivity().getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // mPin is null here, so both keys are written as null; commit writes synchronously before
        // the service is told.
        editor.putString("preference_key_label_pin_update", mPin);
        editor.putString("preference_key_parental", null);
        editor.commit();
        mPinUpdatePreference.setText(null);
        mPinClearPreference.setEnabled(false);
        // Two messages follow: 3009, whose reply handleMessage logs as CLEAR_PARENTAL_PIN, and
        // then 3010 carrying the age -1.
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 3009, 0, 0, null, null, null);
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 3010, mParentalAge,
                0, null, null, null);
    }

    /**
     * ユーザーが入力したPINを保存します
     *
     * @param pin 入力されたPin
     */
    private void setPin(final String pin) {
        // A PIN that StringUtils.isEmpty accepts is ignored; otherwise the field, storage, row
        // text and clear row are updated before the service message is sent.
        if (!StringUtils.isEmpty(pin)) {
            mPin = pin;
            AppPreferences.putString(this.getActivity(), "preference_key_label_pin_update", mPin);
            mPinUpdatePreference.setText(pin);
            mPinClearPreference.setEnabled(true);
            // Parsed only for the message; for example, "0420" is sent as 420 while the stored
            // string keeps the leading zero.
            int pinInt = Integer.parseInt(pin);
            TunerServiceManager.getInstance().sendMessageWithParcel(null, 3007, pinInt, 0, null, null, null);
        }
    }

    /**
     * 保存しているsharedpreferencesからPINとペアレンタルコントロールの数値を取得します。
     *
     */
    private void laodSettings() {
        // Uses the same keys as ParentalPrefsFragment.laodSettings; mParentalAge is loaded here
        // and changed only by clearPin.
        SharedPreferences prefs = this.getActivity().getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
        mPin = prefs.getString("preference_key_label_pin_update", null);
        String parental = prefs.getString("preference_key_parental", null);
        if (parental != null) {
            mParentalAge = Integer.parseInt(parental);
        } else {
            mParentalAge = -1;
        }
    }

}
