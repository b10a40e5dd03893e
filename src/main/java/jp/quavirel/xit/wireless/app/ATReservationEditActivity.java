/*
 * Shows one recording reservation taken from the launching intent and either creates it (mode 0),
 * edits it (mode 1) or shows it read-only (mode 2, also forced for a finished reservation).
 * onCreate loads the reservation into start and end calendars, channel fields, a weekday bitmask
 * and a repeat count, then builds one of three layouts from those fields. Picker and list dialogs
 * change the fields, redraw the rows and call applyReservation(false), which copies the fields
 * into the Reservation and sends a change command to the tuner service. The apply button calls
 * applyReservation(true), which validates and sends an add or update command. Replies come back
 * through handleMessage; message 0 marks the screen loaded and sends any live update that was held
 * back until then.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

/**
 * Receives tuner service replies through handleMessage (MessageHandler) and handles every row and
 * button click in onClick.
 */
public class ATReservationEditActivity extends Activity implements View.OnClickListener, MessageHandler {

	/**
	 * Custom action bar view inflated in setupActionBar; it holds the delete button.
	 */
	protected View actionBarView = null;

	private Reservation reservation = null;
	/**
	 * 0 creates a reservation (delete hidden, add on apply), 1 edits one (update on apply), 2 is
	 * read-only (apply hidden, info layout, applyReservation sends nothing).
	 */
	private int mode = 0;
	/**
	 * Both calendars come from JstDateUtils; applyReservation turns them into epoch seconds, so
	 * date-time reservations keep seconds and milliseconds at zero.
	 */
	private Calendar startTime = null;
	private Calendar endTime = null;
	/**
	 * 1 means a single recording (repeat icon hidden), 0 means no limit (shown with
	 * label_no_limited), any other value is a count shown through label_week_format; the picker
	 * allows 0 to 99.
	 */
	private int repeatCount = 1;
	/**
	 * One bit per weekday as built by dayOfWeekBit: Sunday 0x01 up to Saturday 0x40, so 0x7f is
	 * every day.
	 */
	private int weekBits = 0x00;
	private String labelName = null;
	/**
	 * Channel highlighted in a channel dialog; its fields are copied into channelId and the others
	 * only when the choice is confirmed.
	 */
	private ChannelData selectedChannel = null;
	private String channelId = null;
	private String channelName = null;
	private String stationName = null;
	/**
	 * 0, 1 and 2 pick the header string in updateBroadcastStationText; it also selects the channel
	 * list and is checked against incoming logo replies.
	 */
	private int broadcastType = 0;
	private int serviceId = 0;

	/**
	 * Limits the logo request made on message 0 to the first such message.
	 */
	private boolean logoRequested = false;
	/**
	 * False for a new date-time reservation until the user sets an end date or time;
	 * checkEndTimeSet refuses to apply while it is false, and updateEndDateTimeText sets it back
	 * to true.
	 */
	private boolean endTimeEnabled = true;

	/**
	 * Filled by reply 1006; the capacity check in checkReservation refuses to add while it is
	 * still null.
	 */
	DeviceInfo deviceInfo = null;

	/**
	 * Debounce state for onClick: clicks are ignored while false, and clickTimer turns it back on
	 * after 500 ms.
	 */
	private boolean clickEnabled = true;
	private CountDownTimer clickTimer = null;
	/**
	 * Set by message 0; until then applyReservation(false) only records refreshPending instead of
	 * sending.
	 */
	private boolean loaded = false;
	private boolean refreshPending = false;
	/**
	 * Holds a Wi-Fi lock that is acquired in onResume and released in onPause.
	 */
	private WifiLockHolder actionBarHelper = new WifiLockHolder();
	/**
	 * Begun in onResume, applied in onUserLeaveHint and cancelled before this activity starts
	 * another; onPause calls SlideStateManager.notifySlideCallback only while it reports applied.
	 */
	private PendingFlag sessionGuard = new PendingFlag();
	/**
	 * Set when apply is pressed and cleared on a failed check or on an add/update error or
	 * duplicate reply, so a second press cannot send a second command.
	 */
	private boolean applying = false;
	/**
	 * Zero-based choice in the week range dialog, one less than the classifyRepeat value.
	 */
	private int weekRangeIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startTime starts at the current time so resetWeekDefaults can take today's weekday;
		// loadReservationFromIntent overwrites both calendars afterwards.
		startTime = JstDateUtils.getJstCalendar();
		endTime = JstDateUtils.getJstCalendar();
		startTime.setTimeInMillis(System.currentTimeMillis());
		resetWeekDefaults();
		refreshPending = false;
		loaded = false;
		applying = false;

		logoRequested = false;

		// Must run before setupActionBar, because mode decides whether the delete and apply
		// buttons are shown.
		loadReservationFromIntent();

		setupActionBar();

		// Without a reservation no content view is set and no listeners are registered; only the
		// action bar is shown.
		if (reservation == null) {
			return;
		}

