/*
 * Hosts the TV screen: it builds the video layout and custom action bars, picks the starting
 * channel, binds to the tuner service and acts on the service's message codes to start preview
 * playback and tune. onCreate resolves the current channel through ChannelBroadcastListManager and
 * builds the views in initViews. onResume binds the service and creates a Messenger around
 * TunerServiceManager.MessageHandler with this activity as its target; handleMessage switches on
 * the codes it receives. Fullscreen and portrait layouts are switched by rotation, by controller
 * requests and by system UI visibility callbacks, all working on screenLayout. The back key
 * releases the service links and saves the channel before finishing.
 */
package jp.quavirel.xit.common;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.UtilityInterface;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.PlaybackController;
import jp.quavirel.xit.wireless.app.ProgramListView;
import jp.quavirel.xit.wireless.app.ProgramSearchResultView;
import jp.quavirel.xit.wireless.app.ProgramSearchView;
import jp.quavirel.xit.wireless.app.SlideStateManager;

public class ScreenActivity extends BaseActivity implements View.OnSystemUiVisibilityChangeListener, PopupMenu.OnMenuItemClickListener,
		ChangeScreenListener, MessageHandler {
	/**
	 * Read once when the class initializes, so later changes to the DeviceModeConfig value do not
	 * affect binding.
	 */
	private static final String bindKey = DeviceModeConfig.getMessengerAction();

	public static final LinearLayout.LayoutParams MATCH_PARENT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
	public static final LinearLayout.LayoutParams WRAP_CONTENT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	public static final LinearLayout.LayoutParams WRAP_MATCH_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
	public static final LinearLayout.LayoutParams WEIGHTED_PARAMS = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
	public static final LinearLayout.LayoutParams MATCH_WRAP_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * true の場合 onResume でサービスへの接続を行わない
	 */
	protected boolean isResumeSuppressed = false;
	/**
	 * EXIT 指定で起動された場合は false
	 */
	protected boolean shouldResume = true;
	/**
	 * 通知受信の登録を一度だけ行うためのフラグ
	 */
	protected boolean isRegistered = false;
	/**
	 * サービスにBindしたか否か
	 */
	protected boolean isBound = false;
	protected boolean isSuspended = false;
	protected boolean isDeviceDisabled = false;
	/**
	 * Set in onCreate only when the screen has at least 2073600 pixels and the CPU check passes.
	 * updatePreviewViews reads it to decide whether the preview views may shrink.
	 */
	private boolean isDualViewEnabled = false;

	public LinearLayout screenLayout;
	public DirectVideoView surfaceView;
	public DirectVideoView previewView1;
	public DirectVideoView previewView2;

	/**
	 * Recreated on each resume that is not suppressed. Every TunerCommands and PlaybackController
	 * request, as well as notification registration and release, passes this instance along.
	 */
	protected Messenger messenger;

	/**
	 * Dismissed and cleared in refreshLayout when the layout is refreshed in portrait.
	 */
	public DialogFragment dialogFragment = null;

	// /////////////////////////////////////////////////////////
	// タイマー管理 & ハンドラ
	// /////////////////////////////////////////////////////////
	public Timer timeoutTimer = null;
	/**
	 * Created with each 6001 message and cleared after the delayed task runs. It posts to the
	 * thread that created it, so the follow-up requests run there rather than on the timer thread.
	 */
	public Handler handler = null;

	public Timer updateTimer = null;

	protected View channelActionBar = null;
	protected View programListActionBar = null;
	protected View programSearchActionBar = null;
	protected View searchResultActionBar = null;

	public ProgramSearchView programSearchView = null;
	protected ProgramSearchResultView programSearchResultView = null;
	protected ProgramListView programListView = null;

	/**
	 * Set by initializePreview. While it is true, hideActionBar returns before hiding the action
	 * bar.
	 */
	protected boolean isPreviewing = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 終了クリックされた場合即時リターン
		final Intent intent = getIntent();
		// A launch with EXIT=true only restores slide visibility and finishes. shouldResume=false
		// makes onResume skip binding, and screenLayout stays null, which onDestroy checks.
		if (intent.getBooleanExtra("EXIT", false)) {
			SlideStateManager.setSlideVisible(true);
			finish();
			shouldResume = false;
			return;
		} else {
			shouldResume = true;
		}

		AppLogger.logDebug("StationTV", "TvActivity#onCreate");

		/*
		 * デバイス情報
		 */
		final Display display = getWindowManager().getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// 液晶の解像度
		final int resolution = (metrics.widthPixels * metrics.heightPixels);

		// 大画面の条件 : 2073600 以上
		final boolean isLargeScreen = (resolution >= 2073600) ? true : false;
		new UtilityInterface();
		// Dual view needs both conditions. For example, 1920x1080 = 2073600 pixels meets the size
		// threshold exactly, while 1280x800 = 1024000 does not.
		final boolean isCortexA9 = UtilityInterface.isCortexA9Cpu();
		// ２画面の条件
		isDualViewEnabled = isLargeScreen && isCortexA9;

		// 共通設定 > ウインドウの追加
		final int featureFlag = Window.FEATURE_ACTION_BAR_OVERLAY;
		// Must run before setContentView in initViews, because Android rejects requestFeature
		// after content is set. The overlay lets the action bar float over the video layout.
		getWindow().requestFeature(featureFlag);

		// ActionBarのカスタマイズ + タイトルなし
		getActionBar().setTitle("");// ActionBar中のテキストを消すだけ！
		getActionBar().setDisplayShowCustomEnabled(true);

		/*
		 * channel名と番組名が入るActionBarの追加。
		 */
		channelActionBar = createChannelActionBar();
		// All four action bar views are built up front, but only the channel bar is installed
		// here. updateActionBarTitle reads whichever custom view is current.
		programListActionBar = createProgramListActionBar();
		programSearchActionBar = createProgramSearchActionBar();
		searchResultActionBar = createSearchResultActionBar();
		getActionBar().setCustomView(channelActionBar);
		// Hidden from the start; the fullscreen and portrait helpers also hide it each time they
		// run.
		getActionBar().hide();

		/*
		 * チャンネル情報取得
		 */
		// 前回視聴チャンネルの読込など
		ChannelBroadcastListManager.reset();
		// The manager singleton is reset and reloaded on every create, and its channel-change
		// callback keeps the action bar title in step.
		ChannelBroadcastListManager.getInstance().setContext(this);
		ChannelBroadcastListManager.getInstance().reloadChannels();
		ChannelBroadcastListManager.getInstance().setChannelChangeListener(new ChannelBroadcastListManager.ChannelChangeListener() {
			@Override
			public void onChannelChanged(final ChannelData channelData) {
				refreshActionBarTitle();
			}
		});

		// チャンネル情報取得
		ChannelBroadcastListManager.getInstance().setCurrentChannel(null);
		// After clearing, the last saved channel ID is tried first. A null ID, or an ID that
		// createChannel cannot turn into a channel, leaves the current channel null for the check
		// below.
		if (ChannelBroadcastListManager.getInstance().getCurrentChannel() == null) {
			final String lastChannelId = ChannelBroadcastListManager.getLastChannelId();
			if (lastChannelId != null) {
				// チャンネルIDから取得
				final ChannelData channelData = ChannelBroadcastListManager.getInstance().createChannel(this, lastChannelId);
				if (channelData != null) {
					ChannelBroadcastListManager.getInstance().setCurrentChannel(channelData);
				}
			}
		}
		if (ChannelBroadcastListManager.getInstance().getCurrentChannel() == null) {
			// With no channel restored and a channel index other than 3, the user is told and a
			// ChannelData loaded with an empty ID becomes current. With index 3 the current
			// channel stays null.
			if (DeviceModeConfig.getChannelIndex() != 3) {
				// チャンネル情報を取得できなかった
				showChannelNotFoundDialog();
				final ChannelData channelData = new ChannelData();
				channelData.loadByChannelId(this, "");
				ChannelBroadcastListManager.getInstance().setCurrentChannel(channelData);
			}
		}

		// Mutates the shared static WEIGHTED_PARAMS. With width 0 and weight 1, a view using it
		// fills the leftover width of a horizontal LinearLayout.
		WEIGHTED_PARAMS.weight = 1.0f;

		// レイアウトの生成
		initViews();

		// コントローラーに値を設定する
		refreshActionBarTitle();
	}

	public void initViews() {
		// getLayoutId can be overridden, but the layout it names must contain the view IDs looked
		// up below, several of which are used without null checks.
		screenLayout = (LinearLayout) getLayoutInflater().inflate(getLayoutId(), null);

		// スクリーンレイアウトを囲むViewの定義
		FrameLayout rootContainer = null;
		rootContainer = (FrameLayout) screenLayout.findViewById(R.id.screen_root_framelayout);
		final FrameLayout bgContainer = (FrameLayout) screenLayout.findViewById(R.id.screen_controller_background_framelayout);

		if (bgContainer != null) {
			// Sizes the controller background to the content area from ScreenUtils; refreshLayout
			// repeats this after rotation.
			bgContainer.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getContentWidth(this), ScreenUtils.getContentHeight(this)));
		}
		surfaceView = null;
		surfaceView = (DirectVideoView) rootContainer.findViewById(R.id.screen_surface);

		// テレビの上のコントローラーの追加。
		final ScreenControllerKeyView controller = (ScreenControllerKeyView) rootContainer.findViewById(R.id.screen_controller);
		controller.init(ScreenUtils.getContentWidth(this), ScreenUtils.getContentHeight(this), getActionBar(), screenLayout);

		// 字幕フレーム
		FrameLayout captionFrame = null;
		captionFrame = (FrameLayout) rootContainer.findViewById(R.id.screen_caption_framelayout);
		captionFrame.setVisibility(View.INVISIBLE);

		final SlideBarView splitbar = (SlideBarView) screenLayout.findViewById(R.id.slidbar);
		splitbar.create(getActionBar(), screenLayout.findViewById(R.id.action_bar_view));
		// スライドバー初期化
		final int screenHeight = ScreenUtils.getScreenWidth(ScreenActivity.this) * 9 / 16;
		splitbar.setScreenHeight(screenHeight);
		AppLogger.logError("StationTV", "init: slidBar screenHeight = " + screenHeight);
		splitbar.updateLayout();
		((LinearLayout) splitbar.getParent()).setVisibility(View.GONE);
		// The slide bar container, the key area and the action bar view start hidden.
		// setActionBarVisibility and onChangeScreen case 5 show them later, in portrait only.
		screenLayout.findViewById(R.id.action_key_linearlayout).setVisibility(View.GONE);
		screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);

		controller.setSplitBar(splitbar);
		controller.setChangeScreenListener(this);

		// Content is set only after the controller and slide bar are wired. The fullscreen helper
		// runs after it and looks up views inside screenLayout.
		setContentView(screenLayout);
		if (ScreenUtils.isLandscape(this)) {
			setLandscapeFullscreen(screenLayout);
		}

		programListView = (ProgramListView) screenLayout.findViewById(R.id.programlist_view);
		// Puts the program list's surface above the video view's surface while still below the
		// window. refreshLayout later checks this view's visibility.
		programListView.setZOrderMediaOverlay(true);

		FontFileManager.copyFontIfNeeded(this, getResources().getAssets());

	}

	protected View createChannelActionBar() {
		// ----- ActionBarのカスタマイズを追加。
		final int layoutId = R.layout.view_screen_action_bar;
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(layoutId, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	protected View createProgramListActionBar() {
		// ----- ActionBarのカスタマイズを追加。
		final int layoutId = R.layout.view_screen_programlist_action_bar;
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(layoutId, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

		Spinner broadcastSpinner = null;
		Spinner programsSpinner = null;
		broadcastSpinner = (Spinner) view.findViewById(R.id.action_bar_broadcast_spinner);
		programsSpinner = (Spinner) view.findViewById(R.id.action_bar_date_spinner);
		// Each spinner is filled only if the layout contains it. Broadcast types come from a
		// string-array resource, and the three day labels (today, tomorrow, the day after) are
		// added in code.
		if (broadcastSpinner != null) {// 地上波/BS/CS
			// Create an ArrayAdapter using the string array and a default
			// spinner layout
			final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_broadcast_spinner,
					android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			broadcastSpinner.setAdapter(adapter);
			broadcastSpinner.setVisibility(Spinner.VISIBLE);
		}
		if (programsSpinner != null) {// コンテンツ日
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
			adapter.add("今日");
			adapter.add("明日");
			adapter.add("明後日");

			// Apply the adapter to the spinner
			programsSpinner.setAdapter(adapter);
			programsSpinner.setVisibility(Spinner.VISIBLE);
		}

		return view;
	}

	protected View createProgramSearchActionBar() {
		// ----- ActionBarのカスタマイズを追加。
		final int layoutId = R.layout.view_screen_programsearch_action_bar;
		final LayoutInflater inflater = LayoutInflater.from(this);
		// Returned without setting layout params, unlike the other custom bars.
		return inflater.inflate(layoutId, null);
	}

	protected View createSearchResultActionBar() {
		// ----- ActionBarのカスタマイズを追加。
		final int layoutId = R.layout.view_screen_programsearch_result_action_bar;
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(layoutId, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return view;
	}

	protected void updateActionBarTitle(final ChannelData channelData, final boolean updateBroadcast, final boolean updatePrograms) {
		// Casts the current custom view to LinearLayout, so every custom action bar layout
		// installed must have a LinearLayout root. A null channel blanks both texts.
		final LinearLayout actionBar = (LinearLayout) getActionBar().getCustomView();

		final TextView channelNameText = (TextView) actionBar.findViewById(R.id.action_bar_channel_name_text);
		if (channelNameText != null) {
			channelNameText.setText(channelData == null ? "" : channelData.getChannelName());
		}
		final TextView programNameText = (TextView) actionBar.findViewById(R.id.action_bar_program_name_text);
		if (programNameText != null) {
			programNameText.setText(channelData == null ? "" : channelData.getUserData());
		}
	}

	protected void refreshActionBarTitle() {
		updateActionBarTitle(ChannelBroadcastListManager.getInstance().getCurrentChannel(), true, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding is skipped both when a subclass suppresses resume and after an EXIT launch.
		if (isResumeSuppressed) {
			return;
		} else if (!shouldResume) {
			return;
		}

		// The Messenger must exist before binding, because message 0 passes it when registering
		// for notifications.
		messenger = new Messenger(new TunerServiceManager.MessageHandler(this));

		// サービスにBind
		TunerServiceManager.getInstance().attach(getApplicationContext());
		// Only success is recorded; a failed bind leaves isBound unchanged and is just logged.
		final boolean isBindOK = TunerServiceManager.getInstance().bindService(this, bindKey);
		if (isBindOK) {
			isBound = true;
		}

		AppLogger.logDebug("StationTV", "ScreenActivity#onResume bind : " + isBindOK);

		if (ScreenUtils.isLandscape(this)) {
			setLandscapeFullscreen(screenLayout);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		AppLogger.logDebug("StationTV", "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.logDebug("StationTV", "ScreenActivity#onDestroy");

		isRegistered = false;

		// Cancelling stops a pending delayed follow-up scheduled by message 6001.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		// EXIT 指定で終了した場合はレイアウトが生成されていない
		if (screenLayout == null) {
			return;
		}
		final ScreenControllerKeyView mycontroller = (ScreenControllerKeyView) screenLayout.findViewById(R.id.screen_controller);
		if (mycontroller != null) {
			mycontroller.finalize();
		}
	}

	/**
	 * チャンネルが見つからなかった時のメッセージを表示する
	 */
	public void showChannelNotFoundDialog() {
		// An IllegalStateException from showing the dialog is swallowed, so onCreate continues
		// without the dialog.
		try {
			final AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
			builder.setMessage(R.string.error_channel_not_find);
			builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
				}
			});
			AlertDialogFragment.show(this, builder);
		} catch (final IllegalStateException e) {
		}
	}

	/**
	 * 画面回転時の処理
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// レイアウトの更新だけはここで行う
		refreshLayout();
	}

	/**
	 * 画面フォーマット変更時の処理
	 */
	public void refreshLayout() {

		// 映像Viewのサイズを設定
		FrameLayout rootContainer = null;
		// Runs on every configuration change. It assumes the root container and the controller
		// exist, and that programSearchView and programSearchResultView are set whenever
		// programListView is set.
		rootContainer = (FrameLayout) screenLayout.findViewById(R.id.screen_root_framelayout);
		final FrameLayout bgContainer = (FrameLayout) screenLayout.findViewById(R.id.screen_controller_background_framelayout);

		if (bgContainer != null) {
			bgContainer.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getContentWidth(ScreenActivity.this), ScreenUtils
					.getContentHeight(ScreenActivity.this)));
		}

		// コントローラーのサイズ調整
		ScreenControllerKeyView screenController = null;
		screenController = (ScreenControllerKeyView) rootContainer.findViewById(R.id.screen_controller);
		screenController.setMinimumHeight(ScreenUtils.getContentHeight(ScreenActivity.this));
		screenController.onOffsetChanged(ScreenUtils.getContentWidth(ScreenActivity.this), ScreenUtils.getContentHeight(ScreenActivity.this));

		// Any stored dialog is dismissed in portrait, and the reference is cleared so it is not
		// dismissed twice.
		if (!ScreenUtils.isLandscape(ScreenActivity.this)) {
			// ダイアログが表示されていれば消す
			if (dialogFragment != null) {
				dialogFragment.dismiss();
				dialogFragment = null;
			}
		}

		// 番組表・番組検索が表示されていなければスクリーンの状態を再設定する
		if ((programListView != null)
				&& ((programListView.getVisibility() != LinearLayout.VISIBLE)
						&& (programSearchView.getVisibility() != View.VISIBLE) && (programSearchResultView.getVisibility() != View.VISIBLE))) {
			// The layout switches between portrait and landscape fullscreen only while no list or
			// search screen is visible. The action bar view is hidden either way.
			final View actionBarView = screenLayout.findViewById(R.id.action_bar_view);
			if (!ScreenUtils.isLandscape(ScreenActivity.this)) {
				setPortraitScreen(screenLayout);
				actionBarView.setVisibility(View.GONE);
			} else {
				setLandscapeFullscreen(screenLayout);
				actionBarView.setVisibility(View.GONE);
			}
		}
		// Re-applies the last requested visibility, so a turn back to portrait restores the slide
		// bar and keys that landscape hid.
		setActionBarVisibility(actionBarVisibility);

		/**
		 * スライドバーの調整
		 */
		final SlideBarView slidBar = (SlideBarView) screenLayout.findViewById(R.id.slidbar);
		// The same 16:9 height, recomputed for the new screen width.
		final int screenHeight = ScreenUtils.getScreenWidth(ScreenActivity.this) * 9 / 16;
		slidBar.setScreenHeight(screenHeight);
		AppLogger.logError("StationTV", "change: slidBar screenHeight = " + screenHeight);
		slidBar.updateLayout();

		// 音量オーバーレイを非表示に
		final VolumeOsdView volumeController = (VolumeOsdView) screenLayout.findViewById(R.id.screen_volume_controller);
		if (volumeController != null) {
			volumeController.hide();
		}

		// Preview views are resized last, after the content size has been applied.
		updatePreviewViews();
	}

	/**
	 * Last request passed to setActionBarVisibility. Landscape ignores it and hides, but the value
	 * is kept for the next portrait layout.
	 */
	int actionBarVisibility = View.GONE;

	public void setActionBarVisibility(final int visibility) {
		actionBarVisibility = visibility;
		final FrameLayout keyView = (FrameLayout) screenLayout.findViewById(R.id.action_key_linearlayout);
		final LinearLayout parent = (LinearLayout) screenLayout.findViewById(R.id.slidbar).getParent();

		// アニメーションが走っている場合キャンセル
		final Animation anim = parent.getAnimation();
		// Stops a running animation on the container before the visibility below is applied.
		if (anim != null) {
			parent.clearAnimation();
		}
		// 縦横で切り替え
		if (!ScreenUtils.isLandscape(this)) {
			keyView.setVisibility(actionBarVisibility);
			parent.setVisibility(actionBarVisibility);
		} else {
			keyView.setVisibility(View.GONE);
			parent.setVisibility(View.GONE);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		AppLogger.logDebug("StationTV", "ScreenActivity#onWindowFocusChanged action bar height : " + getActionBar().getHeight());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		AppLogger.logDebug("StationTV", "ScreenActivity#onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every options menu selection is reported as handled and does nothing.
		return true;
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// Every popup menu selection is likewise consumed without action.
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// The key action is not checked, so each BACK event reaching here goes through
		// handleBackKey. On true, the services are released and the activity finishes; on false,
		// false is returned without calling super.
		final int keyCode = event.getKeyCode();
		boolean result = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				result = handleBackKey(event);
				if (result) {
					// 終了処理をたたく。
					releaseServices();
				}

				// 標準のイベント(戻る動作)へ
				if (result) {
					finish();
					return true;
				}

				return false;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onChangeScreen(final int status) {

		// Cases 1 and 2 register this activity as the system UI listener before changing flags, so
		// onSystemUiVisibilityChange applies the matching layout when the system reports the
		// change.
		switch (status) {
			case 1: // フルスクリーン化
				// スタイル変更のリスナーをセットし、その中で変更を行う
				screenLayout.setOnSystemUiVisibilityChangeListener(this);
				try {
					screenLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					setLandscapeFullscreen(screenLayout);
				} catch (final Exception e) {
					AppLogger.logInfo("StationTV", "TvActivity#onChangeScreenListener error : " + e.getMessage());
				}
				break;
			case 2: // スモールスクリーン化
				// スタイル変更のリスナーをセットし、その中で変更を行う
				screenLayout.setOnSystemUiVisibilityChangeListener(this);
				try {
					screenLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					hideActionBar();
				} catch (final Exception e) {
					AppLogger.logInfo("StationTV", "TvActivity#onChangeScreenListener error : " + e.getMessage());
				}
				break;
			case 5: // スライドバーを表示
				setActionBarVisibility(View.VISIBLE);
				final SlideBarView slidBar = (SlideBarView) screenLayout.findViewById(R.id.slidbar);
				// updateLayout is re-run only when the slide bar is not already at the screen
				// height.
				if (!slidBar.isAtScreenHeight()) {
					slidBar.updateLayout();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * レイアウトの表示・非表示が変化した時
	 */
	@Override
	public void onSystemUiVisibilityChange(final int visibility) {
		AppLogger.logError("StationTV", "onSystemUiVisibilityChange visibility = " + visibility);

		// Any nonzero value, such as the LOW_PROFILE flag set for fullscreen, reapplies the
		// landscape fullscreen layout.
		if (visibility == 0) {// スモールスクリーン時
			hideActionBar();
		} else {
			setLandscapeFullscreen(screenLayout);
		}
	}

	public void setLandscapeFullscreen(final View view) {
		// FLAG_FULLSCREEN hides the status bar. The LOW_PROFILE change reaches
		// onSystemUiVisibilityChange through the listener set here.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();
		// スライドバーの表示・非表示に対応
		view.setOnSystemUiVisibilityChangeListener(this);
		try {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} catch (final Exception e) {
			AppLogger.logInfo("StationTV", "TvActivity#setLandscapeFullscreen error : " + e.getMessage());
		}

		// コントローラーの非表示
		final ScreenControllerKeyView control = (ScreenControllerKeyView) view.findViewById(R.id.screen_controller);
		control.hideKeyView();
	}

	public void hideActionBar() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// While previewing, only the fullscreen flag is cleared and the action bar keeps its
		// current state.
		if (isPreviewing) {
			return;
		}

		getActionBar().hide(); // 単にActionBarを隠す場合
	}

	public void setPortraitScreen(final View view) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();

		// スライドバーの表示・非表示に対応
		view.setOnSystemUiVisibilityChangeListener(null);
		try {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} catch (final Exception e) {
			AppLogger.logInfo("StationTV", "TvActivity#setPortraitScreen error : " + e.getMessage());
		}

		// コントローラーの非表示
		final ScreenControllerKeyView control = (ScreenControllerKeyView) screenLayout.findViewById(R.id.screen_controller);
		control.hideKeyView();
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
			case 0: {
				TunerServiceManager.getInstance().unbindLast();

				// 通知受信の登録は一度だけ行う
				if (!isRegistered) {
					// isRegistered guards against registering twice when message 0 arrives again,
					// for example after another resume.
					isRegistered = true;
					DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver(messenger);
				}

				initializePreview();
			}
				break;
			case 5010:
				getChannelList();
				break;
			case 2005:
				setPreview();
				break;
			/* 再生通知 */
			case 6001: {
				// Output positions are set before tuning, so the video, subtitle and text-super
				// outputs follow the current views.
				PlaybackController.setVideoOutputPosition(messenger, this, surfaceView);
				PlaybackController.setSubtitleOutputPosition(messenger, this, previewView1);
				PlaybackController.setTextSuperOutputPosition(messenger, this, previewView2);
				/*
				 * 選局通知
				 */
				if (ChannelBroadcastListManager.getInstance().getCurrentChannel() != null) {
					selectChannelById(ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId(), false);
				}

				// 10秒後に一度だけ要求を送り直す
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}
				// A daemon Timer, so its thread does not keep the process alive; any earlier
				// pending timer was cancelled just above.
				final Timer timer = new Timer(true);
				timeoutTimer = timer;
				handler = new Handler();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The handler field is read when the task runs, so a cleared handler makes
						// the task do nothing.
						if (handler == null) {
							return;
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								cancelRequest();
								requestTimeSync();
								timer.cancel();
								// Fields are cleared only if no newer 6001 replaced this timer.
								// For example, 6001 at 0s schedules timer A, and 6001 at 3s
								// cancels A and schedules B; B fires at 13s and clears the fields
								// because timeoutTimer is still B.
								if (timeoutTimer == timer) {
									timeoutTimer = null;
									handler = null;
								}
							}
						});
					}
				}, 1000 * 10); // 10sec

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Order: disconnect and unregister with the current messenger, unbind every connection, then
	 * save the channel. It reads screenLayout, so it needs the views built by initViews.
	 */
	public void releaseServices() {
		/**
		 * サービス終了処理
		 */
		DeviceConnectionManager.getInstance().setContext(this);
		DeviceConnectionManager.getInstance().sendDisconnectDevice(messenger);
		DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(messenger);

		TunerServiceManager.getInstance().unbindAll();

		// 視聴終了を設定
		ChannelBroadcastListManager.getInstance().saveCurrentChannel();

		final SlideBarView slidBar = (SlideBarView) screenLayout.findViewById(R.id.slidbar);
		slidBar.onShow();
	}

	public void requestTimeSync() {
		// Seconds since the epoch, truncated to int. For example, 1234567890123 ms gives
		// 1234567890.
		final int toTime = (int) (System.currentTimeMillis() / 1000L);
		final int aTimeoutSecond = 10;
		TunerCommands.isSupported(messenger, toTime, aTimeoutSecond);
		return;
	}

	public void cancelRequest() {
		TunerCommands.isAvailable(messenger);
		return;
	}

	public void selectChannelById(final String channelId, final boolean isAsync) {
		AppLogger.logError("StationTV", "ScreenActivity#selectChannel channelId : " + channelId);
		// A null ID is logged and then ignored.
		if (channelId == null) {
			return;
		}
		TunerCommands.tuneChannelById(messenger, channelId, isAsync);
	}

	public void selectChannel(final ChannelData channelData, final boolean isAsync) {
		// A null channel returns before anything is logged.
		if (channelData == null) {
			return;
		}
		AppLogger.logError("StationTV", "ScreenActivity#selectChannel channelId : " + channelData.getChannelId());
		TunerCommands.tuneChannel(messenger, channelData, isAsync);
	}

	/**
	 * プレビュー開始
	 */
	public void initializePreview() {
		AppLogger.logError("StationTV", "ScreenActivity#initializePreview");

		// Set before playback starts, so from here on hideActionBar no longer hides the action
		// bar.
		isPreviewing = true;

		// 横画面ではアクションバーを隠す
		if (ScreenUtils.isLandscape(this)) {
			getActionBar().hide();
		}

		PlaybackController.startPlayback(messenger);
	}

	/**
	 * プレビュー設定
	 */
	public void setPreview() {
		AppLogger.logError("StationTV", "ScreenActivity#setPreview");
		TunerCommands.requestNoticeTuner(messenger);
	}

	/**
	 * プレビュー終了
	 */
	public void finalizePreview() {
		AppLogger.logError("StationTV", "ScreenActivity#finalizePreview");
		PlaybackController.stopPlayback(messenger);
	}

	/**
	 * チャンネルリストを生成し、スライドバーを閉じる
	 * 
	 * @return サービス情報リスト
	 */
	public List<ProgramInfo2> getChannelList() {
		// Refreshes the programs through the manager and hides the slide bar each time;
		// handleMessage calls it for code 5010.
		final List<ProgramInfo2> listProgramInfo2 = ChannelBroadcastListManager.getInstance().refreshPrograms();
		final SlideBarView slidBar = (SlideBarView) screenLayout.findViewById(R.id.slidbar);
		slidBar.onHide();
		return listProgramInfo2;
	}

	protected void updatePreviewViews() {
		final int subtitleOutput = PlaybackController.getSubtitleOutput(this);
		final int textSuperOutput = PlaybackController.getTextSuperOutput(this);

		// With dual view, a preview view gets the full content size only when its output setting
		// is nonzero and otherwise shrinks to 4x4. Without dual view, both get the full size.
		if (isDualViewEnabled) {
			setVideoViewLayout(previewView1, (subtitleOutput == 0) ? false : true);
			setVideoViewLayout(previewView2, (textSuperOutput == 0) ? false : true);
		} else {
			setVideoViewLayout(previewView1, true);
			setVideoViewLayout(previewView2, true);
		}

		PlaybackController.setSubtitleOutputPosition(messenger, this, previewView1);
		PlaybackController.setTextSuperOutputPosition(messenger, this, previewView2);
	}

	protected void setVideoViewLayout(final DirectVideoView directVideoView, final boolean isEnabled) {
		if (directVideoView == null) {
			return;
		}
		if (isEnabled) {
			directVideoView.setY(0);
			directVideoView.setX(0);
			directVideoView.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getContentWidth(this), ScreenUtils.getContentHeight(this)));
		} else {
			directVideoView.setY(0);
			directVideoView.setX(0);
			// Shrinks the view to 4 by 4 pixels at the top-left instead of changing its
			// visibility.
			directVideoView.setLayoutParams(new FrameLayout.LayoutParams(4, 4));
		}
	}

	/**
	 * initViews inflates this layout and casts its root to LinearLayout.
	 */
	public int getLayoutId() {
		return R.layout.activity_screen;
	}
}
