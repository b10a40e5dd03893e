/*
 * Lets the user register or change a numeric PIN of pinLength digits through a two-step flow. A
 * tap first shows a fragment dialog: with no stored PIN it asks whether to register one, otherwise
 * it asks for the current PIN and rejects a mismatch. Only after that step is the preference's own
 * edit dialog shown, relabelled for entry or update. Its OK button accepts exactly pinLength
 * digits, then shows a success message and passes the PINs to the registered PinUpdateListener.
 * setActivity must be called before the preference is tapped, because the fragment dialogs are
 * shown on that activity.
 */
package jp.quavirel.xit.wireless.app.settings.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.NetAddressUtil;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.wireless.app.AppPreferences;

public final class PinUpdatePreference extends EditTextPreference {
    /**
     * セットされたPIN番号の変更を通知するリスナ
     */
    public interface PinUpdateListener {
        /**
         * Called from showUpdateSucceeded once the edit dialog accepts a PIN of the required
         * length.
         */
        public void onPinUpdated(String oldPin, String newPin);
    }

    private Activity activity = null;
    private PinUpdateListener listener = null;
    /**
     * Required number of PIN digits; it caps typing in both the current-PIN check field and the
     * edit dialog, and the edit dialog accepts only input of exactly this length.
     */
    private int pinLength = 4;

    public PinUpdatePreference(Context context) {
        super(context);

        configureEditText();
    }

