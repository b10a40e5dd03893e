/*
 * Shows the flick-card large-view checkbox and keeps its value in the SharedPreferences file named
 * by AppPreferences.prefsName instead of the framework's default storage. onCreate loads the
 * stored flag first and then sets the checkbox from it. The change listener writes the new value
 * itself and updates the checkbox by hand.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.AppPreferences;

/**
 * The fragment for view settings preference screen.
 */
public class ViewSettingsFragment extends PreferenceFragment {
    private CheckBoxPreference flickCardViewPreference_ = null;
    /**
     * In-memory copy of the stored flag; the checkbox is always set from it, so it must be loaded
     * before setChecked.
     */
    private boolean flickCardLargeView_ = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsPreferences.sBackFinishEnabled = true;

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings_preference_viewsettings);

        // Load settings
        laodSettings();

        // Flick card view
        flickCardViewPreference_ = (CheckBoxPreference) findPreference(getString(R.string.preference_key_viewsettings_flickcard));
        if (flickCardViewPreference_ != null) {
            flickCardViewPreference_.setChecked(flickCardLargeView_);

            flickCardViewPreference_.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;
                    // A change to the same value is ignored; otherwise the new value is committed
                    // and the checkbox is set from the updated field.
                    if (isChecked != flickCardLargeView_) {
                        setFlickCardViewSettings(isChecked);
                        flickCardViewPreference_.setChecked(flickCardLargeView_);
                    }
                    // Returning false stops the framework from storing the value itself. Only
                    // setFlickCardViewSettings persists it, and the checkbox changes only through
                    // the setChecked call above.
                    return false;
                }
            });
        }
    }

    private void laodSettings() {
        SharedPreferences appPreferences = getActivity().getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);

        // A missing key reads as false, so the checkbox starts unchecked until a value has been
        // saved.
        flickCardLargeView_ = appPreferences.getBoolean("preference_key_flick_card_view", false);
    }

    private void setFlickCardViewSettings(boolean largeView) {
        flickCardLargeView_ = largeView;

        SharedPreferences appPreferences = getActivity().getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPreferences.edit();

        editor.putBoolean("preference_key_flick_card_view", largeView);

        // commit writes synchronously, so the flag is stored before the listener returns.
        editor.commit();
    }
}
