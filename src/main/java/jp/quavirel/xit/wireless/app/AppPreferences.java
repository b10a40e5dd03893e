/*
 * Reads and writes string and int values in a private SharedPreferences file named after the
 * package of EasySettingDeviceSearchActivity, and resets stored state. Each get or put method
 * opens the file again, and each put commits its one value at once. resetPreferences edits two
 * files in turn: first the one named by AppPrefs.packageName, then this class's own file. Its all
 * argument widens the reset from connection and history values to the viewing and audio settings
 * as well.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quavirel.xit.common.AppPrefs;

public final class AppPreferences {
    /**
     * The file name is the package name of EasySettingDeviceSearchActivity, so moving that class
     * to another package changes which file every method here reads.
     */
    public static final String prefsName = 
            jp.quavirel.xit.wireless.app.EasySettingDeviceSearchActivity.class.getPackage().getName();

    public static String getString(Context context, String key, String defaultString) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultString);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    public static int getInt(Context context, String key, int defaultInt) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultInt);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * When all is false, only device, pairing, search history, firmware and connect-mode values
     * are cleared; when true, the channel id and the quality, parental, audio, subtitle, zoom and
     * port settings are reset too.
     */
    public static void resetPreferences(Context context, boolean all) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = context.getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putBoolean("FirstKey", false);
        // Putting a null string removes the key, so later reads fall back to the caller's default.
        editor.putString("ContentProviderUriKey", null);
        if (all) {
            editor.putString("CurrentCHannelIdKey", null);
        }
        editor.commit();

        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("DeviceUrlKey",
                            null);
        editor.putString("DeviceUdnKey",
                            null);
        editor.putString("DeviceSerialNumberKey",
                            null);
        editor.putString("DeviceModelNameKey",
                            null);
        editor.putString("preference_key_pairing_key", null);
        // The count is read from the stored file, not the pending edits, so it reflects the value
        // before this reset; for example a count of 3 clears history0, history1 and history2, then
        // stores 0.
        int searchHistoryCount =
                    preferences.getInt("preference_key_keyword_history_count", 0);
        for (int i=0; i<searchHistoryCount; i++) {
            editor.putString("preference_key_keyword_history" + i, null);
        }
        editor.putInt("preference_key_keyword_history_count", 0);
        editor.putBoolean("DownloadFirmwareExist",
                            false);
        editor.putString("preference_key_watch_connect_mode", null);

        if (all) {
            editor.putString("preference_key_watch_quality", null);
            editor.putString("preference_key_watch_remote_quality", null);
            editor.putString("preference_key_parental", null);
            editor.putString("preference_key_label_pin_update", null);
            editor.putString("preference_key_multi_audio", null);
            editor.putString("preference_key_audio_bilingual", null);
            editor.putString("preference_key_bluetooth_audio_delay", null);
            editor.putString("preference_key_normal_audio_delay", null);
            editor.putBoolean("preference_key_flick_card_view", false);
            editor.putString("preference_key_subtiley", null);
            editor.putString("preference_key_textsuper", null);
            // Zoom is set to true and the port to 0 instead of being removed, so later reads get
            // these values rather than the caller's default.
            editor.putBoolean("preference_key_keyword_screen_zoom", true);
            editor.putInt("preference_key_upnp_tunnel_port", 0);
        }
        editor.commit();

        // Runs only after both files have been committed.
        ATHelpActivity.clearPageUrl();
    }

}
