/*
 * Drives a list's multi-choice action mode and hands menu building, item taps, check changes and
 * teardown to an ActionModeCallback. init must run first, since it creates the listener that
 * startActionMode and the list use; the callback, and the ActionItemCallback when a title layout
 * is set, must be in place before the mode starts. Preparing the mode inflates the menu resource
 * and, if a layout resource is set, a custom title showing the checked count, with a popup whose
 * select-all and deselect entries follow that count.
 */
package jp.quavirel.xit.common;

import android.app.ActionBar;
import android.app.Activity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;

public class ListActionModeController {
    /**
     * Supplies the popup's enabled state and receives its item taps; used only when a title layout
     * is set.
     */
    public interface ActionItemCallback {
        boolean isPopupEnabled();
        boolean onPopupItemSelected(MenuItem menuItem);
    }

    private Activity activity;

    public AbsListView.MultiChoiceModeListener getMultiChoiceListener() {
        return multiChoiceListener;
    }

    public interface ActionModeCallback {
        boolean onCreateMenu(Menu menu);
        boolean onPrepareMenu(Menu menu);
        boolean onMenuItemSelected(MenuItem menuItem);
        boolean onItemCheckedChanged(ActionMode actionMode, View view, int position, long id, boolean checked);
        void onActionModeDestroyed();
    }

    /**
     * Null until init runs.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = null;
    private ActionModeCallback callback = null;
    private ActionItemCallback actionKeyView = null;
    /**
     * Held from creation to destruction of the mode so finishActionMode and getActionMenu can
     * reach it; null otherwise.
     */
    private ActionMode actionMode = null;
    private boolean isActionModeActive = false;
    private int menuResId = 0;
    private int layoutResId = 0;
    /**
     * Built on the first prepare and reused by every later mode, so its enabled state is read only
     * once.
     */
    private View anchorView = null;
    private PopupMenu popupMenu;
    private int popupMenuResId = 0;
    private MultiChoiceListView listView = null;

    public void setCallback(ActionModeCallback callback) {
        this.callback = callback;
    }

    public void setActionKeyView(ActionItemCallback actionKeyView) {
        this.actionKeyView = actionKeyView;
    }

    public void setMenuResId(int menuResId) {
        this.menuResId = menuResId;
    }

    public void setLayoutResId(int resId) {
        this.layoutResId = resId;
    }

    public void setPopupMenuResId(int resId) {
        this.popupMenuResId = resId;
    }

    public void init(Activity activity) {
        this.activity = activity;
        multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // The callback's boolean is ignored; every click is reported as handled.
                callback.onMenuItemSelected(menuItem);
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                ListActionModeController.this.actionMode = actionMode;
                isActionModeActive = true;
                callback.onCreateMenu(menu);

                // On these platform levels the prepare step is called here directly, so the menu
                // and title are also set up at creation.
                if (DeviceModeConfig.isSdkAtLeast22()) {
                    // onPrepareActionMode()をコールする。
                    onPrepareActionMode(actionMode, menu);
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clearing choices after the callback unchecks every row, so the next mode starts
                // with nothing selected.
                isActionModeActive = false;
                ListActionModeController.this.actionMode = null;
                callback.onActionModeDestroyed();
                if (listView != null) {
                    listView.clearChoices();
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                prepareActionMode(actionMode, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id,
                                                  boolean checked) {
                onItemCheckedStateChanged2(actionMode, position, id, checked);
            }
        };
    }

    public void startActionMode(View view) {
        view.startActionMode(multiChoiceListener);
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public Menu getActionMenu() {
        if (actionMode != null) {
            return actionMode.getMenu();
        }
        else {
            return null;
        }
    }

    public boolean isActive() {
        return isActionModeActive;
    }

    public View getAnchorView() {
        return anchorView;
    }

    public PopupMenu getPopupMenu() {
        return popupMenu;
    }

    protected void createAnchorView() {
        anchorView = LayoutInflater.from(activity).inflate(layoutResId, null);

        // Without a popup resource the anchor still shows the title but its taps do nothing.
        if (popupMenuResId != 0)
        {
            popupMenu = new PopupMenu(activity, anchorView);
            popupMenu.inflate(popupMenuResId);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    actionKeyView.onPopupItemSelected(item);
                    return true;
                }
            });
        }

        anchorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View anchorView)
            {
                if (popupMenu != null)
                {
                    // チェックされたアイテム数とリストアイテム数を取得
                    if (listView != null)
                    {
                        // 選択項目数と項目数の比較
                        int selectedCount = listView.getCheckedItemCount();
                        // With 5 rows: 5 checked hides select-all, 0 checked hides release, 3
                        // checked shows both.
                        int allCount = listView.getCount();

                        // 全件選択有効判定
                        MenuItem selectAll = popupMenu.getMenu().findItem(R.id.menu_item_select_all);
                        if (selectAll != null)
                        {
                            // 件数が一致したら、無効にする
                            selectAll.setVisible(!(selectedCount == allCount));
                        }

                        // 選択解除有効判定
                        MenuItem releaseAll = popupMenu.getMenu().findItem(R.id.menu_item_select_release);
                        if (releaseAll != null)
                        {
                            // 選択数が 0 なら無効にする
                            releaseAll.setVisible(selectedCount != 0);
                        }
                    }

                    popupMenu.show();
                }
            }
        });

        // Requires actionKeyView to be set; read only here, since later prepares reuse the
        // existing anchor.
        anchorView.setEnabled(actionKeyView.isPopupEnabled());
    }

    protected boolean prepareActionMode(ActionMode actionMode, Menu menu) {
        // Clearing first keeps repeated prepares from adding the same items twice.
        if (menuResId != 0) {
            menu.clear();
            actionMode.getMenuInflater().inflate(menuResId, menu);
        }
        if (layoutResId != 0) {
            // タイトルレイアウト生成
            if (anchorView == null) {
                createAnchorView();
            }

            // アクションバーの高さを最小の高さに設定
            ActionBar actionBar = activity.getActionBar();
            // Copies the action bar's current height as the minimum; a bar not yet laid out
            // reports 0 and so sets no minimum.
            int height = actionBar.getHeight();
            anchorView.setMinimumHeight(height);

            actionMode.setCustomView(anchorView);

            // タイトルテキスト更新
            updateTitle();
        }
        // Runs last, so the callback sees the menu after the resource has been inflated.
        callback.onPrepareMenu(menu);
        return true;
    }

    public void setListView(MultiChoiceListView view) {
        listView = view;
    }

    protected void onItemCheckedStateChanged2(ActionMode actionMode, int position, long id,
                                           boolean checked) {
        updateTitle();

        // チェック状態変更を通知
        View view = null;
        if (listView != null) {
            // Converts the adapter position to a child index: position 12 with first visible 10
            // gives child 2; a row off screen yields a null view.
            int visiblePosition = position - listView.getFirstVisiblePosition();
            view = listView.getChildAt(visiblePosition);
        }
        callback.onItemCheckedChanged(actionMode, view, position, id, checked);
    }

    public void updateTitle() {
        // Does nothing without a list view; setTitleCount also skips until the anchor exists.
        if (listView != null) {
            setTitleCount(listView.getCheckedItemCount());
        }
    }

    private void setTitleCount(int count) {
        // タイトル存在確認
        if (anchorView != null && activity != null) {
            TextView title = (TextView)anchorView.findViewById(R.id.title_text);
            title.setText(String.format(activity.getString(R.string.label_individual_selection), count));
        }
    }
}
