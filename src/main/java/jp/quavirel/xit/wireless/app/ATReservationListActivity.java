/*
 * Shows the receiver's reservations as a list, filtered to scheduled or recorded entries from the
 * action bar dropdown and sorted by start minute and then by normalized title. A multi-choice
 * action mode lets the user delete, protect or unprotect the checked entries as a batch. Each
 * batch copies the checked reservation IDs into selectedIds and handles them one at a time: when a
 * tuner command goes out, the next item waits until handleMessage receives the matching reply, and
 * when no command goes out the code advances at once. The fields processing, currentIndex,
 * cancelled and errorCode carry batch state between those callbacks. Alongside the list, hard disk
 * views show the total reserved hours and the hours the current selection would free.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.co.quavirel.AirTunerService.Message.ReservationInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AlertDialogFragment;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.ListActionModeController;
import jp.quavirel.xit.common.MultiChoiceListView;
import jp.quavirel.xit.common.ProgramInfo2;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferences;
import jp.quavirel.xit.wireless.app.settings.SettingsPreferencesTab;

/**
 * @brief 予約一覧画面
 */
public class ATReservationListActivity extends ListActivity implements AdapterView.OnItemClickListener,
        ListActionModeController.ActionItemCallback, ListActionModeController.ActionModeCallback, MessageHandler {

    // ------------------------------------------------------------------------
    //
    // 内部定数宣言
    //
    // ------------------------------------------------------------------------
    /**
     * @brief エラーコード
     *
     * 何もなし
     */
    private static final int ERROR_NONE = 0;
    /**
     * @brief エラーコード
     *
     * NG
     */
    private static final int ERROR_FAILED = 1;
    /**
     * @brief エラーコード
     *
     * 既に録画中の予約であるため削除できない
     */
    private static final int ERROR_IS_RECORDING = 2;

    // ------------------------------------------------------------------------
    //
    // インナークラス
    //
    // ------------------------------------------------------------------------
    /**
     * @brief 予約情報のソートクラス
     */
    public class ReservationComparator implements Comparator {

        /**
         * Both arguments are cast to Reservation, so sorting a list that holds any other element
         * type throws ClassCastException here.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareReservations((Reservation)arg0, (Reservation)arg1);
        }

        /**
         * Fixes the direction to ascending, so Collections.sort always orders earlier start
         * minutes first.
         */
        public int compareReservations(Reservation arg0, Reservation arg1) {
            return compareByTime(arg0, arg1, true);
        }

        /**
         * @brief 時間比較用関数
         *
         * @param reservation1
         * @param reservation2
         * @param ascending trueは昇順
         * @return 比較結果（ソート順に対する優先順位）
         */
        private int compareByTime(Reservation reservation1, Reservation reservation2, boolean ascending) {

            // A null reservation keeps start time 0 and an empty title, so it sorts as if it
            // started at time zero.
            int startTime1 = 0;
            int startTime2 = 0;
            if (reservation1 != null) {
                // Integer division drops the seconds. For example, start times 125 and 170 both
                // become 120, land in the same minute, and so fall through to the title
                // comparison.
                startTime1 = reservation1.getStartTime() / 60 * 60;
            }
            if (reservation2 != null) {
                startTime2 = reservation2.getStartTime() / 60 * 60;
            }

            // Only reservations that start in the same minute reach the title tie-break. Different
            // minutes are ordered by time alone.
            if (startTime1 == startTime2) {
                // 同じ時刻の場合はタイトルでソート
                String title1 = "";
                String title2 = "";
                if (reservation1 != null) {
                    title1 = reservation1.getTitle();
                }
                if (reservation2 != null) {
                    title2 = reservation2.getTitle();
                }
                // 正規化して比較
                title1 = TextNormalizer.normalize(title1);
                // Titles are compared after TextNormalizer.normalize, not in their stored form, so
                // two entries that normalize to the same text compare as equal.
                title2 = TextNormalizer.normalize(title2);

                if (ascending) {
                    // String.compareTo orders by UTF-16 code units, not by locale collation.
                    return title1.compareTo(title2);
                } else {
                    return title2.compareTo(title1);
                }
            } else {
                if (ascending) {
                    // Returns the difference of the truncated times. For example, 180 against 120
                    // gives 60, which is positive, so the first reservation sorts after the
                    // second.
                    return startTime1 - startTime2;
                } else {
                    return startTime2 - startTime1;
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    //
    // メンバ変数
    //
    // ------------------------------------------------------------------------
    /**
     * @brief リストアダプタ
     */
    private ReservationListAdapter reservationAdapter = null;
    /**
     * @brief 予約情報リスト
     */
    private List<Reservation> reservations = new LinkedList<Reservation>();
    /**
     * @brief リスト
     */
    private MultiChoiceListView choiceListView = null;
    /**
     * @brief 予約IDリスト
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * @brief 現在処理中の予約インデックス
     */
    private int currentIndex = -1;
    /**
     * @brief キャンセルしたか
     */
    private boolean cancelled = false;
    /**
     * @brief 保護状態を設定するか（全てtrue or 全てfalse）
     */
    private boolean protectMode = true;
    /**
     * @brief ハードディスクダイアログ
     */
    private HardDiskSpaceDialog hardDiskDialog = new HardDiskSpaceDialog();
    /**
     * @brief プログレスダイアログ
     */
    private ProgressDialog progressDialog = null;
    /**
     * @brief 処理中か
     */
    private boolean processing = false;
    /**
     * @brief フィルターモード
     */
    private int filterMode = 0;
    /**
     * @brief 予約情報秒数リスト
     */
    private LinkedHashMap<Integer, Long> reservationSeconds = new LinkedHashMap<Integer, Long>();
    /**
     * @brief 画面サービス
     */
    private WifiLockHolder screenHelper = new WifiLockHolder();
    /**
     * @brief 画面遷移状態
     */
    private PendingFlag lifecycleTracker = new PendingFlag();
    /**
     * @brief 番組詳細起動中フラグ
     */
    private boolean detailOpen = false;
    /**
     * @brief エラーコード
     */
    private int errorCode = ERROR_NONE;
    /**
     * @brief 削除失敗件数
     */
    private int failureCount = 0;

    /**
     * @brief 全選択処理中か
     *
     * 全選択処理中はコンテキストメニューを更新しない
     */
    private boolean selectingAll = false;

    /**
     * @brief 選択状態保持用
     */
    private Set<String> savedCheckedIds = null;

    /**
     * @brief 破棄コールバック
     */
    @Override
    protected void onDestroy() {
        // Undoes the registration made at the end of onCreate.
        SlideStateManager.unregisterActivity(this);
        super.onDestroy();
    }

    /**
     * @brief 生成時の処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new instance starts with no batch running, so reply and update messages in
        // handleMessage are handled from the start.
        processing = false;

        // The dropdown listener reloads only when the chosen filter differs from filterMode.
        // Because filterMode starts at 0, selecting the first entry does not load anything, and
        // onCreate loads no reservations itself. The list fills when reloadList runs from the
        // messages or activity results handled below.
        setupActionBar();

        setContentView(R.layout.activity_reservation_list);

        // ハードディスク表示
        ATHardDiskInfoView view = (ATHardDiskInfoView) findViewById(R.id.harddisk_info_view);
        if (view != null) {
            // In recording mode the graphic disk view is hidden and the text container is shown
            // instead. Otherwise the reverse applies, so only one of the two displays is visible.
            view.setVisibility(DeviceModeConfig.isRecordingMode() ? View.GONE : View.VISIBLE);

            ViewGroup container = (ViewGroup) findViewById(R.id.text_view_hard_disk_parentLayout);
            if (container != null) {
                container.setVisibility(DeviceModeConfig.isRecordingMode() ? View.VISIBLE : View.GONE);
            }

            ATHardDiskInfoTextView textView = (ATHardDiskInfoTextView) findViewById(R.id.text_view_hard_disk);
            if (textView != null) {
                textView.setConnectedVisible(DeviceModeConfig.isRecordingMode());
            }
        }

        // ListViewにクリックイベントを設定
        ListView listView = getListView();
        // Handles clicks on both the row and its info button; onItemClick tells them apart by view
        // ID.
        listView.setOnItemClickListener(this);

        // 空状態ビューの設定
        ViewParent parent = listView.getParent();
        // The empty-state view goes into the list's own parent, so it occupies the same container
        // as the list.
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup container2 = (ViewGroup) parent;

            // 空状態ビューの生成
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The view is inflated with attachToRoot false and then added explicitly at index 0,
            // so the parent's layout params apply and the view sits before the existing children.
            View emptyView = inflater.inflate(R.layout.view_empty_list_reservation, container2, false);

            TextView statusTextView = (TextView) emptyView.findViewById(R.id.status_text);
            if (statusTextView != null) {
                statusTextView.setText(R.string.label_no_reservation);
            }

            // 空状態ビューを追加
            container2.addView(emptyView, 0);

            // 空状態ビューを設定
            listView.setEmptyView(emptyView);
        }

        // リストアダプタの設定
        reservationAdapter = new ReservationListAdapter(this,
                R.layout.adapter_reservation_list_item, reservations);
        // The adapter wraps the same reservations list object. Later loads clear and refill that
        // list in place and then notify the adapter instead of replacing it.
        reservationAdapter.setListView(listView);
        setListAdapter(reservationAdapter);

        if (listView instanceof MultiChoiceListView) {
            // Multi-choice is set up only when the layout supplies a MultiChoiceListView. This
            // activity receives the check callbacks, the action menu callbacks and the spinner
            // popup callbacks.
            this.choiceListView = (MultiChoiceListView) listView;

            this.choiceListView.setMultiChoiceListViewListener(this);
            this.choiceListView.setMultiChoiceCustomViewListener(this);
            this.choiceListView.setActionModeMenuId(R.menu.menu_reservation_list_action_mode);
            this.choiceListView.setCustomViewLayoutId(R.layout.view_text_spinner_action_mode);
            this.choiceListView.setCustomViewPopupMenuId(R.menu.menu_action_mode_spinner_popup);
            this.choiceListView.enableMultiChoice(this);
        }

        // Matches the unregister call in onDestroy.
        SlideStateManager.registerActivity(this);
    }

    /**
     * @brief 休止時の処理
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Tuner notifications stop while the screen is paused. The bind in onResume leads to a new
        // registration through message 0 in handleMessage.
        DeviceConnectionManager.getInstance().sendUnregisterNotifyMessageReceiver(null);

        if (screenHelper != null) {
            // The Wi-Fi lock and keep-screen-on flag are held only between onResume and onPause.
            screenHelper.releaseWifiLock();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // SlideStateManager is notified only when the tracker reports applied. In this class,
        // onResume calls begin(), onUserLeaveHint calls apply(), and both startActivity overloads
        // call cancel().
        if (lifecycleTracker != null && lifecycleTracker.isApplied() == true) {
            SlideStateManager.notifySlideCallback();
        }
    }

    /**
     * @brief 再開時の処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (screenHelper != null) {
            // The lock is tagged with the application name string.
            screenHelper.acquireWifiLock(this, getString(R.string.app_name));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TunerServiceManager.getInstance().attach(getApplicationContext());
        // Binding here produces the service messages that arrive in handleMessage. Message 0 there
        // registers for notifications and requests device information.
        TunerServiceManager.getInstance().bindService(this, DeviceModeConfig.getMessengerAction());

        if (lifecycleTracker != null) {
            // Starts tracking for this foreground period. The tracker result is read in onPause.
            lifecycleTracker.begin();
        }
    }

    /**
     * @brief ホームキー押下コールバック
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        if (lifecycleTracker != null) {
            // Records that the user left through a leave hint, such as the home key, for the check
            // in onPause.
            lifecycleTracker.apply();
        }
    }

    /**
     * @brief 起動時処理
     */
    @Override
    public void startActivity(Intent intent) {

        if (lifecycleTracker != null) {
            // Cancels the tracker before another screen is launched from here, so that launch can
            // be told apart from a home-key exit.
            lifecycleTracker.cancel();
        }
        super.startActivity(intent);
    }

    /**
     * @brief 起動時処理
     *
     * @param intent インテント
     * @param requestCode リクエストコード
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same cancellation as startActivity. Every launch in this class goes through one of these
        // two overloads.
        if (lifecycleTracker != null) {
            lifecycleTracker.cancel();
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * @brief リスト再読み込み
     */
    private void reloadList() {
        // The reserved-hours total is refreshed first. setFilter then reloads the list under the
        // current filterMode and ends selection mode if the list became empty.
        updateReservationHours();
        setFilter(filterMode);
    }

    // オプションメニュー==================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu for date-time reservation, hard disk, settings, help and
        // select mode.
        getMenuInflater().inflate(R.menu.menu_reservation_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to super, so the return value always comes from the base
        // class.
        switch (item.getItemId()) {
        case android.R.id.home:
            // アクションバーの「戻る」ボタンを押下した場合の処理
            closeScreen();
            break;
        case R.id.datetime_reservation_item: // 年月日から予約
            openDateTimeReservation();
            break;
        case R.id.hdd_item:
            showHardDiskDialog();
            break;
        case R.id.setting_item: // 設定
            openSettings();
            break;
        case R.id.help_item: // ヘルプ
            openHelp();
            break;
        case R.id.select_mode_item: // 選択モード
            startSelectMode();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @brief ポップアップメニュー項目選択時に呼び出される
     */
    @Override
    public boolean onPopupItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // While selectingAll is true, onItemCheckedChanged still records each item's seconds but
        // skips rebuilding the menu. After all items are checked, the menu is refreshed once.
        if (itemId == R.id.menu_item_select_all) {
            // すべて選択
            selectingAll = true;
            choiceListView.checkAllItems();
            selectingAll = false;
            refreshActionMenu();
        } else if (itemId == R.id.menu_item_select_release) {
            // 選択解除
            choiceListView.finishMultiChoice();
        } else {
            // 何もしない
        }
        // Returns false for every item, including the ones handled here.
        return false;
    }

    /**
     * @brief アクションメニューの表示状態を設定する
     */
    @Override
    public boolean onPrepareMenu(Menu menu) {
        // With nothing checked, delete and unprotect are hidden. Protect is shown disabled in
        // browsable mode and hidden otherwise.
        int checkedItemCount = this.choiceListView.getCheckedItemCount();
        if (checkedItemCount == 0) {
            MenuItem item = menu.findItem(R.id.program_protect);
            if (item != null) {
                item.setEnabled(false);
                if (!DeviceModeConfig.isBrowsable()) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }
            }

            MenuItem item2 = menu.findItem(R.id.program_unprotect);
            if (item2 != null) {
                item2.setVisible(false);
            }

            MenuItem item3 = menu.findItem(R.id.menu_item_delete);
            if (item3 != null) {
                item3.setVisible(false);
            }
        } else {
            // Protect and unprotect are shown according to the selection mix: 1 for mixed, 2 for
            // all protected, 3 for none protected. The value 0 appears here only when the checked
            // positions resolve to no reservations.
            int state = getSelectionState();

            // 保護/保護解除の選択時の表示切替
            MenuItem item1 = menu.findItem(R.id.program_protect);
            MenuItem item2 = menu.findItem(R.id.program_unprotect);
            if (item1 != null && item2 != null) {

                // Outside browsable mode, neither protection action is offered, whatever the
                // selection holds.
                if (!DeviceModeConfig.isBrowsable()) {

                    // 「保護」および「保護解除」メニュー項目を隠す
                    item1.setVisible(false);
                    item2.setVisible(false);

                } else {

                    // 「保護」および「保護解除」メニュー項目を表示する
                    if (state == 0) {
                        // 選択された予約項目がない
                        // 「保護・保護解除」が無効にする
                        item1.setEnabled(false);

                        // 保護メニューを表示する
                        item1.setVisible(true);
                        item2.setVisible(false);
                    } else if (state == 1) {
                        // 選択された予約項目が混在している状態
                        // 「保護・保護解除」が有効にする
                        item1.setEnabled(true);

                        // 保護・保護解除メニューを表示する
                        item1.setVisible(true);
                        item2.setVisible(true);
                    } else if (state == 2) {
                        // 選択された予約項目が全て保護されている状態

                        // 保護解除メニューのみを表示する
                        item1.setVisible(false);
                        item2.setVisible(true);
                    } else if (state == 3) {
                        // 選択された予約項目が全て保護されていない状態

                        // 「保護・保護解除」が有効にする
                        item1.setEnabled(true);

                        // 保護メニューのみを表示する
                        item1.setVisible(true);
                        item2.setVisible(false);
                    }
                }
            }
        }

        // Returns false after adjusting visibility and enabled state on the given menu.
        return false;
    }

    /**
     * @brief アクションメニュー項目クリック時に呼び出される
     */
    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // Deletion asks for confirmation first. Protect and unprotect start immediately.
        if (itemId == R.id.menu_item_delete) {
            // 削除
            confirmDeleteReservations();
        } else if (itemId == R.id.program_protect) {
            // 保護
            protectMode = true;
            // protectMode must be set before startProtectUpdate, because the progress message and
            // the value written by protectReservation both read it.
            startProtectUpdate();
        } else if (itemId == R.id.program_unprotect) {
            // 保護解除
            protectMode = false;
            startProtectUpdate();
        } else {
            // 何もしない
        }

        return false;
    }

    /**
     * @brief アクションメニュー生成時に呼び出される
     */
    @Override
    public boolean onCreateMenu(Menu menu) {
        // A new action mode starts with an empty seconds map, so the hours to free begin at zero.
        // Row buttons are enabled only while the mode is active.
        reservationSeconds.clear();
        if (reservationAdapter != null) {
            reservationAdapter.setButtonsEnabled(true);
        }
        notifyAdapterChanged();

        return false;
    }

    /**
     * @brief アクションモード終了時に呼び出される
     */
    @Override
    public void onActionModeDestroyed() {
        // Clearing the map before updateDeleteHours makes the hard disk views show zero hours to
        // free once selection ends.
        reservationSeconds.clear();
        updateDeleteHours();

        if (this.reservationAdapter != null) {
            this.reservationAdapter.setButtonsEnabled(false);
        }
        notifyAdapterChanged();
    }

    /**
     * @brief 項目がチェックされる時に呼び出される
     */
    @Override
    public boolean onItemCheckedChanged(ActionMode mode, View view, int pos, long id, boolean check) {

        // The seconds map is updated for every check change, including those made during
        // select-all and selection restore. Only the menu rebuild is deferred in those cases.
        updateSelectedSeconds(pos, check);

        // 全選択処理中はメニューを再構築しない
        if (selectingAll == false) {
            // Each individual check rebuilds the action menu and the hours to free.
            refreshActionMenu();
        }

        return false;
    }

    /**
     * @brief メニューの再構成
     */
    private void refreshActionMenu() {
        // アダプタデータセット変更
        notifyAdapterChanged();

        // 選択項目がある場合
        if (choiceListView.getCheckedItemCount() > 0) {
            // The delete item is made visible here because onPrepareMenu hides it in its
            // zero-checked branch and never shows it again.
            Menu menu = choiceListView.getActionModeMenu();
            if (menu != null) {
                // 削除メニュー項目を表示する
                MenuItem item = menu.findItem(R.id.menu_item_delete);
                if (item != null) {
                    item.setVisible(true);
                }
                // 保護/保護解除を選択状態に合わせる
                onPrepareMenu(menu);
            }
        }

        // ハードディスク表示更新
        updateDeleteHours();
    }

    /**
     * @brief データセット変更通知
     */
    private void notifyAdapterChanged() {
        // Both row contents and button states depend on the adapter redrawing after these changes.
        if (reservationAdapter != null) {
            reservationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @brief 戻るキー押下コールバック
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same exit path as the action bar home button.
        closeScreen();
    }

    /**
     * @brief 戻る処理
     */
    private void closeScreen() {
        finish();
    }

    /**
     * @brief 選択モード切替処理
     */
    private void startSelectMode() {
        // Enters the same action mode used by long-press multi-choice, so the action menu
        // callbacks above apply.
        this.choiceListView.startMultiChoice();
    }

    /**
     * @brief 年月日から予約処理
     */
    private void openDateTimeReservation() {
        Intent intent = null;
        intent = new Intent(this, ATReservationEditActivity.class);

        // カレントチャンネルを取得
        ChannelData current = ChannelBroadcastListManager.getInstance().getCurrentChannel();
        String channelId = null;
        if (current != null) {
            channelId = current.getChannelId();
        }

        // Without a current channel with a non-empty ID, an error dialog is shown and no editor
        // opens.
        if (channelId == null || channelId.length() == 0) {
            // カレントチャンネルがない場合
            showErrorDialog(R.string.message_channel_not_find_error);
            return;
        }

        List<ChannelData> list0 = ChannelBroadcastListManager.getInstance().getChannelList(0);
        List<ChannelData> list1 = ChannelBroadcastListManager.getInstance().getChannelList(1);
        List<ChannelData> list2 = ChannelBroadcastListManager.getInstance().getChannelList(2);
        // All three channel lists, 0, 1 and 2, must be empty for this error. One non-empty list is
        // enough to continue.
        if (list0.isEmpty() && list1.isEmpty() && list2.isEmpty()) {
            // 全てのチャンネルリストが空の場合
            showErrorDialog(R.string.message_no_selected_channel_error);
            return;
        }

        int mediaType = current.getBroadcastType();
        // When the list for the current channel's broadcast type is empty, the ID switches to the
        // first channel. If getFirstChannel returns null, the current channel's ID is kept.
        if (ChannelBroadcastListManager.getInstance().getChannelList(mediaType).isEmpty()) {
            // カレントチャンネルの種別のリストが空の場合は先頭チャンネルを使う
            ChannelData ch = ChannelBroadcastListManager.getInstance().getFirstChannel();
            if (ch != null) {
                channelId = ch.getChannelId();
            }
        }

        Reservation entity = new Reservation();
        // Builds a new type 1 reservation that starts now, with zero duration, no repeat days and
        // no protection, for the editor to fill in.
        entity.setReservationType(1);

        // 現在日時を秒に変換する
        int timeInSec = (int) (System.currentTimeMillis() / 1000);
        entity.setStartTime(timeInSec);
        entity.setDuration(0);
        entity.setChannelId(channelId);
        entity.setRepeatDayOfWeek(0);
        entity.setProtection(false);

        intent.putExtra("RESERVATION_ENTITY", entity);
        // Mode 0 is passed for a new reservation. openReservationEdit passes 1 for an existing
        // one.
        intent.putExtra("RESERVATION_MODE", 0);
        intent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.ACTIVITY_RESERVATION_LIST.name());

        // Request code 1 makes onActivityResult reload the list on return, whatever the result
        // code.
        this.startActivityForResult(intent, 1);
    }

    /**
     * @brief 予約編集処理
     *
     * @param id 予約ID
     * @param title タイトル
     */
    private void openReservationEdit(String id, String title) {
        Intent intent = null;

        // 予約情報を取得
        Reservation entity = ReservationQuery.getReservation(this, id, 0);
        if (entity == null) {
            return;
        }
        // For type 1 entries, the list title is copied onto the fetched entity. applyChannelNames
        // has already replaced that title with the channel name.
        if (title != null && entity.getReservationType() == 1) {
            entity.setTitle(title);
        }

        {
            intent = new Intent(this, ATReservationEditActivity.class);

            intent.putExtra("RESERVATION_ENTITY", entity);
            intent.putExtra("RESERVATION_MODE", 1);
            intent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.ACTIVITY_RESERVATION_LIST.name());

            // 予約ダイアログ起動
            this.startActivityForResult(intent, 1);
        }
    }

    /**
     * @brief アクションバーセットアップ処理
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // List navigation mode shows the filter dropdown in the action bar instead of a static
        // title.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Entries come from the filter array resource. A dropdown position is used directly as the
        // filter value, 0 or 1, in setFilter.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_reservation_list_filter,
                android.R.layout.simple_spinner_dropdown_item);
        ActionBar.OnNavigationListener listener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // ドロップボックス項目が選択された場合
                // 表示フィルタ取得
                int filter = itemPosition;

                // 選択フィルタが現在のフィルタと異なる場合
                if (filterMode != filter) {
                    // 表示フィルタ反映
                    setFilter(filter);
                }
                // Returning true marks the navigation event as handled.
                return true;
            }
        };

        // ドロップボックス作成
        actionBar.setListNavigationCallbacks(adapter, listener);
    }

    /**
     * @brief アイテムクリック時のコールバック
     *
     * @param parent アダプタビュー
     * @param view ビュー
     * @param position 位置
     * @param id ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes reservations directly. This relies on the adapter showing the same
        // list in the same order.
        Reservation reservation = reservations.get(position);
        // Clicks delivered with the info button's view ID open program details. Any other click
        // opens the reservation editor.
        if (view.getId() == R.id.info_button) {
            // 番組詳細
            openProgramDetail(reservation);
        } else {
            // 予約編集
            openReservationEdit(reservation.getReservationId(), reservation.getTitle());
        }
    }

    /**
     * @brief 番組詳細画面を開く
     *
     * @param reservation
     */
    private void openProgramDetail(Reservation reservation) {
        ProgramInfo2 progInfoData = new ProgramInfo2();
        // The detail data is filled from the reservation in this arrangement: channel ID into the
        // title, event ID into the priority, and the reservation title into the subtitle.
        progInfoData.setTitle(reservation.getChannelId());
        progInfoData.setStartTime(reservation.getStartTime());
        progInfoData.setEndTime(reservation.getEndTime());
        progInfoData.setPriority(reservation.getEventId());
        progInfoData.setSubtitle(reservation.getTitle());

        // 番組情報を引数に番組詳細をコール
        Intent intent = new Intent(getApplicationContext(), ATProgramDetailActivity.class);
        intent.putExtra("PROGRAM_DATA", progInfoData);
        // IDを引数で渡す
        intent.putExtra("RESERVATION_ID", reservation.getReservationId());
        intent.putExtra("TRANSITION_SOURCE", ReservationUtil.TransitionSource.ACTIVITY_RESERVATION_LIST.name());

        // detailOpen blocks a second details launch until a request-code-0 result resets it.
        // Settings and help also use request code 0, so returning from them clears the flag too.
        if (detailOpen == false) {
            detailOpen = true;
            this.startActivityForResult(intent, 0);
        }
    }

    /**
     * @brief ハードディスク情報ダイアログ
     */
    private void showHardDiskDialog() {
        // Shows the hard disk dialog fragment with the tag "StationTV". Message 1006 updates it
        // while it is showing.
        hardDiskDialog.show(getFragmentManager(), "StationTV");
    }

    /**
     * @brief 設定画面の表示処理
     */
    private void openSettings() {
        // Clears the settings screen's static flag before opening it.
        SettingsPreferences.sSettingFlag = false;

        Intent intent;
        // Large screens get the tabbed settings screen unless the device is in slate landscape
        // mode. All other cases get the plain screen.
        if (ScreenUtils.isLargeScreen(this) && !DeviceModeConfig.isSlateLandscape()) {
            intent = new Intent(this, SettingsPreferencesTab.class);
        } else {
            intent = new Intent(this, SettingsPreferences.class);
        }
        // Passes the current display rotation and orientation to the settings screen.
        intent.putExtra("Rotation", AppUtils.getDisplayRotation(getWindowManager()
                .getDefaultDisplay()));
        intent.putExtra("Orientation", getResources().getConfiguration().orientation);

        startActivityForResult(intent, 0);
    }

    /**
     * @brief ヘルプ画面表示処理
     */
    private void openHelp() {
        Intent intent = new Intent(this, ATHelpActivity.class);
        this.startActivityForResult(intent, 0);
    }

    /**
     * @brief 終了時の処理
     *
     * @param requestCode リクエストコード
     * @param resultCode 結果コード
     * @param data データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the reservation editor and always triggers a reload. Request
        // code 0 covers details, settings and help.
        if (requestCode == 1) {
            reloadList();
        } else if (requestCode == 0) {
            detailOpen = false;

            // The checks run in sequence, but a result code matches at most one of them. -1 is
            // Activity.RESULT_OK and is passed up before finishing. -3 is passed up as well. -4
            // finishes without setting a result.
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
        }
    }

    /**
     * @brief メッセージ受信処理
     *
     * @param msg メッセージ引数
     */
    @Override
    public void handleMessage(Message msg) {
        // Codes 0, 1006, 1018, 9008 and 8004 come from the tuner service's connection and
        // notifications. Codes 8000 and 8001 are replies to the delete and update commands sent
        // during a batch.
        int what = msg.what;
        Bundle param;
        switch (what) {
        case 0:
            // Message 0 arrives after the bind started in onResume. It releases the previous
            // binding, registers this screen for notifications, and asks for device information.
            TunerServiceManager.getInstance().unbindLast();
            DeviceConnectionManager.getInstance().sendRegisterNotifyMessageReceiver((Messenger) null);
            requestDeviceInfo();
            break;

        case 1004:
            reloadList();
            break;

        case 1006:
            // デバイス情報を取得してハードディスク空き容量を更新する
            if (msg.arg1 == 0) {
                param = msg.getData();
                // The class loader is set before getParcelable so the DeviceInfo parcel can be
                // unmarshalled with this app's classes.
                param.setClassLoader(getClassLoader());

                DeviceInfo info = (DeviceInfo) param.getParcelable("DeviceInfo");
                // The dialog is updated only while it is showing. The on-screen disk views below
                // are updated on every successful reply.
                if (hardDiskDialog != null && hardDiskDialog.getDialog() != null) {
                    if (hardDiskDialog.getDialog().isShowing()) {
                        hardDiskDialog.UpdateHddInfo(info);
                    }
                }
                updateHardDiskInfo(info);
            }
            break;

        case 1018:
            requestDeviceInfo();
            break;

        case 8004:
            AppLogger.logError("StationTV", "NOTIFY_UPDATE_RESERVATION_INFO");
            // During a batch the refresh is skipped. finishDelete and finishProtectUpdate reload
            // once when the batch ends.
            if (processing == false) {
                refreshKeepingSelection();
            }
            break;

        case 9008:
            requestDeviceInfo();
            break;

        case 8000:
            // 予約情報削除の応答
            AppLogger.logError("StationTV", "REMOVE_RESERVATION:" + msg.arg1);
            // A reply that arrives after the batch has already finished is ignored.
            if (processing == false) {
                // A reply that comes after cancel or after the end of the batch finds processing
                // false and does not advance anything.
                break;
            }

            // A nonzero arg1 counts as a failed delete. ERROR_FAILED replaces any earlier
            // ERROR_IS_RECORDING, and failureCount keeps rising.
            if (msg.arg1 != 0) {
                // 処理失敗した場合
                errorCode = ERROR_FAILED;
                // finishDelete reads this count to choose between the single-recording toast and
                // the general failure toast.
                failureCount++;
            }
            // 次のアイテムへ
            currentIndex++;
            // 進捗状況更新
            updateProgress();
            // 次の予約情報削除
            deleteNext(currentIndex);
            // Each reply advances the chain by one item. The next asynchronous delete goes out
            // only after this reply arrives.
            break;

        case 8001:
            // 予約情報更新の応答
            AppLogger.logError("StationTV", "UPDATE_RESERVATION:" + msg.arg1);
            // A reply that arrives after the batch has already finished is ignored.
            if (processing == false) {
                // Replies that come after the protection batch has ended are dropped in the same
                // way as delete replies.
                break;
            }

            // Update failures set ERROR_FAILED, but unlike deletes they are not counted.
            if (msg.arg1 != 0) {
                // 処理失敗した場合
                errorCode = ERROR_FAILED;
            }
            // 次のアイテムへ
            currentIndex++;
            // 進捗状況更新
            updateProgress();
            // 次の予約情報更新
            protectNext(currentIndex);
            // Calling protectNext continues the chain, or ends it once currentIndex passes the
            // last selected ID.
            break;

        default:
            break;
        }
    }

    /**
     * @brief 選択状態を保持したままリストを更新する
     */
    private void refreshKeepingSelection() {
        // 選択部分の状態を取っておく
        if (choiceListView != null && choiceListView.isActionModeActive() == true) {
            // Checked items are saved as reservation IDs rather than positions, because the reload
            // re-sorts the list and positions can shift.
            saveCheckedSet();
        }

        // Listを更新
        reloadList();

        // 選択状態の反映
        if (choiceListView != null && choiceListView.isActionModeActive() == true) {
            // Restoring starts the multi-choice mode again and checks each row whose ID was saved.
            restoreCheckedSet();
        }

        // The saved set is dropped after each refresh, so a later restore without a new save finds
        // null and does nothing.
        if (savedCheckedIds != null) {
            savedCheckedIds.clear();
            savedCheckedIds = null;
        }
    }

    /**
     * @brief 予約削除ダイアログの表示
     */
    private void confirmDeleteReservations() {
        AlertDialogFragment.AlertDialogBuilder ab = new AlertDialogFragment.AlertDialogBuilder(this);
        ab.setMessage(R.string.label_confirm_delete_reservation_item);
        ab.setPositiveButton(R.string.label_favoritepage_delete_yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the batch. The negative button, or a touch
                // outside, just closes the dialog.
                startDelete();
            }
        });
        ab.setNegativeButton(R.string.label_general_cancel, null);
        ab.setCanceledOnTouchOutside(true);
        AlertDialogFragment.show(this, ab);
    }

    /**
     * @brief 削除処理の開始
     */
    private void startDelete() {
        // 処理中ON
        processing = true;

        // 削除処理は最初のアイテムから行う
        currentIndex = 0;

        // キャンセルしていないようにする
        cancelled = false;

        // 削除エラークリア
        errorCode = ERROR_NONE;
        // Both error fields are reset so the toast in finishDelete reflects this batch only.
        failureCount = 0;

        // The progress dialog is created before the snapshot so the size check below can set its
        // max.
        showDeleteProgress();

        // The batch works from this ID snapshot, not from the live checked positions.
        saveCheckedIds();

        // 選択中の項目の削除を行う
        if (selectedIds.size() > 0) {
            if (progressDialog != null) {
                // The max is the number of selected IDs, and progress counts finished items. For
                // example, with 3 selected the bar reads 1 of 3 after the first reply.
                progressDialog.setMax(selectedIds.size());
                progressDialog.setProgress(0);
            }

            // 削除処理開始
            deleteNext(currentIndex);
        } else {
            // プログレスダイアログを隠す
            dismissProgress();
        }
    }

    /**
     * @brief 削除処理終了
     */
    private void finishDelete() {
        // 選択リストをクリア
        selectedIds.clear();

        // プログレスダイアログを隠す
        dismissProgress();

        // リロード
        reloadList();

        // processing is cleared after the reload, so an update notification that arrives during
        // the batch cannot trigger a second refresh.
        processing = false;
        // Selection mode ends after every batch, whether it completed or was cancelled.
        choiceListView.finishMultiChoice();

        switch (errorCode) {
        case ERROR_FAILED:
            // 予約情報の削除時にエラーが発生した場合トーストを表示する
            AppUtils.showShortToast(this, R.string.label_toast_delete_reservation_error);
            break;
        case ERROR_IS_RECORDING:
            // The recording-specific toast appears only when exactly one item failed. For example,
            // two recording reservations give a failureCount of 2 and the general failure toast.
            if (failureCount == 1) {
                // 既に録画中の予約であるため削除できない
                AppUtils.showShortToast(this, R.string.label_toast_cannot_delete_recording_reserve_error);
            } else {
                AppUtils.showShortToast(this, R.string.label_toast_delete_reservation_error);
            }
            break;
        default:
            break;
        }
    }

    /**
     * @brief 予約情報削除
     *
     * @param index インデックス
     */
    private void deleteNext(int index) {
        // キャンセルフラグの判定後なければ次の処理へ行く
        if (cancelled) {
            // The cancel button already calls finishDelete directly. This branch covers a chain
            // that is still stepping when the flag is seen.
            finishDelete();
            return;
        }

        // 全て削除した場合
        if (index >= selectedIds.size()) {
            finishDelete();
            return;
        }

        boolean async = false;

        // An exception counts as "no command sent", so the chain moves to the next item instead of
        // waiting for a reply.
        try {
            async = removeReservation(selectedIds.get(index));
        } catch (Exception e) {
            async = false;
        }

        // 非同期呼び出しを行わなかった場合は次の項目へ進む
        if (async == false) {
            // Synchronous steps recurse directly, so a run of items with no reply keeps adding
            // nested calls to the stack.
            this.currentIndex++;
            updateProgress();
            deleteNext(this.currentIndex);
        }
    }

    /**
     * @brief 予約情報の削除
     *
     * @param id 予約ID
     *
     * @return true:非同期モード、false:同期モード
     */
    private boolean removeReservation(String id) {
        boolean async = false;

        // The reservation is fetched again so its idle state is current when the delete is
        // decided.
        Reservation data = ReservationQuery.getReservation(this, id, 0);
        if (data != null) {
            // A reservation that is not idle is not sent for deletion. It sets ERROR_IS_RECORDING
            // and counts as one failure.
            if (data.isIdle() == false) {
                AppLogger.logError("StationTV", "can't remove");
                // 既に録画中の予約であるため削除できない
                errorCode = ERROR_IS_RECORDING;
                failureCount++;
            } else {
                AppLogger.logError("StationTV", "send RemoveReservation:" + id);
                // true means a delete command went out and a message 8000 reply is awaited. false
                // makes deleteNext advance immediately.
                async = TunerCommands.deleteReservation(null, id);
            }

        } else {
            AppLogger.logError("StationTV", "reservation is null");
            // 削除失敗
            errorCode = ERROR_FAILED;
            failureCount++;
        }
        return async;
    }

    /**
     * @brief 保護状態更新の開始
     */
    private void startProtectUpdate() {
        // 処理中ON
        processing = true;

        // 保護処理は最初のアイテムから行う
        currentIndex = 0;

        // キャンセルしていないようにする
        cancelled = false;

        // 保護エラークリア
        errorCode = ERROR_NONE;

        // The progress message depends on protectMode, which onMenuItemSelected sets before this
        // call.
        showProtectProgress();

        // As with deletes, the batch runs over a snapshot of checked reservation IDs.
        saveCheckedIds();

        // 選択中の項目の保護状態更新を行う
        if (selectedIds.size() > 0) {
            // The progress max is the number of selected IDs, and updateProgress reports
            // currentIndex against it.
            if (progressDialog != null) {
                progressDialog.setMax(selectedIds.size());
                progressDialog.setProgress(0);
            }

            // 保護処理開始
            protectNext(currentIndex);
        } else {
            // プログレスダイアログを隠す
            dismissProgress();
        }
    }

    /**
     * @brief 保護状態更新終了
     */
    private void finishProtectUpdate() {
        // 選択リストをクリア
        selectedIds.clear();
        // プログレスダイアログを隠す
        dismissProgress();
        // リロード
        reloadList();

        // 処理中OFF
        processing = false;

        // Selection mode ends after every protect or unprotect batch.
        choiceListView.finishMultiChoice();

        // Only ERROR_FAILED produces a toast. protectReservation never sets any other error code.
        switch (errorCode) {
        case ERROR_FAILED:
            // 予約情報の保護/保護解除時にエラーが発生した場合トーストを表示する
            AppUtils.showShortToast(this, R.string.label_toast_edit_reservation_error);
            break;
        }
    }

    /**
     * @brief 予約情報の保護状態更新
     *
     * @param index インデックス
     */
    private void protectNext(int index) {
        // キャンセルフラグの判定後なければ次の処理へ行く
        if (cancelled) {
            // This branch mirrors deleteNext's cancel check, ending through finishProtectUpdate.
            finishProtectUpdate();
            return;
        }

        // 全て処理した場合
        if (index >= selectedIds.size()) {
            // The chain ends once every selected ID has been handled.
            finishProtectUpdate();
            return;
        }

        boolean async = false;

        try {
            // An exception counts as no pending reply, so the chain steps on synchronously.
            async = protectReservation(selectedIds.get(index));

        } catch (Exception e) {
            async = false;
        }

        // 非同期呼び出しを行わなかった場合は次の項目へ進む
        if (async == false) {
            // Synchronous steps recurse here in the same way as in deleteNext.
            this.currentIndex++;
            updateProgress();
            protectNext(this.currentIndex);
        }
    }

    /**
     * @brief 進捗更新処理
     */
    private void updateProgress() {
        if (progressDialog != null) {
            // The progress value is the number of items already handled, because currentIndex is
            // incremented before each call.
            progressDialog.setProgress(currentIndex);
        }
    }

    /**
     * @brief 削除進捗表示
     */
    private void showDeleteProgress() {
        // ダイアログを破棄する
        dismissProgress();

        // Any previous dialog is dismissed first, so only one progress dialog exists. Cancel sets
        // the flag and finishes immediately, without waiting for a reply that is still pending.
        progressDialog = this.showProgressDialog(null,
                getString(R.string.label_removed_reservation_progress), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                        finishDelete();
                    }
                });
    }

    /**
     * @brief 保護状態更新進捗表示
     */
    private void showProtectProgress() {
        // ダイアログを破棄する
        dismissProgress();

        // Protect and unprotect share one dialog style and differ only in the message chosen by
        // protectMode.
        progressDialog = this.showProgressDialog(null,
                getString(protectMode
                        ? R.string.label_protect_reservation_progress
                        : R.string.label_unprotect_reservation_progress), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling ends the batch at once. A reply that arrives later is dropped
                        // because processing is already false.
                        cancelled = true;
                        finishProtectUpdate();
                    }
                });
    }

    /**
     * @brief ダイアログの破棄
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // The field is nulled so a second call, for example from cancel and then from the end
            // of the chain, does nothing.
            progressDialog = null;
        }
    }

    /**
     * @brief 予約の保護状態を更新する
     *
     * @param id 予約ID
     *
     * @return true:非同期モード、false:同期モード
     */
    private boolean protectReservation(String id) {
        boolean async = false;

        Reservation data = ReservationQuery.getReservation(this, id, 0);
        if (data != null) {
            // A reservation that is not idle is not updated and marks the batch as failed.
            if (data.isIdle() == false) {
                AppLogger.logError("StationTV", "can't protect");
                // 更新失敗
                errorCode = ERROR_FAILED;
            } else {
                // The protection flag is changed on the freshly fetched copy and then converted to
                // ReservationInfo for the update command.
                data.setProtection(protectMode);
                ReservationInfo info = data.toReservationInfo();
                AppLogger.logError("StationTV", "send UpdateReservation:" + id);
                // true means an update command went out and a message 8001 reply is awaited.
                async = TunerCommands.updateReservation(null, info);
            }
        } else {
            AppLogger.logError("StationTV", "reservation is null");
            // 更新失敗
            errorCode = ERROR_FAILED;
        }
        return async;
    }

    /**
     * @brief 予約IDの保存
     */
    private void saveCheckedIds() {
        // The sparse array can hold false entries for unchecked positions, so only true values are
        // taken.
        SparseBooleanArray checkedItems = choiceListView.getCheckedItemPositions();
        selectedIds.clear();

        int size = checkedItems.size();
        for (int i = 0; i < size; i++) {
            if (checkedItems.valueAt(i) == true) {
                int position = checkedItems.keyAt(i);
                // Positions are resolved through the adapter, which shows the same order as
                // reservations.
                Reservation data = reservationAdapter.getItem(position);
                selectedIds.add(data.getReservationId());
            }
        }
    }

    /**
     * @brief プログレスダイアログの表示
     *
     * @param title タイトル
     * @param message メッセージ
     * @param listener リスナー
     *
     * @return プログレスダイアログ
     */
    private ProgressDialog showProgressDialog(String title, String message, DialogInterface.OnClickListener listener) {
        ProgressDialog dialog = new ProgressDialog(this);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed with back or an outside touch. Only the negative button,
        // wired to the cancel listener, closes it early.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.label_general_cancel),
                listener);
        // The default max of 100 applies only until a batch replaces it with the selection count.
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.show();

        return dialog;
    }

    /**
     * @brief リスト項目のタイトル部分をチャンネル名で書き換える
     */
    private void applyChannelNames() {
        for (int i = 0; i < reservations.size(); i++) {
            Reservation item = reservations.get(i);
            // Only type 1 entries are renamed. Their title becomes the channel name when the
            // channel ID is found in any channel list.
            if (item.getReservationType() == 1) {
                String channelId = item.getChannelId();
                if (channelId != null) {
                    ChannelData channel = ChannelBroadcastListManager.getInstance().findChannelInAllLists(channelId);
                    if (channel != null) {
                        // タイトルになる部分について、チャンネル名で書き換え
                        item.setTitle(channel.getChannelName());
                    }
                }
            }
        }
    }

    /**
     * @brief 表示フィルタ選択
     *
     * @param filter フィルタ
     */
    private void setFilter(int filter) {
        // An unknown filter value leaves filterMode and the list unchanged, but the empty-list
        // check below still runs.
        switch (filter) {
        case 0:
            filterMode = 0;
            loadScheduledList();
            break;
        case 1:
            filterMode = 1;
            loadRecordedList();
            break;
        default:
            break;
        }

        // 選択モード中にリストが空になった場合は選択モードを終了する
        if (choiceListView != null && choiceListView.isActionModeActive() == true) {
            // If the new list is empty while selection mode is active, the mode ends, because no
            // rows remain to act on.
            if (reservationAdapter != null && reservationAdapter.getCount() == 0) {
                choiceListView.finishMultiChoice();
            }
        }
    }

    /**
     * @brief リストロード（予約済み）
     */
    private void loadScheduledList() {
        // The list is cleared and refilled in place, so the adapter created in onCreate keeps
        // showing it.
        reservations.clear();
        ReservationQuery.loadReservations(this, reservations, 0);
        applyChannelNames();

        ReservationComparator comparator = new ReservationComparator();
        // Lists with zero or one entry are left unsorted.
        if (reservations.size() > 1) {
            Collections.sort(reservations, comparator);
        }
        reservationAdapter.notifyDataSetChanged();
    }

    /**
     * @brief リストロード（録画済み）
     */
    private void loadRecordedList() {
        reservations.clear();
        // Follows the same steps as loadScheduledList but fills the list through
        // loadRecordableReservations.
        ReservationQuery.loadRecordableReservations(this, reservations, 0);
        applyChannelNames();

        ReservationComparator comparator = new ReservationComparator();
        if (reservations.size() > 1) {
            Collections.sort(reservations, comparator);
        }
        reservationAdapter.notifyDataSetChanged();
    }

    /**
     * @brief デバイス情報取得
     */
    private void requestDeviceInfo() {
        // The request is sent with code 1006, and its reply arrives in handleMessage under the
        // same code.
        TunerServiceManager
               .getInstance()
               .sendMessageWithParcel(
                                  (Messenger) null,
                                  1006, 0,
                                  0, (Object) null, (String) null,
                                  (Parcelable) null);
    }

    /**
     * @brief ハードディスク表示更新
     *
     * @param device デバイス情報
     */
    private void updateHardDiskInfo(DeviceInfo device) {
        ATHardDiskInfoView infoView = (ATHardDiskInfoView) findViewById(R.id.harddisk_info_view);
        if (infoView != null) {
            // Both disk displays receive the same DeviceInfo. Either view may be missing from the
            // layout.
            infoView.updateStorageInfo(device);
        }

        ATHardDiskInfoTextView textView = (ATHardDiskInfoTextView) findViewById(R.id.text_view_hard_disk);
        if (textView != null) {
            textView.updateDeviceInfo(device);
        }
    }

    /**
     * @brief 秒数情報更新
     */
    private void updateSelectedSeconds(int position, boolean checked) {
        if (checked) {
            // The map is keyed by list position, so the stored entries describe the list as it was
            // when each item was checked.
            Reservation data = reservations.get(position);
            long duration = 0;
            if (data.isFinished() == false) {
                // Durations are widened to long before multiplying. For example, 3600 s times a
                // display count of 3 gives 10800 s. Finished reservations record 0.
                duration = (long) data.getDuration() * (long) data.getDisplayCount();
            }
            // Checking the same position again replaces its value. Unchecking removes the entry.
            reservationSeconds.put(position, duration);
        } else {
            reservationSeconds.remove(position);
        }
    }

    /**
     * @brief 秒数情報取得
     *
     * @return 秒数
     */
    private long sumSelectedSeconds() {
        if (DeviceModeConfig.isRecordingMode()) {
            // In recording mode the hours to free are always reported as zero.
            return 0;
        }

        long sum = 0;
        for (Map.Entry<Integer, Long> pair : reservationSeconds.entrySet()) {
            sum += pair.getValue();
        }
        return sum;
    }

    /**
     * @biref 削除時間表示更新
     */
    private void updateDeleteHours() {
        // Seconds are converted to hours. For example, 5400 s becomes 1.5.
        float hours = (float) (sumSelectedSeconds() / 3600.0);

        ATHardDiskInfoView infoView = (ATHardDiskInfoView) findViewById(R.id.harddisk_info_view);
        if (infoView != null) {
            infoView.setReservationDeleteHours(hours);
        }

        ATHardDiskInfoTextView textView = (ATHardDiskInfoTextView) findViewById(R.id.text_view_hard_disk);
        if (textView != null) {
            textView.setDeleteHours(hours);
        }
    }

    /**
     * @brief 予約済み表示更新
     */
    private void updateReservationHours() {
        // Total remaining scheduled seconds are converted to hours.
        double hours = ScheduleManager.getTotalRemaining(this) / 3600.0;

        BigDecimal bdGB = new BigDecimal(hours);
        // The hours are rounded half up to one decimal place. For example, 4500 s gives 1.25 h,
        // which becomes 1.3.
        bdGB = bdGB.setScale(1, BigDecimal.ROUND_HALF_UP);
        float f = bdGB.floatValue();

        ATHardDiskInfoView infoView = (ATHardDiskInfoView) findViewById(R.id.harddisk_info_view);
        if (infoView != null) {
            infoView.setReservationHours(f);
        }

        ATHardDiskInfoTextView textView = (ATHardDiskInfoTextView) findViewById(R.id.text_view_hard_disk);
        if (textView != null) {
            textView.setReservationHours(f);
        }
    }

    /**
     * @brief 保護/保護解除状態の取得
     *
     * @return 0:選択される項目がない場合、1:選択された項目が混在している場合、2:選択された項目が全て保護されている場合、3:選択された項目が全て保護されていない場合
     */
    private int getSelectionState() {
        // 選択された項目が保護されているか
        boolean hasProtected = false;
        // 選択された項目が保護されていないか
        boolean hasNotProtected = false;

        SparseBooleanArray checkedItems = this.choiceListView.getCheckedItemPositions();

        int size = checkedItems.size();
        for (int i = 0; i < size; i++) {
            // Only positions whose value is true are examined, skipping unchecked entries left in
            // the sparse array.
            if (checkedItems.valueAt(i) == true) {
                int position = checkedItems.keyAt(i);
                Reservation reservation = reservationAdapter.getItem(position);
                // Positions with no reservation count toward neither flag.
                if (reservation != null) {
                    if (reservation.isProtected()) {
                        hasProtected = true;
                    } else {
                        hasNotProtected = true;
                    }
                }
                // 混在が確定した場合はループを抜ける
                if (hasProtected && hasNotProtected) {
                    // Once both protected and unprotected items have been seen, the result is
                    // mixed, so the remaining items do not need checking.
                    break;
                }
            }
        }

        int result = 0;
        // Neither flag set gives 0, both set give 1, only protected gives 2, and only unprotected
        // gives 3.
        if (hasProtected == false && hasNotProtected == false) {
            // 選択される項目がない場合
            result = 0;
        } else if (hasProtected == true && hasNotProtected == true) {
            // 選択された項目が混在している場合
            result = 1;
        } else if (hasProtected == true && hasNotProtected == false) {
            // 選択された項目が全て保護されている場合
            result = 2;
        } else if (hasProtected == false && hasNotProtected == true) {
            // 選択された項目が全て保護されていない場合
            result = 3;
        } else {
            // 何もしない
        }

        return result;
    }

    /**
     * @brief ボタン制御可否値
     */
    @Override
    public boolean isPopupEnabled() {
        // Always returns false to the list action mode controller.
        return false;
    }

    /**
     * @brief エラーダイアログを表示
     *
     * @param message エラーメッセージリソース
     */
    public void showErrorDialog(int message) {
        // If showing the dialog throws IllegalStateException, the error dialog is simply not
        // shown.
        try {
            AlertDialogFragment.AlertDialogBuilder ab = new AlertDialogFragment.AlertDialogBuilder(this);
            ab.setMessage(message);
            ab.setPositiveButton(R.string.label_general_ok, null);
            AlertDialogFragment.show(this, ab);
        } catch (IllegalStateException e) {
            // do nothing
        }
    }

    /**
     * @brief 選択項目の保存
     */
    private void saveCheckedSet() {
        if (choiceListView == null) {
            return;
        }
        if (reservationAdapter == null) {
            return;
        }

        SparseBooleanArray checkedItems = choiceListView.getCheckedItemPositions();
        // A new set replaces any earlier one on each save.
        savedCheckedIds = new HashSet<String>();

        // 選択されている項目の予約IDを保持する
        int size = checkedItems.size();
        for (int i = 0; i < size; i++) {
            if (checkedItems.valueAt(i) == true) {
                int position = checkedItems.keyAt(i);
                Reservation data = reservationAdapter.getItem(position);
                // Positions that resolve to no reservation are skipped.
                if (data != null) {
                    savedCheckedIds.add(data.getReservationId());
                }
            }
        }
    }

    /**
     * @brief 選択状態の復元
     */
    private void restoreCheckedSet() {
        // 予約IDを参照して選択状態を再現する
        if (choiceListView == null) {
            return;
        }

        // 保存されていない場合は何もしない
        if (savedCheckedIds == null) {
            return;
        }

        // listを選択モードにする
        selectingAll = true;
        // Old checks are cleared before the mode restarts, so positions from before the reload do
        // not carry over.
        choiceListView.clearChoices();
        choiceListView.startMultiChoice();

        // Listの選択状態をあわせる
        for (int i = 0; i < choiceListView.getCount(); i++) {
            boolean check = false;
            if (reservationAdapter != null) {
                Reservation data = reservationAdapter.getItem(i);
                if (data != null) {
                    String resverstionId = data.getReservationId();
                    if (savedCheckedIds.contains(resverstionId) == true) {
                        check = true;
                    }
                }
            }
            // チェック状態を変更
            choiceListView.setItemChecked(i, check);
        }

        selectingAll = false;
        // The menu and the hours to free are rebuilt once, after all rows have been set.
        refreshActionMenu();
    }

}
