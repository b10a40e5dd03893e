/*
 * Displays one copy log message in a single text view; the message comes from the fragment
 * arguments under ARGUMENT_KEY_BODY.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

public final class CopyLogBodyFragment extends Fragment {
    public static final String ARGUMENT_KEY_BODY = "body";

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Unlike the list screens, this screen sets the shared back flag to false.
        SettingsPreferences.sBackFinishEnabled = false;
        final View view = inflater.inflate(R.layout.settings_copy_log_body, container, false);
        final TextView bodyTextView = (TextView) view.findViewById(R.id.text_view_body);
        if(bodyTextView != null) {
            // Arguments must be set before the view is created; CopyLogFragment sets them when it
            // opens this screen.
            final Bundle arguments = getArguments();
            final String body = arguments.getString(ARGUMENT_KEY_BODY);
            bodyTextView.setText(body);
        }
        return view;
    }
}
