/*
 * Shows three fixed tabs in the order TD, BS and CS, and each tab's index doubles as the broadcast
 * type index that callers pass and read. setup builds the tabs through setupTabs and
 * createTabSpec. It then installs a listener that repaints every tab background on each change and
 * moves an attached ViewPager to the chosen index. The other methods use the tab widget's
 * children, so setup must run first. setViewPager may be called before or after setup, because the
 * listener reads the field only when a change happens.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.FontLoader;

/**
 * TabHost用共通クラス
 *
 */
public class BroadcastTabHost extends TabHost {
	/**
	 * Tab tags, indexed in step with tabLabelIds and with the content ids in setupTabs; the
	 * listener finds the changed tab by matching its tag against these.
	 */
	private static final String tabNames[] = {
		"TAB_TD",
		"TAB_BS",
		"TAB_CS"
	};
	protected static final int tabLabelIds[] = {
	    R.string.label_general_broadcast_type_td,		// TD
	    R.string.label_general_broadcast_type_bs,		// BS
	    R.string.label_general_broadcast_type_cs		// CS
	};

	protected Context context = null;

	private TabHost.TabSpec tabSpecs[] = {null,null,null};

	private ViewPager viewPager = null;

	protected static final String[] getTabNames() {
		return tabNames;
	}

	public BroadcastTabHost(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}

	@Override
	public void setup() {
		super.setup();

		setupTabs();

		// Each change walks all three specs: the one whose tag matches gets the selected
		// background and drives the ViewPager, and the rest get the normal one. The title color is
		// -1 in both branches, so only the background marks the selection.
		setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < tabSpecs.length; i++) {
					if (tabSpecs[i] != null && tabId.equals(tabSpecs[i].getTag())) {
						styleTabTitle(i, -1);
						if (viewPager != null) {
							viewPager.setCurrentItem(i);
						}
						getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selected_drawable);
					} else {
						styleTabTitle(i, -1);
						getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_normal_drawable);
					}
				}
			}
		});
	}
	
	protected void setupTabs() {
		this.tabSpecs[0] = createTabSpec(0, R.id.channel_1_list);
		this.tabSpecs[1] = createTabSpec(1, R.id.channel_2_list);
		this.tabSpecs[2] = createTabSpec(2, R.id.channel_3_list);

		for (int i = 0; i < this.tabSpecs.length; i++) {
			this.addTab(this.tabSpecs[i]);
			// Only tab 0 starts with the selected background, matching the first tab added, which
			// TabHost shows first.
			this.getTabWidget().getChildAt(i).setBackgroundResource((i == 0) ? R.drawable.tab_selected_drawable : R.drawable.tab_normal_drawable);
		}

		styleTabTitle(0, -1);
		styleTabTitle(1, -1);
		styleTabTitle(2, -1);
	}
	protected void addTabAt(int iBroadcast) {
		int[] resIds = new int[] {R.id.channel_1_list, R.id.channel_2_list, R.id.channel_3_list};
		// addTab appends, so the new tab lands after any tabs already added; resIds maps the index
		// to its content view.
		this.tabSpecs[iBroadcast] = createTabSpec(iBroadcast, resIds[iBroadcast]);
		this.addTab(this.tabSpecs[iBroadcast]);
	}

	public void setViewPager(ViewPager iViewPager) {
		this.viewPager = iViewPager;
	}

	protected TabHost.TabSpec createTabSpec(int id, int content) {
		TabHost.TabSpec tabSpec = newTabSpec(getTabNames()[id]);
		tabSpec.setIndicator(getResources().getText(tabLabelIds[id]));
		tabSpec.setContent(content);
		return tabSpec;
	}
	protected void styleTabTitle(int index, int color) {
		View view = getTabWidget().getChildAt(index);
		TextView txt = (TextView)view.findViewById(android.R.id.title);
		txt.setTextColor(color);
		txt.setTypeface(FontLoader.getTypeface(this.context, this.getResources().getAssets()), Typeface.NORMAL);
		txt.setTextSize(16);
	}

	/**
	 * 選択中のタブ(放送種別)取得
	 */
	public int getSelectedBroadcast() {
		return getCurrentTab();
	}

	/**
	 * 表示するタブ(放送種別)を設定
	 */
	public void setCurrentBroadcast(int iBroadcast) {
		if (getCurrentTab() != iBroadcast) {
			// Indexes of 3 and up are ignored; setCurrentTab also fires the change listener, which
			// resets the other tabs' backgrounds.
			if (iBroadcast < 3) {
				setCurrentTab(iBroadcast);

				getTabWidget().getChildAt(iBroadcast).setBackgroundResource(R.drawable.tab_selected_drawable);
			}

		}
	}


}
