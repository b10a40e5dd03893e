/*
 * Shows the iCommand settings screen and keeps it in step with the tuner service through numbered
 * messages. onResume binds to the service and asks for the connection state (11007) and the
 * current iCommand settings (8006). The 8006 reply goes to setICommandInfo, which enables the
 * entries and fills in their summaries. The settings entry opens ICommandDialog, whose OK button
 * sends a new user name, password and interval as 8007. The test entry shows a spinner and sends
 * 8008, and handleMessage closes the spinner and shows the outcome when the 8008 reply arrives.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Date;

import jp.co.quavirel.AirTunerService.Message.iCommandSettings;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.DeviceConnectionManager;

/**
 * 設定画面のプリファレンス設定.
 */
public final class ICommandPrefsFragment extends ATPreferenceFragment implements MessageHandler {

	public static final String TAG = "StationTV";

	/**
	 * Built at the end of onCreate, after the test listener is registered; that listener only runs
	 * on a click, so the dialog exists by the time it is shown.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Static so that the static nested ICommandDialog can write it and this fragment can read it
	 * when the 8007 reply comes in.
	 */
	static String user_name_ = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsPreferences.sBackFinishEnabled = true;
		addPreferencesFromResource(R.xml.settings_preferences_icommand);

		final PreferenceScreen pref = (PreferenceScreen)findPreference(
				getString(R.string.preference_key_icommandsetting));
		if (pref!=null) {
			// Both entries start disabled and only become usable after an 8006 reply passes
			// through setICommandInfo.
			pref.setEnabled(false);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new ICommandDialog().show(getFragmentManager(), TAG);
					return false;
				}
			});
		}

		final PreferenceScreen pref_test = (PreferenceScreen)findPreference(
				getString(R.string.preference_key_icommandtest));
		if (pref_test!=null) {
			pref_test.setEnabled(false);
			pref_test.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The spinner cannot be cancelled, so it stays up until the 8008 reply reaches
					// handleMessage and dismisses it.
					mProgressDialog.show();
					TunerServiceManager.getInstance().sendMessageWithParcel(
						null,
						8008,
						0,
						0,
						null,
						null,
						null);
					return false;
				}
			});
		}
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.label_setting_icommand_test_progress));
	}

	@Override
	public final void handleMessage(Message msg) {
		// Replies can still arrive after the fragment is destroyed; returning early keeps the code
		// from touching its preferences or activity.
		if (isDestroyed()) {
			return;
		}

		AppLog.verbose("Message Received.");
		switch (msg.what) {
		// Drops the latest service binding and registers the notify receiver again, the same
		// receiver that onPause unregisters.
		case 0:
			TunerServiceManager.getInstance().unbindLast();
			DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(null);
			break;

		// A 4007 notice is answered by requesting the settings again (8006), so the reply
		// refreshes the screen through setICommandInfo.
		case 4007:
			TunerServiceManager.getInstance().sendMessageWithParcel(null,
					8006, 0, 0, null, null, null);
			break;

		case 11007:
			if ((msg.arg1) == 0){
				//  切断時のコール
				onDisConnectAirTuner();
			}
			break;

		case 8007:
			// arg1 of 0 is taken as success; the summary only changes when the entry is enabled,
			// which means a settings reply has already arrived.
			if ((msg.arg1) == 0) {
				PreferenceScreen pref = (PreferenceScreen)findPreference(
						getString(R.string.preference_key_icommandsetting));
				// user_name_ is set by the dialog's OK handler just before it sends 8007. It stays
				// null until a dialog OK has happened (static, like the other panels' dialog links).
				if (pref!=null && pref.isEnabled()) {
					pref.setSummary(user_name_);
				}
			}
			break;

		case 8006:
			Bundle data = msg.getData();
			if (data==null) {
				return;
			}
			// Without the app's class loader, getParcelable could not unmarshal the
			// iCommandSettings class from the bundle.
			data.setClassLoader(getActivity().getClassLoader());
			iCommandSettings settings = data.getParcelable("iCommandSettings");

			setICommandInfo(settings);
			break;

		case 8008:
			// Closes the spinner opened by the test click; arg1 of 0 picks the login message, and
			// any other value picks the error message.
			mProgressDialog.dismiss();
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(getActivity());
			builder.setPositiveButton(R.string.label_general_ok, null);
			if ((msg.arg1) == 0) {
				builder.setMessage(R.string.label_setting_icommand_test_login);
			}
			else {
				builder.setMessage(R.string.label_setting_icommand_test_error);
			}
			AlertDialogFragment.show(getActivity(), builder);
			break;

		default:
			break;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		TunerServiceManager.getInstance().attach(this.getActivity());
		boolean bRet = TunerServiceManager.getInstance().bindService(this, SettingsPreferences.MESSENGER_ACTION);
		AppLog.verbose("bind = " + bRet);

		// The connection state is requested before the settings; each answer comes back through
		// handleMessage.
		TunerServiceManager.getInstance().sendMessageWithParcel(null,
				11007, 0, 0, null, null, null);

		TunerServiceManager.getInstance().sendMessageWithParcel(null,
				8006, 0, 0, null, null, null);
	}

	 @Override
	public final void onPause() {
		super.onPause();
        // The receiver removed here is registered again when handleMessage receives message 0.
        DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
	}

	 private void setICommandInfo(iCommandSettings settings) {
		// When remote control is in use, the entry shows the user name (the no-user label if the
		// name is null or empty), the sync line is built and the test entry is enabled; otherwise
		// the summary is the no-user label and the test entry is disabled.
		if (settings.getRemoteControlUsing()) {
			PreferenceScreen pref = (PreferenceScreen)findPreference(
					getString(R.string.preference_key_icommandsetting));
			if (pref!=null) {
				String name = settings.getiCommandUserName();
				if (name==null) {
					name = getString(R.string.label_setting_icommand_no_user);
				}
				else{
					if (name.isEmpty()) {
						name = getString(R.string.label_setting_icommand_no_user);
					}
				}
				pref.setEnabled(true);
				pref.setSummary(name);
			}
			Preference pref_infoe = findPreference(
					getString(R.string.preference_key_icommandlastestinfo));
			if (pref_infoe!=null) {
				long last = settings.getLastSyncTime();
				int res_code = settings.getICommandError();
				int iCommand_error = settings.getNetworkError();
				int airtuner_error = settings.getAirTunerError();
				// The sync time is multiplied by 1000 to get the milliseconds that Date expects,
				// so it is treated as seconds; for example 1,000,000 becomes 1,000,000,000 ms.
				final Date date = new Date(last * 1000L);
				final java.text.DateFormat dateFormat =
						android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
				final java.text.DateFormat timeFormat =
						android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());
				String tstr = dateFormat.format(date) + " " + timeFormat.format(date) + " ";
				// Every failure uses this colour; only the success branch replaces it with the
				// grey.
				int col_sw_err = 0xffff4444;
				// Any server code other than 200 or 304 is shown with its number, for example 500.
				// Otherwise a network code other than 200, or bit 0x800 in the tuner error, gives
				// the sync-error text. For example, res 304, network 200 and tuner 0x801 still
				// fail, because 0x801 & 0x800 is not 0.
				if ((res_code != 200) && res_code != (304)) {
					tstr += String.format(getString(R.string.label_setting_icommand_res_sync_svr_err), res_code);
				}
				else {
					if (iCommand_error!=200 || (airtuner_error & 0x800) != 0) {
						tstr += getString(R.string.label_setting_icommand_res_sync_err);
					}
					else {
						col_sw_err = 0xffbebebe;
						tstr += getString(R.string.label_setting_icommand_res_sync_succeed);
					}
				}
				SpannableString last_err_str = new SpannableString(tstr);
				// The colour span covers the whole string: date, time and result text.
				last_err_str.setSpan(new ForegroundColorSpan(col_sw_err), 0, last_err_str.length(), 0);
				pref_infoe.setSummary(last_err_str);


				// The test entry is enabled only when the sync-info entry exists, because this
				// code sits inside that null check.
				PreferenceScreen pref_test = (PreferenceScreen)findPreference(
						getString(R.string.preference_key_icommandtest));
				if (pref_test!=null) {
					pref_test.setEnabled(true);
				}
			}
		}
		else {
			PreferenceScreen pref = (PreferenceScreen)findPreference(
					getString(R.string.preference_key_icommandsetting));
			// The test entry is disabled only when the settings entry is found.
			if (pref!=null) {
				pref.setEnabled(true);
				pref.setSummary(R.string.label_setting_icommand_no_user);
				PreferenceScreen pref_test = (PreferenceScreen)findPreference(
						getString(R.string.preference_key_icommandtest));
				if (pref_test!=null) {
					pref_test.setEnabled(false);
				}
			}
		}
	}

	/**
	 *
	 *  iCommandダイアログ.
	 *
	 *
	 */
	@SuppressLint("ValidFragment")
	public static class ICommandDialog extends DialogFragment {

		/**
		 * Both fields are set in onCreateDialog and are then read by CheckDialogPositive and the
		 * OK handler.
		 */
		View mRootView = null;
		AlertDialog mMyAlertDialog = null;

		@Override
		public void onResume() {
			super.onResume();
			// By onResume the dialog has been created and shown, so its positive button can be
			// looked up; with both fields empty, OK starts out disabled.
			CheckDialogPositive();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final LayoutInflater inflater = (LayoutInflater) getActivity()
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			mRootView = inflater.inflate(R.layout.icommand_dialog, null);


			final EditText editTextLogin = (EditText) mRootView
					.findViewById(R.id.userNameEditText);
			if (editTextLogin!= null) {
				// The user name is capped at 199 printable ASCII characters; the password filter
				// gets 0, which means no length cap but still only printable characters.
				editTextLogin.setFilters(new InputFilter[]{new PrintableLengthFilter(199)});
				editTextLogin.addTextChangedListener(new TextWatcher() {

					// Each edit re-checks whether OK may be pressed.
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
						// テキスト変更後に呼ばれます
						CheckDialogPositive();
					}

					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
						// テキスト変更前に呼ばれます

					}

					public void afterTextChanged(Editable arg0) {
						// テキスト変更直後に呼ばれます
					}
				});
			}
			final EditText editTextPassword = (EditText) mRootView
					.findViewById(R.id.passwordEditText);
			if (editTextPassword!= null) {
				editTextPassword.setFilters(new InputFilter[]{new PrintableLengthFilter(0)});
				editTextPassword.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
						// テキスト変更後に呼ばれます
						CheckDialogPositive();
					}

					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
						// テキスト変更前に呼ばれます

					}

					public void afterTextChanged(Editable arg0) {
						// テキスト変更直後に呼ばれます
					}
				});
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setView(mRootView);


			builder.setPositiveButton(getText(R.string.label_general_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {

					String login_ = "";
					EditText editTextLogin = (EditText)mRootView
							.findViewById(R.id.userNameEditText);
					if (editTextLogin!= null) {
						login_ = editTextLogin.getText().toString();
					}
					String pass_ = "";
					EditText editText = (EditText)mRootView
							.findViewById(R.id.passwordEditText);
					if (editText!= null) {
						pass_ = editText.getText().toString();
					}

					iCommandSettings is = new iCommandSettings();

					is.setiCommandUserName(login_);
					is.setiCommandPassword(pass_);
					// 60 × 30 = 1800 is the value sent as the interval.
					final int MIN_30 = 60 * 30;
					is.setiCommandInterval(MIN_30);



					// The name is stored before sending so that the 8007 reply handler can show it
					// as the summary.
					user_name_ = login_;

					TunerServiceManager.getInstance().sendMessageWithParcel(
							null,
							8007,
							0,
							0,
							null,
							"iCommandSettings",
							is);
				}
			});
			builder.setNegativeButton(getText(R.string.label_general_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.setTitle(getText(R.string.label_setting_icommandsetting));

			mMyAlertDialog = builder.create();
			mMyAlertDialog.setCanceledOnTouchOutside(false);
			return mMyAlertDialog;
		}


        /**
         * OK is enabled only when both fields are non-empty; a field that cannot be found counts
         * as empty.
         */
        public void CheckDialogPositive() {
            Button btn3 = mMyAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            boolean canSendFlag = true;

            String login_ = "";
            EditText editTextLogin = (EditText)
                    mRootView.findViewById(R.id.userNameEditText);
            if (editTextLogin!= null) {
                login_ = editTextLogin.getText().toString();
            }
            if (login_.isEmpty()) {
                canSendFlag = false;
            }
            String pass_ = "";
            EditText editText = (EditText)
                    mRootView.findViewById(R.id.passwordEditText);
            if (editText!= null) {
                pass_ = editText.getText().toString();
            }
            if (canSendFlag) {
                if (pass_.isEmpty()) {
                    canSendFlag = false;
                }
            }
            if (btn3!=null) {
                btn3.setEnabled(canSendFlag);
            }

        }


        /**
         * Rejects an edit outright (by returning an empty replacement) when the resulting text has
         * any character outside space through tilde, or is longer than a non-zero maxLength;
         * otherwise it accepts the input unchanged.
         */
        private class PrintableLengthFilter implements InputFilter {

            private int maxLength = 0;
            public PrintableLengthFilter(int maxLength) {
                this.maxLength = maxLength;
            }

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        		String str = dest.toString();
        		// The edit is spliced into the existing text so the whole result is checked. For
        		// example, with 199 characters already present and a limit of 199, typing one more
        		// gives 200 and is rejected, and pasting "abé" is rejected as a whole.
        		str = str.substring(0, dstart) + source + str.substring(dend);

        		if (!str.isEmpty()) {
        			for (int i = 0; i < str.length(); ++i) {
        				char c = str.charAt(i);
        				if (            (' '  <= c&&c <= '~')) {
        				}
        				else {
        					return "";
        				}
        			}
        		}

            	if (maxLength!=0) {
            		if (str.length() > maxLength) {
            			return "";
            		}
            	}

                return source;
            }
        }
	}
}
