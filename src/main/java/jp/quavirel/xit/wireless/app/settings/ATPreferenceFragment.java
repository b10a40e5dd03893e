/*
 * Base preference fragment for the settings screens. It tracks whether the fragment is alive
 * between onCreate and onDestroy. Its finish helpers act only when the host is a
 * SettingsPreferences: they write a result code to both the static SettingsPreferences.resultCode
 * and setResult, then finish the activity. Subclasses call these helpers from dialog and button
 * callbacks, and onDisConnectAirTuner ends in finishAndSearchDevice. With any other host activity,
 * every helper does nothing.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

public class ATPreferenceFragment extends PreferenceFragment
{
	/**
	 * Starts true, so isDestroyed reports true before onCreate runs; onCreate clears it and
	 * onDestroy sets it again.
	 */
	private boolean isDestroyed_ = true;

	///***********************************************************************************
	/// Alert Dialog
	protected void onDisConnectAirTuner()
	{
		// With channel index 3 no dialog is shown and the activity stays open.
		if (DeviceModeConfig.getChannelIndex() == 3)
			return;

		// Captured as final so the OK listener finishes the same activity that showed the dialog.
		final Activity activity = getActivity();
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
		builder.setMessage(R.string.error_at_com_1001);
		builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK finishes the host with result code -2.
				finishAndSearchDevice(activity);
			}
		});
		AlertDialogFragment.show(activity, builder);
	}

	///***********************************************************************************
	/// Activity間通信 (SettingsPreferences へ結果コードを返して終了する)

	protected void finishAndChannelChanged(Activity activity)
	{
		if (activity instanceof SettingsPreferences)
		{
			SettingsPreferences sp = (SettingsPreferences) activity;
			// The static field and setResult get the same value, so code reading either one after
			// finish sees -4.
			SettingsPreferences.resultCode = -4;
			sp.setResult(-4);
			sp.finish();
		}
	}

	protected void setChannelChangedResultCode(Activity activity)
	{
		if (activity instanceof SettingsPreferences)
		{
			// Unlike the other helpers, this only raises a static flag; it neither sets a result
			// nor finishes.
			SettingsPreferences.sSettingFlag = true;
		}
	}

	protected void finishAndSearchDevice(Activity activity)
	{
		if (activity instanceof SettingsPreferences)
		{
			SettingsPreferences sp = (SettingsPreferences) activity;
			SettingsPreferences.resultCode = -2;
			sp.setResult(-2);
			sp.finish();
		}
	}

	protected void finishApp(Activity activity)
	{
		// Delegates with result code -1.
		finishApp(activity, -1);
	}

	protected void finishApp(Activity activity, int resultCode)
	{
		if (activity instanceof SettingsPreferences)
		{
			SettingsPreferences sp = (SettingsPreferences) activity;
			SettingsPreferences.resultCode = resultCode;
			sp.setResult(resultCode);
			sp.finish();
		}
	}

	protected void finishPreferences(Activity activity, int resultCode)
	{
		if (activity instanceof SettingsPreferences)
		{
			SettingsPreferences sp = (SettingsPreferences) activity;
			SettingsPreferences.resultCode = resultCode;
			sp.setResult(resultCode);
			sp.finish();
		}
	}


	///***********************************************************************************
	/// Lifecycle override
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Cleared here so subclasses such as AppendPrefsFragment start handling messages once
		// created.
		isDestroyed_ = false;
		SettingsPreferences.sBackFinishEnabled = true;
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so any isDestroyed check made during teardown already sees
		// true.
		isDestroyed_ = true;
		super.onDestroy();
	}

	public boolean isDestroyed()
	{
		return isDestroyed_;
	}
}
