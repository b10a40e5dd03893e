/*
 * Shows the current connection mode as the summary of a non-clickable preference, with the label
 * chosen by DeviceModeConfig.getChannelIndex().
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

public final class ConnectModePrefsFragment extends PreferenceFragment {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the shared back flag to true, as the list screens here do; CopyLogBodyFragment sets
        // it to false.
        SettingsPreferences.sBackFinishEnabled = true;
        addPreferencesFromResource(R.xml.settings_preferences_connect_mode);

        final UnClickablePreference p = (UnClickablePreference)findPreference(getString(R.string.preference_key_connect_mode_ps));
        if (p != null) {
            // Indexes 0 to 3 each pick a label, and any other index leaves the summary empty. Each
            // check reads the index again.
            String summary = "";
            if(0 == DeviceModeConfig.getChannelIndex()) {
                summary = getString(R.string.label_connect_mode_button_inside);
            }
            if(1 == DeviceModeConfig.getChannelIndex()) {
                summary = getString(R.string.label_connect_mode_button_outside);
            }
            if(2 == DeviceModeConfig.getChannelIndex()) {
                summary = getString(R.string.label_connect_mode_button_outside_only_reservation);
            }
            if(3 == DeviceModeConfig.getChannelIndex()) {
                summary = getString(R.string.label_connect_mode_button_play_copy_content);
            }
            p.setSummary(summary);
        }

    }
}
