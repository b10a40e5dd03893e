/*
 * Abstract dialog fragment that shows channel scan progress starting at 0, with a Cancel button.
 * Touching outside does not close it, and onKey consumes every key, so no key closes it either.
 */
package jp.quavirel.xit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

/**
 * チャンネルスキャン進捗ダイアログ
 */
public abstract class ScanProgressDialog extends DialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_channel_scanning, null);
        TextView progress_text = (TextView) view.findViewById(R.id.channel_scanning_progress_text);
        progress_text.setText(getString(R.string.label_channel_scanning_progress, 0));
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNegativeButton(R.string.label_general_cancel, this)
                .setOnKeyListener(this)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Empty here; AlertDialog still dismisses itself after the Cancel button's listener returns,
     * so Cancel closes the dialog.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Returning true marks every key event as handled, so Back does not cancel the dialog.
        return true;
    }
}
