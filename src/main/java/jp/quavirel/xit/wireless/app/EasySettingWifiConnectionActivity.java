/*
 * Acts as the Wi-Fi connection step of the easy-setting flow, with a back button and a next
 * button. Back, either the button or the back key, opens EasySettingDeviceConnectionActivity, and
 * next opens EasySettingDeviceSearchActivity. Both paths finish this activity, so it does not stay
 * under the screen it opens. While the screen is in the foreground it keeps the display on. The
 * help menu item opens ATHelpActivity once per resume, guarded by helpShown.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import jp.quavirel.lucastation.wireless.app.R;

import jp.quavirel.xit.common.BaseActivity;

public class EasySettingWifiConnectionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set once help has been opened, so that repeated taps start only one help activity; it is
	 * cleared in onCreate and onResume, so help can be opened again after returning.
	 */
	private boolean helpShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_easy_setting_wifi_connection);

		findViewById(jp.quavirel.lucastation.wireless.app.R.id.easy_setting_next_button).setOnClickListener(this);
		findViewById(jp.quavirel.lucastation.wireless.app.R.id.easy_setting_back_button).setOnClickListener(this);

		helpShown = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The keep-screen-on flag is paired with onResume, so the display is held on only while
		// this screen is visible.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		helpShown = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(jp.quavirel.lucastation.wireless.app.R.menu.menu_easy_setting_help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == jp.quavirel.lucastation.wireless.app.R.id.general_help_menu) {
			// A second tap before the activity is paused and resumed is ignored.
			if (!helpShown) {
				Intent intent = new Intent(this, ATHelpActivity.class);
				startActivity(intent);
			}
			helpShown = true;
		}
		// Every item, including ids other than the help item, is reported as handled without
		// calling super.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		// If BaseActivity's handleBackKey returns false, the key is reported as not consumed and
		// no navigation happens.
		if (!handleBackKey(event)) {
			return false;
		}

		// 戻るキーを押した場合も機器接続画面に戻る
		Intent intent = new Intent(this, EasySettingDeviceConnectionActivity.class);
		startActivity(intent);
		finish();

		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == jp.quavirel.lucastation.wireless.app.R.id.easy_setting_back_button) {
			// 「無線ＬＡＮで接続」から機器接続画面に戻る
			Intent backIntent = new Intent(this, EasySettingDeviceConnectionActivity.class);
			startActivity(backIntent);
			finish();
		} else if (id == jp.quavirel.lucastation.wireless.app.R.id.easy_setting_next_button) {
			// 「無線ＬＡＮで接続」から「機器の検索」に移行する
			Intent nextIntent = new Intent(this, EasySettingDeviceSearchActivity.class);
			// The search screen is started with the boolean extra "IsFirst" set to true.
			nextIntent.putExtra("IsFirst", true);
			startActivity(nextIntent);
			finish();
		}
	}
}
