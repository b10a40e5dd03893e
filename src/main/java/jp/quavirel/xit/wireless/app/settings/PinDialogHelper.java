/*
 * Shows two numeric PIN dialogs and reports their outcome through one registered listener: one
 * dialog takes a PIN of exactly pinLength digits, and the other re-enters a PIN and compares it
 * with a previously entered string. Each call builds its own EditText, capped at pinLength
 * characters, and resets the shared pin field to null. An accepted OK stores the text in pin and
 * calls onPinResult(pin, true). Cancel, or a mismatch in the confirm dialog, calls
 * onPinResult(null, false). The listener has to be set before a button is pressed, because with a
 * null listener every outcome is dropped.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AlertDialogFragment.AlertDialogBuilder;
import jp.quavirel.xit.common.NetAddressUtil;
import jp.quavirel.xit.common.StringUtils;

/**
 * PIN DialogのHelperクラスです。
 */
public class PinDialogHelper {

    /**
     * Called with the accepted PIN and true on success, or with null and false on cancel or
     * confirmation mismatch.
     */
    public interface PinResultListener {
        void onPinResult(String pin, boolean result);
    }

    /**
     * Holds the last accepted PIN. It is reset to null whenever either dialog is shown and
     * assigned only after the OK check passes.
     */
    private String pin = null;

    /**
     * Required number of digits, replaced by the constructor argument. It serves as the typing cap
     * in both dialogs and as the exact-length check in the input dialog.
     */
    private int pinLength = 4;

    private PinResultListener listener = null;

    public PinDialogHelper(int pinLength) {
        this.pinLength = pinLength;
    }

    public void setListener(PinResultListener listener) {
        this.listener = listener;
    }

    /********* ダイアログ表示等PIN入力関連定義 ******************************/
    /**
     * PIN文字列を入力するダイアログを表示する。
     * @param activity
     * @param resId メッセージのリソースID
     */
    public void showPinInputDialog(final Activity activity, int resId) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        final EditText input = new EditText(activity);
        // LengthFilter blocks typing past pinLength, so the text can be shorter but never longer;
        // shorter text is caught in the OK handler.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(pinLength) });
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        try{
            // Any exception from applying the drawable is swallowed, and the field keeps its
            // default background.
            input.setBackgroundResource(R.drawable.edit_text_line_drawable);
        }catch(Exception e){}
        pin = null;

        builder.setMessage(resId);
        builder.setButtonListenersEnabled(false);
        builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OKボタンが押されたとき
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String pinStr = input.getText().toString();
                    // With pinLength 4, the text "123" fails the length test. The handler shows
                    // the warning toast and returns before both the listener call and dismiss.
                    if(StringUtils.isEmpty(pinStr) || pinStr == null || pinStr.length() != pinLength){
                        Toast.makeText(activity, R.string.label_pin_Digit4_warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    pin = pinStr;
                    if(listener != null) {
                        listener.onPinResult(pin, true);
                    }
                    // Dismissal comes only after the listener has been told, and only on the
                    // accepted path.
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.label_general_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onPinResult(null, false);
                }
                dialog.dismiss();
            }
        });

        builder.setView(input);
        // Taps outside the dialog do not close it, so a result comes through the OK or Cancel
        // handlers.
        builder.setCanceledOnTouchOutside(false);
        builder.setAdjustForSoftInput(true);
        AlertDialogFragment.show(activity, builder);
    }

    /**
     * PIN文字列を確認する。
     * @param activity
     * @param firstPin 確認対象のPIN文字列
     * @param resId メッセージのリソースID
     */
    public void showPinConfirmDialog(final Activity activity, final String firstPin, int resId) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        final EditText input = new EditText(activity);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(pinLength) });
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        try{
            input.setBackgroundResource(R.drawable.edit_text_line_drawable);
        }catch(Exception e){}
        pin = null;

        builder.setMessage(resId);
        builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String pinStr = input.getText().toString();
                    // firstNonNull turns a null text into "" before the comparison. Unlike the
                    // input dialog, there is no length check here, so equality with firstPin is
                    // the only requirement. For example, firstPin "1234" with typed "1243" shows
                    // the disagree alert and reports (null, false).
                    if(!NetAddressUtil.firstNonNull(pinStr, "").equals(firstPin)){
                        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                        builder.setMessage(R.string.label_pin_confirm_disagree_msg);
                        builder.setPositiveButton(R.string.label_general_ok, null);
                        // The mismatch alert has only an OK button with no listener, so dismissing
                        // it triggers nothing further.
                        AlertDialogFragment.show(activity, builder);

                        if(listener != null) {
                            listener.onPinResult(null, false);
                        }
                        return;
                    }
                    pin = pinStr;
                    if(listener != null) {
                        listener.onPinResult(pin, true);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.label_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onPinResult(null, false);
                }
            }
        });

        builder.setView(input);
        builder.setCanceledOnTouchOutside(false);
        builder.setAdjustForSoftInput(true);

        AlertDialogFragment.show(activity, builder);
    }


}
