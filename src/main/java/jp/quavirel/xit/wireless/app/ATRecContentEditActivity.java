/*
 * Shows the details of one recorded program passed in through the launching intent, and lets the
 * user protect it, relabel it, play it or delete it. readIntent loads the record and resolves the
 * channel type and service index, and setupViews then fills every row from that record. Edits and
 * deletion are not applied locally: they go out as TunerCommands calls, and the replies arrive in
 * handleMessage, which updates the record and rebinds the affected rows, or closes the screen. The
 * tuner service is bound on every resume, and the station logo is requested from handleMessage
 * once, while channelType is still set.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.StringUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

public class ATRecContentEditActivity extends Activity implements View.OnClickListener, MessageHandler {

	/**
	 * Record being shown, taken from the intent extra and replaced by reloadRecord; it is null
	 * when the extra is absent.
	 */
	private RecordedContent recordContent = null;

	/**
	 * Broadcast type, where 0, 1 and 2 pick the station prefix; -1 means no logo request is
	 * pending, and handleMessage sets it back to -1 after requesting the logo once.
	 */
	private int channelType = -1;
	private int serviceIndex = 0;
	/**
	 * Channel number zero-padded to three digits, e.g. 7 becomes "007".
	 */
	private String channelNumber;
	/**
	 * Local copy of the protection state; it blocks the delete menu item and lets the switch
	 * listener skip changes that match it.
	 */
	private boolean isProtected = false;

	private ProgressDialog progressDialog   = null;
	public Menu optionsMenu					= null;

	/**
	 * Recording state taken at creation and after each reload; message 9008 reloads the record
	 * only while it is true.
	 */
	private boolean isRecording		= false;
	
	/**
	 * Acquired in onResume and released in onPause.
	 */
	private WifiLockHolder screenTitleHelper = new WifiLockHolder();
	/**
	 * Begun on resume, applied by onUserLeaveHint and cancelled whenever this activity starts
	 * another one; SlideStateManager is notified at pause only if it is then applied.
	 */
	private PendingFlag serviceSession = new PendingFlag();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Reset before readIntent, so a record without a table id leaves type -1 and service 0.
		channelType = -1;
		serviceIndex = 0;
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		readIntent();

		this.setupActionBar();

		this.setContentView(R.layout.view_rec_content_info);
		AppUtils.setTransparentNavigationBar(this);

		// Needs readIntent to have found a record; without the extra, recordContent is null and
		// this call throws a NullPointerException.
		isRecording = recordContent.isRecordingFlag();

		// Must come after setContentView, because every bind step looks up views in that layout.
		this.setupViews();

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

		DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);

		if (screenTitleHelper != null) {
			screenTitleHelper.releaseWifiLock();
		}

		// The screen is kept on only between onResume and onPause.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Notifies SlideStateManager only when the user left and no activity start cancelled the
		// flag since the last resume.
		if ((this.serviceSession != null) && this.serviceSession.isApplied()) {
			SlideStateManager.notifySlideCallback();
		}
	}


	@Override
	protected void onResume() {

		super.onResume();

		if (screenTitleHelper != null) {
			screenTitleHelper.acquireWifiLock(this, this.getString(R.string.app_name));
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TunerServiceManager.getInstance().attach(getApplicationContext());
		// Bound again on every resume; handleMessage case 0 later calls unbindLast.
		TunerServiceManager.getInstance().bindService(this, FeatureFlags.getMessengerAction());

		if (this.serviceSession != null) {
			this.serviceSession.begin();
		}
	}


	@Override
	protected void onUserLeaveHint() {

		super.onUserLeaveHint();

		if (this.serviceSession != null) {
			this.serviceSession.apply();
		}
	}


	@Override
	public void startActivity(Intent intent) {
		if (this.serviceSession != null) {
			this.serviceSession.cancel();
		}

		super.startActivity(intent);
	}


	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (this.serviceSession != null) {
			this.serviceSession.cancel();
		}

		super.startActivityForResult(intent, requestCode);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_rec_edit, menu);

		this.optionsMenu = menu;

		// Each item falls through to the superclass, so the return value does not depend on which
		// item was handled.
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// ステータスバーのアイコン
			case android.R.id.home:
				closeScreen();
				break;

			// 削除
			case R.id.menu_item_delete:
				// A protected record gets a toast instead of the delete confirmation.
				if (isProtected) {
					AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err2);
				} else {
					showDeleteConfirm();
				}
				break;

			case R.id.menu_item_play:
				playRecord();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The play item is hidden only when the channel index is 2.
		if (FeatureFlags.getChannelIndex() == 2) {
			MenuItem playMenuItem = menu.findItem(R.id.menu_item_play);
			if (playMenuItem != null) {
				playMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * 画面を閉じる場合の処理
	 **/
	private void closeScreen() {

		finish();
	}


	private void readIntent() {
		Intent intent = this.getIntent();

		if (intent != null) {
			this.recordContent = (RecordedContent) intent.getSerializableExtra("REC_CONTENT_KEY");

			if (recordContent != null) {
				String tableId = this.recordContent.getChannelTableId();
				// For example, channel 101 gives "101" and channel 5 gives "005".
				this.channelNumber = String.format("%03d", recordContent.getChannelNr());

				// Without a table id, channelType stays -1, so no station prefix is shown and no
				// logo is requested.
				if (tableId != null) {
					ChannelData channelData = new ChannelData();

					// Stored channel data is used first; if it cannot be loaded, the type comes
					// from the table id and the service id from the record itself.
					if (channelData.loadByChannelId(this, tableId)) {
						this.channelType = channelData.getBroadcastType();
						this.serviceIndex = channelData.getServiceId();

					} else {
						this.channelType = ChannelData.getBroadcastTypeCode(tableId);
						this.serviceIndex = recordContent.getServiceId();
					}
				}

				this.isProtected = recordContent.isProtected();
			}
		}
	}


	private void setupActionBar() {
		ActionBar actionBar = this.getActionBar();

		if (actionBar == null) {
			return;
		}

		actionBar.setDisplayHomeAsUpEnabled(true); // メニュー表示
		actionBar.setHomeButtonEnabled(true); // アイコンタップ可能
	}


	private void setupViews() {
		// Views are bound before the listener is attached, so the initial setChecked in
		// bindProtection sends no command.
		this.bindViews();

		Switch protectSwitch = (Switch) this.findViewById(R.id.protect_switch);
		protectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// bindProtection also calls setChecked; because isProtected already holds that
				// value, only a real user change sends a command.
				if (isProtected != isChecked) {
					setProtection(isChecked);
				}
			}
		});

		// ラベル名は、ストリーミングモードじゃない場合は選択可能にする。
		TableRow labelNameRow = (TableRow) this.findViewById(R.id.labelname_row);

		if (FeatureFlags.isStreamingMode()) {
			labelNameRow.setVisibility(View.GONE);

		} else {
			labelNameRow.setOnClickListener(this);
		}
	}


	private void bindViews() {
		// Returns early when reloadRecord found nothing, so the rows keep their previous values.
		if (this.recordContent == null) {
			return;
		}

		// タイトル
		this.bindTitle();

		// 放送局名
		this.bindStation();

		// ジャンル
		this.bindGenre();

		// 時間
		this.bindSchedule();

		// 番組情報
		this.bindDescription();

		// 詳細情報
		this.bindLongDescription();
		
		// ラベル名
		this.bindLabelName();

		// プロテクト
		this.bindProtection();

		// エラーコード
		this.bindError();

		// アイコン更新
		this.bindStatusIcon();

		this.onEmptyPlaceholder1();
		this.onEmptyPlaceholder2();
	}


	private void bindTitle() {
		TextView textView = (TextView) this.findViewById(R.id.title_text);
		textView.setText(this.recordContent.getTitle());
	}


	private void bindStation() {
		TextView textView = (TextView) this.findViewById(R.id.broadcast_station_text);
		String stationName = recordContent.getChannelName();
		String text="";

		// For example, type 1, channel "101" and station name S give the bs label, then " 101 S";
		// type -1 gives only "101 S".
		switch (this.channelType) {
		case 0:
			text = this.getString(R.string.label_general_broadcast_type_td) + " ";
			break;

		case 1:
			text = this.getString(R.string.label_general_broadcast_type_bs) + " ";
			break;

		case 2:
			text = this.getString(R.string.label_general_broadcast_type_cs) + " ";
			break;

		default:
			break;
		}

		text += this.channelNumber + " " + stationName;
		textView.setText(text);
	}


	private void bindGenre() {
		int category = this.recordContent.getGenre();

		TextView genreTextView = (TextView) this.findViewById(R.id.genre_text);
		genreTextView.setText(GenreUtils.getGenreName(this, category));

		ImageView imgView = (ImageView) this.findViewById(R.id.genre_img);
		imgView.setImageResource(GenreUtils.getGenreIcon(category));
	}


	private void bindSchedule() {

		int startTime = this.recordContent.getCreationTime();
		int duration = this.recordContent.getDuration();

		// Creation time is in seconds; multiplying by 1000L widens it to milliseconds as a long.
		long startTimeMs = startTime * 1000L;

		String date = JstDateUtils.formatTime("yyyy/MM/dd (E)", startTimeMs);

		// For example, start 1000 and duration 1800 give an end of 2800 seconds, or 2,800,000 ms.
		long endTimeMs = (startTime + duration) * 1000L;
		String timeRange = JstDateUtils.formatTimeRange(startTimeMs, endTimeMs);
		// A zero duration passes 0L as the end instead of an end equal to the start.
		if (startTime == (startTime + duration)) {
			timeRange = JstDateUtils.formatTimeRange(startTimeMs, 0L);
		}

		String durationStr = "";
		// The duration text is added only for a positive duration; otherwise the line ends with a
		// space.
		if (duration > 0) {
			durationStr = GenreUtils.formatDuration(this, duration);
		}

		TextView textView = (TextView) this.findViewById(R.id.broadcast_schedule_text);
		textView.setText(date + " " + timeRange + " " + durationStr);
	}


	private void bindDescription() {

		TextView textView = (TextView) this.findViewById(R.id.program_detail_text);
		StringBuilder stringBuilder = new StringBuilder();

		// A nonzero CA value puts the notice text before the description.
		if (this.recordContent.getCaProgramInfo() != 0) {
			stringBuilder.append(this.getText(R.string.ca_program_description));
		}

		String description = this.recordContent.getDescription();

		if (description != null) {
			stringBuilder.append(description);
		}

		textView.setText(stringBuilder.toString());
	}


	private void bindLongDescription() {

		TextView textView = (TextView) this.findViewById(R.id.program_long_detail_text);
		textView.setText(this.recordContent.getLongDescription());
	}

	
	private void bindLabelName() {
		if (recordContent == null) {
			return;
		}
		
		// ストリーミングモードの場合は何もしない。
		if (FeatureFlags.isStreamingMode()) {
			return;
		}
		
		TextView labelNameTextView = (TextView) findViewById(R.id.labelname_text);
		String labelName = recordContent.getLabel();

		// ラベル名が空の場合は、Hint表示のテキストを出す。
		if (StringUtils.isEmpty(labelName)) {
			String labelVal = getString(R.string.label_labelname_hint);
			labelNameTextView.setText(labelVal);

		} else {
			labelNameTextView.setText(labelName);
		}
	}

	
	private void bindProtection() {
		if (recordContent == null) {
			return;
		}

		Switch protectSwitch = (Switch) this.findViewById(R.id.protect_switch);
		// The listener skips this change because isProtected already matches, whether it was set
		// in readIntent or in message 9007.
		protectSwitch.setChecked(recordContent.isProtected());

		// タイトルアイコン横に表示されるロックアイコン。
		View protectImg = this.findViewById(R.id.protect_img);

		if (protectImg != null) {
			protectImg.setVisibility(recordContent.isProtected() ? View.VISIBLE : View.INVISIBLE);
		}
	}


	private void bindError() {
		// The error row and its separator appear only when isRecording() is false, with text taken
		// from the recorded state.
		if (!recordContent.isRecording()) {
			View errorRow = findViewById(R.id.error_row);

			if (errorRow != null) {
				errorRow.setVisibility(View.VISIBLE);
			}

			View errorSepView = findViewById(R.id.error_separator2_view);

			if (errorSepView != null) {
				errorSepView.setVisibility(View.VISIBLE);
			}

			TextView errorView = (TextView) findViewById(R.id.error_text);

			if (errorView != null) {
				String errStr = getString(ReservationUtil.getRecordErrorText(recordContent.getRecordedState()));
				errorView.setText(errStr);
			}
		}
	}


	private void bindStatusIcon() {
		ImageView imageView = (ImageView) this.findViewById(R.id.status_icon);

		// Recording wins over new: the new icon needs an unplayed record whose id
		// ContentRepository does not hold.
		if (recordContent.isRecordingFlag()) {
			imageView.setImageResource(R.drawable.status_rec);
			imageView.setVisibility(View.VISIBLE);

		} else if (recordContent.isUnplayed() && !ContentRepository.getInstance().containsId(recordContent.getObjectId())) {
			imageView.setImageResource(R.drawable.status_new);
			imageView.setVisibility(View.VISIBLE);

		} else {
			imageView.setVisibility(View.INVISIBLE);
		}

		// ロゴマークの横にある有料ステータスアイコン。

		imageView = (ImageView) this.findViewById(R.id.pay_state_image);

		if (imageView != null) {
			// The pay icon is removed from the layout, not just hidden, when the CA value is 0.
			imageView.setVisibility((this.recordContent.getCaProgramInfo() == 0) ? View.GONE : View.VISIBLE);
		}
	}


	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
			case 0:
				TunerServiceManager.getInstance().unbindLast();

				// remove messenger
				DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver((Messenger) null);

				// Requests the logo only once: channelType is cleared, so a later message 0 does
				// nothing here.
				if (channelType != -1) {
					showLogo(channelType, serviceIndex, null);
					channelType = -1;
				}
				break;

			case 2012:
				AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);
				// Only arg1 0 is handled; arg2 is the channel type, and a missing LogoData array
				// makes showLogo send a new request.
				if (msg.arg1 == 0) {
					byte[] logoBytes = msg.getData().getByteArray("LogoData");
					int logoType = msg.getData().getInt("ServiceId");
					showLogo(msg.arg2, logoType, logoBytes);
				}
				break;

			case 2013:
				AppLogger.logError("StationTV", "NOTIFY_GET_LOGO: arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
				// ロゴ取得した場合に呼ばれる
				// arg1 :  channeltype
				// arg2 :  ServiceId
				TunerCommands.requestLogo(null, msg.arg1, msg.arg2);
				break;

			case 9006:
				AppLogger.logError("StationTV", "REMOVE_RECORD_CONTENT:" + msg.arg1);
				// The repository is refreshed before the result is shown, whatever the outcome.
				ContentRepository.getInstance().refresh(this);

				this.dismissProgress();

				// Code 501 has its own toast, any other nonzero code gets a generic error, and
				// only 0 closes the screen.
				if (msg.arg1 == 501) {
					AppUtils.showShortToast(this, R.string.messege_content_delete_otherusering_err);

				} else if (msg.arg1 != 0) {
					AppUtils.showShortToast(this, R.string.label_toast_error_delete);

				} else {
					AppUtils.showShortToast(this, R.string.inf_removed_record);
					this.closeScreen();
				}
				break;

			case 9007:
				AppLogger.logError("StationTV", "UPDATE_RECORD_CONTENT:" + msg.arg1);
				// On failure the record is left unchanged, but the rows below are still rebound,
				// so the switch returns to the stored state.
				if (msg.arg1 != 0) {
					AppUtils.showShortToast(this, R.string.label_toast_error_edit_program);

				} else {
					final Bundle dataBundle = msg.getData();
					// The class loader must be set so the bundle can create the RecordContentInfo
					// parcelable.
					dataBundle.setClassLoader(this.getClassLoader());
					RecordContentInfo resContent = (RecordContentInfo) dataBundle.getParcelable("RecordContentInfo");

					if (resContent != null) {
						String resLabel = resContent.GetLabel();

						recordContent.setLabel(resLabel);

						int resProtectedInt = resContent.GetProtection();
						// Only the value 1 counts as protected.
						boolean isProtected = (resProtectedInt == 1);

						recordContent.setProtection(isProtected);
						this.isProtected = isProtected;
					}
				}

				// Rebinding after a protection change does not resend it, because isProtected was
				// updated above.
				bindLabelName();
				bindProtection();
				break;

			case 9014:
				AppLogger.logError("StationTV", "CANCEL_UPDATE_RECORD_CONTENT_LIST:" + msg.arg1);
				break;

			case 9008:
				// Ignored unless the record was recording when it was last loaded.
				if (isRecording) {
					this.reloadRecord();
				}
				break;

			// コンテンツ容量取得
			case 9012:
				long recordedSize = msg.getData().getLong("RecordedSize");
				// A nonzero arg1 or a size of 0 counts as failure; otherwise the deletion result
				// is returned and the screen closes.
				if (msg.arg1 != 0 || recordedSize == 0) {
					// 録画データサイズ正常取得できなかった
					showToast(R.string.label_recorded_size_err);
				} else {
					// 録画データサイズ取得成功
					returnDeletedResult();
				}		
			break;
		}
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// Only the label row registers this listener, and only outside streaming mode.
		case R.id.labelname_row:
			showLabelNameDialog();
			break;

		default:
			break;
		}
	}


	private boolean checkDeletable() {
		if (recordContent == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_cannot_delete);
			return false;
		}

		String objectId = recordContent.getObjectId();

		if (objectId == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_cannot_delete);
			return false;
		}

		// Checks the stored state, not the copy on screen, so a record that started recording
		// after the screen opened is still refused.
		RecordedContent tmp = ContentDao.findPlaybackStateById(this, recordContent.getObjectId());

		if (tmp == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_cannot_delete);
			return false;
		}

		if (tmp.isRecordingFlag()) {
			// 録画中のコンテンツは消せない。
			AppUtils.showShortToast(this, R.string.messege_content_delete_recording_err);
			return false;
		}

		// Returns true as soon as the delete command is sent; the progress dialog stays until
		// message 9006 dismisses it.
		TunerCommands.deleteContentItem(null, recordContent.getObjectId());

		return true;
	}


	private void setProtection(boolean isChecked) {
		if (this.recordContent == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_edit_program);
			return;
		}

		// Edits a fresh copy; recordContent and isProtected change only when message 9007 reports
		// success.
		RecordedContent tmp = ContentDao.findPlaybackStateById(this, this.recordContent.getObjectId());

		if (tmp == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_edit_program);
			return;
		}

		tmp.setProtection(isChecked);
		RecordContentInfo content = tmp.toRecordContentInfo();

		ArrayList<RecordContentInfo> arrayList = new ArrayList<RecordContentInfo>();
		arrayList.add(content);

		// Sent as a one-element list; the reply arrives as message 9007.
		TunerCommands.addRecordContents(null, arrayList);
	}


	private void updateLabelName(String labelName) {
		if (this.recordContent == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_edit_program);
			return;
		}

		// As in setProtection, the stored copy is edited and the screen updates only from the 9007
		// reply; an empty label is sent as it is.
		RecordedContent tmp = ContentDao.findPlaybackStateById(this, this.recordContent.getObjectId());

		if (tmp == null) {
			AppUtils.showShortToast(this, R.string.label_toast_error_edit_program);
			return;
		}

		tmp.setLabel(labelName);
		RecordContentInfo content = tmp.toRecordContentInfo();

		ArrayList<RecordContentInfo> arrayList = new ArrayList<RecordContentInfo>();
		arrayList.add(content);

		TunerCommands.addRecordContents(null, arrayList);
	}


	private void showLabelNameDialog() {
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);		
		final EditText input = new EditText(this);		
		// Labels are capped at 0x28, i.e. 40, characters.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(0x28)});
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		String labelName = this.recordContent.getLabel();
		// Starts from the current label, so confirming without typing resends it unchanged.
		input.setText(labelName);		
		builder.setAdjustForSoftInput(true);
		builder.setTitle(R.string.label_labelname);
		builder.setPositiveButton(R.string.label_general_ok,
				new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString();
				updateLabelName(text);
			}
		});
		builder.setNegativeButton(R.string.label_general_cancel, null);		
		builder.setView(input);
		builder.setButtonListenersEnabled(false);
		AlertDialogFragment.show(this,builder);
	}


	private void returnDeletedResult() {

		if (this.recordContent == null) {
			return;
		}

		String deletedContentId = this.recordContent.getObjectId();
		Intent intent = new Intent();

		intent.putExtra("objectId", deletedContentId);
		// The caller gets result code -5 with the deleted object id under "objectId".
		this.setResult(-5, intent);

		this.finish();
	}


	private void showLogo(int channelType, int serviceId, byte[] logoBytes) {
		// Null bytes send a logo request and draw nothing; the image comes later through message
		// 2012.
		if (logoBytes == null) {
			TunerCommands.requestLogo(null, channelType, serviceId);

		} else {
			ImageView logoView = (ImageView) this.findViewById(R.id.broadcast_img);

			if (logoView != null) {
				Bitmap logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);

				// If the bytes cannot be decoded, the previous image stays.
				if (logo != null) {
					logoView.setImageBitmap(logo);
				}
			}
		}
	}


	private void showDeleteConfirm() {

		// メッセージアラートを表示する。
		AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
		builder.setMessage(R.string.label_confirm_delete_record_item);
		builder.setPositiveButton(R.string.label_favoritepage_delete_yes, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				deleteRecord();
			}
		});
		builder.setNegativeButton(R.string.label_general_cancel, null);

		builder.setButtonListenersEnabled(true);
		AlertDialogFragment.show(this, builder);
	}


	private void deleteRecord() {
		// The dialog is shown before the checks; it is dismissed here only when a check fails, and
		// otherwise by message 9006.
		this.showProgress();

		if (!this.checkDeletable()) {
			this.dismissProgress();
		}
	}


	private void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}


	private void showProgress() {
		// Dismissing first keeps at most one dialog referenced, so dismissProgress always reaches
		// the one on screen.
		this.dismissProgress();

		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage(getString(R.string.label_removed_record_progress));
		this.progressDialog.setIndeterminate(false);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user waits for the delete reply.
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.show();
	}


	private void reloadRecord() {
		// Needs a non-null record for its object id; a null result clears isRecording and leaves
		// the views as they were.
		this.recordContent = ContentDao.findCopyInfoById(this, recordContent.getObjectId());

		if (this.recordContent != null) {
			this.isRecording = recordContent.isRecordingFlag();
		} else {
			this.isRecording = false;
		}

		this.bindViews();
	}


	/**
	 * 再生操作
	 */
	private void playRecord() {
		if (this.recordContent == null ) {
			showToast(R.string.label_recorded_size_err);
			return;
		}
		// Sends the play command by object id; nothing here waits for a reply.
		TunerCommands.playRecordContent(null, recordContent.getObjectId());
	}


	private void showToast(int resid) {
		// Uses a long toast, while the other messages on this screen use short ones.
		AppUtils.showLongToast(this, resid);
	}


	private void onEmptyPlaceholder1() {
	}


	private void onEmptyPlaceholder2() {
	}
}
