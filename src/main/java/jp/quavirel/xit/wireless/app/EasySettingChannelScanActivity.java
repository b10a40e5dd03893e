/*
 * Runs a TV channel scan through a tuner service, letting the user pick a broadcast type and an
 * area and then showing a progress dialog until the scan ends. The start button calls startScan,
 * which opens ATScanProgressDialog, sends a playback-mode command for the first stage and starts a
 * one-second poll for progress. Replies from the service arrive in handleMessage, which updates
 * the dialog, starts the next stage in all-types mode, or ends the scan. The activity and the
 * dialog share scanState (0 scanning, 1 stopped), progressDialog and the poll timer, so
 * stopScanning must be called before the activity finishes or moves on. Once the scan ends,
 * activityId decides whether the result screen, the device search screen or a plain finish
 * follows.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.quavirel.AirTunerService.Message.ScanProgressInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.BaseActivity;
import jp.quavirel.xit.common.AppPrefs;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ScanProgressDialog;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

public class EasySettingChannelScanActivity extends BaseActivity implements View.OnClickListener, MessageHandler {
	// Constants
	private static final String bindKey	= DeviceModeConfig.getMessengerAction();

	// Members
	private int					scanState		= 1;									// 0:スキャン中 1:スキャン停止中
	/**
	 * Created fresh by startScan and resumeScanDialog, and set back to null by stopPolling;
	 * updateProgress and startChannelScan do nothing while it is null.
	 */
	private ATScanProgressDialog	progressDialog	= null;								// スキャン中ダイアログ
	private Timer					pollTimer		= null;								// スキャン中用ポーリングタイマ
	private Handler					pollHandler		= null;								// スキャン中用ポーリングタイマハンドラ
	private final int				mode			= 0;
	/**
	 * Read from the "ActivityId" extra in onCreate. 0 and 2 lead to the result screen or device
	 * search once the scan ends, 0 also shows AppExitDialog on Back, 1 takes its title from the
	 * "Title" extra, and any other value just finishes.
	 */
	private int						activityId		= 0;
	private WifiLockHolder screenKeeper					= new WifiLockHolder();
	private PendingFlag activityTracker			= new PendingFlag();				// Activity復帰を判定するオブジェクト※スライドステータス用
	private boolean					scanFlag		= false;
	private boolean					firstMessage	= true;
	/**
	 * Set once the result screen has been launched, so that Back and a completion message cannot
	 * both start it.
	 */
	private boolean					resultShown		= false;
	/**
	 * Set when help is opened and cleared in onCreate and onResume, so help opens at most once per
	 * visit to this screen.
	 */
	private boolean					helpOpened		= false;
	/**
	 * Position in array_channel_scan_broadcast_type: 0 scans all three stages in turn, and 1 to 3
	 * scan a single type. It is only read when isNotMode13 holds.
	 */
	int broadcastTypeIndex	= 0;
	/**
	 * Position in array_channel_scan_area, defaulting to 14. The code sent to the tuner is this
	 * index plus 10, so 14 is sent as 24.
	 */
	int areaIndex			= 14;

	@Override
	protected void onDestroy() {
		SlideStateManager.unregisterActivity(this);
		super.onDestroy();
		AppLogger.logError("StationTV", "ChannelScanActivity#onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.logError("StationTV", "ChannelScanActivity#onPause");

		// Undoes the Wi-Fi lock and keep-screen-on set in onResume, so neither is held while the
		// activity is not in front.
		if (screenKeeper != null) {
			screenKeeper.releaseWifiLock();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// stopPolling dismisses the dialog but leaves scanState at 0, so a later 2009 reply saying
		// the scan is still in progress can reopen it through resumeScanDialog.
		if (getScanState() == 0 ) {
			stopPolling();
		}
		// Activityが復帰したか
		if (activityTracker != null && activityTracker.isApplied()) {
			// スライドステータスに通知
			SlideStateManager.notifySlideCallback();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// FinishするActivityは除外
		if (!isFinishing()) {
			// A started count of zero while this activity is not finishing means every activity of
			// the app has stopped, which is reported to the slide callback.
			App app = (App)getApplication();
			if (app != null) {
				ActivityCounter activityCounter = app.getActivityTracker();
				if (activityCounter != null) {
					if (activityCounter.getStartedCount() == 0) {
						AppLogger.logError("EasySettingChannelScanActivity", "onStop : appWantFinish");
						SlideStateManager.notifySlideCallback();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onClick disables this button while a scan starts, so it is enabled again whenever the
		// activity comes back.
		Button ssb = (Button)findViewById(R.id.channel_scan_start_button);
		ssb.setEnabled(true);

		if (screenKeeper != null) {
			screenKeeper.acquireWifiLock(this, getString(R.string.app_name));
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppLogger.logError("StationTV", "ChannelScanActivity#onResume");

		// Attaches and binds to the tuner service on every resume, because disconnectService
		// unbinds all connections.
		TunerServiceManager.getInstance().attach(getApplicationContext());
		AppLogger.logError("StationTV", "ChannelScanActivity#onResume bind : "
			+ TunerServiceManager.getInstance().bindService(this, bindKey));
		
		// begin, apply on the home key and cancel when launching an activity work together:
		// onPause notifies the slide callback only when the user left by the home key after this
		// resume.
		if (activityTracker != null) {
			activityTracker.begin(); // Activity復帰確認開始
		}
		helpOpened = false;
	}

	// ホームキーを押したとき
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (activityTracker != null) {
			activityTracker.apply();
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		if (activityTracker != null) {
			activityTracker.cancel(); // 復帰判定しない
		}
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (activityTracker != null) {
			activityTracker.cancel(); // 復帰判定しない
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.logError("StationTV", "ChannelScanActivity#onCreate");

		resultShown			= false;

		setContentView(R.layout.activity_easy_setting_channel_scan);

		// ACTIVITY_IDの取得
		Intent intent = getIntent();
		if (intent != null) {
			activityId = intent.getIntExtra("ActivityId", 0);
		}

		// The intent is only read again here when activityId is 1, which can only have come from a
		// non-null intent.
		if (activityId == 1) {
			String title = intent.getStringExtra("Title");
			if (title != null) {
				setTitle(title);
			}
		}
		else {
			setTitle(getString(R.string.activity_title_easy_setting));
		}

		findViewById(R.id.channel_scan_start_button).setOnClickListener(this);
		
		// Starts in the stopped state, and re-arms the one-time area info request made on the
		// first message 0.
		scanState	= 1;
		firstMessage	= true;
		
		// In mode 13 the broadcast type row is hidden and getBroadcastType always returns 1, so
		// only a single-type scan can run.
		if( DeviceModeConfig.isNotMode13())	{
			setupBroadcastTypeSelector();
		}
		else	{
			findViewById(R.id.channel_scan_broadcast_type_text).setVisibility(View.GONE);
			findViewById(R.id.channel_scan_broadcast_type_text_title).setVisibility(View.GONE);
			findViewById(R.id.channel_scan_broadcast_type_text_base).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.channel_scan_setting_guide_text)).setText(R.string.label_easy_setting_guide_41_1);
		}

		// Activity登録
		SlideStateManager.registerActivity(this);
		helpOpened = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_easy_setting_help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.general_help_menu:
			// Helpを2回以上表示しない
			if ( helpOpened == false ) {
				startActivity(new Intent(this, ATHelpActivity.class));
			}
			helpOpened = true;
			break;
		}

		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// When handleBackKey refuses the event it is reported as not handled and super is
				// skipped, so no default Back behaviour happens.
				if (!handleBackKey(event)) {
					return false;
				}

				switch(getScanState()) {
				case 0: // スキャン中
					// Back is ignored while scanning, so a running scan can only be stopped from
					// the dialog's cancel button or by a service message.
					return false;
				case 1: // スキャン停止中
					if( activityId == 2 ) {
						if( ! resultShown ) {
							startActivity(new Intent(this, EasySettingChannelScanResultActivity.class));
						}
						resultShown = true;
						finish();
					}
					else if (activityId == 0) {
						AppExitDialog dialog = new AppExitDialog();
						dialog.show(getFragmentManager(), "StationTV");
					}
					else {
						finish();
					}
					return true;
				default:
					return false;
				}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.channel_scan_start_button:
			Button ssb = (Button)findViewById(R.id.channel_scan_start_button);
			// Disabled first so a double tap cannot start two scans; it is enabled again if
			// startScan fails, and otherwise on the next onResume.
			ssb.setEnabled(false);

			if (DeviceModeConfig.isSupported()) {
				PlaybackController.stopPlayback((Messenger)null);
			}
			// スキャン開始
			boolean started = startScan();
			if (!started) {
				ssb.setEnabled(true);
			}
			break;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case 0:
				AppLogger.logDebug("StationTV", "ChannelScanActivity#handleMessage : 0 ");
				// The area info is requested only on the first message 0 after onCreate resets the flag.
				if( firstMessage ) {
					firstMessage = false;
					TunerCommands.requestAreaInfo( null );
				}
				break;
			// With arg1 0, activityId 0 or 2 goes back to device search; any other case ends the
			// scan and leaves through finishWithResult.
			case 11007:
				if( msg.arg1 == 0 ) {
					if( (activityId == 0) || (activityId == 2) ) {
						goToDeviceSearch();
						return;
					}
				}
				finishWithResult();
				break;
			// チャンネルスキャン開始通知
			case 2002:
				AppLogger.logDebug("StationTV", "ChannelScanActivity#handleMessage : START_CHANNEL_SCAN ret = " + msg.arg1);
				// A non-zero arg1 is an error code. It is copied into a final local because the OK
				// listener runs later, after this message has been handled.
				if( msg.arg1 != 0 ) {
					final int errorCode	= msg.arg1;
					stopScanning();
					try{
						AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
						builder.setPositiveButton(R.string.label_general_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if( (activityId == 0) || (activityId == 2) ) {
									// Integer division truncates toward zero, so only codes from
									// -200 to -299 give -2; for example -250 / 100 is -2, while
									// -199 / 100 is -1.
									if( errorCode / 100 == -2 ) {
										goToDeviceSearch();
									}
									else {
										finishWithResult();
									}
								}
								else {
									finish();
								}
							}
						});
						if( msg.arg1 / 100 == -2 ) {
							builder.setMessage(getString(R.string.label_airtuner_disconnected));
						}
						else if( msg.arg1 == 811 ) {
							builder.setMessage(getString(R.string.error_rec_message_tuner_connect));
						}
						else {
							builder.setMessage(getString(R.string.label_airtuner_busy));
						}
						// An IllegalStateException while building or showing the dialog is
						// swallowed, which leaves the scan stopped and no dialog on screen.
						AlertDialogFragment.show(this, builder);
					} catch (IllegalStateException e) {
						// 何もしない
					}
				}
				break;
			// チャンネルスキャン完了通知
			case 2010: 
				{
					AppLogger.logDebug("StationTV", "ChannelScanActivity#handleMessage : NOTIFY_CHANNEL_SCAN_COMPLETE ret = " + msg.arg1);
					// A non-zero arg1 ends the scan at once. When arg1 is 0, a single-type scan is
					// finished, while all-types mode reads arg2 as the stage that just ended.
					if (msg.arg1 != 0) {
						completeScan();
						finishWithResult();
					}
					else {
						switch( getBroadcastType() ) {
							case 1:
							case 2:
							case 3:
								completeScan();
								finishWithResult();
								break;
							default: // Scanning at once
								AppLogger.logDebug("StationTV", "ChannelScanActivity#handleMessage : NOTIFY_CHANNEL_SCAN_COMPLETE type " + msg.arg2 );
								// The stages run 0, 1 and 2. Stage 0 ending starts stage 1, stage
								// 1 ending starts stage 2, and stage 2 ending completes the whole
								// scan.
								if( msg.arg2 == 2 ) { // All scan done
									completeScan();
									finishWithResult();
								}
								else {
									int selArea	= getSelectedAreaCodeIndex();
									if(  selArea	== -1 ) {
										AppLogger.logError("StationTV", "getSelectedAreaCodeIndex error2");
										completeScan();
										finishWithResult();
									}
									else {
										startChannelScan( msg.arg2 + 1 , selArea );
									}
									AppLogger.logDebug("StationTV", "ChannelScanActivity#handleMessage scan broadcast type : " + (msg.arg2 + 1) );
								}
								break;
						}
					}
				}
				break;
			// Progress report: arg1 is the percent within the current stage and arg2 is the stage.
			// All-types mode passes type 0 so that the three stages are merged into one bar.
			case 2003:
				{
					AppLogger.logDebug("StationTV", "ChannelScanActivity#handleMessage scan broadcast type : " + msg.arg2 );
					switch( getBroadcastType() ) {
						case 1:
						case 2:
						case 3:
							updateScanProgress( msg ,getBroadcastType() );
							break;
						default:
							updateScanProgress( msg ,0 );
							break;
					}
				}
				break;
			// Stops polling and the dialog locally, then tells the service to cancel with message
			// 11007.
			case 2004:
				stopScanning();
				sendCancelScan();
				break;
            case 2008:
                // Rebuilds the area selector, which resets it to index 14, and then selects the
                // area the service reported. For example, reported code 23 maps to index 13 when
                // that entry is present.
                setupAreaSelector();
                if (msg.arg1 != -1) {
                    int areaCodeIdx = findAreaIndex(msg.arg1);
                    if (areaCodeIdx != -1) {
                        setAreaIndex(areaCodeIdx);
                    }
                }
                break;
            case 2009:
            	{
            		final Bundle data	= msg.getData();
            		if( data == null ) {
            			return;
            		}
            	    // Needed so the ScanProgressInfo Parcelable can be rebuilt with this app's
            	    // class loader instead of the default one.
            	    data.setClassLoader(getClassLoader());
            		final ScanProgressInfo result	=  data.getParcelable("ScanProgressInfo");
            		if( result == null ) {
            			return;
            		}
            		final ScanProgressInfo.ProgressState	state	= result.getProgressState();
            		// Only acts while scanState is still 0, for example after onPause stopped
            		// polling without ending the scan.
            		if( getScanState() == 0 ) {
            			if( state == ScanProgressInfo.ProgressState.IN_PROGRESS ) {
            				resumeScanDialog();
            			}
            			else if( state == ScanProgressInfo.ProgressState.COMPLETE ) {
            				finishWithResult();
            			}
            			else {
            				stopScanning();
            			}
            		}
                }
            	break;
			default:
				break;
		}
	}

	/**
	 * Reads the string at areaIndex and returns the first position whose string is equal, so
	 * duplicate entries resolve to the earliest one. A negative index, an index past the end (the
	 * caught exception) or a null entry gives -1.
	 */
	private int getSelectedAreaCodeIndex() {
		if (areaIndex < 0) {
			return -1;
		}

		TypedArray areaValues = getResources().obtainTypedArray(R.array.array_channel_scan_area);
		String areaValue = null;
		try {
			areaValue = areaValues.getString(areaIndex);
		} catch (Exception e) {
			areaValues.recycle();
			return -1;
		}
		areaValues.recycle();
		if (areaValue == null) {
			return -1;
		}

		int selIndex		= -1;
		areaValues			= getResources().obtainTypedArray(R.array.array_channel_scan_area);
		for( int i = 0;i < areaValues.length();i++) {
	    	if( areaValues.getString(i).compareTo( areaValue ) == 0) {
	    		selIndex = i;
	    		break;
	    	}
		}
		areaValues.recycle();
		return selIndex;
	}

	private void disconnectService() {
		DeviceConnectionManager.getInstance().setContext(this);
		DeviceConnectionManager.getInstance().sendDisconnectDevice(null);
		DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
		TunerServiceManager.getInstance().unbindAll();
	}

	/**
	 * broadcasttype is the zero-based stage (0, 1 or 2), while the dialog labels use 1 to 3, hence
	 * the +1. The area sent is index + 10, the inverse of findAreaIndex, so index 14 becomes 24.
	 */
	private void startChannelScan(int broadcasttype , int area)	{
		if( progressDialog != null) {
			progressDialog.setBroadCastType( broadcasttype + 1 );
		}
		TunerCommands.setPlaybackMode(null, broadcasttype , area + 10 );
	}
	
	/**
	 * Stops tuner playback and marks the scan stopped; the poll timer and dialog are left to
	 * stopScanning or stopPolling.
	 */
	private void completeScan() {
		TunerCommands.stopPlayback(null);
		setScanState(1);
	}

	/**
	 * Always stops polling and dismisses the dialog before leaving, so no timer posts into a
	 * finished activity.
	 */
	private void finishWithResult() {
		stopScanning();
		if (activityId == 0 || activityId == 2) {
			if( ! resultShown ) {
				startActivity(new Intent(this, EasySettingChannelScanResultActivity.class));
			}
			resultShown = true;
			finish();
		}
		else {
			finish();
		}
	}

	private void updateScanProgress(Message msg , int broadcastType) {
		// 0 - 100
		AppLogger.logError("StationTV", "ChannelScanActivity#updateScanProgress state : " + msg.arg1 + "%");

		// Only values from 0 to 99 are drawn; 100 and negative values are dropped, so the bar
		// never shows 100 from a report.
		if ((msg.arg1 >= 100) || (msg.arg1 < 0)) {
			return;
		}
		if (progressDialog == null) {
			return;
		}
		if (progressDialog.getDialog() == null) {
			return;
		}

		int progress	= msg.arg1;
		if( broadcastType == 0 )	{
			// 地上/BS/CSの3段階をまとめた進捗
			progress = ( msg.arg2 * 100 + msg.arg1) / 3;
		}
		updateProgress(progress);
	}

	/**
	 * Writes the same value to the percent label and to the bar in the shown dialog. It does
	 * nothing before the dialog has been created or after it has gone.
	 */
	private void updateProgress(int progress) {
		if (progressDialog == null) {
			return;
		}
		if (progressDialog.getDialog() == null) {
			return;
		}

		TextView pg = (TextView)progressDialog.getDialog().findViewById(R.id.channel_scanning_progress_text);
		pg.setText(getString(R.string.label_channel_scanning_progress, progress));

		ProgressBar prg = (ProgressBar)progressDialog.getDialog().findViewById(R.id.channel_scanning_progress_progress);
		prg.setProgress(progress);
	}
	
	private void startPolling() {
		pollTimer	= new Timer(true);
		pollHandler	= new Handler();

		// Starts at once and repeats every 1000 ms on a daemon timer thread. Each tick is posted
		// to the Handler made here on the calling thread, so requestChannelScanProgress runs on that thread.
		pollTimer.schedule(new TimerTask () {
			@Override
			public void run() {
				// The field is read on every tick, so once stopPolling clears it, a tick already
				// running posts nothing.
				Handler handler = pollHandler;
				if( handler == null ) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						TunerCommands.requestChannelScanProgress(null); 
					}
				});
			}
		},0,1000);
	}

	private void setupBroadcastTypeSelector() {
		// Resets the choice to 0, the all-types scan, each time the screen is built.
		setBroadcastTypeIndex(0);
		((TextView)findViewById(R.id.channel_scan_broadcast_type_text)).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					String[] dispValues = getResources().getStringArray(R.array.array_channel_scan_broadcast_type);
					AlertDialogFragment.AlertDialogBuilder builder	= new AlertDialogFragment.AlertDialogBuilder(EasySettingChannelScanActivity.this);
					StringListAdapter adapter						= new StringListAdapter(EasySettingChannelScanActivity.this,R.layout.list_item_single_choice, Arrays.asList(dispValues));

					if( broadcastTypeIndex != -1 ) {
						adapter.setSelectedPosition(broadcastTypeIndex);
					}
					builder.setSingleChoiceItems(adapter, broadcastTypeIndex , new DialogInterface.OnClickListener() {
						@Override
						public void onClick (final DialogInterface dialog, final int which) {
							setBroadcastTypeIndex(which);
							dialog.dismiss();
						}
					});
					builder.setTitle(R.string.label_channel_scan_broadcast_type_spinner_title);
					builder.setCanceledOnTouchOutside(true);
					AlertDialogFragment.show(EasySettingChannelScanActivity.this, builder);
				}
			});
	}

	/**
	 * An index at or past the end of the array falls back to 0.
	 */
	private void setBroadcastTypeIndex(int which) {
		TextView broadcastTypeView 	= (TextView)findViewById(R.id.channel_scan_broadcast_type_text);
		String[] dispValues			= getResources().getStringArray(R.array.array_channel_scan_broadcast_type);
		broadcastTypeIndex			= which;
		if( broadcastTypeIndex >= dispValues.length ) {
			broadcastTypeIndex	= 0;
		}
		broadcastTypeView.setText(dispValues[broadcastTypeIndex]);
	}

	private int getBroadcastType() {
		if( DeviceModeConfig.isNotMode13())	{
			return broadcastTypeIndex;
		}
		return 1;
	}

	private void setScanState(int scanState) {
		this.scanState = scanState;
	}
	private int getScanState() {
		return this.scanState;
	}

	private void setupAreaSelector() {
		// Called on every 2008 reply, so the area choice returns to 14 before any reported area is
		// applied.
		setAreaIndex(14);
		((TextView)findViewById(R.id.channel_scan_area_title_text)).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					String[] areaDispValues = getResources().getStringArray(R.array.array_channel_scan_area);
					AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(EasySettingChannelScanActivity.this);
					ArrayAdapter<String> list = new ArrayAdapter<String>(EasySettingChannelScanActivity.this, R.layout.list_item_single_choice_text, Arrays.asList(areaDispValues));
					builder.setSingleChoiceItems(list, areaIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							setAreaIndex(which);
							dialog.dismiss();
						}
					});
					builder.setTitle(R.string.label_channel_scan_area_spinner_title);
					builder.setCanceledOnTouchOutside(true);
					AlertDialogFragment.show(EasySettingChannelScanActivity.this, builder);
				}
			});
	}

	private void setAreaIndex(int which) {
		TextView areaView = (TextView)findViewById(R.id.channel_scan_area_title_text);
		String[] areaDispValues = getResources().getStringArray(R.array.array_channel_scan_area);
		areaIndex = which;
		if (areaIndex >= areaDispValues.length) {
			areaIndex = 0;
		}
		areaView.setText(areaDispValues[areaIndex]);
	}

	private int findAreaIndex(int areaCode) {
        // Area codes start at 10, so code 24 is position 14. Codes below 10 or past the array
        // return -1. The position's string is then looked up again, so a duplicate entry resolves
        // to its first position.
        int uiSelectedIndex = areaCode - 10;
		TypedArray areaValues = getResources().obtainTypedArray(R.array.array_channel_scan_area);
		if (uiSelectedIndex < 0 || areaValues.length() <= uiSelectedIndex) {
			return -1;
		}

		String selArea	= areaValues.getString(uiSelectedIndex);
		areaValues		= getResources().obtainTypedArray(R.array.array_channel_scan_area);
		for( int i = 0;i < areaValues.length();i++) {
	    	if( selArea.compareTo( areaValues.getString(i) ) == 0) {
	    		return i;
	    	}
		}
		return -1;
	}

	private boolean startScan()	{
		// The state is set and the dialog is shown before the area is checked; if the check fails,
		// stopScanning dismisses the dialog and the caller enables the button again.
		setScanState(0);
		final int broadCastType			= getBroadcastType();
		progressDialog					= new ATScanProgressDialog();
		Bundle bundle					= new Bundle();

		// スキャン中ダイアログ表示.
		bundle.putInt("BroadType",  broadCastType);
		progressDialog.setArguments( bundle );
		progressDialog.show(getFragmentManager(), "StationTV");

		int selArea						= getSelectedAreaCodeIndex();
		if( selArea == -1 ) {
			AppLogger.logError("StationTV", "getSelectedAreaCodeIndex error1");
			stopScanning();
			return false;
		}
		// Single types 1 to 3 map to stages 0 to 2. All-types mode starts at stage 0 and moves on
		// in the completion handler.
		switch( broadCastType ) {
			case 1:
			case 2:
			case 3:
				startChannelScan( broadCastType - 1, selArea );
				break;
			default:
				// Scanning all channel
				startChannelScan( 0 , selArea );
				break;
		}
		// スキャン進捗ポーリング
		startPolling();
		return true;
	}
	
	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer	= null;
			pollHandler	= null;
		}
		// スキャン進捗
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog	= null;
		}
	}

	/**
	 * The dialog is shown without arguments, so its BroadType is 0 and it shows the terrestrial
	 * label, as for an all-types scan.
	 */
	private void resumeScanDialog() {
		setScanState(0);
		progressDialog	= new ATScanProgressDialog();
		progressDialog.show(getFragmentManager(), "StationTV");
		startPolling();
	}
	
	private void stopScanning() {
		setScanState(1);
		stopPolling();
	}
	
	private void goToDeviceSearch() {
		disconnectService();
		
		Intent intent	= new Intent(this, EasySettingDeviceSearchActivity.class);
		// Passes IsFirst as false to the device search screen.
		intent.putExtra( "IsFirst" , false );
		startActivity(intent);
		finish();
	}

	private void sendCancelScan() {
		// Sends message 11007 with every argument zero or null to the service.
		TunerServiceManager.getInstance().sendMessageWithParcel((Messenger)null, 11007, 0, 0 , (Object)null , (String)null , (Parcelable)null);
	}
	
	// チャンネルスキャン中
	public static final class ATScanProgressDialog extends ScanProgressDialog {
		/**
		 * Kept so setBroadCastType can relabel the dialog. It is null before onCreateDialog and
		 * after onDestroy, and then relabelling is skipped.
		 */
		View			layout					= null;
		/**
		 * The type chosen when the scan started (0 for all types). It decides whether stage
		 * changes jump the bar to 33 or 66.
		 */
		int				scan_broadcast_type_	= 0;

		@Override
		public Dialog onCreateDialog( Bundle savedInstanceState ) {
			Bundle args								= getArguments();
			scan_broadcast_type_					= (args != null) ? args.getInt( "BroadType" , 0 ) : 0;
			layout									= LayoutInflater.from(getActivity()).inflate(R.layout.dialog_channel_scanning, null);
			
			// 進捗バー　カスタムドローアブル適用
			try {
				ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.channel_scanning_progress_progress);
				if (progressBar != null) {
					Drawable progressLine = getActivity().getResources().getDrawable(R.drawable.progress_line_drawable);
					if (progressLine != null) {
						progressBar.setProgressDrawable(progressLine);
					}
				}
			} catch (Exception ex) {
			}

			TextView textBox						= (TextView)layout.findViewById(R.id.channel_scanning_progress_text);
			textBox.setText(getString(R.string.label_channel_scanning_progress, 0));
			setBroadCastType( scan_broadcast_type_ );
			Dialog dialog							= new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setNegativeButton(R.string.label_general_cancel, this)
				.setOnKeyListener(this)
				.create();
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int which ) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof EasySettingChannelScanActivity) {
				((EasySettingChannelScanActivity)activity).completeScan();
			}

			dismiss();
		}

		public void setBroadCastType( int broadcasttype ) {
			if (layout == null) {
				return;
			}

			Activity activity = getActivity();
			if (activity == null || !(activity instanceof EasySettingChannelScanActivity)) {
				return;
			}
			EasySettingChannelScanActivity ctx	= (EasySettingChannelScanActivity)activity;
			TextView bt							= (TextView)layout.findViewById( R.id.channel_scanning_text );
			if( bt == null ) {
				return;
			}
			// In all-types mode the start of the BS stage sets the bar to 33 and the start of the
			// CS stage sets it to 66, matching the one-third-per-stage sum in updateScanProgress.
			switch( broadcasttype ) {
				case 1:
					bt.setText( R.string.label_channel_scanning_tr );
					break;
				case 2:
					bt.setText( R.string.label_channel_scanning_bs );
					if( scan_broadcast_type_ == 0 ) {
						ctx.updateProgress(33);
					}
					break;
				case 3:
					bt.setText( R.string.label_channel_scanning_cs );
					if( scan_broadcast_type_ == 0 ) {
						ctx.updateProgress(66);
					}
					break;
				default:
					bt.setText( R.string.label_channel_scanning_tr );
					break;
			}
		}
			
		@Override
		public void onDestroy() {
			layout = null;
			super.onDestroy();
		}
	}

	/**
	 * Asks whether to leave the easy setting flow when Back is pressed with activityId 0.
	 */
	public static final class AppExitDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
		private AlertDialog mDialog;

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			TextView tv = new TextView(getActivity());
			tv.setText(R.string.info_easy_setting_abort);
			// パディングがあるTextViewを表示
			tv.setPadding(20,20,20,20);

			mDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.label_comfirm_app_close)
			.setView(tv)
			.setNegativeButton(R.string.label_general_no, this)
			.setPositiveButton(R.string.label_general_yes, this)
			.setOnKeyListener(this)
			.create();
			mDialog.setCanceledOnTouchOutside(false);

			return mDialog;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				Activity activity = getActivity();
				if( activity != null && activity instanceof EasySettingChannelScanActivity ) {
					EasySettingChannelScanActivity ctx	= (EasySettingChannelScanActivity)activity;
					// XITのプリファレンスを取得
					SharedPreferences prefs = getActivity().getSharedPreferences(AppPrefs.packageName, Context.MODE_PRIVATE);
					// When "FirstKey" is false, the stored device address, identifiers, model name
					// and pairing key are cleared, along with the help page URL. The service is
					// disconnected in both cases before the activity finishes.
					boolean firstRun = prefs.getBoolean("FirstKey", false);
					if (firstRun == false) {
						// The clearing is written to the AppPreferences.prefsName file, not to the
						// AppPrefs.packageName file that "FirstKey" was read from.
						prefs = ctx.getSharedPreferences(AppPreferences.prefsName, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// サーバ情報をクリア
						editor.putString("DeviceUrlKey",  null);
						editor.putString("DeviceUdnKey",  null);
						editor.putString("DeviceSerialNumberKey",  null);
						editor.putString("DeviceModelNameKey",  null);
						editor.putString("preference_key_pairing_key",  null);
						editor.commit();
						ATHelpActivity.clearPageUrl();
					}
					ctx.disconnectService();
					dismiss();
					ctx.finish();
				}
				break;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// 指定色にする
			try {
				// The platform title divider and title text are found by resource name. If either
				// lookup fails, the exception is caught and the default colours stay.
				Resources res = mDialog.getContext().getResources();
				int id = res.getIdentifier("titleDivider", "id", "android");

				View titleDivider = getDialog().findViewById(id);
				if (titleDivider != null) {
					titleDivider.setBackgroundColor(res.getColor(R.color.at_control_color));
				}

				//タイトルテキストのカラー変更
				int textViewId = mDialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
				TextView tv = (TextView)getDialog().findViewById(textViewId);
				tv.setTextColor(res.getColor(R.color.at_control_color));
			} catch (Exception ex) {
				// noop
			}
		}

		@Override
		public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
			// Every key is consumed, so Back cannot close this dialog and only Yes or No closes
			// it.
			return true;
		}
	}
}
