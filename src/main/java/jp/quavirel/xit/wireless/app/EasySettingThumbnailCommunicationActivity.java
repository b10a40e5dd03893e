/*
 * Runs the thumbnail communication step of the easy setting flow. It shows a switch seeded from
 * LabelPreferences.isLabelThumbnailCommunication and saves its state only when the next button is
 * tapped, then moves to EasySettingViewPointActivity. onResume rebuilds the content view each
 * time, tints the switch thumb and keeps the screen on while in front. On Back, once handleBackKey
 * accepts it, devices without remote control support get AppExitDialog; others go to
 * EasySettingChannelScanNotTransActivity and this step finishes.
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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

import jp.quavirel.xit.a.LabelPreferences;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.BaseActivity;

public class EasySettingThumbnailCommunicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Guards the help menu against starting ATHelpActivity twice. It is set when the help item is
     * chosen and cleared in onCreate and onResume.
     */
    private boolean helpOpened = false;
    /**
     * Assigned in onCreate from the private preferences file named by AppPrefs.packageName.
     */
    private SharedPreferences prefs = null;

    /**
     * Only flipped on the first window focus change; this class does no layout work there.
     */
    boolean layoutApplied = false;

    /*
     * (non-Javadoc)
     *
     * @see jp.quavirel.xit.common.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        prefs = getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
        ATHelpActivity.clearPageUrl();
        helpOpened = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.quavirel.xit.common.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // スクリーンロック解除
        Window window = getWindow();
        // Pairs with addFlags in onResume, so the screen may sleep only while this step is not in
        // front.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // スクリーンロック禁止
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A new tree is inflated on every resume, and the switch is later reset from
        // LabelPreferences. A toggle not yet saved with the next button is therefore lost after a
        // trip to help or any other pause.
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_easy_setting_thumbnail_communication, null);
        // Apply color for Switch
        try {
	        Switch swButton = (Switch)view.findViewById(jp.quavirel.lucastation.wireless.app.R.id.thumbnail_communication_switch);
	        if (swButton != null) {
		        Drawable drawable = swButton.getThumbDrawable();
		        if (drawable != null) {
			        // SRC_ATOP tints only the opaque pixels of the thumb with at_control_color.
			        drawable.setColorFilter(getResources().getColor(jp.quavirel.lucastation.wireless.app.R.color.at_control_color), PorterDuff.Mode.SRC_ATOP);
			        swButton.setThumbDrawable(drawable);
		        }
		        swButton.setSwitchTextAppearance(this, jp.quavirel.lucastation.wireless.app.R.style.SwitchTextAppearance);
	        }
        } catch (Exception e) {}
        // The view must be set before the findViewById calls below, which search the content view.
        setContentView(view);

        findViewById(jp.quavirel.lucastation.wireless.app.R.id.easy_setting_next_button).setOnClickListener(this);

        helpOpened = false;

        // This is the same switch that was styled above, now looked up in the attached content
        // view.
        Switch swButton = (Switch)findViewById(jp.quavirel.lucastation.wireless.app.R.id.thumbnail_communication_switch);
        if (swButton != null) {
        	// The stored preference decides the initial position on every resume.
        	swButton.setChecked(LabelPreferences.isLabelThumbnailCommunication(this));
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onConfigurationChanged(android.content.res.Configuration
     * )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing layout-specific is done here; the inflated layout is left as is.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!layoutApplied) {
            layoutApplied = true;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(jp.quavirel.lucastation.wireless.app.R.menu.menu_easy_setting_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
        case jp.quavirel.lucastation.wireless.app.R.id.general_help_menu:
            // The flag is set even when help was already opened, and onResume clears it once help
            // returns. The method returns true for every item, consuming unknown ids too.
            if (!helpOpened) {
                // ヘルプ画面表示
                Intent intent = new Intent(this, ATHelpActivity.class);
                startActivity(intent);
            }
            helpOpened = true;
            break;

        default:
            break;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        switch (viewId) {
        case jp.quavirel.lucastation.wireless.app.R.id.easy_setting_next_button:
            // The switch state is written only on this path. Back and the exit dialog leave the
            // stored value unchanged.
            Switch swButton = (Switch)findViewById(jp.quavirel.lucastation.wireless.app.R.id.thumbnail_communication_switch);
            if (swButton != null) {
            	LabelPreferences.setLabelThumbnailCommunication(this, swButton.isChecked());
            }

            Intent intent = new Intent(this, EasySettingViewPointActivity.class);
            startActivity(intent);
            // Finishing keeps this step off the back stack.
            finish();
            break;
        default:
            break;
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }

        // When handleBackKey from BaseActivity returns false, the event is reported as unhandled
        // and nothing else happens.
        if (!handleBackKey(event)) {
            return false;
        }

        // Without remote control support, Back asks whether to quit. Otherwise it opens
        // EasySettingChannelScanNotTransActivity and finishes this step, without saving the
        // switch.
        if (!DeviceModeConfig.supportsRemoteControl()) {
            AppExitDialog dialog = new AppExitDialog();
            dialog.show(getFragmentManager(), "StationTV");
        } else {
            Intent intent = new Intent(this, EasySettingChannelScanNotTransActivity.class);
            startActivity(intent);

            finish();
        }

        return true;
    }

    /**
     * Confirms abandoning the easy setting. Yes finishes the host activity and No only dismisses.
     * Outside touches do not cancel it and the key listener consumes every key, so only the two
     * buttons close it.
     */
    public static final class AppExitDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

        /**
         * Kept so that onResume can get the dialog's context and resources.
         */
        private AlertDialog mDialog;

        /*
         * (non-Javadoc)
         *
         * @see
         * android.app.DialogFragment#onCreateDialog(android.os.Bundle)
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TextView textView = new TextView(getActivity());
            textView.setText(jp.quavirel.lucastation.wireless.app.R.string.info_easy_setting_abort);
            // These are raw pixels, not converted from dp.
            textView.setPadding(20, 20, 20, 20);

            mDialog = new AlertDialog.Builder(getActivity()).setTitle(jp.quavirel.lucastation.wireless.app.R.string.label_comfirm_app_close)
                    .setView(textView)
                    .setNegativeButton(jp.quavirel.lucastation.wireless.app.R.string.label_general_no, this)
                    .setPositiveButton(jp.quavirel.lucastation.wireless.app.R.string.label_general_yes, this)
                    .setOnKeyListener(this)
                    .create();
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.DialogInterface.OnClickListener#onClick(android.content
         * .DialogInterface, int)
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = null;
            switch (which) {
            case Dialog.BUTTON_NEGATIVE:
                // 何もせず閉じる
                dismiss();
                break;
            case Dialog.BUTTON_POSITIVE:
                // アプリを終了する
                dismiss();

                // getActivity is null once the fragment is detached; finish is then skipped.
                activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }

                break;
            default:
                break;
            }
        }

        /* (非 Javadoc)
         * @see android.app.DialogFragment#onResume()
         */
        @Override
        public void onResume() {
            super.onResume();
            try {
                Context context = mDialog.getContext();
                Resources resources = context.getResources();
                // Framework view ids are looked up by name. A 0 id makes findViewById return null,
                // which the checks skip, and any exception is swallowed, so styling never blocks
                // the dialog.
                int idDivider = resources.getIdentifier("titleDivider", "id", "android");
                View titleDivider = getDialog().findViewById(idDivider);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(resources.getColor(jp.quavirel.lucastation.wireless.app.R.color.at_control_color));
                }
                int idAlertTitle = resources.getIdentifier("alertTitle", "id", "android");
                TextView alertTitle =(TextView)getDialog().findViewById(idAlertTitle);
                if (alertTitle != null) {
                    alertTitle.setTextColor(resources.getColor(jp.quavirel.lucastation.wireless.app.R.color.at_control_color));
                }
            } catch (Exception e) {
                // Nop
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.DialogInterface.OnKeyListener#onKey(android.content
         * .DialogInterface, int, android.view.KeyEvent)
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // すべてのキーはイベントを消費する(super.onKeyDown は呼ばれない)
            return true;
        }
    }
}
