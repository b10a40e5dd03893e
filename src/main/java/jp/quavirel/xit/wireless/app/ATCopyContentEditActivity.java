/*
 * Shows the details of one recorded copy content passed in the launching intent, and lets the user
 * toggle its protection, edit its label, delete it, or hand it back to the caller for playback.
 * Edit requests go to the tuner service as messages that carry the content's objectId under
 * "FilePath". The replies arrive in handleMessage, which updates contentRecord and the related
 * fields and then rebinds the affected views. onResume binds the tuner service, holds a wifi lock
 * and keeps the screen on, and onPause undoes all three. When message 0 arrives, the notify
 * receiver is registered and the station logo is requested once. sessionTracker is begun in
 * onResume, applied in onUserLeaveHint and cancelled before any activity launch, and onPause reads
 * it to decide whether to run the slide handling.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AlertDialogFragment.AlertDialogBuilder;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.common.TunerServiceManager;

public class ATCopyContentEditActivity extends Activity implements
		View.OnClickListener, MessageHandler {
	/**
	 * Comes from the "REC_CONTENT_KEY" intent extra and is replaced whenever reloadContent runs,
	 * which can leave it null.
	 */
	private RecordedContent contentRecord = null;
	/**
	 * Channel number zero-padded to at least three digits, e.g. 7 becomes "007" while 1234 stays
	 * "1234".
	 */
	private String numberText;
	/**
	 * Broadcast type 0, 1 or 2 selects the station prefix, and -1 means no logo request is
	 * pending. Message 0 uses the value once to request the logo and then resets it to -1, so the
	 * logo is asked for only once.
	 */
	private int broadcastType = -1;
	/**
	 * Sent along with broadcastType in the logo request made by setLogo.
	 */
	private int serviceId = 0;
	/**
	 * Mirrors the record's protection. It changes only after the service confirms a 13014 request,
	 * and while it is true, delete is refused.
	 */
	private boolean protectedContent = false;
	public Menu optionsMenu = null;
	/**
	 * Non-null only while a delete request is waiting for its 13003 reply or has just failed
	 * locally.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Taken from isRecordingFlag. It decides whether a 9008 notification reloads the record.
	 */
	private boolean isUpdatable = false;

	private WifiLockHolder displayController = new WifiLockHolder();
	private PendingFlag sessionTracker = new PendingFlag();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Reset before loadContent so that an intent without a record leaves broadcastType at -1,
		// and message 0 then sends no logo request.
		broadcastType = -1;
		serviceId = 0;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// loadContent must run before bindListeners, because binding reads contentRecord,
		// numberText and broadcastType. setContentView must also come first, because binding looks
		// up the views.
		loadContent();
		setupActionBar();

		setContentView(R.layout.activity_copy_content_edit);
		AppUtils.setTransparentNavigationBar(this);
		isUpdatable = contentRecord.isRecordingFlag();

		bindListeners();
		SlideStateManager.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SlideStateManager.unregisterActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Notify messages stop while the screen is paused and are registered again when message 0
		// arrives.
		DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
		if (displayController != null) {
			displayController.releaseWifiLock();
		}
		// Paired with addFlags in onResume, so the screen is kept on only while this activity is
		// resumed.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (sessionTracker == null) {
			return;
		}
		// Reached when the tracker reports applied, the state onUserLeaveHint sets. On channel
		// index 3, the registered activities are also finished and the slide is made visible.
		if (sessionTracker.isApplied()) {
			SlideStateManager.notifySlideCallback();
			if (3 == DeviceModeConfig.getChannelIndex()) {
				SlideStateManager.finishActivities();
				SlideStateManager.setSlideVisible(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (displayController != null) {
			displayController.acquireWifiLock(this,
					getString(R.string.app_name));
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The service manager is attached before binding, using the messenger action from
		// DeviceModeConfig.
		TunerServiceManager.getInstance().attach(getApplicationContext());
		TunerServiceManager.getInstance().bindService(this,
				DeviceModeConfig.getMessengerAction());

		if (sessionTracker == null) {
			return;
		}
		sessionTracker.begin();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (sessionTracker == null) {
			return;
		}
		sessionTracker.apply();
	}

	@Override
	public void startActivity(Intent intent) {
		if (sessionTracker != null) {
			// Cancels the tracker begun in onResume before launching from this screen.
			// startActivityForResult below does the same.
			sessionTracker.cancel();
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (sessionTracker != null) {
			sessionTracker.cancel();
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_rec_edit, menu);
		optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_delete:
			// Protected content is never deleted here. The user gets a toast instead of the
			// confirmation dialog.
			if (protectedContent) {
				AppUtils.showShortToast(this,
						R.string.messege_content_delete_protect_err2);
			} else {
				confirmDelete();
			}
			break;
		case R.id.menu_item_play:
			playContent();
			break;
		case android.R.id.home:
			closeActivity();
			break;
		}
		// super is called even for the items handled above, and its result is what gets returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int current_channel = DeviceModeConfig.getChannelIndex();
		// On channel index 2, the play item is hidden, so playContent cannot be reached from the
		// menu.
		if (current_channel == 2) {
			MenuItem item = menu.findItem(R.id.menu_item_play);
			if (item != null) {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * load recording content.
	 */
	private void loadContent() {
		Intent intent = getIntent();
		if (intent != null) {
			// If the extra is missing, contentRecord stays null and numberText, broadcastType,
			// serviceId and protectedContent keep their defaults.
			contentRecord = (RecordedContent) intent
					.getSerializableExtra("REC_CONTENT_KEY");
			if (contentRecord == null) {
				return;
			}
			numberText = String.format("%03d", contentRecord.getChannelNr());
			broadcastType = contentRecord.getBroadcastType();
			serviceId = contentRecord.getServiceId();
			protectedContent = contentRecord.isProtected();
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if there is one.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * Binding listeners to layout.
	 */
	private void bindListeners() {
		// Contents
		bindContentViews();

		// Protection
		Switch switchView = (Switch) findViewById(R.id.protect_switch);
		switchView
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// bindProtection calls setChecked, which fires this listener. Comparing
						// with protectedContent keeps a rebind from sending a second request. A
						// reply or failure rebinds to the value protectedContent already holds, so
						// nothing is resent. The first bindProtection runs before this listener is
						// attached.
						if (protectedContent != isChecked) {
							setProtection(isChecked);
						}
					}
				});

		// Label name
		TableRow labelRow = (TableRow) findViewById(R.id.labelname_row);
		// When label names are hidden, the row is removed and gets no click listener, so
		// showLabelDialog cannot open.
		if (DeviceModeConfig.isLabelNameHidden()) {
			labelRow.setVisibility(View.GONE);
		} else {
			labelRow.setOnClickListener(this);
		}

	}

	private void bindContentViews() {
		// With no record, every view keeps its layout defaults.
		if (contentRecord != null) {
			bindTitle();
			bindStationText();
			bindGenre();
			bindSchedule();
			bindDetail();
			bindLongDetail();
			bindLabelName();
			bindProtection();
			bindError();
			bindPayState();
			bindCopyQuality();
		}
	}

	private void bindTitle() {
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		titleTextView.setText(contentRecord.getTitle());
	}

	private void bindStationText() {
		TextView stationTextView = (TextView) findViewById(R.id.broadcast_station_text);
		String channelName = contentRecord.getChannelName();
		String prefix = "";
		// Any other type gets no prefix. For example, type 1, channel 101 and name "X" produce the
		// BS label followed by " 101 X".
		switch (broadcastType) {
		case 0: {
			prefix = getString(R.string.label_general_broadcast_type_td) + " ";
			break;
		}
		case 1: {
			prefix = getString(R.string.label_general_broadcast_type_bs) + " ";
			break;
		}
		case 2: {
			prefix = getString(R.string.label_general_broadcast_type_cs) + " ";
			break;
		}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append(numberText);
		sb.append(" ");
		sb.append(channelName);
		stationTextView.setText(sb.toString());
	}

	private void bindGenre() {
		int genreId = contentRecord.getGenre();
		// Genre text
		TextView genreTextView = (TextView) findViewById(R.id.genre_text);
		String genreText = GenreUtils.getGenreName(this, genreId);
		genreTextView.setText(genreText);

		// Genre image
		ImageView genreImgView = (ImageView) findViewById(R.id.genre_img);
		int genreImgRes = GenreUtils.getGenreIcon(genreId);
		genreImgView.setImageResource(genreImgRes);
	}

	private void bindSchedule() {
		int startTimeInSeconds = contentRecord.getCreationTime();
		int durationInSeconds = contentRecord.getDuration();
		// The end is summed in int seconds, and both values are widened to long before being
		// multiplied by 1000. Without the cast, a start such as 1,700,000,000 seconds would
		// overflow int when converted to milliseconds.
		int endTimeInSeconds = startTimeInSeconds + durationInSeconds;

		long startTime = ((long) startTimeInSeconds) * 1000;
		String yyyyMMddText = JstDateUtils.formatTime("yyyy/MM/dd (E)",
				startTime);

		long endTime = ((long) endTimeInSeconds) * 1000;
		String starEndTimeText = JstDateUtils.formatTimeRange(startTime,
				endTime);

		// With a zero duration, 0 is passed as the end time. The duration text below then also
		// stays empty, because only positive durations are formatted.
		if (startTimeInSeconds == endTimeInSeconds) {
			starEndTimeText = JstDateUtils.formatTimeRange(startTime, 0);
		}

		String duration = "";
		if (durationInSeconds > 0) {
			duration = GenreUtils.formatDuration(this, durationInSeconds);
		}

		TextView broadcastScheduleTextView = (TextView) findViewById(R.id.broadcast_schedule_text);
		broadcastScheduleTextView.setText(yyyyMMddText + " " + starEndTimeText
				+ " " + duration);
	}

	private void bindDetail() {
		TextView descriptionTextView = (TextView) findViewById(R.id.program_detail_text);
		String shortDesc = new String();
		// For pay (CA) programs, a notice is placed in front of the description. A null
		// description then leaves only the notice.
		if (contentRecord.getCaProgramInfo() != 0) {
			shortDesc += getText(R.string.ca_program_description);
		}
		if (contentRecord.getDescription() != null) {
			shortDesc += contentRecord.getDescription();
		}
		descriptionTextView.setText(shortDesc);
	}

	private void bindLongDetail() {
		TextView longDescriptionTextView = (TextView) findViewById(R.id.program_long_detail_text);
		longDescriptionTextView.setText(contentRecord.getLongDescription());
	}

	private void bindLabelName() {
		if (contentRecord == null) {
			return;
		}

		if (DeviceModeConfig.isLabelNameHidden()) {
			return;
		}

		TextView labelTextView = (TextView) findViewById(R.id.labelname_text);
		String labelText = contentRecord.getLabel();
		// An empty or missing label shows the hint text instead.
		if (StringUtils.isEmpty(labelText)) {
			labelText = getString(R.string.label_labelname_hint);
		}
		labelTextView.setText(labelText);
	}

	private void bindProtection() {
		if (contentRecord == null) {
			return;
		}
		Switch protectSwitch = (Switch) findViewById(R.id.protect_switch);
		protectSwitch.setChecked(contentRecord.isProtected());

		// Protection
		View protectImgView = findViewById(R.id.protect_img);
		// The protection icon may be absent from the layout, so it is null-checked. It is set
		// INVISIBLE rather than GONE, so it keeps its space.
		if (protectImgView != null) {
			protectImgView
					.setVisibility(contentRecord.isProtected() ? View.VISIBLE
							: View.INVISIBLE);
		}
	}

	private void bindError() {
		// The error row and separator are shown only when isRecording is false. The message
		// resource is chosen from the recorded state.
		if (!contentRecord.isRecording()) {
			View errorRow = findViewById(R.id.error_row);
			if (errorRow != null) {
				errorRow.setVisibility(View.VISIBLE);
			}
			View separator2View = findViewById(R.id.error_separator2_view);
			if (separator2View != null) {
				separator2View.setVisibility(View.VISIBLE);
			}
			TextView errorTextView = (TextView) findViewById(R.id.error_text);
			if (errorTextView != null) {
				String errorMsg = getString(ReservationUtil
						.getRecordErrorText(contentRecord.getRecordedState()));
				errorTextView.setText(errorMsg);
			}
		}
	}

	private void bindPayState() {
		ImageView imgView = (ImageView) findViewById(R.id.pay_state_image);
		if (imgView != null) {
			int caInfo = contentRecord.getCaProgramInfo();
			if (caInfo != 0) {
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setVisibility(View.GONE);
			}
		}
	}

	private void bindCopyQuality() {
		Resources res = getResources();
		String[] copyQuality = null;
		if (res != null) {
			copyQuality = res.getStringArray(R.array.arrray_copy_quality);
		}

		int qualityCount = 0;
		if (copyQuality == null) {
			qualityCount = 0;
		} else {
			qualityCount = copyQuality.length;
		}
		// An empty or unavailable quality array leaves the text view untouched.
		if (qualityCount <= 0) {
			return;
		}
		int nQuality = contentRecord.getCopyQuality();
		String quality = "";
		// An index past the end uses the last entry. For example, with 3 entries, quality 5 shows
		// entry 2.
		if (nQuality < qualityCount) {
			quality = copyQuality[nQuality];
		} else {
			quality = copyQuality[qualityCount - 1];
		}
		TextView copyQualityTextView = (TextView) findViewById(R.id.copy_quality_text);
		copyQualityTextView.setText(quality);
	}

	/***************************************************************************************
	 * HandleMessage
	 ***************************************************************************************/
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Logo reply. arg1 0 means success, and arg2 is the broadcast type. The non-null bytes
		// take the decode branch of setLogo.
		case 13016: {
			AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);
			if (msg.arg1 == 0) {
				setLogo(msg.arg2, msg.getData().getInt("ServiceId"), msg
						.getData().getByteArray("LogoData"));
			}
		}
			break;

		case 2013: {
			AppLogger.logError("StationTV", "NOTIFY_GET_LOGO: arg1 = "
					+ msg.arg1 + ", arg2 = " + msg.arg2);
		}
			break;

		// Delete reply. The content list is reloaded and the spinner dismissed whether or not the
		// delete worked. Only a success closes the screen.
		case 13003: {
			AppLogger.logError("StationTV", "REMOVE_COPY_CONTENT:" + msg.arg1);
			RecordedContentManager2.getInstance().loadContents(this);
			dismissProgress();
			if (msg.arg1 != 0) {
				AppUtils.showShortToast(this, R.string.label_toast_error_delete);
			} else {
				AppUtils.showShortToast(this, R.string.inf_removed_copy);
				closeActivity();
			}
		}
			break;

		case 9014: {
			AppLogger.logError("StationTV",
					"CANCEL_UPDATE_RECORD_CONTENT_LIST:" + msg.arg1);
		}
			break;

		case 9008: {
			// Reloads only when a record is loaded and reported itself updatable.
			if (isUpdatable && contentRecord != null) {
				reloadContent();
			}
		}
			break;

		// The last binding is unbound and the notify receiver registered. The logo is requested
		// once, and the 13016 reply then shows it.
		case 0: {
			TunerServiceManager.getInstance().unbindLast();
			DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(null);
			if (broadcastType != -1) {
				setLogo(broadcastType, serviceId, null);
				broadcastType = -1;
			}
			break;
		}

		// Protection reply, where arg2 1 means protected. On failure, neither the record nor
		// protectedContent changes, and bindProtection moves the switch back to the stored state.
		case 13014: {
			AppLogger
					.logError("StationTV", "SET_PROTECTION(" + msg.what + "): "
							+ msg.arg1);
			if (msg.arg1 != 0) {
				AppUtils.showShortToast(this,
						R.string.label_toast_error_edit_copy_content);
			} else {
				boolean isProtected = msg.arg2 == 1 ? true : false;
				AppLogger.logError("StationTV", "protection: " + isProtected);
				contentRecord.setProtection(isProtected);
				protectedContent = isProtected;
			}
			bindProtection();
		}
			break;
		// Label reply. The label is stored only on success with a non-null "Label" value, and the
		// row is rebound either way.
		case 13011: {
			AppLogger.logError("StationTV", msg.what + ": " + msg.arg1);
			if (msg.arg1 != 0) {
				AppUtils.showShortToast(this,
						R.string.label_toast_error_edit_copy_content);
			} else {
				String label = msg.getData().getString("Label");
				if (label != null) {
					contentRecord.setLabel(label);
				}
			}
			bindLabelName();
		}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.labelname_row) {
			showLabelDialog();
		}
	}

	/**
	 * Returns true only when the request was sent. A false return lets deleteContent dismiss the
	 * spinner at once, because no 13003 reply will come.
	 */
	private boolean removeContent() {
		if (contentRecord == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_cannot_delete);
			return false;
		}
		String uriPath = contentRecord.getObjectId();
		if (uriPath == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_cannot_delete);
			return false;
		}
		// Each edit request first checks that the content can still be found by its URI. Otherwise
		// it shows a toast and sends nothing to the tuner service. The file path is the objectId.
		if (RecordedContentQuery.getPlaybackContentInfo(this, uriPath) == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_cannot_delete);
			return false;
		}
		TunerServiceManager.getInstance()
				.sendMessageWithString(
						null,
						13003,
						0,
						0,
						null,
						"FilePath",
						contentRecord.getObjectId());
		return true;
	}

	private void setProtection(boolean isProtect) {
		if (contentRecord == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_edit_copy_content);
			return;
		}
		if (RecordedContentQuery.getPlaybackContentInfo(this,
				contentRecord.getObjectId()) == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_edit_copy_content);
			// Puts the switch back to the stored protection. The listener guard then sees no
			// change and sends nothing.
			bindProtection();
			return;
		}
		// The request is sent inside the log call, and its return value is only logged. The switch
		// shows the new state until the 13014 reply confirms it or reverts it.
		AppLogger.logError("StationTV", "protectContent() OUT. ret = "
				+ TunerServiceManager.getInstance().sendMessageWithString(
						null, 13014, (isProtect ? 0x01 : 0x00), 0, null,
						"FilePath", contentRecord.getObjectId()));
	}

	private void updateLabel(String label) {
		if (contentRecord == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_edit_copy_content);
			return;
		}
		if (RecordedContentQuery.getPlaybackContentInfo(this,
				contentRecord.getObjectId()) == null) {
			AppUtils.showShortToast(this,
					R.string.label_toast_error_edit_copy_content);
			return;
		}
		// The new label is not stored locally until the 13011 reply reports success.
		TunerServiceManager.getInstance().sendMessageWithTwoStrings(null,
				13011, 0, 0,
				null, "FilePath",
				contentRecord.getObjectId(), "Label",
				label);
	}

	private void showLabelDialog() {
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogBuilder(
				this);
		final EditText labelEditText = new EditText(this);
		// The label can be at most 40 characters. The field is prefilled with the current label.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(
				40) };
		labelEditText.setFilters(filters);
		labelEditText.setInputType(InputType.TYPE_CLASS_TEXT);

		labelEditText.setText(contentRecord.getLabel());

		builder.setButtonListenersEnabled(true);
		builder.setTitle(R.string.label_labelname);
		builder.setPositiveButton(R.string.label_general_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String labelName = labelEditText.getText().toString();
						updateLabel(labelName);
					}
				});
		builder.setNegativeButton(R.string.label_general_cancel, null);

		builder.setView(labelEditText);
		// Unlike the delete dialog, touching outside does not dismiss this one, so a typed label
		// is not lost by accident.
		builder.setCanceledOnTouchOutside(false);
		AlertDialogFragment.show(this, builder);
	}

	private void playContent() {
		if (contentRecord == null) {
			return;
		}
		String uri = contentRecord.getObjectId();
		Intent intent = new Intent();

		intent.putExtra("objectId", uri);

		// The caller receives result code -5, with the file path under "objectId", and this
		// screen closes.
		setResult(-5, intent);
		finish();
	}

	/**
	 * Works in two modes. Null data asks the service for the logo, and the 13016 reply calls back
	 * here with the bytes. Non-null data is decoded and shown, and bytes that fail to decode leave
	 * the image unchanged.
	 */
	private void setLogo(int broadcastType, int serviceId, byte[] data) {
		if (data == null) {
			TunerServiceManager.getInstance()
					.sendMessageWithParcel((Messenger) null,
							13016, broadcastType, serviceId,
							null, null, null);
			return;
		}

		ImageView broadcastImage = (ImageView) findViewById(R.id.broadcast_img);
		if (broadcastImage != null) {
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (image != null) {
				broadcastImage.setImageBitmap(image);
			}
		}
	}

	/**
	 * Delete confirmation dialog
	 */
	private void confirmDelete() {
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setMessage(R.string.label_confirm_delete_record_item);

		builder.setPositiveButton(R.string.label_favoritepage_delete_yes,
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						deleteContent();
					}
				});

		builder.setNegativeButton(R.string.label_general_cancel, null);
		builder.setCanceledOnTouchOutside(true);

		AlertDialogFragment.show(this, builder);
	}

	private void deleteContent() {
		// The spinner is shown before the request goes out, so the 13003 reply can dismiss it.
		showProgress();
		if (!removeContent()) {
			dismissProgress();
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showProgress() {
		// Any earlier dialog is dismissed first so spinners never stack.
		dismissProgress();

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.label_removed_copy_content_progress));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The user cannot cancel the spinner. Only the 13003 reply or a failed send closes it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.show();
	}

	private void reloadContent() {
		// If the record is no longer found, contentRecord becomes null and isUpdatable keeps its
		// old value. The handler's null check then skips later reloads, and bindContentViews
		// leaves the views as they were.
		RecordedContent record = RecordedContentQuery.getDetailedContentInfo(
				this, contentRecord.getObjectId());
		contentRecord = record;
		if (contentRecord != null) {
			isUpdatable = contentRecord.isRecordingFlag();
		}
		bindContentViews();
	}
}
