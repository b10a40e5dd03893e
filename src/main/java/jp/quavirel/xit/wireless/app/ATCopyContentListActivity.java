/*
 * Lists the recordings copied to internal storage or to an SD card, and lets the user play, edit,
 * protect, unprotect or delete them. The list can show a flat sorted list, groups keyed by the
 * database label column, or groups keyed by genre, and the user can open one group at a time. A
 * FilterTask builds each view on a background thread from recordList and indexMap, which
 * reloadAdapters fills under the activity's lock; onFilterResult then copies the task's temporary
 * collections into the live lists on the UI thread. Delete and protect requests go to the tuner
 * service as messages, and the replies come back through handleMessage, which also fills
 * thumbnails and logos for visible rows and reloads when the database changes. Selection runs in a
 * multi-choice action mode: checked positions map to object ids or group names, and each checked
 * row's file size feeds the size bar.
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
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quavirel.broadcast.MoveInterface;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.GenreUtils;
import jp.quavirel.xit.common.ListActionModeController;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferencesTab;

public class ATCopyContentListActivity extends ListActivity implements AdapterView.OnItemClickListener, ListActionModeController.ActionItemCallback, ListActionModeController.ActionModeCallback, MessageHandler//
{

  /**
   * Custom action-bar view inflated in setupActionBar that holds the storage tabs and the plain
   * title. setFilterMode, updateTitle and resetTab2 look views up in it, so it must exist before
   * any of them runs.
   */
  protected View                                                   actionBarView                 = null;
  /**
   * All copied recordings of the current storage, refilled by reloadAdapters. indexMap stores
   * positions into this list, so both must be rebuilt together or lookups land on the wrong
   * record.
   */
  private List<RecordedContent2>                                   recordList                    = new LinkedList<RecordedContent2>();
  private MultiChoiceListView                                      listView                      = null;
  private ProgressDialog                                           progressDialog                = null;
  /**
   * Object ids gathered by collectSelectedPaths for one delete or protect run. Cleared again when
   * the run completes, fails to send or is cancelled.
   */
  private ArrayList<String>                                        selectedPaths                 = new ArrayList<String>();

  /**
   * Static, so it outlives this instance. onResume clears it after the first resume; together with
   * isFirstPlay it decides whether that first resume skips reloading.
   */
  private static boolean                                           isFirstShow                   = true;
  /**
   * Number of per-item replies received during a delete or protect run, written into the progress
   * dialog. Each run resets it to 0 before sending.
   */
  private int                                                      progressCount                 = -1;
  /**
   * Target state for protectSelected: true sets protection, false clears it. It also picks the
   * progress dialog's message.
   */
  private boolean                                                  protectMode                   = true;
  /**
   * Reset to false in onCreate. While true, 13012 replies are logged but don't advance the
   * progress bar.
   */
  private boolean                                                  updatePending                 = false;
  /**
   * Highest error code seen during a delete run: 0 none, 1 after an item reply of 501, 3 when a
   * selected item is still recording. Lower codes never overwrite higher ones, and finishDelete
   * picks its toast from the final value.
   */
  private int                                                      removeResult                  = 0;
  /**
   * The running FilterTask. Every new filter, sort or group request cancels it first, so results
   * from a stale task are never applied.
   */
  private FilterTask                                               loadTask                      = null;

  /**
   * Maps objectId to its index in recordList and is rebuilt by rebuildIndexMap. findRecord and the
   * sort comparator resolve list entries through it.
   */
  private LinkedHashMap<String, Integer>                       indexMap                      = new LinkedHashMap<String, Integer>();
  /**
   * Group name to member object ids for the group-list view, in the order the grouping query
   * produced. GroupAdapter shows this same map object.
   */
  private LinkedHashMap<String, ArrayList<String>>                 groupMap                      = new LinkedHashMap<String, ArrayList<String>>();
  /**
   * Object ids shown in the flat view, already in sorted order; contentAdapter is built over this
   * list in that view.
   */
  private ArrayList<String>                                        itemPaths                     = new ArrayList<String>();
  /**
   * Object ids of the single group being shown, sorted; contentAdapter is built over this list in
   * that view.
   */
  private ArrayList<String>                                        flatPaths                     = new ArrayList<String>();

  private LinkedHashMap<Integer, Long>                         pendingIds                    = new LinkedHashMap<Integer, Long>();
  /**
   * Maps list position to the size in GB of the checked row's files; updateSizeBar sums the
   * values. Keys are positions, so entries only fit the adapter they were measured against; the
   * map is cleared whenever action mode starts or ends.
   */
  private LinkedHashMap<Integer, Double>                       selectedSizes                 = new LinkedHashMap<Integer, Double>();

  /**
   * Holds the Wi-Fi lock taken in onResume and released in onPause.
   */
  private WifiLockHolder                                           connectionState               = new WifiLockHolder();
  /**
   * onResume calls begin on it, onUserLeaveHint calls apply, and both startActivity overrides call
   * cancel. onPause and onUserLeaveHint test isApplied to decide whether the user left the app.
   */
  private PendingFlag                                              lifecycleHelper               = new PendingFlag();

  /**
   * Filter command of the last started FilterTask: BODY for the flat list, GROUP for label
   * grouping, NONE for genre grouping. Back inside an open group reruns this command to return to
   * the same grouping.
   */
  private int                                                      currentMode                   = 0;
  /**
   * What the list currently shows: BODY is the flat list, GROUP the list of groups, NONE the items
   * of one group, and -1 means reloadFilter has not run yet. Spinner listeners ignore selections
   * while it is -1, so selections made during setup don't start a filter.
   */
  private int                                                      filterMode                    = -1;
  /**
   * Position of the open group in groupMap's order. setFilterMode resets it to -1 for any view
   * other than NONE.
   */
  private int                                                      selectedIndex                 = -1;

  /**
   * Adapter for the flat and single-group views. onFilterResult builds a new one per result;
   * showLoading drops it, so thumbnail and logo replies that arrive during a reload are ignored.
   */
  private MappedRecordAdapter                                      contentAdapter                = null;
  /**
   * Adapter for the group-list view; set to null whenever a row list is shown.
   */
  private GroupAdapter                                             groupAdapter                  = null;

  /**
   * Set once the activity has chosen to finish with result -8, so Back and onUserLeaveHint don't
   * finish twice.
   */
  private boolean                                                  finishing                     = false;                                         //!< 終了中
  /**
   * Blocks a second launch of the edit screen; cleared when that screen's result (request 1) comes
   * back.
   */
  private boolean                                                  isStartingEdit                = false;
  /**
   * While true, onItemCheckedChanged returns at once. Bulk check changes (select all, restoring a
   * selection) use it to skip per-row file scans.
   */
  private boolean                                                  suppressSelection             = false;
  /**
   * Set when the editor opens. The next single-group result retitles the view from the group key
   * before clearing it; group-list and flat results just clear it.
   */
  private boolean                                                  needFilterRefresh             = false;
  /**
   * Object ids or group names that were checked before a refilter. restoreSelection uses them to
   * recheck rows by identity rather than position; cleared after each result.
   */
  private Set<String>                                              checkedKeys                   = null;

  /**
   * First visible position to restore after a refilter, or -1 for none. listOffset is that row's
   * top edge in pixels.
   */
  private int                                                      listPosition                  = -1;
  private int                                                      listOffset                    = 0;

  // フィルタ処理結果の一時領域
  private LinkedHashMap<String, ArrayList<String>>                 groupTemp                     = new LinkedHashMap<String, ArrayList<String>>();
  /**
   * Together with groupTemp, written by FilterTask off the UI thread and copied into the live
   * lists by onFilterResult, which then clears them.
   */
  private ArrayList<String>                                        itemTemp                      = new ArrayList<String>();
  private ArrayList<String>                                        flatTemp                      = new ArrayList<String>();

  /**
   * Static, so a new instance opens the sort spinner on the last choice. Per SortComparator: 0 is
   * descending creation time, 1 ascending creation time, 2 ascending title.
   */
  private static int                                               sortIndex;

  /**
   * 0 is internal storage and 1 the SD card. It selects which rows the queries load, the contents
   * directory used for sizes, and the free-space figure.
   */
  private int                                                      storageIndex                  = 0; // 0:内部ストレージ

  /**
   * Reply channel passed to the tuner service. Created in onResume and dropped in onPause.
   */
  private Messenger                                                messenger                     = null;

  /**
   * True for 20 seconds after a first Back press on channel index 3; a second Back inside that
   * window closes with result -1.
   */
  private boolean                                                  backPressArmed                = false;
  /**
   * Name of the last group opened from the group list, used to reopen the group with the same name
   * after a storage tab switch.
   */
  private String                                                   selectedGroupKey              = null;
  /**
   * Set by a tab switch while a group is open. The next result then looks for selectedGroupKey in
   * the newly built groupMap.
   */
  private boolean                                                  needRestoreGroup              = false;

  /**
   * Set when the connect message (what 0) arrives. Tab switches only reload once it is true, and
   * the first-play timer binds again if it is still false.
   */
  private boolean                                                  serviceConnected              = false;
  /**
   * Static copy of the "IsFirst" extra. While set: the first resume skips the reload, onDestroy
   * unbinds every service, and on channel index 3 playback opens ATScreenActivity instead of
   * returning to the caller.
   */
  public static boolean                                            isFirstPlay                   = true;
  /**
   * One-shot 5-second timer started on first play to retry the service binding.
   */
  private CountDownTimer                                           timeoutTimer                  = null;

  /**
   * These three codes serve both as view shapes in filterMode and as filter commands in
   * currentMode and FilterTask parameters.
   */
  private static final int                                         FILTER_TASK_BODY              = 0;
  private static final int                                         FILTER_TASK_GROUP             = 1;
  private static final int                                         FILTER_TASK_NONE              = 2;

  /**
   * Created only when this activity installs the slide callback; otherwise it stays null and
   * onDestroy skips unregistering it.
   */
  BroadcastReceiver                                                screenOffReceiver             = null;

  /**
   * Object id from the "ObjectId" extra. The first filter result scrolls to the matching row, then
   * the field is cleared.
   */
  private String                                                   showContentId                 = null;

  /**
   * SDカードの状態変化を捕捉する.
   */
  private BroadcastReceiver                                        mountReceiver                 = new BroadcastReceiver() {
                                                                                                   @Override
                                                                                                   public void onReceive(Context context, Intent intent)//
                                                                                                   {
                                                                                                     // Runs on media mount or eject for file: URIs. Mount
                                                                                                     // shows the storage tabs and hides the plain title;
                                                                                                     // eject does the reverse and shows the filter panel
                                                                                                     // again unless a single group is open. Both end on
                                                                                                     // the internal tab; changing tabs fires onTabChanged
                                                                                                     // only when the SD tab was current. The free-space
                                                                                                     // text is then refreshed.
                                                                                                     AppLogger.logError("StationTV", "SDCardMountReceiver: " + intent.getAction() + ", path = " + intent.getData().getPath());

                                                                                                     int version = Build.VERSION.SDK_INT;
                                                                                                     View actionbar_title = actionBarView.findViewById(R.id.actionbar_title);
                                                                                                     View name = findViewById(R.id.filter_name_text);
                                                                                                     View root = findViewById(R.id.filter_root);
                                                                                                     TabHost host = (TabHost) actionBarView.findViewById(R.id.tabhost);
                                                                                                     if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                                                                                                       if (filterMode == FILTER_TASK_NONE) {
                                                                                                         name.setVisibility(View.VISIBLE);
                                                                                                         if (root != null) {
                                                                                                           root.setVisibility(View.INVISIBLE);
                                                                                                         }
                                                                                                       }
                                                                                                       actionbar_title.setVisibility(View.GONE);
                                                                                                       host.setVisibility(View.VISIBLE);
                                                                                                     } else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                                                                                                       name.setVisibility(View.GONE);
                                                                                                       actionbar_title.setVisibility(View.VISIBLE);
                                                                                                       host.setVisibility(View.GONE);
                                                                                                       if (filterMode == FILTER_TASK_NONE) {
                                                                                                         if (root != null) {
                                                                                                           root.setVisibility(View.INVISIBLE);
                                                                                                         }
                                                                                                       } else {
                                                                                                         if (root != null) {
                                                                                                           root.setVisibility(View.VISIBLE);
                                                                                                         }
                                                                                                       }
                                                                                                     }
                                                                                                     storageIndex = 0;
                                                                                                     host.setCurrentTab(storageIndex);
                                                                                                     updateStorageInfo();
                                                                                                   }
                                                                                                 };

  @Override
  protected void onCreate(Bundle savedInstanceState)//
  {
    AppLogger.logError("StationTV", "onCreate");
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays until FeatureFlags
    // reports ready.
    super.onCreate(savedInstanceState);

    if (!FeatureFlags.isReady()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    finishing = false;
    updatePending = false;
    // The action bar is built before the content view exists; the spinners below are looked up
    // after setContentView.
    setupActionBar();

    setContentView(R.layout.activity_copy_content_list);

    // filter
    Spinner spinnerFilter = (Spinner) findViewById(R.id.filter_spinner);
    if (spinnerFilter != null) {
      spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)//
        {
          // Ignored until reloadFilter has set filterMode, so the selection the spinner reports
          // during setup doesn't start a second filter.
          if (filterMode != -1) {
            onFilterSelected(position);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)//
        {
        }
      });
    }
    // sort
    Spinner spinnerSort = (Spinner) findViewById(R.id.sort_spinner);
    if (spinnerSort != null) {
      // Restores the static sortIndex so a new instance starts on the last sort choice.
      spinnerSort.setSelection(sortIndex);
      spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)//
        {
          if (filterMode != -1) {
            onSortChanged(position);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)//
        {
        }
      });
    }

    // No scroll position to restore for the first result.
    listPosition = -1;
    listOffset = 0;

    ListView lv = getListView();
    lv.setOnItemClickListener(this);

    // 選択機能
    if (lv instanceof MultiChoiceListView) {
      // Selection works only when the layout's list is a MultiChoiceListView. The activity
      // registers itself for check changes, menus and the popup, and methods that use listView
      // rely on this branch having run.
      listView = (MultiChoiceListView) lv;
      listView.setMultiChoiceListViewListener(this);
      listView.setMultiChoiceCustomViewListener(this);
      listView.setActionModeMenuId(R.menu.menu_rec_list_action_mode);
      listView.setCustomViewLayoutId(R.layout.view_text_spinner_action_mode);
      listView.setCustomViewPopupMenuId(R.menu.menu_action_mode_spinner_popup);
      listView.enableMultiChoice(this);
    }

    getWindow().setBackgroundDrawableResource(R.drawable.channel_list_gb_at);

    SlideStateManager.registerActivity(this);

    screenOffReceiver = null;

    // Shows internal storage's free space before any list loads.
    updateStorageInfo();

    IntentFilter mountReceiverFilter = new IntentFilter();
    mountReceiverFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    mountReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // Mount and eject intents carry file: URIs, and a filter that names no data scheme would not
    // match intents that have data.
    mountReceiverFilter.addDataScheme("file");
    this.registerReceiver(mountReceiver, mountReceiverFilter);

    // Read on every creation, so a new launch without the extra clears the static flag.
    isFirstPlay = getIntent().getBooleanExtra("IsFirst", false);
    isFirstShow = true;

    showContentId = getIntent().getStringExtra("ObjectId");
    if (showContentId == null) {
      AppLogger.logError("StationTV", "mShowContentId == null");
    } else {
      AppLogger.logError("StationTV", "mShowContentId = " + showContentId);
    }

    TunerServiceManager.getInstance().attach(getApplicationContext());
    // Binds the service now and, on first play, arms the retry timer.
    startTimeoutIfFirst(isFirstPlay);

    // Only the first activity to find no slide callback installs one, plus a screen-off receiver.
    // Turning the screen off notifies the callback, which finishes the registered activities and
    // this one and marks the slide visible.
    if (SlideStateManager.getSlideCallback() == null) {
      SlideStateManager.setSlideCallback(new SlideStateManager.SlideCallback() {
        @Override
        public void onSlideChanged()//
        {
          AppLogger.logError("StationTV", "ATCopyContentActivity#appWantFinish");
          SlideStateManager.finishActivities();
          SlideStateManager.setSlideVisible(true);
          finish();
        }
      });
      screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)//
        {
          if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            AppLogger.logError("StationTV", "ACTION_SCREEN_OFF");
            SlideStateManager.notifySlideCallback();
          }
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      this.registerReceiver(screenOffReceiver, filter);
    }
  }

  private void startTimeoutIfFirst(boolean isFirstPlay_)//
  {
    // Cancels any earlier timer so a second call can't leave two retries pending.
    cleanTimer();

    TunerServiceManager.getInstance().bindService(this, FeatureFlags.getMessengerAction());

    // With interval equal to duration, onTick does nothing useful and onFinish fires once after 5
    // seconds. If the connect message still hasn't set serviceConnected by then, the service is
    // bound again.
    if (isFirstPlay_) {
      serviceConnected = false;
      final ATCopyContentListActivity activity = this;
      timeoutTimer = new CountDownTimer(5000, 5000) {

        @Override
        public void onTick(long millisUntilFinished)//
        {
        }

        @Override
        public void onFinish()//
        {
          if (!serviceConnected) {
            TunerServiceManager.getInstance().bindService(activity, FeatureFlags.getMessengerAction());
          }
        }
      };
      timeoutTimer.start();
    }
  }

  private void cleanTimer()//
  {
    if (timeoutTimer != null) {
      timeoutTimer.cancel();
    }
  }

  @Override
  protected void onDestroy()//
  {
    AppLogger.logError("StationTV", "onDestroy");

    // Teardown in roughly reverse order of setup: service notifications, the bindings made for
    // first play, slide registration, the pending filter task, the retry timer and both receivers.
    DeviceConnectionManager.getInstance2().sendUnregisterNotifyMessageReceiver(messenger);

    if (isFirstPlay) {
      TunerServiceManager.getInstance().unbindAll();
    }

    SlideStateManager.unregisterActivity(this);

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    cleanTimer();

    unregisterReceiver(mountReceiver);

    if (screenOffReceiver != null) {
      unregisterReceiver(screenOffReceiver);
    }
    super.onDestroy();
  }

  @Override
  protected void onResume()//
  {
    super.onResume();

    // The Wi-Fi lock and keep-screen-on both last only while the list is in the foreground;
    // onPause undoes them.
    if (connectionState != null) {
      connectionState.acquireWifiLock(this, getString(R.string.app_name));
    }
    // ロック禁止
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // A new messenger on each resume, since onPause drops the old one.
    if (messenger == null) {
      messenger = new Messenger(new TunerServiceManager.MessageHandler(this));
    }

    // Hides the list behind the loading curtain and drops contentAdapter until a filter result
    // arrives.
    showLoading();
    AppLogger.logError("StationTV", "onResume sIsFirstPlay " + isFirstPlay + ", sIsFirstShow " + isFirstShow);

    // On the first resume of a first-play launch nothing is reloaded here and the curtain stays
    // up. Later resumes, including returns from the editor or settings, reload records and rerun
    // the filter for the current spinner choices.
    if (isFirstPlay && isFirstShow) {
    } else {
      reloadAdapters();
      reloadFilter();
    }
    isFirstShow = false;

    if (lifecycleHelper != null) {
      lifecycleHelper.begin();
    }
  }

  @Override
  protected void onPause()//
  {
    super.onPause();

    if (connectionState != null) {
      connectionState.releaseWifiLock();
    }
    // ロック解除
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Sends 13024 with no reply messenger, then drops this activity's messenger.
    TunerServiceManager.getInstance().sendMessageWithParcel(null, 13024, 0, 0, null, null, null);
    messenger = null;
    // When onUserLeaveHint found the user leaving, the slide callback is notified as well.
    if (lifecycleHelper != null && lifecycleHelper.isApplied()) {
      SlideStateManager.notifySlideCallback();
    }
  }

  /**
   * このアクティビティが中断状態の時に呼びだされる
   * <p>
   * ホームキー、最近使ったアプリをタップした際に呼び出される。
   * </p>
   */
  @Override
  protected void onUserLeaveHint()//
  {
    // Home or recents calls apply on lifecycleHelper. If that leaves it applied and the activity
    // isn't already finishing, the activity finishes with result -8. The platform calls
    // onUserLeaveHint before onPause, so onPause sees the same flag state.
    super.onUserLeaveHint();
    if (lifecycleHelper != null) {
      lifecycleHelper.apply();
    }
    if (finishing) {
    } else {
      if (lifecycleHelper != null && lifecycleHelper.isApplied()) {
        finishing = true;
        setResult(-8, null);
        finish();
      }
    }
  }

  @Override
  public void startActivity(Intent intent)//
  {
    // Each launch from this activity calls cancel on lifecycleHelper first; startActivityForResult
    // below does the same.
    if (lifecycleHelper != null) {
      lifecycleHelper.cancel();
    }
    super.startActivity(intent);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode)//
  {
    if (lifecycleHelper != null) {
      lifecycleHelper.cancel();
    }
    super.startActivityForResult(intent, requestCode);
  }

  /**
   * @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed()//
  {
    // Inside a single group, Back doesn't leave: it reruns the grouping last chosen, and
    // switchMode turns both grouping commands into the group-list view.
    if (filterMode == FILTER_TASK_NONE && (currentMode == FILTER_TASK_GROUP || currentMode == FILTER_TASK_NONE)) {
      switchMode(currentMode);
      return;
    }
    // On channel index 3, closing takes two Back presses within 20 seconds and returns -1.
    // Elsewhere one press finishes with -8, and finishing stops it from happening twice.
    if (FeatureFlags.getChannelIndex() == 3) {
      if (backPressArmed) {
        setResult(-1, null);
        finish();
      } else {
        AppUtils.showShortToast(this, R.string.label_confirm_app_close_retry);
        backPressArmed = true;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run()//
          {
            backPressArmed = false;
          }
        }, 20000L);
      }
    } else if (!finishing) {
      finishing = true;
      setResult(-8, null);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)//
  {
    getMenuInflater().inflate(R.menu.menu_copy_list, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)//
  {
    // The Home arrow behaves like Back, so inside a group it returns to the group list. The
    // explicit cases also fall through to the default handler's result.
    switch (item.getItemId()) {
      case android.R.id.home:
        this.onBackPressed();
        break;
      case R.id.select_mode_item:
        startSelectMode();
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

  @Override
  public boolean isPopupEnabled()//
  {
    return false;
  }

  @Override
  public boolean onPopupItemSelected(MenuItem item)//
  {
    // Select all checks every row with suppressSelection raised, so onItemCheckedChanged doesn't
    // scan the disk once per row. computeSizes then measures all rows in one pass before the bar
    // and menu update. Release ends action mode, and onActionModeDestroyed clears the sizes.
    switch (item.getItemId()) {
      case R.id.menu_item_select_all:
        // すべて選択
        suppressSelection = true;
        listView.checkAllItems();
        suppressSelection = false;
        computeSizes();
        updateSizeBar(); // 選択内容に応じたサイズ表示
        updateDeleteMenuItem(); // 選択確認
        break;
      case R.id.menu_item_select_release:
        // 選択解除
        listView.finishMultiChoice();
        break;
      default:
        break;
    }
    return false;
  }

  @Override
  public boolean onPrepareMenu(Menu menu)//
  {

    // With nothing checked, protect shows disabled while unprotect and delete hide. Otherwise
    // selectionProtectState decides: 0 (no checked id resolved) shows protect disabled; 1 (mixed)
    // shows both; 2 (all protected) shows only unprotect; 3 (all unprotected) shows only protect,
    // enabled. updateDeleteMenuItem also calls this directly to resync after check changes.
    if (listView.getCheckedItemCount() == 0) {
      MenuItem protect_item = menu.findItem(R.id.program_protect);
      if (protect_item != null) {
        protect_item.setEnabled(false);
        protect_item.setVisible(true);
      }
      MenuItem unprotect_item = menu.findItem(R.id.program_unprotect);
      if (unprotect_item != null) {
        unprotect_item.setVisible(false);
      }
      MenuItem delete_item = menu.findItem(R.id.menu_item_delete);
      if (delete_item != null) {
        delete_item.setVisible(false);
      }
    } else {
      int state = selectionProtectState();
      MenuItem protect_item = menu.findItem(R.id.program_protect);
      MenuItem unprotect_item = menu.findItem(R.id.program_unprotect);
      if (protect_item != null && unprotect_item != null) {
        if (state == 0) {
          protect_item.setEnabled(false);
          protect_item.setVisible(true);
          unprotect_item.setVisible(false);
        } else if (state == 1) {
          protect_item.setEnabled(true);
          protect_item.setVisible(true);
          unprotect_item.setVisible(true);
        } else if (state == 2) {
          protect_item.setVisible(false);
          unprotect_item.setVisible(true);
        } else if (state == 3) {
          protect_item.setEnabled(true);
          protect_item.setVisible(true);
          unprotect_item.setVisible(false);
        }
      }
    }

    // The copy actions in the shared action-mode menu never show on this screen.
    MenuItem item = menu.findItem(R.id.menu_item_copy);
    if (item != null) {
      item.setVisible(false);
    }

    item = menu.findItem(R.id.menu_item_copy_icon);
    if (item != null) {
      item.setVisible(false);
    }

    return false;
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item)//
  {
    switch (item.getItemId()) {
      case R.id.menu_item_delete:
        // 削除
        if (hasUnprotectedSelection()) {
          confirmDelete();
        } else {
          AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err);
        }
        break;
      case R.id.program_protect:
        // 保護を設定
        protectMode = true;
        protectSelected();
        break;
      case R.id.program_unprotect:
        // 保護を解除
        protectMode = false;
        protectSelected();
        break;
      default:
        break;
    }
    return false;
  }

  /** 選択された保護解除コンテンツがあるか判定 */
  private boolean hasUnprotectedSelection()//
  {
    // Looks for an unprotected record among checked rows, or among the members of checked groups.
    return hasSelectionWithState(false);
  }

  @Override
  public boolean onCreateMenu(Menu menu)//
  {
    // Action mode is starting: the size bar starts at zero and row info buttons are locked while
    // selecting.
    pendingIds.clear();
    selectedSizes.clear();
    updateSizeBar();
    if (contentAdapter != null) {
      contentAdapter.setInfoButtonLocked(true);
      contentAdapter.notifyDataSetChanged();
    }
    return false;
  }

  @Override
  public void onActionModeDestroyed()//
  {
    // Selection ended: sizes clear, the bar returns to zero and info buttons unlock.
    pendingIds.clear();
    selectedSizes.clear();
    updateSizeBar();
    if (contentAdapter != null) {
      contentAdapter.setInfoButtonLocked(false);
      contentAdapter.notifyDataSetChanged();
    }
  }

  private void refreshAdapters()//
  {
    if (contentAdapter != null) {
      contentAdapter.notifyDataSetChanged();
    }
    if (groupAdapter != null) {
      groupAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onItemCheckedChanged(ActionMode mode, View view, int position, long id, boolean checked)//
  {
    // Bulk changes raise suppressSelection and compute sizes themselves.
    if (suppressSelection) {
      return true;
    }
    // Measures only the toggled row, then re-sums every entry for the bar.
    updateSize(position, checked); // サイズ更新
    updateSizeBar(); // 選択内容に応じたサイズ表示
    updateDeleteMenuItem(); // 選択確認
    return true;
  }

  private int filterModeForIndex(int index)//
  {
    // The position-to-command table depends on streaming mode. Not streaming: [BODY, GROUP, NONE],
    // so index 1 is GROUP. Streaming: [BODY, NONE], so index 1 is NONE. Any index outside the
    // table falls back to BODY.
    int mode = FILTER_TASK_BODY;
    List<Integer> modes = new ArrayList<Integer>(0);
    modes.add(FILTER_TASK_BODY);
    if (!FeatureFlags.isStreamingMode()) {
      modes.add(FILTER_TASK_GROUP);
    }
    modes.add(FILTER_TASK_NONE);
    if (0 < modes.size() && modes.size() > index) {
      mode = modes.get(index);
    }
    return mode;
  }

  private void updateSizeBar()//
  {
    // Sums the GB values of all checked rows; for example entries 1.5 and 0.25 show 1.75.
    CopyContentsDirectorySizeView sizeView = (CopyContentsDirectorySizeView) findViewById(R.id.bar_copy_size);
    if (sizeView == null) {
      return;
    }
    double total = 0.0;
    for (int key : selectedSizes.keySet()) {
      total += selectedSizes.get(key).doubleValue();
    }
    sizeView.setCopyContentDeleteSize(total);
  }

  private void updateDeleteMenuItem()//
  {
    // Redraws rows so check highlights follow. When anything is checked, it shows delete and
    // resyncs the protect items through onPrepareMenu.
    refreshAdapters();
    if (listView.getCheckedItemCount() > 0) {
      Menu actionMenu = listView.getActionModeMenu();
      if (actionMenu != null) {
        MenuItem item = actionMenu.findItem(R.id.menu_item_delete);
        if (item != null) {
          item.setVisible(true);
        }
        // 保護/保護解除を選択状態に合わせる
        onPrepareMenu(actionMenu);
      }
    }
  }

  private RecordedContent2 findRecord(String objectId)//
  {
    // Locks on the activity, as reloadAdapters does, because the background sort reads records
    // through here while the UI thread may reload. Returns null for unknown ids and for stale
    // indexes past the list end.
    synchronized (this) {
      if (recordList != null) {
        Integer index = indexMap.get(objectId);
        if (index != null) {
          int size = recordList.size();
          if (index < size) {
            return recordList.get(index.intValue());
          }
        }
      }
    }
    return null;
  }

  private void startSelectMode()//
  {
    listView.startMultiChoice();
  }

  private void setupActionBar()//
  {
    // The custom bar has two storage tabs, internal and SD; switching tabs changes storageIndex
    // and reloads. A plain title replaces the tabs when no SD card is usable.
    ActionBar actionBar = getActionBar();
    if (actionBar == null) {
      return;
    }

    // The up arrow shows everywhere except channel index 3, where setFilterMode also hides it for
    // the list views.
    if (FeatureFlags.getChannelIndex() != 3) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
    // The window title is emptied, because titles go into the custom view's own text fields.
    this.setTitle("");

    // 独自定義のViewをアクションバーにセットする
    LayoutInflater inflater = LayoutInflater.from(this);
    actionBarView = inflater.inflate(R.layout.view_copy_list_actionbar, null);
    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.END;
    TabHost host = (TabHost) actionBarView.findViewById(R.id.tabhost);
    host.setup();
    host.addTab(host.newTabSpec("TAB_BODY").setIndicator("本体").setContent(R.id.tab1));
    host.addTab(host.newTabSpec("TAB_SD").setIndicator("SDカード").setContent(R.id.tab2));
    // Child indexes 0 and 1 follow the addTab order above.
    final TextView tab1_tv = (TextView) host.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
    tab1_tv.setTextColor(Color.WHITE);
    tab1_tv.setTextSize(16.0f);
    final TextView tab2_tv = (TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
    tab2_tv.setTextColor(Color.WHITE);
    tab2_tv.setTextSize(16.0f);
    host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId)//
      {
        // 本体か外部SDカードか
        AppLogger.logError("StationTV", "onTabChanged " + tabId);
        // The tab id decides storageIndex: TAB_BODY is 0 and TAB_SD is 1.
        if (tabId.equals("TAB_BODY")) {
          storageIndex = 0;
        } else if (tabId.equals("TAB_SD")) {
          storageIndex = 1;
          // Choosing the SD tab without persisted tree access opens the permission dialog; the
          // list still reloads for the SD card meanwhile.
          if (!StorageAccess.hasPersistedAccess(ATCopyContentListActivity.this)) {
            SdcardPermissionDialog dialog = new SdcardPermissionDialog();
            dialog.show(getFragmentManager(), "StationTV");
          }
        }

        // An open group can't carry over to another storage. The view drops to the group list, and
        // needRestoreGroup asks the next result to reopen a group with the same name if the new
        // storage has one.
        if (filterMode == FILTER_TASK_NONE) {
          needRestoreGroup = true;
          filterMode = FILTER_TASK_GROUP;
        }
        // コンテント一覧を読み直してフィルタし直す
        if (serviceConnected) {
          reloadAdapters();
          reloadFilter();
        } else {
          AppLogger.logError("StationTV", "まだサービスと接続してない");
        }

        updateStorageInfo();
      }
    });

    View actionbar_title = actionBarView.findViewById(R.id.actionbar_title);
    actionbar_title.setVisibility(View.GONE);

    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(actionBarView, lp);

    // SDカードがささっていなければ非表示
    String sdCard = null;
    // Tabs appear only when isMode9 holds and an external SD path exists; otherwise the plain
    // title stands in.
    if (FeatureFlags.isMode9()) {
      sdCard = SdCardUtility.getExternalSdCardPath();
    }
    if (sdCard == null) {
      host.setVisibility(View.GONE);
      actionbar_title.setVisibility(View.VISIBLE);
    }

    Spinner spinnerFilter = (Spinner) findViewById(R.id.filter_spinner);
    if (spinnerFilter != null) {
      // Fills the filter spinner from R.array.array_copy_list_filter, whose positions
      // filterModeForIndex maps to commands. Both listeners wait until filterMode is set, like
      // those in onCreate.
      spinnerFilter.setAdapter(ArrayAdapter.createFromResource(this, R.array.array_copy_list_filter, android.R.layout.simple_spinner_dropdown_item));
      spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)//
        {
          if (filterMode != -1) {
            onFilterSelected(position);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)//
        {
        }
      });
    }
    Spinner spinnerSort = (Spinner) findViewById(R.id.sort_spinner);
    if (spinnerSort != null) {
      spinnerSort.setSelection(sortIndex);
      spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)//
        {
          if (filterMode != -1) {
            onSortChanged(position);
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)//
        {
        }
      });
    }
  }

  private void hideFilterRoot()//
  {
    final View panel = findViewById(R.id.filter_root);
    if (panel != null) {
      // INVISIBLE keeps the panel's space in the layout, so rows don't jump when the panel hides.
      panel.setVisibility(View.INVISIBLE);
    }
  }

  private void showFilterRoot()//
  {
    final View panel = findViewById(R.id.filter_root);
    if (panel != null) {
      panel.setVisibility(View.VISIBLE);
    }
  }

  private String getPathAt(int position)//
  {
    // A group-list row has no single object id, so that view returns null.
    if (filterMode == FILTER_TASK_BODY) {
      return itemPaths.get(position);
    } else if (filterMode == FILTER_TASK_NONE) {
      return flatPaths.get(position);
    }
    return null;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)//
  {
    // A tap on a row's info button opens the editor for that row's item. In the group-list view a
    // tap opens the group and remembers its name; elsewhere it plays the item, except on channel
    // index 2, where taps do nothing.
    if (view.getId() == R.id.info_button) {
      openEditor(getPathAt(position));
      return;
    }
    //  最上位
    if (filterMode == FILTER_TASK_GROUP) {
      selectedGroupKey = getGroupKey(position);
      selectGroup(position);
    } else {
      if (FeatureFlags.getChannelIndex() == 2) {
        return;
      }
      startPlay(getPathAt(position));
    }
  }

  private void startPlay(String filePath)//
  {
    // On channel index 3 during a first-play launch, ATScreenActivity opens directly, and only
    // once because isFirstPlay is cleared. Otherwise the object id goes back to the caller with
    // result -8. Both paths finish this list.
    if (FeatureFlags.getChannelIndex() == 3 && isFirstPlay) {
      AppLogger.logError("StationTV", "startPlay special");
      isFirstPlay = false;
      Intent intent = new Intent(this, ATScreenActivity.class);
      intent.putExtra("objectId", filePath);
      startActivity(intent);
    } else {
      // コンテント再生
      AppLogger.logError("StationTV", "startPlay normal");
      Intent intent = new Intent();
      intent.putExtra("objectId", filePath);
      setResult(-8, intent);
    }
    finish();
  }

  private void openEditor(String filePath)//
  {
    // Without detailed info for the id no editor opens. isStartingEdit blocks a second launch
    // until request 1's result returns, and needFilterRefresh makes the next single-group result
    // retitle the view.
    RecordedContent recordedContent = RecordedContentQuery.getDetailedContentInfo(this, filePath);
    if (recordedContent == null) {
      return;
    }
    Intent intent = new Intent(this, ATCopyContentEditActivity.class);
    intent.putExtra("REC_CONTENT_KEY", recordedContent);
    if (!isStartingEdit) {
      isStartingEdit = true;
      needFilterRefresh = true;
      startActivityForResult(intent, 1);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)//
  {
    super.onActivityResult(requestCode, resultCode, data);

    // A -5 result with data from any child means play the returned id. Request 0 (settings or
    // help): -4 just closes, while -3 and -1 are passed up to the caller before closing. Request 1
    // (editor) re-enables editing and refreshes free space; the list itself reloads in onResume.
    if (resultCode == -5 && data != null) {
      startPlay(data.getStringExtra("objectId"));
      return;
    } else if (requestCode == 0) {
      if (resultCode == -4) {
        finish();
      }
      if (resultCode == -3) {
        setResult(-3);
        finish();
      }
      if (resultCode == -1) {
        setResult(-1);
        finish();
      }
      return;
    } else if (requestCode == 1) {
      isStartingEdit = false;
      updateStorageInfo();
      return;
    }
    if (requestCode == 2) {
      // Request 2 is the SD folder picker. An OK result is persisted, and the dialog reopens if
      // access is still missing. The panel flag set before launching the picker is reset here.
      if (resultCode == Activity.RESULT_OK) {
        StorageAccess.persistPickedDirectory(ATCopyContentListActivity.this, data);
      }
      if (!StorageAccess.hasPersistedAccess(ATCopyContentListActivity.this)) {
        SdcardPermissionDialog dialog = new SdcardPermissionDialog();
        dialog.show(getFragmentManager(), "StationTV");
      }
      SlideStateManager.setPanelVisible(false);
      AppLogger.logError("StationTV", "onActivityResult() requestCode = " + requestCode);
      return;
    }
  }

  /**
   * @see jp.quavirel.xit.common.MessageHandler#handleMessage(android.os.Message)
   */
  @Override
  public void handleMessage(final Message msg)//
  {
    // Every case runs inside one try, so an exception while handling a reply is printed and
    // dropped instead of propagating.
    try {
      switch (msg.what) {
        case 0: {
          // Connected: stops the first-play retry from binding again, calls unbindLast, and
          // registers the messenger with DeviceConnectionManager for notifications. It doesn't
          // reload the list itself.
          serviceConnected = true;
          TunerServiceManager.getInstance().unbindLast();

          DeviceConnectionManager.getInstance2().setContext(this);
          DeviceConnectionManager.getInstance2().sendRegisterNotifyMessageReceiver(messenger);
          break;
        }
        case 6002: {
          // Finishes unless the slide panel is visible.
          if (!SlideStateManager.isPanelVisible()) {
            finish();
          }
          break;
        }
        // Thumbnail reply. Only rows on screen are checked: with first visible 10 and last 14,
        // children 0 to 4. A failed fetch (arg1 not 0) asks for a logo instead with 13016, sending
        // the holder's displayCount and displayLimit; the 13016 reply carries them back for
        // matching.
        case 9010: {
          // GET_THUMBNAIL
          if (contentAdapter == null) {
            return;
          }
          String objectId = msg.getData().getString("ObjectId");
          byte[] data = msg.getData().getByteArray("ThumbnailData");
          AppLogger.logError("StationTV", "GET_THUMBNAIL: arg1 = " + msg.arg1 + ", objectId = " + objectId);
          ListView lv = getListView();
          int firstIndex = lv.getFirstVisiblePosition();
          int count = firstIndex;
          for (int i = firstIndex; count <= lv.getLastVisiblePosition(); i++) {
            View v = lv.getChildAt(i - firstIndex);
            if (v == null) {
              break;
            }
            Object tag = v.getTag();
            if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
              final ProgramListAdapter.ViewHolder viewHolder = (ProgramListAdapter.ViewHolder) tag;
              if (viewHolder.objectId != null && viewHolder.objectId.equals(objectId)) {
                if (msg.arg1 != 0) {
                  // 取得に失敗した場合はロゴを取得する
                  TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 13016, viewHolder.displayCount, viewHolder.displayLimit, null, null, null);
                  break;
                }
                if (contentAdapter != null) {
                  contentAdapter.setThumbnail(data, viewHolder, false);
                }
              }
            }
            count++;
          }
          break;
        }
        // A thumbnail became available. Each visible row showing that id requests it, so
        // off-screen rows cause no traffic.
        case 9011: {
          // NOTIFY_GET_THUMBNAIL
          if (contentAdapter == null) {
            return;
          }
          String objectId = msg.getData().getString("ObjectId");
          AppLogger.logError("StationTV", "NOTIFY_GET_THUMBNAIL: objectId = " + objectId);
          ListView lv = getListView();
          int firstIndex = lv.getFirstVisiblePosition();
          int cnt = firstIndex;
          for (int i = firstIndex; cnt <= lv.getLastVisiblePosition(); i++) {
            View v = lv.getChildAt(i - firstIndex);
            if (v == null) {
              break;
            }
            Object tag = v.getTag();
            if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
              ProgramListAdapter.ViewHolder viewHolder = (ProgramListAdapter.ViewHolder) tag;
              if (viewHolder.objectId != null && viewHolder.objectId.equals(objectId)) {
                TunerCommands.sendContentObjectId(messenger, objectId);
              }
            }
            cnt++;
          }
          break;
        }
        case 13003: {
          AppLogger.logError("StationTV", "REMOVE_COPY_CONTENT:" + msg.arg1);
          // One reply per deleted item. A 501 result raises removeResult to 1 unless a higher code
          // is already set; the bar advances in either case.
          if (msg.arg1 == 501 && removeResult < 1) {
            removeResult = 1;
          }
          progressCount++;
          updateProgress();
          break;
        }
        case 13004: {
          AppLogger.logError("StationTV", "REMOVE_COPY_CONTENT_LIST:" + msg.arg1);
          // The whole delete list is done; finishDelete reloads and reports.
          finishDelete();
          break;
        }
        case 13012: {
          AppLogger.logError("StationTV", "UPDATE_COPY_CONTENT:" + msg.arg1);
          // One reply per updated item; progress advances unless updatePending is set.
          if (updatePending) {
          } else {
            progressCount++;
            updateProgress();
          }
          break;
        }
        case 13013: {
          AppLogger.logError("StationTV", "NOTIFY_UPDATE_COPY_CONTENT_LIST:" + msg.arg1);
          // The whole protect list is done.
          finishProtect();
          break;
        }
        // Logo reply. arg2 holds the displayCount sent in the request and the bundle's ServiceId
        // holds the displayLimit. Rows matching both get the logo with the last argument true,
        // where thumbnails pass false. A non-zero arg1 leaves rows as they are.
        case 13016: {
          // GET_LOGO
          if (contentAdapter == null) {
            return;
          }
          AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);
          if (msg.arg1 != 0) {
            break;
          }
          int displayCount = msg.arg2;
          int serviceId = msg.getData().getInt("ServiceId");
          byte[] data = msg.getData().getByteArray("LogoData");
          ListView lv = getListView();
          int firstIndex = lv.getFirstVisiblePosition();
          int cnt = firstIndex;
          for (int i = firstIndex; cnt <= lv.getLastVisiblePosition(); i++) {
            View v = lv.getChildAt(i - firstIndex);
            if (v == null) {
              break;
            }
            Object tag = v.getTag();
            if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
              ProgramListAdapter.ViewHolder viewHolder = (ProgramListAdapter.ViewHolder) tag;
              if (viewHolder.displayCount == displayCount && viewHolder.displayLimit == serviceId && contentAdapter != null) {
                contentAdapter.setThumbnail(data, viewHolder, true);
              }
            }
            cnt++;
          }
          break;
        }
        // Same as 9011, but each matching row requests through 13018 with the id in the bundle; a
        // null id is ignored.
        case 13017: {
          // Move.NOTIFY_GET_THUMBNAIL
          if (contentAdapter == null) {
            return;
          }
          String objectId = msg.getData().getString("ObjectId");
          AppLogger.logError("StationTV", "Move.NOTIFY_GET_THUMBNAIL: objectId = " + objectId);
          if (objectId == null) {
            return;
          }
          ListView lv = getListView();
          int firstIndex = lv.getFirstVisiblePosition();
          int cnt = firstIndex;
          for (int i = firstIndex; cnt <= lv.getLastVisiblePosition(); i++) {
            View v = lv.getChildAt(i - firstIndex);
            if (v == null) {
              AppLogger.logError("StationTV", "view == null. break");
              break;
            }
            Object tag = v.getTag();
            if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
              ProgramListAdapter.ViewHolder viewHolder = (ProgramListAdapter.ViewHolder) tag;
              if (viewHolder.objectId != null && viewHolder.objectId.equals(objectId)) {
                TunerServiceManager.getInstance().sendMessageWithIntAndString(messenger, 13018, 0, 0, null, null, 0, "ObjectId", objectId);
              }
            }
            cnt++;
          }
          break;
        }
        // Same handling as 9010 for the 13018 reply: a failure requests the logo, success sets the
        // thumbnail on rows showing that id.
        case 13018: {
          // Move.GET_THUMBNAIL_LOCAL
          if (contentAdapter == null) {
            return;
          }

          String objectId = msg.getData().getString("ObjectId");
          byte[] data = msg.getData().getByteArray("ThumbnailData");
          AppLogger.logError("StationTV", "Move.GET_THUMBNAIL_LOCAL: arg1 = " + msg.arg1 + ", objectId = " + objectId);

          if (objectId == null) {
            return;
          }

          ListView lv = getListView();
          int firstIndex = lv.getFirstVisiblePosition();
          int cnt = firstIndex;
          for (int i = firstIndex; cnt <= lv.getLastVisiblePosition(); i++) {
            final View v = lv.getChildAt(i - firstIndex);
            if (v == null) {
              AppLogger.logError("StationTV", "view == null. break");
              break;
            }
            Object tag = v.getTag();
            if (tag != null && tag instanceof ProgramListAdapter.ViewHolder) {
              ProgramListAdapter.ViewHolder viewHolder = (ProgramListAdapter.ViewHolder) tag;
              if (viewHolder.objectId != null && viewHolder.objectId.equals(objectId)) {
                if (msg.arg1 != 0) {
                  // 取得に失敗した場合は、ロゴを取得する
                  TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 13016, viewHolder.displayCount, viewHolder.displayLimit, null, null, null);
                  break;
                }
                if (contentAdapter != null) {
                  contentAdapter.setThumbnail(data, viewHolder, false);
                } else {
                  AppLogger.logError("StationTV", "mapAdapter_ == null");
                }
              }
            }
            cnt++;
          }
          break;
        }
        case 13022: {
          // The database changed: records reload and the current filter reruns, keeping the scroll
          // position.
          AppLogger.logError("StationTV", "NOTIFY_UPDATE_COPY_CONTENT_DB");
          reloadAdapters();
          reloadFilter();
          break;
        }

        default:
          break;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openSettings()//
  {
    SettingsPreferences.sSettingFlag = false;
    Intent intent = null;
    // Large screens get the tabbed settings unless isHpSlateLandscape holds. Rotation and
    // orientation are passed along, and request 0 results are handled in onActivityResult.
    if (ScreenUtils.isLargeScreen(this)) {
      if (!FeatureFlags.isHpSlateLandscape()) {
        intent = new Intent(this, SettingsPreferencesTab.class);
      } else {
        intent = new Intent(this, SettingsPreferences.class);
      }
    } else {
      intent = new Intent(this, SettingsPreferences.class);
    }
    intent.putExtra("Rotation", AppUtils.getDisplayRotation(this.getWindowManager().getDefaultDisplay()));
    intent.putExtra("Orientation", this.getResources().getConfiguration().orientation);
    startActivityForResult(intent, 0);
  }

  private void openHelp()//
  {
    Intent intent = new Intent(this, ATHelpActivity.class);
    // Shares request code 0 with settings, so its results close or pass up the same way.
    startActivityForResult(intent, 0);
  }

  private void confirmDelete()//
  {
    // Deletion starts only from the positive button; cancel or an outside tap leaves the selection
    // as it is.
    AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
    builder.setMessage(R.string.label_confirm_delete_record_item);
    builder.setPositiveButton(R.string.label_favoritepage_delete_yes, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which)//
      {
        deleteSelected();
      }
    });
    builder.setNegativeButton(R.string.label_general_cancel, null);
    builder.setCanceledOnTouchOutside(true);
    AlertDialogFragment.show(this, builder);

  }

  private void deleteSelected()//
  {
    // Resets the error code and progress before the dialog shows. With nothing selected, or
    // nothing deletable, finishDelete runs at once; otherwise the run ends with the 13004 reply or
    // the dialog's cancel button.
    removeResult = 0;
    progressCount = 0;
    showDeleteProgress();
    collectSelectedPaths();
    if (selectedPaths.size() > 0) {
      if (!deleteLocalItems()) {
        finishDelete();
      }
    } else {
      finishDelete();
    }
  }

  private void finishDelete()//
  {
    // Ends a delete run however it stops: reloads records, prunes ids whose records vanished from
    // the live list, refreshes the repository and free space, ends selection, and shows the toast
    // chosen by removeResult.
    selectedPaths.clear();
    dismissProgress();
    reloadAdapters();
    refreshCurrentList();
    ContentRepository.getInstance().refresh(this);
    updateStorageInfo();
    listView.finishMultiChoice();
    switch (removeResult) {
      case 1:
        AppUtils.showShortToast(this, R.string.messege_content_delete_otherusering_err);
        break;
      case 2:
        AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err);
        break;
      case 3:
        AppUtils.showShortToast(this, R.string.messege_content_delete_recording_err);
        break;
      default:
        break;
    }
  }

  private void dismissProgress()
  {
    // Nulls the field so later progress replies have no dialog to write to.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Items still recording are skipped and raise removeResult to at least 3. Items whose info can't
   * be read are skipped without a code. Returns true only when a request was sent; its 13004 reply
   * then calls finishDelete.
   */
  private boolean deleteLocalItems()//
  {
    // 削除の必要があるアイテムのリスト
    ArrayList<String> toRemove = new ArrayList<String>();
    for (int i = 0; i < selectedPaths.size(); ++i) {
      String filePath = selectedPaths.get(i);
      RecordedContent recordContent = RecordedContentQuery.getPlaybackContentInfo(this, filePath);
      if (recordContent != null) {
        if (recordContent.isRecordingFlag()) {
          if (removeResult < 3) {
            removeResult = 3;
          }
        } else {
          toRemove.add(filePath);
          AppLogger.logError("StationTV", "RemoveMoveContentList:" + filePath);
        }
      }
    }
    int length = toRemove.size();
    // The bar's max becomes the number of items actually sent: 5 selected with 1 still recording
    // gives a max of 4, and each 13003 reply adds one.
    if (length > 0) {
      if (progressDialog != null) {
        progressDialog.setMax(length);
        progressDialog.setProgress(0);
      }
      TunerServiceManager.getInstance().sendMessageWithStringArray(messenger, 13004, 0, 0, null, "FilePathList", toRemove);
      return true;
    }
    return false;
  }

  private void protectSelected()//
  {
    // Same shape as deleteSelected: an empty selection or nothing sendable finishes at once;
    // otherwise the run waits for the 13013 reply or cancel.
    progressCount = 0;
    showProtectProgress();
    collectSelectedPaths();
    if (selectedPaths.size() > 0) {
      if (!updateProtectSelected()) {
        finishProtect();
      }
    } else {
      finishProtect();
    }
  }

  private void finishProtect()//
  {
    // Protection changes remove nothing from the lists, so after reloading the records the adapter
    // is only redrawn.
    selectedPaths.clear();
    dismissProgress();
    reloadAdapters();
    notifyCurrentAdapter();
    listView.finishMultiChoice();
  }

  private boolean updateProtectSelected()//
  {
    // Every selected item with playback info gets protectMode written and is sent in one 13015
    // list. The bar's max is the number of items sent, and each 13012 reply adds one.
    ArrayList toUpdate = new ArrayList();
    for (int i = 0; i < selectedPaths.size(); ++i) {
      String filePath = selectedPaths.get(i);
      RecordedContent recordContent = RecordedContentQuery.getPlaybackContentInfo(this, filePath);
      if (recordContent != null) {
        recordContent.setProtection(protectMode);
        toUpdate.add(recordContent.toRecordContentInfo());
      }
    }
    int length = toUpdate.size();
    if (length > 0) {
      if (progressDialog != null) {
        progressDialog.setMax(length);
        progressDialog.setProgress(0);
      }
      TunerServiceManager.getInstance().sendMessageWithParcelList(messenger, 13015, 0, 0, null, "RecordContentList", toUpdate);
      return true;
    }
    return false;
  }

  private void updateProgress()//
  {
    if (progressDialog != null) {
      progressDialog.setProgress(progressCount);
    }
  }

  private void showDeleteProgress()//
  {
    dismissProgress();
    // Cancel ends the run locally through finishDelete and then sends 13026 to the service.
    progressDialog = showProgressDialog(null, getString(R.string.label_removed_copy_content_progress), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which)//
      {
        finishDelete();
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 13026, 0, 0, null, null, null);
      }
    });
  }

  private void showProtectProgress()//
  {
    dismissProgress();
    // Cancel ends the run locally through finishProtect and then sends 13025 to the service.
    progressDialog = showProgressDialog(null, getString(protectMode ? R.string.label_protect_copy_content_progress : R.string.label_unprotect_copy_content_progress), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)//
      {
        finishProtect();
        TunerServiceManager.getInstance().sendMessageWithParcel(messenger, 13025, 0, 0, null, null, null);
      }
    });
  }

  private void collectSelectedPaths()//
  {
    // Turns checked positions into object ids: a row in the flat or single-group view gives its
    // own id, and a checked group gives all its members. For example, with groups A[x,y] and B[z]
    // and only B checked, the result is [z].
    SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
    selectedPaths.clear();
    String filePath;
    int key;
    int size = checkedItems.size();
    for (int i = 0; i < size; ++i) {
      if (checkedItems.valueAt(i)) {
        key = checkedItems.keyAt(i);
        if (filterMode == FILTER_TASK_BODY || filterMode == FILTER_TASK_NONE) {
          if (contentAdapter != null) {
            filePath = contentAdapter.getItem(key);
            selectedPaths.add(filePath);
          }
          continue;
        }
        if (filterMode == FILTER_TASK_GROUP) {
          ArrayList<String> groupItems = getGroupItems(key);
          if (groupItems != null) {
            for (String item : groupItems) {
              selectedPaths.add(item);
            }
          }
        }
      }
    }
  }

  private ProgressDialog showProgressDialog(String title, String message, DialogInterface.OnClickListener cancelListener)//
  {
    // Back and outside taps can't close it, so the negative button is the only way out before
    // completion. It starts at 0 of 100 until the caller sets the real max.
    ProgressDialog dialog = new ProgressDialog(this);
    if (title != null) {
      dialog.setTitle(title);
    }
    dialog.setMessage(message);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_general_cancel), cancelListener);
    dialog.setMax(100);
    dialog.setProgress(0);
    dialog.show();
    return dialog;
  }

  private boolean hasSelectionWithState(boolean protect)//
  {
    // Returns true at the first checked record whose protection equals the argument. Ids that
    // findRecord can't resolve are skipped.
    SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
    String filePath;
    int key;
    int size = checkedItems.size();
    for (int i = 0; i < size; ++i) {
      if (checkedItems.valueAt(i)) {
        key = checkedItems.keyAt(i);
        if (filterMode == FILTER_TASK_BODY || filterMode == FILTER_TASK_NONE) {
          if (contentAdapter != null) {
            filePath = contentAdapter.getItem(key);
            RecordedContent2 content = findRecord(filePath);
            if (content != null && content.isProtected() == protect) {
              return true;
            }
          }
        } else if (filterMode == FILTER_TASK_GROUP) {
          ArrayList<String> groupItems = getGroupItems(key);
          if (groupItems != null) {
            for (String item : groupItems) {
              RecordedContent2 content = findRecord(item);
              if (content != null && content.isProtected() == protect) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  private int selectionProtectState()//
  {
    // Counts protected and unprotected records and stops once both kinds are seen. For example,
    // one checked group of 3 with 1 protected returns 1 (mixed).
    SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
    String filePath;
    int key;
    int protectCount = 0;
    int unprotectCount = 0;
    int size = checkedItems.size();
    for (int i = 0; i < size; ++i) {
      if (checkedItems.valueAt(i)) {
        key = checkedItems.keyAt(i);
        if (filterMode == FILTER_TASK_BODY || filterMode == FILTER_TASK_NONE) {
          if (contentAdapter != null) {
            filePath = contentAdapter.getItem(key);
            RecordedContent2 content = findRecord(filePath);
            if (content != null) {
              if (content.isProtected()) {
                ++protectCount;
              } else {
                ++unprotectCount;
              }
            }
          }
        } else if (filterMode == FILTER_TASK_GROUP) {
          ArrayList<String> groupItems = getGroupItems(key);
          if (groupItems != null) {
            for (String item : groupItems) {
              RecordedContent2 content = findRecord(item);
              if (content != null) {
                if (content.isProtected()) {
                  ++protectCount;
                } else {
                  ++unprotectCount;
                }
              }
            }
          }
        }
        if (protectCount != 0 && unprotectCount != 0) {
          break;
        }
      }
    }
    if (protectCount == 0 && unprotectCount == 0) {
      return 0;
    }
    if (protectCount != 0 && unprotectCount != 0) {
      return 1;
    }
    if (protectCount != 0 && unprotectCount == 0) {
      return 2;
    }
    if (protectCount == 0 && unprotectCount != 0) {
      return 3;
    }
    return 0;
  }

  private void showLoading()//
  {
    // Dropping the adapter makes thumbnail replies during a reload return early.
    if (contentAdapter != null) {
      contentAdapter = null;
    }

    ListView list = getListView();
    list.setVisibility(View.INVISIBLE);

    TextView statusText = (TextView) findViewById(R.id.status_text);
    statusText.setVisibility(View.GONE);

    findViewById(R.id.progress_curtain).setVisibility(View.VISIBLE);
    findViewById(R.id.message_text).setVisibility(View.VISIBLE);
  }

  private void showEmpty()//
  {
    // An empty result ends selection mode, since no rows remain to act on.
    if (listView != null) {
      if (listView.isActionModeActive()) {
        listView.finishMultiChoice();
      }
    }

    ListView list = getListView();
    list.setVisibility(View.INVISIBLE);

    findViewById(R.id.progress_curtain).setVisibility(View.GONE);
    findViewById(R.id.message_text).setVisibility(View.GONE);

    TextView statusText = (TextView) findViewById(R.id.status_text);
    statusText.setText(R.string.label_no_copy_contents);
    statusText.setVisibility(View.VISIBLE);
  }

  private void showList()//
  {
    findViewById(R.id.progress_curtain).setVisibility(View.GONE);
    findViewById(R.id.message_text).setVisibility(View.GONE);

    TextView statusText = (TextView) findViewById(R.id.status_text);
    statusText.setVisibility(View.GONE);

    ListView list = getListView();
    list.setVisibility(View.VISIBLE);
  }

  private void reloadAdapters()//
  {
    // Refills recordList for storage 0 (true) or 1 (false) and rebuilds indexMap in the same
    // locked block, so findRecord never pairs a list and a map from different loads.
    synchronized (this) {
      if (storageIndex == 0) {
        RecordedContentQuery.loadContentsByStorage(this, recordList, true);
      } else {
        RecordedContentQuery.loadContentsByStorage(this, recordList, false);
      }
      rebuildIndexMap();
    }
  }

  private void reloadFilter()//
  {
    // The first call shows the flat view with command BODY; later calls follow the filter spinner.
    // Both read the sort spinner into the static sortIndex and keep the scroll position.
    if (filterMode == -1) {
      setFilterMode(FILTER_TASK_BODY);
      currentMode = FILTER_TASK_BODY;
      sortIndex = selectedSortIndex();
    } else {
      currentMode = selectedFilterMode();
      sortIndex = selectedSortIndex();
    }
    startFilterTask(currentMode, true);
  }

  private void startFilterTask(int mode, boolean saveOffset)//
  {
    int sortKey = sortIndex;
    // No sorting while the group list is showing (sortKey -1); runFilter stops after grouping in
    // that view anyway.
    if (mode == FILTER_TASK_GROUP || mode == FILTER_TASK_NONE) {
      if (filterMode == FILTER_TASK_GROUP) {
        sortKey = -1;
      } else {
        sortKey = sortIndex;
      }
    }

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    if (mode != -1) {
      currentMode = mode;
    }

    // With saveOffset, the current first visible row and its top edge are kept for the next
    // result; without it, the next result starts at the top.
    if (saveOffset) {
      if (listView != null) {
        AppLogger.logError("StationTV", "count = " + listView.getCount());
        if (listView.getCount() > 0) {
          View v = listView.getChildAt(0);
          AppLogger.logError("StationTV", "listViewVisivlePos_ = " + listPosition + ", view = " + v);
          if (v != null) {
            listPosition = listView.getFirstVisiblePosition();
            listOffset = v.getTop();
          }
        } else {
          listOffset = 0;
        }
      }
    } else {
      listPosition = -1;
    }

    // Parameters for the task, in order: command, sort key, view, group index.
    Integer[] cmds = new Integer[]{mode, sortKey, filterMode, selectedIndex};

    loadTask = new ATCopyContentListActivity.FilterTask(this);
    loadTask.execute(cmds);
  }

  private void onFilterSelected(int filterIndex)//
  {
    int lastFilter = currentMode;
    // A rebuild starts only when the mapped command differs from the last one run.
    int newFilter = filterModeForIndex(filterIndex);
    if (currentMode != newFilter) {
      switchMode(newFilter);
    }
  }

  private void switchMode(int newMode)//
  {
    // Both grouping commands show the group list; the command itself picks label or genre grouping
    // inside FilterTask. The scroll position isn't kept across switches.
    int mode;
    switch (newMode) {
      case FILTER_TASK_GROUP:
      case FILTER_TASK_NONE:
        mode = FILTER_TASK_GROUP;
        break;
      case FILTER_TASK_BODY:
      default:
        mode = FILTER_TASK_BODY;
        break;
    }
    setFilterMode(mode);
    startFilterTask(newMode, false);
  }

  private void setFilterMode(int mode)//
  {
    // The flat view and the group list reset the open group, show the title (in the action bar
    // unless the tabs are visible) and the filter panel, and hide the up arrow on channel index 3.
    // A single group shows the up arrow to return to its group list and removes the filter panel.
    // Sort and panel visibility then follow the new view.
    filterMode = mode;
    if (mode != FILTER_TASK_NONE) {
      selectedIndex = -1;
      TabHost host = (TabHost) actionBarView.findViewById(R.id.tabhost);
      boolean hostvisible = host != null && host.getVisibility() == View.VISIBLE ? true : false;
      TextView actionbar_title = (TextView) actionBarView.findViewById(R.id.actionbar_title);
      if (actionbar_title != null) {
        if (!hostvisible) {
          actionbar_title.setVisibility(View.VISIBLE);
        }
        actionbar_title.setText(R.string.label_copy_contents);
      }
      TextView filter_name_text = (TextView) findViewById(R.id.filter_name_text);
      if (filter_name_text != null) {
        filter_name_text.setVisibility(View.GONE);
      }
      View root = findViewById(R.id.filter_root);
      if (root != null) {
        root.setVisibility(View.VISIBLE);
      }
      if (FeatureFlags.getChannelIndex() == 3) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
      }
    } else {
      ActionBar actionBar = getActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      View root = findViewById(R.id.filter_root);
      if (root != null) {
        root.setVisibility(View.GONE);
      }
    }
    updateSortSpinnerVisibility();
    updateFilterRootVisibility();
  }

  private void onSortChanged(int sortIndex)//
  {
    // Resorts with command -1, which makes runFilter reuse the current lists instead of querying.
    // The flat view sorts a copy of itemPaths, a single group re-extracts and sorts that group,
    // and the group list just redisplays. The list starts at the top.
    if (this.sortIndex != sortIndex) {
      if (loadTask != null) {
        loadTask.cancel(true);
        loadTask = null;
      }
      listPosition = -1;
      this.sortIndex = sortIndex;
      Integer cmds[] = new Integer[]{-1, sortIndex, filterMode, selectedIndex};
      loadTask = new ATCopyContentListActivity.FilterTask(this);
      loadTask.execute(cmds);
    }
  }

  private void selectGroup(int position)//
  {
    // Opens the group at this position as a single-group view titled with its name; a failure
    // while titling is ignored. The task gets command -1, so the group's ids come from a copy of
    // groupMap sorted with the current key, and the list starts at the top.
    setFilterMode(FILTER_TASK_NONE);
    selectedIndex = position;
    if (groupAdapter != null) {
      try {
        String groupName = (String) groupAdapter.getItem(position);
        updateTitle(groupName);
      } catch (Exception e) {
      }
    }

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    listPosition = -1;

    Integer args[] = new Integer[]{-1, sortIndex, filterMode, selectedIndex};
    loadTask = new ATCopyContentListActivity.FilterTask(this);
    loadTask.execute(args);
  }

  private void saveSelectionIfActive()//
  {
    // Called from FilterTask.onPreExecute so a selection survives the adapter swap.
    if (listView != null) {
      if (listView.isActionModeActive()) {
        saveCheckedKeys();
      }
    }
  }

  private void onFilterResult(Integer result)//
  {
    // Runs after the newest task finishes; a cancelled task never reaches this point. It copies
    // the task's temporary result into the live collection for the current view and installs a new
    // adapter over that collection, so the temporary collections can be cleared afterwards.
    if (filterMode == FILTER_TASK_GROUP) {
      copyGroupMap(groupTemp, groupMap);
      groupAdapter = new GroupAdapter(this, groupMap);
      groupAdapter.setListView(getListView());
      setListAdapter(groupAdapter);
      if (contentAdapter != null) {
        contentAdapter = null;
      }
      if (groupAdapter.getCount() > 0) {
        showList();
      } else {
        showEmpty();
      }
      needFilterRefresh = false;
    } else if (filterMode == FILTER_TASK_BODY) {
      copyList(itemTemp, itemPaths);
      contentAdapter = new MappedRecordAdapter(this, R.layout.adapter_rec_list_activity_item, itemPaths, indexMap, recordList, messenger, true);
      contentAdapter.setListView(getListView());
      contentAdapter.setDateWithWeekday(false);
      contentAdapter.setViewingState(4);
      setListAdapter(contentAdapter);
      groupAdapter = null;
      if (contentAdapter.getCount() > 0) {
        showList();
      } else {
        showEmpty();
      }
      needFilterRefresh = false;
    } else if (filterMode == FILTER_TASK_NONE) {
      // Set when the editor opened; retitles the open group on the way back.
      if (needFilterRefresh) {
        needFilterRefresh = false;
        updateTitle(getGroupKey(selectedIndex));
      }
      copyList(flatTemp, flatPaths);
      contentAdapter = new MappedRecordAdapter(this, R.layout.adapter_rec_list_activity_item, flatPaths, indexMap, recordList, messenger, true);
      contentAdapter.setListView(getListView());
      contentAdapter.setDateWithWeekday(false);
      contentAdapter.setViewingState(4);
      setListAdapter(contentAdapter);
      groupAdapter = null;
      if (contentAdapter.getCount() > 0) {
        showList();
      } else {
        showEmpty();
      }
    }
    groupTemp.clear();
    itemTemp.clear();
    flatTemp.clear();

    // A requested object id picks the scroll position. If the id appears more than once the last
    // match wins; this applies only to row views and only to the first result.
    if (showContentId != null) {
      if (contentAdapter != null) {
        for (int i = 0; i < contentAdapter.getCount(); i++) {
          if (contentAdapter.getItem(i).equals(showContentId)) {
            listPosition = i;
          }
        }
      }
      showContentId = null;
    }
    if (listView != null) {
      if (listPosition != -1) {
        AppLogger.logError("StationTV", "endFilter: " + listPosition + " " + listOffset);
        listView.setSelectionFromTop(listPosition, listOffset);
      }
    }
    if (listView != null) {
      if (listView.isActionModeActive()) {
        restoreSelection();
      }
    }
    if (checkedKeys != null) {
      checkedKeys.clear();
      checkedKeys = null;
    }

    // After a storage switch, the group opened before is looked up by name among the new groups.
    // If found, it is reopened, which starts another task; otherwise the group list stays and
    // setFilterMode refreshes its controls.
    if (selectedGroupKey != null) {
      if (groupMap != null && needRestoreGroup) {
        needRestoreGroup = false;
        boolean done = false;
        Set<String> groups = groupMap.keySet();
        if (groups.size() > 0) {
          Object[] groupList = groups.toArray();
          AppLogger.logError("StationTV", "selectedGroupKey_ = " + selectedGroupKey);
          for (int i = 0; i < groupList.length; i++) {
            String groupName = (String) groupList[i];
            AppLogger.logError("StationTV", "groupName = " + groupName);
            if (groupName.equals(selectedGroupKey)) {
              done = true;
              AppLogger.logError("StationTV", "index = " + i);
              selectGroup(i);
              break;
            }
          }
        }
        if (!done) {
          setFilterMode(FILTER_TASK_GROUP);
        }
      }
    }
  }

  private void updateSortSpinnerVisibility()//
  {
    boolean isVisible = true;
    // No sort control in the group list: groups keep the order the grouping query returned.
    if (filterMode == FILTER_TASK_GROUP) {
      isVisible = false;
    }
    Spinner sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
    if (sortSpinner != null) {
      sortSpinner.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
    ImageView image = (ImageView) findViewById(R.id.sort_spinner_image);
    if (image != null) {
      image.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void updateFilterRootVisibility()//
  {
    boolean isVisible = true;
    // The filter panel hides only inside a single group.
    if (filterMode == FILTER_TASK_NONE) {
      isVisible = false;
    }
    if (isVisible) {
      showFilterRoot();
    } else {
      hideFilterRoot();
    }
  }

  private void updateTitle(String title)//
  {
    // Where the title shows depends on the tabs. With tabs visible it goes under them in
    // filter_name_text and the action-bar title hides; without tabs it goes in the action bar.
    // Both fields receive the text either way, and the filter panel hides.
    setTitle(title);
    TabHost host = (TabHost) actionBarView.findViewById(R.id.tabhost);
    boolean hostvisible = host != null && host.getVisibility() == View.VISIBLE ? true : false;
    TextView filter_text = (TextView) findViewById(R.id.filter_name_text);
    TextView actionbar_text = (TextView) actionBarView.findViewById(R.id.actionbar_title);
    View root = findViewById(R.id.filter_root);
    if (hostvisible) {
      if (filter_text != null) {
        filter_text.setVisibility(View.VISIBLE);
        filter_text.setText(title);
      }
      if (actionbar_text != null) {
        actionbar_text.setVisibility(View.GONE);
        actionbar_text.setText(title);
      }
      if (root != null) {
        root.setVisibility(View.GONE);
      }
    } else {
      if (filter_text != null) {
        filter_text.setVisibility(View.GONE);
        filter_text.setText(title);
      }
      if (actionbar_text != null) {
        actionbar_text.setVisibility(View.VISIBLE);
        actionbar_text.setText(title);
      }
      if (root != null) {
        root.setVisibility(View.INVISIBLE);
      }
    }
  }

  private int selectedFilterMode()//
  {
    // Relies on the filter spinner being in the layout; an out-of-range position maps to BODY.
    int position = ((Spinner) findViewById(R.id.filter_spinner)).getSelectedItemPosition();
    return filterModeForIndex(position);
  }

  private int selectedSortIndex()//
  {
    return ((Spinner) findViewById(R.id.sort_spinner)).getSelectedItemPosition();
  }

  private ArrayList<String> getGroupItems(int position)//
  {
    // Linear walk in groupMap's insertion order. For groups {A,B,C}, position 2 returns C's list
    // and position 3 returns null.
    int itemNumber = 0;
    for (Map.Entry<String, ArrayList<String>> entry : groupMap.entrySet()) {
      if (position == itemNumber) {
        return entry.getValue();
      }
      itemNumber++;
    }
    return null;
  }

  private void refreshCurrentList()//
  {
    // Removes ids whose records vanished after a reload without rerunning the filter.
    if (filterMode == FILTER_TASK_BODY) {
      pruneItemList();
      return;
    }
    if (filterMode == FILTER_TASK_GROUP) {
      pruneGroupMap();
      return;
    }
    if (filterMode == FILTER_TASK_NONE) {
      pruneFlatList();
    }
  }

  private void notifyCurrentAdapter()//
  {
    switch (filterMode) {
      case FILTER_TASK_BODY:
      case FILTER_TASK_NONE:
        if (contentAdapter != null) {
          contentAdapter.notifyDataSetChanged();
        }
        return;
      case FILTER_TASK_GROUP:
        if (groupAdapter != null) {
          groupAdapter.notifyDataSetChanged();
        }
        return;
    }
  }

  private void pruneItemList()//
  {
    // Walks backwards so removing entry i doesn't shift entries not yet visited.
    for (int i = itemPaths.size() - 1; i >= 0; i--) {
      if (findRecord(itemPaths.get(i)) == null) {
        itemPaths.remove(i);
      }
    }
    if (contentAdapter != null) {
      contentAdapter.notifyDataSetChanged();
    }
  }

  private void pruneFlatList()//
  {
    if (flatPaths != null) {
      for (int i = flatPaths.size() - 1; i >= 0; i--) {
        if (findRecord(flatPaths.get(i)) == null) {
          flatPaths.remove(i);
        }
      }
    }
    if (contentAdapter != null) {
      contentAdapter.notifyDataSetChanged();
    }
  }

  private void pruneGroupMap()//
  {
    // Groups left empty are removed through the iterator; removing them through the map while
    // iterating would throw ConcurrentModificationException.
    Iterator<Map.Entry<String, ArrayList<String>>> entryIterator = groupMap.entrySet().iterator();
    while (entryIterator.hasNext()) {
      Map.Entry<String, ArrayList<String>> entry = entryIterator.next();
      ArrayList<String> paths = entry.getValue();
      if (paths != null) {
        for (int i = paths.size() - 1; i >= 0; i--) {
          if (findRecord(paths.get(i)) == null) {
            paths.remove(i);
          }
        }
        if (paths.size() == 0) {
          entryIterator.remove();
        }
      }
    }
    if (groupAdapter != null) {
      groupAdapter.notifyDataSetChanged();
    }
  }

  private void rebuildIndexMap()//
  {
    // Null records are skipped, and a repeated objectId keeps the later index: [a,b,a] maps a to 2
    // and b to 1.
    indexMap.clear();
    if (recordList == null) {
      return;
    }
    for (int i = 0; i < recordList.size(); i++) {
      RecordedContent2 r = recordList.get(i);
      if (r != null) {
        String objectId = r.getObjectId();
        indexMap.put(objectId, Integer.valueOf(i));
      }
    }
  }

  /**
   * Saves identities, not positions: group names in the group list and object ids otherwise (2 is
   * FILTER_TASK_NONE), because the rebuilt adapter may order rows differently.
   */
  private void saveCheckedKeys()//
  {
    if (listView == null) {
      return;
    }
    SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
    checkedKeys = new HashSet<String>();
    int size = checkedItems.size();
    for (int i = 0; i < size; i++) {
      if (checkedItems.valueAt(i)) {
        int key = checkedItems.keyAt(i);
        if (filterMode != FILTER_TASK_BODY && filterMode != 2) {
          if (filterMode == FILTER_TASK_GROUP && groupAdapter != null) {
            String groupName = groupAdapter.groupKeyAt(key);
            if (groupName != null) {
              checkedKeys.add(groupName);
            }
          }
        } else {
          if (contentAdapter != null) {
            String objectId = contentAdapter.getItem(key);
            if (objectId != null) {
              checkedKeys.add(objectId);
            }
          }
        }
      }
    }
  }

  private void restoreSelection()//
  {
    if (listView == null) {
      return;
    }
    if (checkedKeys == null) {
      return;
    }
    // Restarts multi-choice and rechecks each row whose key was saved, with suppressSelection
    // raised so no per-row size scans run. Menu items are resynced at the end.
    suppressSelection = true;

    listView.clearChoices();
    listView.startMultiChoice();

    for (int i = 0; i < listView.getCount(); i++) {
      boolean selected = false;
      if (filterMode != FILTER_TASK_BODY && filterMode != FILTER_TASK_NONE) {
        if (filterMode == FILTER_TASK_GROUP) {
          if (groupAdapter != null) {
            String groupName = groupAdapter.groupKeyAt(i);
            if (checkedKeys.contains(groupName)) {
              selected = true;
            }
          }
        }
      } else {
        if (contentAdapter != null) {
          String objectId = contentAdapter.getItem(i);
          if (checkedKeys.contains(objectId)) {
            selected = true;
          }
        }
      }
      listView.setItemChecked(i, selected);
    }
    suppressSelection = false;
    updateDeleteMenuItem();
  }

  private void copyList(ArrayList<String> source, ArrayList<String> target)//
  {
    // Clears and refills in place so the target keeps its identity; adapters built over itemPaths
    // or flatPaths see the new content.
    target.clear();
    target.addAll(source);
  }

  private void copyGroupMap(LinkedHashMap<String, ArrayList<String>> source, LinkedHashMap<String, ArrayList<String>> target)//
  {
    // Copies each member list too, so sorting or pruning the copy leaves the source's lists
    // untouched.
    target.clear();
    for (Map.Entry<String, ArrayList<String>> entry : source.entrySet()) {
      ArrayList<String> items = new ArrayList<String>(entry.getValue());
      target.put(entry.getKey(), items);
    }
  }

  private String getGroupKey(int position)//
  {
    Object[] groupList;
    // Returns an empty string, not null, when there are no groups or the position is out of range.
    String groupName = "";
    if (groupMap != null) {
      Set<String> groups = groupMap.keySet();
      if (groups.size() > 0) {
        Object[] array = groups.toArray();
        groupList = array;
        if (position < array.length) {
          groupName = (String) groupList[position];
        }
      }
    }
    return groupName;
  }

  private void updateStorageInfo()//
  {
    // Shows the storage name with its free space and resets the size bar for that storage with 0.
    double freeSize = getFreeSpaceGB();
    TextView storageInfo = (TextView) findViewById(R.id.text_view_storage_info);
    if (storageInfo != null) {
      String storageName = "";
      if (storageIndex == 0) {
        storageName = "本体";
      } else if (storageIndex == 1) {
        storageName = "SDカード";
      }
      storageInfo.setText(storageName + String.format(getString(R.string.label_copy_directory_size), Double.valueOf(freeSize)));
    }
    CopyContentsDirectorySizeView sizeView = (CopyContentsDirectorySizeView) findViewById(R.id.bar_copy_size);
    if (sizeView != null) {
      sizeView.updateStorageInfo(storageIndex == 0, 0.0);
    }
  }

  /** 選択中ストレージの空き容量(GB) */
  @SuppressLint("NewApi")
  private double getFreeSpaceGB()//
  {
    // Internal storage measures the primary external storage directory, and the SD card its
    // detected path; no path gives 0. For example, 1,000,000 free blocks of 4096 bytes are
    // 4,096,000,000 bytes, about 3.81 GB. The long-returning StatFs calls are used from API 18,
    // where they exist.
    String path;
    if (storageIndex == 0) {
      path = Environment.getExternalStorageDirectory().getPath();
    } else if (storageIndex == 1) {
      path = SdCardUtility.getExternalSdCardPath();
    } else {
      path = null;
    }
    double freeSize;
    if (path != null) {
      StatFs statFs = new StatFs(path);
      long availableBlocks;
      long blockSize;
      if (Build.VERSION.SDK_INT >= 18) {
        availableBlocks = statFs.getAvailableBlocksLong();
        blockSize = statFs.getBlockSizeLong();
      } else {
        availableBlocks = statFs.getAvailableBlocks();
        blockSize = statFs.getBlockSize();
      }
      freeSize = (double) availableBlocks * blockSize / 1024.0 / 1024.0 / 1024.0;
    } else {
      freeSize = 0.0;
    }
    return freeSize;
  }

  private void computeSizes()//
  {
    List<Long> sizes = new ArrayList<Long>();

    // Measures every row of the current row list (flatPaths in the single-group view, itemPaths
    // otherwise), keyed 0 to n-1 to match select all checking every position. A row's size is the
    // total length of all files in the contents directory whose names start with the last segment
    // of its id.
    String storagePath = MoveInterface.getContentsPath(this, storageIndex == 0);
    File file = new File(storagePath);
    String[] fileList = file.list();
    if (fileList == null) {
      fileList = new String[0];
    }
    List<String> paths = null;

    if (filterMode == FILTER_TASK_NONE) {
      paths = flatPaths;
    } else {
      paths = itemPaths;
    }

    for (int i = 0; i < paths.size(); i++) {
      String path = paths.get(i);
      String name = path.substring(path.lastIndexOf('/') + 1);
      long size = 0;
      for (String fileName : fileList) {
        if (fileName.startsWith(name)) {
          file = new File(storagePath + "/" + fileName);
          size += file.length();
        }
      }
      sizes.add(Long.valueOf(size));
    }

    selectedSizes.clear();
    for (int i = 0; i < sizes.size(); i++) {
      double sizeGB = ((double) sizes.get(i).longValue() / 1024 / 1024 / 1024);
      selectedSizes.put(i, sizeGB);
    }
  }

  private void updateSize(int id, boolean check)//
  {
    // Unchecking just drops the entry. Checking sums the files listed in the contents directory
    // whose names start with the item's last segment; a group sums all members and skips null ids.
    // For example, 3,221,225,472 bytes become 3.0 GB.
    if (!check) {
      selectedSizes.remove(id);
      return;
    }
    long size = 0;
    String storagePath = MoveInterface.getContentsPath(this, storageIndex == 0);
    File file = new File(storagePath);
    String[] fileList = file.list();
    if (fileList == null) {
      fileList = new String[0];
    }
    if (filterMode == FILTER_TASK_BODY) {
      String filePath = itemPaths.get(id);
      if (filePath == null) {
        AppLogger.logError("StationTV", "filePath is null. exit");
        return;
      }
      ArrayList<String> paths = listFilesMatching(filePath, fileList);
      for (String path : paths) {
        size += new File(path).length();
      }
    } else if (filterMode == FILTER_TASK_GROUP) {
      ArrayList<String> groupItems = getGroupItems(id);
      if (groupItems == null) {
        AppLogger.logError("StationTV", "getGroupItemsList() return null. exit");
        return;
      }
      for (String item : groupItems) {
        if (item == null) {
          //pathがnullの場合があるためcontinue
          AppLogger.logError("StationTV", "filePath is null. continue");
          continue;
        }
        ArrayList<String> paths = listFilesMatching(item, fileList);
        for (String path : paths) {
          size += new File(path).length();
        }
      }
    } else if (filterMode == FILTER_TASK_NONE) {
      String filePath = flatPaths.get(id);
      if (filePath == null) {
        AppLogger.logError("StationTV", "filePath is null. exit");
        return;
      }
      ArrayList<String> paths = listFilesMatching(filePath, fileList);
      for (String path : paths) {
        size += new File(path).length();
      }
    }
    double sizeGB = (double) size / 1024 / 1024 / 1024;
    selectedSizes.put(id, sizeGB);
  }

  private ArrayList<String> listFilesMatching(String filePath, String[] fileList)//
  {
    // Splits the id at its last slash and joins that directory prefix to each listed name that
    // starts with the remainder. For example, "/a/b/REC1" with ["REC1.m2ts", "REC1.thm",
    // "REC2.m2ts"] gives ["/a/b/REC1.m2ts", "/a/b/REC1.thm"].
    if (filePath == null) {
      AppLogger.logError("StationTV", "filepath is null. exit");
      return null;
    }
    ArrayList<String> out = new ArrayList<String>();
    int length = filePath.lastIndexOf('/') + 1;
    String prefix = filePath.substring(0, length);
    String fileName = filePath.substring(length);
    for (String file : fileList) {
      if (file.startsWith(fileName)) {
        out.add(prefix + file);
      }
    }
    return out;
  }

  /**
   * Builds list contents off the UI thread into itemTemp, groupTemp and flatTemp, which
   * onFilterResult copies into the live lists. A cancelled AsyncTask never calls onPostExecute, so
   * only the newest task's result is applied.
   */
  private class FilterTask extends AsyncTask//
  {

    private Context context = null;
    /**
     * Set in onCancelled and checked between stages; once it is set, the task returns 1.
     */
    private boolean cancelled = false;

    @Override
    protected Object doInBackground(Object[] params)//
    {
      return runFilter((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result)//
    {
      onResultApply((Integer) result);
    }

    public FilterTask(Context ctx)//
    {
      context = ctx;
    }

    @Override
    protected void onPreExecute()//
    {
      // Saves the selection before showLoading drops contentAdapter, because saving ids reads
      // through that adapter.
      saveSelectionIfActive();
      showLoading();
      cancelled = false;
    }

    protected void onResultApply(Integer result)//
    {
      onFilterResult(result);
    }

    protected Integer runFilter(Integer... params)//
    {
      // Returns 0 on success, -1 on a query error and 1 when cancelled. For example, a tap on
      // group 1 sends {-1, sort 1, NONE, 1}: groupMap is copied into groupTemp, no query runs, and
      // groupTemp's second entry becomes flatTemp, sorted by ascending creation time.
      int res = 0;/* success */
      Integer filter = params[0];
      Integer sort = params[1];
      Integer mode = params[2];
      Integer index = params[3];
      AppLogger.logError("StationTV", "start filtering filter:" + filter + " sort:" + sort + " mode:" + mode + " index:" + index);
      if (cancelled) {
        return 1;
      }
      // Command -1 reuses the current lists instead of querying: the flat view copies itemPaths,
      // and both grouped views copy groupMap, with flatTemp emptied for a single group.
      if (filter == -1) {
        if (mode == FILTER_TASK_BODY) {
          copyList(itemPaths, itemTemp);
        } else if (mode == FILTER_TASK_GROUP) {
          copyGroupMap(groupMap, groupTemp);
        } else if (mode == FILTER_TASK_NONE) {
          copyGroupMap(groupMap, groupTemp);
          flatTemp.clear();
        }
      }
      if (filter == FILTER_TASK_BODY) {
        res = collectSortedNames();
      } else if (filter == FILTER_TASK_GROUP) {
        res = filterByStorage();
      } else if (filter == FILTER_TASK_NONE) {
        res = filterByGenre();
      }
      // The group list needs only the grouping; groups aren't sorted.
      if (mode == FILTER_TASK_GROUP) {
        return res;
      }
      if (sort == -1) {
        return res;
      }
      if (cancelled) {
        return 1;
      }
      if (mode == FILTER_TASK_BODY) {
        if (itemTemp != null && itemTemp.size() > 1) {
          SortComparator cmp = new SortComparator();
          cmp.setSortKey(sort);
          Collections.sort(itemTemp, cmp);
        }
      } else if (mode == FILTER_TASK_NONE) { //index(groupID) を指定して抽出する
        // Takes the group at index from groupTemp, which is a copy, so sorting it leaves groupMap
        // alone. An index past the end gives an empty list.
        flatTemp = getGroupPaths(index);
        if (flatTemp == null) {
          flatTemp = new ArrayList<String>();
        } else if (flatTemp.size() > 1) {
          SortComparator cmp = new SortComparator();
          cmp.setSortKey(sort);

          Collections.sort(flatTemp, cmp);

        }
      }
      return res;
    }

    @Override
    protected void onCancelled()//
    {
      cancelled = true;
      super.onCancelled();
    }

    private SQLiteDatabase openDb()//
    {
      // Opens the app's test.db read-only; any failure gives null, which filterByStorage reports
      // as -1.
      String path = context.getDatabasePath("test.db").getPath();
      SQLiteDatabase db = null;
      try {
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        return db;
      } catch (Exception e) {
        return null;
      }
    }

    public int filterByStorage()//
    {
      int res = 0;
      // Two stages: first the distinct non-empty labels of this storage in ascending order, then
      // each label's object ids. A label with no ids gets no group, and a query failure in the
      // second stage returns the result so far.
      groupTemp.clear();
      SQLiteDatabase db = openDb();
      if (db == null) {
        return -1; /* error */
      }
      String[] columns = {"count(_id) as cnt", "label"};
      String filter = "inSdCard = ?";
      String[] filterArgs = new String[1];
      // inSdCard is "0" for internal storage and "1" for the SD card.
      if (storageIndex == 0) {
        filterArgs[0] = "0";
      } else {
        filterArgs[0] = "1";
      }
      SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
      sqLiteQueryBuilder.setTables("copycontent");
      Cursor c = null;
      try {
        // Grouped by label; only the label column is read back, and the count is unused.
        c = sqLiteQueryBuilder.query(db, columns, filter, filterArgs, "label", null, "label ASC", null);
      } catch (Exception e) {

      }
      if (c == null) {
        db.close();
        return -1; /* error */
      }
      if (cancelled) {
        c.close();
        db.close();
        return 1; /* cancelled */
      }
      String filterValue;
      ArrayList<String> filterValues = new ArrayList<String>();
      try {
        c.moveToFirst();
        while (!c.isAfterLast()) {
          filterValue = c.getString(1);
          if (filterValue != null) {
            if (filterValue.length() > 0) {
              filterValues.add(filterValue);
            }
          }
          c.moveToNext();
        }
      } catch (Exception e) {
        res = -1; /* error */
      }
      c.close();
      c = null;
      if (cancelled) {
        res = 1; /* cancelled */
      }
      if (res != 0) {
        db.close();
        return res;
      }

      ArrayList<String> fileNames = null;
      String[] columns2 = {"objectId"};
      String value = "";
      // One query per label; cancellation stops after the label being processed.
      for (int i = 0; i < filterValues.size(); i++) {
        value = filterValues.get(i);
        try {
          filter = "inSdCard = ?" + " AND " + "label" + " = ?";
          String[] filterArgs2 = new String[2];
          filterArgs2[0] = filterArgs[0];
          filterArgs2[1] = value;

          c = sqLiteQueryBuilder.query(db, columns2, filter, filterArgs2, null, null, "label ASC", null);
        } catch (Exception e) {
          if (c != null) {
            c.close();
            c = null;
          }
          db.close();
          return res;
        }
        if (c != null) {
          fileNames = new ArrayList<String>();
          int index = -1;
          try {
            c.moveToFirst();
            index = c.getColumnIndex("objectId");
            while (!c.isAfterLast()) {
              if (index != -1) {
                String name = c.getString(index);
                fileNames.add(name);
              }
              c.moveToNext();
            }
          } catch (Exception e) {
            fileNames.clear();
            res = -1; /* error */
          }
          c.close();
          c = null;
          if (fileNames.size() > 0) {
            groupTemp.put(value, fileNames);
          }
        }
        if (cancelled) {
          res = 1; /* cancelled */
          break;
        }
      }
      db.close();
      return res;
    }

    public int filterByGenre()//
    {
      // One query ordered by genre1 ascending, so groups are created, and listed, in genre-number
      // order. Each id goes under the name GenreUtils gives for its genre.
      int res = 0;/* success */
      groupTemp.clear();
      String[] columns = {"objectId", "genre1"};
      String filter = "inSdCard = ?";
      String[] filterArgs = new String[1];
      if (storageIndex == 0) {
        filterArgs[0] = "0";
      } else {
        filterArgs[0] = "1";

      }
      String sort = "genre1 ASC";

      Cursor c = RecordedContentQuery.queryContent(context, columns, filter, filterArgs, sort);
      if (c != null) {
        try {
          c.moveToFirst();
          String objectId = null;
          int genre1 = -1;
          int columnIndex1 = c.getColumnIndex("objectId");
          int columnIndex2 = c.getColumnIndex("genre1");
          String category = null;
          ArrayList<String> items = null;
          while (!c.isAfterLast()) {
            if (columnIndex1 != -1) {
              objectId = c.getString(columnIndex1);
              genre1 = c.getInt(columnIndex2);
              category = GenreUtils.getGenreName(context, genre1);
              // Genres whose name is empty are left out.
              if (category.length() > 0) {
                items = groupTemp.get(category);
                if (items == null) {
                  items = new ArrayList<String>();
                  items.add(objectId);
                  groupTemp.put(category, items);
                } else {
                  items.add(objectId);
                }
              }
            }
            c.moveToNext();
          }
        } catch (Exception e) {
          res = -1; /* error */
        }
        c.close();
      }
      return res;
    }

    private int collectSortedNames()//
    {
      // Copies indexMap's keys, which follow recordList order; runFilter sorts them afterwards.
      // Always returns 0.
      String[] sortedNames = null;
      itemTemp.clear();
      if (indexMap.size() > 0) {
        sortedNames = indexMap.keySet().toArray(new String[indexMap.size()]);
        itemTemp.addAll(Arrays.asList(sortedNames));
      }
      return 0;
    }

    private ArrayList<String> getGroupPaths(int position)//
    {
      // Same positional walk as getGroupItems, but over groupTemp.
      int itemNumber = 0;
      for (Map.Entry<String, ArrayList<String>> entry : groupTemp.entrySet()) {
        if (position == itemNumber) {
          return entry.getValue();
        }
        itemNumber++;
      }
      return null;
    }

    /**
     * Compares object ids by looking up their records through findRecord.
     */
    public class SortComparator implements Comparator//
    {

      private int sortKey = 1;

      @Override
      public int compare(Object arg0, Object arg1)//
      {
        return compareNames((String) arg0, (String) arg1);
      }

      public void setSortKey(int key)//
      {
        sortKey = key;
      }

      public int compareNames(String leftValue, String rightValue)//
      {
        // Sort key 1 is ascending creation time, 0 descending creation time, and 2 ascending
        // title. Any other key returns 0, and Collections.sort is stable, so the order stays as it
        // was.
        if (sortKey == 1) {
          return compareByCount(leftValue, rightValue, true);
        } else if (sortKey == 0) {
          return compareByCount(leftValue, rightValue, false);
        } else if (sortKey == 2) {
          return compareByName(leftValue, rightValue, true);
        }
        return 0;
      }

      private int compareByCount(String leftValue, String rightValue, boolean ascending)//
      {

        // Ids without a record count as time 0 with an empty title. Ascending times 100 and 250
        // give -150, so 100 comes first. Equal times fall back to normalized titles in the same
        // direction.
        RecordedContent2 leftContent = findRecord(leftValue);
        RecordedContent2 rightContent = findRecord(rightValue);
        int leftTime = 0;
        int rightTime = 0;
        if (leftContent != null) {
          leftTime = leftContent.getCreationTime();
        }
        if (rightContent != null) {
          rightTime = rightContent.getCreationTime();
        }
        if (leftTime == rightTime) {
          //fall back: compare names
          String leftName = "";
          String rightName = "";
          if (leftContent != null) {
            leftName = leftContent.getTitle();
          }
          if (rightContent != null) {
            rightName = rightContent.getTitle();
          }
          String normLeftName = TextNormalizer.normalize(leftName);
          String normRightName = TextNormalizer.normalize(rightName);
          if (ascending) {
            return normLeftName.compareTo(normRightName);
          } else {
            return normRightName.compareTo(normLeftName);
          }
        }
        if (ascending) {
          return leftTime - rightTime;
        }
        return rightTime - leftTime;
      }

      private int compareByName(String leftValue, String rightValue, boolean ascending)//
      {
        // Titles are normalized by TextNormalizer before String.compareTo; unknown ids compare as
        // empty titles.
        RecordedContent2 leftContent = findRecord(leftValue);
        RecordedContent2 rightContent = findRecord(rightValue);
        String leftKey = "";
        String rightKey = "";
        if (leftContent != null) {
          leftKey = leftContent.getTitle();
        }
        if (rightContent != null) {
          rightKey = rightContent.getTitle();
        }
        leftKey = TextNormalizer.normalize(leftKey);
        rightKey = TextNormalizer.normalize(rightKey);
        if (ascending) {
          return leftKey.compareTo(rightKey);
        }
        return rightKey.compareTo(leftKey);
      }
    }
  }

  /**
   * Shows groupMap as name rows with member counts, and highlights the rows the list view has
   * checked.
   */
  private class GroupAdapter extends BaseAdapter//
  {

    private Context context = null;
    private LinkedHashMap<String, ArrayList<String>> groupData = null;
    private ListView listView = null;

    public GroupAdapter(Context ctx, LinkedHashMap<String, ArrayList<String>> data)//
    {
      this.context = ctx;
      groupData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)//
    {
      ViewHolder holder;
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.adapter_group_item, parent, false);
        holder = createHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      String term = (String) getItem(position);
      holder.titleView.setText(term);
      // Shows the member count in parentheses, e.g. "(3)".
      String count = "(" + Integer.toString(countInGroup(position)) + ")";
      holder.countView.setText(count);
      // set selected color
      if (listView != null) {
        // The highlight follows the list's check state, so a redraw after a check change updates
        // the colour.
        boolean isSelected = listView.isItemChecked(position);
        convertView.setBackgroundResource(isSelected ? R.color.highlightblueoverlay : R.color.transparent);
        convertView.setSelected(isSelected);
      }
      return convertView;
    }

    private ViewHolder createHolder(View view)//
    {
      ViewHolder holder = new ViewHolder();
      holder.titleView = (TextView) view.findViewById(R.id.group_name_text);
      holder.countView = (TextView) view.findViewById(R.id.group_cnt_text);
      return holder;
    }

    @Override
    public int getCount()//
    {
      return groupData.size();
    }

    @Override
    public Object getItem(int position)//
    {
      // Builds the key array on each call; positions follow the map's insertion order.
      String[] groupList = groupData.keySet().toArray(new String[groupData.size()]);
      return groupList[position];
    }

    public int countInGroup(int position)//
    {
      // Reads groupMap through the outer getGroupItems; this adapter is built over that same map.
      ArrayList<String> items = ATCopyContentListActivity.this.getGroupItems(position);
      if (items != null) {
        return items.size();
      }
      return 0;
    }

    public void setListView(ListView list)//
    {
      listView = list;
    }

    public String groupKeyAt(int position)//
    {
      // Returns null when there are no groups or the position is out of range.
      Set<String> groups = groupData.keySet();
      if (groups.size() > 0) {
        Object[] array = groups.toArray();
        if (position < array.length) {
          return (String) array[position];
        }
      }
      return null;
    }

    @Override
    public long getItemId(int position)//
    {
      return position;
    }

    private class ViewHolder//
    {

      private TextView titleView;
      private TextView countView;
    }
  }

  /**
   * Asks for SD card folder access. The settings button stops playback when supported, marks the
   * panel visible and opens the system folder picker as request 2 on the hosting activity; cancel
   * or Back returns to the internal tab.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static final class SdcardPermissionDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener//
  {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)//
    {
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      View inflate = inflater.inflate(R.layout.view_sdcard_permission, null);
      AlertDialog alertDialog = new AlertDialog.Builder(getActivity())//
          .setIcon(android.R.drawable.ic_dialog_alert)//
          .setTitle(R.string.label_sdcard_permission)//
          .setView(inflate)//
          .setPositiveButton(jp.quavirel.lucastation.wireless.app.R.string.label_setting_title, this)//
          .setNegativeButton(jp.quavirel.lucastation.wireless.app.R.string.label_general_cancel, this)//
          .create();
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.setOnKeyListener(this);
      return alertDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, android.view.KeyEvent event)//
    {
      // Returns true for every key, so none reach the dialog's default handling. Back is handled
      // on key-up only, so one press doesn't run twice.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          this.dismiss();
          // バックキーが押された場合は、「戻る」に寄せる
          resetTab();
        }
      }

      // 上位に配信しない
      return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int button)//
    {
      if (button == DialogInterface.BUTTON_POSITIVE) {
        this.dismiss();
        if (FeatureFlags.isSupported()) {
          PlaybackController.stopPlayback((Messenger) null);
        }
        SlideStateManager.setPanelVisible(true);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        getActivity().startActivityForResult(intent, 2);
        AppLogger.logError("StationTV", "SdcardPermissionDialog Intent.ACTION_OPEN_DOCUMENT_TREE");
      } else {
        this.dismiss();
        resetTab();
      }
    }

    private void resetTab() //
    {
      // Acts only when the dialog is hosted by this list activity.
      Activity activity = this.getActivity();
      if (activity != null && activity instanceof ATCopyContentListActivity) {
        ((ATCopyContentListActivity) activity).resetTab2();
      }
    }

  }

  private void resetTab2()//
  {
    // Selects the internal tab, which fires onTabChanged when the SD tab was current, and sets
    // storage 0. It reloads only when the service is connected, then refreshes free space.
    TabHost host = (TabHost) actionBarView.findViewById(R.id.tabhost);
    host.setCurrentTab(0);
    storageIndex = 0;
    if (serviceConnected) {
      reloadAdapters();
      reloadFilter();
    }
    updateStorageInfo();
  }

}
