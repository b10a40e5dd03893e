/*
 * Shows the storage usage of a tuner device in a dialog. onCreateDialog inflates one of two
 * layouts depending on DeviceModeConfig.isRecordingMode(). onResume widens the dialog on large
 * screens and sends a device info request, and UpdateHddInfo fills the views from a DeviceInfo.
 * Outside recording mode UpdateHddInfo fills the total, reserved, recorded and free rows; in
 * recording mode it updates only the free row.
 */
package jp.quavirel.xit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.ContentRepository;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.ScheduleManager;
import jp.quavirel.xit.wireless.device.StorageCalculator;

/**
 * HDD容量表示ダイアログフラグメント
 */
public class HardDiskSpaceDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Set in onCreateDialog; UpdateHddInfo does nothing while it is null.
	 */
	private View mLayout = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		if (DeviceModeConfig.isRecordingMode()) {
			mLayout = inflater.inflate(R.layout.dialog_hdd_info_pcairtuner, null);
		} else {
			mLayout = inflater.inflate(R.layout.dialog_hdd_info, null);
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dc014_title)
				.setView(mLayout)
				.setPositiveButton(R.string.label_close, this)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 400 dp is converted to pixels and applied only when the window exists; other screens
		// keep the default width.
		if (ScreenUtils.isLargeScreen(this.getActivity()) && getDialog().getWindow() != null) {
			int width = (int)AppUtils.scaleDp(this.getActivity(), 400.0f);
			getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Requested on every resume, so the figures refresh each time the dialog returns to the
		// foreground.
		getDeviceInfo();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dismiss();
		}
	}

	public void UpdateHddInfo(DeviceInfo deviceInfo) {
		if (mLayout == null) {
			return;
		}

		float total = 0.0f;
		float other_program_size = 0.f;
		float other_free = 0.0f;

		// Connected means a non-null DeviceInfo whose storage state is USEABLE. Otherwise total
		// and recorded stay 0, and each row is blanked or shows the unconnected label.
		boolean is_connected = deviceInfo != null && deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE;
		if (is_connected) {
			// 録画済み
			long storage_bytes = StorageCalculator.getTotalStorageBytes(getActivity(), deviceInfo);
			// The recorded size is converted with the device's assumed bitrate through
			// ContentRepository.bytesToUnit; the free value below subtracts it from total.
			other_program_size = ContentRepository.bytesToUnit(getActivity(), storage_bytes, deviceInfo.GetStorageAssumedBitrate());

			// トータル
			double total_bytes = deviceInfo.getSumOfStorageTotalByte();
			// Total bytes are divided by the stream bitrate times 1024^3 and rounded half up to
			// one decimal. Example: with a bitrate value of 2.0 and 10 × 1024^3 bytes, 10737418240
			// / 2147483648 gives 5.0; a quotient of 4.25 would show as 4.3.
			BigDecimal temp_total = new BigDecimal(total_bytes
					/ (DeviceModeConfig.getStreamBitRate(deviceInfo.GetStorageAssumedBitrate()) * 1024.f * 1024.f * 1024.f))
					.setScale(1, BigDecimal.ROUND_HALF_UP);
			total = temp_total.floatValue();
		}

		// 総容量・・ＡｉｒＳｔａｔｉｏｎのみ：接続していないときは空欄
		if (!DeviceModeConfig.isRecordingMode()) {
			TextView text_hdd_total = (TextView)mLayout.findViewById(R.id.text_hdd_toral);
			TextView label_hdd_total = (TextView)mLayout.findViewById(R.id.label_hdd_toral);
			if (is_connected) {
				text_hdd_total.setText(String.format(getString(R.string.dc014_total), total));
				label_hdd_total.setText(R.string.dc014_label_total);
			} else {
				text_hdd_total.setText("");
				label_hdd_total.setText("");
			}
		}

		// 今後録画予定・・ＡｉｒＳｔａｔｉｏｎのみ：接続していないときは空欄、接続しているときは時間単位で表示
		if (!DeviceModeConfig.isRecordingMode()) {
			TextView text_hdd_reserved = (TextView)mLayout.findViewById(R.id.text_hdd_reserved);
			TextView label_hdd_reserved = (TextView)mLayout.findViewById(R.id.label_hdd_reserved);

			if (is_connected) {
	            // The remaining amount is treated as seconds, divided by 3600 and rounded half up
	            // to one decimal, so 5400 becomes 1.5.
	            double total_time = ScheduleManager.getTotalRemaining(getActivity()) / 3600.0;
	            BigDecimal temp_total_time = new BigDecimal(total_time).setScale(1, BigDecimal.ROUND_HALF_UP);
	            float total_time_float = temp_total_time.floatValue();
	            text_hdd_reserved.setText(String.format(getString(R.string.dc014_reserved), total_time_float));
	            label_hdd_reserved.setText(R.string.dc014_label_reserved);
			} else {
				text_hdd_reserved.setText("");
				label_hdd_reserved.setText("");
			}
		}

		// 録画済み・・・ＡｉｒＳｔａｔｉｏｎのみ：接続していないときは未接続表示
		if (!DeviceModeConfig.isRecordingMode()) {
			TextView text_hdd_recorded = (TextView)mLayout.findViewById(R.id.text_hdd_recorded);
			TextView label_hdd_recorded = (TextView)mLayout.findViewById(R.id.label_hdd_recorded);
			
			String str = "";
			// When unconnected, the value view is hidden rather than blanked, and the label is
			// centred so the unconnected text stands alone.
			if (is_connected == true) {
				str = String.format(getString(R.string.dc014_recorded), other_program_size);
				text_hdd_recorded.setVisibility(View.VISIBLE);
				text_hdd_recorded.setText(str);
				label_hdd_recorded.setText(R.string.dc014_label_recorded);
				label_hdd_recorded.setGravity(Gravity.LEFT);
			} else {
				text_hdd_recorded.setText("");
				text_hdd_recorded.setVisibility(View.GONE);
				label_hdd_recorded.setGravity(Gravity.CENTER);
				label_hdd_recorded.setText(R.string.dc014_label_setting_tuner_hdd_info_total_unconnect);
			}
		}
		// 空き・・・接続しているときは総容量-録画済み容量
		TextView text_hdd_free = (TextView)mLayout.findViewById(R.id.text_hdd_free);
		TextView label_hdd_free = (TextView)mLayout.findViewById(R.id.label_hdd_free);
		if (is_connected) {
			// Not clamped: a total of 5.0 and a recorded size of 1.2 give 3.8, and a recorded size
			// above the total gives a negative number.
			other_free = total - other_program_size;
			text_hdd_free.setVisibility(View.VISIBLE);
			text_hdd_free.setText(String.format(getString(R.string.dc014_free), other_free));
			label_hdd_free.setText(R.string.dc014_label_free);
			label_hdd_free.setGravity(Gravity.LEFT);
		} else {
			// is_connected == false の場合
			if (!DeviceModeConfig.isRecordingMode()) {
				// AirStation[Pro]
				text_hdd_free.setText("");
				label_hdd_free.setText("");
			} else {
				// PCAirTuner
				text_hdd_free.setText("");
				// In recording mode the free row is the only row updated, so it hides the value
				// and shows the unconnected label; outside recording mode the row is just blanked
				// like the others.
				text_hdd_free.setVisibility(View.GONE);
				label_hdd_free.setGravity(Gravity.CENTER);
				label_hdd_free.setText(R.string.dc014_label_setting_tuner_hdd_info_total_unconnect);
			}
		}
	}

	/**
	 * Sends message code 1006 with no reply messenger, arguments or payload. Nothing comes back
	 * from this call, and the views change only when UpdateHddInfo is called.
	 */
	public void getDeviceInfo() {
		TunerServiceManager.getInstance()
			.sendMessageWithParcel((Messenger) null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
	}

}
