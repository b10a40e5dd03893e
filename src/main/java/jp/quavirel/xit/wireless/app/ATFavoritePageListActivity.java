/*
 * Shows the favorite pages held in FavoritePageStore as a list. Tapping a row returns its URL to
 * the caller. Dragging a row's handle reorders entries. A modal multi-choice action mode with a
 * confirmation dialog deletes the checked rows, and a menu item imports bookmarks. A drag starts
 * when the handle's touch listener fires performItemClick with the itemClickMarker id, which
 * onItemClick routes to startDrag. After that, MOVE events reaching either the list listener or
 * the activity go to dragMove, which swaps store entries and moves a floating DragImageView, and
 * UP, CANCEL or OUTSIDE goes to dragEnd. While resumed the activity holds a Wi-Fi lock and keeps
 * the screen on. It saves the store on every pause and uses pendingFlag and the app's activity
 * counter to decide when to call SlideStateManager.notifySlideCallback.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.App;
import jp.quavirel.xit.NetworkUtils;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.BaseListActivity;

/**
 * お気に入りページ一覧画面クラス
 */
public class ATFavoritePageListActivity extends BaseListActivity implements View.OnTouchListener,
        AdapterView.OnItemClickListener {

    /**
     * Taken from getListView in onCreate. The adapter's getView also reads it to draw each row's
     * checked state.
     */
    private ListView listView = null;
    private PageListAdapter adapter = null;
    private AbsListView.MultiChoiceModeListener choiceModeListener = null;
    /**
     * Passed as the row id by the drag handle's performItemClick. getItemId returns the position,
     * which is zero or more, so onItemClick can tell a handle touch from a normal tap by comparing
     * the id with this negative value.
     */
    private final int itemClickMarker = -50;
    /**
     * True from onPrepareActionMode until onDestroyActionMode. While set, taps check rows instead
     * of opening them and getView hides the drag handles.
     */
    private boolean selectionMode = false;

    /**
     * Acquired in onResume and released in onPause, so the lock is held only while this screen is
     * in the foreground.
     */
    private WifiLockHolder wifiLockHolder = new WifiLockHolder();
    /**
     * begin is called on each resume, apply on onUserLeaveHint, and cancel whenever this activity
     * launches another. onPause reads isApplied to decide whether to notify SlideStateManager.
     */
    private PendingFlag pendingFlag = new PendingFlag();

    /* ドラッグ中...? */
    private boolean dragging = false;
    /* アクションモード */
    private ActionMode actionMode = null;
    /* アクションモードのカスタムビュー */
    private View actionModeView = null;
    /* ドラッグ用イメージ */
    private DragImageView dragView;

    /*--------------------------------------------------------*/
    /* ライフサイクルコールバック                             */
    /*--------------------------------------------------------*/

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (wifiLockHolder != null) {
            // The app name is passed as the lock's tag. The matching release is in onPause.
            wifiLockHolder.acquireWifiLock(this, getString(R.string.app_name));
        }

        // 画面スリープを止める
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (pendingFlag != null) {
            // Starts the flag's cycle for this visible period, before any leave hint or launch can
            // apply or cancel it.
            pendingFlag.begin();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // お気に入りページデータの保存
        FavoritePageStore.save(this);

        if (wifiLockHolder != null) {
            // Balances the acquire in onResume. It runs after the store is saved and before
            // super.onPause.
            wifiLockHolder.releaseWifiLock();
        }

        // 画面スリープを許可する
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Notifies only when onUserLeaveHint applied the flag during this visible period.
        if (pendingFlag != null && pendingFlag.isApplied()) {
            SlideStateManager.notifySlideCallback();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped when the activity is finishing. Otherwise, a started count of zero from the
        // app-level tracker means no activity of the app is visible, and the slide callback is
        // notified. The error-level log only marks this case.
        if (!isFinishing()) {
            App app = (App) getApplication();
            if (app != null) {
                ActivityCounter counter = app.getActivityTracker();
                if (counter != null) {
                    if (counter.getStartedCount() == 0) {
                        AppLogger.logError("ATFavoritePageListActivity", "onStop : appWantFinish");
                        SlideStateManager.notifySlideCallback();
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Records that the user is leaving the screen. onPause then checks this through isApplied.
        if (pendingFlag != null) {
            pendingFlag.apply();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Cancels the pending flag before any launch from this activity, so that launch is not
        // counted as the user leaving.
        if (pendingFlag != null) {
            pendingFlag.cancel();
        }

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same cancel as in startActivity, for launches that expect a result.
        if (pendingFlag != null) {
            pendingFlag.cancel();
        }

        super.startActivityForResult(intent, requestCode);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One floating drag image per activity. Its WindowManager comes from this activity's
        // context.
        dragView = new DragImageView(this);

        listView = getListView();

        // リストアイテムのクリックリスナーの登録
        listView.setOnItemClickListener(this);

        /** OnTouchリスナー追加 */
        listView.setOnTouchListener(this);

        // Emptyレイアウトの追加
        ViewParent parent = listView.getParent();
        // The empty view is added to the list's own parent, so the ListView can swap between the
        // list and the "no favorites" text as the adapter count changes.
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup listParent = (ViewGroup) parent;
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false so the parent's layout params are used. addView
            // below then attaches it explicitly.
            View emptyView = inflater.inflate(R.layout.view_empty_list, listParent, false);

            TextView text = (TextView) emptyView.findViewById(R.id.status_text);
            if (text != null) {
                text.setText(R.string.label_no_favoritepage);
            }

            listParent.addView(emptyView);
            listView.setEmptyView(emptyView);
        }

        // お気に入りリストの読み込み
        FavoritePageStore.load(this);

        // アダプタのセット
        adapter = new PageListAdapter(this);
        // The store is loaded first because the adapter's getCount and getView read
        // FavoritePageStore directly.
        listView.setAdapter(adapter);

        // Both setup calls throw NullPointerException when the window has no action bar.
        // setupActionMode also requires listView to be set already.
        setupActionBar();
        setupActionMode();

        // Paired with unregisterActivity in onDestroy.
        SlideStateManager.registerActivity(this);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, mirroring the registration at the end of onCreate.
        SlideStateManager.unregisterActivity(this);

        super.onDestroy();
    }

    /*--------------------------------------------------------*/
    /* 内部クラス                                             */
    /*--------------------------------------------------------*/

    public class PageListAdapter extends BaseAdapter {

        /**
         * Used only to inflate row layouts in getView.
         */
        private LayoutInflater inflater;
        private Context context;

        // 並び替え後の表示用
        private int selectedPosition = -1;

        /**
         * コンストラクタ
         * 
         * @param context コンテキスト
         */
        public PageListAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*
         * (非 Javadoc)
         * @see android.widget.BaseAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Reads the store on every call. Any store change shows up after notifyDataSetChanged
            // or invalidateViews, with no copy to keep in sync.
            return FavoritePageStore.size();
        }

        /*
         * (非 Javadoc)
         * @see android.widget.BaseAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return FavoritePageStore.getTitle(position);
        }

        /*
         * (非 Javadoc)
         * @see android.widget.BaseAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when rows are swapped or removed.
            return position;
        }

        /*
         * (非 Javadoc)
         * @see android.widget.BaseAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (null == v) {
                // New rows are inflated only when there is no recycled view to reuse.
                v = inflater.inflate(R.layout.list_item_favorite_page, null);
            }

            ImageView dragButton = (ImageView) v.findViewById(R.id.drag_image_view);
            if (dragButton != null) {
                // A new listener is set on every bind, so a recycled row always forwards the
                // position it currently shows. Returning false leaves the event to the views
                // below.
                dragButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        ((ListView) parent).performItemClick(v, position, itemClickMarker);
                        return false;
                    }
                });
                // 選択モードの場合(削除モードの場合)は非表示
                dragButton.setVisibility(selectionMode ? View.INVISIBLE : View.VISIBLE);
            }

            TextView titleTextView = (TextView) v.findViewById(R.id.text_view_title);
            if (titleTextView != null) {
                titleTextView.setText(FavoritePageStore.getTitle(position));
                // The dragged row's title is hidden, so the floating snapshot looks like the row
                // has been lifted out of the list.
                if (position == selectedPosition) {
                    titleTextView.setVisibility(View.INVISIBLE);
                } else {
                    titleTextView.setVisibility(View.VISIBLE);
                }
            }

            // The highlight follows the ListView's checked state. onItemCheckedStateChanged calls
            // notifyDataSetChanged so rows are redrawn after each check.
            final boolean itemChecked = listView.isItemChecked(position);
            v.setBackgroundResource(itemChecked ? R.color.highlightblueoverlay
                            : R.color.transparent);
            v.setSelected(itemChecked);

            return v;
        }

        /**
         * ドラッグ(長押しして移動)を始めたときに呼び出される．
         * 
         * @param pos 対象となる項目
         */
        public void setSelectedPosition(int pos) {
            // Called by startDrag. From then on, getView blanks this row and moveSelection has an
            // origin.
            selectedPosition = pos;
        }

        /**
         * ドラッグ中に呼び出される．
         * 
         * @param pos 対象となる項目
         */
        public void moveSelection(int pos) {
            // With no drag in progress (-1), moves under the finger are ignored.
            if (selectedPosition < 0) {
                return;
            }

            // Swaps entries directly rather than shifting the rows in between. If one move event
            // jumps from row 2 to row 4, entries 2 and 4 trade places and row 3 stays where it
            // was.
            FavoritePageStore.swap(selectedPosition, pos);
            selectedPosition = pos;
        }

        /**
         * ドロップ(ボタンを離した)時に呼び出される．
         */
        public void clearSelection() {
            // Resetting to -1 makes moveSelection a no-op and lets getView show every title again.
            selectedPosition = -1;
        }
    }

    /**
     * ドラッグ中のイメージ (WindowManagerに表示する) 画像データは作成したものをset
     */
    public class DragImageView extends ImageView {
        /**
         * ARGB_8888 keeps the row snapshot's transparency, matching the translucent window format.
         */
        private final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private WindowManager windowManager;
        private WindowManager.LayoutParams layoutParams;
        /**
         * True while the view is added to the WindowManager. It guards move and hide, and show
         * uses it to remove an earlier copy first.
         */
        private boolean attached = false;
        /**
         * startX and startY are -1 until the first move after show, which records the touch origin
         * there.
         */
        private int startX;
        private int startY;
        /**
         * The window position of the row being dragged. It is the base point for every placement.
         */
        private int[] windowLocation = new int[2];

        /**
         * コンストラクタ
         */
        public DragImageView(Context context) {
            super(context);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            initLayoutParams();
        }

        /**
         * WindowManagerに画像を設置する．
         */
        public void show(View v) {
            if (attached) {
                hide();
            }
            // These values are passed to updatePosition, but startY is -1 at this point, so the
            // first placement is simply the row's window location.
            final int dragX = (int) v.getX();
            final int dragY = (int) v.getY();
            startX = -1;
            startY = -1;
            v.getLocationInWindow(windowLocation);
            setBitmap(v);
            updatePosition(dragX, dragY);
            // Added to the activity's window manager only after the bitmap and position are set,
            // so it first appears exactly over the row.
            windowManager.addView(this, layoutParams);
            attached = true;
        }

        /**
         * ドラッグ中の画像data(touchXY)
         */
        public void move(int touchX, int touchY) {
            if (!attached) {
                return;
            }

            // The first move after show fixes the origin. Later moves shift the image by the
            // vertical distance from that point.
            if (startX < 0) {
                startX = touchX;
                startY = touchY;
            }
            updatePosition(touchX, touchY);
            // Applies the recomputed layoutParams to the already attached view.
            windowManager.updateViewLayout(this, layoutParams);
        }

        /**
         * WindowManagerから外す.
         */
        public void hide() {
            // Without this guard, removeView would be called for a view that was never added or
            // was already removed.
            if (!attached) {
                return;
            }
            windowManager.removeView(this);
            attached = false;
        }

        /**
         * 引数のViewから画像データを作成する
         * 
         * @param v
         */
        private void setBitmap(View v) {
            // The bitmap is sized to the row, so the row must already be laid out.
            // Bitmap.createBitmap rejects a zero width or height.
            Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), bitmapConfig);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bm);
            v.draw(canvas);
            setImageBitmap(bm);
        }

        /**
         * 設置のためのLayoutParams初期化
         */
        private void initLayoutParams() {
            // TOP|LEFT gravity makes x and y absolute offsets from the top-left. NOT_TOUCHABLE
            // lets touches pass through to the list underneath, and zero windowAnimations stops
            // each update from animating.
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
        }

        /**
         * 表示位置の更新．
         * 
         * @param touchX
         * @param touchY
         */
        private void updatePosition(int touchX, int touchY) {
            // Only vertical movement is applied; x stays at the row's window x. For example, a row
            // at window y 300, a first move at touch y 120 and a later move at y 180 give y = 300
            // + (180 − 120) = 360.
            layoutParams.x = windowLocation[0];
            layoutParams.y = windowLocation[1];
            if (startY >= 0) {
                layoutParams.y += touchY - startY;
            }
        }
    }

    /*--------------------------------------------------------*/
    /* クリックイベントハンドラ                               */
    /*--------------------------------------------------------*/

    /*
     * (非 Javadoc)
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        // In selection mode a tap only checks a row; it never unchecks one.
        if (selectionMode) {
            listView.setItemChecked(position, true);

        } else if (id == itemClickMarker) {
            // Reached from the drag handle's performItemClick, whose id is itemClickMarker.
            startDrag(position);
        }
        else {
            // お気に入りページURLの取得
            String url = FavoritePageStore.getUrl(position);

            // The URL goes back to the caller under the "url" extra, with result code -6, and the
            // screen closes.
            Intent intent = new Intent();
            intent.putExtra("url", url);
            setResult(-6, intent);
            finish();
        }
    }

    @Override
    protected final void onListItemClick(ListView l, View v, int position, long id) {
        // The body only returns. Taps are handled by onItemClick, which onCreate registers on the
        // list, and final stops subclasses from adding handling here.
        if (getActionBar() == null) {
            return;
        }
    }

    /**
     * 画面全体領域でのOnTouchイベント
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Catches activity-level touches that the list does not consume, so a drag can continue or
        // end outside the list. DOWN is ignored because drags start only from the handle.
        boolean ret = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                ret = dragMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                ret = dragEnd(ev);
                break;
            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        // When no drag is active, the event goes to the inherited handler unchanged.
        if (!ret) {
            ret = super.onTouchEvent(ev);
        }
        return ret;
    }

    /**
     * ListviewのOnTouchイベント
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Uses the same dispatch as onTouchEvent. It returns true during a drag, so the ListView
        // neither scrolls nor clicks while a row is being moved.
        boolean ret = false;
        switch (ev.getAction()) {

            case MotionEvent.ACTION_MOVE:
                ret = dragMove(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                ret = dragEnd(ev);
                break;
            case MotionEvent.ACTION_DOWN:
            default:
                break;
        }

        // Falls back to the activity's inherited onTouchEvent, not the list's. When that returns
        // false, the ListView handles the event itself.
        if (!ret) {
            ret = super.onTouchEvent(ev);
        }
        return ret;
    }

    /* 移動開始 */
    private boolean startDrag(int position) {
        // Cleared first so that a negative position leaves no drag active.
        dragging = false;
        if (position < 0) {
            return false;
        }
        adapter.setSelectedPosition(position);
        // The snapshot is taken from the on-screen child for this position. invalidateViews then
        // redraws the rows with the dragged title hidden.
        dragView.show(getItemView(position));
        listView.invalidateViews();
        dragging = true;
        return true;
    }

    /* 移動中 */
    private boolean dragMove(MotionEvent event) {
        // Only active after startDrag succeeds, so ordinary list scrolling is not intercepted.
        if (!dragging) {
            return false;
        }
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        // The coordinates are relative to the list. pointToPosition returns INVALID_POSITION over
        // gaps or below the last row, and then no swap happens.
        int itemnum = listView.pointToPosition(touchX, touchY);
        
        if (itemnum != ListView.INVALID_POSITION) {
            adapter.moveSelection(itemnum);
        }
        
        dragView.move(touchX, touchY);
        // Redraws the rows so the swapped titles and the hidden row follow the finger.
        listView.invalidateViews();
        
        autoScroll(event);
        return true;
    }

    /* 移動終わり */
    private boolean dragEnd(MotionEvent event) {
        // Returning false when no drag is active lets normal UP handling run.
        if (!dragging) {
            return false;
        }
        // The order matters: clearing the selection first lets the redraw show every title again
        // before the flag is reset.
        adapter.clearSelection();
        dragView.hide();
        listView.invalidateViews();
        dragging = false;
        return true;
    }

    /* 長押し中の自動スクロール */
    private void autoScroll(MotionEvent ev) {

        // For a list 900 px high, largeScroll is 100 and middleScroll is 225. A touch at y 80
        // gives −25, at y 150 gives −8, at y 700 gives 8, at y 850 gives 25, and at y 500 the
        // method returns without scrolling.
        final int touchY = (int) ev.getY();
        final int windowY = listView.getHeight();

        final int initialScrollPos = windowY / 2;
        final int initialScrollPosX = listView.getWidth() / 2;

        final int largeScroll = windowY / 9;
        final int middleScroll = windowY / 4;
        
        int scrollSpeed = 0;


        // 押下から500ms経過後、上端・下端付近ならスクロール
        if (ev.getEventTime() - ev.getDownTime() < 500L) {
            scrollSpeed = 0;
        } else if (touchY < middleScroll) {
            scrollSpeed = touchY < largeScroll ? -25 : -8;
        } else if (touchY > windowY - middleScroll) {
            scrollSpeed = touchY > windowY - largeScroll ? 25 : 8;
        } else {
            return;
        }

        // Anchors on the row at the list's center. If the center lands on a divider, it retries
        // one divider height lower.
        int position = listView.pointToPosition(initialScrollPosX, initialScrollPos);
        if (position == ListView.INVALID_POSITION) {
            position = listView.pointToPosition(initialScrollPosX, initialScrollPos
                    + listView.getDividerHeight());
        }
        View firstView = getItemView(position);

        // getItemView returns null when the position is INVALID_POSITION or the row is off screen,
        // and then no scroll happens.
        if (firstView != null) {
            // The anchor row is placed scrollSpeed pixels higher. For example, a top of 400 with
            // speed 25 becomes 375, which reveals later rows, while a negative speed pushes the
            // row down and reveals earlier rows.
            listView.setSelectionFromTop(position, firstView.getTop() - scrollSpeed);
        }
    }

    private View getItemView(int position) {
        // Converts an adapter position to a child index. getChildAt returns null when the row is
        // not currently on screen.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /*--------------------------------------------------------*/
    /* メニューイベントハンドラ                               */
    /*--------------------------------------------------------*/

    private final void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            // Fails fast, so this screen requires a theme with an action bar.
            throw new NullPointerException("ActionBar Object is null.");
        } else {
            // The home/up button is handled in onOptionsItemSelected by finishing the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favoritepage_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // インポートメニューの非表示制御
        if (DeviceModeConfig.isSdkAtLeast23()) {
            // The import item is hidden on SDK 23 and above, as reported by DeviceModeConfig.
            MenuItem item = menu.findItem(R.id.menu_item_inport);
            if (item != null) {
                item.setVisible(false);
            }
        }
        // Returning true keeps the menu shown whether or not the import item was hidden.
        return true;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch ends by returning true, including ids that match no case.
        switch (item.getItemId()) {
            case android.R.id.home:
                // 戻るボタンクリック時
                finish();
                break;

            case R.id.menu_item_inport:
                // インポートボタンクリック時
                importBookmarks();
                break;
            case R.id.select_mode_item:
                // Selection mode is not entered for an empty list.
                if (FavoritePageStore.size() == 0) {
                    return true;
                }
                // Starts the modal multi-choice mode with the listener built in setupActionMode.
                listView.startActionMode(choiceModeListener);
                break;
            default:
                break;
        }

        return true;
    }

    //---------------------------------------
    //お気に入りページのインポート
    //---------------------------------------
    private void importBookmarks() {
        Uri uri = NetworkUtils.getBookmarksUri();
        // With no bookmarks URI, the import does nothing and shows no message.
        if (uri == null) {
            return;
        }
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;

        try {
            // Asks for url and title of rows where bookmark is 1. Any exception is swallowed, so
            // cursor stays null and the method returns silently.
            cursor = resolver.query(uri, new String[] {
                            "url", "title"
                    },
                    "bookmark= 1",
                    null, null);
        } catch (Exception ex) {
            // 例外はログ出力しない
        }

        if (cursor == null) {
            return;
        }

        // getColumnIndex returns -1 when a column is absent.
        int indexOfUrl = cursor.getColumnIndex("url");
        int indexOfTitle = cursor.getColumnIndex("title");

        // Together with isAfterLast, this detects an empty result before the do-while loop, which
        // would otherwise read a row that does not exist.
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            // お気に入りが1つもない場合
            AppUtils.showShortToast(this, R.string.slide_favoritepage_not_found);
            cursor.close();
            return;
        }

        String url;
        String title;

        // 取得したデータを全部追加
        do {
            url = cursor.getString(indexOfUrl);
            title = cursor.getString(indexOfTitle);

            // Room is checked before each add. The import stops at the first entry that does not
            // fit, and entries already added are kept and saved.
            if (!FavoritePageStore.hasRoom()) {
                // 空きが無くなったら追加しない
                AppUtils.showShortToast(this, R.string.slide_favoritepage_append_maxerror);
                break;
            }

            FavoritePageStore.add(this, title, url);

        } while (cursor.moveToNext());

        // Saved right away rather than waiting for onPause. notifyDataSetChanged then shows the
        // new rows.
        FavoritePageStore.save(this);

        adapter.notifyDataSetChanged();

        cursor.close();
    }

    private void setupActionMode() {
        // ActionModeまわりの設定を行う

        ActionBar actionBar = getActionBar();
        // Fails fast: the prepare callback later reads the action bar's height.
        if (actionBar == null) {
            throw new NullPointerException("ActionBar Object is null.");
        }
        if (listView == null) {
            throw new NullPointerException("ListView Object is null.");
        }

        // Lets the anonymous listeners and popup reach the activity for inflating views and
        // loading strings.
        final Activity activity = this;
        choiceModeListener = new AbsListView.MultiChoiceModeListener() {

            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // ActionModeの作成
                if (DeviceModeConfig.isSdkAtLeast22() == true) {
                    // On SDK 22 and above the mode is fully prepared at creation time. Below that,
                    // setup happens only when the framework calls onPrepareActionMode.
                    onPrepareActionMode(mode, menu);
                }
                return true;
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // adapterを通知
                selectionMode = true;
                adapter.notifyDataSetChanged();
                // ActionMode を保持する
                actionMode = mode;
                // The menu is cleared before inflating, so repeated prepare calls do not add
                // duplicate items.
                menu.clear();
                getMenuInflater().inflate(R.menu.favorite_page_list_action_mode_options_at,
                        menu);
                MenuItem item = menu.findItem(R.id.menu_item_delete);
                if (item != null) {
                    // Delete stays hidden until onItemCheckedStateChanged sees at least one
                    // checked row.
                    item.setVisible(false);
                }

                // タイトルの文字列を「個別選択」に
                LayoutInflater inflater = activity.getLayoutInflater();
                // The custom title view is inflated once and reused across action modes.
                if (actionModeView == null) {
                    actionModeView = inflater.inflate(R.layout.view_text_spinner_action_mode,
                            null);
                }
                // The title starts at a checked count of 0 and is rewritten in
                // onItemCheckedStateChanged.
                String title = activity.getString(R.string.label_individual_selection, 0);
                TextView titleTextView;
                titleTextView = (TextView) actionModeView.findViewById(R.id.title_text);
                titleTextView.setText(title);

                // Matching the action bar height keeps the custom title view the full height of
                // the bar.
                final int height = actionBar.getHeight();
                actionModeView.setMinimumHeight(height);

                // A new popup is built on each prepare, anchored to the custom title view.
                final PopupMenu menu1 = new PopupMenu(activity, actionModeView);
                menu1.inflate(R.menu.favorite_list_action_mode_popup_at
                              );
                menu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(MenuItem item) {
                        // ポップアップメニューのアイテムクリック
                        final int id = item.getItemId();
                        final int selectableCount = adapter.getCount();

                        switch (id) {
                            case R.id.menu_item_select_all:
                                // Each setItemChecked call triggers onItemCheckedStateChanged, so
                                // the title count and highlights update for every row.
                                for (int index = 0; index < selectableCount; index++) {
                                    listView.setItemChecked(index, true);
                                }
                                break;
                            case R.id.menu_item_select_release:
                                // Ends the action mode. In the modal choice mode this also clears
                                // the checks, and onDestroyActionMode runs.
                                mode.finish();
                                break;
                            default:
                                break;
                        }

                        return false;
                    }
                });
                actionModeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // ポップアップメニューを開く前に表示制御する
                        Menu m = menu1.getMenu();
                        // Before the popup opens, "select all" is hidden when every row is checked
                        // and "release" is hidden when none is.
                        final boolean isAllItemChecked = (listView.getCheckedItemCount() == listView
                                .getCount());
                        final boolean isNoItemChecked = (listView.getCheckedItemCount() == 0);

                        MenuItem item = m.findItem(R.id.menu_item_select_all);
                        if (item != null) {
                            item.setVisible(!isAllItemChecked);
                        }
                        item = m.findItem(R.id.menu_item_select_release);
                        if (item != null) {
                            item.setVisible(!isNoItemChecked);
                        }
                        menu1.show();
                    }
                });
                // Replaces the default action mode title with the view carrying the popup trigger
                // and count.
                mode.setCustomView(actionModeView);
                return true;
            }

            @Override
            public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menu_item_delete:
                        // Only shows the confirmation dialog; the actual removal happens in
                        // deleteChecked when the positive button is pressed.
                        DialogFragment fragment = new FavoriteDeleteDialog();
                        fragment.show(getFragmentManager(), "StationTV");
                        break;
                    default:
                        // 何もしない
                        break;
                }
                return true;
            }

            @Override
            public final void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                            boolean checked) {
                // リストアイテムのチェック状態が変更された場合にコールされる
                final int checkedCount = listView.getCheckedItemCount();
                if (checkedCount > 0) {
                    // チェックされたらメニューを表示
                    MenuItem item = mode.getMenu().findItem(R.id.menu_item_delete);
                    if (item != null) {
                        item.setVisible(true);
                    }
                }

                String title = activity.getString(R.string.label_individual_selection,
                        checkedCount);
                TextView titleTextView = (TextView) mode.getCustomView().findViewById(
                                R.id.title_text);
                titleTextView.setText(title);

                // Redraws the rows so getView picks up the new highlight state.
                adapter.notifyDataSetChanged();
            }

            @Override
            public final void onDestroyActionMode(ActionMode mode) {
                // アクションモード終了
                mode.getMenu().clear();

                // adapterを通知
                adapter.notifyDataSetChanged();
                selectionMode = false;
            }
        };

        // In this mode a long press also starts the action mode through the same listener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // MultiChoiceModeListener を設定する
        listView.setMultiChoiceModeListener(choiceModeListener);
    }

    public void deleteChecked() {
        // SparseBooleanArray keys are sorted ascending, so the loop removes from the highest
        // position down. With rows 1 and 3 checked, it removes 3 and then 1. Going upward would
        // remove 1 first and shift the old row 4 into index 3.
        SparseBooleanArray array = listView.getCheckedItemPositions();
        for (int i = array.size() - 1; i > -1; i--) {
            // Unchecked positions can remain in the array with the value false, so each value is
            // tested.
            if (array.valueAt(i)) {
                FavoritePageStore.remove(this, array.keyAt(i));
            }
        }
        adapter.notifyDataSetChanged();
        // actionMode was stored in onPrepareActionMode. Finishing it clears the checks and
        // restores normal mode.
        actionMode.finish();
    }

    /**
     * A static nested class, so the framework can recreate it. It reaches the host only through
     * getActivity.
     */
    public static final class FavoriteDeleteDialog extends DialogFragment implements
                    DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            view.setText(R.string.slide_favoritepage_delete_notification);
            // The padding is in raw pixels, not dp.
            view.setPadding(20, 20, 20, 20);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setNegativeButton(R.string.label_general_no, this)
                    .setPositiveButton(R.string.label_favoritepage_delete_yes, this).create();
            // A touch outside does not dismiss the dialog; only the two buttons or back close it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_NEGATIVE:
                    dismiss();
                    break;
                case AlertDialog.BUTTON_POSITIVE:
                    Activity activity = getActivity();
                    // Deletes only when the host is this activity type, then dismisses either way.
                    if (activity != null && activity instanceof ATFavoritePageListActivity) {
                        ((ATFavoritePageListActivity) activity).deleteChecked();
                    }
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
