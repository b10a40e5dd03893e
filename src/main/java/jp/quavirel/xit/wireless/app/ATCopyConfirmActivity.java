/*
 * Lets the user pick recorded programmes from a connected device, shows the estimated size and
 * finish time, and then copies them one at a time to internal storage or an SD card through a
 * tuner service. Service replies reach handleMessage through serviceMessenger: a storage-id reply
 * triggers reloadList, and a copy-count reply feeds CopyListLoader, which filters the candidates
 * on a worker thread and hands them to uiHandler to build the list. Copying walks selectedItems by
 * copyIndex, with a one-second timer polling progress. copyMode selects the visible panels and
 * buttons, and copyResult holds the outcome written to the copy log.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.Html;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import jp.co.quavirel.AirTunerService.LocalContentsParams;
import jp.co.quavirel.AirTunerService.Message.CopyCountInfo;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.MoveParams;
import jp.quavirel.broadcast.MoveInterface;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.CopyLogManager;
import jp.quavirel.xit.common.CopyLogManager.CopyLogEntry;
import jp.quavirel.xit.common.ListActionModeController;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferencesTab;

/**
 * The activity is its own list click listener and its own action-mode callback. It is also the
 * MessageHandler that receives every tuner-service reply wrapped by the messenger built in
 * onCreate, so all service traffic ends up in handleMessage on the main thread.
 */
public class ATCopyConfirmActivity extends ListActivity implements AdapterView.OnItemClickListener, ListActionModeController.ActionItemCallback, ListActionModeController.ActionModeCallback, MessageHandler {

    /**
     * Result codes the service reports in arg2 of a finished progress reply; setErrorByCode maps
     * them to copy-log messages. ERR_COPY_COMPLETE, ERR_COPY_CANCEL and ERR_OTHER_USING first
     * start a follow-up query, so their final log entry is written later.
     */
    private final int ERR_NO_STORAGE = 7;
    private final int ERR_NO_SDCARD = 8;
    private final int ERR_USER_CANCEL = 9;
    private final int ERR_KEY_DOWNLOAD = 20;
    private final int ERR_COPY_COMPLETE = 21;
    private final int ERR_TUNER = 25;
    private final int ERR_COPY_CANCEL = 27;
    private final int ERR_OTHER_USING = 34;
    /**
     * Limit on how many copied programmes a destination may hold. validateCopy adds the selection
     * to what the destination already has and returns the excess over this value.
     */
    private final int MAX_COPY_ITEMS = 500;

    /**
     * Confirm is the first selection screen and Excute is a copy in progress. Retry is the failure
     * screen with an automatic-retry countdown, Confirm_Retry reselects items before a manual
     * retry, and Complete and Complete_Retry are the end screens without and with a retry button.
     */
    public enum CopyMode {
        Confirm, Confirm_Retry, Excute, Retry, Complete, Complete_Retry
    }

    /**
     * Read by onBackPressed, onItemClick, handleMessage and the loader to decide behaviour; only
     * changeMode assigns it after creation.
     */
    private CopyMode copyMode = CopyMode.Confirm;

    protected View actionBarView = null;

    /**
     * Candidate items produced by CopyListLoader. The worker thread replaces this list inside
     * listLock, and the adapter built in uiHandler reads from it.
     */
    private List<RecordedContent2> copyTargets = new LinkedList<RecordedContent2>();

    private MultiChoiceListView choiceListView = null;

    /**
     * Source list for CopyListLoader outside Confirm mode; retryCopy fills it with the items still
     * to be copied.
     */
    private List<RecordedContent2> allItems = new ArrayList<RecordedContent2>();
    /**
     * Items chosen for copying, in list order. copyIndex points into this list while copying, and
     * validateCopy, onItemCheckedChanged and uiHandler replace it with a fresh collectChecked
     * result.
     */
    private List<RecordedContent2> selectedItems = new ArrayList<>();
    /**
     * Position in selectedItems of the item that last failed, or -1 when none. retryCopy uses it
     * to drop the items already copied, and onPause writes an error log entry while it is set.
     */
    private int errorIndex = -1;

    private boolean suppressResume = false;
    private boolean suppressPause = false;

    /**
     * Object id to index in copyTargets for visible items only, rebuilt by rebuildIndexMap. Its
     * insertion order gives the row order used by the adapter.
     */
    private LinkedHashMap<String, Integer> indexByObjectId = new LinkedHashMap<String, Integer>();
    /**
     * Row-order list of object ids handed to the adapter; uiHandler refills it from the keys of
     * indexByObjectId.
     */
    private ArrayList<String> objectIds = new ArrayList<String>();
    private LinkedHashMap<Integer, Long> sizeByKey = new LinkedHashMap<Integer, Long>();
    /**
     * Wi-Fi lock held from onResume until onPause.
     */
    private WifiLockHolder contentSession = new WifiLockHolder();
    /**
     * Screen state that onUserLeaveHint applies and the startActivity overrides cancel; onPause
     * notifies the slide callback only when it was applied.
     */
    private PendingFlag screenState = new PendingFlag();

    private ContentAdapter listAdapter = null;

    /**
     * Chooses the empty-list text in showEmptyMessage; the service reply with code 0 sets it to
     * false.
     */
    private boolean deviceSearching = false;

    private boolean resumed = false;

    private boolean flagS = false;

    /**
     * Set while the code checks or unchecks rows in bulk, so onItemCheckedChanged ignores the
     * callbacks this causes instead of recomputing the selection once per row.
     */
    private boolean selectionSilenced = false;
    private boolean flagU = false;
    /**
     * Armed by the first back press on an end or retry screen; a second press within ERROR_TIMEOUT
     * finishes the activity.
     */
    private boolean backPressPending = false;

    /**
     * Static, so the chosen sort order is shared by every instance of this screen and lasts as
     * long as the process. Both sort spinners read and update it.
     */
    private static int sortType;

    /**
     * Repeating timer that requests copy progress; created on a successful start reply and
     * cancelled when the copy ends, fails, is cancelled, or the screen pauses.
     */
    private CountDownTimer progressTimer;

    /**
     * Index into selectedItems of the item being copied. handleCopyFailure, setErrorByCode and
     * updateProgress all read the current item through it.
     */
    private int copyIndex = 0;

    private String summaryTime = "";

    /**
     * Set while the per-item error dialog is shown; onResume skips its setup once and clears it,
     * and onErrorDialogDismissed clears it too.
     */
    private boolean returningFromChild = false;

    /**
     * Only estimateSizeMb refreshes this from the quality spinner, so startCopyItem and
     * buildCopyUrl use the quality that was read at the last summary update or validation.
     */
    private int copyQuality = 0;

    private PowerManager.WakeLock wakeLock = null;

    private DeviceInfo deviceInfo = null;

    /**
     * Outcome of the latest copy step. ErrorComplete is used as a pending marker while a follow-up
     * query is outstanding, and the handlers for 1006, 11007 and 9021 act only while it holds that
     * value.
     */
    private CopyLogEntry.CopyLogMessage copyResult = CopyLogEntry.CopyLogMessage.SuccessComplete;

    /**
     * Context for the follow-up chain started by ERR_COPY_CANCEL. hasCopyTarget and copyTargetId
     * name the item to look up again, and pendingResult is the message logged when that lookup
     * reports arg1 == 0.
     */
    private boolean hasCopyTarget = false;
    private String copyTargetId = null;
    private CopyLogEntry.CopyLogMessage pendingResult = CopyLogEntry.CopyLogMessage.ErrorCancel;

    /**
     * Non-null while the per-item error dialog is open. It is read by onPause and by the retry
     * countdown, which defers an automatic retry while the dialog is showing.
     */
    private CopyItemErrorDialog itemErrorDialog = null;

    /**
     * Set when the retry countdown ends while the error dialog is open; onErrorDialogDismissed
     * then performs the deferred automatic retry.
     */
    private boolean retryPending = false;

    private CountDownTimer retryTimer;

    /**
     * Count of automatic or resumed retries. handleCopyFailure only enters Retry mode while this
     * is below 2, and nothing in this class resets it.
     */
    private int retryCount = 0;

    /**
     * sortSpinnerMode lives in the action-mode custom view and sortSpinnerBar in the action bar.
     * Each listener mirrors its selection into the other so the two stay in step.
     */
    private Spinner sortSpinnerMode = null;
    private Spinner sortSpinnerBar = null;

    /**
     * Remembers whether the last item went to the SD card, so retryCopy can fail fast when the
     * card has gone.
     */
    private boolean copyToSdCard = false;

    /**
     * Reads the device and sort order from the intent, wires the spinners and the multi-choice
     * list, and asks the service for the storage id of destination 0. The reply to that request
     * starts the list load through handleMessage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        resumed = false;
        suppressResume = false;
        suppressPause = false;

        deviceInfo = getIntent().getParcelableExtra("KEY_DEVICE_INFO");

        // The sort order defaults to -1 when the extra is absent, which sortList treats as no
        // sort.
        ATCopyConfirmActivity.sortType = getIntent().getIntExtra("KEY_SORT_TYPE", -1);

        setupActionBar();

        setContentView(R.layout.activity_copy_confirm);
        getWindow().setBackgroundDrawableResource(R.drawable.channel_list_gb_at);

        SlideStateManager.registerActivity(this);


        // Changing quality changes the bit rate used by estimateSizeMb, so the size and time
        // summary is recomputed.
        Spinner spinner = (Spinner) findViewById(R.id.quality_spinner);
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateSummary();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        spinner = (Spinner) findViewById(R.id.dest_spinner);
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner also reports its initial position; since destSelection starts at
                    // 0, this check turns the initial report and reselections into no-ops and
                    // avoids repeat storage-id requests.
                    if (destSelection == position) {
                        return;
                    }
                    destSelection = position;
                    // Position 1 is the SD card. Without a persisted directory grant, the
                    // permission dialog is shown; cancelling it makes resetDestination move the
                    // selection back to 0.
                    if (destSelection == 1 && !StorageAccess.hasPersistedAccess(ATCopyConfirmActivity.this)) {
                            SdcardPermissionDialog dialog = new SdcardPermissionDialog();
                            dialog.show(getFragmentManager(), "StationTV");
                    }
                    TunerServiceManager tm = TunerServiceManager.getInstance();
                    // Requests the storage id for the chosen destination (arg1 = destSelection).
                    // The 13023 reply stores it and reloads the list.
                    tm.sendMessageWithParcel(serviceMessenger, 13023, destSelection, 0, (Object) null, (String) null, (Parcelable) null);
                    updateSummary();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // The list view is a MultiChoiceListView. This activity is its click, multi-choice and
        // custom-view listener, so selection changes arrive in onItemCheckedChanged,
        // isPopupEnabled and onPrepareMenu.
        choiceListView = (MultiChoiceListView) getListView();
        choiceListView.setOnItemClickListener(this);
        choiceListView.setMultiChoiceListViewListener(this);
        choiceListView.setMultiChoiceCustomViewListener(this);
        choiceListView.setCustomViewLayoutId(R.layout.view_copy_confirm_action_mode);
        choiceListView.setCustomViewPopupMenuId(R.menu.menu_action_mode_spinner_popup);
        choiceListView.enableMultiChoice(this);

        // The messenger must exist before the first request, because replies to requests sent with
        // it come back through TunerServiceManager.MessageHandler into handleMessage.
        if (serviceMessenger == null) {
            serviceMessenger = new Messenger(new TunerServiceManager.MessageHandler(this));
        }
        TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.sendMessageWithParcel(serviceMessenger, 13023, 0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    /**
     * Dropping uiHandler stops a CopyListLoader that is still running from posting its result,
     * because the loader checks uiHandler for null before sending.
     */
    @Override
    protected void onDestroy() {
        uiHandler = null;
        storageIds.clear();

        if (copyTargets != null) {
            copyTargets.clear();
        }

        SlideStateManager.unregisterActivity(this);

        serviceMessenger = null;

        super.onDestroy();
    }

