package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ScreenActivity;

public class ATScreenActivity extends ScreenActivity
		implements View.OnSystemUiVisibilityChangeListener,
				   PopupMenu.OnMenuItemClickListener, MessageHandler {

	// Handle phone events
	PhoneStateListener phoneStateListener = null;

	/**
	 * Any change reported for the observed content re-stores the headset volume. Callbacks run on
	 * the Handler passed to the constructor.
	 */
	public class ContentChangeObserver extends ContentObserver {
		public ContentChangeObserver(Handler handler) {
			super(handler);
		}

		/**
		 * The default ContentObserver behaviour is kept: no callback for changes made through this
		 * observer itself.
		 */
		@Override public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Runs for self changes too, whenever they are delivered, because selfChange is not
			// checked.
			storeHeadsetVolume();
		}
	}

	/**
	 * Error dialog with no way back into the app: OK or a dismiss key closes it and exits. Nested
	 * fragment classes are public static so the framework can recreate them after a configuration
	 * change.
	 */
	public static final class HDMIConnectedErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_hdmi_connected)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Dismiss first, then look up the host. getActivity() is null once the
					// fragment is detached, and then only the dismiss happens.
					dismiss();
					Activity activity = getActivity();
					// Exits only when the host is an ATScreenActivity. Any other host just sees
					// the dialog close.
					if((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity)activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity)activity;
				if(actSplash.isDismissKeyEvent(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			// Returning true consumes every key, including Back, so the dialog never cancels on
			// its own. The only ways out are the OK button or a key that isDismissKeyEvent
			// accepts, and both end the application.
			return true;
		}
	}

	public static final class BluetoothConnectedErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_bluetooth_connected)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity)activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity)activity;
				if(actSplash.isDismissKeyEvent(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}

	public static final class UsbAudioConnectedErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_usb_audio_connected)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity)activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity)activity;
				if(actSplash.isDismissKeyEvent(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}

	/**
	 * Unlike the other error dialogs, this one has no key listener, so Back cancels it normally.
	 * OK only dismisses it and the application keeps running.
	 */
	public static final class TunerTimeoutErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_at_tuner_timeout)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			// Outside touches are ignored so the message cannot be skipped by tapping past it.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					break;
				default:
					break;
			}
		}
	}

	public static final class YbbCertErrorDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_ybb_cert_failed)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismiss();
					Activity activity = getActivity();
					if ((activity != null) && (activity instanceof ATScreenActivity)) {
						ATScreenActivity actSplash = (ATScreenActivity) activity;
						actSplash.exitApplication();
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof ATScreenActivity) {
				ATScreenActivity actSplash = (ATScreenActivity) activity;
				if (actSplash.isDismissKeyEvent(event)) {
					dismiss();
					actSplash.exitApplication();
				}
			}
			return true;
		}
	}
	
	enum AspectRatio {
		ASPECT_RATIO_16_9,
		ASPECT_RATIO_4_3,
	};

	int aspectRatioMode = 0;
}
