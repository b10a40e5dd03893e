/*
 * Builds firmware-update descriptors and provides the dialogs used around a firmware download.
 * getFirmwareInfo chooses asset, base-address and save-directory resources by device mode, reads a
 * required version from three bytes of the bundled asset, and packs these into a FirmwareInfo.
 * getDirectTunerFirmwareInfo builds a network-tuner variant from an address derived from an IP. A
 * boolean kept in a preferences file marks downloaded firmware, and the notice activity resets it
 * on creation. Each nested dialog fragment shows itself in newInstance and blocks keys and outside
 * touches; most forward button presses to a caller-set listener, while the result dialog notifies
 * a static listener when destroyed.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;

/**
 * Holds only static helpers and nested dialog fragments, and keeps no instance state of its own.
 */
public class ATDownloadFirmwareUtility {

	/*
	 * FirmwareInfoを返却する
	 */
	public static FirmwareInfo getFirmwareInfo(Context context) {
		// All three start null, and exactly one branch below fills them.
		String assets = null;
		String url = null;
		String local_directory = null;
		// MODELに従ってファームウェア情報を取得
		if( DeviceModeConfig.getMode() == 5 ) {
			// A mode value of 5 selects the first resource set; every other mode value selects the
			// second. The save directory is the app's private files directory joined with a
			// subdirectory name taken from resources.
			assets = (String) context.getText(R.string.fw_assets_and_310w);
			url = (String) context.getText(R.string.fw_url_310w);
			local_directory = context.getFilesDir() + File.separator + context.getText(R.string.local_directory_310w);
		} else {
			assets = (String) context.getText(R.string.fw_assets_and_310l);
			url = (String) context.getText(R.string.fw_url_310l);
			local_directory = context.getFilesDir() + File.separator + context.getText(R.string.local_directory_310l);
		}

		//assetsのファームウェアバージョンを調べる
		byte[] and_firmware_info = new byte[255];
		// The version parts start at 0 and stay 0 if opening or reading the asset throws, because
		// the catch below ignores the error. The required version then becomes 0.0.0.
		int and_marjor_version = 0;
		int and_minor_version = 0;
		int and_revision_version = 0;
		InputStream istr = null;
		try {
			// One read call fills at most the 255-byte buffer, and the version is then taken from
			// offsets 68, 69 and 70.
			istr = context.getAssets().open(assets);
			istr.read(and_firmware_info);
			// Masking with 0xff maps each signed byte into 0 to 255. For example, bytes 0x01, 0x02
			// and (byte)0xFE give 1.2.254 instead of a negative revision.
			and_marjor_version 		= and_firmware_info[68] & 0xff;
			and_minor_version 		= and_firmware_info[69] & 0xff;
			and_revision_version 	= and_firmware_info[70] & 0xff;
		}
		catch( Exception e ) {
		}
		finally {
			// The stream is closed in finally whether or not reading failed, and close errors are
			// ignored. It is still null here if open itself threw.
			if( istr != null ) {
				try { istr.close(); } catch( Exception e ) { }
			}
		}
		LogHelper.logWarn( "ATDownloadFirmwareUtility", "and_ = " + and_marjor_version + "." + and_minor_version + "." + and_revision_version);

		FirmwareInfo firmware_info = new FirmwareInfo();
		// The download address comes from DeviceModeConfig, while the base address and save
		// directory come from the resources chosen above. The network-tuner flag is false here,
		// unlike in getDirectTunerFirmwareInfo.
		firmware_info.setAndUrl( DeviceModeConfig.getFwUrl(context) );
		firmware_info.setAppRequireVersion( and_marjor_version, and_minor_version, and_revision_version );
		firmware_info.setRootUrl(url);
		firmware_info.SetSaveDirectory( local_directory );
		firmware_info.setNetworkDirectTunerFirmware( false );

		return firmware_info;
	}


