/*
 * Displays a summary screen of settings and tuner status built from non-clickable preference rows.
 * When the screen is created, it fills row summaries from stored app preferences and from the
 * channel index in DeviceModeConfig. That same index also picks the layout and decides whether
 * onResume asks the tuner service for data. Except in mode 3, onResume binds the service and
 * requests device, HDD, remote-command and outside-use information. The replies arrive
 * asynchronously in handleMessage, which writes them into the matching rows. onPause unregisters
 * the notify receiver, so the same cycle repeats on every resume.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.RemoteSettings;
import jp.co.quavirel.AirTunerService.Message.iCommandSettings;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.ContentRepository;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 * Preference screen that receives tuner-service replies through MessageHandler. It keeps its state
 * only in the preference rows it fills; the channel index in DeviceModeConfig decides both the
 * layout and which requests are sent.
 */
public final class SettingsInfoPrefsFragment extends ATPreferenceFragment implements MessageHandler {

	ProgressDialog mProgressDialog;
	String user_name_ = null;

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        SettingsPreferences.sBackFinishEnabled = true;
        // mode 3: play copy content
        if ( DeviceModeConfig.getChannelIndex() == 3 ) {
            // Mode 3 loads a different layout, so some keys looked up below may not exist in it;
            // findPreference then returns null, which is why every row is null-checked before use.
            addPreferencesFromResource( R.xml.settings_preferences_settings_info_play_copy_mode );
        } else {
            addPreferencesFromResource( R.xml.settings_preferences_settings_info );
        }

