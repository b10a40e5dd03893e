/*
 * Builds a two-tab host, auto and manual, whose tabs are created in setup, restyled on every tab
 * change, and greyed out when disabled. setup must run before any other tab call. It calls
 * initTabs, which creates the two specs and adds them in order so spec i is tab widget child i,
 * then styles their titles and backgrounds. It then installs a change listener that restyles both
 * tabs and forwards the chosen index to the registered OnTabSelectListener. The listener field is
 * read on each change, so it can be set before or after setup.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.FontLoader;

/**
 * 自動／手動を切り替えるタブホスト
 */
public class OutSideTabHost extends TabHost {
    /**
     * タブタグ
     */
    private static final String[] tabTags = new String[] {"TAB_AUTO", "TAB_MANUAL"};
    /**
     * タブラベルリソースID
     */
    private static final int[] tabLabelResIds = new int[] {R.string.label_setting_use_outside_switch_auto,
            R.string.label_setting_use_outside_switch_manual};
    /**
     * コンテキスト
     */
    private Context context = null;
    /**
     * タブ定義
     */
    private TabSpec[] tabSpecs = new TabSpec[] {null, null};
    /**
     * タブ選択イベントリスナー
     */
    private OnTabSelectListener listener = null;

    /**
     * コンストラクタ
     *
     * @param context {@link Context}
     * @param attrs  {@link AttributeSet}
     */
    public OutSideTabHost(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The context is kept for FontLoader, which styleTabTitle calls on every restyle.
        this.context = context;
    }

    /**
     * リスナーを登録します。
     *
     * @param listener OnTabSelectListener
     */
    public void setOnTabListener(final OnTabSelectListener listener) {
        // May be null, since onTabChanged checks before forwarding; a later call replaces the
        // earlier listener.
        this.listener = listener;
    }

    /**
     * タブを初期化し、タブ切替リスナーを登録します。
     *
     */
    @Override
    public void setup() {
        // super.setup() must come first: it locates the tab widget and content frame that addTab
        // in initTabs needs.
        super.setup();
        this.initTabs();
        // Registered after initTabs; from then on each tab change restyles both tabs.
        this.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {

                // This relies on tabSpecs[i] sitting at tab widget child i, as initTabs arranges.
                // Every title stays white (dark gray while disabled); only the background marks the selected tab.
                final int titleColor = OutSideTabHost.this.isEnabled() ? Color.WHITE : Color.DKGRAY;
                // Walks both indices, not just the new one, so the previously selected tab also
                // gets its normal background back.
                for (int i = 0; i < OutSideTabHost.this.tabSpecs.length; i++) {
                    if (OutSideTabHost.this.tabSpecs[i] != null
                            && tabId.equals(OutSideTabHost.this.tabSpecs[i].getTag())) {
                        OutSideTabHost.this.styleTabTitle(i, titleColor);
                        if (OutSideTabHost.this.listener != null) {
                            // Forwards the index, 0 for auto and 1 for manual, not the tag string.
                            OutSideTabHost.this.listener.onTabSelected(i);
                        }
                        OutSideTabHost.this.getTabWidget().getChildAt(i)
                                .setBackgroundResource(R.drawable.tab_selected_drawable);
                    } else {
                        OutSideTabHost.this.styleTabTitle(i, titleColor);
                        OutSideTabHost.this.getTabWidget().getChildAt(i)
                                .setBackgroundResource(R.drawable.tab_normal_drawable);
                    }
                }

            }
        });
    }

    /**
     * Initialize Tabs.<br/>
     * create TabSpec and set TabSpec
     */
    protected void initTabs() {
        // Each spec pairs a tag and label from the static arrays with a content view id from the
        // layout; index 0 is auto, 1 is manual.
        this.tabSpecs[0] = this.createTabSpec(0, R.id.outside_auto);
        this.tabSpecs[1] = this.createTabSpec(1, R.id.outside_manual);
        // Tabs are added in array order, so child i of the tab widget exists right after adding
        // spec i and can take its background; tab 0 starts with the selected background because
        // the first tab added becomes current.
        for (int i = 0; i < this.tabSpecs.length; i++) {
            this.addTab(this.tabSpecs[i]);
            this.getTabWidget().getChildAt(i).setBackgroundResource(
                    i == 0 ? R.drawable.tab_selected_drawable : R.drawable.tab_normal_drawable);
        }
        // Titles are styled only after both tabs exist, since styleTabTitle finds the title
        // through getChildAt.
        this.styleTabTitle(0, Color.WHITE);
        this.styleTabTitle(1, Color.WHITE);
    }

    /**
     * create TabSpec.
     *
     * @param index  int
     * @param viewId int
     * @return TabSpec
     */
    private TabSpec createTabSpec(final int index, final int viewId) {
        // The tag is what onTabChanged later receives as tabId and matches against getTag.
        TabSpec tab = this.newTabSpec(OutSideTabHost.tabTags[index]);
        tab.setIndicator(this.getResources().getText(OutSideTabHost.tabLabelResIds[index]));
        tab.setContent(viewId);
        return tab;
    }

    /**
     * changes title style.
     *
     * @param position int
     * @param color    int
     */
    protected void styleTabTitle(final int position, final int color) {
        // Assumes the default indicator layout, whose label has android.R.id.title and is a
        // TextView; position must be an existing child index.
        View tabTitle = this.getTabWidget().getChildAt(position).findViewById(android.R.id.title);
        TextView textView = (TextView) tabTitle;
        textView.setTextColor(color);
        // The typeface is fetched on each call, and the size 16 is in scaled pixels.
        textView.setTypeface(FontLoader.getTypeface(this.context, this.getResources().getAssets()), Typeface.NORMAL);
        textView.setTextSize(16);
    }

    /**
     * current tab.
     *
     * @return int
     */
    public int getSelectedBroadcast() {
        return this.getCurrentTab();
    }

    /**
     * @param index Tab Index to Set
     */
    public void setCurrentUpnpType(final int index) {
        // Only switches, and so only fires the change listener, when the index differs from the
        // current one.
        if (this.getCurrentTab() != index) {
            this.setCurrentTab(index);
        }
    }

    /**
     * 使用可否を設定します
     *
     * @param enable Boolean
     */
    @Override
    public void setEnabled(final boolean enable) {
        // super runs first so isEnabled, which onTabChanged reads to pick the title colour,
        // already reflects the new state.
        super.setEnabled(enable);
        try {
            TabWidget tabWidget = this.getTabWidget();
            // getTabWidget is null before setup, hence the check.
            if (tabWidget != null) {
                tabWidget.setEnabled(enable);
            }

            // Recolours titles directly because onTabChanged only runs on a tab change; the
            // colours match the ones onTabChanged uses.
            for (int i = 0; i < this.tabSpecs.length; i++) {
                View tabView = this.getTabWidget().getChildTabViewAt(i);
                if (tabView != null) {
                    TextView tabTitle = (TextView) tabView.findViewById(android.R.id.title);
                    if (tabTitle != null) {
                        tabTitle.setTextColor(enable ? Color.WHITE : Color.DKGRAY);
                    }
                }
            }

        } catch (Exception e) {
            // Exceptions from the lookup, such as calling this before setup while getTabWidget is
            // still null, are caught and ignored; the enabled state set by super still holds.
            ;
        }
    }

    /**
     * Tabを変更した時のコールバックリスナ
     *
     */
    public interface OnTabSelectListener {
        /**
         * tab selected
         *
         * @param newTabIndex int
         */
        void onTabSelected(final int newTabIndex);
    }
}