		// Mode 2 uses the info layout with no editable rows; otherwise reservation type 2 gets the
		// program layout and type 1 the date-time layout, and other types get no content view.
		if (mode == 2) {
			setContentView(R.layout.view_reservation_info);
			setupInfoLayout();
		} else {
			if (reservation.getReservationType() == 2) {
				setContentView(R.layout.view_reservation_program);
				setupProgramLayout();
			} else if (reservation.getReservationType() == 1) {
				setContentView(R.layout.view_reservation_date_time);
				setupDateTimeLayout();
			}

			// The listener is attached after the layout setup, so the setChecked call in
			// updateRepeatRecordingSwitch does not trigger it.
			Switch repeatSwitch = this.<Switch>findViewById(R.id.repeat_recording_switch);
			if (null != repeatSwitch) {
				repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// In playable mode the switch also changes the schedule: turning it on
						// from a single recording sets weekly, unlimited repeats on the start day,
						// and turning it off goes back to a single recording on the start day.
						if (DeviceModeConfig.isPlayableMode()) {
							if (true == isChecked && repeatCount == 1) {
								setRepeatMode(2, dayOfWeekBit(startTime));
								updateWeekText();
								updateRepeatImage();
							}
							if (false == isChecked && repeatCount != 1) {
								setRepeatMode(0, dayOfWeekBit(startTime));
								updateWeekText();
								updateRepeatImage();
							}
						}
						// Showing the settings also pushes the current values through
						// applyReservation(false).
						setRepeatSettingsVisible(isChecked);
					}
				});
			}
		}

		// 透明ナビゲーションバーを設定
		AppUtils.setTransparentNavigationBar(this);
		getWindow().setBackgroundDrawableResource(R.drawable.channel_list_gb_at);

		// Paired with unregisterActivity in onDestroy.
		SlideStateManager.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		SlideStateManager.unregisterActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the notify receiver registration made when message 0 arrives.
		DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
		if (actionBarHelper != null) {
			actionBarHelper.releaseWifiLock();
		}
		// The screen is kept on only while the activity is resumed; onResume adds the flag again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Notifies the slide state only when the user left this screen after onUserLeaveHint, not
		// when the activity launched another one itself.
		if (sessionGuard != null && sessionGuard.isApplied()) {
			SlideStateManager.notifySlideCallback();
		}
	}

	@Override
	protected void onResume() {
		
		AppLogger.logError("StationTV","ATReservationEditActivity onResume");

		super.onResume();
		if (actionBarHelper != null) {
			actionBarHelper.acquireWifiLock(this, getString(R.string.app_name));
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Binding to the tuner service is redone on every resume; handleMessage case 0 unbinds the
		// previous binding through unbindLast.
		TunerServiceManager.getInstance().attach(getApplicationContext());
		TunerServiceManager.getInstance().bindService(this,DeviceModeConfig.getMessengerAction());

		// Requests device information; the reply with the same what (1006) fills deviceInfo for
		// the capacity check.
		TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);

		if (sessionGuard != null) {
			sessionGuard.begin();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (sessionGuard != null) {
			sessionGuard.apply();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every activity launched from here cancels the session guard first, so onPause does not
		// treat that launch as the user leaving.
		if (sessionGuard != null) {
			sessionGuard.cancel();
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (sessionGuard != null) {
			sessionGuard.cancel();
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void handleMessage(Message msg) {
		// Dispatches on msg.what; arg1 of 0 means success in each reply case that checks it.
		switch (msg.what) {
		// Registers for notifications, requests the channel logo once, marks the screen loaded and
		// sends any live update that arrived before loading, such as the one from
		// setRepeatSettingsVisible(true) during onCreate.
		case 0:
		{
			TunerServiceManager.getInstance().unbindLast();
			DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver((Messenger) null);

			if (!logoRequested) {
				logoRequested = true;
				setLogo(broadcastType, serviceId, null);
			}
			loaded = true;
			if (refreshPending) {
				applyReservation(false);
			}
			refreshPending = false;
		}
		break;
		// Requests device information again so deviceInfo stays current.
		case 1018:
			TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
			break;
		// Logo reply: a nonzero arg1 is skipped; arg2 carries the broadcast type and the bundle
		// carries the service id and image bytes, which setLogo ignores if they no longer match
		// the shown channel.
		case 2012:
			AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);

			if (msg.arg1 != 0) {
				break;
			}
			setLogo(msg.arg2, msg.getData().getInt("ServiceId"),
					msg.getData().getByteArray("LogoData"));
			break;
		// Logo notification carrying broadcast type and service id; it just requests that logo.
		case 2013:
		{
			AppLogger.logError("StationTV", "NOTIFY_GET_LOGO: arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
			TunerCommands.requestLogo(null, msg.arg1, msg.arg2);
		}
		break;
		// Rebuilds the list of individual recordings below the repeat settings.
		case 8009:
		{
			updateRecordingSettingList(msg);
		}
		break;
		// Delete reply: on success shows a toast and closes; on failure the screen stays open.
		case 8000:
		{
			if (msg.arg1 == 0) {
				AppUtils.showShortToast(this, R.string.label_toast_inf_removed_reserve);
				finishActivity();
			} else {
				AppUtils.showShortToast(this, R.string.label_toast_error_delete_reserve);
			}
		}
		break;
		// Add and update replies. On success with no bundle, or with DuplicateWeekDay of 0, or
		// when program display is off, the screen shows a toast and closes; otherwise the
		// DuplicateDialog is shown and closing it finishes the activity.
		case 8001:
		case 8003:
		{
			AppLogger.logError("StationTV","ADD_RESERVATION/UPDATE_RESERVATION:" + msg.arg1);
			if(msg.arg1 == 0){
				Bundle bundle = msg.getData();
				if(bundle == null){
					AppUtils.showShortToast(this, R.string.label_toast_inf_registered_reserve);
					finishActivity();
					break;
				}
				// The class loader is set before the first read so any parcelable values in the
				// bundle can be unmarshalled.
				bundle.setClassLoader(getClassLoader());
				int duplicationWeekDay = bundle.getInt("DuplicateWeekDay", 0);

				if (DeviceModeConfig.canShowProgram() && duplicationWeekDay != 0){
					try {
						DuplicateDialog dlg = new DuplicateDialog();
						dlg.show(getFragmentManager(), "StationTV");
					} catch (IllegalStateException e) {
					}
				} else {
					AppUtils.showShortToast(this, R.string.label_toast_inf_registered_reserve);
					finishActivity();
					break;
				}
			}else{
				showErrorDialog(R.string.label_toast_inf_registered_reserve_error);
			}

			// Reached only on the error and duplicate paths, because the success paths leave the
			// switch through break and finish the activity.
			applying = false;

		}
		break;
		// Device info reply: on success replaces deviceInfo with the parcel, which may be null; on
		// failure the previous value is kept.
		case 1006:
			AppLogger.logError("StationTV", "ATReservationEditActivity GET_DEVICE_INFO: arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
			if(msg.arg1 == 0) {
				if(deviceInfo == null) {
					AppLogger.logError("StationTV", "ATReservationEditActivity GET_DEVICE_INFO: device_info_ == null");
				} else {
					AppLogger.logError("StationTV", "ATReservationEditActivity GET_DEVICE_INFO: device_info_ != null");
				}
				Bundle bundle = msg.getData();
				bundle.setClassLoader(getClassLoader());
				deviceInfo = (DeviceInfo)bundle.getParcelable("DeviceInfo");
				if(deviceInfo == null) {
					AppLogger.logError("StationTV", "ATReservationEditActivity GET_DEVICE_INFO: device_info_ == null2");
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		finishActivity();
	}

	private void finishActivity() {
		finish();
	}

	/**
	 * Home closes the screen but still returns the superclass result.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			goBack();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadReservationFromIntent() {
		Intent intent = getIntent();
		if(intent != null) {
			// The reservation arrives as a Serializable extra; if it is missing, onCreate stops
			// after the action bar.
			reservation = (Reservation)intent.getSerializableExtra("RESERVATION_ENTITY");
			mode = intent.getIntExtra("RESERVATION_MODE", 0);
		}

		if (reservation == null) {
			return;
		}

		// A finished reservation cannot be edited, so edit mode becomes read-only mode.
		if (mode == 1) {
			if (reservation.isFinished()) {
				mode = 2;
			}
		}


		// Date-time reservations start on a whole minute, for example 21:30:45.500 becomes
		// 21:30:00.000. A new one has no end yet, so endTime is set to start plus one minute as a
		// placeholder and the end rows stay blank.
		if (reservation.getReservationType() == 1) {
			startTime.setTimeInMillis(reservation.getStartTimeMillis());
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
			if (mode == 0) {
				endTimeEnabled = false;
				setEndTimeAfterStart();
			} else {
				endTimeEnabled = true;
				endTime.setTimeInMillis(reservation.getEndTimeMillis());
			}
			endTime.set(Calendar.SECOND, 0);
		} else {
			// Program reservations keep their stored times; only milliseconds are cleared below.
			endTimeEnabled = true;
			startTime.setTimeInMillis(reservation.getStartTimeMillis());
			endTime.setTimeInMillis(reservation.getEndTimeMillis());
		}
		startTime.set(Calendar.MILLISECOND, 0);
		endTime.set(Calendar.MILLISECOND, 0);

		channelId = reservation.getChannelId();
		// Names, type and service id come from the stored channel data; if no channel is found,
		// type and service id are derived from the id string and the names stay null.
		if (channelId != null) {
			ChannelData channelData = new ChannelData();
			if (channelData.loadByChannelId(this, channelId)) {
				channelName = channelData.getChannelName();
				stationName = channelData.getChannelNumber();
				broadcastType = channelData.getBroadcastType();
				serviceId = channelData.getServiceId();
			} else{
				broadcastType = ChannelData.getBroadcastTypeCode(channelId);
				serviceId = ChannelData.parseLastHex4(channelId);
			}
		}

		// A mask of 0 means no stored weekdays, so the start day with a count of 1 is used
		// instead; otherwise the stored page count becomes repeatCount.
		weekBits = reservation.getRepeatDayOfWeek();
		if (weekBits != 0) {
			repeatCount = reservation.getPageCount();
		}
		if (weekBits == 0)
		{
			resetWeekDefaults();
		}

		labelName = reservation.getLabel();

	}

	/**
	 * Fills every row from the fields, leaving the end rows blank while no end is chosen, then
	 * registers this activity as the click listener for the editable rows.
	 */
	private void setupDateTimeLayout() {
		if (reservation == null) {
			return;
		}

		updateStartDateTimeText();
		if (endTimeEnabled)
		{
			updateEndDateTimeText();
		}
		else
		{
			clearEndDateTimeText();
		}
		updateLabelNameText();
		updateBroadcastStationText();
		updateRepeatRecordingSwitch();
		updateWeekText();
		updateRepeatCountText();
		updateTrackingSwitch();
		updateProtectSwitch();
		updatePayStateImage();
		updateErrorViews();

		findViewById(R.id.start_date_row).setOnClickListener(this);
		findViewById(R.id.start_time_row).setOnClickListener(this);
		findViewById(R.id.end_date_row).setOnClickListener(this);
		findViewById(R.id.end_time_row).setOnClickListener(this);
		findViewById(R.id.week_row).setOnClickListener(this);
		findViewById(R.id.repeat_recording_row).setOnClickListener(this);
		findViewById(R.id.broadcast_row).setOnClickListener(this);
		View labelnameRow = findViewById(R.id.labelname_row);
		// In streaming mode the label row is hidden and never clickable, and updateLabelNameText
		// also skips it.
		if (DeviceModeConfig.isStreamingMode()) {
			labelnameRow.setVisibility(View.GONE);
		} else {
			labelnameRow.setOnClickListener(this);
		}
	}

	/**
	 * Title and schedule are fixed here; only the week, repeat count and label rows can be
	 * clicked.
	 */
	private void setupProgramLayout() {
		updateTitleText();
		updateBroadcastScheduleText();
		updateLabelNameText();
		updateBroadcastStationText();
		updateRepeatRecordingSwitch();
		updateWeekText();
		updateRepeatCountText();
		updateTrackingSwitch();
		updateProtectSwitch();
		updatePayStateImage();
		updateErrorViews();

		findViewById(R.id.week_row).setOnClickListener(this);
		findViewById(R.id.repeat_recording_row).setOnClickListener(this);
		View labelnameRow = findViewById(R.id.labelname_row);
		if (DeviceModeConfig.isStreamingMode()) {
			labelnameRow.setVisibility(View.GONE);
		} else {
			labelnameRow.setOnClickListener(this);
		}
	}

	/**
	 * Read-only view: the rows are filled and no click listeners are registered.
	 */
	private void setupInfoLayout() {
		updateTitleText();
		updateBroadcastScheduleText();
		updateBroadcastStationText();
		updateErrorViews();
	}

	private void updateStartDateTimeText() {
		TextView textView = this.<TextView>findViewById(R.id.start_date_text);
		textView.setText(formatDate(startTime));
		TextView textView2 = this.<TextView>findViewById(R.id.start_time_text);
		textView2.setText(formatTime(startTime));
	}

	/**
	 * Gives the smallest positive duration, for example start 21:30 gives end 21:31.
	 */
	private void setEndTimeAfterStart() {
		endTime.setTimeInMillis(startTime.getTimeInMillis());
		endTime.add(Calendar.MINUTE, 1);
	}

	private void updateEndDateTimeText() {
		// Showing an end time counts as choosing one, which is what allows apply for a new
		// date-time reservation.
		endTimeEnabled = true;
		TextView textView = this.<TextView>findViewById(R.id.end_date_text);
		textView.setText(formatDate(endTime));
		TextView textView2 = this.<TextView>findViewById(R.id.end_time_text);
		textView2.setText(formatTime(endTime));
	}

	/**
	 * Compares in whole seconds with the values read before any change. If start is not before
	 * end, end becomes start plus one minute. Otherwise the length is limited to one day minus a
	 * minute when the timeshift flag is 1, or to 12 hours: for example 10:00 to 23:30 is 48600 s,
	 * over 43200, so end becomes 22:00.
	 */
	private void adjustEndTime()
	{
		long start = startTime.getTimeInMillis() / 1000;
		long end = endTime.getTimeInMillis() / 1000;
		if (start >= end)
		{
			setEndTimeAfterStart();
			updateEndDateTimeText();
		}
		if (DeviceModeConfig.getTimeshiftFlag() == 1)
		{
			if (end - start > 86399L)
			{
				endTime.setTimeInMillis(startTime.getTimeInMillis());
				endTime.add(Calendar.DAY_OF_MONTH, 1);
				endTime.add(Calendar.MINUTE, -1);
				updateEndDateTimeText();
			}
		}
		else
		{
			if (end - start > 43200L)
			{
				endTime.setTimeInMillis(startTime.getTimeInMillis());
				endTime.add(Calendar.HOUR, 12);
				updateEndDateTimeText();
			}
		}
	}

	private void clearEndDateTimeText()
	{
		TextView textView = this.<TextView>findViewById(R.id.end_date_text);
		textView.setText("");
		TextView textView2 = this.<TextView>findViewById(R.id.end_time_text);
		textView2.setText("");
	}

	/**
	 * An empty or null label shows the hint string; the labelName field itself is not changed.
	 */
	private void updateLabelNameText() {
		if (DeviceModeConfig.isStreamingMode()) {
			return;
		}
		TextView textView = this.<TextView>findViewById(R.id.labelname_text);
		String labelName = getLabelName();
		if (StringUtils.isEmpty(labelName)) {
			labelName = getString(R.string.label_labelname_hint);
		}
		textView.setText(labelName);
	}

	/**
	 * For example repeatCount 4 is shown through label_week_format with 4, and 0 shows the
	 * no-limit text.
	 */
	private void updateRepeatCountText() {
		String repeat = "";
		if (repeatCount != 0) {
			repeat = String.format(getString(R.string.label_week_format), repeatCount);
		} else {
			repeat = getString(R.string.label_no_limited);
		}
		TextView textView = this.<TextView>findViewById(R.id.repeat_count_text);
		textView.setText(repeat);
	}

	private void updateWeekText() {
		TextView textView = this.<TextView>findViewById(R.id.week_text);
		textView.setText(formatWeekLabel(weekBits, repeatCount));
	}

	/**
	 * The switch starts from the reservation's remaining-recordings state, not from repeatCount,
	 * and the repeat rows are shown or hidden to match.
	 */
	private void updateRepeatRecordingSwitch() {
		Switch immediateRecSwitch = this.<Switch>findViewById(R.id.repeat_recording_switch);
		boolean isRepeat = reservation.hasMultipleRemaining();
		immediateRecSwitch.setChecked(isRepeat);
		updateRepeatImage();

		setRepeatSettingsVisible(isRepeat);

	}

	/**
	 * The repeat icon is shown for any count except 1, which includes the unlimited value 0.
	 */
	private void updateRepeatImage() {
		reservation.hasMultipleRemaining();
		ImageView imageView = (ImageView)findViewById(R.id.repeat_img);
		if (imageView != null) {
			imageView.setVisibility((repeatCount != 1) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void updatePayStateImage() {
		ImageView imageView = (ImageView)findViewById(R.id.pay_state_image);
		if (imageView != null) {
			// Shown when the reservation's error count is nonzero.
			imageView.setVisibility((reservation.getErrorCount() != 0) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The separator is the reverse of the settings rows. In playable mode the repeat count row
	 * stays hidden because the count is set through the week range dialog. When shown, the
	 * settings are pushed through applyReservation(false).
	 */
	private void setRepeatSettingsVisible(boolean visible) {
		View separatorView = findViewById(R.id.repeat_separator_view);
		separatorView.setVisibility((visible) ? View.INVISIBLE : View.VISIBLE);
		View settingView = findViewById(R.id.repeat_recording_setting);
		settingView.setVisibility((visible) ? View.VISIBLE : View.GONE);
		View repeatView = findViewById(R.id.repeat_recording_row);
		if (DeviceModeConfig.isPlayableMode()) {
			repeatView.setVisibility(View.GONE);
		} else {
			repeatView.setVisibility((visible) ? View.VISIBLE : View.GONE);
		}
		View separator2View = findViewById(R.id.repeat_recording_diver);
		separator2View.setVisibility((visible) ? View.VISIBLE : View.GONE);
		View weekView = findViewById(R.id.week_row);
		weekView.setVisibility((visible) ? View.VISIBLE : View.GONE);
		View recordingSettingView = findViewById(R.id.recording_setting_layout);
		recordingSettingView.setVisibility((visible) ? View.VISIBLE : View.GONE);

		if (visible) {
			applyReservation(false);
		}
	}

	private void sendReservationUpdate() {
		// Sends the whole reservation as a change command; it is used only for live updates, not
		// for the final add or update.
		TunerCommands.changeReservation(null, reservation.toReservationInfo());
	}

	/**
	 * Clears the list first, then reads parcelables named Reservation0, Reservation1 and so on
	 * until the first missing key. Only entries flagged as children are shown; start and duration
	 * are in seconds, so start S and duration 1800 give the range S*1000 to (S+1800)*1000 ms. Rows
	 * with a duplicate weekday are drawn in red when program display is on.
	 */
	private void updateRecordingSettingList(Message msg) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = this.<LinearLayout>findViewById(R.id.recording_setting_list_layout);
		layout.removeAllViews();

		if (msg == null) {
			return;
		}

		Bundle bundle = msg.getData();
		bundle.setClassLoader(getClassLoader());

		for(int i = 0; ; i++) {
			ReservationInfo info = (ReservationInfo)bundle.getParcelable("Reservation" + i);

			if (null == info) {
				return;
			}

			if (info.GetIsChild() != 1) {
				continue;
			}
			View itemView = inflater.inflate(R.layout.adapter_reservation_option_setting_list_item, layout, false);
			if (itemView != null) {
				//重複表示アイコン
				ImageView duplicationImage = (ImageView)itemView.findViewById(R.id.alert_duplication_image);
				if (duplicationImage != null) {
					duplicationImage.setVisibility((DeviceModeConfig.canShowProgram() && info.GetDuplicateWeekDay() != 0) ? View.VISIBLE : View.INVISIBLE);
				}
				//録画日
				TextView dateTextView = (TextView)itemView.findViewById(R.id.text_view_date);
				if (dateTextView != null) {
					dateTextView.setText(JstDateUtils.formatTime("yyyy/MM/dd (E)", info.GetStartTime() * 1000L));
					if (DeviceModeConfig.canShowProgram() && info.GetDuplicateWeekDay() != 0) {
						dateTextView.setTextColor(0xFFCC0000);
					}
				}
				//録画時間
				TextView timeTextView = (TextView)itemView.findViewById(R.id.text_view_time);
				if (timeTextView != null) {
					long startTime = info.GetStartTime();
					timeTextView.setText(JstDateUtils.formatTimeRange(startTime * 1000L, (startTime + info.GetDuration()) * 1000L));
					if (DeviceModeConfig.canShowProgram() && info.GetDuplicateWeekDay() != 0) {
						timeTextView.setTextColor(0xFFCC0000);
					}
				}
			}
			layout.addView(itemView);
		}
	}

	private void updateTrackingSwitch() {
		TableRow trackingLayout = this.<TableRow>findViewById(R.id.labeltracking_row);
		// The tracking row is hidden when playback is not supported; isTrackingEnabled then still
		// reads the switch if the layout contains one.
		if (!DeviceModeConfig.supportsPlayback()) {
			if (trackingLayout != null) {
				trackingLayout.setVisibility(View.GONE);
			}
		} else {
			Switch trackingSwitch = this.<Switch>findViewById(R.id.program_tracking_switch);
			if (trackingSwitch != null) {
				trackingSwitch.setChecked(reservation.isTimeMigration());
			}
		}
	}

	private void updateProtectSwitch() {
		TableRow protectLayout = this.<TableRow>findViewById(R.id.labelprotect_row);
		// The protect row is hidden when not browsable; the switch stays in the layout and
		// isProtectEnabled still reads it.
		if (!DeviceModeConfig.isBrowsable()) {
			protectLayout.setVisibility(View.GONE);
		} else {
			Switch protectSwitch = this.<Switch>findViewById(R.id.protect_rec_switch);
			protectSwitch.setChecked(reservation.isProtected());
		}
	}

	private void updateTitleText() {
		String title = reservation.getTitle();
		TextView textView = this.<TextView>findViewById(R.id.title_text);
		textView.setText((title != null) ? title : "");
	}

	/**
	 * Shows the start date with the start and end times; the end date is not shown.
	 */
	private void updateBroadcastScheduleText() {
		String broadcastScheduleText = formatDate(startTime) + " " + formatTime(startTime) + " - "
				+ formatTime(endTime);
		TextView textView = this.<TextView>findViewById(R.id.roadcast_schedule_text);
		textView.setText(broadcastScheduleText);
	}

	/**
	 * Types 0, 1 and 2 get a header word and any other type gets none; the text is then followed
	 * by a fresh logo request for the current channel.
	 */
	private void updateBroadcastStationText() {
		String broadcastHeader = "";
		switch(broadcastType)
		{
		case 0:
			broadcastHeader = getString(R.string.label_general_broadcast_type_td) + " ";
			break;
		case 1:
			broadcastHeader = getString(R.string.label_general_broadcast_type_bs) + " ";
			break;
		case 2:
			broadcastHeader = getString(R.string.label_general_broadcast_type_cs) + " ";
			break;
		default:
			break;
		}
		String broadcastStation = broadcastHeader + stationName + " " + channelName;

		TextView textView = this.<TextView>findViewById(R.id.broadcast_station_text);
		textView.setText(broadcastStation);

		setLogo(broadcastType, serviceId, null);
	}

	private String formatDate(Calendar cal) {
		return JstDateUtils.formatTime("yyyy/MM/dd (E)", cal.getTimeInMillis());
	}

	/**
	 * Rounds to the nearest minute before formatting, for example 10:29:31 is shown as 10:30.
	 */
	private String formatTime(Calendar cal) {
		return JstDateUtils.formatTime("HH:mm",
				Math.round(cal.getTimeInMillis() / 60000.) * 60 * 1000);
	}

	/**
	 * Index 0 of R.array.week pairs with the Sunday bit 0x01, and each selected name is followed
	 * by a space, for example 0x22 gives entries 1 and 5.
	 */
	private String weekBitsToText(int weekBitFlag) {
		StringBuilder buf = new StringBuilder();
		String[] weekArray = getResources().getStringArray(R.array.week);
		if ((weekBitFlag & 0x01) != 0x00) buf.append(weekArray[0] + " ");
		if ((weekBitFlag & 0x02) != 0x00) buf.append(weekArray[1] + " ");
		if ((weekBitFlag & 0x04) != 0x00) buf.append(weekArray[2] + " ");
		if ((weekBitFlag & 0x08) != 0x00) buf.append(weekArray[3] + " ");
		if ((weekBitFlag & 0x10) != 0x00) buf.append(weekArray[4] + " ");
		if ((weekBitFlag & 0x20) != 0x00) buf.append(weekArray[5] + " ");
		if ((weekBitFlag & 0x40) != 0x00) buf.append(weekArray[6] + " ");
		return buf.toString();
	}
	/**
	 * Only sets entries to true and never clears them, so callers pass a new array.
	 */
	private void weekBitsToArray(boolean[] weekArray, int weekBitFlag) {
		if ((weekBitFlag & 0x01) != 0x00) weekArray[0] = true;
		if ((weekBitFlag & 0x02) != 0x00) weekArray[1] = true;
		if ((weekBitFlag & 0x04) != 0x00) weekArray[2] = true;
		if ((weekBitFlag & 0x08) != 0x00) weekArray[3] = true;
		if ((weekBitFlag & 0x10) != 0x00) weekArray[4] = true;
		if ((weekBitFlag & 0x20) != 0x00) weekArray[5] = true;
		if ((weekBitFlag & 0x40) != 0x00) weekArray[6] = true;
	}
	/**
	 * Rebuilds the weekBits field from scratch from the seven checkboxes.
	 */
	private void arrayToWeekBits(boolean[] weekArray) {
		weekBits = 0x00;

		if (weekArray[0] == true) {
			weekBits = weekBits | 0x01;
		}
		if (weekArray[1] == true) {
			weekBits = weekBits | 0x02;
		}
		if (weekArray[2] == true) {
			weekBits = weekBits | 0x04;
		}
		if (weekArray[3] == true) {
			weekBits = weekBits | 0x08;
		}
		if (weekArray[4] == true) {
			weekBits = weekBits | 0x10;
		}
		if (weekArray[5] == true) {
			weekBits = weekBits | 0x20;
		}
		if (weekArray[6] == true) {
			weekBits = weekBits | 0x40;
		}
	}

	// index: 1=毎日, 2=毎週, 3=月～金, 4=月～土
	private void setRepeatMode( int index, int _weekBit )
	{
		// Index 1 selects every day (0x7f), 2 keeps the given day, 3 selects 0x3e (Monday to
		// Friday bits) and 4 selects 0x7e (Monday to Saturday); these four set an unlimited count
		// of 0, and any other index keeps the given day with a single recording.
		weekBits = _weekBit;
		repeatCount = 1;
		if (index == 1)
		{
			weekBits = 0x7f;
			repeatCount = 0;
		}
		if (index == 2)
		{
			repeatCount = 0;
		}
		if (index == 3)
		{
			weekBits = 0x3e;
			repeatCount = 0;
		}
		if (index == 4)
		{
			weekBits = 0x7e;
			repeatCount = 0;
		}
	}


	/**
	 * Named ranges are used only in playable mode; a value of 0 from classifyRepeat, or any other
	 * mode, falls back to the plain list of day names.
	 */
	private String formatWeekLabel(int weekBitFlag, int repeat) {
		if (DeviceModeConfig.isPlayableMode()) {
			int type = classifyRepeat(weekBitFlag, repeat);
			if (type == 1) {
				return (String)getText(R.string.label_week_everyday);
			} else if (type == 2) {
				return (String)getText(R.string.label_week_everyweek) + " " + weekBitsToText(weekBitFlag);
			} else if (type == 3) {
				return (String)getText(R.string.label_week_range_mon_fri);
			} else if (type == 4) {
				return (String)getText(R.string.label_week_range_mon_sat);
			}
		}
		return weekBitsToText(weekBitFlag);
	}

	/**
	 * The error rows appear only when priority is above 0. For a reservation that is not finished,
	 * the message gets the previous-reservation prefix and a failed-count line with priority as
	 * the count, for example 2.
	 */
	private void updateErrorViews() {
		int priority = reservation.getPriority();
		int visibility = (priority > 0) ? View.VISIBLE : View.GONE;
		View errorRow = findViewById(R.id.error_row);
		if (errorRow != null) {
			errorRow.setVisibility(visibility);
		}
		View separator1 = findViewById(R.id.error_separator1_view);
		if (separator1 != null) {
			separator1.setVisibility(visibility);
		}
		View separator2 = findViewById(R.id.error_separator2_view);
		if (separator2 != null) {
			separator2.setVisibility(visibility);
		}
		if (priority > 0) {
			String message = getString( ReservationUtil.getReservationErrorText(reservation.getEventKind()) );
			if ( !reservation.isFinished() ) {
				String countMessage = String.format(getString(R.string.label_reservation_failed_count), priority);
				message = getString(R.string.label_previous_reservation) + message + "\n" + countMessage;
			}
			TextView textView = this.<TextView>findViewById(R.id.error_text);
			if (textView != null) {
				textView.setText(message);
			}
		}
	}

	/**
	 * Runs before setContentView, so the apply button is found through the window in the custom
	 * action bar view. Delete is hidden when creating, and apply and its divider are hidden in
	 * read-only mode.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBarView = LayoutInflater.from(this).inflate(R.layout.view_reservation_edit_actionbar, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.END;

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView, params);
		setTitle(R.string.label_reservation_info);

		ImageButton delete_button = actionBarView.<ImageButton>findViewById(R.id.delete_button);
		if (delete_button != null) {
			if (mode == 0) {
				delete_button.setVisibility(View.GONE);
			} else {
				delete_button.setOnClickListener(this);
			}
		}
		Button apply_button = this.<Button>findViewById(R.id.apply_button);
		if (apply_button != null) {
			if (mode == 2) {
				apply_button.setVisibility(View.GONE);
				View diviver_view = findViewById(R.id.diviver_view);
				if(diviver_view != null) {
					diviver_view.setVisibility(View.GONE);
				}
			} else {
				apply_button.setOnClickListener(this);
			}
		}
	}

	private void cancelClickTimer() {
		if (clickTimer != null) {
			clickTimer.cancel();
			clickTimer = null;
		}
	}

	/**
	 * Accepts one click per 500 ms: the first click disables clicks and a single 500 ms timer
	 * turns them back on, and clicks in between are dropped.
	 */
	@Override
	public void onClick(View v) {
		// 連打防止中は受け付けない
		if (clickEnabled != true) {
			return;
		}
		// 要求状態へ
		clickEnabled = false;
		// タイマー停止
		cancelClickTimer();
		// タイマー再設定要求
		clickTimer = new CountDownTimer(500L, 500L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// 未設定、何も行わない。
			}
			@Override
			public void onFinish() {
				clickEnabled = true;
				cancelClickTimer();
			}
		};
		clickTimer.start();

		switch (v.getId()) {
		case R.id.start_date_row: // 開始日時設定
			showDatePicker(true);
			break;
		case R.id.start_time_row: // 開始日時設定
			showTimePicker(true);
			break;
		case R.id.end_date_row: // 終了日時設定
			showDatePicker(false);
			break;
		case R.id.end_time_row: // 終了日時設定
			showTimePicker(false);
			break;
		case R.id.delete_button: // 削除ボタン
			showDeleteConfirmDialog();
			break;
		// The end time check runs first, then applyReservation(true); if either fails, applying is
		// cleared so the user can retry. Otherwise it stays set until the add or update reply
		// arrives.
		case R.id.apply_button: // 適用
			if (applying) {
				AppLogger.logError("StationTV", "cancel onClick");
				break;
			}
			applying = true;
			boolean result = true;
			if (!checkEndTimeSet()) {
				result = false;
			} else
			if (!applyReservation(true)) {
				result = false;
			}
			if (!result) {
				applying = false;
			}
			break;
		case R.id.labelname_row: // ラベル名設定
			showLabelNameDialog();
			break;
		case R.id.repeat_recording_row: // 繰り返し回数設定
			// In playable mode this row is hidden and the count is set by the week range dialog
			// instead.
			if (DeviceModeConfig.isPlayableMode()) break;
			showRepeatCountDialog();
			break;
		case R.id.week_row: // 繰り返し曜日設定
			// Playable mode offers preset ranges; otherwise the user picks individual weekdays.
			if (DeviceModeConfig.isPlayableMode()) {
				showWeekRangeDialog();
			} else {
				showWeekDialog();
			}
			break;
		case R.id.broadcast_row: {
			// Uses the tabbed dialog fragment when isNotMode13 is true, otherwise the plain list
			// dialog.
			if(true == DeviceModeConfig.isNotMode13())
			{
				showThreeChannelDialog();
			}
			else{
				showChannelDialog();
			}
		}
		break;
		default:
			break;
		}
	}

	/**
	 * With isComplete false this is a live update: before message 0 it only sets refreshPending,
	 * and afterwards it sends a change command and returns true. With true it validates and sends
	 * an add in mode 0 or an update in mode 1, and returns false in mode 2 or on any failed check.
	 */
	private boolean applyReservation(boolean isComplete) {

		if (reservation == null) return false;
		
		if (isComplete == false && loaded == false) {
			refreshPending = true;
			return false;
		}

		boolean ret = false;
		if (reservation.getReservationType() == 2 ||
			reservation.getReservationType() == 1) {
			String labelName = getLabelName();
			if (labelName != null) {
				reservation.setLabel(labelName);
			}
			reservation.setProtection(isProtectEnabled());
			reservation.setTimeMigration(isTrackingEnabled());
			// The switch state decides the schedule: when on, the chosen days and estimated count
			// are stored; when off, weekBits is reset to the start day with a single recording,
			// which discards any earlier day selection.
			if (isRepeatEnabled() == true) {
				reservation.setRepeatDayOfWeek(weekBits);
				int recordCount = reservation.estimateRecordCount( repeatCount, weekBits);
				reservation.setRecordCount(recordCount);
			} else {
				weekBits = dayOfWeekBit(startTime);
				reservation.setRepeatDayOfWeek(weekBits);
				reservation.setRecordCount(1);
			}
			// Only date-time reservations take their times and channel from this screen, for
			// example 21:00 to 21:45 is stored as start seconds with a duration of 2700.
			if (reservation.getReservationType() == 1) {
				int stTime = (int)(startTime.getTimeInMillis() / 1000);
				int edTime = (int)(endTime.getTimeInMillis() / 1000);
				reservation.setStartTime(stTime);
				reservation.setDuration(edTime-stTime);
				reservation.setChannelId(channelId);
			}

		}

		if (!isComplete) {
			sendReservationUpdate();
			ret = true;
		} else {
			if (mode == 0) {
				if (checkReservation(this, deviceInfo, reservation, true)) {
					ret = addReservation();
				}
			} else if (mode == 1) {
				if (checkReservation(this, deviceInfo, reservation, false)) {
					ret = updateReservation();
				}
			}
		}
		return ret;
	}

	/**
	 * New reservations (isCapacityCheck) are checked by canRecord, where codes 3 to 7 each reject
	 * with their own toast; edits are checked by checkConflict. Either result then rejects on 2 or
	 * 1. Finally the reservation is refused if its id matches the running or the pending schedule,
	 * or if it is a new program reservation that does not start after a running or pending program
	 * reservation.
	 */
	public boolean checkReservation(Context context,DeviceInfo deviceInfo, Reservation item, boolean isCapacityCheck) {

		AppLogger.logError("StationTV", "Enter ATReservationEditActivity#checkReservation");

		int ret;

		if (isCapacityCheck == true) {
			if (deviceInfo == null) {
				AppLogger.logError("StationTV", "ATReservationEditActivity checkReservation deviceInfo == null");
				return false;
			}

			ret = item.canRecord(context, deviceInfo);

			AppLogger.logError("StationTV", "ATReservationEditActivity canAddReservation " + ret);

			if (ret == 3) {
				AppUtils.showShortToast(context, R.string.message_reservation_count_over_err);
				return false;
			}

			if (ret == 4) {
				AppUtils.showShortToast(context, R.string.message_rec_count_over_reservation_err);
				return false;
			}
			if (ret == 6) {
				AppUtils.showShortToast(context, R.string.message_no_storage_err);
				return false;
			}
			if (ret == 5) {
				AppUtils.showShortToast(context, R.string.message_hdd_unformat_err);
				return false;
			}
			if (ret == 7) {
				AppUtils.showShortToast(context, R.string.message_hdd_capacity_over_err);
				return false;
			}
		} else {
			ret = item.checkConflict(context);
		}
		// Both checks share these codes: 2 is an overlapping program reservation and 1 an
		// overlapping date and time.
		if (ret == 2) {
			AppUtils.showLongToast(context, R.string.label_duplicate_epg_reservation_err);
			return false;
		} else
		if (ret == 1) {
			AppUtils.showLongToast(context, R.string.label_duplicate_datetime_reservation_err);
			return false;
		}

		//録画中の予約と同じ予約IDは編集できない
		String reservationId = item.getReservationId();
		Reservation runningItem = ScheduleManager.getActiveSchedule();
		if(runningItem != null) {
			// The id comparison is skipped only when reservationId is the same object as
			// ReservationUtil.noValue.
			if ((ReservationUtil.noValue != reservationId) &&
					(reservationId.equals(runningItem.getReservationId()))) {
				AppUtils.showLongToast(context, R.string.label_toast_cannot_edit_recording_reserve_error);
				return false;
			}
			//新規の番組予約は、録画中の番組予約の開始時刻以前には登録できない
			if (isCapacityCheck && (item.getReservationType() == 2)) {
				if (runningItem.getReservationType() == 2) {
					// An equal start is also refused, for example a running program at S and a new
					// one at S.
					if (runningItem.getStartTime() >= item.getStartTime()) {
						AppUtils.showLongToast(context, R.string.label_start_datetime_reservation_err);
						return false;
					}
				}
			}
		}

		//準備中の予約と同じ予約IDは編集できない
		Reservation pendingItem = ScheduleManager.getPendingSchedule();
		if(pendingItem != null) {
			if ((ReservationUtil.noValue != reservationId) &&
					(reservationId.equals(pendingItem.getReservationId()))) {
				AppUtils.showLongToast(context, R.string.label_toast_cannot_edit_preparing_reserve_error);
				return false;
			}
			//新規の番組予約は、準備中の番組予約の開始時刻以前には登録できない
			if (isCapacityCheck && (item.getReservationType() == 2)) {
				if (pendingItem.getReservationType() == 2) {
					if (pendingItem.getStartTime() >= item.getStartTime()) {
						AppUtils.showLongToast(context, R.string.label_start_datetime_reservation_err);
						return false;
					}
				}
			}
		}

		AppLogger.logError("StationTV", "Exit ATReservationEditActivity#checkReservation");

		return true;
	}


	private boolean addReservation() {

		// Always returns true once sent; the outcome arrives as reply 8001 or 8003.
		TunerCommands.addReservation(null, reservation.toReservationInfo());
		return true;
	}

	private boolean updateReservation() {

		// Reads the stored copy again so that a reservation which started recording or preparing
		// since the screen opened is refused; if none is found, the update is still sent.
		Reservation info = ReservationQuery.getReservation(this, reservation.getReservationId(),0);
		if(info != null) {
			if(info.isRunning()) {
				AppUtils.showShortToast(this, R.string.label_toast_cannot_edit_recording_reserve_error);
				return false;
			} else if(info.isPreparing()) {
				AppUtils.showShortToast(this, R.string.label_toast_cannot_edit_preparing_reserve_error);
				return false;
			}
		}

		TunerCommands.updateReservation(null, reservation.toReservationInfo());
		return true;
	}

	private void deleteReservation() {
		// Only an idle stored reservation can be deleted; if none is found the delete is still
		// sent, and the result arrives as reply 8000.
		Reservation info = ReservationQuery.getReservation(this, reservation.getReservationId(),0);
		if(info != null) {
			if(!info.isIdle()) {
				AppUtils.showShortToast(this, R.string.label_toast_cannot_delete_recording_reserve_error);
				return;
			}
		}

		TunerCommands.deleteReservation(null, reservation.getReservationId());
	}

	private void showDatePicker(final boolean isStart) {
		int year = 0, month = 0, day = 0;
		int titleResId = R.string.label_start_date;

		if (isStart) {
			year = startTime.get(Calendar.YEAR);
			month = startTime.get(Calendar.MONTH);
			day = startTime.get(Calendar.DAY_OF_MONTH);
			titleResId = R.string.label_start_date;
		} else {
			year = endTime.get(Calendar.YEAR);
			month = endTime.get(Calendar.MONTH);
			day = endTime.get(Calendar.DAY_OF_MONTH);
			titleResId = R.string.label_end_date;
		}

		// The date-set callback does nothing; the positive buttons set below read the picker
		// directly.
		DatePickerTitleDialog datePickerDialog = new DatePickerTitleDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
					}
				}, year, month, day, titleResId);

		// 選択可能日を設定
		Calendar calNow = JstDateUtils.getJstCalendar();
		long now = System.currentTimeMillis();
		calNow.setTimeInMillis(now);

		// The earliest selectable day is today at midnight; failures while setting limits are
		// ignored and leave the picker without that limit.
		try {
			calNow.set(Calendar.HOUR_OF_DAY,0);
			calNow.set(Calendar.MINUTE,0);
			calNow.set(Calendar.SECOND,0);
			calNow.set(Calendar.MILLISECOND,0);
			calNow.setTimeZone(TimeZone.getDefault());
			datePickerDialog.getDatePicker().setMinDate(calNow.getTimeInMillis());
		} catch (Exception e) {
		}

		try
		{
			// Sets the calendar one month ahead and then back to the chosen day, so it ends on the
			// chosen day.
			CalendarView calendarView = datePickerDialog.getDatePicker().getCalendarView();
			if (calendarView != null)
			{
				Calendar tempCal = JstDateUtils.getJstCalendar();
				tempCal.setTimeZone(TimeZone.getDefault());
				tempCal.set(year, month, day);
				tempCal.add(Calendar.MONTH, 1);
				calendarView.setDate(tempCal.getTimeInMillis(), false, true);
				tempCal.set(year, month, day);
				calendarView.setDate(tempCal.getTimeInMillis(), false, true);
			}
		}
		catch (Exception e)
		{
		}

		Calendar calMax = JstDateUtils.getJstCalendar();
		calMax.setTimeInMillis(now);

		try {
			// With default visibility 1 the limit is about one month ahead: add a month, step back
			// a day, and if that month is longer than the current one add the difference, for
			// example from a 28-day month into a 31-day month adds 3 more days. Otherwise the
			// limit is one year ahead.
			if (DeviceModeConfig.getDefaultVisibility() == 1)
			{
				int last1 = calMax.getActualMaximum(Calendar.DAY_OF_MONTH);
				calMax.add(Calendar.MONTH, 1);
				calMax.add(Calendar.DAY_OF_MONTH,-1);
				int last2 = calMax.getActualMaximum(Calendar.DAY_OF_MONTH);

				if (last2 - last1 > 0)
				{
					calMax.add(Calendar.DAY_OF_MONTH, last2-last1);
				}
			}
			else
			{
				calMax.set(Calendar.YEAR, calMax.get(Calendar.YEAR)+1);
			}
			calMax.setTimeZone(TimeZone.getDefault());
			datePickerDialog.getDatePicker().setMaxDate(calMax.getTimeInMillis());
		} catch (Exception e) {
		}

		if (isStart) {
			datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.label_general_complete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int whichButton) {
							DatePicker picker = ((DatePickerDialog) dialog).getDatePicker();
							int year = picker.getYear();
							int month = picker.getMonth();
							int day = picker.getDayOfMonth();
							// The new start date is limited to now; the end is then corrected or
							// re-placed, and the weekday mask is reset to the new start day.
							setStartDate(year, month, day);
							updateStartDateTimeText();
							if (endTimeEnabled)
							{
								adjustEndTime();
							}
							else
							{
								setEndTimeAfterStart();
							}
							weekBits = dayOfWeekBit(startTime);
							updateWeekText();
							// While no end is chosen nothing is sent, because the end is only a
							// placeholder.
							if (endTimeEnabled)
							{
								applyReservation(false);
							}
						}
					}
			);
		} else {
			datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.label_general_complete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int whichButton) {
							DatePicker picker = ((DatePickerDialog) dialog).getDatePicker();
							int year = picker.getYear();
							int month = picker.getMonth();
							int day = picker.getDayOfMonth();
							// Choosing an end date also enables the end, through
							// updateEndDateTimeText, before the length is corrected and sent.
							setEndDate(year, month, day);
							updateEndDateTimeText();
							adjustEndTime();
							applyReservation(false);
						}
					}
			);

		}
		datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.label_general_cancel), (DialogInterface.OnClickListener)null);

		datePickerDialog.setTitle(titleResId);
		datePickerDialog.show();
	}

	private void showTimePicker(final boolean isStart) {
		int hour = 0, minute = 0;
		int titleResId = R.string.label_start_time;

		if (isStart) {
			hour = startTime.get(Calendar.HOUR_OF_DAY);
			minute = startTime.get(Calendar.MINUTE);
			titleResId = R.string.label_start_time;
		} else {
			hour = endTime.get(Calendar.HOUR_OF_DAY);
			minute = endTime.get(Calendar.MINUTE);
			titleResId = R.string.label_end_time;
		}

		final TimePicker timePicker = new TimePicker(this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(
				this);
		builder.setAdjustForSoftInput(true);
		builder.setTitle(titleResId);
		if (isStart) {
			builder.setPositiveButton(R.string.label_general_complete,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();
					// Unlike a date change, a start time change keeps the weekday mask.
					setStartTime(hour, minute);
					updateStartDateTimeText();
					if (endTimeEnabled)
					{
						adjustEndTime();
						applyReservation(false);
					}
					else
					{
						setEndTimeAfterStart();
					}

				}
			});
		} else {
			builder.setPositiveButton(R.string.label_general_complete,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton) {
					int hour = timePicker.getCurrentHour();
					int minute = timePicker.getCurrentMinute();
					setEndTime(hour, minute);
					updateEndDateTimeText();
					adjustEndTime();
					applyReservation(false);
				}
			});
		}
		builder.setNegativeButton(R.string.label_general_cancel,
				(DialogInterface.OnClickListener)null);
		builder.setView(timePicker);
		// Not cancelable, so the dialog closes only through its two buttons.
		builder.setCancelable(false);
		AlertDialogFragment.show(this, builder);
	}

	private void showWeekDialog() {
		final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
		final boolean[] weekArray = new boolean[7];
		final boolean[] weekForce = new boolean[7];
		builder.setCancelable(true);
		builder.setTitle(R.string.label_week);
		weekBitsToArray(weekArray, weekBits);
		// The start day is forced on: clicking it again re-checks it in the list, so the saved
		// mask always contains the start day.
		weekBitsToArray(weekForce, dayOfWeekBit(startTime));

		builder.setMultiChoiceItems(R.array.week, weekArray,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (weekForce[which]) {
							weekArray[which] = true;
							// 開始時刻の曜日がforceなので、常に真にする。
							if ((dialog instanceof AlertDialog) != false) {
								AlertDialog alert = (AlertDialog)dialog;
								ListView list = alert.getListView();
								if (list != null) {
									list.setItemChecked(which, true);
								}
							}
						} else {
							weekArray[which] = isChecked;
						}
					}
				});
		builder.setPositiveButton(R.string.label_general_complete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The mask is rebuilt only on confirm; cancel leaves weekBits unchanged.
						arrayToWeekBits(weekArray);
						updateWeekText();
						updateRepeatImage();
						applyReservation(false);
					}
				});
		builder.setNegativeButton(R.string.label_general_cancel, null);
		AlertDialogFragment.show(this, builder);
	}


	private void showWeekRangeDialog() {
		final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);

		// A single recording (classifyRepeat 0) has no range to show, so the dialog is not opened;
		// otherwise the list positions 0 to 3 match every day, weekly, Monday to Friday and Monday
		// to Saturday.
		weekRangeIndex = classifyRepeat(weekBits, repeatCount);
		if (weekRangeIndex == 0) {
			AppLogger.logInfo("StationTV", "showWeekRangeDialog error index");
			return;
		}
		weekRangeIndex--;
		builder.setCancelable(false);
		builder.setTitle(R.string.label_week);
		builder.setSingleChoiceItems(R.array.week_range,
				weekRangeIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A choice applies at once and closes the dialog; there is no confirm
						// button.
						weekRangeIndex = which;
						int index = weekRangeIndex+1;
						setRepeatMode(index,dayOfWeekBit(startTime));
						updateWeekText();
						updateRepeatImage();
						applyReservation(false);
						dialog.dismiss(); // 選択時に閉じる
					}
				});
		builder.setNegativeButton(R.string.label_general_cancel,
				(DialogInterface.OnClickListener)null);
		AlertDialogFragment.show(this, builder);
	}


	private void showRepeatCountDialog() {
		final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);

		final View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_number_picker, null);
		final NumberPicker numberPicker = (NumberPicker) layout
				.findViewById(R.id.numPicker);
		String format = getString(R.string.label_week_format);
		// Value 0 is shown as no limit and 1 to 99 as counts; blocking descendant focus keeps the
		// keyboard from editing the value text.
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(99);
		String[] arrays = new String[100];
		arrays[0] = getString(R.string.label_no_limited);
		for (int i = 1; i <= 99; i++) {
			arrays[i] = String.format(format, i);
		}
		numberPicker.setDisplayedValues(arrays);
		numberPicker.setValue(repeatCount);
		numberPicker
		.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		builder.setAdjustForSoftInput(true);
		builder.setTitle(R.string.label_repeat_recording_count);
		builder.setPositiveButton(R.string.label_general_complete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton) {
						repeatCount = numberPicker.getValue();
						updateRepeatCountText();
						applyReservation(false);
					}
				});
		builder.setNegativeButton(R.string.label_general_cancel,
				(DialogInterface.OnClickListener)null);
		builder.setView(layout);
		builder.setCancelable(false);
		AlertDialogFragment.show(this, builder);
	}

	private void showChannelDialog() {
		final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
		// Only channels of the current broadcast type are listed, and the current channel is
		// preselected if found, otherwise nothing (-1).
		List<ChannelData> list = ChannelBroadcastListManager.getInstance().getChannelList(broadcastType);

		int index = -1;
		selectedChannel = null;
		for (int i=0; i<list.size(); i++){
			ChannelData chData = list.get(i);
			if (chData == null || chData.getChannelId() == null) continue;
			if (chData.getChannelId().equals(channelId)) {
				selectedChannel = chData;
				index = i;
				break;
			}
		}

		final ItemListAdapter adapter = new ItemListAdapter(this, R.layout.dialog_channel_list_item, list);
		if (index != -1) {
			adapter.setSelectedPosition(index);
		}

		builder.setSingleChoiceItems(adapter,index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.setSelectedPosition(which);
				selectedChannel = adapter.getItem(which);
				adapter.notifyDataSetChanged();
			}
		});
		builder.setPositiveButton(R.string.label_general_complete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming copies the channel and refreshes the row and logo but sends
						// nothing; the channel id goes out with the next applyReservation for a
						// date-time reservation.
						if (selectedChannel != null){
							channelId = selectedChannel.getChannelId();
							channelName = selectedChannel.getChannelName();
							stationName = selectedChannel.getChannelNumber();
							broadcastType = selectedChannel.getBroadcastType();
							serviceId = selectedChannel.getServiceId();
							updateBroadcastStationText();
						}
					}
				});
		builder.setTitle(R.string.label_broadcast);
		builder.setNegativeButton(R.string.label_general_cancel,
				(DialogInterface.OnClickListener)null);
		builder.setCancelable(false);
		AlertDialogFragment.show(this, builder);
	}

	private void showThreeChannelDialog() {
		new ThreeChannelListDialog().show(getFragmentManager(), "StationTV");
	}

	/**
	 * Static fragment that reaches its host through getActivity and writes the host's channel
	 * fields directly; without an ATReservationEditActivity host it shows the list with no click
	 * handling.
	 */
	public static final class ThreeChannelListDialog extends
			DialogFragment {
		ATSlidReservationBroadcastListView slidChannelListViewLayout_;
		View layout_;
		public ThreeChannelListDialog() {
			// Empty constructor required for DialogFragment
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = null;
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			final View layout = layoutInflater.inflate(R.layout.dialog_reservation_broadcast_list,
					null);
			layout_ = layout;
			slidChannelListViewLayout_ = (ATSlidReservationBroadcastListView) layout
					.findViewById(R.id.slidchannelbroadcastlistview);
			slidChannelListViewLayout_.init();
			final ATChannelListTabHost tabHost = (ATChannelListTabHost) layout
					.findViewById(android.R.id.tabhost);
			// The tab host is set up and tied to the view pager of the sliding channel list before
			// any tab is selected.
			tabHost.setup();
			tabHost.setViewPager(slidChannelListViewLayout_.getViewPager());
			slidChannelListViewLayout_.setTabHost(tabHost);

			Activity activity = getActivity();
			if (null != activity && activity instanceof ATReservationEditActivity) {
				final ATReservationEditActivity editActivity = (ATReservationEditActivity) activity;
				List<ChannelData> list = ChannelBroadcastListManager.getInstance().getChannelList(
						editActivity.broadcastType);

				editActivity.selectedChannel = null;
				for (int i = 0; i < list.size(); i++) {
					ChannelData chData = list.get(i);
					if (chData == null || chData.getChannelId() == null) continue;
					if (chData.getChannelId().equals(editActivity.channelId)) {
						editActivity.selectedChannel = chData;
						break;
					}
				}

				// The current channel and broadcast tab are preselected only when the list manager
				// has a current channel.
				if(ChannelBroadcastListManager.getInstance().getCurrentChannel() != null)
				{
					slidChannelListViewLayout_.setCurrentChannelData(editActivity.selectedChannel);
					tabHost.setCurrentBroadcast(editActivity.broadcastType);
				}

				slidChannelListViewLayout_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// A click takes the channel from the sliding list, copies it into
								// the host, refreshes the station row and closes the dialog.
								editActivity.selectedChannel = slidChannelListViewLayout_.getCurrentChannelData();
								if (editActivity.selectedChannel != null) {
									editActivity.channelId = editActivity.selectedChannel
											.getChannelId();
									editActivity.channelName = editActivity.selectedChannel
											.getChannelName();
									editActivity.stationName = editActivity.selectedChannel
											.getChannelNumber();
									editActivity.broadcastType = editActivity.selectedChannel
											.getBroadcastType();
									editActivity.serviceId = editActivity.selectedChannel
											.getServiceId();
									editActivity.updateBroadcastStationText();
								}
								ThreeChannelListDialog.this.dismiss();
							}
				});
			}

			dialog = new AlertDialog.Builder(getActivity())
					.setView(layout)
					.setNegativeButton(getText(R.string.label_general_cancel),
							null).create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		public void updateChannelBroadcastList() {

		}
	}

	/**
	 * A start in the past is moved to now on a whole minute, for example a chosen 08:00 while it
	 * is 10:17:42 becomes 10:17:00.
	 */
	private void setStartDate(int year, int month, int day) {
		startTime.set(Calendar.YEAR, year);
		startTime.set(Calendar.MONTH, month);
		startTime.set(Calendar.DAY_OF_MONTH, day);
		long now = System.currentTimeMillis();
		if (startTime.getTimeInMillis() < now)
		{
			startTime.setTimeInMillis(now);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
		}
	}
	/**
	 * The end is not limited here; adjustEndTime corrects its order and length afterwards.
	 */
	private void setEndDate(int year, int month, int day) {
		endTime.set(Calendar.YEAR, year);
		endTime.set(Calendar.MONTH, month);
		endTime.set(Calendar.DAY_OF_MONTH, day);
	}

	private void setStartTime(int hourOfDay, int minute) {
		startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		startTime.set(Calendar.MINUTE, minute);
		long now = System.currentTimeMillis();
		if (startTime.getTimeInMillis() < now)
		{
			startTime.setTimeInMillis(now);
			startTime.set(Calendar.SECOND, 0);
			startTime.set(Calendar.MILLISECOND, 0);
		}
	}
	private void setEndTime(int hourOfDay, int minute) {
		endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		endTime.set(Calendar.MINUTE, minute);
	}

	private void resetWeekDefaults() {
		weekBits = dayOfWeekBit(startTime);
		repeatCount = 1;
	}

	/**
	 * For example Wednesday gives 0x08; the result is 0 only if the weekday value is none of the
	 * seven constants.
	 */
	private int dayOfWeekBit(Calendar cal) {
		int bit = 0x00;
		int val = cal.get(Calendar.DAY_OF_WEEK);
		switch(val) {
		case Calendar.SUNDAY:
			bit = 0x01;
			break;
		case Calendar.MONDAY:
			bit = 0x02;
			break;
		case Calendar.TUESDAY:
			bit = 0x04;
			break;
		case Calendar.WEDNESDAY:
			bit = 0x08;
			break;
		case Calendar.THURSDAY:
			bit = 0x10;
			break;
		case Calendar.FRIDAY:
			bit = 0x20;
			break;
		case Calendar.SATURDAY:
			bit = 0x40;
			break;
		}
		return bit;
	}

	private boolean checkEndTimeSet() {
		// Shows a toast asking for the end date and time while no end has been chosen.
		if (endTimeEnabled != true) {
			AppUtils.showLongToast(this, "終了日時を入力してください");
			return false;
		}
		return true;
	}

	/**
	 * May be null; applyReservation then keeps the reservation's current label.
	 */
	private String getLabelName() {
		return labelName;
	}

	private boolean isRepeatEnabled() {
		// The live switch state decides in applyReservation whether the repeat settings are
		// stored.
		Switch repeatSwitch = this.<Switch>findViewById(R.id.repeat_recording_switch);
		return repeatSwitch.isChecked();
	}

	private boolean isTrackingEnabled() {

		Switch trackingSwitch = this.<Switch>findViewById(R.id.program_tracking_switch);
		if (trackingSwitch != null) {
			return trackingSwitch.isChecked();
		}

		return false;
	}

	private boolean isProtectEnabled(){
		Switch protectSwitch = this.<Switch>findViewById(R.id.protect_rec_switch);
		return protectSwitch.isChecked();
	}

	/**
	 * With no bytes, clears the image and requests the logo from the tuner. Bytes from a reply are
	 * used only if they match the current broadcast type and service id, so a reply for a
	 * previously shown channel is ignored. Data that does not decode leaves the image cleared.
	 */
	private void setLogo( int broadcastType, int serviceId, byte[] logo) {
		AppLogger.logError("StationTV","setLogo broadcastType = " + broadcastType + ", serviceId = " + serviceId);

		ImageView logoView = (ImageView)findViewById(R.id.broadcast_img);
		if (logoView != null) {
			if (logo == null) {
				logoView.setImageBitmap(null);
				TunerCommands.requestLogo(null, broadcastType, serviceId);
			} else {
				if (this.broadcastType != broadcastType) {
					AppLogger.logError("StationTV","setLogo mismatch broadcastType_ = " + this.broadcastType);
					return;
				}
				if (this.serviceId != serviceId) {
					AppLogger.logError("StationTV","setLogo mismatch serviceId_ = " + this.serviceId);
					return;
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);
				if (bitmap != null) {
					logoView.setImageBitmap(bitmap);
				}
			}
		}
	}
	private void showErrorDialog(int messageId) {
		// An IllegalStateException while showing is ignored, and the message is then not shown.
		try {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
			builder.setMessage(messageId);
			builder.setPositiveButton(R.string.label_general_ok, (DialogInterface.OnClickListener)null);
			AlertDialogFragment.show(this, builder);
		} catch (IllegalStateException e) {
			// ignore exception
		}
	}

	private void showDeleteConfirmDialog() {
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);

		builder.setMessage(R.string.label_confirm_delete_reservation_item);
		builder.setPositiveButton(R.string.label_favoritepage_delete_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The result arrives later as reply 8000.
						deleteReservation();
					}
				});
		builder.setNegativeButton(R.string.label_general_cancel, (DialogInterface.OnClickListener)null);

		builder.setCancelable(true);
		AlertDialogFragment.show(this, builder);
	}

	private void showLabelNameDialog() {
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
		final EditText labelNameEdit = new EditText(this);
		// At most 40 characters; OK stores the text, even empty, and it reaches the reservation
		// only with the next applyReservation.
		labelNameEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
		labelNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		labelNameEdit.setText(labelName);

		builder.setAdjustForSoftInput(true);
		builder.setTitle(R.string.label_labelname);
		builder.setPositiveButton(R.string.label_general_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						labelName = labelNameEdit.getText().toString();
						updateLabelNameText();
					}
				});
		builder.setNegativeButton(R.string.label_general_cancel,
				(DialogInterface.OnClickListener)null);
		builder.setView(labelNameEdit);
		builder.setCancelable(false);
		AlertDialogFragment.show(this, builder);
	}

	// 1=毎日, 2=毎週, 3=月～金, 4=月～土, 0=繰り返しなし
	private int classifyRepeat(int weekBits,int repeat) {
		// The order matters: unlimited repeats with all seven days is 1, Monday to Friday is 3,
		// Monday to Saturday is 4, and any other mask is weekly (2), for example 0x0a; any count
		// other than 0 gives 0.
		if (repeat == 0 && 0x7f == weekBits) {
			return 1;
		}
		if (repeat == 0 && 0x3e == weekBits) {
			return 3;
		}
		if (repeat == 0 && 0x7e == weekBits) {
			return 4;
		}
		if (repeat == 0) {
			return 2;
		}
		return 0;
	}
	/**
	 * Its onDestroy finishes the host activity, so closing this notice also closes the editor.
	 */
	public static final class DuplicateDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = null;
			dialog = new AlertDialog.Builder(getActivity())
					.setPositiveButton(R.string.label_general_ok, null)
					.setMessage(R.string.label_error_duplicate_reservation)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		@Override
		public void onDestroy() {
			super.onDestroy();
			Activity activity = getActivity();
			if (null != activity && activity instanceof ATReservationEditActivity) {
				ATReservationEditActivity reservationActivity = (ATReservationEditActivity) activity;
				reservationActivity.finishActivity();
			}
		}
	}
	/**
	 * Sets the given title again after the base date-change handling, so the dialog keeps that
	 * title while the date changes; a titleResId of 0 keeps the base behaviour.
	 */
	class DatePickerTitleDialog extends DatePickerDialog {
		private int titleResId = 0;

		public DatePickerTitleDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth, int TitleResId) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			this.titleResId = TitleResId;
		}
		@Override
		public void onDateChanged(DatePicker view, int year, int month,
				int day) {
			super.onDateChanged(view, year, month, day);
			if(titleResId != 0){
				setTitle(titleResId);
			}
		}
	}
}
