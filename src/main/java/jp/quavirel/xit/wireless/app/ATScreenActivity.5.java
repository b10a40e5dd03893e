package jp.quavirel.xit.wireless.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo;
import jp.co.quavirel.AirTunerService.Message.AutoMessageInfo;
import jp.co.quavirel.AirTunerService.Message.BmlOutputPositionParam;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.EpgUpdateInfo;
import jp.co.quavirel.AirTunerService.Message.LastAirTunerInfo;
import jp.co.quavirel.AirTunerService.Message.NexTvForumInfo;
import jp.co.quavirel.AirTunerService.Message.PlayControlParam;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.co.quavirel.AirTunerService.Message.RecordContentControlParam;
import jp.co.quavirel.AirTunerService.Message.RecordingControlParam;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.co.quavirel.AirTunerService.Message.TunerInfo;
import jp.co.quavirel.AirTunerService.Message.WebSurfingOnPreviewControlParam;
import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferencesTab;

/**
 * Tuner screen that reacts to tuner-service replies and notifications delivered through
 * handleMessage. The message code in what selects the branch. arg1 is usually a result, where 0
 * means success, and the payloads are parcels read from the message Bundle.
 */
public class ATScreenActivity
		extends ScreenActivity
		implements View.OnSystemUiVisibilityChangeListener,
				PopupMenu.OnMenuItemClickListener, MessageHandler {

	private static final String LOG_TAG = AppConfig.getLogTag();

	private static int instanceCounter = 0;
	private boolean exitPending = false;

	private boolean isStopping = false;

	private boolean isResumed = false;

	private boolean skipPreviewRefresh = false;
	private boolean isParentalLockShown = false;

	private String lockedProgramId = null;
	private String lastChannelId = null;

	private ATProgramDetailDialog programDetailDialog = null;

	private int deviceErrorCode = 0;

	private boolean isDeviceConnecting = false;

	private boolean startPlaybackOnSelect = true;

	public DirectVideoView videoView = null;
	private boolean autoHideEnabled = true;

	private TunerTimeoutErrorDialog tunerTimeoutDialog = null;

	private boolean isStreamingStarted = false;
	private boolean stopRequested = false;

	private CountDownTimer hideCountDownTimer = null;

	private boolean suppressPlaybackUpdate = false;

	private boolean isAutoMessageSuppressed = false;
	public Timer timer = null;
	public Handler handler = null;

	AirTunerServiceMessageList.Output.PlaybackQualityType playbackQuality = AirTunerServiceMessageList.Output.PlaybackQualityType.GOOD;

	private PendingFlag hasPausedPlayback = new PendingFlag();

	DeviceInfo deviceInfo = null;

	private boolean needLastTunerInfo = true;

	private WifiLockHolder airTunerState = new WifiLockHolder();

	private ErrorStackList errorNotifier = new ErrorStackList();

	private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_16_9;
	private HardDiskSpaceDialog hardDiskSpaceDialog = new HardDiskSpaceDialog();

	private boolean isHdmiConnected = false;

	private boolean isBluetoothConnected = false;

	private boolean isUsbAudioConnected = false;

	private boolean isViewingRestricted = false;

	private boolean isStreamStarted = false;

	private boolean hasNoVideoComponent = false;

	private boolean isStreamStopped = false;

	ProgramInfo currentProgramInfo = null;
	ProgramInfo lastProgramInfo = null;

	private boolean hasSelectedChannel = false;
	private boolean isSettingsOpened = false;

	PhoneStateListener phoneStateListener = null;
	boolean inCall = false;
	private boolean isReservationReloadPending = false;

	private Timer autoMessageTimer = null;

	/**
	 * Vertical video offset in portrait. Stored in preferences whenever it changes.
	 */
	private int portraitOffsetY = 0;

	protected boolean isRemotePlayback = false;
	protected long playPosition = 0L;
	protected long creationTime = 0L;
	/**
	 * -1 until a recorded-length message arrives.
	 */
	protected long recordedLength = -1L;
	protected long recordedLengthUpdatedAt = 0L;

	private boolean isDateChangedByUser = false;

	private int channelRetryCount = 0;

	private long channelRetryTime = 0L;

	long lastEventTime = 0L;

	/**
	 * Timeout notice whose only button dismisses it. Touching outside does not cancel it.
	 */
	public static final class TunerTimeoutErrorDialog extends
			DialogFragment implements DialogInterface.OnClickListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.error_at_tuner_timeout)
					.setPositiveButton(R.string.label_general_ok, this)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				dismiss();
			}
		}
	}

	/**
	 * Forwards every observed change to onObservedContentChanged, on the thread of the Handler
	 * given.
	 */
	public class ContentChangeObserver extends ContentObserver {

		public ContentChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			ATScreenActivity.this.onObservedContentChanged();
		}
	}

	/**
	 * Aspect ratio derived from the program's video component type. It defaults to 16:9.
	 */
	enum AspectRatio {
		ASPECT_RATIO_16_9, ASPECT_RATIO_4_3
	}

	/**
	 * Dispatches each tuner message by what. Several branches return instead of break, which skips
	 * only the remaining lines of that case.
	 */
	@Override
	public void handleMessage(Message mes) {
		int what = mes.what;
		Exception e;
		switch (what) {
			case 0:
				TunerServiceManager.getInstance().unbindLast();
				// The service is rebound unless a reconnect is already in progress on an existing
				// connection. The reconnect flag is cleared either way.
				if (!isConnected || !isReconnecting) {
					stopRequested = false;
					isConnected = true;
					bindTunerService();
				}
				isReconnecting = false;
				if (!isDeviceConnecting) {
					if (PreviewController.isRunning()) {
						PreviewController.setVideoOutputPosition(messenger, this, videoSurface);
						if (!isProgramGuideMode) {
							PreviewController.setSubtitleOutputPosition(messenger, this, subtitleView);
							PreviewController.setTextSuperOutputPosition(messenger, this, textSuperView);
						}
						if (AppConfig.getChannelIndex() == 3) {
							AppLogger.logError("StationTV", "play copy content: isInitializePreview");
						} else {
							TunerServiceManager.getInstance()
									.sendMessageWithParcel(messenger, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
						}
					} else {
						if (AppConfig.getChannelIndex() == 3) {
							needLastTunerInfo = false;
						}
						if (needLastTunerInfo) {
							requestLastTunerInfo();
						} else {
							AppLogger.logError("StationTV", "play copy content: after bindservice");
							startPreview();
						}
					}
				}
				// Channel index 2 only hides the indicators and never refreshes the record button.
				if (AppConfig.getChannelIndex() == 2) {
					hideConnectingIndicator();
					hideLoadingIndicator();
					break;
				}
				refreshRecordButton();
				break;
			case 10:
			case 11:
				{
					// A negative arg2 on 10 is a failed select. Only a toast is shown, and no
					// state is reset.
					if (mes.what == 10 && mes.arg2 < 0) {
						showLongResText(this, R.string.message_recording_select_channel_err);
						break;
					}
					isStreamStarted = false;
					hasNoVideoComponent = false;
					isStreamStopped = false;
					String channelId = mes.getData().getString("ChannelId");
					AppLogger.logError("StationTV", "START_SELECT_CHANNEL: channelId = " + channelId);
					if (channelId != null) {
						ATSlidChannelBroadcastListView channelSelectView = ((ATSplitBar) this.rootView.findViewById(R.id.slidbar)).channelListView;
						channelSelectView.clearSelection();
						// The type comes from the first of "TR", "BS" or "CS" found anywhere in
						// the id. An id containing none of them falls back to 0, the same as "TR".
						int broadcastType = channelId.contains("TR") ? 0 : channelId.contains("BS") ? 1 : channelId.contains("CS") ? 2 : 0;
						boolean isFound = false;
						for (ChannelData item : ChannelBroadcastListManager.getInstance().getChannelList(broadcastType)) {
							if (item.getChannelId().compareTo(channelId) == 0) {
								if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
									ChannelBroadcastListManager.getInstance().getCurrentChannel().setFavorite(false);
								}
								ChannelBroadcastListManager.getInstance().setCurrentChannel(item);
								channelSelectView.updateSelection();
								isFound = true;
							}
						}
						if (!isFound) {
							ChannelData ch = ChannelBroadcastListManager.getInstance().createChannel(this, channelId);
							if (ch != null) {
								if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
									ChannelBroadcastListManager.getInstance().getCurrentChannel().setFavorite(false);
								}
								ChannelBroadcastListManager.getInstance().setCurrentChannel(ch);
								channelSelectView.updateSelection();
							}
						}
					}
					if (mes.arg1 == 1) {
						closeFavoriteDialog();
					}
					if (isProgramGuideMode) {
						programListView.clearList();
						programListView.update(ProgramListView.UpdateMode.OnlyReservation, false);
					}
					if (ScreenUtils.isLandscape(this) && landscapeDialog != null) {
						landscapeDialog.dismiss();
						landscapeDialog = null;
					}
					// A non-zero arg1 also drops the program detail and current program info. arg1
					// == 1 closes the favorite dialog as well.
					if (mes.arg1 != 0) {
						clearProgramDetail();
						currentProgramInfo = null;
						setProgramInfoAvailable(false);
					}
					ErrorStackList errors = this.errorNotifier;
					if (errors != null) {
						errors.clear();
						if (mes.arg1 != 0) {
							resetErrorDisplay();
						}
					}
					if (startPlaybackOnSelect) {
						ATAutoMessageView autoMessageView = (ATAutoMessageView) findViewById(R.id.automessage_view);
						if (autoMessageView != null) {
							autoMessageView.setAutoMessage(null);
						}
						// In content mode outside seek mode, the content is restarted. Otherwise,
						// live playback starts with this message's arg1 and what.
						if (PlaybackState.isContentMode() && !PlaybackState.isSeekMode()) {
							restartContentPlayback();
						} else {
							startPlayback(mes.arg1, mes.what);
						}
					}
					// startPlaybackOnSelect is one-shot. 1003 clears it before startPreview so
					// that the next select message skips playback once, and it is re-armed here.
					startPlaybackOnSelect = true;
					// Auto messages stay suppressed from here until the select result (2005)
					// clears the flag. The running poll timer is stopped so no stale message is
					// shown meanwhile.
					isAutoMessageSuppressed = true;
					Timer messageTimer = this.autoMessageTimer;
					if (messageTimer != null) {
						messageTimer.cancel();
						this.autoMessageTimer = null;
					}
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (playController != null) {
						if (mes.what == 11) {
							PreviewController.setPlayed(false);
							playController.showCard(1);
							if (PlaybackState.isSeekMode()) {
								playPosition = mes.arg2;
								// The content duration arrives in seconds and the seek bar works
								// in ms, so 1800 becomes 1,800,000. arg2 is used directly as the
								// position.
								playController.setSeekBarState(mes.arg2, ContentInfo.getDuration() * 1000L);
								if (ContentInfo.isChasing()) {
									// The creation time is also converted from seconds to ms. A
									// value of 0 marks non-chasing playback, and the seek-by-ratio
									// control relies on that.
									playController.setCreationTime(ContentInfo.getCreationTime() * 1000L);
									creationTime = ContentInfo.getCreationTime() * 1000L;
								} else {
									playController.setCreationTime(0L);
									creationTime = 0L;
								}
								ATSplitBar bar = (ATSplitBar) this.rootView.findViewById(R.id.slidbar);
								if (bar != null) {
									if (ContentInfo.isExternalContent()) {
										bar.onModeSelected(2);
									} else {
										bar.onModeSelected(1);
									}
								}
								PlaybackState.setMode(52);
								playController.refreshViews();
							} else {
								playPosition = mes.arg2;
								playController.updateSeekBarProgress(mes.arg2);
							}
							if (PlaybackState.isContentMode() && ContentInfo.isExternalContent()) {
								updateVideoLayout(true);
							}
						} else {
							startProgressUpdates();
							PlaybackState.setMode(3);
							playController.showCard(0);
							ATSplitBar bar = (ATSplitBar) this.rootView.findViewById(R.id.slidbar);
							if (bar != null) {
								bar.onModeSelected(0);
							}
							applyPlayback(ContentInfo.isExternalContent());
						}
					}
					isViewingRestricted = false;
					break;
				}
			case 12:
				{
					((InputMethodManager) getSystemService("input_method"))
							.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
					String keyword = mes.getData().getString("Keyword", null);
					if (keyword != null && !keyword.isEmpty()) {
						SharedPreferences sharedPreferences = getSharedPreferences(PreferenceKeys.PREFERENCE_NAME, 0);
						int historyCount = sharedPreferences.getInt("preference_key_keyword_history_count", 0);
						List<String> history = new ArrayList<>();
						for (int index = 0; index < historyCount; index++) {
							String saved = sharedPreferences.getString("preference_key_keyword_history" + index, null);
							if (saved != null) {
								history.add(saved);
							}
						}
						// Drop earlier occurrences so the keyword moves to the top
						while (history.remove(keyword)) {}
						// After duplicates are removed, the new keyword takes slot 0 and the older
						// entries shift down one slot. The list is capped at 20.
						int size = history.size();
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Example: with 20 saved entries and no match, the count becomes 21 and is
						// capped to 20. Slots 1 to 19 get history[0] to history[18], and
						// history[19] is dropped. Keys above the new count are left behind but
						// never read, because reading stops at the stored count.
						int newCount = size + 1;
						if (newCount > 20) {
							newCount = 20;
						}
						editor.putInt("preference_key_keyword_history_count", newCount);
						editor.putString("preference_key_keyword_history0", keyword);
						for (int index = 1; index < newCount; index++) {
							editor.putString("preference_key_keyword_history" + index, history.get(index - 1));
						}
						editor.commit();
						keywordHistoryView.reload();
						programSearchResultView.startSearch();
					}
					break;
				}
			case 13:
				{
					AppLogger.logError("StationTV", "PROGRAM_LIST_VIEW_CHANGED: arg1 = " + mes.arg1);
					int arg1 = mes.arg1;
					Spinner spinner = (Spinner) this.actionBarView.findViewById(R.id.action_bar_date_spinner);
					if (spinner != null) {
						// A programmatic spinner move clears the user flag first, so the change is
						// recorded as not user-driven.
						if (arg1 != spinner.getSelectedItemPosition()) {
							isDateChangedByUser = false;
							AppLogger.logError("StationTV", "handleMessage: mIsChangedDateSpinnerByUser = " + isDateChangedByUser);
							spinner.setSelection(arg1);
						}
						programListView.update(ProgramListView.UpdateMode.ALL, true);
					}
					break;
				}
			case 14:
				if (AppConfig.getChannelIndex() == 2 || mes.obj == null) {
					break;
				}
				openContent(mes.obj.toString());
				break;
			case 15:
				{
					String defaultMessage = ScreenConstants.DEFAULT_MESSAGE;
					showMessageDialog(mes.arg1, mes.arg2, mes.obj != null ? mes.obj.toString() : defaultMessage);
					break;
				}
			case 16:
				{
					String channelId = (String) mes.obj;
					AppLogger.logError("StationTV", "SELECT_CHANNEL_BY_PROGRAM_LIST_VIEW: channeId = " + channelId);
					ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
					// The tuner is asked to select only when the channel differs from the current
					// one. The favorite dialog closes in both cases.
					if (current == null || !channelId.equals(current.getChannelId())) {
						TunerCommands.selectChannel(null, channelId, true);
					}
					closeFavoriteDialog();
					break;
				}
			case 17:
				AppLogger.logError("StationTV",
						"SELECT_CHANNEL_BY_PROGRAM_LIST_VIEW: infortype = " + mes.arg1);
				showShortResText(this, R.string.label_toast_cannot_delete_recording_reserve_error);
				break;
			case 18:
				if (programDetailDialog != null) {
					if (currentProgramInfo == null) {
						ProgramInfo info = lastProgramInfo;
						// While current info is null (it is cleared on a channel change), the
						// dialog falls back to the last program, but only if the parental lock
						// check passes.
						if (info != null && updateParentalLock(info.GetRating(), lastProgramInfo.GetTitle(), false)) {
							programDetailDialog.setData(lastProgramInfo);
							break;
						}
					}
					programDetailDialog.setData(currentProgramInfo);
				}
				break;
			case 1000:
				if (AppConfig.getChannelIndex() == 3) {
					startPreview();
					break;
				}
				if (isDeviceConnecting) {
					DeviceConnectionManager.getInstance2().sendConnectDevice(messenger, this, false);
				}
				break;
			case 1003:
				if (isDeviceConnecting) {
					if (mes.arg1 == 0) {
						isDeviceConnecting = false;
						startPlaybackOnSelect = false;
						startPreview();
						break;
					}
					showLongResText(this, R.string.error_at_com_1001);
					exitScreen();
				}
				break;
			case 1004:
				if (isDeviceConnecting) {
					if (mes.arg1 == 0) {
						DeviceConnectionManager.getInstance2().sendDisconnectDevice(messenger);
					} else {
						showLongResText(this, R.string.error_at_com_1001);
						exitScreen();
					}
				}
				refreshAfterUpdate(false);
				break;
			case 1006:
				{
					if (mes.arg1 != 0) {
						break;
					}
					Bundle data = mes.getData();
					// The old deviceInfo is compared before it is overwritten below. The toast
					// fires only on a change from usable to not connected.
					if (deviceInfo != null && DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState()) {
						data.setClassLoader(getClassLoader());
						DeviceInfo newInfo = (DeviceInfo) data.getParcelable("DeviceInfo");
						if (newInfo != null && DeviceInfo.StrageState.NOT_CONNECTED == newInfo.GetStorageState()) {
							showLongResText(getApplicationContext(), R.string.message_toast_hdd_reject);
						}
					}
					if (programListView.getVisibility() == View.VISIBLE) {
						data.setClassLoader(getClassLoader());
						deviceInfo = (DeviceInfo) data.getParcelable("DeviceInfo");
						if (!hasStorage()) {
							selectStorageTab(0);
							RecordedListManager.getInstance().setUpdated(false);
							refreshSplitBar();
						} else if (!RecordedListManager.getInstance().isUpdated()) {
							requestRecordedList();
						}
						DeviceInfo info = deviceInfo;
						if (info == null) {
							break;
						}
						// Storage state is 1 when usable and 2 for any other state, including a
						// null info.
						if (info != null && DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState()) {
							RecordedListManager.getInstance().setStorageState(1);
						} else {
							RecordedListManager.getInstance().setStorageState(2);
						}
						updateStorageInfo();
						programListView.setDeviceInfo(deviceInfo);
						if (programSearchResultView.getVisibility() == View.VISIBLE) {
							programSearchResultView.setDeviceInfo(deviceInfo);
						}
						break;
					}
					if (mes.arg1 == 0 && data != null) {
						data.setClassLoader(getClassLoader());
						deviceInfo = (DeviceInfo) data.getParcelable("DeviceInfo");
						int previousState = RecordedListManager.getInstance().getStorageState();
						if (deviceInfo != null && DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState()) {
							RecordedListManager.getInstance().setStorageState(1);
						} else {
							RecordedListManager.getInstance().setStorageState(2);
						}
						if (!hasStorage()) {
							selectStorageTab(0);
							RecordedListManager.getInstance().setUpdated(false);
							refreshSplitBar();
							break;
						}
						if (!RecordedListManager.getInstance().isUpdated()) {
							requestRecordedList();
							// The split bar is redrawn only when the storage state actually
							// changed.
							if (previousState != RecordedListManager.getInstance().getStorageState()) {
								refreshSplitBar();
							}
							break;
						}
						if (previousState != RecordedListManager.getInstance().getStorageState()) {
							refreshSplitBar();
						}
					}
					break;
				}
			case 1017:
				if (mes.arg1 == 0) {
					AppUtils.showShortToast(this, R.string.message_toast_hdd_format_success);
				} else {
					AppUtils.showShortToast(this, R.string.message_toast_hdd_format_error);
				}
				AppLog.verbose("FORMAT_DRIVE, result = " + mes.arg1);
				break;
			case 1018:
				{
					TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
					break;
				}
			case 1020:
			case 1021:
				if (mes.arg1 != 0) {
					isHdmiConnected = true;
				}
				// These flags are only ever set in this method, never cleared. Once set, every
				// later message of these codes shows the dialog again while resumed.
				if (isHdmiConnected && isResumed) {
					removeOverlayView();
					new HDMIConnectedErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			case 1023:
			case 1024:
				if (mes.arg1 != 0) {
					isBluetoothConnected = true;
				}
				if (isBluetoothConnected && isResumed) {
					removeOverlayView();
					new BluetoothConnectedErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			case 1025:
				if (mes.arg1 == 0) {
					new YbbCertErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			case 1029:
			case 1030:
				if (mes.arg1 != 0) {
					isUsbAudioConnected = true;
				}
				if (isUsbAudioConnected && isResumed) {
					removeOverlayView();
					new UsbAudioConnectedErrorDialog().show(getFragmentManager(), "StationTV");
				}
				break;
			case 1036:
				{
					int transportStreamId = mes.arg1;
					int serviceId = mes.arg2;
					List<ChannelData> channelListData = ChannelData.getChannelsByServiceId(getApplicationContext(), transportStreamId, serviceId);
					if (channelListData != null && channelListData.size() != 0) {
						// An open parental lock is cleared before switching. The first channel
						// matching the stream and service ids is used, and an empty or null result
						// does nothing.
						if (isParentalLockShown) {
							updateParentalLock(0, "", false);
						}
						channelRetryCount = 0;
						channelRetryTime = 0L;
						selectChannel(channelListData.get(0), true);
					}
					break;
				}
			case 1037:
				// arg1 8 opens settings. isSettingsOpened blocks a second launch while it is set.
				if (mes.arg1 == 8 && !isSettingsOpened) {
					isSettingsOpened = true;
					if (ScreenUtils.isLandscape(this)) {
						// 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN. It is cleared in
						// landscape before settings open.
						getWindow().clearFlags(1024);
					}
					SettingsPreferences.restartRequested = false;
					Intent intent;
					if (ScreenUtils.isTablet(this) && !AppConfig.isPhoneLayoutForced()) {
						intent = new Intent(this, SettingsPreferencesTab.class);
					} else {
						intent = new Intent(this, SettingsPreferences.class);
					}
					Display defaultDisplay = getWindowManager().getDefaultDisplay();
					// -1 is passed when no default display is available.
					intent.putExtra("Rotation", defaultDisplay != null ? defaultDisplay.getRotation() : -1);
					intent.putExtra("Orientation", getResources().getConfiguration().orientation);
					startActivityForResult(intent, 0);
				}
				break;
			case 1038:
				{
					if (AppConfig.getChannelIndex() == 2) {
						break;
					}
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					WebSurfingOnPreviewControlParam param = (WebSurfingOnPreviewControlParam) data.getParcelable("WebSurfingOnPreviewControlParam");
					switch (param.GetOperationt()) {
						case 0:
							{
								ATSplitBar bar = (ATSplitBar) this.rootView.findViewById(R.id.slidbar);
								int screenHeight = getScreenHeight();
								if (bar != null) {
									if (screenHeight != 0) {
										// option1 is in millionths of the screen height. A height
										// of 1920 with option1 250000 takes away 480, leaving 1440
										// for the bar. A height of 0 leaves the bar height
										// untouched.
										bar.setScreenHeight(screenHeight - (int) (screenHeight * param.GetOption1() / 1000000L));
									}
									bar.expand();
									bar.selectTab(1, true);
									setWebViewVisibility(0);
								}
								break;
							}
						case 1:
							setWebViewVisibility(8);
							break;
						default:
							break;
					}
					break;
				}
			case 1039:
				{
					if (AppConfig.getChannelIndex() == 2) {
						break;
					}
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					BmlOutputPositionParam param = (BmlOutputPositionParam) data.getParcelable("BmlOutputPositionParam");
					if (param != null && !PlaybackState.isContentMode() && getScreenHeight() != 0 && getScreenHeight() > getScreenWidth()) {
						// GetYPercent is in millionths of the screen height; for example, 1920 ×
						// 300000 / 1000000 = 576. This applies only in portrait (height greater
						// than width) outside content mode. The layout and the stored preference
						// change only when the offset differs.
						int offsetY = (int) (getScreenHeight() * param.GetYPercent() / 1000000L);
						if (portraitOffsetY != offsetY) {
							portraitOffsetY = offsetY;
							updateVideoLayout(true);
							applyPortraitOffset();
							SharedPreferences.Editor editor = getSharedPreferences(PreferenceKeys.PREFERENCE_NAME, 0).edit();
							editor.putInt("preference_key_portrait_offset_y", portraitOffsetY);
							editor.commit();
						}
					}
					break;
				}
			case 1040:
				if (AppConfig.getChannelIndex() == 2) {
					break;
				}
				try {
					updateDataBroadcastLayout();
					break;
				} catch (Exception e1) {
					e = e1;
					break;
				}
			case 2005:
				updateInfoOverlay();
				hideChannelInsert();
				if (mes.arg1 != 0) {
					hideLoadingIndicator();
					hideConnectingIndicator();
					AppLogger.logError("StationTV", "SELECT_CHANNEL Error:" + mes.arg1);
					boolean canReconnect = !(AppConfig.isRecordingSupported() && RecordingStatus.isRecording());
					// Two device errors in a row end the screen: one stored from the previous
					// attempt and one arriving now. While recording is supported and in progress,
					// the screen stays and takes the retry path below instead.
					if (isDeviceError(this.deviceErrorCode) && isDeviceError(mes.arg1) && canReconnect) {
						AppLogger.logError("StationTV",
								"deviceError(0)= " + this.deviceErrorCode + ", deviceError(1)= " + mes.arg1);
						this.deviceErrorCode = 0;
						showLongResText(this, R.string.error_at_com_1001);
						exitScreen();
					} else {
						ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
						if (current != null && ChannelBroadcastListManager.getInstance().createChannel(this, current.getChannelId()) == null) {
							setLoadingVisible(false);
							hideStatusBanner();
							if (!current.getChannelId().isEmpty()) {
								reloadChannels();
							}
							// Returning here skips the tail of this case. hasSelectedChannel is
							// left unchanged and auto messages stay suppressed when the current
							// channel can no longer be recreated.
							return;
						}
						// A restricted view (not registered, or remote viewing prohibited) is not
						// retried. Otherwise the error is stored and a connection-state query
						// (11007) decides between exit and restart.
						if (!isViewingRestricted) {
							this.deviceErrorCode = mes.arg1;
							TunerServiceManager.getInstance()
									.sendMessageWithParcel(messenger, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
						}
					}
				} else {
					if (!hasSelectedChannel) {
						updateVideoLayout(true);
					}
					this.deviceErrorCode = 0;
				}
				hasSelectedChannel = true;
				isAutoMessageSuppressed = false;
				break;
			case 2011:
				{
					if (!needLastTunerInfo) {
						return;
					}
					// The reply is consumed once, so any later copy returns at the check above.
					needLastTunerInfo = false;
					boolean shouldStartPreview = false;
					if (mes.arg1 == 0) {
						Bundle data = mes.getData();
						if (data != null) {
							data.setClassLoader(getClassLoader());
							LastAirTunerInfo info = (LastAirTunerInfo) data.getParcelable("LastAirTunerInfo");
							if (info != null
									&& info.getStorageState() == LastAirTunerInfo.StorageState.SS_UNINITIALIZED) {
								// Uninitialized storage shows the init dialog and skips both the
								// NexTv query and the preview.
								showStorageInitDialog();
								break;
							}
							// A recording in progress, when recording is supported, shows the
							// error dialog instead of starting the preview.
							if (info != null && AppConfig.isRecordingSupported() && info.GetRecodingState() == LastAirTunerInfo.RecodingState.RS_RECORDING) {
								showErrorDialog(true);
							} else {
								shouldStartPreview = true;
							}
						} else {
							shouldStartPreview = true;
						}
					} else {
						shouldStartPreview = true;
					}
					if (AppConfig.isNexTvEnabled(this) && AppConfig.getChannelIndex() == 1) {
						TunerServiceManager.getInstance()
								.sendMessageWithParcel((Messenger) null, 11013, 1, 0, (Object) null, (String) null, (Parcelable) null);
					}
					if (shouldStartPreview) {
						startPreview();
					}
					break;
				}
			case 2012:
				{
					AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + mes.arg1);
					if (mes.arg1 != 0) {
						break;
					}
					int networkId = mes.arg2;
					int serviceId = mes.getData().getInt("ServiceId");
					byte[] logoData = mes.getData().getByteArray("LogoData");
					ATChannelInsertView view = (ATChannelInsertView) findViewById(R.id.channelInsert_view);
					// A logo goes to one target only: the program list if visible, otherwise the
					// detail dialog, otherwise the channel insert view.
					if (programListView.getVisibility() == View.VISIBLE) {
						programListView.setLogo(networkId, serviceId, logoData);
						break;
					}
					ATProgramDetailDialog dialog = programDetailDialog;
					if (dialog != null) {
						dialog.setLogo(networkId, serviceId, logoData);
						break;
					}
					if (view.getVisibility() == View.VISIBLE) {
						view.setLogo(networkId, serviceId, logoData);
					}
					break;
				}
			case 2013:
				{
					AppLogger.logError("StationTV",
							"NOTIFY_GET_LOGO: arg1 = " + mes.arg1 + ", arg2 = " + mes.arg2);
					// arg1 and arg2 are passed straight to setVolume.
					TunerCommands.setVolume(messenger, mes.arg1, mes.arg2);
					break;
				}
			case 3004:
				{
					Bundle data = mes.getData();
					if (mes.arg1 == 0 && data != null) {
						data.setClassLoader(getClassLoader());
						TunerInfo info = (TunerInfo) data.getParcelable("TunerInfo");
					}
					break;
				}
			case 3014:
				lastChannelId = lockedProgramId;
				if (!PlaybackState.isContentMode()) {
					resetInfoOverlay();
				} else {
					skipPreviewRefresh = false;
					startPreview();
				}
				isParentalLockShown = false;
				break;
			case 4000:
				if (isResumed) {
					AribErrorInfo.NotifyDescript descript = AribErrorInfo.NotifyDescript.fromValue(mes.arg1);
					if (descript == AribErrorInfo.NotifyDescript.UPNP_SOCKET_ERROR) {
						if (!this.isStopping) {
							refreshOverlay(false);
							reconnect();
						}
					} else if (descript == AribErrorInfo.NotifyDescript.YBB_CERT_ERROR) {
						new YbbCertErrorDialog().show(getFragmentManager(), "StationTV");
					} else if (descript == AribErrorInfo.NotifyDescript.TUNER_TIMEOUT_ERROR) {
						if (PlaybackState.isContentMode()) {
							ContentInfo.setLastPosition(PreviewController.getPosition());
							PlaybackState.setMode(52);
						} else if (AppConfig.isTunerTimeoutDialogEnabled()) {
							try {
								if (getFragmentManager()
										.findFragmentByTag(TunerTimeoutErrorDialog.class.getSimpleName()) == null) {
									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									if (transaction != null) {
										transaction.addToBackStack(null);
										transaction.commit();
									}
									if (tunerTimeoutDialog == null) {
										tunerTimeoutDialog = new TunerTimeoutErrorDialog();
									}
									tunerTimeoutDialog.show(getFragmentManager(), TunerTimeoutErrorDialog.class.getSimpleName());
								}
							} catch (IllegalStateException e1) {}
						}
						// The error is cleared before the restart so the timeout does not count
						// toward the two-error rule. Stop runs before start.
						this.deviceErrorCode = 0;
						stopPreview();
						startPreview();
					} else if (descript == AribErrorInfo.NotifyDescript.PLAYER_FATAL_ERROR) {
						TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1014, 0, 0, (Object) null, (String) null, (Parcelable) null);
					} else if (descript != AribErrorInfo.NotifyDescript.TUNER_BUSY_ERROR
							&& descript != AribErrorInfo.NotifyDescript.TUNER_RECORDING) {
						// Both restriction errors set isViewingRestricted. This stops the
						// device-error retry until the next channel select.
						if (descript == AribErrorInfo.NotifyDescript.NOT_REGISTERED) {
							isViewingRestricted = true;
							this.deviceErrorCode = 0;
							ErrorStackList errors = this.errorNotifier;
							if (errors != null) {
								errors.show(AribErrorInfo.NotifyDescript.NOT_REGISTERED.toValue());
							}
						} else if (descript == AribErrorInfo.NotifyDescript.REMOTE_VIEWING_PROHIBITED) {
							isViewingRestricted = true;
							this.deviceErrorCode = 0;
							ErrorStackList errors = this.errorNotifier;
							if (errors != null) {
								errors.show(AribErrorInfo.NotifyDescript.REMOTE_VIEWING_PROHIBITED.toValue());
							}
						} else {
							Bundle data = mes.getData();
							AribErrorInfo.OccurredType type = AribErrorInfo.OccurredType.OCCURRED;
							if (data != null) {
								data.setClassLoader(getClassLoader());
								AribErrorInfo info = (AribErrorInfo) data.getParcelable("AribErrorInfo");
								if (info != null) {
									type = info.GetOccurredType();
								}
							}
							applyErrorNotify(descript, type);
						}
					} else {
						if (descript == AribErrorInfo.NotifyDescript.TUNER_RECORDING && !AppConfig.isRecordingSupported()) {
							break;
						}
						boolean isConflictReserve = RecordingStatus.isRecording();
						showErrorDialog(descript == AribErrorInfo.NotifyDescript.TUNER_RECORDING ? true : isConflictReserve);
					}
					// Every outcome except PLAY_NOERR hides the loading indicator. An unsupported
					// TUNER_RECORDING breaks out earlier and leaves it.
					if (descript != AribErrorInfo.NotifyDescript.PLAY_NOERR) {
						hideLoadingIndicator();
					}
				}
				break;
			case 4005:
				{
					TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 4006, 0, 0, (Object) null, (String) null, (Parcelable) null);
					break;
				}
			case 4006:
				{
					// Replies that arrive while auto messages are suppressed are dropped.
					if (isAutoMessageSuppressed) {
						break;
					}
					Bundle data = mes.getData();
					if (data == null) {
						break;
					}
					data.setClassLoader(getClassLoader());
					AutoMessageInfo info = (AutoMessageInfo) data.getParcelable("AutoMessageInfo");
					ATAutoMessageView autoMessageView = (ATAutoMessageView) findViewById(R.id.automessage_view);
					if (autoMessageView != null) {
						autoMessageView.setAutoMessage(info);
					}
					break;
				}
			case 4009:
				{
					if (mes.arg1 == 1) {
						applyErrorNotify(AribErrorInfo.NotifyDescript.BCAS_ERROR_A103, AribErrorInfo.OccurredType.OCCURRED);
						break;
					}
					ErrorStackList errors = this.errorNotifier;
					// A clear is applied only when A103 is the error currently shown, so it never
					// dismisses a different error.
					if (errors != null && errors.getCurrentError() == AribErrorInfo.NotifyDescript.BCAS_ERROR_A103.toValue()) {
						this.errorNotifier.dismiss();
					}
					break;
				}
			case 5000:
				{
					AppLogger.logError("StationTV", "GET_CURRENT_PROGRAM_INFO");
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					currentProgramInfo = (ProgramInfo) data.getParcelable("ProgramInfo");
					ProgramInfo info = currentProgramInfo;
					if (info != null) {
						setProgramInfoAvailable(true);
						int parentalAge = currentProgramInfo.GetRating();
						AppLogger.logError("StationTV", "parentalAge = " + parentalAge);
						String title = currentProgramInfo.GetTitle();
						lastProgramInfo = currentProgramInfo;
						updateParentalLock(parentalAge, title, true);
						// The upper nibble of the low byte is tested first. Only nibble 0 with a
						// low byte of exactly 1 gives 4:3. For example, 0x01 gives 4:3, while 0x03
						// and 0xB3 give 16:9.
						int videoComponentType = (currentProgramInfo.GetVideoComponentType() & 0xF0) >> 4;
						AppLogger.logError("StationTV", "VideoComponentType = " + videoComponentType);
						if (videoComponentType == 0) {
							if ((currentProgramInfo.GetVideoComponentType() & 0xFF) == 1) {
								aspectRatio = AspectRatio.ASPECT_RATIO_4_3;
							} else {
								aspectRatio = AspectRatio.ASPECT_RATIO_16_9;
							}
						} else {
							aspectRatio = AspectRatio.ASPECT_RATIO_16_9;
						}
						// A component type of exactly 0 marks a program without video. The loading
						// indicator is dropped only once both this flag and isStreamStarted (set
						// by 7013) are true, whichever message arrives second. Both flags are
						// reset on each channel select.
						if (currentProgramInfo.GetVideoComponentType() == 0) {
							hasNoVideoComponent = true;
						}
						if (isStreamStarted && hasNoVideoComponent) {
							setLoadingVisible(false);
							if (AppConfig.isStrictOverlayMode()) {
								if (!isStreamStopped) {
									refreshOverlay(false);
								}
							} else {
								refreshOverlay(false);
							}
							hideLoadingIndicator();
							hideConnectingIndicator();
							updateInfoOverlay();
						}
						updateVideoLayout(false);
						applyAspectRatio();
						ATProgramDetailDialog dialog = programDetailDialog;
						if (dialog != null) {
							dialog.setData(currentProgramInfo);
						}
						ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
						if (playController != null) {
							playController.updateProgramTimes(currentProgramInfo);
						}
						break;
					}
					ATProgramDetailDialog dialog = programDetailDialog;
					if (dialog != null) {
						dialog.setData(info);
					}
					break;
				}
			case 5004:
				{
					AppLogger.logError("StationTV",
							"NOTIFY_UPDATE_PRESENT_PROGRAM_INFO serviceID = " + mes.arg1);
					TunerCommands.requestStorageInfo(messenger);
					break;
				}
			case 5005:
				{
					reloadProgramSchedule();
					Bundle data = mes.getData();
					data.setClassLoader(getClassLoader());
					EpgUpdateInfo info = (EpgUpdateInfo) data.getParcelable("EpgUpdateInfo");
					AppLogger.logError("StationTV",
							"NOTIFY_UPDATE_PROGRAM_SCHEDULE_INFO afterScan = " + (info != null && info.GetAfterScan()));
					if (isProgramGuideMode && info != null && info.GetAfterScan()) {
						programListView.update(ProgramListView.UpdateMode.OnlyReservation, false);
					}
					break;
				}
			case 5010:
				if (AppConfig.getChannelIndex() == 2) {
					onTimeChangedAtnf();
				} else {
					onTimeChanged();
				}
				// Outside content mode, the open detail dialog is refreshed after a time change.
				if (programDetailDialog != null && !PlaybackState.isContentMode()) {
					programDetailDialog.updateData();
				}
				break;
			case 6001:
				AppLogger.logError("StationTV", "play copy content: INITIALIZE_PREVIEW");
				suppressPlaybackUpdate = false;
				// An init result of -1000 ends the screen except on channel index 2's sibling
				// index 3. The last service binding is dropped first only outside the
				// device-connecting phase.
				if (mes.arg1 == -1000 && AppConfig.getChannelIndex() != 3) {
					if (!isDeviceConnecting) {
						TunerServiceManager.getInstance().unbindLast();
						AppLogger.logWarning("StationTV", "service reconnect");
						showLongResText(this, R.string.error_at_com_1001);
						exitScreen();
						return;
					}
					showLongResText(this, R.string.error_at_com_1001);
					exitScreen();
					break;
				}
				PreviewController.initOutputs(messenger, this);
				PreviewController.setMultiAudio(messenger, this);
				PreviewController.setAudioBilingual(messenger, this);
				PreviewController.setVideoOutputPosition(messenger, this, videoSurface);
				if (AppConfig.getChannelIndex() == 0) {
					setupPreviewOutputs();
				} else {
					PreviewController.setSubtitleOutputPosition(messenger, getApplicationContext(), null);
					PreviewController.setTextSuperOutputPosition(messenger, getApplicationContext(), null);
					updateVideoLayout(true);
				}
				// skipPreviewRefresh is one-shot. It keeps the overlay once and is cleared just
				// below.
				if (!skipPreviewRefresh && !isParentalLockShown) {
					resetInfoOverlay();
					updateInfoOverlay();
				}
				skipPreviewRefresh = false;
				isPreviewing = false;
				AppLogger.logError("StationTV", "play copy content: state = " + PlaybackState.getMode());
				// The split bar is redrawn only when addId returns true for this content.
				if (PlaybackState.isContentMode() && ContentInfo.isRecorded() && !ContentInfo.isChasing()
						&& RecordedListManager.getInstance().addId(ContentInfo.getObjectId())) {
					refreshSplitBar();
				}
				break;
			case 7010:
				{
					isStreamStopped = true;
					if (PlaybackState.isContentMode() && !suppressPlaybackUpdate) {
						PreviewController.setRecording(true);
						if (ContentInfo.isRecorded() && !ContentInfo.isChasing()
								&& RecordedListManager.getInstance().addId(ContentInfo.getObjectId())) {
							refreshSplitBar();
						}
						ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
						if (playController != null && !isStreamStarted) {
							playController.resetSeekPosition();
						}
					}
					setLoadingVisible(false);
					hideStatusBanner();
					if (videoView != null) {
						FrameLayout root = (FrameLayout) findViewById(R.id.screen_root_framelayout);
						if (root != null) {
							root.removeView(videoView);
						}
						videoView = null;
					}
					PreviewController.applyDisplayMode(messenger, this, isProgramGuideMode);
					// Any previous timer is cancelled first, so at most one poll runs. The task
					// runs on the Timer thread and only sends a request through the messenger.
					Timer messageTimer = this.autoMessageTimer;
					if (messageTimer != null) {
						messageTimer.cancel();
						this.autoMessageTimer = null;
					}
					// Poll the auto message every 10 seconds
					this.autoMessageTimer = new Timer();
					this.autoMessageTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							TunerServiceManager.getInstance()
									.sendMessageWithParcel(ATScreenActivity.this.messenger, 4006, 1, 0, (Object) null, (String) null,
											(Parcelable) null);
						}
					}, 10000L, 10000L);
					hideLoadingIndicator();
					hideConnectingIndicator();
					break;
				}
			case 7013:
				isStreamStarted = true;
				// This is the counterpart of the no-video check in 5000. In strict overlay mode,
				// the overlay is not refreshed once the stream has stopped.
				if (isStreamStarted && hasNoVideoComponent) {
					setLoadingVisible(false);
					if (AppConfig.isStrictOverlayMode()) {
						if (!isStreamStopped) {
							refreshOverlay(false);
						}
					} else {
						refreshOverlay(false);
					}
					hideLoadingIndicator();
					hideConnectingIndicator();
					updateInfoOverlay();
				}
				if (PlaybackState.isContentMode() && !suppressPlaybackUpdate) {
					// A pending pause is resolved here. Mode 51 shows the paused state; any other
					// mode resets the seek position and hides it.
					if (PlaybackState.isPausePending()) {
						PlaybackState.setPausePending(false);
						ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
						if (playController != null) {
							if (PlaybackState.getMode() == 51) {
								playController.showPaused();
								break;
							}
							playController.resetSeekPosition();
							hidePausedState();
						}
						break;
					}
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (playController != null && PlaybackState.getMode() != 51) {
						playController.resetSeekPosition();
					}
				}
				break;
			case 8000:
				if (!isProgramGuideMode) {
					if (mes.arg1 != 0) {
						setSecondControllerMode(false);
						showLongResText(getApplicationContext(), R.string.message_rec_stop_message_tuner_error);
						break;
					}
					showLongResText(getApplicationContext(), R.string.message_rec_stop_message_tuner_sucess);
					break;
				}
				if (mes.arg1 != 0) {
					setSecondControllerMode(false);
					showLongResText(getApplicationContext(), R.string.label_toast_error_cannot_delete_reserve);
					break;
				}
				showLongResText(getApplicationContext(), R.string.label_toast_inf_removed_reserve);
				break;
			case 8003:
				AppLogger.logError("StationTV", "TunerServiceMessage.ADD_RESERVATION");
				if (mes.arg1 == 0 && isProgramGuideMode) {
					Bundle data = mes.getData();
					if (data != null) {
						data.setClassLoader(getClassLoader());
						int duplicateWeekDay = data.getInt("DuplicateWeekDay", 0);
						AppLogger.logError("StationTV",
								"ADD_RESERVATION: reservationId = " + data.getString("ReservationId")
										+ ", duplicateWeekDay = " + duplicateWeekDay);
						if (AppConfig.isWeeklyReservationSupported() && duplicateWeekDay != 0) {
							if (programSearchResultView.getVisibility() == View.VISIBLE) {
								programSearchResultView.showDuplicateWeekdayNotice();
							} else {
								showDuplicateReservationNotice();
							}
						}
					}
				}
				// When search results are visible, they take the result and no toast is shown.
				if (programSearchResultView.getVisibility() == View.VISIBLE) {
					programSearchResultView.onReservationAdded();
					break;
				}
				if (!isProgramGuideMode) {
					if (mes.arg1 != 0) {
						setSecondControllerMode(false);
						// Integer division truncates toward zero, so any arg1 from -200 to -299
						// gives -2 (for example, -215 / 100 = -2). -199 gives -1 and -300 gives
						// -3.
						if (mes.arg1 / 100 == -2) {
							showLongResText(getApplicationContext(), R.string.error_rec_message_tuner);
							break;
						}
						if (!RecordingStatus.isReserving() && !RecordingStatus.isRecording()) {
							showLongResText(getApplicationContext(), R.string.message_rec_message_tuner_error);
							break;
						}
						showLongResText(getApplicationContext(), R.string.error_rec_message_tuner_connect);
						break;
					}
					showLongResText(getApplicationContext(), R.string.message_rec_message_tuner_sucess);
					break;
				}
				if (mes.arg1 != 0) {
					setSecondControllerMode(false);
					if (mes.arg1 / 100 == -2) {
						showLongResText(getApplicationContext(), R.string.error_rec_message_tuner);
						break;
					}
					if (!RecordingStatus.isReserving() && !RecordingStatus.isRecording()) {
						showLongResText(getApplicationContext(), R.string.label_toast_inf_registered_reserve_error);
						break;
					}
					showLongResText(getApplicationContext(), R.string.error_rec_message_tuner_connect);
					break;
				}
				showLongResText(getApplicationContext(), R.string.label_toast_inf_registered_reserve);
				break;
			case 8004:
				if (AppConfig.getChannelIndex() == 2) {
					refreshReservationsAtnf();
				} else {
					setSecondControllerMode(false);
					ReservationListCache.getInstance().reload((Context) null);
					refreshAfterUpdate(true);
					updateStorageInfo();
					if (programSearchResultView.getVisibility() == View.VISIBLE) {
						// This marks that the search view has a reservation reload in progress.
						isReservationReloadPending = true;
						programSearchResultView.reloadReservations();
					} else if (programListView.getVisibility() == View.VISIBLE) {
						programListView.update(ProgramListView.UpdateMode.OnlyReservation, false);
					}
				}
				AppLogger.logError("StationTV", "TunerServiceMessage.NOTIFY_UPDATE_RESERVATION_INFO:" + RecordingStatus.isRecording());
				break;
			case 8010:
				AppLogger.logError("StationTV", "TunerServiceMessage.ADD_RESERVATION_LIST");
				if (programSearchResultView.getVisibility() == View.VISIBLE) {
					int result = mes.arg1;
					if (mes.arg2 > 0) {
						programSearchResultView.onReservationListAdded(true);
						break;
					}
					programSearchResultView.onReservationListAdded(false);
				}
				break;
			case 8012:
				if (programSearchResultView.getVisibility() == View.VISIBLE) {
					Bundle data = mes.getData();
					if (data == null) {
						break;
					}
					data.setClassLoader(getClassLoader());
					int index = 0;
					while (true) {
						ReservationInfo reservation = (ReservationInfo) data.getParcelable("Reservation" + index);
						if (reservation == null) {
							break;
						}
						index++;
						// The loop reads "Reservation0", "Reservation1" and so on until a key is
						// missing. It stops at the first weekly duplicate child, so the notice
						// shows at most once per message.
						if (reservation.GetIsChild() == 1 && AppConfig.isWeeklyReservationSupported() && reservation.GetDuplicateWeekDay() != 0) {
							programSearchResultView.showDuplicateWeekdayNotice();
							break;
						}
					}
				}
				break;
			case 8013:
				{
					int errorType = mes.arg1;
					if (errorType == 3) {
						showShortResText(this, R.string.message_reservation_count_over_err);
						break;
					}
					if (errorType == 4) {
						showShortResText(this, R.string.message_rec_count_over_reservation_err);
						break;
					}
					if (errorType == 6) {
						showShortResText(this, R.string.message_no_storage_err);
						break;
					}
					if (errorType == 5) {
						showShortResText(this, R.string.message_hdd_unformat_err);
						break;
					}
					if (errorType == 7) {
						showShortResText(this, R.string.message_hdd_capacity_over_err);
						break;
					}
					if (errorType == 2) {
						showShortResText(this, R.string.label_duplicate_epg_reservation_err);
						break;
					}
					if (errorType == 1) {
						showShortResText(this, R.string.label_duplicate_datetime_reservation_err);
						break;
					}
					if (errorType == 101) {
						showShortResText(this, R.string.label_toast_cannot_edit_preparing_reserve_error);
						break;
					}
					if (errorType == 102) {
						showShortResText(this, R.string.label_toast_cannot_edit_recording_reserve_error);
						break;
					}
					if (errorType == 201) {
						showShortResText(this, R.string.toast_label_error_timer_reservation_add);
						break;
					}
					if (errorType == 202) {
						showShortResText(this, R.string.toast_label_error_timer_reservation_edit);
					}
					break;
				}
			case 9006:
				AppLogger.logError("StationTV", "REMOVE_RECORD_CONTENT:" + mes.arg1);
				if (mes.arg1 == 501) {
					AppUtils.showShortToast(this, R.string.messege_content_delete_otherusering_err);
					break;
				}
				if (mes.arg1 != 0) {
					AppUtils.showShortToast(this, R.string.label_toast_error_delete);
					break;
				}
				AppUtils.showShortToast(this, R.string.inf_removed_record);
				break;
			case 9008:
				{
					if (hasStorage()) {
						RecordedListManager.getInstance().setUpdated(true);
					}
					String parentId = mes.getData().getString("ParentID");
					boolean middleOfMonth = mes.getData().getBoolean("MiddleOfMonth");
					// A parent id of 8 or more characters updates only that entry, and nothing at
					// all while middleOfMonth is set. A shorter or null id reloads the whole list.
					if (parentId != null && parentId.length() >= 8) {
						if (!middleOfMonth) {
							updateRecordedList(parentId);
						}
					} else {
						updateRecordedList(null);
					}
					updateStorageInfo();
					if (PlaybackState.isContentMode()) {
						applyPlayback(ContentInfo.isExternalContent());
					}
					break;
				}
			case 9012:
				{
					AppLogger.logError("StationTV", "GET_RECORDED_SIZE: arg1 = " + mes.arg1);
					if (mes.arg1 == 0) {
						Bundle data = mes.getData();
						// A recorded size of 0 is handled like a failed request: the content is
						// cleared and an error is shown.
						if (data.getLong("RecordedSize") != 0L) {
							playRecordedContent(data.getString("ObjectId"));
							break;
						}
						AppLogger.logError("StationTV",
								"GET_RECORDED_SIZE: obejctId " + data.getString("ObjectId") + " recordedSize is 0.");
					}
					ContentInfo.setContent(this, null);
					setLoadingVisible(false);
					showLongResText(this, R.string.label_recorded_size_err);
					break;
				}
			case 9017:
				if (mes.arg1 != 0) {
					RecordedListManager.getInstance().setUpdated(true);
					refreshSplitBar();
				}
				break;
			case 9022:
				{
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					RecordingControlParam param = (RecordingControlParam) data.getParcelable("RecordingControlParam");
					switch (param.GetOperationt()) {
						case 0:
							{
								if (AppConfig.getChannelIndex() == 2 || currentProgramInfo == null) {
									break;
								}
								ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
								if (current != null && (current == null || !current.getChannelId().isEmpty())) {
									switch ((int) param.GetOption1()) {
										case 1:
											{
												ReservationInfo info = Reservation.createReservation(currentProgramInfo.GetEventId(), true, current.getChannelId());
												TunerCommands.addReservation(messenger, info);
												break;
											}
										case 2:
											{
												ReservationInfo info = Reservation.createReservation(currentProgramInfo.GetNextEventId(), true, current.getChannelId());
												TunerCommands.addReservation(messenger, info);
												break;
											}
										default:
											break;
									}
								}
								break;
							}
						case 1:
							{
								if (AppConfig.isMultiRecordingSupported()) {
									int targetType = (int) param.GetOption1();
									int targetServiceId = (int) param.GetOption2();
									for (Reservation reservation : ReservationStore.getReservations(this, 0)) {
										if (!reservation.isRecording()) {
											continue;
										}
										String channel = reservation.getChannelId();
										String[] parts = channel.split("\\.");
										if (parts.length != 4) {
											AppLogger.logError("StationTV",
													"error : OPERATION_RecordStop channelSplit : " + channel);
											continue;
										}
										// This numbering (TR 1, BS 2, CS 3) is not the 0-based one
										// used when a channel is selected. Here 0 means unknown,
										// and the reservation is skipped.
										int broadcastType = parts[0].equals("TR") ? 1 : 0;
										if (parts[0].equals("BS")) {
											broadcastType = 2;
										}
										if (parts[0].equals("CS")) {
											broadcastType = 3;
										}
										if (broadcastType == 0) {
											AppLogger.logError("StationTV",
													"error : OPERATION_RecordStop channelSplit broadcastType : " + channel);
											continue;
										}
										// The fourth dot-separated field is read as hex and
										// compared with option2; for example, "3E8" gives 1000.
										// Only the first matching recording is stopped.
										int serviceId = Integer.parseInt(parts[3], 16);
										if (targetType == broadcastType && targetServiceId == serviceId) {
											TunerCommands.stopRecording(messenger, reservation.getReservationId());
											break;
										}
									}
									break;
								}
								String recordingId = RecordingStatus.getRecordingId();
								if (recordingId != null) {
									TunerCommands.stopRecording(messenger, recordingId);
								}
								break;
							}
						default:
							break;
					}
					break;
				}
			case 9023:
				try {
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					RecordContentControlParam param = (RecordContentControlParam) data.getParcelable("RecordContentControlParam");
					// Only operation 1 is handled. Deletion is refused for unknown, recording or
					// protected content, checked in that order.
					if (param.GetOperationt() != 1) {
						break;
					}
					String objectId = param.GetObjectId();
					RecordContent content = RecordStore.findContent(this, objectId);
					if (content == null) {
						AppUtils.showShortToast(this, R.string.label_toast_error_cannot_delete);
						break;
					}
					if (content.isRecording()) {
						AppUtils.showShortToast(this, R.string.messege_content_delete_recording_err);
						break;
					}
					if (content.isProtected()) {
						AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err2);
						break;
					}
					AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
					builder.setMessage(R.string.label_confirm_delete_record_item);
					builder.setPositiveButton(R.string.label_favoritepage_delete_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									// objectId is captured when the dialog is built, and the
									// delete request is sent only on confirmation.
									TunerCommands.deleteRecordContent(null, objectId);
								}
							});
					builder.setNegativeButton(R.string.label_general_cancel, null);
					builder.setAutoDismiss(true);
					AlertDialogFragment.show(this, builder);
					break;
				} catch (Exception e1) {
					e = e1;
					break;
				}
			case 10001:
				hidePausedState();
				break;
			case 10002:
			case 13008:
				AppLogger.logError("StationTV", "TunerServiceMessage.PAUSE:" + mes.arg1);
				// A negative result is a failure. Progress updates stop only if a pause is
				// pending, and the paused state is not shown.
				if (mes.arg1 < 0) {
					if (PlaybackState.isPausePending()) {
						stopProgressUpdates();
					}
					return;
				}
				stopProgressUpdates();
				showPausedState();
				break;
			case 10003:
			case 13006:
			case 13009:
				// A negative result is a failure. Progress updates restart only if a pause is
				// pending.
				if (mes.arg1 < 0) {
					if (PlaybackState.isPausePending()) {
						startProgressUpdates();
					}
					return;
				}
				hidePausedState();
				startProgressUpdates();
				break;
			case 10004:
			case 13007:
				if (PlaybackState.isContentMode() && PlaybackState.isPlaying()) {
					Bundle data = mes.getData();
					if (data == null) {
						break;
					}
					data.setClassLoader(getClassLoader());
					long position = data.getLong("position", -1L);
					long contentPosition = ContentInfo.toPlayPosition(position);
					PreviewController.setPosition(contentPosition);
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					// A position of 0 or less is still forwarded to PreviewController, including
					// -1 when the key is missing. It does not move playPosition or the seek bar.
					if (position > 0L) {
						playPosition = contentPosition;
						if (playController != null) {
							playController.updateSeekBarProgress(contentPosition);
						}
					}
				}
				break;
			case 10005:
				if (mes.arg1 < 0) {
					hideLoadingIndicator();
					hideConnectingIndicator();
					AppLogger.logError("StationTV", "START_STREAMING Error:" + mes.arg1);
					// This uses the same two-error rule as the select-channel result, but without
					// the exception for recording in progress.
					if (isDeviceError(this.deviceErrorCode) && isDeviceError(mes.arg1)) {
						AppLogger.logError("StationTV",
								"deviceError(0)= " + this.deviceErrorCode + ", deviceError(1)= " + mes.arg1);
						this.deviceErrorCode = 0;
						showLongResText(this, R.string.error_at_com_1001);
						exitScreen();
					} else if (!isViewingRestricted) {
						this.deviceErrorCode = mes.arg1;
						TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
					}
				} else {
					this.deviceErrorCode = 0;
				}
				hidePausedState();
				startProgressUpdates();
				break;
			case 10006:
				refreshOverlay(false);
				break;
			case 10007:
				if (PlaybackState.isContentMode() && !PreviewController.isPlayed()) {
					PreviewController.setPlayed(true);
					stopProgressUpdates();
					showPausedState();
				}
				break;
			case 10009:
				if (PlaybackState.isContentMode()) {
					long lengthSeconds = mes.arg1;
					ATScreenPlayControllerKeyView playController = (ATScreenPlayControllerKeyView) findViewById(R.id.screen_controller);
					if (playController != null) {
						// The length arrives in seconds, so 5400 becomes 5,400,000 ms. The update
						// time is recorded alongside it. Nothing is stored when the controller
						// view is absent.
						long lengthMillis = lengthSeconds * 1000L;
						playController.setRecordedLength(lengthMillis);
						recordedLength = lengthMillis;
						recordedLengthUpdatedAt = System.currentTimeMillis();
					}
				}
				break;
			case 10010:
				{
					if (AppConfig.getChannelIndex() == 2) {
						break;
					}
					Bundle data = mes.getData();
					data.setClassLoader(getApplicationContext().getClassLoader());
					PlayControlParam param = (PlayControlParam) data.getParcelable("PlayControlParam");
					// Any remote play control resets the channel retry counters.
					channelRetryCount = 0;
					channelRetryTime = 0L;
					int operation = param.GetOperationt();
					switch (operation) {
						case 7:
							PlaybackState.setMode(67);
							seekTo(0L);
							break;
						case 10:
							{
								isRemotePlayback = false;
								long endPosition;
								// While chasing, the end is the current position; otherwise it is
								// the duration converted to ms.
								if (ContentInfo.isChasing()) {
									endPosition = getCurrentPosition();
								} else {
									endPosition = ContentInfo.getDuration() * 1000L;
								}
								long position = PreviewController.getPosition();
								// Restart from the beginning when closed within 15 seconds of the end
								PreviewController.setPosition(endPosition != 0L && endPosition <= 15000L + position ? 0L : position);
								PreviewController.setPlayingContent(null);
								PreviewController.setRecording(false);
								startProgressUpdates();
								PlaybackState.setMode(54);
								TunerCommands.stopPlayback(null);
								break;
							}
						case 101:
							if (PlaybackState.isContentMode()) {
								toggleRepeat();
							}
							break;
						case 1:
							PlaybackState.setMode(51);
							TunerCommands.pausePlayback(null);
							break;
						case 2:
							{
								String contentId = param.GetObjectId();
								if (contentId != null && !contentId.isEmpty()) {
									if (isParentalLockShown) {
										updateParentalLock(0, "", false);
									}
									isRemotePlayback = true;
									ContentInfo.setStartedExternally(true);
									PlaybackState.setMode(52);
									openContent(contentId);
									break;
								}
								// Resume applies only from mode 51, which the pause operation
								// sets. Other modes ignore a bare play request.
								if (PlaybackState.getMode() == 51) {
									PlaybackState.setMode(50);
									TunerCommands.resumePlayback(null);
								}
								break;
							}
						case 3:
						case 4:
							PlaybackState.setMode(66);
							// option1 is an offset added to the last known playPosition, not an
							// absolute position.
							seekTo(playPosition + param.GetOption1());
							break;
						case 5:
							{
								// Only a seek whose option2 is 3 is handled. Any other option2 is
								// ignored.
								if ((int) param.GetOption2() != 3) {
									break;
								}
								PlaybackState.setMode(66);
								long duration = ContentInfo.getDuration() * 1000L;
								// option1 is in ten-thousandths of the base. A duration of 3600 s
								// is 3,600,000 ms, and option1 2500 gives 900,000 ms. While
								// chasing (creationTime non-zero), the base is the current
								// position instead of the duration.
								seekTo((creationTime != 0L ? getCurrentPosition() : duration) * param.GetOption1() / 10000L);
								break;
							}
						default:
							break;
					}
					break;
				}
			case 11007:
				AppLogger.logError("StationTV", "GET_AIRTUNER_CONNECTION_STATE = " + mes.arg1);
				// With a device error pending, a connection state of 0 ends the screen, and any
				// other state restarts the preview. With no error pending, a state of 0 restarts
				// the preview.
				if (this.deviceErrorCode != 0 && !isViewingRestricted) {
					if (mes.arg1 == 0) {
						showLongResText(this, R.string.error_at_com_1001);
						exitScreen();
						break;
					}
					// The pending device error is saved and put back after the restart, so it
					// survives whatever stop and start do to it. If the next select or stream
					// start also fails with a device error, the paired isDeviceError check ends
					// the screen instead of retrying again.
					int savedErrorCode = this.deviceErrorCode;
					stopPreview();
					startPreview();
					this.deviceErrorCode = savedErrorCode;
					break;
				}
				if (mes.arg1 == 0) {
					stopPreview();
					startPreview();
				}
				return;
			case 11013:
				if (mes.arg1 == 0 && AppConfig.isNexTvEnabled(this) && AppConfig.getChannelIndex() == 1) {
					Bundle data = mes.getData();
					data.setClassLoader(getClassLoader());
					NexTvForumInfo info = (NexTvForumInfo) data.getParcelable("NexTvForumInfo");
					if (info != null) {
						if (info.getRes() != 0) {
							int remaining = info.getRemaining();
							if (remaining > 0) {
								// Warn when fewer than 10 days remain
								if (remaining < 864000) {
									String text = (String) getText(R.string.label_setting_nextv_remaing_description);
									// Partial days round up: 90000 s is 1.04 days, which shows 2.
									// Exactly 86400 shows 1.
									int days = (int) Math.ceil(remaining / 86400.0);
									AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
									builder.setMessage(String.format(text, Integer.valueOf(days)));
									builder.setPositiveButton(R.string.label_general_ok, null);
									AlertDialogFragment.show(this, builder);
								}
								break;
							}
							// A remaining value of -1 shows nothing. 0 or any other non-positive
							// value shows the expiry message. A res of 0 shows the registration
							// error instead.
							if (remaining != -1) {
								AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
								builder.setMessage(getText(R.string.label_setting_nextv_error_remaing));
								builder.setPositiveButton(R.string.label_general_ok, null);
								AlertDialogFragment.show(this, builder);
							}
							break;
						}
						AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
						builder.setMessage(getText(R.string.label_setting_nextv_error_register));
						builder.setPositiveButton(R.string.label_general_ok, null);
						AlertDialogFragment.show(this, builder);
					}
				}
				break;
			default:
				break;
		}
	}
}
