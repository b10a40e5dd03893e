/*
 * Shows a device notice screen with a next button and two web links, then hands off to the setup
 * flow. Each time it is created, it first resets the stored firmware-downloaded flag to false. It
 * then reads a stored notice flag: if the notice was already accepted, it forwards at once;
 * otherwise it wires the buttons and resizes the store link's label. Pressing next saves
 * acceptance and calls the same forwarding step, which picks the next activity from two more
 * stored values and finishes this one. The back key can open a nested exit dialog whose yes button
 * finishes the activity.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.BaseActivity;

public class ATDeviceNoticeActivity extends BaseActivity implements View.OnClickListener {

    /**************************************************************************
     * fields
     **************************************************************************/
    private static boolean useGooglePlay = true;         //true時はGoogleplay使用することにする.

    /**
     * Reports the static store switch. When it is true, the link button keeps its label and opens
     * the first store address; when false, it shows the alternate label and opens the alternate
     * address.
     */
    public static boolean isUseGooglePlay() {
        return useGooglePlay;
    }


    /**************************************************************************
     * onCreate
     **************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダウンロード済みフラグをFalseにしておく
        ATDownloadFirmwareUtility.setDownloadFirmwareExist(this, false);

        // The flag reads as false when the key is absent, so on first run the notice is shown. On
        // the skip path the layout is still set, then startNextScreen starts another activity and
        // finishes this one.
        if (isDeviceNoticeShown()) {
            // 本画面は表示しない
            setContentView(R.layout.activity_device_notice);
            startNextScreen();
        } else {
            // 本画面のレイアウト
            setContentView(R.layout.activity_device_notice);

            // All three buttons route to onClick, which dispatches on the view id.
            findViewById ( R.id.easy_setting_next_button ).setOnClickListener( this );
            findViewById ( R.id.google_play_web ).setOnClickListener( this );
            findViewById ( R.id.pixela_web ).setOnClickListener( this );
            TextView googlePlayWebTextView = (TextView) findViewById( R.id.google_play_web_text );
            // findViewById returns null if the layout has no such view; in that case the resizing
            // is skipped.
            if (googlePlayWebTextView != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // getTextSize returns pixels. Dividing by scaledDensity and applying the result as
                // dip drops the user font scale: at density 2 and font scale 1.5, 42 px / 3.0 = 14
                // dip, which is 28 px.
                float stringTextSize = googlePlayWebTextView.getTextSize();
                if (useGooglePlay){
                    // The zero check keeps a division by zero from producing an infinite size.
                    if(metrics.scaledDensity != 0)
                        googlePlayWebTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, stringTextSize/metrics.scaledDensity);
                }else{
                    // The alternate label is one dip smaller than the other branch, e.g. 14
                    // becomes 13 dip.
                    googlePlayWebTextView.setText(R.string.devicenotice_label_amazon_store);
                    if(metrics.scaledDensity != 0)
                        googlePlayWebTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (stringTextSize/metrics.scaledDensity)-1);
                }
            }
        }
    }

    /**
     * Returns the notice flag from the package-named preferences file, or false when it was never
     * written.
     */
    protected boolean isDeviceNoticeShown() {
        SharedPreferences pref = getSharedPreferences ( AppPrefs.packageName, Context.MODE_PRIVATE );
        final boolean deviceNoticeShown = pref.getBoolean("DeviceNotice", false);

        if (!deviceNoticeShown) {
            return false;
        }

        return true;
    }

    /**
     * Reads another flag from the same preferences file, also false when missing. startNextScreen
     * uses it to choose between the connection setup screen and the later screens.
     */
    public boolean isFirstKeyPressed() {
        SharedPreferences pref = getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
        return pref.getBoolean("FirstKey", false);
    }

    /**
     * Uses commit, which writes synchronously, so the flag is stored before startNextScreen starts
     * the next activity.
     */
    protected void setDeviceNoticeShown(boolean shown) {
        SharedPreferences pref = getSharedPreferences ( AppPrefs.packageName, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();
        AppUtils.getVersionName( this );

        editor.putBoolean("DeviceNotice", shown);
        editor.commit();
    }

    /**************************************************************************
     * onDestroy
     **************************************************************************/
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The screen is kept on only while this activity is in the foreground. onResume adds the flag
     * and onPause clears it, so the two must stay paired.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens help only for the help item, yet every selection, including unknown ids, is reported
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ( item.getItemId() == R.id.general_help_menu) {
            Intent intent = new Intent(this, ATHelpActivity.class);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onClick( View v ) {
        int id = v.getId();
        // Acceptance is saved before forwarding, so later launches skip the notice through
        // isDeviceNoticeShown.
        if ( id == R.id.easy_setting_next_button ) {
            // Devicenoticeが表示されたことを覚えておく
            setDeviceNoticeShown(true);
            startNextScreen();
        } else if( id == R.id.google_play_web ) {
            // Both store branches catch any exception from startActivity, such as no app being
            // able to handle the address, and show a short toast instead.
            if(useGooglePlay){
                try {
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( (String)getText( R.string.devicenotice_web_site_google_play ) ) );
                    startActivity( intent );
                } catch ( Exception e ) {
                    AppUtils.showShortToast( this , R.string.label_not_found_google_play_msg);
                }
            }else{
                try {
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( (String)getText( R.string.devicenotice_web_site_amazon_store ) ) );
                    startActivity( intent );
                } catch ( Exception e ) {
                    AppUtils.showShortToast( this , R.string.label_not_found_amazon_app_store_msg );
                }
            }
        } else if( id == R.id.pixela_web) {
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( (String)getText( R.string.devicenotice_web_site_pixela_page ) ) );
            startActivity( intent );
        }
    }

    /**
     * Always finishes this activity after starting the next one, so backing out of that screen
     * does not return here. A false FirstKey flag leads to the connection setup screen; otherwise
     * shouldUseConnectMode picks connect mode or device search.
     */
    protected void startNextScreen() {
        //初回ポップアップ終了→デバイス検索→Connectモード
        if (!isFirstKeyPressed()) {
    		//初回ポップアップ未表示
    		Intent intent = new Intent(this, EasySettingDeviceConnectionActivity.class);
    		startActivity(intent);
		}else{
			//初回ポップアップ済み
	        Intent intent = null;
	        if (shouldUseConnectMode()) {
	            intent = new Intent(this, ATConnectModeActivity.class);
	        } else {
	            intent = new Intent(this, EasySettingDeviceSearchActivity.class);
	        }
	        startActivity(intent);
		}
        finish();
    }

    /**
     * @brief Connectモードを使用するか
     */
    public boolean shouldUseConnectMode() {
        // Reads the model name from a different preferences file than the notice flags. It returns
        // false when no model is stored, when the name matches either excluded model string, or
        // when the cloud plugin check fails. Any other stored name with the plugin present gives
        // true.
        SharedPreferences preferences = getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        final String modelName = preferences.getString("DeviceModelNameKey", null);
        if (modelName == null) {
            return false;
        }

        // 旧デバイスは使用しない
        if (modelName.equals("PIX-BR321")) {
            return false;
        }

        // 旧デバイスは使用しない
        if (modelName.equals("PIX-BR320")) {
            return false;
        }

        // Cloudプラグインがインストールされていない場合
        if(!DeviceModeConfig.hasCloudPluginInstalled(this)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Every key other than back goes to the default dispatch.
    	if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
    		// キー操作をデフォルト処理に任せる
    	    return super.dispatchKeyEvent(event);
    	}

    	// BACK 処理に関する保留
    	if (!handleBackKey(event)) return false;

    	// BACK 処理
    	new AppExitDialog().show(getFragmentManager(), "StationTV");

    	// A back event that handleBackKey lets through is consumed after the exit dialog is shown.
    	// When handleBackKey returns false, the event is reported as not handled and no dialog
    	// appears.
    	return true;
 	}


    /**
     * Confirmation dialog opened by the back key. Yes dismisses it and finishes the host activity;
     * no only dismisses it.
     */
    public static final class AppExitDialog extends DialogFragment implements
    DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    	/**************************************************************************
    	 * public methods
    	 **************************************************************************/
     	@Override
     	public Dialog onCreateDialog(Bundle b) {
     		// The message is placed in a padded TextView passed through setView, rather than set
     		// with setMessage.
     		TextView textView = new TextView(getActivity());
     		textView.setText(R.string.info_easy_setting_abort);
     		textView.setPadding(20, 20, 20, 20);

     		AlertDialog dlg = new AlertDialog.Builder(getActivity()).
     				setTitle(R.string.label_comfirm_app_close).
    				setView(textView).
    				setPositiveButton(R.string.label_general_yes, this).
    				setNegativeButton(R.string.label_general_no, this).
    				setOnKeyListener(this).
    				create();

    		// Outside touches do not close the dialog, and onKey consumes every key, so only the
    		// two buttons can end it.
    		dlg.setCanceledOnTouchOutside(false);
    		return dlg;
     	}

     	/**************************************************************************
     	 * implements DialogInterface.OnClickListener
     	 **************************************************************************/
     	@Override
     	public void onClick(DialogInterface dlg, int whichButton) {
     		switch (whichButton) {
     		// YES
     		case AlertDialog.BUTTON_POSITIVE:
     		{
 				dismiss();
 				// The fragment may already be detached from its host, so finish is called only
 				// when getActivity returns non-null.
 				Activity activity = super.getActivity();
 				if (activity != null) {
 					activity.finish();
 				}

     		} break;

     		// Cancel
     		case AlertDialog.BUTTON_NEGATIVE:
     			dismiss(); break;

     		default: break;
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
}
