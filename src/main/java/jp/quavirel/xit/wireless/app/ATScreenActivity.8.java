package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;

import jp.co.quavirel.AirTunerService.Message.AirTunerServiceMessageList;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo.NotifyDescript;
import jp.co.quavirel.AirTunerService.Message.AribErrorInfo.OccurredType;
import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.HardDiskInfoController;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ScreenActivity;
import jp.quavirel.xit.common.SlideBarView;
import jp.quavirel.xit.common.TunerCommands;

public class ATScreenActivity extends ScreenActivity implements View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener, MessageHandler {

	/* メンバー */
	ProgramInfo currentProgramInfo = null;
	ProgramInfo nextProgramInfo = null;
	private boolean isFirstLaunch = false;
	protected AudioManager audioManager = null;
	private HardDiskInfoController channelSwitcher = null;
	protected boolean isSeekPending = false;
	protected long lastSeekTime = 0;
	long lastEventTime = 0L;

	public class ContentChangeObserver extends ContentObserver {

		public ContentChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		/**
		 * Every settings change this observer is registered for makes it store the headset volume
		 * again.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			storeHeadsetVolume();
		}
	}

	/**
	 * Back closes one layer at a time, in the order info panel, search view, program list. An
	 * expanded info panel is only collapsed on the first press. The method returns false when no
	 * panel is open, so the caller can apply its default back handling.
	 */
	private boolean handleBackPress() {
		if (infoPanel.getVisibility() == View.VISIBLE) {
			if (infoPanel.isExpanded() == true) {
				infoPanel.collapse();
				return true;
			}
			infoPanel.setVisibility(View.GONE);
			programSearchView.setVisibility(View.VISIBLE);
			channelSwitcher.setVisible(false);
			updateActionBarTitle(null, false, true);
			return true;
		}
		else if (programSearchView.getVisibility() == View.VISIBLE) {
			programSearchView.setVisibility(View.GONE);
			programListView.setVisibility(View.VISIBLE);
			channelSwitcher.setVisible(true);
			updateActionBarTitle(null, false, true);
			// The reservation-only list refresh runs only the first time the search view is left
			// after launch.
			if (isFirstLaunch == true) {
				isFirstLaunch = false;
				programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
			}
			return true;
		}
		else if (programListView.getVisibility() == View.VISIBLE) {
			// Leaving the program list restores the live screen. It reschedules the next-program
			// update, retitles the bar for the current channel, lays out the video again and
			// reapplies subtitles.
			programListActive = false;
			programListView.finalize();
			programListView.setVisibility(View.GONE);
			channelSwitcher.setVisible(false);
			scheduleNextProgramUpdate();
			
			ChannelData channelData = ChannelBroadcastListManager.getInstance().getCurrentChannel();
			if (channelData == null) {
				AppLogger.logError("StationTV", "BackFromProgramView channel null");
			}
			else {
				AppLogger.logError("StationTV", "BackFromProgramView channel = " + channelData.getChannelName());
			}
			updateActionBarTitle(channelData, true, true);
			updateVideoLayout(true);
			PlaybackController.applySubtitleAndTextSuper(messenger, this, false);
			return true;
		}

		return false;
	}