    /**
     * Takes the Wi-Fi lock and a screen-dim wake lock and keeps the screen on. It binds the tuner
     * service and listens for SD card mount and eject, and onPause undoes each step. When
     * returningFromChild is set, all of it is skipped once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returningFromChild) {
            returningFromChild = false;
            return;
        }
        // The lock name passed is the app name from resources.
        if (contentSession != null) {
            contentSession.acquireWifiLock(this, getString(R.string.app_name));
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.bindService(this, FeatureFlags.getMessengerAction());
        if (screenState != null) {
            screenState.begin();
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new wake lock is created on every resume, and the one from the previous resume was
        // released in onPause.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, getPackageName());
        wakeLock.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry file: URIs, so without this data scheme the
        // filter would not match them.
        filter.addDataScheme("file");
        registerReceiver(sdCardReceiver, filter);

        String sdCardPath = null;
        // The destination row is hidden unless FeatureFlags.isMode9 is true and an SD card path
        // exists; without a card only internal storage can be chosen.
        if (FeatureFlags.isMode9()) {
            sdCardPath = SdCardUtility.getExternalSdCardPath();
        }
        if (sdCardPath == null) {
            View view = findViewById(R.id.dest_root);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        // Reloads only when an earlier load has not finished and the storage id is already known,
        // for example after a pause interrupted the loader.
        if (!listLoaded && storageId != null) {
            reloadList(destSelection == 0);
        }
        // onPause cancels the retry countdown, so resuming in Retry mode starts a new full
        // five-minute countdown.
        if (copyMode == CopyMode.Retry && retryTimer == null) {
            startRetryCountdown();
        }
    }

    /**
     * Tears down what onResume set up and stops the loader thread, the progress timer and the
     * retry timer. It also writes an error log entry when the screen leaves during a copy or after
     * a failure.
     */
    @Override
    protected void onPause() {
        AppLogger.logError("StationTV", "ATCopyConfirmActivity: onPause");
        super.onPause();
        // With the item error dialog open, the flag is cleared, so this pause still runs the full
        // teardown and the next resume runs the full setup.
        if (itemErrorDialog != null) {
            returningFromChild = false;
        }
        if (returningFromChild) {
            return;
        }
        unregisterReceiver(sdCardReceiver);
        DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
        // cancel only sets a flag the loader checks between items; join waits for the thread to
        // stop so it cannot post into a paused screen.
        if (copyListLoader != null) {
            copyListLoader.cancel();
            try {
                copyListLoader.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            copyListLoader = null;
        }
        if (contentSession != null) {
            contentSession.releaseWifiLock();
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The slide callback fires only when screenState was applied by onUserLeaveHint and not
        // cancelled by a later startActivity.
        if (screenState != null && screenState.isApplied()) {
            SlideStateManager.notifySlideCallback();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
        }

        AppLogger.logError("StationTV", "copyErrorContentIndex_ " + errorIndex);

        // Leaving during Excute writes ApplicationFinish and then ErrorComplete. Leaving with a
        // failed item (errorIndex >= 0) writes ErrorComplete alone.
        if (errorIndex >= 0 || copyMode == CopyMode.Excute) {
            if (copyMode == CopyMode.Excute) {
                CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.ApplicationFinish);
            }
            CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.ErrorComplete);
        }
        // Clears the in-progress marker that startCopy sets to 1 in Confirm mode.
        AppPreferences.putInt(getApplicationContext(), "preference_key_copy_process", 0);

    }

    /**
     * When the screen stops without finishing and the app-wide started-activity count is 0, the
     * app is in the background; all registered activities are then finished.
     */
    @Override
    protected void onStop() {
        AppLogger.logError("StationTV", "ATCopyConfirmActivity: onStop");
        super.onStop();
        if (!isFinishing()) {
            App application = (App) getApplication();
            if (null != application) {
                ActivityCounter tracker = application.getActivityTracker();
                if (null != tracker) {
                    if (tracker.getStartedCount() == 0) {
                        AppLogger.logError("StationTV", "ATCopyConfirmActivity: appWantFinish");
                        SlideStateManager.finishActivities();
                    }
                }
            }
        }
    }

