/*
 * Shows the full text of one station notification, passed in the arguments under ARGUMENT_KEY_BODY
 * by StationNotificationFragment.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

public final class StationNotificationBodyFragment
		extends Fragment
{
	public static final String ARGUMENT_KEY_BODY = "body";

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// This detail screen sets the shared back flag false; the list screen sets it back to true
		// when its view is rebuilt.
		SettingsPreferences.sBackFinishEnabled = false;

		View mainView = inflater.inflate(R.layout.settings_station_notification_body, container, false);
		if (null == mainView) {
			return mainView;
		}
		TextView bodyView = (TextView)mainView.findViewById(R.id.text_view_body);
		if (null == bodyView) {
			return mainView;
		}
		// The arguments must be set before display; StationNotificationFragment always supplies
		// them.
		bodyView.setText(getArguments().getString(ARGUMENT_KEY_BODY));
		return mainView;
	}
}
