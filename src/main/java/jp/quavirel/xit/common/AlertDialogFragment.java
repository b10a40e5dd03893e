/*
 * Shows alert dialogs built with AlertDialogBuilder through a DialogFragment tagged "dialog", and
 * each call to show replaces the previous one. show() stores the dismiss listener in a static
 * field, removes any earlier "dialog" fragment and passes the builder in the fragment arguments.
 * onCreateDialog builds the AlertDialog from that builder and applies the extra settings it
 * recorded. The listener and the showing flag are static, so every instance shares them, and
 * onDestroy resets them only for the fragment that is still current.
 */
package jp.quavirel.xit.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.Serializable;

import jp.quavirel.lucastation.wireless.app.R;

public final class AlertDialogFragment extends DialogFragment {
	/**
	 * Shared by all instances: show() overwrites it, onCreate clears it on restore, and onDestroy
	 * of the current fragment calls it.
	 */
	private static transient DialogInterface.OnDismissListener mDismissListener;
	/**
	 * Set to true at the end of show() and cleared only by onDestroy of the current fragment, so
	 * destroying a replaced fragment leaves it true.
	 */
	private static boolean showing_dialog_;
    public final static boolean isShowingDialog() { return showing_dialog_; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored dialog is closed, not rebuilt: its builder belongs to the destroyed activity,
        // or, after the process was killed, comes back without its base builder. A dismiss
        // listener still set was the old fragment's, and its onDestroy has already run it.
        if (savedInstanceState != null) {
            mDismissListener = null;
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
    	// isCurrent is true when no "dialog" fragment is found or when the one found is this
    	// fragment. Example: show() is called twice. When the first fragment is destroyed, the
    	// second one is found, so the first fragment neither runs the listener, which now belongs
    	// to the second call, nor clears the flag.
    	FragmentManager manager = getFragmentManager();
    	Fragment current = manager != null ? manager.findFragmentByTag("dialog") : null;
    	boolean isCurrent = current == null || current == this;
    	if (isCurrent && mDismissListener != null) {
    		// Runs only when this fragment is the current dialog, and the listener receives null
    		// rather than a dialog.
    		mDismissListener.onDismiss(null);
    	}
    	super.onDestroy();
    	if (isCurrent) showing_dialog_ = false;
    }

    /**
     * Records the buttons, listeners, cancelable flag and custom view it is given, because
     * AlertDialog.Builder exposes none of them; onCreateDialog reads them back. Fields marked
     * transient are not kept when the object is serialized.
     */
    public final static class AlertDialogBuilder extends AlertDialog.Builder implements Serializable {
        private final transient Context context;
        private boolean cancelable = true;
        private boolean adjustForSoftInput = false;
        private boolean buttonListenersEnabled = true;
        private transient View customView = null;
        private CharSequence positiveText = null;
        private transient DialogInterface.OnClickListener positiveListener = null;
        private CharSequence negativeText = null;
        private transient DialogInterface.OnClickListener negativeListener = null;
        private CharSequence neutralText = null;
        private transient DialogInterface.OnClickListener neutralListener = null;
		/**
		 * Defaults to false and is applied to every dialog in onCreateDialog, so touching outside
		 * cancels the dialog only when this has been set.
		 */
		private boolean canceledOnTouchOutside = false;
        public AlertDialogBuilder(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public final AlertDialog.Builder setView(View view) {
            // Kept so that onCreateDialog can detach the view from an earlier parent before
            // building the dialog again.
            customView = view;
            return super.setView(view);
        }

        @Override
        public AlertDialog.Builder setItems(CharSequence[] items,
                DialogInterface.OnClickListener listener) {
            return super.setItems(items, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items,
                int checkedItem, DialogInterface.OnClickListener listener) {
            return super.setSingleChoiceItems(items, checkedItem, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter,
                int checkedItem, DialogInterface.OnClickListener listener) {
            return super.setSingleChoiceItems(adapter, checkedItem, listener);
        }

        @Override
        public final AlertDialog.Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return super.setCancelable(cancelable);
        }

        @Override
        public final AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return super.setPositiveButton(text, listener);
        }

        /**
         * Resolves the string and goes through the CharSequence overload, so the text and listener
         * are recorded either way; the negative and neutral overloads work the same way.
         */
        @Override
        public final AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(textId), listener);
        }

        @Override
        public final AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return super.setNegativeButton(text, listener);
        }

