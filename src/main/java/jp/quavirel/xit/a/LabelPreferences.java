/*
 * Reads and writes three display settings in a SharedPreferences file named after this class's
 * package. Each call reopens the file with MODE_MULTI_PROCESS, which reloads it when another
 * process has changed it. Each setter writes with commit, which blocks until the value is saved,
 * and its result is ignored.
 */
package jp.quavirel.xit.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class LabelPreferences {

	public static final String packageName = LabelPreferences.class.getPackage().getName();

	public static boolean isLabelViewPoint(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
		// Defaults to true when never set; isLabelThumbnailCommunication uses the same default.
		return prefs.getBoolean(PreferenceKey.KEY_LABEL_VIEW_POINT, true);
	}

	public static void setLabelViewPoint(Context context, boolean visible) {
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PreferenceKey.KEY_LABEL_VIEW_POINT, visible);
		edit.commit();
	}

	public static boolean isLabelThumbnailCommunication(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
		return prefs.getBoolean(PreferenceKey.KEY_LABEL_THUMBNAIL_COMMUNICATION, true);
	}

	public static void setLabelThumbnailCommunication(Context context, boolean enabled) {
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PreferenceKey.KEY_LABEL_THUMBNAIL_COMMUNICATION, enabled);
		edit.commit();
	}

	public static int getLabelEpgMagnificationRatio(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
		// Returns -1 when no ratio has ever been stored, so callers can tell an unset value from a
		// saved one.
		return prefs.getInt(PreferenceKey.KEY_LABEL_EPG_MAGNIFICATION_RATIO, -1);
	}

	public static void setLabelEpgMagnificationRatio(Context context, int ratio) {
		SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PreferenceKey.KEY_LABEL_EPG_MAGNIFICATION_RATIO, ratio);
		edit.commit();
	}

	/**
	 * These key strings are what is stored on disk; renaming one makes the getters fall back to
	 * their defaults for values saved earlier.
	 */
	private final static class PreferenceKey {
		// 視聴地点情報表示
		public static final String KEY_LABEL_VIEW_POINT = "preference_key_label_view_point";

		// サムネイル連携
		public static final String KEY_LABEL_THUMBNAIL_COMMUNICATION = "preference_key_label_thumbnail_communication";

		// EPG表示サイズ
		public static final String KEY_LABEL_EPG_MAGNIFICATION_RATIO = "preference_key_label_epg_magnification_ratio";
	}

}
