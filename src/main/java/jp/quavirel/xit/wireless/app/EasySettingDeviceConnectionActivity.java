/*
 * Runs the device-connection step of the easy setting flow. It keeps the screen on while in front
 * and moves to EasySettingWifiConnectionActivity when the next button is tapped. onResume rebuilds
 * the content view each time. applyGuidePadding then sets guide label padding and dummy view
 * visibility by screen size and orientation, and runs again on configuration changes and on the
 * first window focus change. When DeviceModeConfig.isMode9() is true, an external SD card path is
 * reported and StorageAccess has no persisted access, SdcardPermissionDialog opens the document
 * tree picker. onActivityResult stores the picked directory and shows the dialog again while
 * access is still missing. Back, once handleBackKey accepts it, shows AppExitDialog.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.common.BaseActivity;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.AppLogger;

public class EasySettingDeviceConnectionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Guards the help menu against starting ATHelpActivity twice. It is set when the help item is
	 * chosen and cleared in onCreate and onResume, so returning from help allows another launch.
	 */
	private boolean helpOpened = false;
	/**
	 * Set once by onWindowFocusChanged after its padding pass and never cleared in this class.
	 * Later focus changes skip the pass and rely on onResume and onConfigurationChanged instead.
	 */
	boolean layoutApplied = false;

	/*
	 * (non-Javadoc)
	 *
	 * @see jp.quavirel.xit.common.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		// No content view is set here; the layout is inflated in onResume, so it exists only after
		// the first resume.
		super.onCreate(arg0);

		// Clear download firmware flag when entering EasySetting
		ATDownloadFirmwareUtility.setDownloadFirmwareExist(this, false);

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

		// A new tree is inflated on every resume with no parent, replacing the previous view and
		// its click listener. The cast requires the layout's root to be a FrameLayout.
		FrameLayout view = (FrameLayout) getLayoutInflater().inflate(R.layout.activity_easy_setting_device_connection, null);

		// Padding is applied to the detached tree before setContentView, so the first frame
		// already has the orientation-specific spacing.
		applyGuidePadding(view);

		setContentView(view);

		// This must follow setContentView, because findViewById searches the current content view.
		// A missing button id would throw here.
		findViewById(jp.quavirel.lucastation.wireless.app.R.id.easy_setting_next_button).setOnClickListener(this);

		// Resuming from ATHelpActivity lands here, which re-enables the help menu item.
		helpOpened = false;

		// The path stays null unless mode 9 is active, so the permission check runs only in that
		// mode and only when an external card path is reported.
		String sdcardPath = null;
		if (DeviceModeConfig.isMode9()) {
			sdcardPath = SdCardUtility.getExternalSdCardPath();
		}
        if (sdcardPath != null) {
        	// Checked on every resume, so the dialog returns each time the user comes back without
        	// having granted access. showSdcardPermissionDialog prevents duplicates.
        	if (!StorageAccess.hasPersistedAccess(this)) {
        		showSdcardPermissionDialog();
        	}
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
		super.onConfigurationChanged(newConfig);

		// The root is found by id in the current content view. If no view has this id,
		// applyGuidePadding returns without changes.
		FrameLayout baseLayout = (FrameLayout) findViewById(jp.quavirel.lucastation.wireless.app.R.id.screen_root_framelayout);
		applyGuidePadding(baseLayout);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Apply the guide padding once, on the first focus change
		if (!layoutApplied) {
			FrameLayout baseLayout = (FrameLayout) findViewById(jp.quavirel.lucastation.wireless.app.R.id.screen_root_framelayout);
			applyGuidePadding(baseLayout);
			// After the first pass the flag stays true for the life of this instance.
			layoutApplied = true;
		}
	}

	/**
	 * Converts dp to px; densities between 1.3 and 1.4 are treated as 2.0.
	 *
	 * @param ctx context
	 * @param value size in dp
	 * @return size in px
	 */
	public static int dpToPx(Context ctx, int value) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// The display density is used as the dp-to-px scale factor.
		float scale = metrics.density;

		double scale2 = Double.valueOf(scale).doubleValue();
		// Both bounds are exclusive, so densities of exactly 1.3 or 1.4 are not changed. For
		// example, density 1.33 with 45 dp gives 45 × 2.0 + 0.5 = 90.5, which truncates to 90 px.
		// Without the override it would give 45 × 1.33 + 0.5 = 60.35, or 60 px.
		if ((scale2 < 1.4) && (scale2 > 1.3)) {
			scale = 2.0f;
		}

		// Adding 0.5 before the int cast rounds half up for non-negative values. For example,
		// density 1.5 with 45 dp gives 67.5 + 0.5 = 68.0, which becomes 68 px.
		int result = (int) ((value * scale) + 0.5f);

		return result;
	}

	/**
	 * Adjusts guide label paddings and dummy views for screen size and orientation.
	 *
	 * @param baseLayout root layout of the screen
	 */
	public void applyGuidePadding(FrameLayout baseLayout) {
		// A null root comes from a failed id lookup in onConfigurationChanged or
		// onWindowFocusChanged; nothing is adjusted then.
		if (baseLayout == null) {
			return;
		}
		// Small screens adjust three labels. Large screens adjust only guide_11, with larger
		// offsets (56 or 140 dp). Each setPadding call also sets left, right and bottom padding to
		// zero, replacing any padding from XML.
		if (!ScreenUtils.isLargeScreen(this)) {
			TextView view = (TextView)baseLayout.findViewById(jp.quavirel.lucastation.wireless.app.R.id.label_easy_setting_guide_11);
			if (view != null) {
				if (ScreenUtils.isLandscape(this)) {
					// The top padding is 13 dp in landscape and 45 dp in portrait. Each label is
					// skipped if it is missing from the layout.
					view.setPadding(0, dpToPx(this, 13),0,0);
				} else {
					view.setPadding(0, dpToPx(this, 45),0,0);
				}
			}
			view = (TextView)baseLayout.findViewById(jp.quavirel.lucastation.wireless.app.R.id.label_easy_setting_guide_12);
			if (view != null) {
				if (ScreenUtils.isLandscape(this)) {
					view.setPadding(0, dpToPx(this, 4),0,0);
				} else {
					view.setPadding(0, dpToPx(this, 22),0,0);
				}
			}
			view = (TextView)baseLayout.findViewById(jp.quavirel.lucastation.wireless.app.R.id.label_easy_setting_guide_13);
			if (view != null) {
				if (ScreenUtils.isLandscape(this)) {
					view.setPadding(0, dpToPx(this, 0),0,0);
				} else {
					view.setPadding(0, dpToPx(this, 3),0,0);
				}
			}
		} else {
			TextView view = (TextView)baseLayout.findViewById(jp.quavirel.lucastation.wireless.app.R.id.label_easy_setting_guide_11);
			if (view != null) {
				if (ScreenUtils.isLandscape(this)) {
					view.setPadding(0, dpToPx(this, 56),0,0);
				} else {
					view.setPadding(0, dpToPx(this, 140),0,0);
				}
			}
		}
		// This runs for both screen sizes: the dummy frame is shown in landscape and removed from
		// layout in portrait.
		FrameLayout dummyFrameLayout = (FrameLayout)baseLayout.findViewById(jp.quavirel.lucastation.wireless.app.R.id.label_easy_setting_guide_dummy_framelayout);
		if (dummyFrameLayout != null) {
			if (ScreenUtils.isLandscape(this)) {
				dummyFrameLayout.setVisibility(View.VISIBLE);
			} else {
				dummyFrameLayout.setVisibility(View.GONE);
			}
		}
		View view = baseLayout.findViewById(jp.quavirel.lucastation.wireless.app.R.id.easy_setting_dummy);
		if (view != null) {
			if (ScreenUtils.isLandscape(this)) {
				// INVISIBLE keeps the view's space in landscape; GONE gives that space back in
				// portrait.
				view.setVisibility(View.INVISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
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
			// returns. The method returns true for every item, so unknown ids are also consumed.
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
		case jp.quavirel.lucastation.wireless.app.R.id.easy_setting_next_button:  // 次へボタン
			Intent intent = new Intent(this, EasySettingWifiConnectionActivity.class);
			startActivity(intent);
			// Finishing keeps this step off the back stack, so Back from the next step does not
			// return here.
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
		// Only Back is handled here; all other keys take normal dispatch.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}

		// When handleBackKey from BaseActivity returns false, the event is reported as unhandled
		// and no dialog is shown.
		if (!handleBackKey(event)) {
			return false;
		}

		AppExitDialog dialog = new AppExitDialog();
		// The "StationTV" tag is also used for SdcardPermissionDialog, whose duplicate check looks
		// up this tag and tests the fragment's type.
		dialog.show(getFragmentManager(), "StationTV");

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

				// getActivity is null if the fragment is already detached; the null check skips
				// finish in that case.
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
				// Framework view ids are looked up by name at runtime. getIdentifier returns 0
				// when the name is unknown, findViewById then returns null and the null checks
				// skip styling. Any exception is swallowed, so styling never blocks the dialog.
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

	/**
	 * ACTION_OPEN_DOCUMENT_TREE, used by the positive button, requires API level 21.
	 */
	@TargetApi(21)
    public static final class SdcardPermissionDialog extends DialogFragment
    implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    	/*
    	 * (non-Javadoc)
    	 *
    	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
    	 */
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		Dialog dialog;
    		View broadcastLabel;
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// Inflated without a parent, because AlertDialog.setView attaches it.
			broadcastLabel = inflater.inflate(jp.quavirel.lucastation.wireless.app.R.layout.view_sdcard_permission, null);
    		dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(jp.quavirel.lucastation.wireless.app.R.string.label_sdcard_permission)
                    .setView(broadcastLabel)
                    .setPositiveButton(jp.quavirel.lucastation.wireless.app.R.string.label_setting_title, this)
                    .setNegativeButton(jp.quavirel.lucastation.wireless.app.R.string.label_general_cancel, this)
                    .create();
    		((AlertDialog)dialog).setCanceledOnTouchOutside(false);
    		// The key listener is set after create, on the built dialog.
    		dialog.setOnKeyListener(this);

    		return dialog;
    	}

    	/*
    	 * (non-Javadoc)
    	 *
    	 * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
    	 */
    	@Override
    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    		// すべてのキーはイベントを消費する(super.onKeyDown は呼ばれない)

    		switch (event.getKeyCode()) {
    		case KeyEvent.KEYCODE_BACK:
    			// Back dismisses only on key-up. Key-down and every other key are consumed with no
    			// action, so none of them reach the activity.
    			if (event.getAction() == KeyEvent.ACTION_UP) {
    				// 拡張SDカード権限設定ダイアログ処理
    					dismiss();
    			}
    			break;
    		default:
    			break;
    		}

    		return true;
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
    		switch (which) {
    		case Dialog.BUTTON_POSITIVE:
    			// The panel flag is set true before the picker starts, and onActivityResult sets
    			// it back to false, so it stays true for the picker's lifetime.
    			dismiss();
    			SlideStateManager.setPanelVisible(true);

    			Intent usbStorage = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    			// setFlags replaces all intent flags with this one, which asks for a URI grant
    			// that can be persisted.
    			usbStorage.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                // Started from the host activity rather than the fragment, so the result arrives
                // in the activity's onActivityResult with request code 2.
                getActivity().startActivityForResult(usbStorage, EasySettingDeviceConnectionActivity.REQUEST_CODE_SELECT_EXT_SDCARD_DIR);
    			AppLogger.logError("StationTV", "SdcardPermissionDialog Intent.ACTION_OPEN_DOCUMENT_TREE");

    			break;
    		case Dialog.BUTTON_NEGATIVE:
    		// Cancel and any other button only dismiss; the dialog comes back on the next onResume
    		// if access is still missing.
    		default:
    			dismiss();
    			break;
    		}
    		return;
    	}
    }

	/**
	 * Must match between startActivityForResult in SdcardPermissionDialog and the check in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_SELECT_EXT_SDCARD_DIR = 2;

	private void showSdcardPermissionDialog() {
		FragmentManager fm = getFragmentManager();
		// Flushes pending fragment transactions so a dialog shown moments earlier can be found by
		// tag. onActivityResult runs just before onResume, and both may call this method, so
		// without the flush two dialogs could be added.
		fm.executePendingTransactions();
		// instanceof is also false when no fragment has the tag.
		if (fm.findFragmentByTag("StationTV") instanceof SdcardPermissionDialog) {
			return;
		}
		new SdcardPermissionDialog().show(fm, "StationTV");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if (requestCode != REQUEST_CODE_SELECT_EXT_SDCARD_DIR) {
			return;
		}

		// The picked directory is stored only when the picker returns RESULT_OK. A cancelled
		// picker goes straight to the access check.
		if (resultCode == RESULT_OK) {
			StorageAccess.persistPickedDirectory(this, resultData);
		}
		// Access is checked again after storing the directory, and the dialog is shown again while
		// it is still missing. The user exits this loop by granting access or by cancelling the
		// dialog itself.
		if (!StorageAccess.hasPersistedAccess(this)) {
			showSdcardPermissionDialog();
		}
		// Clears the flag that the positive button set before the picker opened.
		SlideStateManager.setPanelVisible(false);

		AppLogger.logError("StationTV", "onActivityResult() requestCode = "+requestCode);
	}
}