        @Override
        public final AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(textId), listener);
        }

        @Override
        public final AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return super.setNeutralButton(text, listener);
        }

        @Override
        public final AlertDialog.Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getString(textId), listener);
        }

        public final View getCustomView() {
            return customView;
        }

        public final boolean isCancelable() {
            return cancelable;
        }

        public final boolean isAdjustForSoftInput() {
            return adjustForSoftInput;
        }

        /**
         * Not chainable; when true, onCreateDialog asks for the soft keyboard to be shown.
         */
        public final void setAdjustForSoftInput(boolean adjustForSoftInput) {
            this.adjustForSoftInput = adjustForSoftInput;
        }

        public final boolean isButtonListenersEnabled() {
            return buttonListenersEnabled;
        }

        /**
         * When false, the show listener in onCreateDialog rewires the buttons so that a click runs
         * the listener but leaves the dialog open.
         */
        public final AlertDialog.Builder setButtonListenersEnabled(boolean buttonListenersEnabled) {
            this.buttonListenersEnabled = buttonListenersEnabled;
            return this;
        }

        public final DialogInterface.OnClickListener getPositiveListener() {
            return positiveListener;
        }

        public final DialogInterface.OnClickListener getNegativeListener() {
            return negativeListener;
        }

        public final DialogInterface.OnClickListener getNeutralListener() {
        	return neutralListener;
        }

        /**
         * Only recorded here and not passed to the base builder; onCreateDialog applies it to the
         * dialog.
         */
        public final void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        	this.canceledOnTouchOutside = canceledOnTouchOutside;
        }

    }

    public final static void show(Activity activity, AlertDialogBuilder builder) {
        show(activity, builder, null);
    }

    public final static void show(Activity activity, AlertDialogBuilder builder,
			DialogInterface.OnDismissListener listener) {
		// Stored before the null checks, so an early return still replaces the listener left by
		// any earlier call.
		mDismissListener = listener;
		if (activity == null || builder == null) return;

        FragmentManager fm = activity.getFragmentManager();
        if (fm == null) return;

        // The previous "dialog" fragment is removed in the same transaction that adds the new one,
        // which keeps one current dialog under that tag. If no transaction is available, show(fm,
        // tag) is used instead.
        FragmentTransaction ft = fm.beginTransaction();
        if (ft != null) {
        	Fragment prev = fm.findFragmentByTag("dialog");
        	if (prev != null) {
        		ft.remove(prev);
        	}
        }

        Bundle arg = new Bundle();
        // The builder itself travels in the arguments, which is why it implements Serializable.
        arg.putSerializable(SERIAL_KEY_BUILDER, builder);

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(arg);
        // DialogFragment applies its own cancelable flag to the dialog it shows, overriding the
        // builder's, so the builder's value is copied here to keep it in effect.
        fragment.setCancelable(builder.isCancelable());
        if (ft != null) {
            fragment.show(ft, "dialog");
        } else {
            fragment.show(fm, "dialog");
        }
        showing_dialog_ = true;
    }

    private static final String SERIAL_KEY_BUILDER = "builder";

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arg = getArguments();
        // If either check fails, null is returned and no dialog is built for this fragment.
        if (arg == null) return null;

        AlertDialogBuilder builder = (AlertDialogBuilder)arg.getSerializable(SERIAL_KEY_BUILDER);
        if (builder == null) return null;

        View customView = builder.getCustomView();
        if (customView != null) {
            // A View can have only one parent. A builder that was shown before would otherwise
            // hand over its view while it is still attached to the old dialog, and adding it again
            // would throw.
            ViewGroup parent = (ViewGroup)customView.getParent();
            if (parent != null) {
                parent.removeView(customView);
            }
        }

        final AlertDialog dialog = builder.create();
        if (builder.isAdjustForSoftInput()) {
            // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to appear when the dialog window gets
            // focus.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                // AlertDialog's own button handling dismisses the dialog after the listener runs,
                // and replacing each button's View.OnClickListener bypasses that. Example: with
                // listeners disabled, tapping the positive button calls
                // getPositiveListener().onClick(dialog, BUTTON_POSITIVE), and the dialog stays
                // open until the listener dismisses it.
                if (!builder.isButtonListenersEnabled()) {
                    int[] buttonViewIds = { Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL };
                    for (int i = 0; i < buttonViewIds.length; i++) {
                    	final int dialog_id = buttonViewIds[i];
                        final DialogInterface.OnClickListener listener;
                        switch (dialog_id) {
                            case Dialog.BUTTON_POSITIVE:
                                listener = builder.getPositiveListener();
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                listener = builder.getNegativeListener();
                                break;
                            case Dialog.BUTTON_NEUTRAL:
                        		listener = builder.getNeutralListener();
                        		break;
                            default:
                                listener = null;
                                break;
                        }

                        if (listener != null) {
                            // getButton returns null for a button that was never given text, so
                            // only existing buttons are rewired; buttons without a listener keep
                            // the default behaviour.
                            Button button = dialog.getButton(dialog_id);
                            if (button != null) {
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        if (listener != null) {
                                            listener.onClick(dialog, dialog_id);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                // Looks up the platform's own ids for the title divider and the title by name.
                // Either view may be absent, so both are null-checked, and any exception is
                // ignored so that styling does not stop the dialog from showing.
                try {
                	// タイトルと区切り線は消さずに色だけ変える
                	Context context = dialog.getContext();
					Resources resources = context.getResources();
    				int titleDividerResId = resources.getIdentifier("titleDivider", "id", "android");
    				View outerStroke = getDialog().findViewById(titleDividerResId);
    				if (outerStroke != null) {
    					int p_color = resources.getColor(R.color.at_control_color);
    					outerStroke.setBackgroundColor(p_color);
    				}
    				int alertTitleResId = resources.getIdentifier("alertTitle","id", "android");
    				TextView alertTitle = (TextView)getDialog().findViewById(alertTitleResId);
					if (alertTitle != null) {
	    				int p_color = resources.getColor(R.color.at_control_color);
						alertTitle.setTextColor(p_color);
					}
				} catch (Exception e) {
				}

            }
        });

        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        return dialog;
    }

}
