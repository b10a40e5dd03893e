/*
 * Shows the recordings held by a connected tuner service as a flat list, a month-grouped list or a
 * list of groups, and lets the user filter, sort, search, play, edit, copy, protect and delete
 * them. onResume binds to the service, and handleMessage reacts to its replies. Once storage is
 * usable it calls reloadListForMode, then loadList starts a LoadTask that rebuilds id lists inside
 * RecordedContentManager off the UI thread. onLoadFinished then installs either GroupAdapter or
 * RecordedProgramAdapter and restores the scroll position and checked rows. View mode, sort, list
 * type, group, drill-down and search filters are static, so they carry over to the next instance
 * in the same process. Delete and protect send one batch command, count per-item replies into a
 * progress dialog, and wrap up when the service reports the batch finished.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.ListActionModeController;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferencesTab;

/**
 * The activity is its own listener for row clicks, for the action-mode menu and popup callbacks of
 * MultiChoiceListView, and for tuner service messages delivered through handleMessage.
 */
public class ATRecContentListActivity extends ListActivity implements AdapterView.OnItemClickListener,
        ListActionModeController.ActionItemCallback, ListActionModeController.ActionModeCallback, MessageHandler {
    /**
     * Assigned in onCreate only when the layout's list is a MultiChoiceListView. Every
     * checked-position lookup, selection save and restore, and action-mode exit goes through it.
     */
    private MultiChoiceListView choiceListView = null;
    /**
     * Shown from the options menu. While its dialog is showing, each DeviceInfo reply is pushed
     * into it, so the figures stay current.
     */
    private HardDiskSpaceDialog hardDiskDialog = new HardDiskSpaceDialog();

    /**
     * Holds at most one dialog at a time. showRemoveProgress and showProtectProgress dismiss any
     * earlier one first, and dismissProgress nulls the field, so later setProgress calls become
     * no-ops.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Filled by collectSelectedIds from the checked rows, with group rows expanded into their
     * member ids. Used as the batch for copy, delete and protect, and cleared in finishDelete and
     * finishProtectChange.
     */
    private ArrayList<String> selectedContentIds = new ArrayList<>();

    /**
     * Starts at -1 and is reset to 0 when a delete or protect batch starts. Each per-item reply
     * adds one, and updateProgress copies the value into the dialog.
     */
    private int progressCount = -1;
    private boolean cancelRequested = false;
    /**
     * true protects and false unprotects. Set by the menu item before startProtectChange, which
     * reads it for the dialog text and for each record's new flag.
     */
    private boolean protectMode = true;
    /**
     * true from the start of a delete or protect batch until its finish method runs. While set,
     * change notifications are ignored, so the list is not rebuilt under a running batch.
     */
    private boolean operationInProgress = false;
    /**
     * When true, per-item update replies are not counted and change notifications are dropped.
     * onCreate starts it false.
     */
    private boolean ignoreUpdates = false;
    /**
     * Error rank for the current delete: 0 none, 1 from a per-item reply of 501, 2 a protected
     * item, 3 an item still recording. The rank is only ever raised, so finishDelete shows one
     * toast for the highest seen. Example: one protected and one recording item give 3.
     */
    private int deleteErrorCode = 0;
    /**
     * At most one task is kept. Every new load cancels the previous one first, and AsyncTask then
     * skips onPostExecute, so an older result never overwrites a newer adapter.
     */
    private LoadTask loadTask = null;
    /**
     * Maps a checked list position to its bytes; a group row stores the sum of its members. It is
     * keyed by position, so it is cleared whenever action mode starts or ends.
     */
    private LinkedHashMap<Integer, Long> selectedSizes = new LinkedHashMap<>();
    /**
     * acquireWifiLock is called on it in onResume and releaseWifiLock in onPause, so the lock is
     * held only while this screen is in the foreground.
     */
    private WifiLockHolder activityTracker = new WifiLockHolder();
    /**
     * begin() runs in onResume, apply() in onUserLeaveHint, and cancel() whenever this activity
     * starts another one. onPause calls SlideStateManager.notifySlideCallback only if isApplied()
     * reports true.
     */
    private PendingFlag switchTracker = new PendingFlag();

    /**
     * Set for the flat, month and day lists and null for group lists. showLoading also nulls it,
     * so message handlers that draw into rows skip work until the next load installs a new
     * adapter.
     */
    private RecordedProgramAdapter contentAdapter = null;
    /**
     * Set only while listType is LIST_TYPE_GROUP; onLoadFinished nulls it for every other list
     * type.
     */
    private GroupAdapter groupAdapter = null;
    /**
     * One of the FILTER_ constants. Static, so a recreated activity reopens in the same mode,
     * including search.
     */
    private static int viewMode;
    /**
     * Sort spinner position. LoadTask maps 1 to buildTopIds(true), 0 to buildTopIds(false) and
     * anything else to buildSortedIds. Value 2 also selects the plain row layout without month
     * headers, and -1 passed to LoadTask skips sorting.
     */
    private static int sortType;
    /**
     * Set once a DeviceInfo reply reports usable storage. Only the change from false to true
     * triggers a list reload.
     */
    private boolean hasStorage = false;
    /**
     * Set when the storage-status reply is positive. showEmptyStatus checks it first to pick
     * between the searching message and the storage or content messages.
     */
    private boolean deviceResponded = false;
    /**
     * Latest device info from the service. Passed on to the copy screen, and its assumed bitrate
     * feeds storageBitrate.
     */
    private DeviceInfo deviceInfo;
    /**
     * Stops onBackPressed from setting the result and calling finish a second time when back is
     * pressed again before the activity is gone.
     */
    private boolean finishing = false;
    /**
     * Blocks a second edit screen from opening until onActivityResult sees request 1 come back.
     */
    private boolean detailOpening = false;
    /**
     * While true, onItemCheckedChanged still records sizes but skips rebuilding the action-mode
     * menu. Bulk checks then run a single updateActionModeMenu at the end.
     */
    private boolean selectingAll = false;
    /**
     * true from onPreExecute until the result reaches the UI thread. An empty-check reply arriving
     * in that window is ignored, because the list is about to change.
     */
    private boolean loadingList = false;
    /**
     * Object ids, or group keys for group lists, captured before a reload. Keys are used instead
     * of positions because rows can shift. Discarded at the end of onLoadFinished.
     */
    private Set<String> pendingSelection = null;
    /**
     * Row that restoreScrollPosition passes to setSelectionFromTop; -1 means do not scroll.
     */
    private int selectedPosition = -1;
    /**
     * Pixel offset of selectedPosition's top from the list top. Taken from the first child on
     * refresh, or set negative for a day-start row in restoreScrollPosition.
     */
    private int scrollOffset = 0;
    /**
     * Object id to bring into view after the next load. It comes from the launching intent's
     * ObjectId extra or from onBackPressed, and is used only once.
     */
    private String showContentId = null;
    /**
     * Assumed storage bitrate taken from DeviceInfo. updateDeleteHours turns it into bytes per
     * hour to express the selection as recording time.
     */
    private int storageBitrate = 0;

    /**
     * FILTER_ALL to FILTER_RECORD_DATE line up with filter spinner positions 0 to 3 outside
     * streaming mode. FILTER_SEARCH has no spinner entry and marks the search results screen.
     */
    protected static final int FILTER_ALL = 0;
    protected static final int FILTER_GENRE = 1;
    protected static final int FILTER_DATE = 2;
    protected static final int FILTER_RECORD_DATE = 3;
    protected static final int FILTER_SEARCH = 4;

    /**
     * Search criteria shared with LoadTask. For broadcastFilter and genreFilter, -1 means no
     * restriction: spinner position 0 maps to -1 through position - 1.
     */
    private static String searchKeyword;
    private static int broadcastFilter = -1;
    private static int genreFilter = -1;

    /**
     * -1 means no list has been loaded yet. The filter and sort spinner listeners ignore
     * selections while it is -1.
     */
    private static int listType = -1;
    /**
     * Index of the opened group, read directly by LoadTask for the monthly list type. Reset to -1
     * whenever setListType switches away from LIST_TYPE_MONTHLY.
     */
    private static int selectedGroup = -1;
    /**
     * Month index from getRecordMonthIndex when the user drills into one month through a row's
     * more view; -1 means not drilled down. Back clears it first.
     */
    private static int drillDownId = -1;
    protected View actionBarView = null;

    private ProgramSearchView programSearchView = null;
    private View searchActionBarView = null;
    private View resultActionBarView = null;

    /**
     * Kept so the search screens can hide and later restore every options item.
     */
    public Menu optionsMenu;

    /**
     * Keyword field and filter spinners of the search-result bar, assigned in
     * createResultActionBar. onCreate and openProgramSearchResult write into them.
     */
    private AutoCompleteTextView keywordInput = null;
    private Spinner genreSpinner = null;
    private Spinner broadcastSpinner = null;

    /**
     * Holds viewMode, sortType, listType and selectedGroup, in that order, from the moment search
     * results were first opened. onBackPressed restores them from these slots.
     */
    private static Integer[] savedState = new Integer[4];
    private static int savedDrillDownId = -1;

    /**
     * One row per key of the manager's genre map, in the map's iteration order, showing the key
     * and its member count. Checked rows are tinted by reading the list view's own check state.
     */
    private class GroupAdapter extends BaseAdapter {
        private LinkedHashMap<String,  LinkedList<String>> groupMap = null;
        private Context context = null;
        private ListView listView = null;

        private class GroupHolder {
            private TextView nameText;
            private TextView countText;
        }

        public GroupAdapter(Context context,  LinkedHashMap<String,  LinkedList<String> > contentMap) {
            this.context = context;
            this.groupMap = contentMap;
        }

        private GroupHolder createHolder(View convertView) {
            GroupHolder groupViewHolder= new GroupHolder();
            groupViewHolder.nameText = (TextView)convertView.findViewById(R.id.group_name_text);
            groupViewHolder.countText = (TextView)convertView.findViewById(R.id.group_cnt_text);
            return groupViewHolder;
        }

        @Override
        public int getCount() {
            return groupMap.size();
        }

        /**
         * Resolves each member id in turn. Ids the manager does not know come back as null and are
         * still added, so callers skip null records.
         */
        public List<RecordedContent2> getGroupRecords(int index) {
            String key = (String)getItem(index);
            List<String> idList = groupMap.get(key);
            List<RecordedContent2> recordList = new LinkedList<>();
            for (String objectId : idList) {
                RecordedContent2 record = findRecordContent(objectId);
                recordList.add(record);
            }
            return recordList;
        }

        @Override
        public Object getItem(int index) {
            // Rebuilds the key array on every call, so each lookup costs the map's size. An index
            // at or beyond that size throws ArrayIndexOutOfBoundsException.
            String[] keys = groupMap.keySet().toArray(new String[groupMap.size()]);
            return keys[index];
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            GroupHolder holder;

            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.adapter_group_item, parent, false);
                holder = createHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder)convertView.getTag();
            }

            String key = (String)getItem(index);
            holder.nameText.setText(key);
            holder.countText.setText("(" + groupMap.get(key).size() + ")");

            // Check state is read at bind time, so refreshAdapters must call notifyDataSetChanged
            // after each check change for the tint to follow.
            if (listView != null ) {
                boolean checked = listView.isItemChecked(index);
                convertView.setBackgroundResource(
                        checked?R.color.highlightblueoverlay:R.color.transparent);
                convertView.setSelected(checked);
            }
            return convertView;
        }

        public void setListView(ListView listView) {
            this.listView = listView;
        }

        /**
         * Bounds-checked variant of getItem: returns null for an empty map or an index past the
         * end. Selection save and restore use it, since saved positions can outlive a shorter map.
         */
        public String getGroupKey(int index) {
            Set<String> keys = groupMap.keySet();
            if (keys.size() > 0) {
                Object[] os = keys.toArray();
                if (index < os.length) {
                    return (String)os[index];
                }
            }
            return null;
        }
    }

    /**
     * Builds id lists inside RecordedContentManager off the UI thread. Parameters arrive as {
     * viewType, sortType, listType, group } from loadList, onSortChanged and openGroup. The count
     * it returns is handed to onLoadFinished.
     */
    private class LoadTask extends AsyncTask<Integer, Void, Integer> {
        private Context context = null;
        private boolean cancelled = false;

        LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the build. The checked rows are captured here, while
            // the old adapter is still installed, so they can be re-checked against the new list.
            loadingList = true;
            saveCheckedIds();
            cancelled = false;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onLoadResult(result);
        }

        protected void onLoadResult(Integer result) {
            loadingList = false;
            onLoadFinished(result);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadInBackground(params);
        }

        protected Integer loadInBackground(Integer... params) {
            AppLogger.logError("StationTV", "start filtering");

            // Only the first three parameters are read here; the group comes from the static
            // selectedGroup instead.
            Integer viewType = params[0];
            Integer sortType = params[1];
            Integer listType = params[2];

            if (cancelled) {
                return 1;
            }

            Integer count = 0;
            // Chooses how ids are built. ALL and GENRE call buildIdsByGenre with 0 and 1. DATE and
            // RECORD_DATE load group labels for a group list, or the selected group's ids. SEARCH
            // applies keyword, broadcast and genre. A viewType of -1, as sent by onSortChanged,
            // matches no branch and only re-sorts.
            if (FILTER_ALL == viewType) {
                count = RecordedContentManager.getInstance().buildIdsByGenre(context, 0);
            } else if (FILTER_GENRE == viewType) {
                count = RecordedContentManager.getInstance().buildIdsByGenre(context, 1);
            } else if (FILTER_DATE == viewType) {
                if (listType == LIST_TYPE_GROUP) {
                    count = RecordedContentManager.getInstance().loadGenreLabelsFromDb(context);
                } else {
                    String genreKey = RecordedContentManager.getInstance().getGenreLabel(selectedGroup);
                    count = RecordedContentManager.getInstance().buildIdsByLabel(context, genreKey);
                }
            } else if (FILTER_RECORD_DATE == viewType) {
                if (listType == LIST_TYPE_GROUP) {
                    count = RecordedContentManager.getInstance().loadGenreLabels(context);
                } else {
                    String genreKey = RecordedContentManager.getInstance().getGenreLabel(selectedGroup);
                    count = RecordedContentManager.getInstance().buildIdsByGenreName(context, genreKey);
                }
            } else if (FILTER_SEARCH == viewType) {
                 count = RecordedContentManager.getInstance().buildIdsByGenreRange(context, searchKeyword, broadcastFilter, genreFilter);
            }

            // Group lists have no row order to apply, and loadList passes sort -1 for date-based
            // group lists, so both stop here with the built count.
            if (listType == LIST_TYPE_GROUP) {
                return count;
            }
            if (sortType == -1) {
                return count;
            }

            if (cancelled) {
                return 1;
            }

            // Flat and month lists share one mapping: sort 1 builds top ids with true, sort 0 with
            // false, and any other value, such as 2, builds the fully sorted id list.
            if (listType == LIST_TYPE_ALL) {
                if (sortType == 1) {
                    RecordedContentManager.getInstance().buildTopIds(true);
                } else if (sortType == 0) {
                    RecordedContentManager.getInstance().buildTopIds(false);
                } else {
                    RecordedContentManager.getInstance().buildSortedIds();
                }
            } else if (listType == LIST_TYPE_MONTHLY) {
                if (sortType == 1) {
                    RecordedContentManager.getInstance().buildTopIds(true);
                } else if (sortType == 0) {
                    RecordedContentManager.getInstance().buildTopIds(false);
                } else {
                    RecordedContentManager.getInstance().buildSortedIds();
                }
            }
            return count;
        }

        @Override
        protected void onCancelled() {
            cancelled = true;
            super.onCancelled();
        }
    }

    protected static final int LIST_TYPE_ALL = 0;
    protected static final int LIST_TYPE_GROUP = 1;
    protected static final int LIST_TYPE_MONTHLY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        finishing = false;
        operationInProgress = false;
        ignoreUpdates = false;

        // The custom action bar is built before the content view. Its filter spinner is selected
        // from the static viewMode right away, before any list exists.
        setupActionBar();
        setContentView(R.layout.activity_rec_content_list);

        ATHardDiskInfoView harddiskInfoView = (ATHardDiskInfoView)findViewById(R.id.harddisk_info_view);
        if(harddiskInfoView != null) {
            // In recording mode the compact text view is shown instead of the graphic disk view.
            // Either view may be missing from the layout, hence the null checks.
            harddiskInfoView.setVisibility(DeviceModeConfig.isRecordingMode()?View.GONE:View.VISIBLE);

            ViewGroup parentLayout = (ViewGroup)findViewById(R.id.text_view_hard_disk_parentLayout);
            if(parentLayout != null)
                parentLayout.setVisibility(DeviceModeConfig.isRecordingMode()?View.VISIBLE:View.GONE);

            ATHardDiskInfoTextView textview = (ATHardDiskInfoTextView)findViewById(R.id.text_view_hard_disk);
            if(textview != null)
                textview.setConnectedVisible(DeviceModeConfig.isRecordingMode());
        }

        // Reloads the manager's record cache synchronously, so the first LoadTask works on current
        // data.
        updateContentListener();
        selectedPosition = -1;
        scrollOffset = 0;
        // Optional id of a recording to scroll to after the first load; restoreScrollPosition
        // consumes it.
        showContentId = getIntent().getStringExtra("ObjectId");
        if(showContentId == null) {
            AppLogger.logError("StationTV", "mShowContentId == null");
        } else{
            AppLogger.logError("StationTV", "mShowContentId = " + showContentId);
        }

        final ListView listView = getListView();

        listView.setOnItemClickListener(this);

        if (listView instanceof MultiChoiceListView) {
            choiceListView = (MultiChoiceListView)listView;
            choiceListView.setMultiChoiceListViewListener(this);
            choiceListView.setMultiChoiceCustomViewListener(this);
            choiceListView.setActionModeMenuId(R.menu.menu_rec_list_action_mode);
            choiceListView.setCustomViewLayoutId(R.layout.view_text_spinner_action_mode);
            choiceListView.setCustomViewPopupMenuId(R.menu.menu_action_mode_spinner_popup);
            // Menu, custom-view and popup ids are registered before multi-choice is enabled, so
            // the action mode can inflate them when it starts.
            choiceListView.enableMultiChoice(this);
        }

        updateReservationHours();
        getWindow().setBackgroundDrawableResource(R.drawable.channel_list_gb_at);
        // Registered here and unregistered in onDestroy.
        SlideStateManager.registerActivity(this);

        programSearchView = (ProgramSearchView)findViewById(R.id.program_search_view);
        if (programSearchView != null) {
            programSearchView.initViews();
        }

        // createResultActionBar also assigns keywordInput, genreSpinner and broadcastSpinner,
        // which the search-mode block below writes into.
        searchActionBarView = createSearchActionBar();
        resultActionBarView = createResultActionBar();

        // viewMode is static, so a new instance created while search results were showing puts the
        // saved criteria back and shows the result bar. Spinner positions are the filter index
        // plus one, because position 0 means no filter.
        if (viewMode == FILTER_SEARCH) {
            keywordInput.setText(searchKeyword);
            genreSpinner.setSelection(genreFilter + 1);
            broadcastSpinner.setSelection(broadcastFilter + 1);
            hideProgramSearch(true);
        }
    }

    /**
     * Static, so the reset also carries over to the next instance. openProgramSearchResult calls
     * it so that results start in sort 0.
     */
    public static void resetSortType() {
        sortType = 0;
    }

    @Override
    protected void onDestroy() {
        SlideStateManager.unregisterActivity(this);
        if (loadTask != null) {
            // Cancelling stops onPostExecute from touching this activity's views after they are
            // gone.
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Binding to the service and showing the loading state happen on every resume. The list is
        // filled only after the service answers through handleMessage.
        super.onResume();
        if (activityTracker != null) {
            activityTracker.acquireWifiLock(this, getString(R.string.app_name));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // showLoading drops contentAdapter, so thumbnail and logo replies that arrive before the
        // reload are ignored.
        showLoading();
        TunerServiceManager.getInstance().bindService(this, DeviceModeConfig.getMessengerAction());

        if (switchTracker != null) {
            switchTracker.begin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops notifications to this screen while it is in the background; the bind in onResume
        // sets up delivery again.
        DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);
        if (activityTracker != null) {
            activityTracker.releaseWifiLock();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only when switchTracker reports applied. onUserLeaveHint applies it, and this activity's
        // own startActivity calls cancel it, so the callback follows the user leaving on their
        // own.
        if ((switchTracker != null) && switchTracker.isApplied()) {
            SlideStateManager.notifySlideCallback();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (switchTracker != null) {
            switchTracker.apply();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Internal navigation cancels the pending flag, so the following onPause does not notify
        // SlideStateManager.
        if (switchTracker != null) {
            switchTracker.cancel();
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (switchTracker != null) {
            switchTracker.cancel();
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        if (programSearchView.getVisibility() == View.VISIBLE) {
            // Closing the panel while results are showing puts back the browse state saved when
            // search was first opened and reloads it.
            if (viewMode == FILTER_SEARCH) {
                hideGenreBase();
                selectedGroup = savedState[3];
                listType = savedState[2];
                sortType = savedState[1];
                viewMode = savedState[0];
                drillDownId = savedDrillDownId;
                loadList(viewMode, false);
            }
            hideProgramSearch(false);
            return;
        }
        // Leaving a drill-down rebuilds the month or group-member list. Unless sort is 2, item 0
        // of the day list is read before the adapter is replaced, so restoreScrollPosition lands
        // on that month.
        if (drillDownId != -1) {
            drillDownId = -1;
            if (ATRecContentListActivity.listType == LIST_TYPE_ALL) {
                if (sortType != 2) {
                    showContentId = getContentIdAt(0);
                }
                hideTitle();
                setupMonthlyList();
                scrollOffset = 0;
                restoreScrollPosition();
            } else if (ATRecContentListActivity.listType == LIST_TYPE_MONTHLY) {
                if (sortType != 2) {
                    showContentId = getContentIdAt(0);
                }
                showGroupTitle();
                setupContentList();
                scrollOffset = 0;
                restoreScrollPosition();
            }

            // contentAdapter is replaced synchronously by setupMonthlyList or setupContentList, so
            // its count already reflects the list being returned to.
            if (contentAdapter != null) {
                if (contentAdapter.getCount() > 0) {
                    showListContent();
                } else {
                    showEmptyStatus(true);
                }
            }
            return;
        }

        // From search results with the panel closed, back reopens the search panel rather than
        // leaving.
        if (viewMode == FILTER_SEARCH) {
            showProgramSearch();
            return;
        }

        // Inside one group of a date-based mode, back reloads the same mode as its group list.
        if ((ATRecContentListActivity.listType == LIST_TYPE_MONTHLY) &&
                ((viewMode == FILTER_DATE) || (viewMode == FILTER_RECORD_DATE))) {
            changeMode(viewMode);
            return;
        }

        if (!finishing) {
            finishing = true;
            // -5 is the same result code returnObjectId uses, here without an intent. The static
            // list type and view mode are reset so the next launch starts on the unfiltered list.
            setResult(-5, null);
            setListType(LIST_TYPE_ALL);
            viewMode = FILTER_ALL;
            finish();
        }
    }

    /**
     * Looks up showContentId by a linear scan of the current adapter; if it occurs more than once,
     * the last match wins. A match that starts a day, other than row 0, gets a negative offset of
     * SearchHelper's pixel size. The id is cleared either way, and when it is not found the
     * previous selectedPosition stays.
     */
    private void restoreScrollPosition() {
        if (showContentId != null) {
            if (contentAdapter != null) {
                for (int i = 0; i < contentAdapter.getCount(); i++) {
                    if (contentAdapter.getItem(i).equals(showContentId)) {
                        selectedPosition = i;
                        if ((i != 0) && contentAdapter.isDayStart(i)) {
                            scrollOffset = -SearchHelper.getSizeInPixels(this);
                        }
                    }
                }
            }
            showContentId = null;
        }

        // Scrolls only when a target row is known, then redraws the month header for that row,
        // since setSelectionFromTop does not fire the scroll listener's header logic itself.
        if (choiceListView != null) {
            if (selectedPosition != -1) {
                choiceListView.setSelectionFromTop(selectedPosition, scrollOffset);
                if (contentAdapter != null) {
                    contentAdapter.updateMonthHeader(selectedPosition);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_rec_list, menu);
        optionsMenu = menu;
        // On screens that are not large, search moves to the overflow menu. In search mode it is
        // hidden, since the panel is already in use.
        if (!ScreenUtils.isLargeScreen(this)) {
            MenuItem searchItem = menu.findItem(R.id.dtv_program_search_item);
            if (searchItem != null) {
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        if (viewMode == FILTER_SEARCH) {
            MenuItem searchItem = menu.findItem(R.id.dtv_program_search_item);
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still reaches super.onOptionsItemSelected, so the return value does not
        // show whether the item was handled here.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.dtv_program_search_item:
                showProgramSearch();
                break;
            case R.id.hdd_item:
                showHardDiskDialog();
                break;
            case R.id.help_item:
                openHelp();
                break;
            case R.id.select_mode_item:
                enterSelectMode();
                break;
            case R.id.setting_item:
                openSettings();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPopupItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            // selectingAll stops one menu rebuild per checked row; one updateActionModeMenu
            // follows the bulk check.
            case R.id.menu_item_select_all:
                selectingAll = true;
                choiceListView.checkAllItems();
                selectingAll = false;
                updateActionModeMenu();
                break;
            case R.id.menu_item_select_release:
                choiceListView.finishMultiChoice();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareMenu(Menu menu) {
        // With nothing checked, protect and copy stay visible but disabled, while unprotect,
        // delete and the copy icon are hidden.
        if (choiceListView.getCheckedItemCount() == 0) {
            MenuItem item = menu.findItem(R.id.program_protect);
            if(item != null) {
                item.setEnabled(false);
                item.setVisible(true);
            }
            item = menu.findItem(R.id.program_unprotect);
            if(item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.menu_item_delete);
            if(item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.menu_item_copy_icon);
            if(item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.menu_item_copy);
            if(item != null) {
                item.setEnabled(false);
                item.setVisible(true);
            }
        } else {
            // The state code picks the protect items: 0 (checked rows with no resolvable record)
            // leaves protect disabled, 1 shows both, 2 shows only unprotect, 3 shows only an
            // enabled protect. Example: two rows, one protected and one not, give 1.
            int state = countProtectionState();

            MenuItem protectItem = menu.findItem(R.id.program_protect);
            MenuItem unprotectItem = menu.findItem(R.id.program_unprotect);
            if (protectItem != null && unprotectItem != null) {
                if (state == 0) {
                    protectItem.setEnabled(false);
                    protectItem.setVisible(true);
                    unprotectItem.setVisible(false);
                } else if (state == 1) {
                    protectItem.setEnabled(true);
                    protectItem.setVisible(true);
                    unprotectItem.setVisible(true);
                } else if (state == 2) {
                    protectItem.setVisible(false);
                    unprotectItem.setVisible(true);
                } else if (state == 3) {
                    protectItem.setEnabled(true);
                    protectItem.setVisible(true);
                    unprotectItem.setVisible(false);
                }
            }
            MenuItem copyItem = menu.findItem(R.id.menu_item_copy);
            if (copyItem != null) {
                copyItem.setEnabled(true);
                copyItem.setVisible(true);
            }
            MenuItem copyIconItem = menu.findItem(R.id.menu_item_copy_icon);
            if (copyIconItem != null) {
                // The copy icon is offered only when DeviceModeConfig.getChannelIndex() is 0; the
                // text copy item is always enabled once something is checked.
                if(DeviceModeConfig.getChannelIndex() == 0) {
                    copyIconItem.setVisible(true);
                }
                else {
                    copyIconItem.setVisible(false);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.program_protect:
                // protectMode must be set before startProtectChange, which reads it for the dialog
                // text and for each record's new flag.
                protectMode = true;
                startProtectChange();
                break;
            case R.id.program_unprotect:
                protectMode = false;
                startProtectChange();
                break;
            case R.id.menu_item_copy_icon:
            case R.id.menu_item_copy:
                openCopyScreen();
                break;
            case R.id.menu_item_delete:
                // Deleting needs at least one unprotected record among the checked rows. Records
                // still recording are filtered out later, in startRemoveRecords.
                if (hasUnprotectedSelected()) {
                    confirmDelete();
                } else {
                    AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Passes the checked ids, the last DeviceInfo if any and the sort type to the copy screen
     * under request code 2, then leaves multi-choice. A -5 result from that screen is relayed
     * upward by onActivityResult.
     */
    private void openCopyScreen() {
        collectSelectedIds();
        Intent intent = new Intent(getApplicationContext(), ATCopyConfirmActivity.class);
        intent.putStringArrayListExtra("KEY_COPY_CONTENTS",
                selectedContentIds);
        if (deviceInfo != null) {
            intent.putExtra("KEY_DEVICE_INFO", deviceInfo);
        }
        intent.putExtra("KEY_SORT_TYPE", sortType);
        startActivityForResult(intent, 2);
        choiceListView.finishMultiChoice();
    }

    private boolean hasUnprotectedSelected() {
        return hasSelectedWithProtection(false);
    }

    @Override
    public boolean onCreateMenu(Menu menu) {
        // Action mode is starting, so the size map starts empty and row buttons are disabled,
        // keeping inner buttons from firing during selection.
        selectedSizes.clear();

        if (contentAdapter != null) {
            contentAdapter.setButtonsDisabled(true);
            contentAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public void onActionModeDestroyed() {
        // Clearing sizes before updateDeleteHours puts the disk view's delete estimate back to
        // zero hours.
        selectedSizes.clear();
        updateDeleteHours();

        if (contentAdapter != null) {
            contentAdapter.setButtonsDisabled(false);
            contentAdapter.notifyDataSetChanged();
        }
    }

    private void refreshAdapters() {
        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemCheckedChanged(ActionMode actionMode, View listMenu,
            int position, long id, boolean checked) {
        // Sizes are tracked on every change, including each row of a select-all, so the total
        // stays exact even while the menu update is deferred.
        updateSelectedSize(position, checked);
        if (!selectingAll) {
            updateActionModeMenu();
        }
        return true;
    }

    private void updateActionModeMenu() {
        // Redraws both adapters so the check tint follows, then adjusts the menu. Delete hours are
        // recalculated even when nothing is checked.
        refreshAdapters();

        if (choiceListView.getCheckedItemCount()>0) {
            Menu menu = choiceListView.getActionModeMenu();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.menu_item_delete);
                if (item != null) {
                    item.setVisible(true);
                }
                item = menu.findItem(R.id.menu_item_copy_icon);
                if (item != null && DeviceModeConfig.getChannelIndex()==0) {
                    item.setVisible(true);
                }
                // protect, unprotect and copy follow the checked rows
                onPrepareMenu(menu);
            }
        }
        updateDeleteHours();
    }

    /**
     * Records the bytes for one position, or forgets them on uncheck. A group row stores the sum
     * of its resolvable members. Example: members of 1, 2 and 3 GiB store 6 GiB under that
     * position.
     */
    private void updateSelectedSize(int position, boolean checked) {
        if (checked) {
            long size = 0;

            if ((listType == LIST_TYPE_ALL) ||
                    (listType == LIST_TYPE_MONTHLY)) {
                RecordedContent2 record = findRecordContent(contentAdapter.getItem(position));
                if (record != null) {
                    size = record.getRecordedTotalSize();
                }
            } else if (listType == LIST_TYPE_GROUP) {
                List<RecordedContent2> records = groupAdapter.getGroupRecords(position);
                if (records != null) {
                    for (RecordedContent2 record : records) {
                        if (record != null) {
                            size += record.getRecordedTotalSize();
                        }
                    }
                }
            }
            selectedSizes.put(position, size);
        } else {
            selectedSizes.remove(position);
        }
    }

    private long getSelectedTotalSize() {
        long size = 0;
        Collection<Long> values = selectedSizes.values();
        for(Long value : values) {
            size += value;
        }
        return size;
    }

    /**
     * Divides the selected bytes by bytes per hour, with the stream bitrate value scaled by 1024³.
     * Example: a rate of 2.0 gives 2,147,483,648 bytes per hour, so 4,294,967,296 selected bytes
     * show as 2.0 hours. A rate of 0 gives Infinity, or NaN with nothing selected.
     */
    private void updateDeleteHours() {
        float recordHours;

        long bytesTotal = getSelectedTotalSize();
        float bytesOneHour = DeviceModeConfig.getStreamBitRate(storageBitrate) * 1024.0F * 1024.0F * 1024.0F;
        recordHours = bytesTotal / bytesOneHour;

        ATHardDiskInfoView hardDiskInfoView= (ATHardDiskInfoView)findViewById(R.id.harddisk_info_view);
        if(hardDiskInfoView != null) {
            hardDiskInfoView.setRecordContentDeleteHours(recordHours);
        }

        ATHardDiskInfoTextView textview = (ATHardDiskInfoTextView)findViewById(R.id.text_view_hard_disk);
        if(textview != null) {
            textview.setDeleteHours(recordHours);
        }
    }

    private RecordedContent2 findRecordContent(String objectId) {
        // Returns whatever the manager's cache holds, which can be null for an unknown id; every
        // caller checks for null.
        return RecordedContentManager.getInstance().getRecordById(objectId);
    }

    private void enterSelectMode() {
        choiceListView.startMultiChoice();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        // The title is blanked because the custom view, aligned to the end, carries the filter,
        // sort and title widgets.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");

        actionBarView = LayoutInflater.from(this).inflate(R.layout.view_rec_list_actionbar, null);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarView, params);

        setupFilterSpinner();
        updateFilterVisibility();

        Spinner sortSpinner = (Spinner)actionBarView.findViewById(R.id.sort_spinner);
        if (sortSpinner != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.array_rec_list_sort, android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(adapter);
            // The static sortType is applied before the listener is attached. A selection event
            // while listType is still -1 is ignored, and onSortChanged also ignores a position
            // equal to the current sortType.
            sortSpinner.setSelection(sortType);
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adaptView, View view, int position, long id) {
                    if (listType != -1) {
                        onSortChanged(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adaptView) {}
            });
        }
    }

    private void setupFilterSpinner() {
        Spinner filterSpinner = (Spinner)actionBarView.findViewById(R.id.filter_spinner);
        if (filterSpinner != null) {
            ArrayAdapter<CharSequence> adapter;
            // Streaming mode uses a different filter array, whose position 2 means
            // FILTER_RECORD_DATE. onFilterChanged and selectFilterItem translate between the two.
            if (DeviceModeConfig.isStreamingMode()) {
                adapter = ArrayAdapter.createFromResource(this, R.array.array_rec_list_filter_rec,
                        android.R.layout.simple_spinner_dropdown_item);
            } else {
                adapter = ArrayAdapter.createFromResource(this, R.array.array_rec_list_filter,
                        android.R.layout.simple_spinner_dropdown_item);
            }
            filterSpinner.setAdapter(adapter);
            selectFilterItem();
            filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adaptView, View view, int position, long id) {
                    if (listType != -1) {
                        onFilterChanged(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adaptView) {}
            });
        }
    }

    /**
     * A timeMillis equal to the constant oldestMonth gets a fixed label string instead of a
     * formatted date.
     */
    private String formatMonthLabel(long timeMillis) {
        String monthText;
        final long oldestMonth = 20000001;
        if (timeMillis == oldestMonth) {
            monthText = getString(R.string.label_program_month_before_2000);
        } else {
            String format = getString(R.string.label_program_month_format);
            monthText = JstDateUtils.formatTime(format, timeMillis);
        }
        return monthText;
    }

    /**
     * Sets the title for a drilled-down month. In search mode it goes on the result bar. On the
     * flat list the month is the title, with no subtitle. On a group list the group label is the
     * title and the month the subtitle. Outside search the filter is hidden.
     */
    private void updateTitle(int drillDownId) {
        String title = formatMonthLabel(JstDateUtils.dayIndexToMillis(drillDownId));
        if (viewMode == FILTER_SEARCH) {
            TextView textTitle = (TextView)resultActionBarView.findViewById(R.id.title_text);
            if (textTitle != null) {
                textTitle.setText(title);
                textTitle.setVisibility(View.VISIBLE);
            }
        } else {
            if (listType == LIST_TYPE_ALL) {
                TextView textTitle = (TextView)actionBarView.findViewById(R.id.title_text);
                if (textTitle != null) {
                    textTitle.setText(title);
                    textTitle.setVisibility(View.VISIBLE);
                }
                TextView subTitle = (TextView) actionBarView.findViewById(R.id.subtitle_text);
                if (subTitle != null) {
                    subTitle.setVisibility(View.GONE);
                }
            } else {
                TextView textTitle = (TextView)actionBarView.findViewById(R.id.title_text);
                if (textTitle != null) {
                    String groupName = RecordedContentManager.getInstance().getGenreLabel(selectedGroup);
                    textTitle.setText(groupName);
                    textTitle.setVisibility(View.VISIBLE);
                }
                TextView subTitle = (TextView)actionBarView.findViewById(R.id.subtitle_text);
                if (subTitle != null) {
                    subTitle.setText(title);
                    subTitle.setVisibility(View.VISIBLE);
                }
            }

            View filterRoot = actionBarView.findViewById(R.id.filter_root);
            if (filterRoot != null) {
                filterRoot.setVisibility(View.GONE);
            }
        }
    }

    private void showGroupTitle() {
        TextView textTitle = (TextView)actionBarView.findViewById(R.id.title_text);
        if (textTitle != null) {
            String groupName = RecordedContentManager.getInstance().getGenreLabel(selectedGroup);
            textTitle.setText(groupName);
            textTitle.setVisibility(View.VISIBLE);
        }
        TextView subTitle = (TextView) actionBarView.findViewById(R.id.subtitle_text);
        if (subTitle != null) {
            subTitle.setVisibility(View.GONE);
        }
        View filterRoot = actionBarView.findViewById(R.id.filter_root);
        if (filterRoot != null) {
            filterRoot.setVisibility(View.GONE);
        }
    }

    /**
     * In search mode the title is made INVISIBLE so the result bar keeps its spacing. Otherwise it
     * is removed and the filter spinner shown again.
     */
    private void hideTitle() {
        if (viewMode == FILTER_SEARCH) {
            TextView textTitle = (TextView) resultActionBarView.findViewById(R.id.title_text);
            if (textTitle != null) {
                textTitle.setVisibility(View.INVISIBLE);
            }
        } else {
            TextView textTitle = (TextView) actionBarView.findViewById(R.id.title_text);
            if (textTitle != null) {
                textTitle.setVisibility(View.GONE);
            }
            View filterRoot = actionBarView.findViewById(R.id.filter_root);
            if (filterRoot != null) {
                filterRoot.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showSearchActionBar() {
        getActionBar().setTitle(R.string.label_recprogramsearch_title);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END);
        getActionBar().setCustomView(searchActionBarView, params);
        if (optionsMenu != null) {
            // Every options item is hidden while the search panel is open; restoreActionBar makes
            // them visible again.
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setVisible(false);
            }
        }
    }

    /**
     * isResult picks the search-result bar. The normal bar redraws its title for drill-down, group
     * members or neither, and re-syncs the filter spinner and sort visibility. The search item
     * stays hidden on the result bar.
     */
    private void restoreActionBar(boolean isResult) {
        getActionBar().setTitle("");
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END);
        if (isResult) {
            getActionBar().setCustomView(resultActionBarView, params);
        } else {
            getActionBar().setCustomView(actionBarView, params);
            if (drillDownId != -1) {
                updateTitle(drillDownId);
            } else if (listType == LIST_TYPE_MONTHLY) {
                showGroupTitle();
            } else {
                hideTitle();
            }
            selectFilterItem();
            updateSortVisibility();
        }
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i).setVisible(true);
            }
            if (isResult) {
                MenuItem searchItem = optionsMenu.findItem(R.id.dtv_program_search_item);
                if (searchItem != null) {
                    searchItem.setVisible(false);
                }
            }
        }
    }

    /**
     * Reads the adapter currently installed on the list, which may be a day list. Returns null for
     * group lists or when no adapter is set.
     */
    private String getContentIdAt(int position) {
        String objectId = null;
        if (listType == LIST_TYPE_ALL) {
            if (getListView().getAdapter() != null) {
                objectId = (String)getListView().getAdapter().getItem(position);
            }
        } else if (listType == LIST_TYPE_MONTHLY) {
            if(getListView().getAdapter() != null) {
                objectId = (String)getListView().getAdapter().getItem(position);
            }
        }
        return objectId;
    }

    /**
     * Creation time is stored in seconds and scaled to milliseconds before JstDateUtils picks the
     * start day of its month. Example: 1,000 s becomes 1,000,000 ms. Returns -1 for group lists, a
     * missing adapter or an unknown record.
     */
    private int getRecordMonthIndex(int position) {
        if ((listType == LIST_TYPE_ALL) || (listType == LIST_TYPE_MONTHLY)) {
            ListAdapter adapter = getListView().getAdapter();
            if (adapter != null) {
                String objectId = (String)adapter.getItem(position);
                RecordedContent2 record = findRecordContent(objectId);
                if (record != null) {
                    return JstDateUtils.getMonthStartDay(record.getCreationTime() * 1000L);
                }
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> adaptView, View child, int position, long id) {

        // The clicked view's id decides the action. The info button opens the edit screen, and the
        // more view drills into that record's month. On a group list a row opens its group. Any
        // other row on a flat list starts playback, except when the channel index is 2.
        int buttonId = child.getId();
        if (buttonId == R.id.info_button) {
            openEditScreen(getContentIdAt(position));
        } else if (buttonId == R.id.more_view) {
            drillDownId = getRecordMonthIndex(position);
            setupContentAdapter(drillDownId);
            updateTitle(drillDownId);
        } else if(listType == LIST_TYPE_GROUP) {
            openGroup(position);
        } else {
            if (DeviceModeConfig.getChannelIndex() == 2) {
                return;
            }
            sendRecordCommand(getContentIdAt(position));
        }
    }

    /**
     * Hands the id back to the caller with result -5 and closes. onActivityResult relays the same
     * result from child screens, so the chain unwinds to the caller.
     */
    private void returnObjectId(String objectId) {
        Intent intent = new Intent();
        intent.putExtra("objectId", objectId);
        setResult(-5, intent);
        finish();
    }

    private void openEditScreen(String objectId) {
        // The record is loaded from ContentDao; if none is found, nothing opens.
        RecordedContent recordingInfo = ContentDao.findCopyInfoById(this, objectId);
        if(recordingInfo == null) {
            return;
        }
        Intent intent = new Intent(this, ATRecContentEditActivity.class);
        intent.putExtra("REC_CONTENT_KEY", recordingInfo);
        if (!detailOpening) {
            detailOpening = true;
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // A -5 result with an intent is relayed before the request code is checked. Request 0
        // (settings and help) finishes on -4 and passes -3 or -1 upward. Request 1 (edit) frees
        // the edit guard and reloads the cache.
        if (result == -5 && intent != null) {
            String objectId = intent.getStringExtra("objectId");
            returnObjectId(objectId);
        } else if (request == 0) {
            if (result == -4) {
                finish();
            }
            if (result == -3) {
                setResult(-3);
                finish();
            }
            if (result == -1) {
                setResult(-1);
                finish();
            }
        } else if (request == 1) {
            detailOpening = false;
            updateContentListener();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // All message handling runs inside one catch block, so an exception in any case is logged
        // and that message dropped, without reaching the caller.
        try {
            switch(msg.what) {
                // After binding, the last binding is released, the notification receiver
                // registered, the device flags reset and storage status requested. The reply to
                // that request is handled under code 11007.
                case 0:
                    TunerServiceManager.getInstance().unbindLast();
                    DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver((Messenger)null);
                    deviceResponded = false;
                    hasStorage = false;
                    sendStorageRequest();
                    break;
                case 1006:
                    {
                        // A nonzero arg1 leaves everything as it was.
                        if(msg.arg1 != 0) {
                            break;
                        }
                        Bundle bundle = msg.getData();
                        // The bundle needs this class loader to unparcel the app's DeviceInfo
                        // type.
                        bundle.setClassLoader(getClassLoader());
                        deviceInfo = bundle.getParcelable("DeviceInfo");
                        boolean prevHasStrage = hasStorage;

                        if(deviceInfo != null)
                            storageBitrate = deviceInfo.GetStorageAssumedBitrate();

                        if(hardDiskDialog != null && hardDiskDialog.getDialog() != null && hardDiskDialog.getDialog().isShowing()) {
                            hardDiskDialog.UpdateHddInfo(deviceInfo);
                        }
                        updateHardDiskInfo(deviceInfo);

                        // The list is reloaded only when storage turns usable. Repeated DeviceInfo
                        // replies, which requestRecordList triggers after every delete, do not
                        // rebuild the list again.
                        if((deviceInfo != null) && ((deviceInfo == null) || (deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE))) {
                            hasStorage = true;

                            if(hasStorage != prevHasStrage) {
                                reloadListForMode();
                            }
                        } else {
                            hasStorage = false;
                            // Without usable storage the empty state is shown directly, without
                            // the progress round trip.
                            showEmptyStatus(false);
                        }
                        break;
                    }
                case 1018:
                    // requestRecordList sends code 1006, which fetches device info again; the list
                    // itself is rebuilt by the reply handler.
                    requestRecordList();
                    break;
                case 2012:
                    {
                        if(contentAdapter == null) {
                            break;
                        }
                        AppLogger.logError("StationTV", "GET_LOGO: arg1 = " + msg.arg1);
                        if(msg.arg1 != 0) {
                            break;
                        }
                        int channel = msg.arg2;
                        int serviceID = msg.getData().getInt("ServiceId");
                        byte[] logoData = msg.getData().getByteArray("LogoData");

                        // Only rows on screen are searched: child index equals list position minus
                        // the first visible position. A row is updated when its channel number and
                        // service id match the reply.
                        ListView listView = getListView();
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        for(int i=firstVisiblePosition; i<=listView.getLastVisiblePosition(); i++) {
                            View convertView = listView.getChildAt(i - firstVisiblePosition);
                            if(convertView == null) {
                                break;
                            }
                            Object obj = convertView.getTag();
                            if(obj == null || (obj instanceof RecordedProgramAdapter.ViewHolder) == false) {
                                continue;
                            }
                            RecordedProgramAdapter.ViewHolder h = (RecordedProgramAdapter.ViewHolder)obj;
                            if(h.channelNumber == channel && h.channelCode == serviceID) {
                                if(contentAdapter != null) {
                                    contentAdapter.setThumbnail(logoData, h, true);
                                }
                            }
                        }
                        break;
                    }
                case 2013:
                    // Forwards a logo request with arg1 and arg2 taken as channel number and
                    // channel code.
                    TunerCommands.requestLogo(null, msg.arg1, msg.arg2);
                    break;

                case 6002:
                    finish();
                    break;
                case 8004:
                    updateReservationHours();
                    break;
                case 9015:
                    AppLogger.logError("StationTV", "REMOVE_RECORD_CONTENT_LIST:" + msg.arg1);
                    // The delete batch finished, so the list is rebuilt and the highest delete
                    // error is shown.
                    finishDelete();
                    break;
                case 9019:
                    AppLogger.logError("StationTV", "NOTIFY_UPDATE_RECORD_CONTENT_LIST:" + msg.arg1);
                    // The protect or unprotect batch finished.
                    finishProtectChange();
                    break;
                case 9010:
                    {
                        if(contentAdapter == null) {
                            break;
                        }
                        String objectID = msg.getData().getString("ObjectId");
                        byte[] thumbnail = msg.getData().getByteArray("ThumbnailData");
                        AppLogger.logError("StationTV", "GET_THUMBNAIL: arg1 = " + msg.arg1 + ", objectId = " + objectID);
                        ListView listView = getListView();
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        for(int i=firstVisiblePosition; i<=listView.getLastVisiblePosition(); i++) {
                            View convertView = listView.getChildAt(i - firstVisiblePosition);
                            if(convertView == null) {
                                break;
                            }
                            Object obj = convertView.getTag();
                            if(obj == null || (obj instanceof RecordedProgramAdapter.ViewHolder) == false) {
                                continue;
                            }
                            RecordedProgramAdapter.ViewHolder h = (RecordedProgramAdapter.ViewHolder)obj;
                            // Rows are matched by their thumbnail key. On a failed reply the logo
                            // for that row's channel is requested instead and scanning stops, so
                            // at most one logo request is sent per reply.
                            if(h.thumbnailKey == null || h.thumbnailKey.equals(objectID) == false) {
                                continue;
                            }
                            if(msg.arg1 != 0) {
                                TunerCommands.requestLogo(null, h.channelNumber, h.channelCode);
                                break;
                            }
                            if(contentAdapter != null) {
                                contentAdapter.setThumbnail(thumbnail, h, false);
                            }
                        }
                        break;
                    }
                case 9011:
                    {
                        if(contentAdapter == null) {
                            break;
                        }
                        String objectID = msg.getData().getString("ObjectId");
                        AppLogger.logError("StationTV", "NOTIFY_GET_THUMBNAIL: objectId = " + objectID);
                        ListView listView = getListView();
                        int firstVisiblePosition = listView.getFirstVisiblePosition();
                        for(int i=firstVisiblePosition; i<=listView.getLastVisiblePosition(); i++) {
                            View convertView = listView.getChildAt(i - firstVisiblePosition);
                            if(convertView == null) {
                                break;
                            }
                            Object obj = convertView.getTag();
                            if(obj == null || (obj instanceof RecordedProgramAdapter.ViewHolder) == false) {
                                continue;
                            }
                            RecordedProgramAdapter.ViewHolder h = (RecordedProgramAdapter.ViewHolder)obj;
                            if(h.thumbnailKey == null || h.thumbnailKey.equals(objectID) == false) {
                                continue;
                            }
                            // Each visible row waiting for this object id gets the id sent again
                            // to the service.
                            TunerCommands.sendContentObjectId(null, objectID);
                        }
                    }
                    break;
                case 9006:
                    AppLogger.logError("StationTV", "REMOVE_RECORD_CONTENT:" + msg.arg1);
                    // 501 raises the rank to 1 only when nothing higher is already recorded.
                    if(msg.arg1 == 501 && deleteErrorCode < 1) {
                        deleteErrorCode = 1;
                    }
                    progressCount++;
                    updateProgress();
                    break;
                case 9007:
                    AppLogger.logError("StationTV", "UPDATE_RECORD_CONTENT:" + msg.arg1);
                    // Each per-item update reply advances the progress bar by one, unless updates
                    // are being ignored.
                    if(ignoreUpdates)
                        break;
                    progressCount++;
                    updateProgress();
                    break;
                case 9008:
                    {
                        AppLogger.logError("StationTV", "NOTIFY_UPDATE_RECORD_CONTENT ");
                        // The activity's own delete and protect batches cause such notifications,
                        // so they are dropped until finish runs.
                        if(ignoreUpdates || operationInProgress) {
                            break;
                        }
                        String monthId = msg.getData().getString("ParentID");
                        boolean middleOfMonth = msg.getData().getBoolean("MiddleOfMonth");
                        // With no ParentID, or one under 8 characters, the whole cache is
                        // reloaded. Otherwise that date is loaded, but only when MiddleOfMonth is
                        // false; when it is true, nothing happens.
                        if((monthId == null) || (monthId.length() < 8)) {
                            updateContentListener();
                            refreshCurrentList();
                            requestRecordList();
                            break;
                        }
                        if (!middleOfMonth) {
                            registerMonth(monthId);
                            refreshCurrentList();
                            requestRecordList();
                        }
                        break;
                    }

                // This is the reply to notifyEmptyCheck, sent when showEmptyStatus(true) found no
                // rows. A nonzero arg1 while not loading shows the final empty message if the list
                // is still empty. Passing false there ends the round trip.
                case 9017:
                    if (msg.arg1 == 0) {
                        break;
                    }
                    if (loadingList) {
                        break;
                    }
                    if ((choiceListView != null) && (choiceListView.getCount() == 0)) {
                        showEmptyStatus(false);
                    }
                    break;
                case 9012:
                    AppLogger.logError("StationTV", "GET_RECORDED_SIZE: arg1 = " + msg.arg1);
                    // A nonzero recorded size returns the id to the caller. A zero size or a
                    // failed reply shows the size-error toast instead.
                    if (msg.arg1 == 0) {
                        Bundle data = msg.getData();
                        long recordedSize = data.getLong("RecordedSize");
                        if (recordedSize != 0) {
                            String objectId = data.getString("ObjectId");
                            returnObjectId(objectId);
                            break;
                        }
                        AppLogger.logError("StationTV", "GET_RECORDED_SIZE: obejctId " + data.getString("ObjectId") + " recordedSize is 0.");
                    }
                    showToast(R.string.label_recorded_size_err);
                    break;
                case 11007:
                    // arg1 0 means no device answered: the empty message is shown and the disk
                    // info cleared. Any other value marks the device as responded and requests
                    // device info.
                    if (msg.arg1 == 0) {
                        deviceResponded = false;
                        showEmptyStatus(false);
                        updateHardDiskInfo(null);
                        break;
                    }
                    deviceResponded = true;
                    requestRecordList();
                    break;

                default :
                    break;
            }
        } catch(Exception e) {
            AppLogger.logError("StationTV", "ATRecContentListActivity handleMessage error");
        }
    }

    private void showHardDiskDialog() {
        hardDiskDialog.show(getFragmentManager(), "StationTV");
    }

    private void openSettings() {
        // The settings flag is cleared before launch. Large screens, except in slate landscape,
        // get the tabbed settings screen. Results come back under request 0.
        SettingsPreferences.sSettingFlag = false;
        Intent intent = null;
        if (ScreenUtils.isLargeScreen(this) && !DeviceModeConfig.isSlateLandscape()) {
            intent = new Intent(this, SettingsPreferencesTab.class);
        } else {
            intent = new Intent(this, SettingsPreferences.class);
        }
        intent.putExtra("Rotation", AppUtils.getDisplayRotation(getWindowManager().getDefaultDisplay()));
        intent.putExtra("Orientation", getResources().getConfiguration().orientation);
         startActivityForResult(intent, 0);
    }

    private void openHelp() {
        Intent intent = new Intent(this, ATHelpActivity.class);
        startActivityForResult(intent, 0);
    }

    private void showProgramSearch() {
        if (programSearchView != null) {
            programSearchView.setVisibility(View.VISIBLE);
        }
        showSearchActionBar();
    }

    private void hideProgramSearch(boolean isResult) {
        if (programSearchView != null) {
            programSearchView.setVisibility(View.GONE);
        }
        restoreActionBar(isResult);
    }

    /**
     * Locks on the activity, the same lock as updateContentListener, so a single day's load and a
     * full reload of the cache never overlap.
     */
    private void registerMonth(String objectId) {
        synchronized (this) {
            long timeMillis = JstDateUtils.parseDateToMillis(objectId);
            RecordedContentManager.getInstance().loadDay(this, timeMillis);
        }
    }

    private void refreshCurrentList() {
            loadList(viewMode, true);
    }

    private void confirmDelete() {
        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(this);
        builder.setMessage(R.string.label_confirm_delete_record_item);
        builder.setPositiveButton(R.string.label_favoritepage_delete_yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                deleteSelected();
            }
        });
        builder.setNegativeButton(R.string.label_general_cancel, null);
        builder.setCanceledOnTouchOutside(true);
        AlertDialogFragment.show(this, builder);
    }

    private void deleteSelected() {
        // The error rank and counters are reset first. The dialog exists before startRemoveRecords
        // runs, so its maximum can be set to the real count. When nothing is left to send,
        // finishDelete runs at once and shows any error rank set by the filtering.
        deleteErrorCode = 0;
        operationInProgress = true;
        progressCount = 0;
        cancelRequested = false;
        showRemoveProgress();
        collectSelectedIds();
        if (selectedContentIds.size() > 0) {
            if (!startRemoveRecords()) {
                finishDelete();
            }
        } else {
            finishDelete();
        }
    }

    private void finishDelete() {
        // Rebuilds the cache and list, asks for device info again so disk figures update,
        // refreshes the repository and leaves multi-choice. The dialog's cancel button calls this
        // too.
        selectedContentIds.clear();
        dismissProgress();
        updateContentListener();
        refreshCurrentList();
        requestRecordList();
        ContentRepository.getInstance().refresh(this);
        operationInProgress = false;
        choiceListView.finishMultiChoice();
        switch(deleteErrorCode) {
            case 0:
                break;
            case 1:
                AppUtils.showShortToast(this, R.string.messege_content_delete_otherusering_err);
                break;
            case 2:
                AppUtils.showShortToast(this, R.string.messege_content_delete_protect_err);
                break;
            case 3:
                AppUtils.showShortToast(this, R.string.messege_content_delete_recording_err);
                break;
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Each id is checked against the DAO. Unknown ids are skipped, recording ones raise the rank
     * to 3, protected ones to 2, and the rest go out in one batch command. Example: three checked
     * items, one recording, one protected and one free, send one id with max 1 and end with the
     * recording error.
     */
    private boolean startRemoveRecords() {
        ArrayList<String> contentIds = new ArrayList<>();
        for (int i = 0; i < selectedContentIds.size(); i++) {
            String objectId = selectedContentIds.get(i);
            RecordedContent recordingInfo = ContentDao.findPlaybackStateById(this, objectId);
            if (recordingInfo == null) {
                continue;
            }
            if (recordingInfo.isRecordingFlag()) {
                if (deleteErrorCode < 3) {
                    deleteErrorCode = 3;
                }
            } else if(recordingInfo.isProtected()) {
                if (deleteErrorCode < 2) {
                    deleteErrorCode = 2;
                }
            } else {
                contentIds.add(objectId);
                AppLogger.logError("StationTV", "RemoveRecordContentList:" + objectId);
            }
        }

        int count = contentIds.size();
        if (count > 0) {
            if (progressDialog != null) {
                progressDialog.setMax(count);
                progressDialog.setProgress(0);
            }
            TunerCommands.deleteContentList(null, contentIds);
            return true;
        }
        return false;
    }

    private void startProtectChange() {
        // Same shape as deleteSelected, except that the error rank is neither reset nor shown for
        // protect changes.
        operationInProgress = true;
        progressCount = 0;
        cancelRequested = false;
        showProtectProgress();
        collectSelectedIds();
        if (selectedContentIds.size() > 0) {
            if (!startProtectRecords()) {
                finishProtectChange();
            }
        } else {
            finishProtectChange();
        }
    }

    /**
     * Unlike finishDelete, this neither re-requests device info nor refreshes the repository,
     * because sizes do not change.
     */
    private void finishProtectChange() {
        selectedContentIds.clear();
        dismissProgress();
        updateContentListener();
        refreshCurrentList();
        operationInProgress = false;
        choiceListView.finishMultiChoice();
    }

    /**
     * Every found record gets the flag from protectMode, whatever its current state, and the
     * converted records go out as one batch command.
     */
    private boolean startProtectRecords() {
        ArrayList<RecordContentInfo> updateList = new ArrayList<>();
        for (int i = 0; i < selectedContentIds.size(); i++) {
            RecordedContent recordingInfo = ContentDao.findPlaybackStateById(this, selectedContentIds.get(i));
            if (recordingInfo == null) {
                continue;
            }
            recordingInfo.setProtection(protectMode);
            updateList.add(recordingInfo.toRecordContentInfo());
        }

        int count = updateList.size();
        if (count > 0) {
            if (progressDialog != null) {
                progressDialog.setMax(count);
                progressDialog.setProgress(0);
            }
            TunerCommands.addRecordContents(null, updateList);
            return true;
        }
        return false;
    }

    private void updateProgress() {
        if (progressDialog != null) {
            progressDialog.setProgress(progressCount);
        }
    }

    private void showRemoveProgress() {
        dismissProgress();
        // The cancel button ends the operation on this side at once and asks the service for the
        // content list.
        progressDialog = createProgressDialog(null, getString(R.string.label_removed_record_progress),
                 new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finishDelete();
                         TunerCommands.requestContentList(null);
                    }
                });
    }

    private void showProtectProgress() {
        dismissProgress();
        progressDialog = createProgressDialog(null, getString(
                protectMode ? R.string.label_protect_record_progress : R.string.label_unprotect_record_progress),
                new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         finishProtectChange();
                         TunerCommands.requestRecordContents(null);
                    }
                });
    }

    /**
     * Group rows expand into every member id of their group, so a checked group of 4 recordings
     * adds 4 ids. Outside multi-choice the checked array is empty and the list ends up empty.
     */
    private void collectSelectedIds() {
        SparseBooleanArray checked = choiceListView.getCheckedItemPositions();
        selectedContentIds.clear();
        int count = checked.size();
        for (int i = 0; i < count; i++) {
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);
                if ((listType == LIST_TYPE_ALL) || (listType == LIST_TYPE_MONTHLY)) {
                    if (contentAdapter != null) {
                        String objectId = contentAdapter.getItem(position);
                        selectedContentIds.add(objectId);
                    }
                } else if (listType == LIST_TYPE_GROUP) {
                    LinkedList<String> groupIds = getGroupContents(position);
                    if (groupIds != null) {
                        for (String objectId : groupIds) {
                            selectedContentIds.add(objectId);
                        }
                    }
                }
            }
        }
    }

    private ProgressDialog createProgressDialog(String title, String message, DialogInterface.OnClickListener cancelListener) {
        ProgressDialog progress = new ProgressDialog(this);
        if (title != null) {
            progress.setTitle(title);
        }
        progress.setMessage(message);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back and outside taps cannot dismiss the dialog, so only the cancel button or a finish
        // message ends it. The maximum of 100 is replaced once the real item count is known.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_general_cancel), cancelListener);
        progress.setMax(100);
        progress.setProgress(0);
        progress.show();
        return progress;
    }

    private boolean hasSelectedWithProtection(boolean protect) {
        // Returns on the first record whose protected flag equals the argument. Group rows are
        // checked member by member.
        SparseBooleanArray checked = choiceListView.getCheckedItemPositions();

        int count = checked.size();
        for (int i = 0; i < count; i++) {
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);
                if ((listType == LIST_TYPE_ALL) || (listType == LIST_TYPE_MONTHLY)) {
                    if (contentAdapter != null) {
                        String objectId = contentAdapter.getItem(position);
                        RecordedContent2 record = findRecordContent(objectId);
                        if ((record != null) && (record.isProtected() == protect)) {
                            return true;
                        }
                    }
                } else if (listType == LIST_TYPE_GROUP) {
                    LinkedList<String> groupIds = getGroupContents(position);
                    if (groupIds != null) {
                        for (String objectId : groupIds) {
                            RecordedContent2 record = findRecordContent(objectId);
                            if ((record != null) && (record.isProtected() == protect)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // 0: nothing, 1: mixed, 2: all protected, 3: all unprotected
    private int countProtectionState() {
        SparseBooleanArray checked = choiceListView.getCheckedItemPositions();

        int protect = 0;
        int unprotect = 0;

        int count = checked.size();
        for (int i = 0; i < count; i++) {
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);
                if ((listType == LIST_TYPE_ALL) || (listType == LIST_TYPE_MONTHLY)) {
                    if (contentAdapter != null) {
                        String objectId = contentAdapter.getItem(position);
                        RecordedContent2 record = findRecordContent(objectId);
                        if (record != null) {
                            if (record.isProtected()) {
                                protect++;
                            } else {
                                unprotect++;
                            }
                        }
                    }
                } else if (listType == LIST_TYPE_GROUP) {
                    LinkedList<String> groupIds = getGroupContents(position);
                    if (groupIds != null) {
                        for (String objectId : groupIds) {
                            RecordedContent2 record = findRecordContent(objectId);
                            if (record != null) {
                                if (record.isProtected()) {
                                    protect++;
                                } else {
                                    unprotect++;
                                }
                            }
                        }
                    }
                }
                // Checked once per row, so a group row is counted in full before the scan stops.
                // Once both kinds are seen, the result can only be 1.
                if ((protect != 0) && (unprotect != 0)) {
                    break;
                }
            }
        }

        if ((protect == 0) && (unprotect == 0)) {
            return 0;
        } else if ((protect != 0) && (unprotect != 0)) {
            return 1;
        } else if ((protect != 0) && (unprotect == 0)) {
            return 2;
        } else if ((protect == 0) && (unprotect != 0)) {
            return 3;
        }
        return 0;
    }

    private void requestRecordList() {
        // Sends code 1006 with no payload. The reply carrying DeviceInfo is handled under the same
        // code in handleMessage.
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 1006, 0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void sendStorageRequest() {
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 11007, 0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void showLoading() {
        if (contentAdapter != null) {
            // Only this field is dropped, while the list keeps whatever adapter it had, so
            // handlers that need contentAdapter wait for the next load.
            contentAdapter = null;
        }
        getListView().setVisibility(View.INVISIBLE);
        if (findViewById(R.id.header_view) != null) {
            findViewById(R.id.header_view).setVisibility(View.GONE);
        }
        findViewById(R.id.status_text).setVisibility(View.GONE);
        findViewById(R.id.progress_curtain).setVisibility(View.VISIBLE);
        findViewById(R.id.message_text).setVisibility(View.VISIBLE);
    }

    private void showEmptyStatus(boolean showProgress) {
        // An active selection is ended before the list is hidden, so its action mode does not stay
        // open over an empty screen.
        if (choiceListView != null) {
            if (choiceListView.isActionModeActive()) {
                choiceListView.finishMultiChoice();
            }
        }

        int message =0;
        // Checks run in order: no device, then no storage, then no content. With device and
        // storage present, showProgress true shows loading and asks the service for an empty
        // check. The reply decides whether to show the empty message.
        if (!deviceResponded) {
            message = R.string.label_searching_not_find;
        } else if (!hasStorage) {
            message = R.string.message_no_storage_err;
        } else {
            if (showProgress) {
                showLoading();
                notifyEmptyCheck();
                return;
            }
            message = R.string.label_no_recorded_contents;
        }

        getListView().setVisibility(View.INVISIBLE);
        if (findViewById(R.id.header_view) != null) {
            findViewById(R.id.header_view).setVisibility(View.GONE);
        }
        findViewById(R.id.progress_curtain).setVisibility(View.GONE);
        findViewById(R.id.message_text).setVisibility(View.GONE);
        TextView text = (TextView)findViewById(R.id.status_text);
        text.setText(message);
        text.setVisibility(View.VISIBLE);
    }

    private void showListContent() {
        findViewById(R.id.progress_curtain).setVisibility(View.GONE);
        findViewById(R.id.message_text).setVisibility(View.GONE);
        TextView text = (TextView)findViewById(R.id.status_text);
        text.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Shared by both scroll listeners. The month header is redrawn only when the first visible row
     * changes, or whenever row 0 is on top.
     */
    private int lastScrollFirst = 0;

    private void updateContentListener() {
        // Modes matched by isMode6Or8 reload the cache by day, the others in full. Either way it
        // runs on the calling thread under the activity lock.
        if(DeviceModeConfig.isMode6Or8()) {
            synchronized (this) {
                RecordedContentManager.getInstance().reloadByDay(this);
            }
        } else {
            synchronized (this) {
                RecordedContentManager.getInstance().reload(this);
            }
        }
    }

    /**
     * On the first load it starts on the flat list with the sort spinner's position. Later reloads
     * outside search re-read the filter spinner. Example: in streaming mode, position 2 reads as
     * FILTER_DATE and is turned into FILTER_RECORD_DATE.
     */
    private void reloadListForMode() {
        if (listType == -1) {
            setListType(LIST_TYPE_ALL);
            viewMode = FILTER_ALL;
            sortType = getSortSelection();
        } else if (viewMode != FILTER_SEARCH) {
            viewMode = getFilterSelection();
            if (DeviceModeConfig.isStreamingMode() && (viewMode == FILTER_DATE)) {
                viewMode = FILTER_RECORD_DATE;
            }
            sortType = getSortSelection();
        }

        loadList(viewMode, false);
    }

    private void loadList(int viewType, boolean refresh) {
        int actualSortType = sortType;
        // Date-based group lists are loaded with sort -1, because groups have no row order.
        if (((viewType == FILTER_DATE) || (viewType == FILTER_RECORD_DATE)) &&
                (listType == LIST_TYPE_GROUP)) {
            actualSortType = -1;
        }

        // kill ongoing load task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // -1 keeps the current viewMode.
        if (viewType != -1) {
            viewMode = viewType;
        }

        // A refresh keeps the first visible row and its top offset, so the rebuilt list reopens in
        // the same place. Example: row 12 with top -30 is restored by setSelectionFromTop(12,
        // -30). A fresh load scrolls only if showContentId is set.
        if (refresh) {
            if (choiceListView != null) {
                selectedPosition = choiceListView.getFirstVisiblePosition();
                if (choiceListView.getCount() > 0) {
                    scrollOffset = choiceListView.getChildAt(0).getTop();
                } else {
                    scrollOffset = 0;
                }
            }
        } else {
            selectedPosition = -1;
        }
        Integer[] params = { viewType, actualSortType, listType, selectedGroup };
        loadTask = new LoadTask(this);
        loadTask.execute(params);
    }

    private void onFilterChanged(int position) {
        // Outside streaming mode, positions 0 to 3 map straight to the filter constants. In
        // streaming mode position 2 means FILTER_RECORD_DATE. A change is made only when the mode
        // differs, which also absorbs selections made by selectFilterItem.
        int viewType = viewMode;
        switch(position) {
            case 0:
                viewType = FILTER_ALL;
                break;
            case 1:
                viewType = FILTER_GENRE;
                break;
            case 2:
                if (DeviceModeConfig.isStreamingMode()) {
                    viewType = FILTER_RECORD_DATE;
                } else {
                    viewType = FILTER_DATE;
                }
                break;
            case 3:
                viewType = FILTER_RECORD_DATE;
                break;
            default:
                break;
        }
        if (viewMode != viewType) {
            changeMode(viewType);
        }
    }

    private void changeMode(int viewType) {
        // This local listType hides the static field until setListType stores it. ALL and GENRE
        // produce flat lists; the date modes produce group lists.
        int listType;
        switch(viewType) {
            case FILTER_ALL:
                listType = LIST_TYPE_ALL;
                break;
            case FILTER_GENRE:
                listType = LIST_TYPE_ALL;
                break;
            case FILTER_DATE:
                listType = LIST_TYPE_GROUP;
                break;
            case FILTER_RECORD_DATE:
                listType = LIST_TYPE_GROUP;
                break;
            default:
                listType = LIST_TYPE_ALL;
                break;
        }
        setListType(listType);
        loadList(viewType, false);
    }

    private void openProgramSearchResult() {
        // The pre-search state is saved only when coming from browsing, so repeated searches keep
        // the original state for back to restore.
        if (viewMode != FILTER_SEARCH) {
            savedState[0] = viewMode;
            savedState[1] = sortType;
            savedState[2] = listType;
            savedState[3] = selectedGroup;
            savedDrillDownId = drillDownId;
        }

        setListType(LIST_TYPE_ALL);
        resetSortType();
        drillDownId = -1;

        // The filters are stored before the result spinners are moved. When their listeners then
        // fire, they see an equal index and return without a second load.
        searchKeyword = programSearchView.getKeyword();
        broadcastFilter = programSearchView.getSelectedBroadcastIndex();
        genreFilter = programSearchView.getSelectedGenreIndex();
        keywordInput.setText(searchKeyword);
        genreSpinner.setSelection(genreFilter + 1);
        broadcastSpinner.setSelection(broadcastFilter + 1);
        showGenreBase();

        loadList(FILTER_SEARCH, false);
    }

    private void setListType(int type) {
        listType = type;
        // selectedGroup is kept only for the monthly list type, which is the member list of one
        // group.
        if (type != LIST_TYPE_MONTHLY) {
            selectedGroup = -1;
        }
        if (type == LIST_TYPE_MONTHLY) {
            showGroupTitle();
        } else {
            hideTitle();
        }
        updateSortVisibility();
    }

    /**
     * Sends viewType -1, so LoadTask skips rebuilding and only re-sorts the current ids. viewMode
     * stays as it is, and the scroll target is reset.
     */
    private void onSortChanged(int newSortType) {
        if (sortType != newSortType) {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            selectedPosition = -1;
            sortType = newSortType;
            Integer[] params = { -1, sortType, listType, selectedGroup };
            loadTask = new LoadTask(this);
            loadTask.execute(params);
        }
    }

    private void openGroup(int group) {
        // The group is stored before setListType, which keeps it for the monthly type, and before
        // the background task reads it.
        selectedGroup = group;
        setListType(LIST_TYPE_MONTHLY);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        selectedPosition = -1;
        Integer[] params = { viewMode, sortType, listType, group };
        loadTask = new LoadTask(this);
        loadTask.execute(params);
    }

    private void saveCheckedIds() {
        if (choiceListView != null) {
            // Checks are saved only while selection mode is active.
            if (choiceListView.isActionModeActive()) {
                saveSelection();
            }
        }
    }

    private void onLoadFinished(Integer result) {
        // Installs the adapter for the list type, scrolls to the target row, and re-checks the
        // saved selection against the new rows before discarding it.
        if(listType == LIST_TYPE_GROUP) {
            groupAdapter = new GroupAdapter(this,RecordedContentManager.getInstance().getGenreMap());
            groupAdapter.setListView(getListView());
            setListAdapter(groupAdapter);
            if (findViewById(R.id.header_view) != null) {
                findViewById(R.id.header_view).setVisibility(View.GONE);
            }
            if(contentAdapter != null) {
                contentAdapter = null;
            }
            if (groupAdapter.getCount() > 0) {
                showListContent();
            } else {
                showEmptyStatus(true);
            }
        } else if(listType == LIST_TYPE_ALL) {
            // On the flat list a drill-down is rebuilt from its month index, so a refresh stays
            // inside the same month.
            if (drillDownId == -1) {
                setupMonthlyList();
            } else {
                setupContentAdapter(drillDownId);
                updateTitle(drillDownId);
            }
            groupAdapter = null;

            if (contentAdapter != null) {
                if (contentAdapter.getCount() > 0) {
                    showListContent();
                } else {
                    showEmptyStatus(true);
                }
            }
        } else if (listType == LIST_TYPE_MONTHLY) {
            if(drillDownId == -1) {
                setupContentList();
                showGroupTitle();
            } else {
                setupContentAdapter(drillDownId);
                updateTitle(drillDownId);
            }
            groupAdapter = null;

            if (contentAdapter != null) {
                if (contentAdapter.getCount() > 0) {
                    showListContent();
                } else {
                    showEmptyStatus(true);
                }
            }
        }

        restoreScrollPosition();

        if (choiceListView != null) {
            if (choiceListView.isActionModeActive()) {
                restoreSelection();
            }
        }

        if (pendingSelection != null) {
            pendingSelection.clear();
            pendingSelection = null;
        }
    }

    private void setupMonthlyList() {
        // Sorts other than 2 use the month layout with a pinned header view that follows
        // scrolling. Sort 2 uses plain rows and hides the header.
        if (sortType != 2) {
            contentAdapter = new RecordedProgramAdapter(this,
                    R.layout.adapter_rec_list_activity_monthly_display_item, RecordedContentManager.getInstance().getResultIds());
            contentAdapter.setListView(getListView());
            contentAdapter.setShortDate(false);
            setListAdapter(contentAdapter);
            contentAdapter.setMonthHeaderView(findViewById(R.id.header_view));
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A zero visible count happens before the first layout; nothing is drawn then.
                    if (contentAdapter == null || visibleItemCount == 0) {
                        return;
                    }
                    if (firstVisibleItem == 0) {
                        contentAdapter.updateMonthHeader(firstVisibleItem);
                    } else if (firstVisibleItem != lastScrollFirst) {
                        contentAdapter.updateMonthHeader(firstVisibleItem);
                    }
                    lastScrollFirst = firstVisibleItem;
                }
            });
        } else {
            contentAdapter = new RecordedProgramAdapter(this,
                    R.layout.adapter_rec_list_activity_item, RecordedContentManager.getInstance().getResultIds());
            contentAdapter.setListView(getListView());
            contentAdapter.setShortDate(false);
            setListAdapter(contentAdapter);
            if (findViewById(R.id.header_view) != null) {
                findViewById(R.id.header_view).setVisibility(View.GONE);
            }
        }
    }

    private void setupContentList() {
        // Same adapter as setupMonthlyList, built from the manager's current result ids for the
        // opened group.
        if (sortType != 2) {
            contentAdapter = new RecordedProgramAdapter(this,
                    R.layout.adapter_rec_list_activity_monthly_display_item, RecordedContentManager.getInstance().getResultIds());
            contentAdapter.setListView(getListView());
            contentAdapter.setShortDate(false);
            setListAdapter(contentAdapter);
            contentAdapter.setMonthHeaderView(findViewById(R.id.header_view));
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (contentAdapter == null || visibleItemCount == 0) {
                        return;
                    }
                    if (firstVisibleItem == 0) {
                        contentAdapter.updateMonthHeader(firstVisibleItem);
                    } else if (firstVisibleItem != lastScrollFirst) {
                        contentAdapter.updateMonthHeader(firstVisibleItem);
                    }
                    lastScrollFirst = firstVisibleItem;
                }
            });
         } else {
            contentAdapter = new RecordedProgramAdapter(this,
                    R.layout.adapter_rec_list_activity_item, RecordedContentManager.getInstance().getResultIds());
            contentAdapter.setListView(getListView());
            contentAdapter.setShortDate(false);
            setListAdapter(contentAdapter);
            if (findViewById(R.id.header_view) != null) {
                findViewById(R.id.header_view).setVisibility(View.GONE);
            }
        }
    }

    private void setupContentAdapter(int monthIndex) {
        // -1 means no month is open, and the current adapter is left in place.
        if (monthIndex == -1) {
            return;
        }
        // search results are always listed with the default sort order
        int monthSortType;
        if (viewMode != FILTER_SEARCH) {
            monthSortType = sortType;
        } else {
            monthSortType = 0;
        }
        // The day list uses plain rows with no month header, since it covers only one month.
        contentAdapter = new RecordedProgramAdapter(this,
                R.layout.adapter_rec_list_activity_item, RecordedContentManager.getInstance().getIdsForDay(monthIndex, monthSortType));
        contentAdapter.setListView(getListView());
        contentAdapter.setShortDate(false);
        setListAdapter(contentAdapter);
        if (findViewById(R.id.header_view) != null) {
            findViewById(R.id.header_view).setVisibility(View.GONE);
        }
    }

    private void updateFilterVisibility() {
        View filterView = actionBarView.findViewById(R.id.filter_root);
        if (filterView != null) {
            // The filter spinner is hidden inside a drill-down and inside a group's member list,
            // where changing the mode would make no sense.
            if (drillDownId != -1) {
                filterView.setVisibility(View.GONE);
            } else if (listType == LIST_TYPE_MONTHLY) {
                filterView.setVisibility(View.GONE);
            } else {
                filterView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateSortVisibility() {
        // Group lists have no order to pick. INVISIBLE rather than GONE keeps the bar's layout
        // stable.
        boolean hideSort = listType == LIST_TYPE_GROUP;

        Spinner sortSpinner = (Spinner)actionBarView.findViewById(R.id.sort_spinner);
        if (sortSpinner != null) {
            sortSpinner.setVisibility(hideSort?View.INVISIBLE:View.VISIBLE);
        }
        ImageView sortSpinnerImage = (ImageView)actionBarView.findViewById(R.id.sort_spinner_image);
        if (sortSpinnerImage != null) {
            sortSpinnerImage.setVisibility(hideSort?View.INVISIBLE:View.VISIBLE);
        }
    }

    private void selectFilterItem() {
        Spinner filterSpinner = (Spinner)actionBarView.findViewById(R.id.filter_spinner);
        // Search mode is left out because it has no spinner entry. In streaming mode
        // FILTER_RECORD_DATE (3) shows as position 2, the reverse of onFilterChanged.
        if (viewMode < FILTER_SEARCH) {
            if (!DeviceModeConfig.isStreamingMode()) {
                filterSpinner.setSelection(viewMode);
            } else {
                if (viewMode == FILTER_RECORD_DATE) {
                    filterSpinner.setSelection(viewMode-1);
                } else {
                    filterSpinner.setSelection(viewMode);
                }
            }
        }
    }

    private int getFilterSelection() {
        Spinner filterSpinner = (Spinner)actionBarView.findViewById(R.id.filter_spinner);
        // The raw position is returned. reloadListForMode applies the streaming correction itself.
        return filterSpinner.getSelectedItemPosition();
    }

    private int getSortSelection() {
        Spinner sortSpinner = (Spinner)actionBarView.findViewById(R.id.sort_spinner);
        return sortSpinner.getSelectedItemPosition();
    }

    private LinkedList<String> getGroupContents(int position) {
        // The position is turned into a group label and then into that label's member ids.
        String key = RecordedContentManager.getInstance().getGenreLabel(position);
        return RecordedContentManager.getInstance().getGenreItems(key);
    }

    private void updateHardDiskInfo(DeviceInfo info) {
        ATHardDiskInfoView hardDiskInfoView= (ATHardDiskInfoView)findViewById(R.id.harddisk_info_view);
        if(hardDiskInfoView != null)
            hardDiskInfoView.updateStorageInfo(info);

        ATHardDiskInfoTextView textview = (ATHardDiskInfoTextView)findViewById(R.id.text_view_hard_disk);
        if(textview != null)
            textview.updateDeviceInfo(info);
    }

    private void updateReservationHours() {
        double reserved = ScheduleManager.getTotalRemaining(this);
        // Divides by 3600, so 5400 becomes 1.5 hours for both disk views.
        float reservedHours = (float)(reserved / 3600.0);

        ATHardDiskInfoView hardDiskInfoView= (ATHardDiskInfoView)findViewById(R.id.harddisk_info_view);
        if(hardDiskInfoView != null)
            hardDiskInfoView.setReservationHours(reservedHours);

        ATHardDiskInfoTextView textview = (ATHardDiskInfoTextView)findViewById(R.id.text_view_hard_disk);
        if(textview != null)
            textview.setReservationHours(reservedHours);
    }

    private void sendRecordCommand(String objectId) {
        TunerCommands.playRecordContent(null, objectId);
    }

    private void showToast(int stringId) {
        AppUtils.showLongToast(this, stringId);
    }

    private void notifyEmptyCheck() {
        // Code 9017 with no payload; the reply is handled under the same code in handleMessage.
        TunerServiceManager.getInstance().sendMessageWithParcel((Messenger) null, 9017, 0, 0, (Object) null, (String) null, (Parcelable) null);
    }

    private void saveSelection() {
        if (choiceListView == null) {
            return;
        }
        SparseBooleanArray checked = choiceListView.getCheckedItemPositions();
        pendingSelection = new HashSet<>();
        int count = checked.size();
        for (int i=0; i<count; i++) {
            if (checked.valueAt(i)) {
                int position = checked.keyAt(i);

                // Stores object ids for flat, month and day lists, and group keys for group lists.
                // Rows can move after a reload, but these keys stay stable.
                if ((listType == LIST_TYPE_ALL) || (listType == LIST_TYPE_MONTHLY)) {
                    if (contentAdapter != null) {
                        String objectId = contentAdapter.getItem(position);
                        if (objectId != null) {
                            pendingSelection.add(objectId);
                        }
                    }
                } else if (listType == LIST_TYPE_GROUP) {
                    if (groupAdapter != null) {
                        String genreKey = groupAdapter.getGroupKey(position);
                        if (genreKey != null) {
                            pendingSelection.add(genreKey);
                        }
                    }
                }
            }
        }
    }

    private void restoreSelection() {
        if (choiceListView == null) {
            return;
        }
        if (pendingSelection == null) {
            return;
        }

        // Old checks are cleared and multi-choice restarted. Each row is checked or unchecked
        // against the saved set, with per-row menu updates held back until the single update at
        // the end.
        selectingAll = true;
        choiceListView.clearChoices();
        choiceListView.startMultiChoice();
        for (int i=0; i<choiceListView.getCount(); i++) {
            boolean checked = false;

            if ((listType == LIST_TYPE_ALL) || (listType == LIST_TYPE_MONTHLY)) {
                if (contentAdapter != null) {
                    String objectId = contentAdapter.getItem(i);
                    checked = pendingSelection.contains(objectId);
                }
            } else if (listType == LIST_TYPE_GROUP) {
                if (groupAdapter != null) {
                    String genreKey = groupAdapter.getGroupKey(i);
                    checked = pendingSelection.contains(genreKey);
                }
            }
            choiceListView.setItemChecked(i, checked);
        }
        selectingAll = false;
        updateActionModeMenu();
    }

    private View createSearchActionBar() {
        View bar =LayoutInflater.from(this)
                .inflate(R.layout.view_screen_programsearch_action_bar, null);

        Button searchButton = (Button)bar.findViewById(R.id.button_program_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden, the keyword added to the history and the suggestion
                // lists refreshed before the results open. The panel is then replaced by the
                // result bar.
                InputMethodManager inputManager =
                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getListView().getWindowToken(), 0);

                String keyword = programSearchView.getKeyword();
                if (keyword != null) {
                    SearchHelper.addKeywordHistory(v.getContext(), keyword);
                    refreshKeywordSuggestions();
                    programSearchView.loadKeywordHistory();
                }
                openProgramSearchResult();

                hideProgramSearch(true);
            }
        });

        return bar;
    }

    private View createResultActionBar() {
        View bar =LayoutInflater.from(this)
                .inflate(R.layout.view_screen_programsearch_result_action_bar, null);

        final EditText text = (EditText)bar.findViewById(R.id.edit_tmp);
        final ImageView clearButton = ((ImageView)bar.findViewById(R.id.clear_btn));
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the text does not reload by itself; a new search runs from the IME
                // action or a spinner change.
                keywordInput.setText("");
            }
        });

        //invisible date
        View dateSpinner = bar.findViewById(R.id.program_search_action_bar_date_spinner);
        dateSpinner.setVisibility(View.INVISIBLE);
        View dateSpinnerImage = bar.findViewById(R.id.program_search_action_bar_date_spinner_image);
        dateSpinnerImage.setVisibility(View.INVISIBLE);
        // keyword
        keywordInput = (AutoCompleteTextView)bar.findViewById(R.id.program_search_action_bar_keyword);
        if (keywordInput != null) {
            final Drawable seekIcon = bar.getResources().getDrawable(R.drawable.ic_seek);
            seekIcon.setBounds(0, 0, seekIcon.getMinimumWidth(),seekIcon.getMinimumHeight());
            keywordInput.setCompoundDrawables(seekIcon, null, null, null);
            keywordInput.setSingleLine();
            // A threshold of 1 offers history suggestions after the first typed character.
            keywordInput.setThreshold(1);
            keywordInput.setHint(R.string.keyword_hint);
            keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        keywordInput.showDropDown();
                    } else {
                        keywordInput.dismissDropDown();
                    }
                }
            });
            keywordInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keywordInput.showDropDown();
                }
            });
            keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only the keyword is taken from the field; the current genre and broadcast
                    // filters stay. The search reloads in place without saving browse state again.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchKeyword = keywordInput.getText().toString();
                        loadList(FILTER_SEARCH, false);
                        keywordInput.dismissDropDown();
                        InputMethodManager inputManager =
                                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
                        if (searchKeyword != null) {
                            SearchHelper.addKeywordHistory(view.getContext(), searchKeyword);
                            refreshKeywordSuggestions();
                            programSearchView.loadKeywordHistory();
                        }
                        return true;
                    }
                    return false;
                }
            });
            keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager inputManager =
                                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        keywordInput.setCompoundDrawables(seekIcon, null, null, null);
                        clearButton.setVisibility(View.INVISIBLE);
                        keywordInput.dismissDropDown();
                    } else {
                        keywordInput.setCompoundDrawables(null, null, null, null);
                        clearButton.setVisibility(View.VISIBLE);
                        keywordInput.showDropDown();
                    }
                }
            });
            refreshKeywordSuggestions();
            programSearchView.loadKeywordHistory();
        }

        // genre
        if (ScreenUtils.isLargeScreen(this)) {
            genreSpinner = (Spinner)bar.findViewById(R.id.program_search_action_bar_genre_spinner);
        } else {
            genreSpinner = (Spinner)findViewById(R.id.program_search_genre_spinner);
        }

        if (genreSpinner != null) {
            genreSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Tapping a spinner moves focus to the bar's edit field. The keyword field
                    // then loses focus, and its focus listener hides the keyboard and the
                    // suggestion drop-down.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        text.requestFocus();
                    }
                    return false;
                }
            });
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                    (this, R.array.array_select_genre,
                            android.R.layout.simple_spinner_dropdown_item);
            genreSpinner.setAdapter(adapter);
            genreSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 maps to -1, no genre restriction. An unchanged index returns
                    // early, so programmatic selections do not start a load.
                    int index = position - 1;
                    if (genreFilter == index) {
                        return;
                    }
                    genreFilter = index;
                    try {
                        searchKeyword = keywordInput.getText().toString();
                    }catch(Exception e) {
                        return;
                    }
                    loadList(FILTER_SEARCH, false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // When isNotMode13 is false on a large screen, the genre spinner is pinned to the
            // right of the bar.
            if(!DeviceModeConfig.isNotMode13() && ScreenUtils.isLargeScreen(this)) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) genreSpinner.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                genreSpinner.setLayoutParams(lp);
            }
        }

        // broadcast
        if (ScreenUtils.isLargeScreen(this)) {
            broadcastSpinner = (Spinner)bar.findViewById(R.id.program_search_action_bar_broadcast_spinner);
        } else {
            broadcastSpinner = (Spinner)findViewById(R.id.program_search_broadcast_spinner);
        }

        if (broadcastSpinner != null) {
            // The broadcast spinner and its arrow image are shown only when isNotMode13 is true.
            if(!DeviceModeConfig.isNotMode13()) {
                broadcastSpinner.setVisibility(View.INVISIBLE);
            }
            broadcastSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        text.requestFocus();
                    }
                    return false;
                }
            });

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                    (this, R.array.array_broadcasttype2,
                            android.R.layout.simple_spinner_dropdown_item);
            broadcastSpinner.setAdapter(adapter);
            broadcastSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int index = position - 1;
                    if (broadcastFilter == index) {
                        return;
                    }
                    broadcastFilter = index;
                    try {
                        searchKeyword = keywordInput.getText().toString();
                    }catch(Exception e) {
                        return;
                    }
                    loadList(FILTER_SEARCH, false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ImageView broadcastImage = (ImageView)bar.findViewById(R.id.program_search_broadcast_spinner_image);
            if(DeviceModeConfig.isNotMode13()) {
                broadcastSpinner.setVisibility(View.VISIBLE);
                if(broadcastImage != null) {
                    broadcastImage.setVisibility(View.VISIBLE);
                }
            }
            else {
                broadcastSpinner.setVisibility(View.INVISIBLE);
                if(broadcastImage != null) {
                    broadcastImage.setVisibility(View.INVISIBLE);
                }
            }
        }
        return bar;
    }

    private void showGenreBase() {
        // Only screens that are not large have this separate base view for the result filters.
        if (!ScreenUtils.isLargeScreen(this)) {
            View base = findViewById(R.id.program_search_result_genre_base);
            if (base != null) {
                base.setVisibility(View.VISIBLE);
            }
        }
   }

    private void hideGenreBase() {
        if (!ScreenUtils.isLargeScreen(this)) {
            View base = findViewById(R.id.program_search_result_genre_base);
            if (base != null) {
                base.setVisibility(View.GONE);
            }
        }
   }

    private void refreshKeywordSuggestions() {
        if (keywordInput == null) {
            return;
        }
        // Rebuilt from the stored history each time, so a keyword just added appears in the
        // drop-down at once.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, SearchHelper.getKeywordHistory(this));
        keywordInput.setAdapter(adapter);
    }

    @Override
    public boolean isPopupEnabled() {
        return false;
    }
}
