/*
 * Builds the app-info screen from settings_preferences_appinfo and shows the app's version name as
 * the summary of the version entry. Tapping the license entry assembles license text from bundled
 * assets and shows it in an OK-only dialog. The text is joined in a fixed order:
 * iCommandLicense.txt only in mode 1, then License.txt always, then RemoteLicense.txt only when
 * the cloud plugin is installed. A failure while opening or reading one asset ends that asset
 * alone, keeping any lines read before it, and the dialog is still shown.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 * アプリの情報画面をフラグメントとして表示する.
 */

public final class AppInfoPrefsFragment extends PreferenceFragment
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_appinfo);

		// The cast expects the key to map to an UnClickablePreference; the null check covers a
		// layout without that key.
		UnClickablePreference versionPreference = (UnClickablePreference)findPreference(getString(R.string.preference_key_appinfo_version_ps));
		if(versionPreference != null)
		{
			versionPreference.setSummary(AppUtils.getVersionName((Context) getActivity()));
		}
		PreferenceScreen licensePs = (PreferenceScreen) findPreference(getString(R.string.preference_key_appinfo_licenseinfo_ps));
		if (licensePs != null)
		{
			// Held so the anonymous listener can reach the fragment's activity when the tap
			// arrives.
			final AppInfoPrefsFragment fragment = this;
			licensePs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference paramPreference) {
					// Returning true while a dialog is already up consumes the tap, so a second
					// license dialog is never stacked on the first.
					if (AlertDialogFragment.isShowingDialog() == true)
					{
						return true;
					}

					Activity activity = fragment.getActivity();
					AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
					LayoutInflater inflater = LayoutInflater.from(activity);

					// A null listener makes OK simply close the dialog.
					builder.setPositiveButton(R.string.label_general_ok, null);
					View dialogView = inflater.inflate(R.layout.settings_license_dialog_at, null);

					StringBuilder sb = new StringBuilder();
					// Mode 1 also makes the image view visible and puts its license text first in
					// the dialog.
					if (DeviceModeConfig.getMode() == 1)
					{
						((ImageView) dialogView.findViewById(R.id.icommand_log_imageview)).setVisibility(View.VISIBLE);

						BufferedReader reader = null;
						try {
							InputStream inStream = getActivity().getAssets().open("iCommandLicense.txt");
							reader = new BufferedReader(new InputStreamReader(inStream));
							String line;
							while((line = reader.readLine()) != null)
							{
								// readLine strips line terminators, so each line gets one newline
								// back; a three-line file adds three newlines.
								sb.append(line + "\n");
							}
						} catch (Exception e) {
						} finally {
							try{
								// The reader is still null when open throws, so close is only
								// attempted on a reader that was actually built.
								if(reader != null)
								{
									reader.close();
								}
							} catch (Exception e) {
							}
						}
					}
					// License.txt is read in every mode, after any mode-1 text.
					BufferedReader reader = null;
					try {
						InputStream inStream = getActivity().getAssets().open("License.txt");
						reader = new BufferedReader(new InputStreamReader(inStream));
						String line;
						while((line = reader.readLine()) != null)
						{
							sb.append(line + "\n");
						}
					} catch (Exception e) {
					} finally {
						try{
							if(reader != null)
							{
								reader.close();
							}
						} catch (Exception e) {
						}
					}

					if(DeviceModeConfig.hasCloudPluginInstalled(getActivity()))
					{
						// Reset so that, if open fails below, the finally block does not close the
						// earlier License.txt reader a second time.
						reader = null;
						try {
							InputStream inStream = getActivity().getAssets().open("RemoteLicense.txt");
							reader = new BufferedReader(new InputStreamReader(inStream));
							String line;
							while((line = reader.readLine()) != null)
							{
								sb.append(line + "\n");
							}
						} catch (Exception e) {
						} finally {
							try{
								if(reader != null)
								{
									reader.close();
								}
							} catch (Exception e) {
							}
						}
					}

					TextView licenseTextView = (TextView) dialogView.findViewById(R.id.text_view_license);
					// If the layout lacks this id, the collected text is dropped, but the dialog
					// is still shown.
					if(licenseTextView != null)
					{
						licenseTextView.setText(sb);
					}

					builder.setView(dialogView);
					AlertDialogFragment.show(activity, builder);
					// True marks the click as handled.
					return true;
				}
			});
		}
	}
}