    /**
     * Marks that the user is leaving, for example with Home; onPause then notifies the slide
     * callback.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (screenState != null) {
            screenState.apply();
        }
    }

    /**
     * Clears the pending screen state whenever this screen opens another activity itself;
     * startActivityForResult below does the same.
     */
    @Override
    public void startActivity(Intent intent) {
        if (screenState != null) {
            screenState.cancel();
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (screenState != null) {
            screenState.cancel();
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Back behaviour depends on copyMode and is ignored while a copy runs.
     */
    @Override
    public void onBackPressed() {
        switch (copyMode) {
            case Confirm:
                // Result -5 with no intent tells the caller the user backed out before copying;
                // finishWithObjectId uses the same code with an object id.
                setResult(-5, null);
                finish();
                break;
            case Confirm_Retry:
                // From manual reselection, back returns to the end screen instead of closing.
                changeMode(CopyMode.Complete_Retry);
                break;
            case Complete_Retry:
            case Retry:
            case Complete:
                // Needs two presses within ERROR_TIMEOUT (20 seconds). The first shows a toast and
                // arms backPressPending, and the posted runnable disarms it after the timeout.
                if (backPressPending) {
                    setResult(Activity.RESULT_OK, null);
                    finish();
                } else {
                    AppUtils.showShortToast(this, R.string.label_confirm_app_close_retry);
                    backPressPending = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressPending = false;
                        }
                    }, ERROR_TIMEOUT);
                }
                break;
            case Excute:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home acts as back, so it follows the copyMode rules in onBackPressed.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.select_mode_item:
                toggleSelectMode();
                break;
            case R.id.setting_item:
                openSettings();
                break;
            case R.id.help_item:
                openHelp();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleSelectMode() {
        choiceListView.startMultiChoice();
    }

    /**
     * Installs the custom action bar holding the sort spinner and the start, cancel, retry and
     * finish buttons; changeMode later shows the subset that suits the mode.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBarView = LayoutInflater.from(this).inflate(R.layout.view_copy_confirm_actionbar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView, lp);

        sortSpinnerBar = (Spinner) actionBarView.findViewById(R.id.sort_spinner);
        if (sortSpinnerBar != null) {
            // The sort spinner starts at the stored sortType.
            sortSpinnerBar.setSelection(ATCopyConfirmActivity.sortType);
            sortSpinnerBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppLogger.logError("StationTV", "sortSpinnerNormalMode_ onItemSelected " + position);
                    // sortList stores the new position in sortType, so when the mirrored
                    // setSelection below fires the other spinner's listener, that listener sees no
                    // change and does not sort again.
                    if (ATCopyConfirmActivity.sortType != position) {
                        sortList(position);
                    }

                    if (sortSpinnerMode != null) {
                        sortSpinnerMode.setSelection(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        Button button;
        button = (Button) actionBarView.findViewById(R.id.button_start_copy);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message;
                    // validateCopy returns 0 when copying may start, -1 to -4 for the size, time,
                    // both and empty-selection errors, or a positive count of items over
                    // MAX_COPY_ITEMS. Only a 0 result leads to the warning dialog, whose OK calls
                    // startCopy.
                    int ret = validateCopy();
                    if (ret == 0) {
                        CopyWarningDialog dialog = new CopyWarningDialog();
                        dialog.show(getFragmentManager(), "StationTV");
                    } else {

                        CopyErrorDialog dialog = new CopyErrorDialog();
                        Bundle args = new Bundle();
                        switch (ret) {
                            case -1:
                                message = getString(R.string.message_start_copy_error_size);
                                break;
                            case -2:
                                message = getString(R.string.message_start_copy_error_time);
                                break;
                            case -3:
                                message = getString(R.string.message_start_copy_error_timesize);
                                break;
                            case -4:
                                message = getString(R.string.message_start_copy_error_noselect);
                                break;
                            default:
                                message = "";
                                message += getString(R.string.message_start_copy_error_copycount1);
                                // A positive ret is the number of items over the limit, for
                                // example 10 when the destination already holds 480 and 30 are
                                // selected.
                                message += getString(R.string.message_start_copy_error_copycount2, ret);
                                message += getString(R.string.message_start_copy_error_copycount3, ret);
                                break;
                        }
                        args.putString("Message", message);
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), "StationTV");
                    }
                }
            });
        }

        // Asks for confirmation; OK in CopyCancelDialog calls cancelCopy.
        button = (Button) actionBarView.findViewById(R.id.button_cancel_copy);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CopyCancelDialog dialog = new CopyCancelDialog();
                    dialog.show(getFragmentManager(), "StationTV");
                }
            });
        }

        // Manual retry: retryCopy(false) trims the list to the failed item and the ones after it,
        // then switches to Confirm_Retry for reselection.
        button = (Button) actionBarView.findViewById(R.id.button_retry_copy);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryCopy(false);
                }
            });
        }

        // CopyCompleteDialog finishes the screen with RESULT_OK.
        button = (Button) actionBarView.findViewById(R.id.button_finish_application);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CopyCompleteDialog dialog = new CopyCompleteDialog();
                    dialog.show(getFragmentManager(), "StationTV");
                }
            });
        }
    }

    /**
     * Stores the mode and shows the matching panel among confirm, execute, complete and retry,
     * plus the matching action bar controls. Confirm modes also re-check every row and
     * Complete_Retry clears the selection, so callers must not expect row marks to survive a mode
     * change.
     */
    private void changeMode(CopyMode mode) {
        AppLogger.logError("StationTV", "changeMode " + mode);
        copyMode = mode;
        ActionBar actionBar = getActionBar();
        View view1 = findViewById(R.id.view_copy_confirm);
        View view2 = findViewById(R.id.view_copy_excute);
        View view3 = findViewById(R.id.view_copy_complete);
        View view4 = findViewById(R.id.view_copy_retry);
        Button btn1 = (Button) actionBarView.findViewById(R.id.button_start_copy);
        View btn2 = actionBarView.findViewById(R.id.sort_root);
        Button btn3 = (Button) actionBarView.findViewById(R.id.button_cancel_copy);
        Button btn4 = (Button) actionBarView.findViewById(R.id.button_retry_copy);
        Button btn5 = (Button) actionBarView.findViewById(R.id.button_finish_application);
        switch (mode) {
            // Both confirm modes allow modal multi-selection and show the start button and sort
            // control. checkAllItems then selects every row, so the user starts from everything
            // selected.
            case Confirm:
            case Confirm_Retry:
                choiceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                if (view1 != null) {
                    view1.setVisibility(View.VISIBLE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
                if (btn1 != null) {
                    btn1.setVisibility(View.VISIBLE);
                }
                if (btn2 != null) {
                    btn2.setVisibility(View.VISIBLE);
                }
                if (btn3 != null) {
                    btn3.setVisibility(View.GONE);
                }
                if (btn4 != null) {
                    btn4.setVisibility(View.GONE);
                }
                if (btn5 != null) {
                    btn5.setVisibility(View.GONE);
                }
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
                checkAllItems();
                break;
            // While copying, rows cannot be selected, and Up is disabled so only the cancel button
            // acts.
            case Excute:
                choiceListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.VISIBLE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
                if (btn1 != null) {
                    btn1.setVisibility(View.GONE);
                }
                if (btn2 != null) {
                    btn2.setVisibility(View.GONE);
                }
                if (btn3 != null) {
                    btn3.setVisibility(View.VISIBLE);
                }
                if (btn4 != null) {
                    btn4.setVisibility(View.GONE);
                }
                if (btn5 != null) {
                    btn5.setVisibility(View.GONE);
                }
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
                break;
            // After every item succeeds, only the finish button is offered.
            case Complete:
                choiceListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
                if (btn1 != null) {
                    btn1.setVisibility(View.GONE);
                }
                if (btn2 != null) {
                    btn2.setVisibility(View.GONE);
                }
                if (btn3 != null) {
                    btn3.setVisibility(View.GONE);
                }
                if (btn4 != null) {
                    btn4.setVisibility(View.GONE);
                }
                if (btn5 != null) {
                    btn5.setVisibility(View.VISIBLE);
                }
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
                break;
            // After cancellation or the last allowed failure, retry and finish are offered.
            // Clearing the marks leaves nothing selected until Confirm_Retry checks all rows
            // again.
            case Complete_Retry:
                choiceListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
                if (btn1 != null) {
                    btn1.setVisibility(View.GONE);
                }
                if (btn2 != null) {
                    btn2.setVisibility(View.GONE);
                }
                if (btn3 != null) {
                    btn3.setVisibility(View.GONE);
                }
                if (btn4 != null) {
                    btn4.setVisibility(View.VISIBLE);
                }
                if (btn5 != null) {
                    btn5.setVisibility(View.VISIBLE);
                }
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
                uncheckAllItems();
                break;
            // Shows the countdown panel; handleCopyFailure starts the countdown right after
            // switching here.
            case Retry:
                choiceListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                if (view1 != null) {
                    view1.setVisibility(View.GONE);
                }
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (view3 != null) {
                    view3.setVisibility(View.GONE);
                }
                if (view4 != null) {
                    view4.setVisibility(View.VISIBLE);
                }
                if (btn1 != null) {
                    btn1.setVisibility(View.GONE);
                }
                if (btn2 != null) {
                    btn2.setVisibility(View.GONE);
                }
                if (btn3 != null) {
                    btn3.setVisibility(View.GONE);
                }
                if (btn4 != null) {
                    btn4.setVisibility(View.VISIBLE);
                }
                if (btn5 != null) {
                    btn5.setVisibility(View.VISIBLE);
                }
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
                break;
        }
    }

    /**
     * objectIds follows the row order built in uiHandler, so position maps straight to an object
     * id.
     */
    private String getObjectIdAt(int position) {
        return objectIds.get(position);
    }

    /**
     * In the retry-related modes, a click on the error-info view opens the per-item error dialog.
     * In Confirm modes, a click on a row starts multi-selection with that row checked; while
     * copying or complete, clicks do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args;
        switch (copyMode) {
            case Confirm_Retry:
                if (view.getId() == R.id.error_info_button) {
                    RecordedContent2 contentInfo;
                    getObjectIdAt(position);
                    contentInfo = listAdapter.getItemAt(position);
                    // No dialog is shown for a successful result, or while copyResult still holds
                    // the pending ErrorComplete marker because a follow-up query has not answered
                    // yet.
                    if (copyResult == CopyLogEntry.CopyLogMessage.SuccessComplete) {
                        return;
                    }
                    if (copyResult == CopyLogEntry.CopyLogMessage.ErrorComplete) {
                        return;
                    }
                    // Set before showing the dialog so the resume after it skips the full setup in
                    // onResume.
                    returningFromChild = true;
                    args = new Bundle();
                    args.putString("Title", contentInfo.getTitle());
                    // The error text comes from the resource id that CopyLogEntry maps to the
                    // current copyResult, so every row shows the latest outcome and not a per-item
                    // one.
                    args.putString("ErrorMessage", getString(CopyLogEntry.getMessageResIds().get(copyResult).intValue()));
                    itemErrorDialog = new CopyItemErrorDialog();
                    itemErrorDialog.setArguments(args);
                    itemErrorDialog.show(getFragmentManager(), "StationTV");
                } else {
                    // Once action mode is active the list handles checks itself; this path only
                    // starts it on the first click.
                    if (choiceListView.isActionModeActive()) {
                        break;
                    }
                    choiceListView.startMultiChoice();
                    choiceListView.setItemChecked(position, true);
                    updateSummary();
                }
                break;
            case Retry:
            case Complete_Retry:
                if (view.getId() == R.id.error_info_button) {
                    RecordedContent2 contentInfo;
                    getObjectIdAt(position);
                    contentInfo = listAdapter.getItemAt(position);
                    if (copyResult == CopyLogEntry.CopyLogMessage.SuccessComplete) {
                        return;
                    }
                    if (copyResult == CopyLogEntry.CopyLogMessage.ErrorComplete) {
                        return;
                    }
                    returningFromChild = true;
                    args = new Bundle();
                    args.putString("Title", contentInfo.getTitle());
                    args.putString("ErrorMessage", getString(CopyLogEntry.getMessageResIds().get(copyResult).intValue()));
                    itemErrorDialog = new CopyItemErrorDialog();
                    itemErrorDialog.setArguments(args);
                    itemErrorDialog.show(getFragmentManager(), "StationTV");
                }
                break;
            case Excute:
                break;
            case Complete:
                break;
            case Confirm:
                if (choiceListView.isActionModeActive()) {
                    break;
                }
                choiceListView.startMultiChoice();
                choiceListView.setItemChecked(position, true);
                updateSummary();
                break;
        }
    }

    /**
     * Checks every row both in the list view and through setDeleted(true), the flag collectChecked
     * reads as selected. selectionSilenced stops the per-row callbacks from rebuilding
     * selectedItems repeatedly.
     */
    private void checkAllItems() {
        selectionSilenced = true;
        choiceListView.startMultiChoice();
        choiceListView.checkAllItems();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            choiceListView.setItemChecked(i, true);
            listAdapter.getItemAt(i).setDeleted(true);
        }
        listAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetInvalidated();
        updateSummary();
        selectionSilenced = false;
    }

    /**
     * Clears every item's selected flag and leaves multi-selection; the summary then counts zero
     * duration.
     */
    private void uncheckAllItems() {
        selectionSilenced = true;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listAdapter.getItemAt(i).setDeleted(false);
        }
        choiceListView.finishMultiChoice();
        listAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetInvalidated();
        updateSummary();
        selectionSilenced = false;
    }

    /**
     * Returns result -5 with the object id to the caller and closes the screen; it is used when a
     * child screen or a size query supplies an object id.
     */
    private void finishWithObjectId(String objectId) {
        Intent intent = new Intent();
        intent.putExtra("objectId", objectId);
        setResult(-5, intent);
        finish();
    }

    /**
     * Request 0 covers the settings and help screens, and request 2 is the SD card directory
     * picker opened by SdcardPermissionDialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A -5 result with data from any child is passed straight up through finishWithObjectId.
        if ((resultCode == -5) && (intent != null)) {
            String objectId = intent.getStringExtra("objectId");
            finishWithObjectId(objectId);
        } else if (requestCode == 0) {
            if (resultCode == -4) {
                finish();
            }
            if (resultCode == -3) {
                setResult(-3);
                finish();
            }
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                StorageAccess.persistPickedDirectory(this, intent);
            }
            if (!StorageAccess.hasPersistedAccess(ATCopyConfirmActivity.this)) {
                SdcardPermissionDialog dialog = new SdcardPermissionDialog();
                dialog.show(getFragmentManager(), "StationTV");
            }
            SlideStateManager.setPanelVisible(false);
            AppLogger.logError("StationTV", "onActivityResult() requestCode = 2");
        }
    }

    /**
     * Dispatches tuner-service replies by msg.what. Codes 1006, 11007 and 9021 continue the
     * follow-up chains started in setErrorByCode, and 13000, 13001 and 13002 drive the copy. Other
     * codes handle storage ids, copy counts, thumbnails and logos.
     */
    @Override
    public void handleMessage(Message msg) {

        int command;

        try {
            command = msg.what;
            switch (command) {
                // Closes the screen unless the slide panel is showing.
                case 6002:
                    if (!SlideStateManager.isPanelVisible()) {
                        finish();
                    }
                    break;
                // Device-info reply in a follow-up chain, acted on only while copyResult holds the
                // pending ErrorComplete. The result falls back to ErrorCancel; a disconnected
                // storage gives HddConnectionFailed. Usable storage with a remembered target
                // re-arms the marker and asks 9021 whether the item still exists, deferring the
                // log to that reply.
                case 1006:
                    if (CopyLogEntry.CopyLogMessage.ErrorComplete == copyResult) {
                        copyResult = CopyLogEntry.CopyLogMessage.ErrorCancel;

                        // arg1 == 0 is the only case in which the reply's DeviceInfo is read; any
                        // other value logs ErrorCancel.
                        if (msg.arg1 == 0) {
                            Bundle bundle = msg.getData();
                            bundle.setClassLoader(getClassLoader());
                            DeviceInfo deviceInfo = (DeviceInfo) bundle.getParcelable("DeviceInfo");

                            if (deviceInfo != null) {
                                if (DeviceInfo.StrageState.NOT_CONNECTED == deviceInfo.GetStorageState()) {
                                    copyResult = CopyLogEntry.CopyLogMessage.HddConnectionFailed;
                                }
                                // Only the ERR_COPY_CANCEL path sets hasCopyTarget, so after
                                // ERR_COPY_COMPLETE this branch is skipped and ErrorCancel is
                                // logged.
                                if (DeviceInfo.StrageState.USEABLE == deviceInfo.GetStorageState() && hasCopyTarget && copyTargetId != null) {
                                    copyResult = CopyLogEntry.CopyLogMessage.ErrorComplete;
                                    TunerServiceManager tm = TunerServiceManager.getInstance();
                                    tm.sendMessageWithIntAndString(null, 9021, 0, 0, null, null, 0, "ObjectId", copyTargetId);
                                    return;
                                }
                            }
                        }
                        // Every path that does not return above writes its final result to the
                        // copy log here.
                        CopyLogManager.addCopyLog(getApplicationContext(), copyResult);
                    }
                    break;
                // Copy-count list reply. In Confirm mode it restarts CopyListLoader with the
                // counts, which also sets them on the items. In Confirm_Retry, startCopy asked for
                // it to refresh counts before copying again.
                case 9020:
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(getClassLoader());
                    ArrayList<CopyCountInfo> copyCountList = bundle.getParcelableArrayList("CopyCountList");
                    if (null == copyCountList) {
                        AppLogger.logError("StationTV", "GET_COPY_COUNT_LIST copyCountList == null");
                    } else {
                        AppLogger.logError("StationTV", "GET_COPY_COUNT_LIST copyCountList " + copyCountList.size());
                    }
                    boolean showProtectDialog = false;
                    // Any running loader is cancelled and joined first, so two loaders never fill
                    // copyTargets at once.
                    if (copyMode == CopyMode.Confirm) {
                        if (copyListLoader != null) {
                            try {
                                copyListLoader.cancel();
                                copyListLoader.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        copyListLoader = new CopyListLoader(sortAscending, copyCountList);
                        copyListLoader.start();
                    } else if (copyMode == CopyMode.Confirm_Retry) {
                        View view = findViewById(R.id.progress_curtain);
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (copyCountList != null) {
                            for (RecordedContent2 content : selectedItems) {
                                for (CopyCountInfo copyCountInfo : copyCountList) {
                                    if (copyCountInfo.getObejctId().equals(content.getObjectId())) {
                                        content.setCopyCount(copyCountInfo.getCopyCount());
                                        if (copyCountInfo.getCopyCount() == 1) {
                                            showProtectDialog = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        listAdapter.notifyDataSetChanged();
                        if (showProtectDialog) {
                            Bundle args;
                            MoveWarningDialog dialog = new MoveWarningDialog();
                            args = new Bundle();
                            args.putInt("CopyExcludeFlag", 0);
                            args.putBoolean("StartCopyFlag", true);
                            dialog.setArguments(args);
                            dialog.show(getFragmentManager(), "StationTV");
                        } else {
                            copyIndex = 0;
                            startCopyItem(copyIndex);
                        }
                    }
                    break;
                // Shows the empty-list message when this reply has a non-zero arg1 and the list
                // has no rows.
                case 9017:
                    if (msg.arg1 != 0) {
                        if (!flagU) {
                            if (choiceListView != null) {
                                if (choiceListView.getCount() == 0) {
                                    showEmptyMessage(false);
                                }
                            }
                        }
                    }
                    break;
                // Unbinds the last service binding, registers the notify receiver again, and marks
                // the device search as finished.
                case 0:
                    TunerServiceManager.getInstance().unbindLast();
                    DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver((Messenger) null);
                    deviceSearching = false;
                    break;
                case 11007:
                    // Reply started by setErrorByCode for ERR_COPY_COMPLETE or ERR_COPY_CANCEL,
                    // acted on only while the marker is pending. arg1 == 0 logs
                    // TunerConnectionFailed at once; any other value continues the chain with a
                    // 1006 device-info request.
                    if (CopyLogEntry.CopyLogMessage.ErrorComplete == copyResult) {
                        if (msg.arg1 == 0) {
                            copyResult = CopyLogEntry.CopyLogMessage.TunerConnectionFailed;
                            CopyLogManager.addCopyLog(getApplicationContext(), copyResult);
                        } else {
                            TunerServiceManager tm = TunerServiceManager.getInstance();
                            tm.sendMessageWithParcel(null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
                        }
                    }
                    break;
                // Final step of a chain. arg1 == 0 logs pendingResult, which is ErrorotherUsing
                // after ERR_OTHER_USING or ErrorCancel after ERR_COPY_CANCEL; any other value logs
                // NoRecordContent.
                case 9021:
                    AppLogger.logError("StationTV", "IS_RECORD_CONTENT_EXIST = " + msg.arg1);
                    if (CopyLogEntry.CopyLogMessage.ErrorComplete == copyResult) {
                        if (msg.arg1 == 0) {
                            copyResult = pendingResult;
                        } else {
                            copyResult = CopyLogEntry.CopyLogMessage.NoRecordContent;
                        }
                        CopyLogManager.addCopyLog(getApplicationContext(), copyResult);
                    }
                    break;
                // Storage-id reply to the request sent from onCreate, the destination spinner or
                // resetDestination. A non-null id is stored, and the list reloads with
                // sortAscending = (destSelection == 0).
                case 13023:
                    Bundle bundle1 = msg.getData();
                    String id = bundle1.getString("StorageId");
                    AppLogger.logError("StationTV", "GET_STORAGE_ID " + id);
                    if (id != null) {
                        storageId = id;
                        reloadList(destSelection == 0);
                    }
                    break;
                // Thumbnail reply. Only rows on screen are scanned, using child index i - first
                // visible position. On a failed reply (arg1 != 0) the matching row asks for its
                // channel logo instead and the scan stops; otherwise the bytes go to that row.
                case 9010:
                    if (listAdapter == null) {
                        break;
                    }
                    String objId = msg.getData().getString("ObjectId");
                    byte[] pbyThumbnail = msg.getData().getByteArray("ThumbnailData");
                    AppLogger.logError("StationTV", "GET_THUMBNAIL: arg1 = " + msg.arg1 + ", objectId = " + objId);
                    ListView listView = getListView();
                    int startPosition = listView.getFirstVisiblePosition();
                    for (int i = startPosition; i <= listView.getLastVisiblePosition(); i++) {
                        View view = listView.getChildAt(i - startPosition);
                        if (view == null) {
                            break;
                        }
                        Object tag = view.getTag();
                        if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
                            ProgramListAdapter.ViewHolder holder = (ProgramListAdapter.ViewHolder) tag;
                            if (holder.objectId != null && holder.objectId.equals(objId)) {
                                // The failure fallback uses the row holder's displayCount and
                                // displayLimit as the two logo request values; the 2012 reply
                                // matches rows on the same pair.
                                if (msg.arg1 != 0) {
                                    TunerCommands.requestLogo(null, holder.displayCount, holder.displayLimit);
                                    break;
                                }
                                if (listAdapter != null) {
                                    listAdapter.setThumbnail(pbyThumbnail, holder, false);
                                }
                            }
                        }
                    }
                    break;
                // Notification that a thumbnail is ready; for a row on screen with that object id,
                // the object id is sent back so the thumbnail data follows as a 9010 reply.
                case 9011:
                    if (listAdapter == null) {
                        break;
                    }
                    String objId1 = msg.getData().getString("ObjectId");
                    AppLogger.logError("StationTV", "NOTIFY_GET_THUMBNAIL: objectId = " + objId1);
                    ListView listView1 = getListView();
                    int startPosition1 = listView1.getFirstVisiblePosition();
                    for (int i = startPosition1; i <= listView1.getLastVisiblePosition(); i++) {
                        View view = listView1.getChildAt(i - startPosition1);
                        if (view == null) {
                            break;
                        }
                        Object tag = view.getTag();
                        if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
                            ProgramListAdapter.ViewHolder holder = (ProgramListAdapter.ViewHolder) tag;
                            if (holder.objectId != null && holder.objectId.equals(objId1)) {
                                TunerCommands.sendContentObjectId(null, objId1);
                            }
                        }
                    }
                    break;
                // Passes the two values through as a logo request.
                case 2013:
                    TunerCommands.requestLogo(null, msg.arg1, msg.arg2);
                    break;
                // Logo reply. On success, arg2 and the ServiceId extra are compared with each
                // visible row's displayCount and displayLimit, and the logo is set on every row
                // that matches.
                case 2012:
                    if (listAdapter == null) {
                        break;
                    }
                    AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);
                    if (msg.arg1 == 0) {
                        int networkId = msg.arg2;
                        int serviceId = msg.getData().getInt("ServiceId");
                        byte[] thumbnail = msg.getData().getByteArray("LogoData");
                        ListView listView2 = getListView();
                        int startPosition2 = listView2.getFirstVisiblePosition();
                        for (int i = startPosition2; i <= listView2.getLastVisiblePosition(); i++) {
                            View view = listView2.getChildAt(i - startPosition2);
                            if (view == null) {
                                break;
                            }
                            Object tag = view.getTag();
                            if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
                                ProgramListAdapter.ViewHolder holder = (ProgramListAdapter.ViewHolder) tag;
                                if (holder.displayCount == networkId && holder.displayLimit == serviceId &&
                                        listAdapter != null) {
                                    listAdapter.setThumbnail(thumbnail, holder, true);
                                }
                            }
                        }
                    }
                    break;
                // Recorded-size reply. A failure or a zero size shows a toast; otherwise the
                // screen closes and returns that object id to the caller.
                case 9012:
                    Bundle bundle5 = msg.getData();
                    long size = bundle5.getLong("RecordedSize");
                    if (msg.arg1 != 0 || size == 0l) {
                        showToast(R.string.label_recorded_size_err);
                    } else {
                        String objectId2 = bundle5.getString("ObjectId");
                        finishWithObjectId(objectId2);
                    }
                    break;
                // Start-copy reply. The progress timer is cancelled first so a second start never
                // leaves two timers polling. On failure, -2 and -3 map to KeyDownloadFailed; any
                // other code falls through setErrorByCode's default to ErrorCancel and is logged
                // at once.
                case 13000:
                    AppLogger.logError("StationTV", "START_COPY: ret = " + msg.arg1);
                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    if (msg.arg1 != 0) {
                        handleCopyFailure(false);
                        // handleCopyFailure runs before copyResult is set, so the mode change uses
                        // the current item; the log entry below then records the mapped result.
                        if (msg.arg1 == -2 || msg.arg1 == -3) {
                            setErrorByCode(ERR_KEY_DOWNLOAD);
                        } else {
                            setErrorByCode(500);
                        }
                        CopyLogManager.addCopyLog(getApplicationContext(), copyResult);
                    } else {
                        // Polls the copy progress every second while the copy runs
                        progressTimer = new CountDownTimer(360000000L, 1000L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                TunerServiceManager tm1 = TunerServiceManager.getInstance();
                                tm1.sendMessageWithParcel(null, 13002, 0, 0, (Object) null, (String) null, (Parcelable) null);
                            }

                            @Override
                            public void onFinish() {
                            }
                        };
                        progressTimer.start();
                    }
                    break;
                // Cancel acknowledged. The item is marked failed and, since this is a user cancel,
                // the screen goes straight to Complete_Retry. The cancel button that cancelCopy
                // disabled is enabled again.
                case 13001:
                    handleCopyFailure(true);
                    Button button = (Button) actionBarView.findViewById(R.id.button_cancel_copy);
                    if (button != null) {
                        button.setEnabled(true);
                    }
                    break;
                // Progress reply: arg1 is the percentage and arg2 the result once it reaches 100.
                // On success the item gets a check icon and is marked not copyable, and the next
                // item starts or Complete is shown. On failure the item is marked failed.
                case 13002:
                    int percentage = msg.arg1;
                    updateProgress(percentage);
                    if (percentage >= 100) {
                        int result = msg.arg2;
                        AppLogger.logError("StationTV", "copy result = " + result);
                        if (progressTimer != null) {
                            progressTimer.cancel();
                            progressTimer = null;
                        }
                        // Always mapped, so a code that starts a follow-up chain has already sent
                        // its query before the failure handling below.
                        setErrorByCode(msg.arg2);
                        if (result == 0) {
                            RecordedContent2 content = selectedItems.get(copyIndex);
                            if (content != null) {
                                content.setCopyable(false);
                                content.setIconType(RecordedContent.IconType.CheckIcon);
                                listAdapter.notifyDataSetChanged();
                                listAdapter.notifyDataSetInvalidated();
                            }
                            copyIndex++;
                            AppLogger.logError("StationTV", "copy " + copyIndex + "/" + selectedItems.size());
                            // Example: with 3 selected items, the third success makes copyIndex 3,
                            // which equals the size, so the screen switches to Complete and logs
                            // SuccessComplete.
                            if (copyIndex >= selectedItems.size()) {
                                changeMode(CopyMode.Complete);
                                CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.SuccessComplete);

                            } else {
                                startCopyItem(copyIndex);
                            }
                        } else {
                            // These three codes start a follow-up query in setErrorByCode and are
                            // logged when it answers, so logging here would write the entry twice.
                            if (msg.arg2 != ERR_COPY_COMPLETE && msg.arg2 != ERR_COPY_CANCEL && msg.arg2 != ERR_OTHER_USING) {
                                CopyLogManager.addCopyLog(getApplicationContext(), copyResult);
                            }
                            handleCopyFailure(false);
                        }
                    }
                    break;
                case 13021:
                    AppLogger.logError("StationTV", "DURING_COPY_EXCLUSION IN. err = " + msg.arg1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception in a case, such as an index outside selectedItems, is logged and
            // dropped; the rest of that case is skipped and the mode is left as it was.
            AppLogger.logError("StationTV", "ATRecContentListActivity handleMessage error");
        }
    }

    /**
     * Marks the current item with the error icon and records it in errorIndex. An ordinary failure
     * enters Retry with a countdown while retryCount is below 2; a user cancel or a third failure
     * goes to Complete_Retry.
     */
    private void handleCopyFailure(boolean wasCancelByUser) {
        RecordedContent2 content = selectedItems.get(copyIndex);
        if (content != null) {
            content.setIconType(RecordedContent.IconType.ErrorIcon);
            errorIndex = copyIndex;
            listAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetInvalidated();
        }
        // retryCount only grows through retryCopy(true). Failures therefore lead to Retry at
        // counts 0 and 1, giving two automatic retries, and the next failure ends in
        // Complete_Retry.
        if (retryCount < 2 && !wasCancelByUser) {
            changeMode(CopyMode.Retry);
            startRetryCountdown();
        } else {
            changeMode(CopyMode.Complete_Retry);
        }
    }

    /**
     * 20 seconds, the window for the second back press in onBackPressed.
     */
    private final int ERROR_TIMEOUT = 20 * 1000;

    /**
     * Runs a five-minute countdown (300000 ms, 1-second ticks) that shows the remaining seconds
     * and then retries automatically. Any earlier timer is cancelled first, so only one countdown
     * runs.
     */
    private void startRetryCountdown() {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        retryPending = false;
        retryTimer = new CountDownTimer(300000L, 1000) {
            public void onTick(long millisUntilFinished) {
                TextView textView = (TextView) findViewById(R.id.text_copy_retry_countdown);
                if (textView != null) {
                    final String format = getString(R.string.message_copy_retry_countdown);
                    // Integer division drops the fraction: 299500 ms left shows as 299.
                    String message = String.format(format, millisUntilFinished / 1000);
                    textView.setText(message);
                }
            }

            // If the per-item error dialog is open, the retry waits in retryPending until
            // onErrorDialogDismissed runs it; otherwise AutoRetry is logged and retryCopy(true)
            // resumes from the failed item.
            public void onFinish() {
                if (itemErrorDialog != null) {
                    retryPending = true;
                } else {
                    CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.AutoRetry);
                    retryCopy(true);
                }
            }
        };
        retryTimer.start();
    }

    /**
     * Opens settings for request code 0; onActivityResult then closes this screen for the -4, -3
     * and OK results. The current rotation and orientation are passed along.
     */
    private void openSettings() {
        Intent intent;

        SettingsPreferences.sSettingFlag = false;

        // Large screens get the tabbed settings screen unless the FeatureFlags check excludes
        // them.
        if (ScreenUtils.isLargeScreen(this)
                && !FeatureFlags.isHpSlateLandscape()
        ) {
            intent = new Intent(this, SettingsPreferencesTab.class);
        } else {
            intent = new Intent(this, SettingsPreferences.class);
        }
        intent.putExtra("Rotation", AppUtils.getDisplayRotation(getWindowManager().getDefaultDisplay()));
        intent.putExtra("Orientation", getResources().getConfiguration().orientation);
        startActivityForResult(intent, 0);
    }

    /**
     * Uses request code 0 as well, so help results are handled like settings results.
     */
    private void openHelp() {
        Intent intent = new Intent(this, ATHelpActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Dropping listAdapter makes the thumbnail and logo handlers skip their work until uiHandler
     * builds a new adapter.
     */
    private void showLoadingView() {
        if (listAdapter != null) {
            listAdapter = null;
        }
        getListView().setVisibility(View.INVISIBLE);
        findViewById(R.id.status_text).setVisibility(View.GONE);
        findViewById(R.id.progress_curtain).setVisibility(View.VISIBLE);
        findViewById(R.id.message_text).setVisibility(View.VISIBLE);
    }

    /**
     * With no device search running, the not-found text is shown. With a search running, hint =
     * true shows the loading view and hint = false shows the no-recordings text.
     */
    private void showEmptyMessage(boolean hint) {
        int id;
        if (!deviceSearching) {
            id = R.string.label_searching_not_find;
        } else if (hint) {
            showLoadingView();
            return;
        } else {
            id = R.string.label_no_recorded_contents;
        }
        getListView().setVisibility(View.INVISIBLE);
        findViewById(R.id.progress_curtain).setVisibility(View.GONE);
        findViewById(R.id.message_text).setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.status_text);
        textView.setText(id);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading curtain and empties the current list. On the very first load, when no
     * storage id has finished loading yet, it asks the service for copy counts, and the 9020 reply
     * starts the loader. Later reloads start CopyListLoader at once without counts.
     */
    private void reloadList(boolean ascending) {
        sortAscending = ascending;
        View view = findViewById(R.id.progress_curtain);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        if (listAdapter != null) {
            listAdapter.clear();
            listAdapter.notifyDataSetChanged();
        }

        // The ascending value is passed to CopyListLoader's first constructor parameter, named
        // fromCache.
        if (storageIds.size() == 0) {
            TunerServiceManager tm = TunerServiceManager.getInstance();
            tm.sendMessageWithParcel(serviceMessenger, 9020, 0, 0, (Object) null, (String) null, (Parcelable) null);
        } else {
            if (copyListLoader != null) {
                try {
                    copyListLoader.cancel();
                    copyListLoader.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            copyListLoader = new CopyListLoader(sortAscending, null);
            copyListLoader.start();
        }
    }

    /**
     * Sorts the adapter: 0 by date newest first, 1 by date oldest first, 2 by title. Other values
     * leave the order but are still stored in sortType. In action mode, row check states are then
     * reapplied from each item's setDeleted flag, because the rows changed position.
     */
    private void sortList(int sortType) {
        if (listAdapter == null) {
            return;
        }

        switch (sortType) {
            case 0:
                listAdapter.sortPrograms(ContentAdapter.SortOrder.SORT_BY_DATETIME_DESC);
                break;
            case 1:
                listAdapter.sortPrograms(ContentAdapter.SortOrder.SORT_BY_DATETIME_ASC);
                break;
            case 2:
                listAdapter.sortPrograms(ContentAdapter.SortOrder.SORT_BY_TITLE_ASC);
                break;
            default:
                break;
        }

        ATCopyConfirmActivity.sortType = sortType;
        listAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetInvalidated();

        // Silenced so reapplying the checks does not rebuild selectedItems once per row.
        selectionSilenced = true;
        if (choiceListView.isActionModeActive()) {
            AppLogger.logError("StationTV", "list size = " + listAdapter.getCount());
            List<Integer> checkedIndexes = new ArrayList<>();
            List<Integer> uncheckedIndexes = new ArrayList<>();
            for (int i = 0; i < listAdapter.getCount(); i++) {
                boolean isDeleted = listAdapter.getItemAt(i).isDeleted();
                AppLogger.logError("StationTV", listAdapter.getItemAt(i).getTitle() + ", " + isDeleted);
                if (isDeleted) {
                    checkedIndexes.add(i);
                } else {
                    uncheckedIndexes.add(i);
                }
            }
            for (int index : checkedIndexes) {
                choiceListView.setItemChecked(index, true);
            }
            for (int index : uncheckedIndexes) {
                choiceListView.setItemChecked(index, false);
            }
        }
        selectionSilenced = false;
    }

    private void showToast(int textId) {
        AppUtils.showLongToast(this, textId);
    }

    /**
     * Maps each visible item's object id to its index in copyTargets. Hidden and null items are
     * skipped, so they get no row. For a duplicate id the later index wins, but the key keeps its
     * first position in iteration order.
     */
    private void rebuildIndexMap() {
        indexByObjectId.clear();
        if (copyTargets == null) {
            return;
        }
        for (int i = 0; i < copyTargets.size(); ++i) {
            final RecordedContent2 info = copyTargets.get(i);
            if ((info == null) || (!info.isVisible())) {
                continue;
            }
            final String objectId = info.getObjectId();
            indexByObjectId.put(objectId, Integer.valueOf(i));
        }
    }

    /**
     * Returns the items whose setDeleted flag is set, in adapter order. Before the first load
     * completes it returns an empty list, and it holds listLock while reading so it cannot run
     * during the loader's replacement of copyTargets.
     */
    private List<RecordedContent2> collectChecked() {
        List<RecordedContent2> checkedRecords = new ArrayList<>();
        if (!listLoaded) {
            return checkedRecords;
        }
        synchronized (listLock) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                RecordedContent2 contentInfo = listAdapter.getItemAt(i);
                if (contentInfo != null && contentInfo.isDeleted()) {
                    checkedRecords.add(contentInfo);
                }
            }
        }
        return checkedRecords;
    }

    /**
     * Recomputes the summary from the selected items' total duration in seconds: the expected
     * finish time (now plus that duration), the estimated size against free space on the
     * destination, and the size chart.
     */
    private void updateSummary() {
        SimpleDateFormat sdf;
        Calendar calendar;
        final String format;

        long totalLength = 0;
        double totalMb;
        for (RecordedContent2 recordedInfo : collectChecked()) {
            totalLength += (long) recordedInfo.getDuration();
        }

        TextView timeText = (TextView) findViewById(R.id.text_copy_complete_time);
        if (timeText != null) {
            sdf = new SimpleDateFormat("M/d HH:mm");
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, (int) totalLength);
            // Selections longer than 50400 seconds (14 hours) use the over-limit label, the same
            // limit validateCopy enforces. For example, 3600 seconds selected at 10:00 shows a
            // finish time of 11:00.
            if (totalLength > 60 * 60 * 14) {
                format = getString(R.string.label_copy_complete_time_over);
            } else {
                format = getString(R.string.label_copy_complete_time);
            }
            summaryTime = String.format(format, sdf.format(calendar.getTime()));
            timeText.setText(Html.fromHtml(summaryTime));
        }

        // estimateSizeMb also refreshes copyQuality from the quality spinner, so this call keeps
        // the quality used by the next copy in step with the screen.
        totalMb = estimateSizeMb(totalLength);

        double freeMb = availableSpaceGb();


        TextView text = (TextView) findViewById(R.id.text_copy_size);
        if (text != null) {
            String sizeText;
            if (totalMb > freeMb) {
                sizeText = String.format(getString(R.string.label_copy_size_over), totalMb, freeMb);
            } else {
                sizeText = String.format(getString(R.string.label_copy_size), totalMb, freeMb);
            }
            text.setText(Html.fromHtml(sizeText));
        }

        CopyContentsDirectorySizeView chartView = (CopyContentsDirectorySizeView) findViewById(R.id.bar_copy_size);
        if (chartView != null) {
            // The chart is told whether destination 0 is selected along with the estimated size.
            long destSelection = ((Spinner) findViewById(R.id.dest_spinner)).getSelectedItemId();
            chartView.updateStorageInfo((destSelection == 0) ? true : false, totalMb);
        }
    }

    /**
     * Converts seconds to an estimated size using rates of 5000, 2200 or 1400 per second for
     * qualities 0, 1 and 2, divided by 8,000,000, and rounds up to one decimal. Example: 3600 s at
     * quality 0 gives 2.25 and then 2.3; at quality 1 it gives 0.99 and then 1.0.
     */
    private double estimateSizeMb(long totalLength) {

        double totalMb;
        copyQuality = (int) ((Spinner) findViewById(R.id.quality_spinner)).getSelectedItemId();

        switch (copyQuality) {
            case 0:
                totalMb = totalLength * 5000f / (8 * 1000 * 1000);
                break;
            case 1:
                totalMb = totalLength * 2200f / (8 * 1000 * 1000);
                break;
            case 2:
                totalMb = totalLength * 1400f / (8 * 1000 * 1000);
                break;
            default:
                // An unknown quality estimates zero, so the size check always passes.
                totalMb = 0.0;
                break;
        }
        totalMb = Math.ceil(totalMb * 10) / 10;
        return totalMb;
    }

    /**
     * Free space of the chosen destination: the primary external storage for item 0, or the SD
     * card for item 1 when FeatureFlags.isMode9 is true and a card path exists. Bytes are divided
     * by 1024 three times, and 0 is returned when no path is found.
     */
    @SuppressLint("NewApi")
    private double availableSpaceGb() {
        long destSelection = ((Spinner) findViewById(R.id.dest_spinner)).getSelectedItemId();
        double freeMb = 0;

        String sdCardPath = null;
        if (destSelection == 0) {
            sdCardPath = Environment.getExternalStorageDirectory().getPath();
        } else if (destSelection == 1 && FeatureFlags.isMode9()) {
            sdCardPath = SdCardUtility.getExternalSdCardPath();
        }
        if (sdCardPath != null) {
            StatFs fs = new StatFs(sdCardPath);
            // The long-returning StatFs methods exist from API 18; older devices use the int
            // versions.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                freeMb = (double) fs.getAvailableBlocksLong() * fs.getBlockSizeLong() / 1024 / 1024 / 1024;
            } else {
                freeMb = (double) fs.getAvailableBlocks() * fs.getBlockSize() / 1024 / 1024 / 1024;
            }
        }
        return freeMb;

    }

    /**
     * Rebuilds selectedItems from the checked rows and checks three limits in order: empty
     * selection (-4), the item count on the destination (the excess as a positive number), then
     * total time and estimated size. Size over free space alone gives -1, time over 14 hours alone
     * gives -2, and both give -3; 0 means the copy may start.
     */
    private int validateCopy() {
        selectedItems.clear();
        selectedItems = collectChecked();
        if (selectedItems.size() == 0) {
            return -4;
        }
        long destSelection = ((Spinner) findViewById(R.id.dest_spinner)).getSelectedItemId();
        List<RecordedContent2> tmpItems = new ArrayList<RecordedContent2>();
        if (destSelection == 0) {
            RecordedContentQuery.loadContentsByStorage(getApplicationContext(), tmpItems, true);
        } else if (destSelection == 1) {
            RecordedContentQuery.loadContentsByStorage(getApplicationContext(), tmpItems, false);
        }
        // The destination's existing items are loaded for internal storage (true) or the SD card
        // (false); any other spinner id counts as empty.
        if (tmpItems.size() + selectedItems.size() > MAX_COPY_ITEMS) {
            return (tmpItems.size() + selectedItems.size() - MAX_COPY_ITEMS);
        }
        long totalLength = 0;
        for (RecordedContent2 recordedInfo : selectedItems) {
            totalLength += (long) recordedInfo.getDuration();
        }
        boolean timeOk = (totalLength > 60 * 60 * 14) ? false : true;
        double sizeMb = estimateSizeMb(totalLength);
        double freeMb = availableSpaceGb();
        boolean sizeOk = (sizeMb > freeMb) ? false : true;
        if (sizeOk && timeOk) {
            return 0;
        } else if (timeOk) {
            return -1;
        } else if (sizeOk) {
            return -2;
        } else {
            return -3;
        }
    }

    /**
     * Switches to Excute and sends one start request (13000) for the item at index, describing the
     * source programme, the transcode URL, the expected size and the save folder. Every caller
     * passes copyIndex, which the failure path relies on, because setErrorByCode and
     * handleCopyFailure read copyIndex.
     */
    private void startCopyItem(int index) {
        changeMode(CopyMode.Excute);
        updateProgress(0);
        TextView title = (TextView) findViewById(R.id.text_copy_content_title);
        if (title != null) {
            title.setText(selectedItems.get(index).getTitle());
        }
        RecordedContent2 content = selectedItems.get(index);

        MoveParams MoveParams = new MoveParams();
        RecordedContent recInfo = ContentDao.findCopyInfoById(getApplicationContext(), content.getObjectId());
        if (recInfo != null) {
            LocalContentsParams contentParams = MoveParams.getLocalContentsParams();
            contentParams.setTitle(recInfo.getTitle());
            // The source URL is the first URI returned by queryDtcpUris, extended by buildCopyUrl
            // with the resolution and bit rates for copyQuality.
            String srcUrl = ContentDao.queryDtcpUris(getApplicationContext(), content.getObjectId()).get(0).url;
            String copyUrl = buildCopyUrl(srcUrl, copyQuality);
            contentParams.setUrl(copyUrl);
            // Expected size in bytes from estimateBytes, for example 2,250,000,000 for 3600
            // seconds at quality 0.
            contentParams.setSupposedMoveSize(String.valueOf(estimateBytes(copyQuality, recInfo.getDuration())));
            contentParams.setServiceID(recInfo.getServiceId());
            if (deviceInfo != null) {
                contentParams.setServerID(deviceInfo.GetUDN());
            }
            contentParams.setBroadcastType(0);
            contentParams.setGenreCodes(new int[]{recInfo.getGenre()});
            contentParams.setDlnaObjectID(recInfo.getObjectId());
            contentParams.setChannelName(recInfo.getChannelName());
            contentParams.setChannelNumber(String.valueOf(recInfo.getChannelNr()));
            contentParams.setChannelTableID(recInfo.getChannelTableId());
            contentParams.setDescription(recInfo.getDescription());
            contentParams.setLongDescription(recInfo.getLongDescription());
            contentParams.setRating(recInfo.getRating());
            contentParams.setCaProgramInfo(recInfo.getCaProgramInfo());
            contentParams.setCopyQuality(copyQuality);
            contentParams.setOffset((int) recInfo.getStartOffset());
            contentParams.setCreationTime(recInfo.getCreationTime());
            // The duration is multiplied by 1000 here; the summary code treats the same value as
            // seconds.
            contentParams.setDuration(recInfo.getDuration() * 1000);
            String contentsSavePath = null;
            String rootPath = null;
            if (FeatureFlags.isMode9()) {
                rootPath = SdCardUtility.getExternalSdCardPath();
            }
            Spinner spinner = (Spinner) findViewById(R.id.dest_spinner);
            // The SD card is used only when the card path exists and spinner position 1 is chosen.
            // copyToSdCard records the choice so an automatic retry can detect a removed card.
            if (rootPath != null && spinner != null && spinner.getSelectedItemPosition() == 1) {
                copyToSdCard = true;
                contentsSavePath = MoveInterface.getContentsPath(this, false);
            } else {
                copyToSdCard = false;
                contentsSavePath = MoveInterface.getContentsPath(this, true);
            }
            MoveParams.setContentsSavePath(contentsSavePath);
            // Requires 100 MiB (104,857,600 bytes) of free space beyond the copy.
            MoveParams.setRequiredFreeDiskSpace(100L * 1024 * 1024);
            contentParams.setDlnaObjectID(recInfo.getObjectId());
            TunerServiceManager.getInstance().sendMessageWithParcel(null, 13000, 0, 0, null, "MoveParams", MoveParams);
        } else {
            AppLogger.logError("StationTV", "selectRecContentInfo " + content.getObjectId() + " recInfo == null");
            setErrorByCode(ERR_COPY_CANCEL);
            handleCopyFailure(false);
        }
    }

    /**
     * Appends resolution and bit-rate parameters to the source URL, so the URL must already
     * contain a query part. Example: "src?id=1" at quality 1 becomes
     * "src?id=1&resolution=720x480&videoBitrate=1500,1500,1200,1000". Any quality other than 1 or
     * 2 uses 1280x720.
     */
    private String buildCopyUrl(String url, int quality) {
        String videoResolution;
        String videoBitrate;
        switch (quality) {
            case 1:
                videoResolution = "720x480";
                videoBitrate = "1500,1500,1200,1000";
                break;
            case 2:
                videoResolution = "320x240";
                videoBitrate = "800,800,400,300";
                break;
            default:
                videoResolution = "1280x720";
                videoBitrate = "4000,4000,3500,3000";
                break;
        }
        String format = "%s&resolution=%s&videoBitrate=%s";
        return String.format(format, url, videoResolution, videoBitrate);
    }

    /**
     * Rebuilds the list from the failed item onward. With resume = true it restarts copying at
     * index 0 of the trimmed list; with resume = false it switches to Confirm_Retry so the user
     * can reselect. Any pending countdown is cancelled first so it cannot fire a second retry.
     */
    private void retryCopy(boolean resume) {
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        // Example: 5 selected with a failure at index 2 keeps items 2, 3 and 4; the failed item
        // becomes index 0. errorIndex is cleared so onPause stops logging an error for it.
        if (errorIndex >= 0) {
            List<RecordedContent2> tmpItems = new ArrayList<>();
            for (int i = errorIndex; i < selectedItems.size(); i++) {
                tmpItems.add(selectedItems.get(i));
            }
            errorIndex = -1;
            selectedItems.clear();
            selectedItems.addAll(tmpItems);
        }
        // allItems becomes the loader's source outside Confirm mode, so a later reload shows only
        // these remaining items.
        allItems.clear();
        allItems.addAll(selectedItems);
        listAdapter.clear();
        for (RecordedContent2 content : selectedItems) {
            content.setDeleted(false);
            listAdapter.add(content.getObjectId());
        }
        listAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetInvalidated();

        // Only the automatic or resumed path counts toward the two-retry limit in
        // handleCopyFailure.
        if (resume) {
            retryCount++;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                listAdapter.getItemAt(i).setIconType(RecordedContent.IconType.Invisible);
            }
            listAdapter.notifyDataSetChanged();
            copyIndex = 0;
            String sdPath = null;
            if (FeatureFlags.isMode9()) {
                sdPath = SdCardUtility.getExternalSdCardPath();
            }
            // If the last copy went to the SD card and the card path is gone, NoSdCard is logged
            // and the failure is handled without contacting the service.
            if (sdPath == null && copyToSdCard) {
                setErrorByCode(ERR_NO_SDCARD);
                CopyLogManager.addCopyLog(getApplicationContext(), copyResult);
                handleCopyFailure(false);
            } else {
                startCopyItem(copyIndex);
            }
        } else {
            changeMode(CopyMode.Confirm_Retry);
        }
    }

    /**
     * Shows percent on the progress bar, the remaining time of the current item, and the finish
     * time of the whole batch. Remaining seconds are rounded up to whole minutes and formatted as
     * HH:mm in GMT so the value reads as a duration.
     */
    private void updateProgress(int percent) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_copy);
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        TextView remainTimeText = (TextView) findViewById(R.id.text_copy_remain_time);
        double remainLength = 0;
        if (remainTimeText != null) {
            // Example: a 100-second item at 33% leaves 100 * 67 / 100 = 67 s, rounded up to 120 s,
            // shown as 00:02; a 3000-second item at 40% leaves 1800 s, shown as 00:30.
            remainLength = (long) selectedItems.get(copyIndex).getDuration() * (100 - percent) / 100;
            remainLength = Math.ceil(remainLength / 60.0) * 60.0;
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis((long) (remainLength * 1000));
            String format = getString(R.string.label_copy_remain_time);
            String message = String.format(format, sdf.format(calendar.getTime()));
            remainTimeText.setText(message);
        }
        TextView timeText = (TextView) findViewById(R.id.text_copy_complete_time_excute);
        if (timeText != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("M/d HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            double totalLength = 0;
            // Adds the full durations of the items after the current one to the current item's
            // remaining seconds, and adds that total to the current time.
            for (int i = copyIndex + 1; i < selectedItems.size(); i++) {
                totalLength += (long) selectedItems.get(i).getDuration();
            }
            totalLength += remainLength;
            calendar.add(Calendar.SECOND, (int) totalLength);
            String format = getString(R.string.label_copy_complete_time);
            summaryTime = String.format(format, sdf.format(calendar.getTime()));
            timeText.setText(Html.fromHtml(summaryTime));
        }
    }

    /**
     * Used when SD access is refused. It sets the spinner back to internal storage, sets
     * destSelection to 0 directly, asks for the internal storage id, and refreshes the summary.
     */
    private void resetDestination() {
        ((Spinner) findViewById(R.id.dest_spinner)).setSelection(0);
        destSelection = 0;
        TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.sendMessageWithParcel(serviceMessenger, 13023, 0, 0, (Object) null, (String) null, (Parcelable) null);
        updateSummary();
    }

    /**
     * Called from CopyWarningDialog's OK. It logs the start (or ManualRetry in Confirm_Retry),
     * trims the list to the selected items and hides their icons. In Confirm mode the first item
     * starts at once; in Confirm_Retry the copy counts are fetched again, and the 9020 reply
     * starts the copy.
     */
    private void startCopy() {
        if (selectedItems.size() == 0) {
            return;
        }
        // The stored marker 1 means a copy is in progress; onPause sets it back to 0.
        if (copyMode == CopyMode.Confirm) {
            CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.Start);
            AppPreferences.putInt(getApplicationContext(), "preference_key_copy_process", 1);
        } else if (copyMode == CopyMode.Confirm_Retry) {
            CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.ManualRetry);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The list is rebuilt from selectedItems alone, so rows not chosen disappear for the rest
        // of the copy.
        listAdapter.clear();
        for (RecordedContent2 content : selectedItems) {
            content.setDeleted(false);
            listAdapter.add(content.getObjectId());
        }
        choiceListView.finishMultiChoice();
        listAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetInvalidated();
        updateSummary();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listAdapter.getItemAt(i).setIconType(RecordedContent.IconType.Invisible);
        }
        listAdapter.notifyDataSetChanged();
        if (copyMode == CopyMode.Confirm_Retry) {
            View view = findViewById(R.id.progress_curtain);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            TunerServiceManager tm = TunerServiceManager.getInstance();
            tm.sendMessageWithParcel(serviceMessenger, 9020, 0, 0, (Object) null, (String) null, (Parcelable) null);
        } else {
            copyIndex = 0;
            startCopyItem(copyIndex);
        }
    }

    /**
     * Logs UserCancel, sets copyResult to match, and asks the service to stop. The 13001 reply
     * then marks the item failed and ends in Complete_Retry. Polling stops now, and the cancel
     * button stays disabled until that reply arrives so the request is not sent twice.
     */
    private void cancelCopy() {
        CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.UserCancel);
        setErrorByCode(ERR_USER_CANCEL);
        TunerServiceManager tm = TunerServiceManager.getInstance();
        tm.sendMessageWithParcel(null, 13001, 0, 0, (Object) null, (String) null, (Parcelable) null);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        Button button = (Button) actionBarView.findViewById(R.id.button_cancel_copy);
        if (button != null) {
            button.setEnabled(false);
        }
    }

