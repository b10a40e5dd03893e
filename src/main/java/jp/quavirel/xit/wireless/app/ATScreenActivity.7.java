package jp.quavirel.xit.wireless.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.DirectVideoView;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.SlidBarView;
import jp.quavirel.xit.common.TunerServiceManager;

public class ATScreenActivity extends ScreenActivity implements View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener, MessageHandler {

	private final static String STATION_TV = "StationTV";

	static private int instanceCounter = 0;

	//----------------------------------------------------------
	// ContentChangeObserver
	//----------------------------------------------------------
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
			// Any change seen by the observer stores the current headset volume.
			storeHeadsetVolume();
		}
	}

	/**
	 * get Layout ID.
	 * @return Layout ID.
	 */
	@Override
	public int getLayoutId() {
		int id = 0;
		if (DeviceModeConfig.isEnabledForSdk()) {
			id = org.chromium.content.R.id.dropdown_sublabel;
		} else {
			id = org.chromium.content.R.id.dropdown_icon;
		}
		return id;
	}

	enum AspectRatio {
		ASPECT_RATIO_16_9,
		ASPECT_RATIO_4_3;
	}


	/**
	 * 番組検索結果用のアクションバー部分のビューを作成し、スピナーの初期化も行う.
	 * @return アクションバーのカスタムビュー
	 */
	@Override
	protected View createSearchResultActionBar() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.view_screen_programsearch_result_action_bar, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		Spinner spinner; 

		// 日時選択
		spinner = (Spinner) view.findViewById(R.id.program_search_action_bar_date_spinner);
		setupDateSpinner2(spinner);

		// ジャンル選択
		spinner = (Spinner) view.findViewById(R.id.program_search_action_bar_genre_spinner);
		if (spinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_select_genre, android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}

		// 放送波選択
		spinner = (Spinner) view.findViewById(R.id.program_search_action_bar_broadcast_spinner);
		if (spinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_broadcasttype2, android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// 放送波スピナーの表示切り替え
			ImageView img = (ImageView) view.findViewById(R.id.program_search_action_bar_broadcast_spinner_image);
			// The broadcast spinner and its icon are shown only when isNotMode13 is true;
			// otherwise both are hidden.
			if (DeviceModeConfig.isNotMode13()) {
				spinner.setVisibility(View.VISIBLE);
				if (img != null) {
					img.setVisibility(View.VISIBLE);
				}
			} else {
				spinner.setVisibility(View.GONE);
				if (img != null) {
					img.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	/** 
	 * アクションバーに設定する日付スピナーの設定を行う(AT).
	 * @param spinner 日付スピナーオブジェクト
	 */
	private void setupDateSpinner2(Spinner spinner) {

		if (spinner != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);

			// 「一週間」項目を追加
			adapter.add(getString(R.string.ab_label_week));

			// 今日から7日後までの日付項目を追加
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Eight entries cover today plus the following seven days. With the "week" item first,
			// the adapter holds 9 items: index 0 is the week, index 1 is today.
			for (int i = 0; i < 8; i++) {
				if (i > 0) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Calendar.MONTH is zero-based, hence the +1. For example, 5 March is formatted as
				// "3/5" plus the weekday label.
				String s = String.format("%d/%d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
				switch (calendar.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					s += " (" + getString(R.string.label_sun) + ")";
					break;
				case Calendar.MONDAY:
					s += " (" + getString(R.string.label_mon) + ")";
					break;
				case Calendar.TUESDAY:
					s += " (" + getString(R.string.label_tue) + ")";
					break;
				case Calendar.WEDNESDAY:
					s += " (" + getString(R.string.label_wed) + ")";
					break;
				case Calendar.THURSDAY:
					s += " (" + getString(R.string.label_thu) + ")";
					break;
				case Calendar.FRIDAY:
					s += " (" + getString(R.string.label_fri) + ")";
					break;
				case Calendar.SATURDAY:
					s += " (" + getString(R.string.label_sat) + ")";
					break;
				}
				adapter.add(s);
			}
			spinner.setAdapter(adapter);
			spinner.setVisibility(View.VISIBLE);
		}
	}

	//----------------------------------------------------------
	// public void releaseServices()
	//----------------------------------------------------------
	@Override
	public void releaseServices() {
		// Preview Close
		finalizePreview();

		registerListeners();

		// 現在のチャンネルの保存
		ChannelBroadcastListManager.getInstance().saveCurrentChannel();

		SlidBarView slidBarView = (SlidBarView) screenLayout.findViewById(R.id.slidbar);
		slidBarView.onShow();
	}

	//----------------------------------------------------------
	// protected void registerListeners()
	//----------------------------------------------------------
	protected void registerListeners() {
		MessengerRegistry.getInstance().setHandler(this);

		// 登録済みフラグ
		active = true;

		MessengerRegistry.getInstance().register(messenger);
		MessengerRegistry.getInstance().connect(messenger);

		TunerServiceManager.getInstance().detach();
	}

	//----------------------------------------------------------
	// public void unregisterListeners()
	//----------------------------------------------------------
	public void unregisterListeners() {
		MessengerRegistry.getInstance().unregister(messenger);

		active = false;
	}

	/**
	 * ProgramDetailDialog
	 */
	private ATProgramDetailDialog programDetailDialog = null;

	/** 番組詳細ダイアログを表示する(AirTuner). */
	private void showProgramDetailDialog() {

		if (programDetailDialog != null) {
			// すでに開いている場合は何もしない
			return;
		}

		programDetailDialog = new ATProgramDetailDialog(this);
		// Recording mode passes the current channel id and uses mode 2 or 1 depending on the
		// alternate source. Otherwise mode 0 is used together with the recording state.
		if (PlaybackMode.isRecordingMode() == true) {
			if (CurrentContent.isAlternateSource() == true) {
				programDetailDialog.setProgramId(CurrentContent.getChannelId(), null);
				programDetailDialog.setDialogMode(2);
			} else {
				programDetailDialog.setProgramId(CurrentContent.getChannelId(), null);
				programDetailDialog.setDialogMode(1);
			}
		} else {
			programDetailDialog.setDialogMode(0);
			programDetailDialog.setRecordState(ScheduleManager.isRecordingState());
		}
		programDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The reference is cleared on dismiss so the guard above lets the dialog open
				// again.
				programDetailDialog = null;
			}
		});
		programDetailDialog.show(getFragmentManager(), STATION_TV);
	}


	/**
	 * initializePreview
	 */
	@Override
	public void initializePreview() {
		// With channel index 2 preview is not started and deviceErrorCode keeps its value.
		if (DeviceModeConfig.getChannelIndex() == 2) {
			return;
		}
		super.initializePreview();

		deviceErrorCode = 0;
	}

	/**
	 * finalizePreview
	 */
	@Override
	public void finalizePreview() {
		super.finalizePreview();
	}

	protected void addOverlayView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (screenRootFrameLayout != null) {
			// The surface goes in at index 0, below the two preview views. addView rejects an
			// index larger than the current child count, so it must be added before the views at 1
			// and 2.
			screenRootFrameLayout.addView(surfaceView, 0);
		}
	}

	protected void removeOverlayView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (screenRootFrameLayout != null) {
			screenRootFrameLayout.removeView(surfaceView);
		}
	}

	/** まだ親を持たない場合のみ追加する */
	protected void addHeaderView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		// A view that already has a parent cannot be added again; the parent check avoids that
		// exception when the method runs twice.
		if (previewView1.getParent() == null && screenRootFrameLayout != null) {
			screenRootFrameLayout.addView(previewView1, 1);
		}
	}

	/** まだ親を持たない場合のみ追加する */
	protected void addFooterView() {
		FrameLayout screenRootFrameLayout = (FrameLayout) findViewById(R.id.screen_root_framelayout);
		if (previewView2.getParent() == null && screenRootFrameLayout != null) {
			screenRootFrameLayout.addView(previewView2, 2);
		}
	}

	/** surface を再表示し、映像出力位置を更新する */
	protected void refreshOverlay(boolean preview) {
		if (surfaceView != null) {
			// Hiding and then showing the surface makes it redisplay before the video output
			// position is sent for it.
			surfaceView.setVisibility(View.INVISIBLE);
			surfaceView.setVisibility(View.VISIBLE);

			PlaybackController.setVideoOutputPosition(messenger, this, surfaceView);
			if (preview) {
				finalizePreview();
			}
		}
	}

	private int selectedIndex = -1;

	/** 
	 * 3桁番号を指定して選局を行う.
	 * @param broadcastType 放送種別
	 * @param threeDigitalNumber 3桁番号
	 */
	private void selectChannelByNumber(int broadcastType, int threeDigitalNumber) {
		AppLogger.logError(STATION_TV, "Enter SelectChannelByThreeDigitalNumber broadcastType = " + broadcastType + ", threeDigitalNumber = " + threeDigitalNumber);

		List<ChannelData> chList = ChannelData.getChannelsByThreeDigitNumber(getApplicationContext(), broadcastType, threeDigitalNumber);

		// More than one match asks the user through BranchDialog, exactly one selects it directly,
		// and none shows the no-channel message.
		if (chList.size() > 1)
		{
			// チャンネルが複数ある場合はダイアログからユーザに選択させる
			BranchDialog branchDialog = new BranchDialog();
			branchDialog.SetList(chList);
			branchDialog.show(getFragmentManager(), STATION_TV);
			return;
		}
		else if (chList.size() == 1)
		{
			// チャンネルが一つの場合はそれを選択する
			ChannelData data = chList.get(0);
			selectChannelByInfo(data);
		}
		else
		{
			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) no channel");

			// 選局先が無いことを通知
			String noScanErrorMsg = getString(R.string.error_live_arib_e204);
			showLongText(this.getApplicationContext(), noScanErrorMsg);
		}

		AppLogger.logError(STATION_TV, "Exit SelectChannelByThreeDigitalNumber broadcastType = " + broadcastType + ", threeDigitalNumber = " + threeDigitalNumber);
	}

	/** 
	 * 指定されたチャンネルに選局する.
	 * @param target 選局先のチャンネル
	 */
	private void selectChannelByInfo(ChannelData target) {
		AppLogger.logError(STATION_TV, "Enter SelectChannelByThreeDigitalNumber");

		// 現在選局中のものと同じなら何もしない
		if (target.getChannelId().equals(ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId()) == true) {
			return;
		}

		ATSlidChannelBroadcastListView listView = ((ATSplitBar)screenLayout.findViewById(R.id.slidbar)).channelListView;
		// 現在の放送種別のチャンネル一覧から探す
		ChannelData selected = null;
		int type = ChannelBroadcastListManager.getInstance().getCurrentChannel().getBroadcastType();
		List<ChannelData> channellist = ChannelBroadcastListManager.getInstance().getChannelList(type);
		// The instance from the current broadcast type's list is tuned, not the one passed in, and
		// the list view selection is updated to it.
		for (Iterator<ChannelData> iterator = channellist.iterator(); iterator.hasNext();) {
			selected = iterator.next();
			if (selected.getChannelId().compareTo(target.getChannelId()) == 0) {
				// 前のチャンネルのお気に入りフラグリセット
				if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
					ChannelBroadcastListManager.getInstance().getCurrentChannel().setFavorite(false);
				}
				// 選局
				selectChannel2(selected, true);
				listView.updateSelection();	
				return;
			}
		}

		String name = null;
		// サービス種別ごとに選局可否を判定
		switch (target.getServiceType()) {
		case 1:
		case 2:
		case 161:
		case 162:
		case 165:
		case 166:
			name = target.getChannelId();
			break;
		default:
			break;
		}

		int startTime = 0;
		int endTime = 0;
		String title = "";

		if (name != null) {
			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) channelId = " + name);

			listView.clearSelection();	

			// 番組情報から名称と表示位置を取得
			List<ProgramInfo2> infoList = ChannelBroadcastListManager.getInstance().queryAllPrograms();
			// Only the first program whose title equals the channel id is used. With no match, the
			// title stays "" and both positions stay 0.
			for (ProgramInfo2 info:infoList) {
				if (info.getTitle().compareTo(name)==0) {
					if (info.isReminder()==true) {
						// For a reminder entry the subtitle comes from a non-reminder program of
						// the same event, and the last such match wins. The start and end times
						// still come from the reminder entry.
						List<ProgramInfo2> infoList2 = ChannelBroadcastListManager.getInstance().queryProgramsByEventAndService(info.getChannel(), info.getRating());
						for (ProgramInfo2 info2: infoList2) {
							if (info2.isReminder()==false) {
								title = info2.getSubtitle();
								startTime = info.getStartTime();
								endTime = info.getEndTime();
							}
						}
					} else {
						title = info.getSubtitle();
						startTime = info.getStartTime();
						endTime = info.getEndTime();
					}
					break;
				}
			}
			target.setUserData(title);
			target.setDisplayPositions(startTime, endTime);

			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) title = " + title);
			// 選局
			selectChannel2(target, true);
		} else {
			AppLogger.logError(STATION_TV, "selectChannel(threeDigitalNumber) no channel");

			// 選局先が無いことを通知
			String noScanErrorMsg = getString(R.string.error_live_arib_e204);
			showLongText(this.getApplicationContext(), noScanErrorMsg);
		}

		AppLogger.logError(STATION_TV, "Exit SelectChannelByThreeDigitalNumber");
	}

	/**
	 * 設定を読み込みます。
	 */
	private void loadSettings() {

		SharedPreferences settings = getSharedPreferences(AppPreferences.PREFS_NAME, MODE_PRIVATE);

		// ペアレンタル設定の値を保持する
		String value = settings.getString("preference_key_parental", null);
		if (value != null) {
			// The stored value must be numeric; a missing key leaves -1.
			selectedIndex = Integer.parseInt(value);
		} else {
			selectedIndex = -1;
		}

		boolean flickCardView = settings.getBoolean("preference_key_flick_card_view", false);
		ATChannelFlickCardView view = (ATChannelFlickCardView)findViewById(R.id.channelflick_view);
		if (view != null) {
			view.setLandscape(flickCardView);
		}
	}

	/**
	 * 設定を読み出して音声遅延を返す
	 * @param isBluetooth true: Bluetooth時　false: Bluetooth時以外
	 */
	private int getAudioDelay (boolean isBluetooth) {

		int ret = 0;
		int delay = 4;
		int delayStep = 100;
		String value;

		SharedPreferences sharedPrefs = getSharedPreferences(AppPreferences.PREFS_NAME, MODE_PRIVATE);
		if (isBluetooth == true) {
			value = sharedPrefs.getString("preference_key_bluetooth_audio_delay", null);
			// Bluetooth starts from a fixed offset of -(4 * 100) = -400 before the stored step is
			// applied. For example, a stored "3" gives -400 + (3 - 2) * 100 = -300, and a missing
			// value gives -400.
			ret = -(delay * delayStep);

			if (value != null) {
				int v = Integer.parseInt(value);
				// Step "2" is the neutral setting. Each step away from it moves the delay by 100,
				// so "0" gives -200 and "4" gives +200.
				ret += (v-2) * delayStep;
			}
		} else {
			value = sharedPrefs.getString("preference_key_normal_audio_delay", null);
			ret = 0;
			if (value != null) {
				// The stored value must be numeric; Integer.parseInt throws NumberFormatException
				// otherwise. For example, a normal-output "2" gives 0.
				int v = Integer.parseInt(value);
				ret += (v-2) * delayStep;
			}

		}
		return ret;
	}

	

	/**
	 * アプリを終了する
	 */
	protected void exitApplication() {
		releaseServices();

		this.isFullScreenMessageShown = false;
		// Services are released before the other activities and this one finish.
		slideStateManager.finishActivities();
		slideStateManager.setSlideVisible(true);
		finish();
		AppLogger.logError("AirTunerServiceSource_log", "Intent EXIT");
	}


	/**
	 * 再起動
	 */
	protected void restartApplication() {
		slideStateManager.finishActivities();
		// サービスの解除
		releaseServices();

		// 動画再生状態フラグのセット
		if (DeviceModeConfig.getChannelIndex() == 3) {
			shouldResume = true;
		} else {
			isSuspended = true;
		}
		// The field is read into a local once, so the null check and the release use the same
		// object.
		WifiLockHolder airTunerState = this.airTunerState;
		if (airTunerState != null) {
			airTunerState.releaseWifiLock();
		}

		// スリープ状態変更
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppLogger.logError("AirTunerServiceSource_log", "setRestartApp");
	}

	/**
	 * 新セットアップアプリ(EasySetting)を起動
	 */
	protected void openEasySettings() {

		ATSplitBar slidBarView = (ATSplitBar) screenLayout.findViewById(R.id.slidbar);
		if (slidBarView != null) {
			slidBarView.saveCurrentUrl();
		}
		// サービスの解除
		releaseServices();

		Intent intent = new Intent(this, EasySettingDeviceSearchActivity.class);
		// IsFirst is false because this path is taken from a running screen. This activity
		// finishes right after the new one starts.
		intent.putExtra("IsFirst", false);

		startActivity(intent);

		finish();
	}

	/** 通信エラーダイアログの重複表示を抑止するフラグ */
	private boolean comErrorShowing = false;

	/**
	 * 通信エラーダイアログを表示する
	 */
	protected void showCommunicationError() {
		// ダイアログ表示済みの場合、showの重複抑止のため何もしない
		if (comErrorShowing == true) {
			return;
		}
		// ダイアログ表示フラグON
		comErrorShowing = true;
		// An IllegalStateException from showing the dialog is swallowed; the flag stays set.
		try {
			AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
			builder.setMessage(R.string.error_at_com_1001);
			builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openEasySettings();
				}
			});
			AlertDialogFragment.show(this, builder);
		} catch (IllegalStateException e) {
		}
	}

	/** エラーダイアログの重複表示を抑止するフラグ */
	private boolean errorShowing = false;
	private int lastErrorId = 0;
	private long lastBackPress = 0; // 最後にエラーダイアログを表示した時刻
	/**
	 * 機器のエラー状態をダイアログに表示する(AirTuner用).
	 * 
	 * @param fatal エラー文言の選択に使うフラグ
	 */
	protected void showErrorDialog(boolean fatal) {
		// ダイアログ表示済みの場合、showの重複抑止のため何もしない
		if (errorShowing == true) {
			return;
		}
		// ダイアログ表示フラグON
		errorShowing = true;
		// The device error code is cleared each time this runs past the guard, even when the
		// dialog is then skipped.
		deviceErrorCode = 0;
		try {
			int detailMessageId = DeviceModeConfig.getErrorStringId(fatal);

			// 同じエラーを連続で表示しないようにする
			long now = System.currentTimeMillis();
			// The same message id is skipped only within 10000 ms of the last one shown. A
			// different id, or the same id after 10 seconds, is shown and restarts the window.
			if ((lastErrorId == detailMessageId) && (now < lastBackPress + 10000)) { // 前回の表示から10秒以内のみスキップする
				return;
			} else {
				lastErrorId = detailMessageId;
				lastBackPress = now;
			}
			// 表示中の同じダイアログを除去する
			
			final String tag = getString(R.string.error_at_com_1000);
			// Any dialog already showing under this tag is removed before the new one is added, so
			// at most one error dialog of this tag stays visible.
			if (getFragmentManager().findFragmentByTag(tag)!= null){ 
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				if (transaction != null) {
					transaction.remove(getFragmentManager().findFragmentByTag(tag)); 
					transaction.addToBackStack(null); 
					transaction.commit(); 
				}
			}
			ErrorDialog dialog = new ErrorDialog();
			Bundle args = new Bundle();
			args.putInt("messageId", detailMessageId);
			dialog.setArguments(args);


			dialog.show(getFragmentManager(), tag);
		} catch (IllegalStateException e) {
		}
	}

	public static final class ErrorDialog extends DialogFragment  implements DialogInterface.OnClickListener {

		private int mMessageId = -1;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The message id is read from the fragment arguments, so a dialog recreated by the
			// framework still shows the same text.
			mMessageId = getArguments().getInt("messageId");
			AlertDialog dialog =  new AlertDialog.Builder(getActivity())
			.setMessage(mMessageId)
			.setPositiveButton(R.string.label_general_ok, this)
			.create();
			// Only the OK button closes this dialog; touching outside it does nothing.
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dismiss();
			} 
		}		
	}

	private int deviceErrorCode = 0;

	ContentChangeObserver contentObserver;

	/** 登録済みの場合true */
	private boolean active = false;

	private boolean enabled = true;

	public DirectVideoView directVideoView = null;

	/** バックキーでの終了確認トーストを表示済みであることを示すフラグ */
	private boolean exitPending = false;

	/** 定期観測用タイマ */
	private CountDownTimer autoHideTimer2 = null;

	/** 停止要求を送信済みの場合trueとなる */
	private boolean stopRequested = false;

	public Timer timer = null;

	public Handler handler2 = null;

	/** 再生品質状態 */
	AirTunerServiceMessageList.Output.PlaybackQualityType playbackQuality = AirTunerServiceMessageList.Output.PlaybackQualityType.GOOD;
	/** 遠隔機器の各種情報を保持 */
	DeviceInfo deviceInfo = null;

	private WifiLockHolder airTunerState = new WifiLockHolder();

	/**
	 * PhoneStateListener
	 */

	PhoneStateListener phoneStateListener = null;

	
	/**
	 * タイムアウト処理
	 */
	public void sendTimeoutMessage() {

		// 定期観測一旦ストップ
		cancelInactivityTimer();

		// 送信済みの場合は何もしない
		if (stopRequested == true) {
			return;
		}

		TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1026, 0, 0, (Object)null, (String)null, (Parcelable)null);

		// Once set, sendTimeoutMessage and startInactivityTimer both return without doing
		// anything.
		stopRequested = true;
	}

	/**
	 * 定期観測をスタートさせる
	 * 
	 */
	private void startInactivityTimer() {
		// 前回のタイマーがある場合は何もしない
		if (autoHideTimer2 != null) {
			return;
		}
		// 停止要求送信後は監視を再開しない
		if (stopRequested == true) {
			return;
		}
		// A single 30-second interval: onFinish runs once after 30000 ms and sends the timeout,
		// and the empty onTick does no work.
		autoHideTimer2 = new CountDownTimer(30000, 30000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			// 30秒経過でタイムアウト処理を行う
			@Override
			public void onFinish() {
				sendTimeoutMessage();
			}
		};
		autoHideTimer2.start();
	}

	/**
	 * 定期観測のストップ
	 */
	private void cancelInactivityTimer() {
		CountDownTimer autoHideTimer2 = this.autoHideTimer2;
		if (autoHideTimer2 != null) {
			autoHideTimer2.cancel();
		}
		// The field is always cleared, even when no timer existed, so startInactivityTimer can
		// create a fresh one afterwards.
		this.autoHideTimer2 = null;
	}

	/**
	 * ステータス要求を送信する
	 */
	public void sendStatusRequest() {
		TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1006, 0, 0, (Object)null, (String)null, (Parcelable)null);
	}

	/** ポーリング要求を送信する */
	private void sendPollRequest() {
		TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 2011, 0, 0, (Object)null, (String)null, (Parcelable)null);
	}

	
	protected void showHddFoundDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.label_hdd_found);
		alertDialog.setPositiveButton(this.getText(R.string.label_general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showHddInitDialog();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				showHddInitDialog();
			}
		});
		AlertDialog dialog = alertDialog.create();
		// Touching outside does not close the dialog, but Back cancels it, which leads to the same
		// init dialog as OK.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void showHddInitDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.label_setting_hdd_init_run_msg);
		alertDialog.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only OK sends message 1017 first. Every path out of this dialog, including
				// cancel, restarts preview.
				TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 1017, 0, 0, (Object)null, (String)null, (Parcelable)null);
				initializePreview();
			}
		});
		alertDialog.setNegativeButton(this.getText(R.string.label_general_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initializePreview();
			}
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				initializePreview();
			}
		});
		AlertDialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	//----------------------------------------------------------
	// public boolean dispatchKeyEvent(KeyEvent event)
	//----------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While a panel is visible, the mute and volume keys go straight to the default handling
		// and every other key falls through. With no panel, only Back is handled here.
		if (isAnyPanelVisible()) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return super.dispatchKeyEvent(event);

			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return super.dispatchKeyEvent(event);

			default:
				break;
			}
		} else if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Backキーの押下が可能な場合のみ処理する
			if (handleBackKey(event) == false){
				return true;
			}
		} else {
			return super.dispatchKeyEvent(event);
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isPanelShowingOrLive() == true) {
				if (handleBackPress()) {
					return true;
				}
			}
			// 全画面表示中は元に戻す
			ATSplitBar slidBarView = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
			if (slidBarView != null && slidBarView.isFullScreen() == true) {
				slidBarView.resetWindow();
				return true;
			}
			// A second Back within 20 seconds of the toast exits. The first press shows the toast,
			// arms the flag and returns false.
			if (exitPending) {
				exitApplication();
				return true;
			}

			AppUtils.showShortToast(this, R.string.label_confirm_app_close_retry);
			exitPending = true;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 20000);
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

}
