/*
 * Settings pane with no content of its own: it only defers onCreate to PreferenceFragment and
 * loads no preferences.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public final class CategoryDummyPrefsFragment extends PreferenceFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