        // TunerIPAddress
        UnClickablePreference unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_tuner_ipaddress_ps ) );
        if ( unClickablePreference != null ) {
            String subSummary = AppPreferences.getString( getActivity(), "DeviceUrlKey", null );
            if ( subSummary == null ) {
                subSummary = "";
            }
            // Scheme cut
            int start = subSummary.indexOf( "//" );
            if ( start >= 0 ) {
                subSummary = subSummary.substring( start + 2 );
            }
            // Port cut
            int end = subSummary.indexOf( ":" );
            if ( end >= 0 ) {
                subSummary = subSummary.substring( 0, end );
            }
            unClickablePreference.setSummary( subSummary );
        }
        // Caption
        unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_subtiley_ps ) );
        if ( unClickablePreference != null ) {
            // The stored value is a numeric string used directly as an index into the caption
            // array; a missing value selects the first entry. Integer.parseInt throws on
            // non-numeric text, and an index outside the array throws when read.
            String subSummary = AppPreferences.getString( getActivity(), "preference_key_subtiley", null );
            int index = 0;
            if ( subSummary != null ) {
                index = Integer.parseInt( subSummary );
            }
            String[] array = getActivity().getResources().getStringArray( R.array.array_select_caption );
            unClickablePreference.setSummary( array[index] );
        }

        // Super
        unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_textsuper_ps ) );
        if ( unClickablePreference != null ) {
            // Uses the same caption array as the caption row above, with the same
            // null-to-first-entry rule.
            String subSummary = AppPreferences.getString( getActivity(), "preference_key_textsuper", null );
            int index = 0;
            if ( subSummary != null ) {
                index = Integer.parseInt( subSummary );
            }
            String[] array = getActivity().getResources().getStringArray( R.array.array_select_caption );
            unClickablePreference.setSummary( array[index] );
        }
        // Multi audio
        unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_multi_audio_ps ) );
        if ( unClickablePreference != null ) {
            String subSummary = AppPreferences.getString( getActivity(), "preference_key_multi_audio", null );
            // A stored "2" reads array[1], and a missing value gives 1, which reads array[0]. A
            // stored "0" would index array[-1].
            int index = 1; // stored value is 1-based
            if ( subSummary != null ) {
                index = Integer.parseInt( subSummary );
            }
            String[] array = getActivity().getResources().getStringArray( R.array.array_select_audio );
            unClickablePreference.setSummary( array[index - 1] );
        }
        // Audio bilingual
        unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_audio_bilingual_ps ) );
        if ( unClickablePreference != null ) {
            // Zero-based like the caption rows: a missing value selects the first bilingual
            // option.
            String subSummary = AppPreferences.getString( getActivity(), "preference_key_audio_bilingual", null );
            int index = 0;
            if ( subSummary != null ) {
                index = Integer.parseInt( subSummary );
            }
            String[] array = getActivity().getResources().getStringArray( R.array.array_select_audio_bilingual );
            unClickablePreference.setSummary( array[index] );
        }
        // view quality
        unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_view_quality_ps ) );
        if ( unClickablePreference != null ) {
            String subSummary;

            // Mode 0 reads the local watch-quality key and array; every other mode reads the
            // remote-quality key and its own array.
            if ( DeviceModeConfig.getChannelIndex() == 0 ) {
                subSummary = AppPreferences.getString( getActivity(), "preference_key_watch_quality", null );
                int index = 0;
                if ( subSummary != null ) {
                    index = Integer.parseInt( subSummary );
                }
                String[] array = getActivity().getResources().getStringArray( R.array.arrray_view_quality );
                unClickablePreference.setSummary( array[index] );
            } else {
                subSummary = AppPreferences.getString( getActivity(), "preference_key_watch_remote_quality", null );
                int index = 0;
                if ( subSummary != null ) {
                    index = Integer.parseInt( subSummary );
                }
                String[] array = getActivity().getResources().getStringArray( R.array.arrray_view_remote_quality );
                unClickablePreference.setSummary( array[index] );

            }
        }
        // connection mode
        unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_connect_mode_ps ) );
        if ( unClickablePreference != null ) {
            // Only indexes 0 to 3 map to a label; any other index leaves the summary empty.
            String textConnectMode = "";
            if ( 0 == DeviceModeConfig.getChannelIndex() ) {
                // lan
                textConnectMode = getString( R.string.label_connect_mode_button_inside );
            }
            if ( 1 == DeviceModeConfig.getChannelIndex() ) {
                // wan
                textConnectMode = getString( R.string.label_connect_mode_button_outside );
            }
            if ( 2 == DeviceModeConfig.getChannelIndex() ) {
                // wan(reservation only)
                textConnectMode = getString( R.string.label_connect_mode_button_outside_only_reservation );
            }
            if ( 3 == DeviceModeConfig.getChannelIndex() ) {
                // play copy content
                textConnectMode = getString( R.string.label_connect_mode_button_play_copy_content );
            }
            unClickablePreference.setSummary( textConnectMode );
        }
    }

    @Override
    public final void handleMessage( Message msg ) {

        // Replies can arrive after the fragment is gone. The cases below call getActivity and
        // findPreference, so messages are dropped once isDestroyed reports true.
        if ( isDestroyed() ) {
            return;
        }
        AppLog.verbose( "Message Received." );
        switch (msg.what) {
        case 0:
            // What 0 triggers is a teardown: it releases the most recent service binding and
            // unregisters the notify receiver, the same unregistration onPause performs.
            TunerServiceManager.getInstance().unbindLast();
            DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver( null );
            break;
        // Only a successful reply (arg1 0) touches the HDD rows, so a failed reply leaves them
        // unchanged. A reply with no bundle calls updateHddInfo(null), which switches both rows to
        // the unconnected state.
        case 1006:
            // HDD Infomation
            if ( msg.arg1 == 0 ) {
                Bundle data = msg.getData();
                if ( msg.arg1 == 0 && data != null ) {
                    // The bundle must get the app class loader before getParcelable, or the custom
                    // DeviceInfo parcelable cannot be rebuilt from the parcel.
                    data.setClassLoader( getActivity().getClassLoader() );
                    DeviceInfo deviceInfo = data.getParcelable( "DeviceInfo" );
                    updateHddInfo( deviceInfo );
                } else {
                    updateHddInfo( null );
                }
            }
            break;
        case 1018:
            // Message 1018 re-requests HDD information (1006), so the storage rows refresh when
            // the service reports this event.
            TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger) null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null );
            break;
        case 4007:
            // Mirrors onResume: mode 3 never asks for the 8006 command settings.
            if ( DeviceModeConfig.getChannelIndex() != 3 ) {
                TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger) null, 8006, 0, 0, (Object) null, (String) null, (Parcelable) null );
            }
            break;
        case 11007:
            if ( msg.arg1 == 0 ) {
                // Only a successful 11007 reply (arg1 0) leads to onDisConnectAirTuner.
                onDisConnectAirTuner();
            }
            break;
        case 11011:
            if ( msg.arg1 == 0 ) {
                Bundle data = msg.getData();
                // The data bundle is used without a null check here, unlike the 1006 and 8006
                // cases.
                data.setClassLoader( getActivity().getClassLoader() );
                RemoteSettings remoteSettings = data.getParcelable( "RemoteSettings" );
                if ( remoteSettings != null ) {
                    // use outside : ON when any type bit is set
                    UnClickablePreference useOutSide = (UnClickablePreference) findPreference( getString( R.string.preference_key_use_outside_sp ) );
                    if ( useOutSide != null ) {
                        // Any nonzero type mask shows ON. For example, a mask of 0x2 shows ON and
                        // a mask of 0 shows OFF.
                        if ( remoteSettings.getTypeMask() != 0 ) {
                            useOutSide.setSummary( getString( R.string.label_setting_use_outside_on ) );
                        } else {
                            useOutSide.setSummary( getString( R.string.label_setting_use_outside_off ) );
                        }
                    }
                }
            }
            break;
        case 8006:
            Bundle data = msg.getData();
            // A reply without a bundle is ignored, so the command rows keep their previous
            // summaries.
            if ( data != null ) {
                data.setClassLoader( getActivity().getClassLoader() );
                iCommandSettings icommandsettings = data.getParcelable( "iCommandSettings" );
                setICommandInfo( icommandsettings );
            }
            break;
        default:

            break;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The manager is attached to the current activity before binding; this fragment is passed
        // as the handler that receives the replies.
        TunerServiceManager.getInstance().attach( getActivity() );
        boolean result = TunerServiceManager.getInstance().bindService( this, SettingsPreferences.MESSENGER_ACTION );
        AppLog.verbose( "bind = " + result );
        // In mode 3 no requests are sent, so none of the reply-driven rows are refreshed from the
        // service. The four requests correspond to the 11007, 1006, 8006 and 11011 cases in
        // handleMessage.
        if ( DeviceModeConfig.getChannelIndex() != 3 ) {
            TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger) null, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null );
            TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger) null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null );
            TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger) null, 8006, 0, 0, (Object) null, (String) null, (Parcelable) null );
            // setting use outside
            TunerServiceManager.getInstance().sendMessageWithParcel( (Messenger) null, 11011, 0, 0, (Object) null, (String) null, (Parcelable) null );
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Undoes the notify registration when the screen leaves the foreground; onResume sets up
        // the binding again on return.
        DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver( null );
    }

    private void setICommandInfo( iCommandSettings icommandSettings ) {
        // When remote control is not in use, only the user-name row changes, to the no-setting
        // text; the date and result rows keep whatever they showed before.
        if ( icommandSettings.getRemoteControlUsing() ) {
            // user name
            UnClickablePreference unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_icommandsetting ) );
            if ( unClickablePreference != null ) {
                String userName = icommandSettings.getiCommandUserName();
                if ( userName == null ) {
                    userName = "";
                }
                unClickablePreference.setSummary( userName );
            }
            // icommand lastest date
            unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_icommandlastestdate ) );
            if ( unClickablePreference != null ) {
                long time = icommandSettings.getLastSyncTime();
                // The sync time is treated as seconds and multiplied by 1000 for Date's
                // milliseconds; for example, 1700000000 becomes 1700000000000 ms.
                Date date = new Date( time * 1000 );
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat( getActivity().getApplicationContext() );
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat( getActivity().getApplicationContext() );
                // The text joins the device's locale date format and time format with a single
                // space.
                String dateString = dateFormat.format( date ) + " " + timeFormat.format( date );
                unClickablePreference.setSummary( dateString );
            }
            // icommand lastest result
            unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_icommandlastestresult ) );
            if ( unClickablePreference != null ) {
                int icommandError = icommandSettings.getICommandError();
                int networkError = icommandSettings.getNetworkError();
                int airTunerError = icommandSettings.getAirTunerError();
                String resultMessage = "";
                // A server status of 200 or 304 counts as success. Sync is then reported as
                // succeeded only if the network status is also 200 and bit 0x800 of the tuner
                // error is clear. An airTunerError of 0x801 therefore reports a sync error, and
                // any other server status, such as 500, is inserted into the server-error text.
                if ( icommandError == 200 || icommandError == 304 ) {
                    // success
                    if ( networkError == 200 && (airTunerError & 0x800) == 0 ) {
                        resultMessage += getString( R.string.label_setting_icommand_res_sync_succeed );
                    } else {
                        resultMessage += getString( R.string.label_setting_icommand_res_sync_err );
                    }
                } else {
                    // failed
                    resultMessage += String.format( getString( R.string.label_setting_icommand_res_sync_svr_err ), icommandError );
                }
                unClickablePreference.setSummary( resultMessage );
            }
        } else {
            // remote control not in use
            UnClickablePreference unClickablePreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_icommandsetting ) );
            if ( unClickablePreference != null ) {
                // This overload takes a string resource id rather than text.
                unClickablePreference.setSummary( R.string.label_setting_icommand_no_setting );
            }
        }
    }

    private final void updateHddInfo( DeviceInfo deviceInfo ) {
        // The rows count as connected only when info is present and its storage state is USEABLE.
        // In every other case, including a null DeviceInfo, the unconnected titles are shown.
        boolean connection = deviceInfo != null && deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE;
        String summaryFormat = getString( R.string.label_setting_tuner_hdd_info_summry_format );
        float totalSize = 0;

        // HDD Total
        UnClickablePreference unPreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_tunerinitialize_hdd_info_total_ps ) );
        if ( unPreference != null ) {
            if ( connection ) {
                unPreference.setTitle( R.string.label_setting_tuner_hdd_info_total );
                double totalSizeByte = deviceInfo.GetStorageTotalByte(); // Total (bytes)
                // Total bytes are divided by the stream rate for the assumed bitrate times 1024³.
                // The result is then rounded half-up to one decimal, so 12.34 shows as 12.3 and
                // 12.36 as 12.4.
                BigDecimal totalSizeDecimal = new BigDecimal(
                        totalSizeByte /
                        ( DeviceModeConfig.getStreamBitRate( deviceInfo.GetStorageAssumedBitrate() ) * 1024 * 1024 * 1024 ) );
                // totalSize is kept in a local because the free-space row below subtracts from it.
                // If the total row is missing from the layout, totalSize stays 0 for that
                // subtraction.
                totalSize = totalSizeDecimal.setScale( 1, BigDecimal.ROUND_HALF_UP ).floatValue();

                unPreference.setSummary( String.format( summaryFormat, totalSize ) );
            } else {
                unPreference.setTitle( R.string.label_setting_tuner_hdd_info_total_unconnect );
                unPreference.setSummary( "" );
            }
        }

        // HDD Free
        unPreference = (UnClickablePreference) findPreference( getString( R.string.preference_key_tunerinitialize_hdd_info_free_ps ) );
        if ( unPreference != null ) {
            if ( connection ) {
                unPreference.setTitle( R.string.label_setting_tuner_hdd_info_free );
                long usedSizeByte = deviceInfo.GetStorageUsedByte(); // Used (bytes)
                // Used bytes are converted by ContentRepository with the same assumed bitrate that
                // the total uses.
                float usedSize = ContentRepository.bytesToUnit( getActivity(), usedSizeByte, deviceInfo.GetStorageAssumedBitrate() );
                // Free space is derived rather than read from the device: total minus used, both
                // after unit conversion.
                float freeSize = totalSize - usedSize;

                unPreference.setSummary( String.format( summaryFormat, freeSize ) );
            } else {
                // When unconnected, the free row is blanked entirely, while the total row carries
                // the unconnected title.
                unPreference.setTitle( "" );
                unPreference.setSummary( "" );
            }
        }
    }
}
