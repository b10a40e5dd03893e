/*
 * Records in the app's private preferences, named after the FirstActivity package, that first-run
 * setup is done.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 共通定数定義 クラス
 * 
 */
public final class AppPrefs {

	/**
	 * 共通定数
	 */

	/** パッケージ名 */
	public static final String packageName = FirstActivity.class
			.getPackage().getName();

	/** 共通メソッド */

	// 初回起動フラグを設定する
	public static void markFirstRunDone(Context context) {
		SharedPreferences prefs= context.getSharedPreferences( AppPrefs.packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("FirstKey", true);

		// The same commit also clears the channel-scan flag; commit writes to disk synchronously.
		editor.putBoolean("ChannelScanKey", false);
		
		editor.commit();
	}
}
