/*
 * Shows the details of one broadcast program passed in the launching intent. Unless it came from
 * the program list, the program's fields are first refreshed from the event content provider. The
 * screen fills its title, schedule, genre, description, pay-state and station views. In
 * program-list mode the action bar also gets reserve and select-channel buttons, shown according
 * to recording state, end time and whether the program is airing now. The logo comes from the
 * tuner service: handleMessage requests it for the channel remembered by populateViews and shows
 * the bytes it gets back. A wifi lock and the keep-screen-on flag are held only between onResume
 * and onPause, and a pending flag is begun, applied on user leave and cancelled on every activity
 * launch.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.quavirel.db.ProviderUris;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.BaseActivity;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.ReservationUtil.TransitionSource;

import jp.quavirel.lucastation.wireless.app.R;

public class ATProgramDetailActivity extends BaseActivity implements View.OnClickListener, MessageHandler {
	
	/**
	 * Read once when the class loads; onResume passes it to bindService on every resume.
	 */
	private static final String messengerAction = DeviceModeConfig.getMessengerAction();
	protected ProgramInfo2 program = null;
	/**
	 * Compared with == against ReservationUtil.noValue, so "no reservation" is recognised only
	 * when this field holds that constant itself, which loadIntent assigns when the extra is
	 * absent.
	 */
	private String reservationId = ReservationUtil.noValue;
	private TransitionSource transitionSource = TransitionSource.UNKNOWN;
	/**
	 * -1 means no logo request is waiting; populateViews sets it from the channel data, and
	 * handleMessage case 0 uses it once and resets it.
	 */
	private int pendingBroadcastType = -1;
	private int pendingServiceId = 0;
	private WifiLockHolder mWifiLock = new WifiLockHolder();
	private PendingFlag mPending = new PendingFlag();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setupActionBar, which reads transitionSource, reservationId and program
		// to decide which buttons to show.
		loadIntent();

		setupActionBar();

		// The layout must be set before populateViews, whose findViewById calls would otherwise
		// return null; the pending logo fields are reset first so only this load's channel can set
		// them.
		setContentView(R.layout.activity_program_detail);
		pendingBroadcastType = -1;
		pendingServiceId = 0;
		populateViews();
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
		// Mirrors the acquire in onResume, so the lock and keep-screen-on flag are held only while
		// this screen is in the foreground.
		if (mWifiLock != null) mWifiLock.releaseWifiLock();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PendingFlag pendingFlag = mPending;
		// The slide callback fires only if onUserLeaveHint applied the flag since the last begin
		// in onResume and no startActivity call cancelled it.
		if (pendingFlag != null && pendingFlag.isApplied()) {
			SlideStateManager.notifySlideCallback();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWifiLock != null) mWifiLock.acquireWifiLock(this, getString(R.string.app_name));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PendingFlag pendingFlag = mPending;
		if (pendingFlag != null) {
			pendingFlag.begin();
		}
		// handleMessage case 0 later calls unbindLast and issues the pending logo request.
		TunerServiceManager.getInstance().bindService(this, messengerAction);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		PendingFlag pendingFlag = mPending;
		if (pendingFlag != null) {
			pendingFlag.apply();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		PendingFlag pendingFlag = mPending;
		// Every launch from this activity, including the reservation edit screens, cancels the
		// pending flag before the launch happens.
		if (pendingFlag != null) pendingFlag.cancel();
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		PendingFlag pendingFlag = mPending;
		if (pendingFlag != null) pendingFlag.cancel();
		super.startActivityForResult(intent, requestCode);
	}

	private void loadIntent() {
		Intent intent = getIntent();
		if ( intent != null) {
			// May leave program null when the extra is missing; every later method checks for null
			// before using it.
			program = (ProgramInfo2) intent.getSerializableExtra("PROGRAM_DATA");
			String reservationFromIntent = intent.getStringExtra("RESERVATION_ID");
			if (reservationFromIntent == null) {
				reservationId = ReservationUtil.noValue;
			} else {
				reservationId = reservationFromIntent;
			}
			transitionSource = TransitionSource.fromIntent(intent);
		}
		// Only PROGRAM_LIST_VIEW skips the provider refresh; with a null intent transitionSource
		// stays UNKNOWN, and loadExtraFromProvider returns at once because program is null.
		if (transitionSource != TransitionSource.PROGRAM_LIST_VIEW) {
			loadExtraFromProvider();
		}
	}
	
	public void populateViews(){
		if(program == null) {
			return;
		}
		String programSubTitle = program.getSubtitle();

		final TextView titleTextView = (TextView)findViewById(R.id.title_text);
		titleTextView.setText(programSubTitle);
		setBroadcastSchedule(program.getStartTime(), program.getEndTime());	
		// The genre row is filled only when there is a non-empty subtitle.
		if (programSubTitle != null && programSubTitle.length() > 0) setGenre(program.getSeriesId());
		
		String programDetail = new String();
		// A nonzero count prefixes the description with the paid-program text and shows the
		// pay-state image below.
		if(program.getCount() != 0){
			programDetail += getText(R.string.ca_program_description);
		}
		if(program.getDescription() != null){
			programDetail += program.getDescription(); //description_text
		}
		final TextView descriptionTextView = (TextView)findViewById(R.id.program_detail_text);
		descriptionTextView.setText(programDetail);
		
		final TextView longDescriptionTextView = (TextView)findViewById(R.id.program_long_detail_text);
		// The long description is kept in the program's image URL field; loadExtraFromProvider
		// stores the longDescription column there.
		longDescriptionTextView.setText(program.getImageUrl()); //longDescription_text
		
		final ImageView v = (ImageView)findViewById(R.id.pay_state_image);
		if (v != null) v.setVisibility((program.getCount() != 0) ? View.VISIBLE : View.GONE );
				
		// query ChannelData:	
		ChannelData channelData = new ChannelData();
		// The program's title field holds the channel table id, the same value matched against
		// channelTableID in the provider and returned as channelTableId; if loading fails, neither
		// the station text nor a logo request is set up.
		boolean result = channelData.loadByChannelId(this, program.getTitle());
		if (!result) {
			channelData = null;
		}
		if (channelData != null) {
			setBroadcastStation(channelData);
			pendingBroadcastType = channelData.getBroadcastType();
			pendingServiceId = channelData.getServiceId();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finishActivity();
		}
		// Returns true for every item, so any menu selection counts as handled, not only Home.
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		// When handleBackKey refuses the event, false is returned without passing the key to
		// super, so the back press neither finishes nor reaches the default handling.
		if (!handleBackKey(event)) {
			return false;
		}
		finishActivity();
		return true;
	}

	protected void finishActivity() {
		finish();
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar == null) return;		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// The custom view with reserve and select-channel buttons exists only in program-list
		// mode; other sources get just the title.
		if (transitionSource == TransitionSource.PROGRAM_LIST_VIEW) {
			View customActionView = LayoutInflater.from(this).inflate(R.layout.view_program_detail_actionbar, null);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.END;
			
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(customActionView, lp);
			
			setTitle(R.string.label_program_detail);
			
			boolean shouldHideDivider = false;
			Button btReserve = (Button)customActionView.findViewById(R.id.reserve_button);
			if (btReserve != null) {
				if (reservationId == ReservationUtil.noValue ) {
					btReserve.setText(R.string.label_reservation);
				} else {
					btReserve.setText(R.string.label_reservation_info);
				}
				
				// The reserve button is hidden when editing is refused or the program has already
				// ended; shouldHideDivider records that so the divider can go when the channel
				// button is also hidden.
				boolean isEditable = canEditRecording();
				if (isEditable) {
					boolean isRecordingAllowed = isProgramNotEnded();
					if (!isRecordingAllowed) {
						btReserve.setVisibility(View.GONE);
						shouldHideDivider = true;
					}
				} else {
					btReserve.setVisibility(View.GONE);
					shouldHideDivider = true;
				}
				
				btReserve.setOnClickListener(this);
			}
			
			Button btSelectCh = (Button)customActionView.findViewById(R.id.select_ch_button);
			if (btSelectCh != null) {
				if (!isOnAir()) {
					btSelectCh.setVisibility(View.GONE);
					// The divider is removed only when both buttons are hidden.
					if (shouldHideDivider) {
						View divier = customActionView.findViewById(R.id.diviver_view);
						if (divier != null) divier.setVisibility(View.GONE);
					}
				}
				btSelectCh.setOnClickListener(this);
			}
		} else {
			setTitle(R.string.label_program_detail);
		}
	}

	private void setBroadcastSchedule(int startTime, int endTime) {
		// Times are seconds; multiplying by 1000L widens to long first, since for example
		// 1,700,000,000 * 1000 would overflow an int. The duration stays in seconds, e.g. start
		// 3600 and end 5400 give 1800.
		long startTimeMillis = startTime * 1000L;
		String date = JstDateUtils.formatTime("yyyy/MM/dd (E)", startTimeMillis);
		String timeRange = JstDateUtils.formatTimeRange(startTimeMillis, endTime * 1000L);
		String duration = GenreUtils.formatDuration(this, endTime - startTime);
		
		final TextView broadcastTextView = (TextView)findViewById(R.id.broadcast_schedule_text);
		String broadcastInfo = date + " " + timeRange + " " +duration;
		broadcastTextView.setText(broadcastInfo);
	}

	private void setGenre(int id){
		TextView genreTextView = (TextView)findViewById(R.id.genre_text);
		ImageView genreImageView = (ImageView)findViewById(R.id.genre_img);
		genreTextView.setText(GenreUtils.getGenreName(this, id));
		genreImageView.setImageResource(GenreUtils.getGenreIcon(id));
	}
	
	private void setBroadcastStation(ChannelData channelData) {
		String broadcastIcon = "";
		String channelName = "";
		String channelNumber = "";
		
		int broadcastCategory = channelData.getBroadcastType();
		channelName = channelData.getChannelName();
		channelNumber = channelData.getChannelNumber();
		
		// Types 0, 1 and 2 get a label plus a space; any other type leaves the prefix empty, so
		// the text becomes "number name".
		switch(broadcastCategory) {
		case 0: 
			broadcastIcon = getString(R.string.label_general_broadcast_type_td) + " ";
			break;
		case 1:
			broadcastIcon = getString(R.string.label_general_broadcast_type_bs) + " ";
			break;
		case 2:
			broadcastIcon = getString(R.string.label_general_broadcast_type_cs) + " ";
			break;
		default:
			break;
		}
		final TextView broadcastTextView = (TextView)findViewById(R.id.broadcast_station_text);
		if (broadcastTextView != null) {
			broadcastTextView.setText(broadcastIcon + channelNumber + " " + channelName);
		}
	}
	
	private void showLogo(int broadcastType, int serviceId, byte[] logoData) {
		// Null data asks the tuner for the logo instead; when decodeByteArray returns null, the
		// image view keeps its previous content.
		if (logoData == null) {
			TunerCommands.requestLogo(null, broadcastType, serviceId);
		} else {
			ImageView broadcastImg = (ImageView) findViewById(R.id.broadcast_img);
			Bitmap logoBitmap = null;
			logoBitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
			if (logoBitmap != null) {
				broadcastImg.setImageBitmap(logoBitmap);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.reserve_button) {
			handleReserveClick();
		} else if (viewId == R.id.select_ch_button) {
			returnSelectedChannel();
		}
	}
	
	private void returnSelectedChannel() {
		Intent intent = new Intent();
		if (program != null) {
			intent.putExtra("channelTableId", program.getTitle());
		}
		// Result code -7 carries the channel table id back to the caller; the extra is omitted
		// when program is null.
		this.setResult(-7, intent);
		finish();
	}

	private void handleReserveClick() {
		if (!canEditRecording()) {
			AppUtils.showShortToast(this, R.string.message_now_edit_recoring_error);
		} else {
			// No reservation builds a new entity and opens the editor in mode 0; an existing id is
			// looked up and opened in mode 1.
			if (reservationId == ReservationUtil.noValue) {
				createReservationAndOpen();
			} else {
				openReservationEdit();
			}
		}
	}
	
	private void openReservationEdit() {
		Reservation reservation = ReservationQuery.getReservation(this, reservationId, 0);
		// If the reservation can't be found, nothing happens and this screen stays open.
		if ( reservation == null) return;
		
		Intent intent = new Intent(this, ATReservationEditActivity.class);
		intent.putExtra( "RESERVATION_ENTITY", reservation);
		intent.putExtra( "RESERVATION_MODE", 1 );
		intent.putExtra( "TRANSITION_SOURCE", TransitionSource.PROGRAM_DETAIL_VIEW.name());
		this.startActivity(intent);
		// Finishing after the launch keeps this detail screen off the back stack behind the
		// editor.
		finish();
	}
	
	private void createReservationAndOpen() {
		if (program == null) {
			return;
		}

		Intent intent = new Intent(this, ATReservationEditActivity.class);
		
		// Seconds between start and end, e.g. 5400 - 3600 = 1800.
		int duration = program.getEndTime() - program.getStartTime();
		Reservation programReservation = new Reservation();
		programReservation.setTitle(program.getSubtitle());
		// The program's priority field holds the event id, as loadExtraFromProvider stores the
		// eventID column there.
		programReservation.setEventId(program.getPriority());
		programReservation.setReservationType(2);
		programReservation.setStartTime(program.getStartTime());
		programReservation.setDuration(duration);
		programReservation.setChannelId(program.getTitle());
		programReservation.setRepeatDayOfWeek(0);
		programReservation.setProtection(false);
		programReservation.setTimeMigration(true);

		programReservation.setReservationId(reservationId);
		programReservation.setErrorCount(program.getCount());
		
		intent.putExtra( "RESERVATION_ENTITY", programReservation);
		intent.putExtra( "RESERVATION_MODE", 0 );
		intent.putExtra( "TRANSITION_SOURCE", TransitionSource.PROGRAM_DETAIL_VIEW.name());
		this.startActivity(intent);
		finish();
		
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// The logo request is issued at most once per load, because pendingBroadcastType is
			// reset to -1 afterwards.
			TunerServiceManager.getInstance().unbindLast();
			if (pendingBroadcastType != -1) {
				showLogo(pendingBroadcastType, pendingServiceId, null);
				pendingBroadcastType = -1;
			}
			break;
		case 2012:
			AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);
			// Only arg1 == 0 leads to display; arg2 carries the broadcast type and the bundle
			// carries the service id and logo bytes. Missing bytes make showLogo request again.
			if (msg.arg1 == 0) {
				showLogo(msg.arg2, msg.getData().getInt("ServiceId"), msg.getData().getByteArray("LogoData"));
			}
			break;
		case 2013:
			AppLogger.logError("StationTV", "NOTIFY_GET_LOGO: arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
			// Re-requests the logo for the broadcast type in arg1 and the service in arg2.
			TunerCommands.requestLogo(null, msg.arg1, msg.arg2);
			break;
		}
	}

	private boolean isOnAir() {
		int operatingMode = DeviceModeConfig.getChannelIndex();
		// Channel index 2 is never treated as on air, so the select-channel button is hidden
		// there.
		if (operatingMode == 2) {
			return false;
		}
		if (program == null) {
			return false;
		}
		long startMillis = program.getStartTime() * 1000L;
		long endMillis = program.getEndTime() * 1000L;
		long currentTime = System.currentTimeMillis();
		// On air means start <= now < end, or started with end 0, which is treated as open-ended;
		// e.g. start 1000 s, end 0, now later → true.
		if ((startMillis<= currentTime && endMillis > currentTime) || (startMillis<= currentTime && endMillis == 0)) {
			return true;
		}
		return false;
	}
	
	private boolean canEditRecording() {
		// If Program = null, nothing to check (Allow)
		if(program == null) return true;
		
		boolean isRecordingState = ScheduleManager.isRecordingState();
		if (!isRecordingState) return true;
		
		boolean isDisabled = false;		
		int activeDuration = ScheduleManager.getActiveDuration();
		int programInfoPriority = program.getPriority();	
		// The active duration is compared with this program's event id.
		boolean isSameEventID = (activeDuration == programInfoPriority);
		
		// For a different event, editing is refused only when the active count is 0 and the active
		// id falls in [start, end); e.g. with start 3600 and end 5400, 3600 refuses and 5400
		// allows.
		if (!isSameEventID) {
			int activeCount = ScheduleManager.getActiveCount();
			if (activeCount == 0) {
				int activeId = ScheduleManager.getActiveId();
				if (activeId >= program.getStartTime() && activeId < program.getEndTime()) {
					isDisabled = true;
				}
			}
			if (!isDisabled) return true;
		}
		
		String activeLabel = ScheduleManager.getActiveLabel();
		// Reached for the same event or an overlap; editing is then refused only when the active
		// label equals this program's channel id.
		if ( activeLabel == null) return true;
		
		boolean isDifferentTitle = (!activeLabel.equals(program.getTitle()));
		return isDifferentTitle;
	}
	
	private boolean isProgramNotEnded() {
		if ( program == null) return true;
		
		long endTimeMillis = program.getEndTime() * 1000L;
		long currentTime = System.currentTimeMillis();
		
		// An end time of 0 counts as not ended, matching isOnAir's open-ended rule.
		return (endTimeMillis > currentTime || endTimeMillis == 0 );
	}

	private void loadExtraFromProvider() {
		if (program == null) return;
		String channelId = program.getTitle();
		if (channelId == null) return;
		
		ContentResolver r = getContentResolver();
		String[] projection = new String[]{"title", "channelTableID",
				"genre1", "eventID",
				"scheduledStartTime", "scheduledEndTime",
				"description", "longDescription",
				"eventShare", "eventShareEventID",
				"caProgramInfo", "eventShareServiceID"};
		// Rows are selected by event id only; the loop then keeps the first row that also matches
		// the channel id and start time.
		String whereClause = "eventID = ?";
		String evId = String.valueOf(program.getPriority());
		
		String[] whereArgs = new String[]{evId};
		
		Cursor c = null;
		try {
			c = r.query(ProviderUris.EventUris.uri, projection, whereClause, whereArgs, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int columnIndex = c.getColumnIndex("channelTableID");
					String channelTableId = c.getString(columnIndex);
					columnIndex = c.getColumnIndex("scheduledStartTime");
					int startTime = c.getInt(columnIndex);
					if (channelId.equals(channelTableId) && startTime == program.getStartTime()) {
						columnIndex = c.getColumnIndex("eventShare");
						int reminderState = c.getInt(columnIndex);
						// A nonzero eventShare marks a shared event; the shared event id goes into
						// channel and the shared service id into rating, used below to look up the
						// source program.
						program.setReminder(reminderState != 0);
						columnIndex = c.getColumnIndex("eventShareEventID");
						program.setChannel(c.getInt(columnIndex));
						
						columnIndex = c.getColumnIndex("title");
						program.setSubtitle(c.getString(columnIndex));
						columnIndex = c.getColumnIndex("scheduledStartTime");
						program.setStartTime(c.getInt(columnIndex));
						columnIndex = c.getColumnIndex("scheduledEndTime");
						program.setEndTime(c.getInt(columnIndex));
						columnIndex = c.getColumnIndex("genre1");
						program.setSeriesId(c.getInt(columnIndex));
						columnIndex = c.getColumnIndex("eventID");
						program.setPriority(c.getInt(columnIndex));
						columnIndex = c.getColumnIndex("description");
						program.setDescription(c.getString(columnIndex));
						columnIndex = c.getColumnIndex("longDescription");
						program.setImageUrl(c.getString(columnIndex));	
						columnIndex = c.getColumnIndex("caProgramInfo");
						program.setCount(c.getInt(columnIndex));
						columnIndex = c.getColumnIndex("eventShareServiceID");
						program.setRating(c.getInt(columnIndex));
						
						// Shared event: take the details from the first non-shared program
						if (program.isReminder()) {
							boolean found = false;
							// The first non-shared program from the lookup overwrites the display
							// fields; if none is found, the provider values stay. Both paths leave
							// the loop after the first matching row.
							List<ProgramInfo2> programs = ChannelBroadcastListManager.getInstance().queryProgramsByEventAndService(program.getChannel(), program.getRating());
							for (ProgramInfo2 p : programs) {
								if (!p.isReminder()) {
									program.setSubtitle(p.getSubtitle());
									program.setStartTime(p.getStartTime());
									program.setEndTime(p.getEndTime());
									program.setSeriesId(p.getSeriesId());
									program.setDescription(p.getDescription());
									program.setImageUrl(p.getImageUrl());	
									program.setCount(p.getCount());
									found = true;
									break;
								}
							}
							if (found) break;
						}
						
						break;
					}
					c.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed even after an exception; exceptions from the query or column
			// reads are swallowed, leaving program with whatever fields were set before the
			// failure.
			if (c != null) c.close();
			c = null;
		}		
	}
}