	/*
	 * FirmwareInfoを返却する
	 * ダイレクトチューナ機器用のFW更新処理
	 */
	public static FirmwareInfo getDirectTunerFirmwareInfo(Context context, String strIpAddress) {
		LogHelper.logWarn("ATDownloadFirmwareUtility", "getFirmwareInfoDirectAirtuner in");

		String firmwarInfoUrl = DeviceModeConfig.getFirmwareInfoUrl(context, strIpAddress);
		// When DeviceModeConfig yields no address for this IP, the method returns null, and
		// callers must check for it.
		if ( firmwarInfoUrl == null) return null;
		LogHelper.logWarn("ATDownloadFirmwareUtility", "getFirmwareInfoDirectAirtuner fwInfoUrl = " + firmwarInfoUrl);

		FirmwareInfo firmware_info = new FirmwareInfo();
		// Only the network flag and the address are set. The required version, base address and
		// save directory are left unset.
		firmware_info.setNetworkDirectTunerFirmware( true );
		firmware_info.setAndUrl( firmwarInfoUrl );

		return firmware_info;
	}

	/*
	 * ファームウェアがダウンロード済みかチェック
	 */
	public static boolean isDownloadFirmwareExist(Context context) {
		// ファームウェアダウンロード済みのフラグをチェック
        SharedPreferences pref = context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        // Returns false when the key was never written.
        return pref.getBoolean("DownloadFirmwareExist", false);
	}

	/*
	 * ファームウェアダウンロード済みフラグをセット
	 */
	public static void setDownloadFirmwareExist(Context context, boolean flag) {
		// Uses commit, which writes synchronously, so a read right after this call sees the new
		// value.
		SharedPreferences preferences = context.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("DownloadFirmwareExist", flag);
        editor.commit();
	}

    /**************************************************************************
     * ATDownloadProgressDialog
     **************************************************************************/
    public static final class ATDownloadProgressDialog extends DialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

        /**************************************************************************
         * fields
         **************************************************************************/
        DialogInterface.OnClickListener click_listener_ = null;

        /**************************************************************************
         * public methods
         **************************************************************************/
         public static ATDownloadProgressDialog newInstance(Activity parent) {
             // The dialog is shown straight away. Because the fragment transaction runs later,
             // getDialog can still be null when setProgress is first called.
             ATDownloadProgressDialog instance = new ATDownloadProgressDialog();
             instance.show(parent.getFragmentManager(), "StationTV");

             return instance;
         }

         /****************************************************************************
          * set method
          ****************************************************************************/
         public void setDialogOnKeyListener(DialogInterface.OnClickListener listner) {
             // Stores the listener that onClick forwards the cancel press to. It can be set after
             // newInstance because it is read only when a button is pressed.
             click_listener_ = listner;
         }

         /**************************************************************************
          * implements DialogFragment
          **************************************************************************/
         @Override
         public Dialog onCreateDialog(Bundle b) {
             LayoutInflater inflater = LayoutInflater.from( getActivity() );
             // Inflated with a null parent, since the AlertDialog hosts the view through setView.
             View child = inflater.inflate( R.layout.dialog_downloadfirmware_progress, null );

             TextView text = (TextView)child.findViewById( R.id.channel_scanning_progress_text );
             // The label starts formatted with a progress of 0 until setProgress updates it.
             text.setText( getString( R.string.label_channel_scanning_progress, 0 ) );

             Dialog dlg = new AlertDialog.Builder(getActivity()).
                 setView( child ).
                 setNegativeButton( R.string.label_general_cancel, this ).
                 setOnKeyListener( this ).
                 create();

             // Outside touches do not close this dialog, and onKey consumes every key, so only the
             // cancel button ends it.
             dlg.setCanceledOnTouchOutside(false);
             return dlg;
         }

         /**************************************************************************
          * implements DialogInterface.OnClickListener
          **************************************************************************/
         @Override
         public void onClick(DialogInterface dlg, int whichButton) {
             // With no listener set, the cancel press does nothing beyond the AlertDialog closing
             // itself after a button press.
             if ( null != click_listener_ ) {
                 click_listener_.onClick( dlg, whichButton );
             }
         }

