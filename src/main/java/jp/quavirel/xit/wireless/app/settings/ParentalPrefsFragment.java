/*
 * Shows the parental age setting behind a PIN. Tapping the row asks for a new PIN when none is
 * stored, or confirms the stored one, and on success offers a single-choice list of ages. The PIN
 * and age are read from shared preferences in onCreate by laodSettings and written back through
 * AppPreferences when changed. Each change is also sent to the tuner service as a message. The age
 * list pairs a label array with a value array by index, and a static flag records that an age was
 * chosen until ClearChangedFlag resets it.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 * ペアレンタル設定画面です。<br/>
 * {@link ATPreferenceFragment} を継承し、 Pin
 * コードによる保護を行ないます。
 *
 */
public final class ParentalPrefsFragment extends ATPreferenceFragment implements MessageHandler {

    /** トランスコード設定のバンドルキー */
    public static final String BUNDLE_KEY_TRANSCODE_SETTINGS = "TranscodeSettings";

    /**
     * Static, so it is shared across fragment instances and outlives this one; it is set when an
     * age is picked and read through isChangedFlag.
     */
    static boolean changed_flag_;

    /** ペアレンタルPrefs */
    private PreferenceScreen mParentalPreference = null;
    /** PIN文字列 */
    private String mPin = null;
    /** ペアレンタルコントロールの値。年齢を表します。未設定時は-1です。 */
    private int mParentalAge = -1;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsPreferences.sBackFinishEnabled = true;
        this.addPreferencesFromResource(R.xml.settings_preferences_parental);
        // Loads mPin and mParentalAge before the summary below looks up the label for the stored
        // age.
        this.laodSettings();