	 /**
	  * パネルが展開されているか判定する。
	  *
	  * @return パネルの展開状態
	  */
	private boolean isAnyPanelVisible() {
		if (infoPanel.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (programSearchView.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (programListView.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * パネルが展開されているかを返す。番組表はチャンネル種別が 2 の時は対象外。
	 */
	private boolean isPanelShowingOrLive() {
		if (infoPanel.getVisibility() == View.VISIBLE) {
			return true;
		}
		if (programSearchView.getVisibility() == View.VISIBLE) {
			return true;
		}
		// The program list does not count as an open panel while the channel index is 2.
		return programListView.getVisibility() == View.VISIBLE && FeatureFlags.getChannelIndex() != 2;
	}

	/**
	 * Several source errors share one display code. ECFF, EC01, A105, A106 and A107 are shown as
	 * A102, and E201 is shown as E202. notifyCode stays PLAY_NOERR for any other value, and in
	 * that case nothing is shown.
	 */
	private void applyErrorNotify(NotifyDescript notifyDescript, OccurredType occurredType) {
		int notifyCode = NotifyDescript.PLAY_NOERR.toValue();
		
		switch(notifyDescript) {
		case BCAS_REMOVE:			// B-CASカードが挿入されていない
			notifyCode = NotifyDescript.BCAS_REMOVE.toValue();
			break;
		case BCAS_ERROR_8901:		// ARIBエラー：8901
			notifyCode = NotifyDescript.BCAS_ERROR_8901.toValue();
			break;
		case BCAS_ERROR_8902:		// ARIBエラー：8902
			notifyCode = NotifyDescript.BCAS_ERROR_8902.toValue();
			break;
		case BCAS_ERROR_8903:		// ARIBエラー：8903
			notifyCode = NotifyDescript.BCAS_ERROR_8903.toValue();
			break;
		case BCAS_ERROR_A102:		// ARIBエラー：A102		以下のエラーは一括でA102をセットし、表示する
		case BCAS_ERROR_ECFF:		//			 ARIBエラー：ECFF
		case BCAS_ERROR_EC01:		//			 ARIBエラー：EC01
		case BCAS_ERROR_A105:		//			 ARIBエラー：A105
		case BCAS_ERROR_A106:		//			 ARIBエラー：A106
		case BCAS_ERROR_A107:		//			 ARIBエラー：A107
			notifyCode = NotifyDescript.BCAS_ERROR_A102.toValue();
			break;
		case BCAS_ERROR_A103:		// ARIBエラー：A103
			notifyCode = NotifyDescript.BCAS_ERROR_A103.toValue();
			break;
		case BCAS_ERROR_A1FF:		// ARIBエラー：A1FF
			notifyCode = NotifyDescript.BCAS_ERROR_A1FF.toValue();
			break;
		case ARIB_ERROR_E200:	// ARIBエラー：E200
			notifyCode = NotifyDescript.ARIB_ERROR_E200.toValue();
			break;
		case ARIB_ERROR_E201:		// ARIBエラー：E201		以下、2個のエラーは一括でE202をセットし、表示する
		case ARIB_ERROR_E202:		// ARIBエラー：E202
			notifyCode = NotifyDescript.ARIB_ERROR_E202.toValue();
			break;
		case ARIB_ERROR_E203:		// ARIBエラー：E203
			notifyCode = NotifyDescript.ARIB_ERROR_E203.toValue();
			break;
		case ARIB_ERROR_E204:		// ARIBエラー：E204
			notifyCode = NotifyDescript.ARIB_ERROR_E204.toValue();
			break;
		case ARIB_ERROR_E209:		// ARIBエラー：E209
			notifyCode = NotifyDescript.ARIB_ERROR_E209.toValue();
			break;
		case ARIB_ERROR_E210:		// ARIBエラー：E210
			notifyCode = NotifyDescript.ARIB_ERROR_E210.toValue();
			break;		
		case CAS_ERROR_EC21:		//	ARIBエラー：EC21
			notifyCode = NotifyDescript.CAS_ERROR_EC21.toValue();
			break;		
		case CAS_ERROR_EC22:		//	ARIBエラー：EC22
			notifyCode = NotifyDescript.CAS_ERROR_EC22.toValue();
			break;		
		case CAS_ERROR_EC23:		//	ARIBエラー：EC23
			notifyCode = NotifyDescript.CAS_ERROR_EC22.toValue();
			break;		
			default:
				break;
		}

		// エラーがあるときは表示要求
		if (notifyCode != NotifyDescript.PLAY_NOERR.toValue()) {
			if (errorNotifier != null) {
				errorNotifier.show(notifyCode);
			}
		}

		// エラー終了時は表示をリセット（A103 表示中を除く）
		if (occurredType == OccurredType.FINISHED) {
			
			if (errorNotifier != null) {
				if (errorNotifier.getDisplayedItem() != NotifyDescript.BCAS_ERROR_A103.toValue()) {
					errorNotifier.resetDisplayed();
				}
			}
		}
	}

	/**
	 * エラー通知メッセージ表示
	 * @param errorCode
	 */
	private void showErrorMessage(int errorCode) {
		// The fromValue result drives the switch. Codes with no case leave message null, so the
		// view keeps whatever it showed before.
		String message = null;
		NotifyDescript notifyCode = NotifyDescript.fromValue(errorCode);
		
		switch (notifyCode) {
		case BCAS_REMOVE:
			message = getString(R.string.error_live_bcas_check);
			break;
		case BCAS_ERROR_8901:
			message = getString(R.string.error_live_arib_8901);
			break;
		case BCAS_ERROR_8902:
			message = getString(R.string.error_live_arib_8902);
			break;
		case BCAS_ERROR_8903:
			message = getString(R.string.error_live_arib_8903);
			break;
		case BCAS_ERROR_A102:
		case BCAS_ERROR_ECFF:	// ARIBエラー：ECFF
		case BCAS_ERROR_EC01:	// ARIBエラー：EC01
		case BCAS_ERROR_A105:	// ARIBエラー：A105
		case BCAS_ERROR_A106:	// ARIBエラー：A106
		case BCAS_ERROR_A107:	// ARIBエラー：A107
			message = getString(R.string.error_live_arib_ec01);
			break;
		case BCAS_ERROR_A103:	// ARIBエラー：A103
			message = getString(R.string.error_live_arib_a103);
			break;
		case BCAS_ERROR_A1FF:	// ARIBエラー：A1FF
			message = getString(R.string.error_live_arib_a1ff);
			break;
		case ARIB_ERROR_E200: 	// ARIBエラー：E200
			message = getString(R.string.error_live_arib_e200);
			break;
		case ARIB_ERROR_E201:	// ARIBエラー：E201		以下、2個のエラーは一括でE202に区分けする
		case ARIB_ERROR_E202:	// ARIBエラー：E202
			message = getString(R.string.error_live_arib_e202);
			break;
		case ARIB_ERROR_E203:	// ARIBエラー：E203
			message = getString(R.string.error_live_arib_e203);
			break;
		case ARIB_ERROR_E204:	// ARIBエラー：E204
			message = getString(R.string.error_live_arib_e204);
			break;
		case ARIB_ERROR_E209:	// ARIBエラー：E209
			message = getString(R.string.error_live_arib_e209);
			break;
		case ARIB_ERROR_E210:	// ARIBエラー：E210
			message = getString(R.string.error_live_arib_e210);
			break;
		case CAS_ERROR_EC21:	//	ARIBエラー：EC21
			message = getString(R.string.error_live_arib_ec21);
			break;
		case CAS_ERROR_EC22:	//	ARIBエラー：EC22
			message = getString(R.string.error_live_arib_ec22);
			break;
		case CAS_ERROR_EC23:	//	ARIBエラー：EC23
			message = getString(R.string.error_live_arib_ec23);
			break;
		case NOT_REGISTERED:
			message = getString(R.string.label_setting_nextv_error_select_channel);
			break;
		case REMOTE_VIEWING_PROHIBITED:
			message = getString(R.string.label_selectchannel_nextv_remoteprohibit_channel);
			break;
		default:
			break;
		}
		
		if (message != null) {
			TextView errorMessageText = (TextView)findViewById(R.id.error_message_text);
			if (errorMessageText != null) {
				errorMessageText.setText(message);
				errorMessageText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * エラーメッセージ削除
	 */
	private void hideErrorMessage() {
		// エラーメッセージを削除する
		TextView errorMessageText = (TextView)findViewById(R.id.error_message_text);
		if(errorMessageText != null) {
			// INVISIBLE keeps the text view's layout space, so hiding the message does not shift
			// the surrounding views.
			errorMessageText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * アクションバーの Typeface を設定する。
	 */
	protected void applyActionBarTypeface() {
		// typeface を取得する。取得できなければ終了
		Typeface typeface = FontLoader.getTypeface(this, getResources().getAssets());
		// Without a loaded typeface, the action bar keeps its default fonts.
		if (typeface == null) {
			return;
		}

		// This assumes the action bar has a LinearLayout custom view set.
		LinearLayout layout = (LinearLayout)getActionBar().getCustomView();

		// CustomActionView の ChannelName の Typeface
		TextView channelName = (TextView)layout.findViewById(R.id.action_bar_channel_name_text);
		if (channelName != null) {
			channelName.setTypeface(typeface);
		}

		// ProgramName の Typeface
		TextView programName = (TextView)layout.findViewById(R.id.action_bar_program_name_text);
		if (programName != null) {
			programName.setTypeface(typeface);
		}
	}

	/**
	 * FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
	 * displays.
	 */
	private void setSecureWindow() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	private static int instanceCounter = 0;

	// PIN コード認証画面を表示すべきか判定
	protected boolean requestPinCheck(int index, String channelId, boolean showPinView) {

		// A locked channel needs a PIN only when it differs from lastChannelId, or when no channel
		// has been unlocked yet. Re-selecting the last unlocked channel falls through and returns
		// false. When lastChannelId is set, channelId must be non-null because equals is called on
		// it.
		if (isChannelLocked(index) == true) {
			// ロック済み
			if (lastChannelId == null || (lastChannelId != null && channelId.equals(lastChannelId) == false)) {
				this.lockedProgramId = channelId;
				if (showPinView == true) {
					return showPinDialog();
				}
				else {
					return true;
				}
			}
		}
		else {
			// ロックされていない
			if (isStopPending == true) {
				TunerCommands.startRecordingFor(messenger, 0, "");
			}
			lockedProgramId = null;
			lastChannelId = null;
			isStopPending = false;
		}
		return false;
	}

	protected boolean isChannelLocked(int index) {
		
		// Any non-zero index is shifted by 3 before the comparison. For example, index 2 becomes 5
		// and is locked when selectedIndex is 0 to 4. Index 0 is compared as is, so it is never
		// locked while selectedIndex is 0 or more. A selectedIndex of -1 means no channel is
		// locked.
		if (index != 0) {
			index += 3;
		}
		
		return selectedIndex != -1 && selectedIndex < index;
	}

	protected boolean showPinDialog() {
		
		// isStopPending makes this a one-shot request. A second call before requestPinCheck clears
		// the flag returns false and sends nothing. Status polling is stopped first so no periodic
		// commands go out while the PIN request is open.
		if (isStopPending == false) {
			isStopPending = true;
			stopStatusPolling();
			
			setChannelInsertVisible(false);
			refreshOverlay(true);
			
			isLoading = true;
			// プレビュー
			if (PlaybackMode.isRecordingMode() == false) {
				initializePreview();
			}
			
			// The stored label may be absent, in which case null is passed with mode 1.
			String message = getSharedPreferences(AppPrefs.prefsName, 0).getString("preference_key_label_pin_update", null);
			TunerCommands.startRecordingFor(messenger, 1, message);
			return true;
		}
		return false;
	}

	/**
	 * チャンネル番組の更新
	 */
	private void refreshChannelViews() {
		// スライドバーを非表示化
		SlideBarView slidbar = (SlideBarView)screenLayout.findViewById(R.id.slidbar);
		if (slidbar != null) {
			slidbar.onHide();
		}

		//  チャンネルリスト更新
		if(dialogFragment != null) {
			((ATChannelListDialog)dialogFragment).updateChannelBroadcastList();
		}

		// チャンネル ＆ フリックカード
		refreshChannelFlickCards();
	}

	/**
	 * The channel dialog, the current channel's schedule and the flick card are refreshed before
	 * the list is returned.
	 */
	@Override
	public List<ProgramInfo2> getChannelList(){
		//  チャンネルリスト更新
		if(dialogFragment != null) {
			((ATChannelListDialog)dialogFragment).updateChannelBroadcastList();
		}

		// 番組表の更新
		updateCurrentChannel();

		// フリックカードの更新
		updateChannelFlickCard();

		return super.getChannelList();
	}

	/**
	 * 定期的な状態確認を開始する
	 */
	private void startStatusPolling() {
		// The timer is built once and reused. Each 500 ms countdown ends in onFinish, which sends
		// one request and restarts the same timer. This gives a steady 500 ms period until
		// stopStatusPolling cancels it.
		if (autoHideTimer == null) {
			autoHideTimer = new CountDownTimer(500L, 500L) {
				@Override
				public void onTick(long millisUntilFinished) {
						// Nothing
				}

				@Override
				public void onFinish() {
					// ステータス要求
					if(CurrentContent.isAlternateSource() == true) {
						TunerCommands.resumeContent(messenger);
					}
					else {
						TunerCommands.pauseContent(messenger);
					}
					// 次のスケジュール
					autoHideTimer.start();
				}
			};
		}
		autoHideTimer.start();
	}

	/**
	 * 定期的な状態確認を終了する
	 */
	private void stopStatusPolling() {
		// タイマー終了
		if (autoHideTimer != null) {
			autoHideTimer.cancel();
		}
	}

	/**
	 * 保護画像と終了画像の表示状態を更新する
	 */
	private void updateProtectionFrames() {
		AppLogger.logError("StationTV", "showProtectionBestShot:" + PlaybackMode.isMode51());
		FrameLayout protectionBestShotFrame = (FrameLayout)findViewById(R.id.protection_bestshot_framelayout);
		if (protectionBestShotFrame != null) {
			if (PlaybackMode.isMode51() == true) {
				protectionBestShotFrame.setVisibility(View.INVISIBLE);
			}
			else {
				protectionBestShotFrame.setVisibility(View.INVISIBLE);
			}
		}
		FrameLayout finishEndFrame = (FrameLayout)findViewById(R.id.finishend_framelayout);
		if (finishEndFrame != null) {
			if (PlaybackMode.isMode54() == true) {
				finishEndFrame.setVisibility(View.INVISIBLE);
			}
			else {
				finishEndFrame.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 保護画像と終了画像を非表示化する
	 */
	private void clearProtectionFrames() {
		FrameLayout bestShot = (FrameLayout)findViewById(R.id.protection_bestshot_framelayout);
		if(bestShot != null) bestShot.setVisibility(View.INVISIBLE);
		FrameLayout finishEnd = (FrameLayout)findViewById(R.id.finishend_framelayout);
		if(finishEnd != null) finishEnd.setVisibility(View.INVISIBLE);
	}

	private void showSeekingProgress() {

		FrameLayout seekingProgressLayout = (FrameLayout)findViewById(R.id.seeking_progress_framelayout);
		if (seekingProgressLayout != null) {
			seekingProgressLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideSeekingProgress() {

		FrameLayout seekingProgressLayout = (FrameLayout)findViewById(R.id.seeking_progress_framelayout);
		if (seekingProgressLayout != null) {
			seekingProgressLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void clearWifiPreferences() {
		
		SharedPreferences sharedPreferences = getSharedPreferences(AppPrefs.prefsName, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// On an Android SharedPreferences editor, putting null removes the key. commit writes
		// synchronously.
		editor.putString("preference_key_wifi_mode", null);
		editor.putString("preference_key_wifi_24_channel", null);
		editor.putString("preference_key_wifi_52_channel", null);
		editor.putString("preference_key_wifi_dhcp", null);
		editor.putString("preference_key_wifi_ssid", null);
		editor.putString("preference_key_wifi_connecting", null);
		editor.commit();
	}

	/**
	 * The toast is placed at the top centre, with a vertical offset of instanceCounter pixels.
	 */
	public final static void showLongText(Context context, CharSequence text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, instanceCounter);
		toast.show();
	}

	public final static void showLongResText(Context context, int textId) {
		Toast toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, instanceCounter);
		toast.show();
	}

	public final static void showShortResText(Context context, int textId) {
		Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, instanceCounter);
		toast.show();
	}
	

	/**
	 * Playback is stopped before the current content is reloaded. It is restarted only if the load
	 * succeeds, so a failed load leaves playback stopped.
	 */
	private void applyChannel(String channelId) {
		isLoading = false;

		PlaybackMode.setMode(52);

		// 再生を停止
		PlaybackController.stopPlayback(messenger);

		// 再生対象の変更
		boolean isSuccess = CurrentContent.loadCurrent(this, channelId, CurrentContent.isAlternateSource());
		if(isSuccess == true) {
			PlaybackController.setPlayed(false);
			PlaybackController.setRecording(false);

			// 再生を再開
			PlaybackController.startPlayback(messenger);

		}

		if (CurrentContent.isAlternateSource() == true) {
			// 外部 SD カードの有無に応じて反映
			if (SdCardUtility.getExternalSdCardPath() == null) {
				applyAudioOutput(false);
			}
			else {
				applyAudioOutput(true);
			}
		}
		else {
			refreshSplitBar();
		}
	}

	/**
	 * After a successful preview load, the channel is switched directly only for the alternate
	 * source. Otherwise only a message is shown.
	 */
	private void selectChannel3(String channelId) {
		boolean isSuccess = CurrentContent.loadPreview(this, channelId);
		if(isSuccess == true) {
			showChannelInsert(1, 11);
			if (CurrentContent.isAlternateSource() == false) {
				showMessage(channelId);
			}
			else {
				applyChannel(channelId);
			}
		}
	}

	/**
	 * A null removeChannelId rebuilds the whole list. Any other value removes just that item.
	 */
	private void refreshPlaybackList(final String removeChannelId) {

		// The recording state is captured before RecordingState.init, so a change caused by the
		// refresh triggers refreshAllViews.
		boolean isRecording = RecordingState.isRecordingState();

		// リストの更新
		if (removeChannelId == null) {
			ContentRepository.getInstance().refresh(this);
		}
		else {
			ContentRepository.getInstance().removeItem(this, removeChannelId);
		}
		List<RecordedContent> repository = ContentRepository.getInstance().getItems();

		// 録画状態を更新
		RecordingState.init(this);

		ATScreenPlayControllerKeyView playerController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);

		// 録画中のコンテンツの作成時刻をコントローラに反映
		for (RecordedContent recordedContent: repository) {

			if (recordedContent.isRecordingFlag() == false) {
				continue;
			}

			if (playerController != null) {
				playerController.updateClock(recordedContent.getCreationTime() * 1000L);
			}

			break;
		}

		if (isRecording != RecordingState.isRecordingState()) {
			refreshAllViews();
		}

		// スプリットバー更新
		refreshSplitBar();
	}

	private void applyAudioOutput(boolean isSourceDisplay) {

		// Internal-storage content is always loaded. SD content is added only when isSourceDisplay
		// is true, and the split bar's copy list is enabled to match.
		CopyScheduler.loadContentsByStorage(this, RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Internal), true);

		if (isSourceDisplay == true) {

			CopyScheduler.loadContentsByStorage(this, RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Sd), false);
		}

		setSplitBarEnabled(isSourceDisplay);
	}

	private void refreshSplitBar() {

		ATSplitBar splitBar = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
		if (splitBar != null) {
			splitBar.refreshRecList();
		}
	}

	private void setSplitBarEnabled(boolean enabled) {

		ATSplitBar splitBar = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
		if (splitBar != null) {
			splitBar.setCopyListEnabled(enabled);
		}
	}

	private void applyPlayback(boolean isSourceDisplay) {

		CurrentContent.loadCurrent(this, CurrentContent.getChannelId(), isSourceDisplay);

		// For content that cannot be played, the controller is reset to creation time 0 and the
		// last seek time is cleared. This happens only if a creation time was still set, so
		// repeated calls do nothing.
		if (CurrentContent.isPlayable() == false) {
			// コントローラの時間などを更新
			ATScreenPlayControllerKeyView screenController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);
			if (screenController != null) {
				if (screenController.getCreationTime() != 0) {
					screenController.setCreationTime(0);
					lastSeekTime = 0;
					screenController.setSeekBarState(screenController.getSeekBarProgress(), CurrentContent.getPlaybackPosition() * 1000L);
				}
			}
		}
	}

	private ATProgramDetailDialog programDetailDialog = null;

	private void showProgramDetail(int tunerId, int programId, String reservationId) {

		// Only one detail dialog exists at a time. The dismiss listener clears the field so the
		// next call can open a new one.
		if(programDetailDialog != null) {
			return;
		}
		programDetailDialog = new ATProgramDetailDialog(this);
		programDetailDialog.setReservationId(reservationId);
		programDetailDialog.setProgramId(Integer.toString(tunerId), Integer.toString(programId));
		programDetailDialog.setDialogMode(0);
		programDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				programDetailDialog = null;
			}
			
		});
		programDetailDialog.setRecordState(RecordingState.isRecordingState());

		programDetailDialog.show(getFragmentManager(), "StationTV");
	}

	private boolean active = true;

	private void updateCurrentChannel() {
		// 現在のチャンネルの番組表更新
		ChannelData currentChannel = ChannelBroadcastListManager.getInstance().getCurrentChannel();
		if (currentChannel != null) {
			ReservationScheduleManager.getInstance().loadChannelSchedule(this, currentChannel.getChannelId());
		}
	}

	/**
	 * Playback is stopped before the content is cleared and the mode is set to 3, then started
	 * again.
	 */
	private void resetChannelState() {
		
		isLoading = false;
		PlaybackController.stopPlayback(messenger);

		CurrentContent.clear(null);
		PlaybackMode.setMode(3);

		PlaybackController.startPlayback(messenger);
	}

	/**
	 * The recording state is captured before init so that a change refreshes every dependent view.
	 */
	private void refreshAfterUpdate(boolean isStatusPolling) {

		// 録画詳細を更新
		boolean isRecording = RecordingState.isRecordingState();
		RecordingState.init(this);

		ATScreenPlayControllerKeyView screenController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);
		if (screenController != null) {
			screenController.startTimer();
		}

		if (PlaybackMode.isRecordingMode() == false) {
			refreshRecordingIcon(RecordingState.isRecordingState());
		}

		checkRecordingChannelChange();

		if (isRecording != RecordingState.isRecordingState()) {
			refreshAllViews();
		}

		if (isStatusPolling == true) {
			// 状態要求
			sendStatusRequest();
		}
	}

	private void refreshAllViews() {

		// スライドバーのUI
		ATSplitBar splitBar = (ATSplitBar)screenLayout.findViewById(R.id.slidbar);
		if (splitBar != null) {
			splitBar.refreshProgramList();
		}

		//  チャンネルリスト更新
		if(dialogFragment != null) {
			((ATChannelListDialog)dialogFragment).updateChannelBroadcastList();
		}

		// フリックカード更新
		ATChannelFlickCardView flickCardView = (ATChannelFlickCardView)findViewById(R.id.channelflick_view);
		if (flickCardView != null) {
			flickCardView.notifyAdapters();
		}

		// 録画状態の変化を伝える
		ATProgramDetailDialog programDetailDialog2 = programDetailDialog;
		if (programDetailDialog2 != null) {
			programDetailDialog2.updateRecordingState();
		}
	}

	private void checkRecordingChannelChange() {

		// A channel is switched back only when all of these hold: tuner mode or mode 6 to 12 is
		// on, the channel index is not 2, the screen is not in recording mode, a recording is
		// active and streaming has not started.
		if (FeatureFlags.isTunerMode() == false && FeatureFlags.isMode6To12() == false) {
			return;
		}
		if (FeatureFlags.getChannelIndex() == 2) {
			return;
		}

		if (PlaybackMode.isRecordingMode() == true) {
			return;
		}

		if (RecordingState.isRecordingState() == false) {
			return;
		}

		if (isStreamingStarted == true) {
			return;
		}

		String oldChannelId = RecordingState.getActiveLabel();
		String currentChannelId = null;

		ChannelData channelData = ChannelBroadcastListManager.getInstance().getCurrentChannel();
		if (channelData != null) {
			currentChannelId = channelData.getChannelId();
		}

		// In mode 6 to 12 the recording channel is always reselected. Otherwise it is reselected
		// only when it differs from the current channel. In that case the shown program times are
		// cleared and the user is told.
		if (FeatureFlags.isMode6To12() == true) {
			if (oldChannelId != null) {
				selectChannelById(oldChannelId, false);
			}
		}
		else if (currentChannelId != null && oldChannelId != null && currentChannelId.compareTo(oldChannelId) != 0) {
			// 現在表示中のチャンネル情報をクリア
			ATScreenPlayControllerKeyView screenController = (ATScreenPlayControllerKeyView)findViewById(R.id.screen_controller);
			if (screenController != null) {
				screenController.updateProgramTimes(null);
			}
			selectChannelById(oldChannelId, false);
			showLongResText(this, R.string.label_rec_channel_change);
		}
	}

	/* メンバー変数 */

	private int selectedIndex = -1;
	private boolean isLoading = false;

	private boolean isStopPending = false;
	private String lockedProgramId = null;

	/**
	 * ロック番組の save
	 */
	private String lastChannelId = null;

	private boolean autoHideEnabled = true;

	private boolean isMuted = false;  

	protected boolean isStreamingStarted = false;

	protected boolean stopRequested = false;

	private CountDownTimer autoHideTimer2 = null;

	private boolean controlsVisible = false;

	private boolean isAutoMessageSuppressed = false;

	/**
	 * 再生品質フラグ
	 */
	AirTunerServiceMessageList.Output.PlaybackQualityType playbackQuality = AirTunerServiceMessageList.Output.PlaybackQualityType.GOOD;

	private ScreenState deviceStatusTracker = new ScreenState();

	private boolean aspectAutoAdjust = true;

	private ContentSession airTunerState = new ContentSession();

	/**
	 * エラー通知リスト
	 */
	private ErrorStackList errorNotifier = new ErrorStackList();

	private AspectRatio aspectRatio = AspectRatio.ASPECT_RATIO_16_9;

	private boolean channelFlickShown = false;
	/**
	 * This timer drives the status polling, not auto-hide.
	 */
	private CountDownTimer autoHideTimer = null;

}