    /**
     * Runs when the per-item error dialog goes away. It clears the dialog state and performs any
     * automatic retry the countdown deferred while the dialog was open.
     */
    private void onErrorDialogDismissed() {
        itemErrorDialog = null;
        returningFromChild = false;
        if (retryPending) {
            CopyLogManager.addCopyLog(getApplicationContext(), CopyLogEntry.CopyLogMessage.AutoRetry);
            retryCopy(true);
        }
        retryPending = false;
    }

    /**
     * Shows why items were left out, from the exclusion bits built by CopyListLoader. Values with
     * only bit 1 or bit 2 besides bit 4 (5 and 6) show the single-reason message for bit 1 or 2.
     * The other mixes of two or more bits show the multi-reason message. Every shown caller passes
     * a non-zero value.
     */
    private void showExcludeDialog(int copyExcludeFlag) {
        Bundle args;
        String message = "";
        CopyExcludeDialog dialog = new CopyExcludeDialog();
        switch (copyExcludeFlag) {
            case 1:
            case 5:
                message = getString(R.string.move_exclude_moved_dialog_message);
                break;
            case 2:
            case 6:
                message = getString(R.string.move_exclude_recording_dialog_message);
                break;
            case 3:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                message = getString(R.string.move_exclude_multi_dialog_message);
                break;
            case 4:
                message = getString(R.string.move_exclude_copynever_dialog_message);
                break;
            case 8:
                message = getString(R.string.move_exclude_copycount_one_protection_dialog_message);
                break;
            default:
                break;
        }
        args = new Bundle();
        args.putString("Message", message);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "StationTV");
    }

    /**
     * Maps a service result code to copyResult. Three codes set the pending ErrorComplete marker
     * and send a follow-up query; the 1006, 11007 and 9021 handlers later replace the marker with
     * the final message and log it. Unknown codes, such as the 500 used for a failed start, map to
     * ErrorCancel.
     */
    void setErrorByCode(int errCode) {
        switch (errCode) {
            case 0:
                copyResult = CopyLogEntry.CopyLogMessage.SuccessComplete;
                break;
            case ERR_NO_STORAGE:
                copyResult = CopyLogEntry.CopyLogMessage.NoStorageSpace;
                break;
            case ERR_NO_SDCARD:
                copyResult = CopyLogEntry.CopyLogMessage.NoSdCard;
                break;
            case ERR_USER_CANCEL:
                copyResult = CopyLogEntry.CopyLogMessage.UserCancel;
                break;
            case ERR_KEY_DOWNLOAD:
                copyResult = CopyLogEntry.CopyLogMessage.KeyDownloadFailed;
                break;
            // Example chain: the 11007 reply with arg1 == 0 logs TunerConnectionFailed; otherwise
            // 1006 is sent, and since hasCopyTarget is false its reply logs ErrorCancel or
            // HddConnectionFailed.
            case ERR_COPY_COMPLETE: {
                copyResult = CopyLogEntry.CopyLogMessage.ErrorComplete;
                hasCopyTarget = false;
                TunerServiceManager tm = TunerServiceManager.getInstance();
                tm.sendMessageWithParcel(null, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
                break;
            }
            // Asks at once whether the current item still exists; the 9021 reply logs
            // ErrorotherUsing when arg1 == 0, or NoRecordContent otherwise.
            case ERR_OTHER_USING: {
                copyResult = CopyLogEntry.CopyLogMessage.ErrorComplete;
                pendingResult = CopyLogEntry.CopyLogMessage.ErrorotherUsing;
                TunerServiceManager tm1;
                RecordedContent2 content = selectedItems.get(copyIndex);
                if (content != null) {
                    String objectId = content.getObjectId();
                    tm1 = TunerServiceManager.getInstance();
                    tm1.sendMessageWithIntAndString(null, 9021, 0, 0, null, null, 0, "ObjectId", objectId);
                } else {
                    copyResult = CopyLogEntry.CopyLogMessage.NoRecordContent;
                }
                break;
            }
            // Remembers the current item so that, when the device reports usable storage in the
            // 1006 reply, its existence is checked with 9021 before ErrorCancel or NoRecordContent
            // is logged.
            case ERR_COPY_CANCEL: {
                copyResult = CopyLogEntry.CopyLogMessage.ErrorComplete;
                hasCopyTarget = true;
                copyTargetId = null;
                RecordedContent2 content = selectedItems.get(copyIndex);
                if (content != null) {
                    copyTargetId = content.getObjectId();
                }
                pendingResult = CopyLogEntry.CopyLogMessage.ErrorCancel;
                TunerServiceManager tm2 = TunerServiceManager.getInstance();
                tm2.sendMessageWithParcel(null, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
                break;
            }
            case ERR_TUNER:
                copyResult = CopyLogEntry.CopyLogMessage.TunerConnectionFailed;
                break;
            default:
                copyResult = CopyLogEntry.CopyLogMessage.ErrorCancel;
                break;
        }
    }

    /**
     * This action mode adds no menu items and handles none.
     */
    @Override
    public boolean onCreateMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called when the action-mode custom view is ready. It wires that view's start button to the
     * same validation and dialogs as the action-bar start button, and returns false.
     */
    @Override
    public boolean isPopupEnabled() {
        View v = choiceListView.getCustomView();
        Button button = (Button) v.findViewById(R.id.button_start_copy);
        if (button == null) {
            return false;
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                int ret = validateCopy();
                if (ret == 0) {
                    CopyWarningDialog dialog = new CopyWarningDialog();
                    dialog.show(getFragmentManager(), "StationTV");
                } else {
                    CopyErrorDialog dialog = new CopyErrorDialog();
                    Bundle args = new Bundle();
                    switch (ret) {
                        case -1:
                            message = getString(R.string.message_start_copy_error_size);
                            break;
                        case -2:
                            message = getString(R.string.message_start_copy_error_time);
                            break;
                        case -3:
                            message = getString(R.string.message_start_copy_error_timesize);
                            break;
                        case -4:
                            message = getString(R.string.message_start_copy_error_noselect);
                            break;
                        default:
                            message = "";
                            message += getString(R.string.message_start_copy_error_copycount1);
                            message += getString(R.string.message_start_copy_error_copycount2, ret);
                            message += getString(R.string.message_start_copy_error_copycount3, ret);
                            break;
                    }
                    args.putString("Message", message);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "StationTV");
                }
            }
        });

        return false;
    }

    /**
     * Select-all checks every row silently and marks each item selected, then refreshes the
     * summary once. Release ends action mode, which clears the marks in onActionModeDestroyed.
     */
    @Override
    public boolean onPopupItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_select_all:
                selectionSilenced = true;
                choiceListView.checkAllItems();
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    choiceListView.setItemChecked(i, true);
                    listAdapter.getItemAt(i).setDeleted(true);
                }
                listAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetInvalidated();
                selectionSilenced = false;
                updateSummary();
                break;
            case R.id.menu_item_select_release:
                choiceListView.finishMultiChoice();
                break;
        }

        return false;
    }

    /**
     * Binds the sort spinner in the action-mode view to sortType and mirrors its changes into the
     * action-bar spinner, like the listener in setupActionBar.
     */
    @Override
    public boolean onPrepareMenu(Menu menu) {
        View view = choiceListView.getCustomView();
        sortSpinnerMode = (Spinner) view.findViewById(R.id.sort_spinner);
        if (sortSpinnerMode != null) {
            sortSpinnerMode.setSelection(ATCopyConfirmActivity.sortType);
            sortSpinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppLogger.logError("StationTV", "sortSpinnerActionMode_ onItemSelected " + position);
                    if (ATCopyConfirmActivity.sortType != position) {
                        sortList(position);
                    }

                    if (sortSpinnerBar != null) {
                        sortSpinnerBar.setSelection(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        return false;
    }

    /**
     * Leaving action mode clears every item's selected flag, so the summary drops to zero.
     */
    @Override
    public void onActionModeDestroyed() {
        for (int i = 0; i < listAdapter.getCount(); i++) {
            RecordedContent2 contentInfo = listAdapter.getItemAt(i);
            if (contentInfo != null) {
                contentInfo.setDeleted(false);
            }
        }
        listAdapter.notifyDataSetChanged();
        updateSummary();
    }

    /**
     * Keeps each item's selected flag in step with its row check, then rebuilds selectedItems and
     * the summary. Bulk operations set selectionSilenced so they can do this once at the end
     * instead.
     */
    @Override
    public boolean onItemCheckedChanged(ActionMode mode, View view, int position, long id, boolean checked) {

        if (selectionSilenced) {
            return false;
        }

        AppLogger.logError("StationTV", "onItemCheckedStateChanged position = " + position + ", id = " + id + ", checked = " + checked);
        RecordedContent2 contentInfo = listAdapter.getItemAt(position);
        if (contentInfo != null) {
            contentInfo.setDeleted(checked);
        }
        listAdapter.notifyDataSetChanged();
        selectedItems.clear();
        selectedItems = collectChecked();
        updateSummary();
        return false;
    }

    /**
     * Expected size in bytes: duration * rate * 1000 / 8, with rate 5000 for the default quality,
     * 2200 for quality 1 and 1400 for quality 2. Example: 3600 seconds at quality 1 gives
     * 990,000,000 bytes.
     */
    private long estimateBytes(int quality, int duration) {
        float rate;
        switch (quality) {
            case 1:
                rate = 2200.0F;
                break;
            case 2:
                rate = 1400.0F;
                break;
            default:
                rate = 5000.0F;
                break;
        }
        return (long) ((long) duration * rate * 1000.0F / 8.0F);
    }

    /**
     * Worker thread that builds the list of copy candidates. In Confirm mode it queries the
     * programmes named in the intent; otherwise it uses allItems. It applies copy counts, drops
     * items that cannot be copied while building the exclusion bits, then replaces copyTargets and
     * posts the outcome to uiHandler.
     */
    private class CopyListLoader extends Thread {
        /**
         * Passed through to searchContentsByServer; reloadList supplies sortAscending here.
         */
        private boolean fromCache = true;
        private boolean cancelled = false;
        private ArrayList<CopyCountInfo> copyCounts;

        public CopyListLoader(boolean fromCache, ArrayList<CopyCountInfo> copyCounts) {
            this.fromCache = fromCache;
            this.copyCounts = copyCounts;
        }

        /**
         * Only sets a flag; run checks it before each item and before each step that touches
         * shared state, so callers must join to wait for the stop.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            boolean showProtectDialog = false;
            // Cleared at the start so collectChecked returns nothing until uiHandler marks the new
            // list as loaded.
            listLoaded = false;
            List<RecordedContent2> copyItems = new ArrayList<>();
            List<RecordedContent2> items;
            // Builds one "objectId = ?" term per id, joined with OR; for 3 ids the selection is
            // "objectId = ? OR objectId = ? OR objectId = ?" with the ids as arguments, sorted
            // newest first.
            if (copyMode == CopyMode.Confirm) {
                Intent intent = getIntent();
                String[] args = {"objectId", "title", "creationTime", "duration", "recordedState", "recordingState", "protection", "channelTableID", "copyCount",};
                List<String> copyContents = intent.getStringArrayListExtra("KEY_COPY_CONTENTS");
                String selection = "";
                for (int i = 0; i < copyContents.size(); i++) {
                    if (!selection.isEmpty()) {
                        selection += " OR ";
                    }
                    selection += "objectId = ?";
                }
                String[] selectionArgs = copyContents.toArray(new String[0]);
                items = ContentDao.queryItems(getApplicationContext(), args, selection, selectionArgs, "creationTime DESC");
            } else {
                items = new ArrayList<>();
                items.addAll(allItems);
            }
            // Copy counts are matched to items by object id, stopping at the first match.
            if (copyCounts != null && items != null) {
                for (RecordedContent2 content : items) {
                    for (CopyCountInfo copyCountInfo : copyCounts) {
                        if (copyCountInfo.getObejctId().equals(content.getObjectId())) {
                            content.setCopyCount(copyCountInfo.getCopyCount());
                            break;
                        }
                    }
                }
            }
            // Exclusion bits: 1 = already moved, 2 = recording, 4 = copy never, 8 = last copy protected
            int showDialog = 0;
            if (items != null) {
                List<RecordedContent2> copyContents = new ArrayList<>();
                // Lists what already exists from this device's UDN; an item whose object id equals
                // one of these entries' getDesiredRecordQualityName counts as already moved. The
                // item is hidden, which keeps it out of the rows, and bit 1 is set.
                RecordedContentQuery.searchContentsByServer(getApplicationContext(), copyContents, deviceInfo.GetUDN(), fromCache);
                for (int i = 0; i < items.size(); i++) {
                    if (cancelled) {
                        return;
                    }
                    boolean found = false;
                    RecordedContent2 item = items.get(i);
                    for (RecordedContent2 copyContent : copyContents) {
                        if (item.getObjectId().equals(copyContent.getDesiredRecordQualityName())) {
                            found = true;
                        }
                    }
                    if (found) {
                        showDialog |= 1;
                        item.setVisible(false);
                    } else {
                        item.setVisible(true);
                    }
                    // Items being recorded set bit 2 and are never added as candidates.
                    if (item.isRecordingFlag()) {
                        showDialog |= 2;
                    } else {
                        // A count of 1 on a protected item sets bit 8 and skips it. An unprotected
                        // one is kept but raises the protect warning.
                        if (item.getCopyCount() == 1) {
                            if (item.isProtected()) {
                                showDialog |= 8;
                                continue;
                            }
                            showProtectDialog = true;
                        }
                        // Items with a count of 1 or more become candidates. A count of 0 or less
                        // sets bit 4 and leaves the item out.
                        if (item.getCopyCount() >= 1 ) {
                            copyItems.add(item);
                            item.setIconType(RecordedContent.IconType.Invisible);
                        } else {
                            showDialog |= 4;
                        }
                    }
                }
                AppLogger.logError("StationTV", "ATCopyConfirmActivity: copy list " + copyItems.size());
            } else {
                AppLogger.logError("StationTV", "ATCopyConfirmActivity: copy list null");
            }
            if (cancelled) {
                return;
            }
            // The candidate list and its index map are replaced together under listLock, so
            // collectChecked never reads a half-built list.
            synchronized (listLock) {
                copyTargets.clear();
                copyTargets.addAll(copyItems);
                rebuildIndexMap();
            }
            if (cancelled) {
                return;
            }
            // arg1 carries the protect-warning flag and arg2 the exclusion bits. Nothing is posted
            // after cancel or once onDestroy has cleared uiHandler.
            Message message = Message.obtain();
            message.arg1 = (showProtectDialog) ? 1 : 0;
            message.arg2 = showDialog;
            if (uiHandler != null) {
                uiHandler.sendMessage(message);
            }
        }
    }

    /**
     * Position of the destination spinner: 0 is internal storage, 1 the SD card.
     */
    private int destSelection = 0;
    /**
     * The single running list loader, or null; every start path cancels and joins the previous one
     * first.
     */
    private CopyListLoader copyListLoader = null;
    /**
     * Guards copyTargets and the index map between the loader thread and collectChecked.
     */
    private Object listLock = new Object();
    private boolean listLoaded = false;
    private boolean sortAscending = true;
    /**
     * Created once in onCreate and set to null in onDestroy; requests sent with it get their
     * replies in handleMessage.
     */
    private Messenger serviceMessenger = null;
    /**
     * Storage id from the latest 13023 reply. storageIds records each id whose list load has
     * finished, and uiHandler uses it to decide which dialogs to show again.
     */
    private String storageId = null;
    private List<String> storageIds = new ArrayList<String>();
    /**
     * Shows the destination row when a card is mounted. On eject it hides the row and moves the
     * spinner to internal storage, whose listener then requests the internal storage id. Both
     * cases refresh the summary.
     */
    private BroadcastReceiver sdCardReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.logError("StationTV", "SDCardMountReceiver: " + intent.getAction() + ", path = " + intent.getData().getPath());
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                View view = findViewById(R.id.dest_root);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                View view = findViewById(R.id.dest_root);
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
                Spinner spinner = (Spinner) findViewById(R.id.dest_spinner);
                if (spinner != null) {
                    spinner.setSelection(0);
                }
            }
            updateSummary();
        }
    };

    /**
     * Runs on the main thread after CopyListLoader finishes. It builds the adapter from the
     * ordered object ids, applies the current sort, decides which warning dialogs to show for this
     * storage, and then marks the list loaded with every row selected.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String[] tempList;
            int state;
            Bundle args;
            MoveWarningDialog dialog;

            boolean showProtectDialog = (message.arg1 == 1) ? true : false;
            int showExcludeDialog = message.arg2;

            // The key order of indexByObjectId is the copyTargets order, so rows appear in loader
            // order until sortList reorders them.
            tempList = indexByObjectId.keySet()
                    .toArray(new String[indexByObjectId.size()]);
            objectIds.clear();
            objectIds.addAll(Arrays.asList(tempList));

            listAdapter = new ContentAdapter(getApplicationContext(),
                    R.layout.list_item_copy_confirm_content, objectIds,
                    indexByObjectId, copyTargets);
            listAdapter.setListView(getListView());
            listAdapter.setShowHeader(false);
            listAdapter.setSelectionMode(4);
            listAdapter.setViewType(0);
            setListAdapter(listAdapter);
            // The sort is applied from whichever spinner is active, action mode or action bar.
            if (choiceListView.isActionModeActive()) {
                if (sortSpinnerMode != null) {
                    sortList(sortSpinnerMode.getSelectedItemPosition());
                }
            } else {
                if (sortSpinnerBar != null) {
                    sortList(sortSpinnerBar.getSelectedItemPosition());
                }
            }

            // State 0 means no load has finished before, so every warning applies. State 1 means a
            // storage not seen before, so only the already-moved bit is kept (for example 5 & 1 =
            // 1). State 2 means a storage already loaded, so nothing is shown again.
            if (storageIds.size() == 0) {
                state = 0;
            } else if (!storageIds.contains(storageId)) {
                state = 1;
            } else {
                state = 2;
            }

            if (state == 1) {
                showExcludeDialog &= 1;
            }
            if (state == 2) {
                showExcludeDialog = 0;
            }
            // The protect warning is only shown on the first load; it passes the exclusion bits on
            // so its dismissal shows the exclude dialog next.
            if (showProtectDialog && state == 0) {
                dialog = new MoveWarningDialog();
                args = new Bundle();
                args.putInt("CopyExcludeFlag", showExcludeDialog);
                args.putBoolean("StartCopyFlag", false);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "StationTV");
            } else {
                if (showExcludeDialog != 0) {
                    showExcludeDialog(showExcludeDialog);
                }
            }
            View view = findViewById(R.id.progress_curtain);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            // listLoaded must be true before collectChecked runs, otherwise it would return an
            // empty selection.
            listLoaded = true;

            storageIds.add(storageId);
            selectedItems.clear();
            selectedItems = null;
            selectedItems = collectChecked();
            updateSummary();
            checkAllItems();
        }
    };

    /**
     * Confirms cancelling a running copy. OK calls cancelCopy on the host activity, and Cancel or
     * Back just closes the dialog.
     */
    public static final class CopyCancelDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getString(R.string.message_copy_cancel);
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setMessage(message)
                    .setNegativeButton(R.string.label_general_cancel, this)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Dismisses on the key release only, and returning true consumes every key, so the
            // default back handling never also runs.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
                Activity activity = getActivity();
                if (null != activity) {
                    if (activity instanceof ATCopyConfirmActivity) {
                        ((ATCopyConfirmActivity) activity).cancelCopy();
                    }
                }
            } else if (which == Dialog.BUTTON_NEGATIVE) {
                dismiss();

            }
        }
    }

    /**
     * Shown from the finish button. OK closes the host with RESULT_OK, and outside touches do not
     * dismiss it.
     */
    public static final class CopyCompleteDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getString(R.string.message_copy_complete_app_finish);
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
                Activity activity = getActivity();
                if (null != activity) {
                    activity.setResult(Activity.RESULT_OK, null);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Shows the validation error text passed in the "Message" argument.
     */
    public static final class CopyErrorDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("Message");
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
            }
        }
    }

    /**
     * Final warning before copying; only OK starts the copy, through startCopy on the host.
     */
    public static final class CopyWarningDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.copy_warning_dialog_title)
                    .setMessage(R.string.copy_warning_dialog_message)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
                Activity activity = getActivity();
                if (null != activity) {
                    if (activity instanceof ATCopyConfirmActivity) {
                        ((ATCopyConfirmActivity) activity).startCopy();
                    }
                }
            }
        }
    }

    /**
     * Shows the exclusion text chosen by showExcludeDialog from its "Message" argument.
     */
    public static final class CopyExcludeDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("Message");
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
            }
        }
    }

    /**
     * Asks for SD card access. The positive button opens the system directory picker with request
     * code 2, whose result onActivityResult persists. Cancel or Back moves the destination back to
     * internal storage.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final class SdcardPermissionDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.view_sdcard_permission, null);
            AlertDialog dialog =
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.label_sdcard_permission)
                            .setView(layout)
                            .setPositiveButton(R.string.label_setting_title, this)
                            .setNegativeButton(R.string.label_general_cancel, this)
                            .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                    resetSpinner();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
                // Playback is stopped first on supported builds, and the slide panel is marked
                // visible, which keeps a 6002 message from closing the screen while the picker is
                // open.
                if (FeatureFlags.isSupported()) {
                    PlaybackController.stopPlayback((Messenger) null);
                }
                SlideStateManager.setPanelVisible(true);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Requests a persistable grant so the picked directory can be kept across restarts
                // by persistPickedDirectory.
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                getActivity().startActivityForResult(intent, 2);
                AppLogger.logError("StationTV", "SdcardPermissionDialog Intent.ACTION_OPEN_DOCUMENT_TREE");
            } else {
                dismiss();
                resetSpinner();
            }
        }

        /**
         * Calls resetDestination on the host when it is this activity.
         */
        private void resetSpinner() {
            Activity activity = getActivity();
            if (null != activity) {
                if (activity instanceof ATCopyConfirmActivity) {
                    ((ATCopyConfirmActivity) activity).resetDestination();
                }
            }
        }
    }

    /**
     * Shows one item's title and error text with a close button. Its onDestroy tells the host it
     * is gone, so the host can clear its reference and run a deferred automatic retry.
     */
    public static final class CopyItemErrorDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("ErrorMessage");
            String title = getArguments().getString("Title");
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout = inflater.inflate(R.layout.dialog_copy_error, null);
            TextView textView;
            textView = (TextView) layout.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }
            textView = (TextView) layout.findViewById(R.id.error_text);
            if (textView != null) {
                textView.setText(message);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.label_copyitem_error_title);
            builder.setPositiveButton(R.string.label_close, null);
            final AlertDialog dialog = builder.create();
            dialog.setView(layout);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
            }
        }

        /**
         * Runs however the dialog is closed, including Back and outside touches, so the host
         * always clears itemErrorDialog.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            Activity activity = getActivity();
            if (null != activity) {
                if (activity instanceof ATCopyConfirmActivity) {
                    ((ATCopyConfirmActivity) activity).onErrorDialogDismissed();
                }
            }
        }
    }

    /**
     * Warns about items with a copy count of 1. Afterwards it shows the exclude dialog when
     * CopyExcludeFlag is non-zero, and starts copying from index 0 when StartCopyFlag is set. Only
     * the OK button starts copying.
     */
    public static final class MoveWarningDialog extends DialogFragment implements
            DialogInterface.OnClickListener,
            DialogInterface.OnKeyListener {
        private int mCopyExcludeFlag = 0;
        private boolean mIsStartCopy = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mCopyExcludeFlag = getArguments().getInt("CopyExcludeFlag");
            mIsStartCopy = getArguments().getBoolean("StartCopyFlag");
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.move_warning_dialog_title)
                    .setMessage(R.string.move_warning_dialog_message)
                    .setPositiveButton(R.string.label_general_ok, this)
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back dismisses without starting the copy, but still shows the exclude reasons.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                    if (mCopyExcludeFlag != 0) {
                        Activity activity = getActivity();
                        if (null != activity) {
                            if (activity instanceof ATCopyConfirmActivity) {
                                ((ATCopyConfirmActivity) activity).showExcludeDialog(mCopyExcludeFlag);
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                dismiss();
                Activity activity = getActivity();
                if (null != activity) {
                    if (activity instanceof ATCopyConfirmActivity) {
                        ATCopyConfirmActivity copyConfirmActivity =
                                (ATCopyConfirmActivity) activity;
                        if (mCopyExcludeFlag != 0) {
                            copyConfirmActivity.showExcludeDialog(mCopyExcludeFlag);
                        }
                        // StartCopyFlag is set only by the Confirm_Retry copy-count reply. Copying
                        // restarts at index 0 of the list startCopy trimmed.
                        if (mIsStartCopy) {
                            copyConfirmActivity.copyIndex = 0;
                            copyConfirmActivity.startCopyItem(copyConfirmActivity.copyIndex);
                        }
                    }
                }
            }
        }

        /**
         * An outside touch cancels the dialog and shows the exclude reasons, without starting a
         * copy.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mCopyExcludeFlag != 0) {
                Activity activity = getActivity();
                if (null != activity) {
                    if (activity instanceof ATCopyConfirmActivity) {
                        ((ATCopyConfirmActivity) activity).showExcludeDialog(mCopyExcludeFlag);
                    }
                }
            }
        }
    }

}
