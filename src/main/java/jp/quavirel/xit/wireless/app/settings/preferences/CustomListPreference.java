/*
 * Shows a single-choice list dialog for a preference whose rows are drawn by StringListAdapter,
 * with the row of the current value marked. Tapping a row stores its index in selectedIndex,
 * reports a positive click and dismisses the dialog. onDialogClosed then maps that index back to
 * an entry value and saves it if the change listener accepts it. Once the dialog is shown, its
 * title and title divider are tinted with the app control color.
 */
package jp.quavirel.xit.wireless.app.settings.preferences;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quavirel.xit.wireless.app.StringListAdapter;

import jp.quavirel.lucastation.wireless.app.R;

/**
 * ListPreferenceを拡張し、タイトル部分をカスタマイズ可能にする
 *
 */
public final class CustomListPreference extends ListPreference {
	/**
	 * Row chosen in the dialog, or -1 when the current value matches no entry; it is set in
	 * onPrepareDialogBuilder and on each row tap, and read in onDialogClosed.
	 */
	private int selectedIndex = -1;
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomListPreference(Context context,
			AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CustomListPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListPreference(Context context) {
		super(context, null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		if ((this.getEntries() == null) || (this.getEntryValues() == null)) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}
		CharSequence[] entries = this.getEntries();
		List<String> titleList = new ArrayList<String>();
		for (int i = 0 ; i < entries.length ; i++) {
			titleList.add(entries[i].toString());
		}
		// findIndexOfValue gives -1 when the stored value is not in entryValues, which leaves the
		// list with no row checked.
		this.selectedIndex = this.findIndexOfValue(this.getValue());
		StringListAdapter adapter = new StringListAdapter(this.getContext(), R.layout.list_item_single_choice, titleList);
		if (selectedIndex != -1) {
			adapter.setSelectedPosition(selectedIndex);
		}
		builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				// Recording a positive click before dismissing makes the dismissal reach
				// onDialogClosed with positiveResult true, so a tap alone commits the choice.
				CustomListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// No OK button is shown, so a row tap is the only way to pick a value.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String value;
		CharSequence[] entryValues = this.getEntryValues();
		if (positiveResult) {
			if ((selectedIndex >= 0) && (entryValues != null)) {
				value = entryValues[selectedIndex].toString();
				if (this.callChangeListener(value)) {
					this.setValue(value);
				}
			}
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		try {
			Resources resources = this.getContext().getResources();
			int divider = resources.getIdentifier(
				"titleDivider", "id", "android");

			View titleDivider = getDialog().findViewById(divider);
			if (null != titleDivider) {
				titleDivider.setBackgroundColor(resources.getColor(jp.quavirel.lucastation.wireless.app.R.color.at_control_color));
			}

			int title = resources.getIdentifier(
				"alertTitle", "id", "android");

			TextView titleTV = (TextView) getDialog().findViewById(title);
			if (null != titleTV) {
				titleTV.setTextColor(resources.getColor(jp.quavirel.lucastation.wireless.app.R.color.at_control_color));
			}

		} catch (Exception e) {
		}
	}
}
