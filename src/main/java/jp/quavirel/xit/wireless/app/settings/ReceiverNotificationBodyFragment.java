/*
 * Shows one notification body by inflating the body layout and putting the "body" argument string
 * into its text view.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

public final class ReceiverNotificationBodyFragment extends Fragment {

	/**
	 * Callers must put the text under this key in the arguments before the fragment is shown,
	 * because onCreateView reads it from getArguments().
	 */
	public static final String ARGUMENT_KEY_BODY = "body";

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears the static back flag that the list and level screens set to true.
		SettingsPreferences.sBackFinishEnabled = false;

		View view = inflater.inflate(R.layout.settings_receiver_notification_body, container, false);

		TextView bodyView = (TextView)view.findViewById(R.id.text_view_body);
		if (bodyView != null) {
			Bundle arguments = getArguments();
			bodyView.setText(arguments.getString(ARGUMENT_KEY_BODY));
		}

		return view;
	}
}