    public PinUpdatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        configureEditText();
    }

    public PinUpdatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        configureEditText();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(PinUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * The value is read by the confirmation field and by the length check in showDialog. The
     * filter on the preference's own EditText is reapplied with the new length.
     */
    public void setPinLength(int count) {
        this.pinLength = count;
        configureEditText();
    }

    @Override
    protected final void onClick() {
        // Copied to a final local so the anonymous click listeners below can use it.
        final Activity activity = this.activity;

        // 必須項目チェック
        if (activity == null) {
            // The dialogs below are shown through the activity, so setActivity must have been
            // called first.
            throw new RuntimeException("Activity object is null.");
        }

        // キャンセルラベル
        final String cancelText = getContext().getString(R.string.label_general_cancel);

        // 保存されているPIN番号を取得
        final String persistedString = AppPreferences.getString(getContext(), getKey(), null);

        // アラートダイアログを構築
        final boolean soft;
        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(
                activity);

        // An empty or missing stored PIN means none is registered yet, so the user is asked to
        // register one rather than to confirm the current one.
        if (StringUtils.isEmpty(persistedString)) {
            builder.setMessage(R.string.label_pin_entry_confirm_msg);
            builder.setPositiveButton(R.string.label_general_ok,
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // PIN番号の登録要求を許可した場合は、ダイアログのタイトル等を
                                // 適切な値にセットしてから、本ダイアログを表示し直す
                                setDialogTitle(R.string.label_pin_entry);
                                setPositiveButtonText(R.string.label_entry);
                                setNegativeButtonText(cancelText);
                                // showDialog(null) opens the preference's own edit dialog with the
                                // entry labels set just above.
                                showDialog(null);
                            }
                        }
                    });
            builder.setNegativeButton(cancelText, null);
            soft = false;
        } else {
            final EditText pinEditText = new EditText(getContext());
            // The current-PIN field gets the same digit cap and numeric keyboard as the edit
            // dialog, both through pinLength.
            pinEditText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(pinLength)
            });
            pinEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            try {
                pinEditText.setBackgroundResource(R.drawable.edit_text_line_drawable);
            } catch (Exception e1) {
            }

            builder.setMessage(R.string.label_pin_confirm);
            builder.setPositiveButton(R.string.label_general_ok,
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // An empty field yields an empty string, which never equals a
                                // non-empty stored PIN, so it fails the check below.
                                final String confirmPin = NetAddressUtil.firstNonNull(pinEditText.getText()
                                        .toString(), "");

                                if (!confirmPin.equals(persistedString)) {
                                    // PIN番号の変更確認で、既存のPIN番号と入力したPIN番号が
                                    // 一致しない場合は、確認エラー表示を行う
                                    final AlertDialogFragment.AlertDialogBuilder disagreeBuilder = new AlertDialogFragment.AlertDialogBuilder(
                                            activity);
                                    disagreeBuilder.setMessage(R.string.label_pin_confirm_disagree_msg);
                                    disagreeBuilder.setPositiveButton(R.string.label_general_ok,
                                            null);
                                    AlertDialogFragment.show(activity, disagreeBuilder);
                                    // Returning here skips the edit dialog, so a wrong current PIN
                                    // ends the flow.
                                    return;
                                }

                                // PIN番号の変更要求を許可した場合は、ダイアログのタイトル等を
                                // 適切な値にセットしてから、本ダイアログを表示し直す
                                setDialogTitle(R.string.label_pin_update);
                                setPositiveButtonText(R.string.label_update);
                                setNegativeButtonText(cancelText);
                                showDialog(null);
                            }
                        }
                    });
            builder.setNegativeButton(cancelText, null);
            builder.setView(pinEditText);
            // Only this branch has a text field, so only its dialog is adjusted for the soft
            // keyboard.
            soft = true;
        }
        builder.setAdjustForSoftInput(soft);

        // ダイアログを表示する
        AlertDialogFragment.show(activity, builder);
    }

    /**
     * Shows the success dialog on the activity given to setActivity, then notifies the listener if
     * one is set.
     */
    protected void showUpdateSucceeded(String oldPin, String newPin) {
        final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
        builder.setMessage(R.string.label_pin_update_succeed_msg);
        builder.setPositiveButton(R.string.label_general_ok, null);
        AlertDialogFragment.show(activity, builder);

        final PinUpdateListener listener = this.listener;
        if (listener != null) {
            listener.onPinUpdated(oldPin, newPin);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // Clears the text so the edit dialog always opens with an empty field instead of earlier
        // input.
        setText("");
        // The dialog and its OK button exist only after super.showDialog, so the button handler is
        // swapped in right after this call.
        super.showDialog(state);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Replacing the button's click handler keeps the dialog open on invalid
                        // input, and it closes only through the dismiss below. With pinLength 4,
                        // "123" shows the warning toast and keeps the dialog open, while "1234"
                        // reports success and closes it.
                        String input = getEditText().getText().toString();
                        // 入力値判定、指定桁数以外の値が入力されると、警告を表示し、その他は次に処理する
                        if ((!StringUtils.isEmpty(input)) && (input != null)
                                && (input.length() == pinLength)) {
                            showUpdateSucceeded(getText(), input);
                            // UI処理、ダイアログのクローズ処理
                            getDialog().dismiss();
                        } else {
                            // 警告メッセージの表示
                            Toast.makeText(getContext(), R.string.label_pin_Digit4_warning,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

        try {
            Resources resources = this.getContext().getResources();
            int divider = resources.getIdentifier(
                    "titleDivider", "id", "android");

            View titleDivider = getDialog().findViewById(divider);
            if (null != titleDivider) {
                titleDivider.setBackgroundColor(resources.getColor(
                        R.color.at_control_color));
            }

            // The edit field gets the same underline drawable as the current-PIN field in onClick.
            EditText editText = getEditText();
            if (editText != null) {
                editText.setBackgroundResource(R.drawable.edit_text_line_drawable);
            }

            int title = resources.getIdentifier(
                    "alertTitle", "id", "android");

            TextView titleTV = (TextView) getDialog().findViewById(title);
            if (null != titleTV) {
                titleTV.setTextColor(resources.getColor(R.color.at_control_color));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the digit cap and numeric keyboard to the preference's edit field; each constructor
     * and setPinLength call it, so a new length replaces the old filter.
     */
    private final void configureEditText() {
        final EditText editText = getEditText();
        if (editText != null) {
            editText.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(pinLength)
            });
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
}