        // ペアレンタルPrefs
        String parentalKey = this.getString(R.string.preference_key_parental);
        mParentalPreference = (PreferenceScreen) this.findPreference(parentalKey);
        if (mParentalPreference != null) {
            // When DeviceModeConfig reports channel index 2, the row is shown but disabled.
            if (DeviceModeConfig.getChannelIndex() == 2) {
                mParentalPreference.setEnabled(false);
            }
            String[] values = this.getResources().getStringArray(R.array.arrray_parental_age_values);
            List<String> valuesList = new ArrayList<String>();
            for (String value : values) {
                valuesList.add(value);
            }
            // The age is matched as its decimal string; for example, a stored 12 looks for "12" in
            // the value array, and that index picks the label at the same position.
            int index = valuesList.indexOf(Integer.toString(mParentalAge));
            String labels[] = this.getResources().getStringArray(R.array.arrray_parental_age);
            String label = labels[index];
            mParentalPreference.setSummary(label);

            final ParentalPrefsFragment fragment = this;
            mParentalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Fetched at click time so the dialogs attach to the current activity.
                    final Activity activity = fragment.getActivity();
                    PinDialogHelper helper = new PinDialogHelper(4);
                    helper.setListener(new PinDialogHelper.PinResultListener() {
                        @Override
                        public void onPinResult(final String pin, final boolean ok) {
                            if (ok) {
                                // With no stored PIN, the first successful entry becomes the PIN,
                                // so the age list is reachable only after a PIN exists.
                                if (mPin == null) {
                                    setPin(pin);
                                }
                                // Reached only when ok is true; a result with ok false changes
                                // nothing.
                                showParentalAgeList();
                            }
                        }
                    });

                    // The stored PIN decides the dialog: without one a new PIN is entered,
                    // otherwise the stored one must be confirmed.
                    if (mPin == null) {
                        helper.showPinInputDialog(activity, R.string.label_pin_entry_confirm_msg);
                    } else {
                        helper.showPinConfirmDialog(activity, mPin, R.string.label_pin_confirm);
                    }

                    // Returns false, so the click is reported as not consumed.
                    return false;
                }
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Attaches and binds to the tuner service on every resume, then sends message 11007, whose
        // reply comes back through handleMessage.
        TunerServiceManager.getInstance().attach(this.getActivity());
        AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION));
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
        // Replies can arrive after the fragment is gone, and they are dropped then.
        if (this.isDestroyed()) {
            return;
        }
        AppLog.verbose("Message Received.");
        switch (message.what) {
            case 0: {
                TunerServiceManager.getInstance().unbindLast();
            }
            break;
            case 11007: {
                // For the 11007 reply, an arg1 of 0 calls onDisConnectAirTuner from the base
                // fragment.
                if (message.arg1 == 0) {
                    this.onDisConnectAirTuner();
                }
            }
            break;
        }
    }

    /**
     * 子供向けコントロールの値をセットします
     *
     */
    private void setWatchParentalAge(String age) {

        // A null age resets to -1, the unset value; otherwise age must be a decimal integer
        // string, or parseInt throws NumberFormatException.
        if (age != null) {
            mParentalAge = Integer.parseInt(age);
        } else {
            mParentalAge = -1;
        }
        // The string, or null, is stored under the key laodSettings reads, and then the numeric
        // age is sent to the tuner service as message 3010.
        AppPreferences.putString(this.getActivity(), "preference_key_parental", age);
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 3010,
                mParentalAge, 0, null, null, null);
    }

    /**
     * 保存しているsharedpreferencesからPINとペアレンタルコントロールの数値を取得します。
     *
     */
    private void laodSettings() {
        // Both values default to null when missing; the age string is parsed, so a stored
        // non-number would throw here.
        SharedPreferences prefs = this.getActivity().getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
        mPin = prefs.getString("preference_key_label_pin_update", null);
        String parental = prefs.getString("preference_key_parental", null);
        if (parental != null) {
            mParentalAge = Integer.parseInt(parental);
        } else {
            mParentalAge = -1;
        }
    }

    /**
     * ユーザーが入力したPINを保存します
     */
    private void setPin(final String pin) {
        mPin = pin;
        // mPin is already set in memory, but the parse comes before saving; for example, "0123" is
        // stored as "0123" but sent as 123.
        int pinInt = Integer.parseInt(pin);
        AppPreferences.putString(this.getActivity(), "preference_key_label_pin_update", mPin);
        TunerServiceManager.getInstance().sendMessageWithParcel(null, 3007, pinInt, 0, null, null, null);
    }

    protected void showParentalAgeList() {
        // Labels and values are read as parallel arrays, the same pairing onCreate uses for the
        // summary.
        String ageArray[] = this.getResources().getStringArray(R.array.arrray_parental_age);
        String values[] = this.getResources().getStringArray(R.array.arrray_parental_age_values);
        final Activity activity = this.getActivity();
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
        List<String> valuesList = new ArrayList<String>();
        for (String value : values) {
            valuesList.add(value);
        }
        // The current age's position in the values becomes the preselected row.
        int index = valuesList.indexOf(Integer.toString(mParentalAge));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.list_item_single_choice_text, Arrays.asList(ageArray));
        builder.setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
        			
    		/**
    		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
    		 */
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
                // whichButton is the tapped row, so row 2, for example, takes values[2] as the age
                // and ageArray[2] as the summary.
                String values[] = getResources().getStringArray(R.array.arrray_parental_age_values);
                String ageArray[] = getResources().getStringArray(R.array.arrray_parental_age);
        	    String value = values[whichButton];
        	    String age = ageArray[whichButton];
        	    // The summary updates before the value is saved and sent, and the flag is set
        	    // after the dialog closes.
        	    mParentalPreference.setSummary(age);
        	    setWatchParentalAge(value);
       			dialog.dismiss();
       			changed_flag_ = true;
    	    }
        });
        // Cancel closes the list without a change, and touches outside it do not dismiss it.
        builder.setTitle(R.string.label_parental_age);
        builder.setNegativeButton(R.string.label_general_cancel, null);
        builder.setCanceledOnTouchOutside(false);
        AlertDialogFragment.show(activity, builder);
    }

    /**
     * Resets the static flag that an age pick sets.
     */
    public static void ClearChangedFlag() {
        changed_flag_ = false;
    }

    static public boolean isChangedFlag() {
        return changed_flag_;
    }

}