        /**
         * @user
         * @par     Purpose
         *          プログレスをセットする
         */
        public void setProgress( int progress ) {
            Dialog dialog = this.getDialog();
            // Returns early when the dialog is not yet created or already gone, so any progress
            // sent then is dropped.
            if ( dialog == null ) return;

            // テキストをセットする
            TextView text_view = (TextView)dialog.findViewById( R.id.channel_scanning_progress_text );
            // One value drives both widgets: 40 formats the label with 40 and sets the bar to 40
            // on its scale.
            String work = getString( R.string.label_channel_scanning_progress, progress );
            // Each view is checked for null before use, since the lookup runs on the dialog's
            // current content.
            if( text_view != null ) text_view.setText( work );

            // プログレスバーをセットする
            ProgressBar progress_view = (ProgressBar)dialog.findViewById( R.id.channel_scanning_progress_progress );
            if( progress_view != null ) progress_view.setProgress( progress );
        }

        /**************************************************************************
         * implements DialogInterface.OnKeyListener
         **************************************************************************/
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes every key, back included, so the keyboard cannot cancel the
            // dialog.
            return true;
        }
    }

    /**************************************************************************
     * DownloadFirmwareConfirmDialog
     **************************************************************************/
    public static final class DownloadFirmwareConfirmDialog extends DialogFragment implements
    	DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    	/**************************************************************************
    	 * fields
    	 **************************************************************************/
        DialogInterface.OnClickListener click_listener_ = null;
        /**
         * Filled from the fragment arguments in onCreateDialog, so it stays null until the dialog
         * has been created.
         */
        private FirmwareInfo firmware_info_ = null;

        /**************************************************************************
         * public methods
         **************************************************************************/
         public static DownloadFirmwareConfirmDialog newInstance( Activity parent, FirmwareInfo firmware_info ) {
        	 DownloadFirmwareConfirmDialog instance = new DownloadFirmwareConfirmDialog();
        	 Bundle args = new Bundle();
        	 // The FirmwareInfo is stored as a Parcelable argument, so a recreated fragment reads
        	 // it back in onCreateDialog.
        	 args.putParcelable( "FirmwareInfo", firmware_info );
        	 instance.setArguments(args);

        	 // Shows at once, under the same tag used by every dialog in this file and by the exit
        	 // dialog in the notice activity.
        	 instance.show( parent.getFragmentManager(), "StationTV" );
        	 return instance;
         }

         /****************************************************************************
          * set method
          ****************************************************************************/
         public void setDialogOnKeyListener( DialogInterface.OnClickListener listener ) {
        	 // Both OK and cancel are forwarded to this listener, which tells them apart by
        	 // whichButton.
        	 click_listener_ = listener;
         }

         /****************************************************************************
          * get method
          ****************************************************************************/
         public FirmwareInfo GetFirmwareInfo() {
        	 // Returns null before onCreateDialog has run.
        	 return firmware_info_;
         }

		/**************************************************************************
		 * implements DialogFragment
		 **************************************************************************/
     	@Override
     	public Dialog onCreateDialog(Bundle b) {
     		firmware_info_ = (FirmwareInfo) getArguments().getParcelable( "FirmwareInfo");

     		Dialog dlg = new AlertDialog.Builder(getActivity()).
     				setMessage(R.string.label_confirm_download_firmware).
    				setPositiveButton(R.string.label_general_ok, this).
    				setNegativeButton(R.string.label_general_cancel, this).
    				setOnKeyListener(this).
    				create();

     		// As with the other dialogs here, outside touches and every key are blocked, so only
     		// the two buttons end it.
     		dlg.setCanceledOnTouchOutside(false);
     		return dlg;
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnClickListener
     	 **************************************************************************/
     	@Override
     	public void onClick(DialogInterface dlg, int whichButton) {
    		// Without a listener, either button only closes the dialog.
    		if( click_listener_ != null ) click_listener_.onClick(dlg, whichButton);
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnKeyListener
     	 **************************************************************************/
     	@Override
     	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
     		return true;
     	}
    }

    /**************************************************************************
     * DownloadFirmwareLowBatteryConfirmDialog
     **************************************************************************/
    public static final class DownloadFirmwareLowBatteryConfirmDialog extends DialogFragment implements
    	DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    	/**************************************************************************
    	 * fields
    	 **************************************************************************/
        DialogInterface.OnClickListener click_listener_ = null;
        /**
         * Follows the same rule as the plain confirm dialog: it is filled from the arguments in
         * onCreateDialog and is null before that.
         */
        private FirmwareInfo firmware_info_ = null;

        /**************************************************************************
         * public methods
         **************************************************************************/
         public static DownloadFirmwareLowBatteryConfirmDialog newInstance( Activity parent, FirmwareInfo firmware_info ) {
        	 DownloadFirmwareLowBatteryConfirmDialog instance = new DownloadFirmwareLowBatteryConfirmDialog();
        	 Bundle args = new Bundle();
        	 args.putParcelable( "FirmwareInfo", firmware_info );
        	 // The FirmwareInfo goes in as a Parcelable argument, so GetFirmwareInfo can return it
        	 // after recreation.
        	 instance.setArguments(args);

        	 instance.show( parent.getFragmentManager(), "StationTV" );
        	 return instance;
         }

         /****************************************************************************
          * set method
          ****************************************************************************/
         public void setDialogOnKeyListener( DialogInterface.OnClickListener listener ) {
        	 click_listener_ = listener;
         }

         /****************************************************************************
          * get method
          ****************************************************************************/
         public FirmwareInfo GetFirmwareInfo() {
        	 return firmware_info_;
         }

		/**************************************************************************
		 * implements DialogFragment
		 **************************************************************************/
     	@Override
     	public Dialog onCreateDialog(Bundle b) {
     		firmware_info_ = (FirmwareInfo) getArguments().getParcelable( "FirmwareInfo");

     		// Differs from DownloadFirmwareConfirmDialog only in its title and message resources;
     		// the buttons and blocking are the same.
     		Dialog dlg = new AlertDialog.Builder(getActivity()).
     				setTitle(R.string.label_searching_update_low_battery).
     				setMessage(R.string.label_confirm_download_firmware_battery).
    				setPositiveButton(R.string.label_general_ok, this).
    				setNegativeButton(R.string.label_general_cancel, this).
    				setOnKeyListener(this).
    				create();

     		dlg.setCanceledOnTouchOutside(false);
     		return dlg;
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnClickListener
     	 **************************************************************************/
     	@Override
     	public void onClick(DialogInterface dlg, int whichButton) {
    		// Both buttons go to the one listener, which checks whichButton; with none set, the
    		// dialog just closes.
    		if( click_listener_ != null ) click_listener_.onClick(dlg, whichButton);
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnKeyListener
     	 **************************************************************************/
     	@Override
     	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
     		return true;
     	}
    }

    /**************************************************************************
     * DownloadFirmwareResultDialog
     **************************************************************************/
    public static final class DownloadFirmwareResultDialog extends DialogFragment implements
    	DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    	/**************************************************************************
    	 * fields
    	 **************************************************************************/
        private static transient DialogInterface.OnDismissListener dismiss_listener_ = null;
        /**
         * Holds the result code: 0 means success, and any other value, such as -1 or 3, selects
         * the failure message.
         */
        private int downlaod_error_ = 0;

        /**************************************************************************
         * public methods
         **************************************************************************/
         public static DownloadFirmwareResultDialog newInstance( Activity parent, int download_error ) {
        	 DownloadFirmwareResultDialog instance = new DownloadFirmwareResultDialog();
        	 Bundle args = new Bundle();
        	 // The code is stored as an argument and read back in onCreateDialog, so
        	 // getDownloadError returns 0 until the dialog is created.
        	 args.putInt( "error", download_error );
        	 instance.setArguments(args);

        	 instance.show( parent.getFragmentManager(), "StationTV" );
        	 return instance;
        }

         /****************************************************************************
          * set method
          ****************************************************************************/
         public void setDialogOnDismissListener( DialogInterface.OnDismissListener listener ) {
        	 // The listener is static, so setting it on any instance replaces it for all
        	 // instances. It is cleared once the fragment has been destroyed.
        	 dismiss_listener_ = listener;
         }

         /****************************************************************************
          * implements DialogFragment
          ****************************************************************************/
         @Override
         public void onDestroy() {
        	 super.onDestroy();

        	 // The listener receives null instead of a DialogInterface. It is cleared after the
        	 // call, so a given assignment fires at most once, whichever instance is destroyed
        	 // first.
        	 if( dismiss_listener_ != null ) dismiss_listener_.onDismiss( null );
        	 dismiss_listener_ = null;
         }

         /****************************************************************************
          * get method
          ****************************************************************************/
          public int getDownloadError() {
         	 return downlaod_error_;
          }

		/**************************************************************************
		 * implements DialogFragment
		 **************************************************************************/
     	@Override
     	public Dialog onCreateDialog(Bundle b) {
     		downlaod_error_ = getArguments().getInt( "error", 0 );

     		// Only an OK button is added, and onKey still blocks every key, so OK is the only way
     		// out.
     		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
     				setOnKeyListener( this ).
    				setPositiveButton(R.string.label_general_ok, this);

     		if ( downlaod_error_ == 0 ) {
     			// ダウンロード結果 : 成功
     			builder.setMessage( R.string.label_download_firmware_succeed );
     		} else {
     			// ダウンロード結果 : 失敗
     			builder.setMessage( R.string.label_download_firmware_failed );
     		}

     		Dialog dlg = builder.create();
     		dlg.setCanceledOnTouchOutside(false);
     		return dlg;
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnClickListener
     	 **************************************************************************/
     	@Override
     	public void onClick(DialogInterface dlg, int whichButton) {
     		// Calling dismiss removes the fragment, which leads to onDestroy and the static
     		// dismiss listener.
     		if ( whichButton == AlertDialog.BUTTON_POSITIVE ) {
     			dismiss();
     		}
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnKeyListener
     	 **************************************************************************/
     	@Override
     	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
     		return true;
     	}
    }

    /**************************************************************************
     * DownloadFirmwareProcessConfirmDialog
     **************************************************************************/
    public static final class DownloadFirmwareProcessConfirmDialog extends DialogFragment implements
    	DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    	/**************************************************************************
    	 * fields
    	 **************************************************************************/
        DialogInterface.OnClickListener click_listener_ = null;

        /**************************************************************************
         * public methods
         **************************************************************************/
         public static DownloadFirmwareProcessConfirmDialog newInstance( Activity parent ) {
        	 // Takes no arguments and keeps no state beyond the listener.
        	 DownloadFirmwareProcessConfirmDialog instance = new DownloadFirmwareProcessConfirmDialog();

        	 instance.show( parent.getFragmentManager(), "StationTV" );
        	 return instance;
         }

         /****************************************************************************
          * set method
          ****************************************************************************/
         public void setDialogOnKeyListener( DialogInterface.OnClickListener listener ) {
        	 click_listener_ = listener;
         }

		/**************************************************************************
		 * implements DialogFragment
		 **************************************************************************/
     	@Override
     	public Dialog onCreateDialog(Bundle b) {
     		// Unlike the other confirm dialogs, no FirmwareInfo is attached; callers tell OK from
     		// cancel only by whichButton.
     		Dialog dlg = new AlertDialog.Builder(getActivity()).
     				setMessage(R.string.label_confirm_downlaod_failed_app_start).
     				setOnKeyListener(this).
    				setPositiveButton(R.string.label_general_ok, this).
    				setNegativeButton(R.string.label_general_cancel, this).
    				create();

     		dlg.setCanceledOnTouchOutside(false);
     		return dlg;
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnClickListener
     	 **************************************************************************/
     	@Override
     	public void onClick(DialogInterface dlg, int whichButton) {
     		// Forwards both buttons; with no listener set, a press only closes the dialog.
     		if( click_listener_ != null ) click_listener_.onClick( dlg, whichButton );
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnKeyListener
     	 **************************************************************************/
     	@Override
     	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
     		return true;
     	}
    }
}
