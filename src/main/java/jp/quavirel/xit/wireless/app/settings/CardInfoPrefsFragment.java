/*
 * Shows the B-CAS card's version and card ID as two preference screens that start disabled and are
 * filled in from the tuner service. Each resume binds to the service with this fragment as handler
 * and sends requests 3000 and 11007. handleMessage fills in and enables both screens when the 3000
 * reply carries a BCasInfo parcel, and also handles the unbind and disconnect replies.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.preference.PreferenceScreen;

import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.BCasInfo;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;

/**
 * Preferenceウィンドウに表示される項目を決定するフラグメント
 * B-CASカード情報表示
 */
public final class CardInfoPrefsFragment extends ATPreferenceFragment implements
        MessageHandler {

	/**
	 * Both screens are disabled in onCreate and enabled only after the card info reply has set
	 * their summaries.
	 */
	private PreferenceScreen mCardInfoPreference = null;
	private PreferenceScreen mCardIdPreference = null;

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsPreferences.sBackFinishEnabled = true;
        addPreferencesFromResource(R.xml.settings_preferences_casinfo);

        // ver. maker guide
        mCardInfoPreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_casinfo_cardinfo_ps));

        if (mCardInfoPreference != null) {
            mCardInfoPreference.setEnabled(false);
        }

        // カードID
        mCardIdPreference = (PreferenceScreen) findPreference(getString(R.string.preference_key_casinfo_cardid_ps));

        if (mCardIdPreference != null) {
            mCardIdPreference.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding comes before the two sends so that the replies reach handleMessage; request 3000
        // is answered in its case below.
        TunerServiceManager.getInstance().attach(getActivity());
        AppLog.verbose("bind = " + TunerServiceManager.getInstance().bindService(this,
                SettingsPreferences.MESSENGER_ACTION));
        // BCAS情報取得要求
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null,
                3000, 0, 0, (Object) null, (String) null,
                (Parcelable) null);
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null,
                11007,
                0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Replies that arrive after the fragment is destroyed are dropped before getActivity is
        // used.
        if (isDestroyed())
            return;
        AppLog.verbose("Message Received.");
        switch (msg.what) {
        case 0:
            {
            TunerServiceManager.getInstance().unbindLast();
            }
            break;
        case 3000:
            {
            AppLog.verbose("GET_CAS_INFO, cas type = " + msg.arg1);
            Bundle bundle = msg.getData();
            // Only a reply with arg1 0 and a data bundle is read. The class loader is set so the
            // BCasInfo parcel can be unmarshalled from the bundle.
            if(msg.arg1 == 0 && bundle != null) {
                bundle.setClassLoader(getActivity().getClassLoader());
                // The CAS type is taken from the same arg1, and only the BCAS case fills in the
                // screens.
                switch(AirTunerServiceMessageList.Tuner.CasType.fromValue(msg.arg1)) {
                case BCAS:
                    {
                    // B-CASカード
                    BCasInfo info = (BCasInfo) bundle.getParcelable("BCasInfo");
                    if(info != null) {
                        // The version string is parsed to an int before formatting, so a version
                        // of "07" is passed as 7 alongside the maker ID.
                        String version = getString(
                                R.string.label_setting_cas_ver_maker_guide,
                                info.GetMakerId(), Integer
                                        .parseInt(info.GetVersion()));
                        mCardInfoPreference.setSummary(version);
                        mCardInfoPreference.setEnabled(true);
                        String number = info.GetNumber();
                        mCardIdPreference.setSummary(number);
                        mCardIdPreference.setEnabled(true);
                    }
                    break;
                    }
                default:
                    break;
                }
            }
            }
            break;
        case 11007:
            // An arg1 of 0 calls the inherited onDisConnectAirTuner.
            if (msg.arg1 == 0) {
                onDisConnectAirTuner();
            }
            break;
        default:
            break;
        }
    }
}
