/*
 * Wraps an OutSideTabHost in a settings preference row. It keeps the selected tab, the tab
 * listener and the enabled flag in fields, so they can be set before the row's view exists.
 * getView inflates a fresh layout on each call, sets the host up, and replays the stored values
 * onto it. Each setter stores its value and, once a view has been inflated, pushes it straight to
 * the host found by android.R.id.tabhost. The view field holds only the latest inflated row.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quavirel.lucastation.wireless.app.R;

/**
 * TabViewを保持する独自Preference。
 */
public class OutSideTabPreference extends Preference {

    /** Viewを保持しておく */
    View view;
    /** Tabが選択された時のlistener */
    OutSideTabHost.OnTabSelectListener tabListener;
    /** 表示Tab */
    int currentTab = 0;
    /** 有効かどうかのフラッグ */
    boolean enabled = true;
    /**
     * Kept for the layout inflater that getView uses.
     */
    Context context;

    /**
     * Every constructor stores the context for later inflation in getView.
     */
    public OutSideTabPreference(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * コンストラクタ
     *
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     * @param defStyle int
     */
    public OutSideTabPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * コンストラクタ
     *
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     */
    public OutSideTabPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * These overrides add nothing to the superclass behaviour; the tab state is held in the fields
     * above.
     */
    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        return super.onGetDefaultValue(a, index);
    }
    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    @Override
    public View getView(final View convertView, final ViewGroup parent) {
        // The superclass view is built and discarded; the row returned is the newly inflated tab
        // layout.
        super.getView(convertView, parent);
        // A new layout is inflated each time rather than reusing convertView, and it is recorded
        // in view so later setter calls reach this host.
        view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.settings_outside_tab_layout, parent, false);
        OutSideTabHost tabHost = (OutSideTabHost) view.findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            // setup must precede setCurrentTab, since the tabs only exist after initTabs runs
            // inside it.
            tabHost.setup();
            tabHost.setCurrentTab(currentTab);
            // The listener is attached after the tab is selected, so restoring currentTab does not
            // report a selection to tabListener.
            tabHost.setOnTabListener(tabListener);
            // Re-applies the stored flag; because view is now set, setEnabled reaches the new host
            // and greys its titles when disabled.
            this.setEnabled(enabled);
        }

        return view;
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
    }

    /**
     * Tabが切り替わった時のリスナーを設定します。
     * @param tabListener {@link OutSideTabHost.OnTabSelectListener}
     */
    public void setTabListener(final OutSideTabHost.OnTabSelectListener tabListener) {
        this.tabListener = tabListener;
        // Before the first getView there is no host; the stored listener is applied when getView
        // runs.
        if (view == null) {
            return;
        }

        OutSideTabHost tabHost = (OutSideTabHost) view.findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            tabHost.setOnTabListener(tabListener);
        }
    }

    /**
     * 選択Tabを設定します。
     * @param currentTab 選択すべきTabのインデックス
     */
    public void setCurrentTab(final int currentTab) {
        // Stored first so a later getView restores it; for example, setCurrentTab(1) before
        // display makes the manual tab current once the row is inflated.
        this.currentTab = currentTab;
        if (view == null) {
            return;
        }

        OutSideTabHost tabHost = (OutSideTabHost) view.findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            // Unlike in getView, the listener is already attached here, so tabListener hears the
            // change.
            tabHost.setCurrentTab(this.currentTab);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Updates the Preference's own enabled state too; the field keeps the value for the next
        // getView.
        super.setEnabled(enabled);
        this.enabled = enabled;
        if (view == null) {
            return;
        }

        OutSideTabHost tabHost = (OutSideTabHost) view.findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            tabHost.setEnabled(enabled);
        }
    }
}
