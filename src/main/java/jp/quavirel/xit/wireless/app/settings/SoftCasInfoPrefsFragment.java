/*
 * Shows SoftCAS information on a preference screen by asking the tuner service for it each time
 * the fragment resumes. onResume attaches TunerServiceManager to the activity, binds with this
 * fragment as the message handler, and then sends requests 11007 and 3000. Replies arrive in
 * handleMessage. A 3000 reply with CAS type 1 and a SoftCasInfo parcel goes to updateSoftCasInfo,
 * which sets the original maker id and rebuilds the per-TS list. An 11007 reply with arg1 0 calls
 * onDisConnectAirTuner, and what 0 unbinds the last binding.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceCategory;

import java.util.List;

import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.SoftCasInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.log.AppLog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;

/**
 * 「CAS情報」
 */
public final class SoftCasInfoPrefsFragment
    extends ATPreferenceFragment
    implements MessageHandler
{
	@Override
	public final void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Settings fragments share this static flag and each sets it on creation;
		// StationNotificationBodyFragment sets it false, so this screen restores true.
		SettingsPreferences.sBackFinishEnabled = true;

		addPreferencesFromResource(R.xml.settings_preferences_softcasinfo);
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// サービスを登録する
		TunerServiceManager.getInstance().attach(getActivity());
		
		boolean bindResult = TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION);
		AppLog.verbose("bind = " + bindResult);
		
		// The requests are sent right after binding, 11007 before 3000; their replies come back
		// through handleMessage.
		TunerServiceManager.getInstance().sendMessageWithParcel(null, 11007, 0, 0, null, null, null);
		
		TunerServiceManager.getInstance().sendMessageWithParcel(null, 3000, 0, 0, null, null, null);	
	}
	
	@Override
	public final void handleMessage(final Message msg){
		
		// Replies can still arrive after the fragment is destroyed, so they are dropped here
		// rather than touching a dead activity.
		if( this.isDestroyed() ){
			return;
		}

		AppLog.verbose("Message Received." );

		switch(msg.what){
		case 3000:
		{
			AppLog.verbose("GET_CAS_INFO, cas type = " + msg.arg1);

			Bundle data = msg.getData();
			// Only CAS type 1 is handled; a reply with another type or with no Bundle changes
			// nothing on screen.
			if ((msg.arg1 ==  1) && (data != null)) { // SoftCAS
				// The Bundle needs the app's class loader to unmarshal the custom SoftCasInfo
				// Parcelable.
				data.setClassLoader(this.getActivity().getClassLoader());
				switch(AirTunerServiceMessageList.Tuner.CasType.fromValue(msg.arg1)){
				case SOFTCAS:
				{
					SoftCasInfo softCasInfo = data.getParcelable("SoftCasInfo");
					if(softCasInfo != null) {
						updateSoftCasInfo(softCasInfo);
					}
				}
					break;
				default:
				{
					 //TODO: ここどうする？
				}
					break;
				}
			}
		}
			break;
		case 11007:
			// Only arg1 0 triggers the disconnect handling; any other value is ignored.
			if(msg.arg1 == 0) {
				onDisConnectAirTuner();
			}
			break;
		case 0:
			TunerServiceManager.getInstance().unbindLast();
			break;
		default:
			break;
		}
	}

	private final void updateSoftCasInfo(final SoftCasInfo softCasInfo) {
		if( softCasInfo == null ) {
			return;
		}
		
		String key = null;
		UnClickablePreference pref = null;
		key = getString(R.string.preference_key_softcas_orignal_repmaker_id_ps);
		pref = (UnClickablePreference)findPreference(key);
		if( pref != null ) {
			String val = softCasInfo.GetOriginalRmpMakerId();
			if( val != null ) {
				pref.setTitle( val );						
			}
		}

		key = getString(R.string.preference_key_softcas_ts_repmaker_id_title);
		PreferenceCategory titlePref = (PreferenceCategory)findPreference(key);
		if( titlePref != null ) {
			// The category is emptied before it is refilled, so a second 3000 reply replaces the
			// rows instead of appending duplicates.
			titlePref.removeAll();
			
			List<SoftCasInfo.TsRmpMakerIdInfo> list = softCasInfo.GetTsRmpMakerIdInfo();
			if( list != null ) {
				for( int i = 0 ; i < list.size() ; i++ ) {
					String tsName = list.get(i).TsName;
					// Entries without a TS name are skipped. A missing maker id shows as a single
					// space summary, so the row keeps its two-line shape.
					if( tsName != null) {
						UnClickablePreference tmp = new UnClickablePreference(this.getActivity());
						tmp.setTitle( tsName );
						String makerId = list.get(i).MakerId;
						if( makerId != null) {
							tmp.setSummary( makerId );
						}else{
							tmp.setSummary(" ");
						}
						
						titlePref.addPreference(tmp);
					}
				}
			}
		}
	}
	
}
