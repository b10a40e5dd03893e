/*
 * Shows the app-initialization screen: a button entry that opens an OK/Cancel confirmation. The
 * button is disabled unless the channel index is 0. OK resets the stored preferences, deletes the
 * channel-list XML data and finishes the host with result code -3. The static
 * showAppInitializeDialog gives the same callback to both buttons, so the callback tells them
 * apart by which.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.ChannelListManager;
import jp.quavirel.xit.wireless.app.AppPreferences;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

/**
 * 初期化設定画面 [アプリの初期化] の設定をフラグメント上に作成する.
 */
public final class ApplicationInitializePrefsFragment extends ATPreferenceFragment
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_app_init);

		// アプリケーションの初期化
 		DescriptionButtonPreference appInitPs = (DescriptionButtonPreference)findPreference(getString(R.string.preference_key_app_init));
		if (appInitPs != null)
		{
			// The button is disabled for any nonzero channel index, but the listener is still
			// attached below.
			if (DeviceModeConfig.getChannelIndex() != 0)
			{
				appInitPs.setButtonEnabled(false);
			}
			final ApplicationInitializePrefsFragment fragment = this;
			appInitPs.setButtonClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Ignores the tap while another dialog is showing, so confirmations are not
					// stacked.
					if (AlertDialogFragment.isShowingDialog() == true)
					{
						return;
					}

					final Activity activity = fragment.getActivity();
					showAppInitializeDialog(activity, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Cancel also reaches this callback with BUTTON_NEGATIVE and changes
							// nothing.
							if (which == DialogInterface.BUTTON_POSITIVE) // OK
							{
								// Initialize
								AppPreferences.resetPreferences(activity, true);
								ChannelListManager.getInstance().deleteXmlData(activity);

								// Runs after both resets, so the host closes only once the
								// preferences and channel data are cleared.
								fragment.finishPreferences(activity, -3);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Static, so it can be called without a fragment instance; the caller's callback must handle
	 * both buttons.
	 */
	public static void showAppInitializeDialog(Activity activity, DialogInterface.OnClickListener callback)
	{
		AlertDialogFragment.AlertDialogBuilder dialog = new AlertDialogFragment.AlertDialogBuilder(activity);
		dialog.setMessage(activity.getString(R.string.label_setting_tuner_init_notification));
		dialog.setPositiveButton(R.string.label_general_ok, callback);
		dialog.setNegativeButton(R.string.label_general_cancel, callback);
		AlertDialogFragment.show(activity, dialog);
	}
}
