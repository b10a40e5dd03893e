/*
 * Runs as the first screen at launch: it checks device prerequisites, resets shared navigation
 * state, and then either shows the disclaimer or moves straight on. initialize() stops early with
 * a toast when the secure-function check or the free-storage check fails. Otherwise, a disclaimer
 * already agreed for the current version name leads directly to navigateNext(), while an unagreed
 * one waits for a button press in onClick(). navigateNext() picks the next activity from stored
 * flags and finishes this one. Back must be pressed twice within 20 seconds to leave, and
 * declining the disclaimer shows a dialog whose destruction finishes the activity.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.UtilityInterface;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.AppUtils;

import org.xwalk.core.XWalkPreferences;

/**
 * 初回起動画面
 *
 */
public class ATFirstActivity extends jp.quavirel.xit.common.FirstActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle state) {
        AppLogger.logError("StationTV", "FirstActivity#onCreate()");
        try {
            XWalkPreferences.setValue("animatable-xwalk-view", true);
        }
        catch (Exception e) {
            // Any failure while setting the Crosswalk preference disables DeviceModeConfig instead
            // of stopping startup, and the help page URL is cleared either way before the
            // superclass runs.
            DeviceModeConfig.setEnabled(false);
        }
        ATHelpActivity.clearPageUrl();
        super.onCreate(state);
    }

    /**
     * 初回起動時の処理を行う。
     */
    @Override
    public void initialize() {

        // The constructed instance is discarded; only the static availability check decides
        // whether to continue, and on failure the activity shows a long toast and finishes before
        // any shared state is reset.
        new UtilityInterface();
        if (!UtilityInterface.isFunctionAvailable()) {
            Toast.makeText(this.getApplicationContext(), R.string.label_non_secure,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Too little free storage also ends the launch here, with the same toast-and-finish
        // pattern.
        if (!DeviceModeConfig.hasFreeStorage(this.getApplicationContext()))
        {
            Toast.makeText(this.getApplicationContext(),
                    R.string.label_non_storage_size, Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }

        // Launch resets state held in static helpers so a new session does not inherit it: the
        // channel index goes back to 0, slide history and visibility are cleared, the slide
        // callback is removed, and the saved split-bar URL and recording sort order are reset.
        DeviceModeConfig.setChannelIndex(0);

        SlideStateManager.clearActivities();
        SlideStateManager.setSlideVisible(false);
        SlideStateManager.setSearchVisible(false);
        SlideStateManager
                .setSlideCallback((SlideStateManager.SlideCallback) null);

        ATSplitBar.clearSavedUrl();
        ATRecContentListActivity.resetSortType();

        // Both branches inflate the disclaimer layout; when agreement for this version is already
        // stored, navigation happens at once and the buttons are never wired.
        if (this.isDisclaimerAgreed()) {
            setContentView(R.layout.activity_disclaimer);
            navigateNext();
        } else {
            setContentView(R.layout.activity_disclaimer);
            View agree = findViewById(R.id.disclaimer_agree_button);
            // The null checks let a layout without one of these buttons still load.
            if (agree != null) {
                agree.setOnClickListener(this);
            }
            View disagree = findViewById(R.id.disclaimer_disagree_button);
            if (disagree != null) {
                disagree.setOnClickListener(this);
            }
            this.setTitle(this.getString(R.string.label_appname));
        }
        AppUtils.setTransparentNavigationBar(this);
    }

    /**
     * Uses reflection to set the static View field sTextureViewIgnoresDrawableSetters to true,
     * passing null as the target because the field is static. It does nothing when
     * DeviceModeConfig.isEnabledForSdk() is false, and any exception, such as the field not
     * existing on the running platform, is printed and ignored.
     */
    protected void applyTextureViewFix() {
        if (!DeviceModeConfig.isEnabledForSdk()) {
            return;
        }

        final View view = new View(this);
        final Class<?> viewClass = view.getClass();
        try {
            final Field field = viewClass.getDeclaredField("sTextureViewIgnoresDrawableSetters");
            field.setAccessible(true);
            field.setBoolean(null, true);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A launch that is not the first goes to device connection. A first launch goes to connect
     * mode or device search, depending on the stored model name. Until the device notice has been
     * confirmed, the notice screen comes first and routes the same way. This activity finishes in
     * every case, so back does not return to it.
     */
    protected void navigateNext() {

        applyTextureViewFix();

        isFirstLaunch();
        if (!isDeviceNoticeShown()) {
            startActivity(new Intent(this, ATDeviceNoticeActivity.class));
            finish();
            return;
        }

        if (!isFirstLaunch()) {
            startActivity(new Intent(this, EasySettingDeviceConnectionActivity.class));
        } else {
            if (needsConnectMode()) {
                startActivity(new Intent(this, ATConnectModeActivity.class));
            } else {
                startActivity(new Intent(this, EasySettingDeviceSearchActivity.class));
            }
        }
        finish();
    }

    /**
     * Reads the stored model name from the AppPreferences file. No stored name, or one of the five
     * names checked below, returns false and sends navigateNext() to device search; any other
     * non-null name returns true and leads to connect mode.
     */
    public boolean needsConnectMode() {
        SharedPreferences pref = this.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
        String preModal = pref.getString("DeviceModelNameKey", null);

        if (preModal == null) {
            return false;
        }

        if (preModal.equals("PIX-BR321")) {
            return false;
        }

        if (preModal.equals("PIX-BR320")) {
            return false;
        }

        if (preModal.equals("PIX-DT195")) {
            return false;
        }

        if (preModal.equals("PIX-PCATS-002")) {
            return false;
        }

        if (preModal.equals("PIX-MAC-ATS")) {
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        AppLogger.logError("StationTV", "FirstActivity#onResume");
        super.onResume();
        // Resuming cancels a pending back-press exit, and the screen is kept on only while the
        // activity is in the foreground; onPause clears the flag again.
        exitPending = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        AppLogger.logError("StationTV", "FirstActivity#onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLogger.logError("StationTV", "FirstActivity#onPause");
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected boolean isDisclaimerAgreed() {
        SharedPreferences pref = this.getSharedPreferences(
                AppPrefs.packageName, Context.MODE_PRIVATE);
        // The key appends the app version name, so agreement is stored per version and a new
        // version name asks again; a missing key counts as not agreed.
        if (!pref.getBoolean("DisclaimerKey" + AppUtils.getVersionName(this), false)) {
            return false;
        }
        return true;
    }

    protected boolean isDeviceNoticeShown() {
        SharedPreferences pref = this.getSharedPreferences(
                AppPrefs.packageName, Context.MODE_PRIVATE);
        // This flag has no version suffix, so it is not tied to a version, and a missing key
        // routes navigateNext() to the notice screen.
        if (!pref.getBoolean("DeviceNotice", false)) {
            return false;
        }
        return true;
    }

    protected void setDisclaimerAgreed(boolean agreed) {
        SharedPreferences pref = this.getSharedPreferences(
                AppPrefs.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("DisclaimerKey" + AppUtils.getVersionName(this),
                agreed);
        // commit() writes synchronously, so the agreement is stored before navigateNext() runs and
        // finishes the activity.
        edit.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.disclaimer_agree_button:
                setDisclaimerAgreed(true);
                navigateNext();
                break;
            case R.id.disclaimer_disagree_button:
                // Declining does not navigate; the dialog's onDestroy finishes this activity once
                // the dialog goes away.
                DisagreeNotificationDialog f = new DisagreeNotificationDialog();
                f.show(getFragmentManager(), "StationTV");
                break;
            default:
                break;
        }
    }

    /**
     * True during the 20-second window after a first back press; a second press inside that window
     * exits.
     */
    private boolean exitPending = false;

    @Override
    public void onBackPressed() {
        if (exitPending) {
            finish();
            super.onBackPressed();
        } else {
            AppUtils.showShortToast(this, R.string.label_confirm_app_close_retry);
            exitPending = true;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 20000);
        }
    }

    public static final class DisagreeNotificationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.label_general_ok, null)
                    .setMessage(R.string.disagree_message_text).create();
            // Touching outside does not dismiss the dialog, so the OK button or the back key is
            // needed.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Finishing the host activity here makes any dismissal of the dialog close the first
            // screen.
            Activity a = getActivity();
            if (a != null) {
                a.finish();
            }
        }
    }

}
