/*
 * Shows recorded contents in a ViewPager with one page per storage, internal first and SD second,
 * each page a list bound to its own ContentListAdapter. refresh loads both lists from
 * RecordedContentManager2 and rebuilds the pager. setTabHost must be called before a page is
 * swiped or an item tapped, since both paths read the tab host. The SD page is added only when
 * media is available, and refreshPagerAdapters rebuilds the page list when that changes. Tapping
 * an item looks it up again in the manager by current tab and row position and passes its object
 * id to TunerCommands.setChannelName.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.common.TunerCommands;

public class ATSplitCopyContentListView extends LinearLayout {
	private ATSplitCopyContentListTabHost tabHost = null;
	private ContentListAdapter internalAdapter = null;
	private ContentListAdapter sdAdapter = null;
	private List<RecordedContent2> internalItems = null;
	private List<RecordedContent2> sdItems = null;
	private Context context = null;
	private CopyContentPagerAdapter pagerAdapter = null;
	/**
	 * Decides whether the SD page exists; written by refresh and refreshPagerAdapters and read
	 * whenever pages are added.
	 */
	private boolean mediaAvailable = true;

	public ATSplitCopyContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void refresh() {
		String path = null;
		// An SD path is only looked up in mode 9; in any other mode path stays null and the SD
		// page is left out.
		if(DeviceModeConfig.isMode9()) {
			path = SdCardUtility.getExternalSdCardPath();
		}
		if(path == null) {
			mediaAvailable = false;
		} else {
			mediaAvailable = true;
		}
		// Items must load first, because setupPager adds the adapters built here.
		loadItems();
		setupPager();
	}

	private void loadItems() {
		this.internalItems = RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Internal);
		this.sdItems = RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Sd);
		this.internalAdapter = new ContentListAdapter(context, R.layout.adapter_rec_list_item, this.internalItems);
		this.internalAdapter.setViewingState(4);
		this.sdAdapter = new ContentListAdapter(context, R.layout.adapter_rec_list_item, this.sdItems);
		this.sdAdapter.setViewingState(4);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		ListView listTmp = (ListView) findViewById(R.id.listview01);
		listTmp.setOnItemClickListener(listener);
	}

	public void notifyAdapters() {
		if(this.internalAdapter != null) {
			this.internalAdapter.notifyDataSetChanged();
		}
		if(this.sdAdapter != null) {
			this.sdAdapter.notifyDataSetChanged();
		}
	}

	public void setTabHost(ATSplitCopyContentListTabHost tabHost) {
		this.tabHost  = tabHost;
	}

	public ViewPager getViewPager() {
		return (ViewPager)findViewById(R.id.viewpager);
	}

	/**
	 * A new pager adapter is made on every call; page 0 is internal and page 1, when present, SD,
	 * matching the tab order.
	 */
	public void setupPager() {
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
		pagerAdapter = new CopyContentPagerAdapter(context);
		pagerAdapter.addAdapter(this.internalAdapter);
		if(mediaAvailable) {
			pagerAdapter.addAdapter(this.sdAdapter);
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Swiping selects the tab at the same index, whose listener then sets the pager to
				// that same page.
				tabHost.setCurrentTab(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}
	/**
	 * Rebuilds the pages in place: clearing and notifying drops all pages because getItemPosition
	 * returns POSITION_NONE, then the adapters are re-added, e.g. false leaves only the internal
	 * page.
	 */
	public void refreshPagerAdapters(boolean isUsb) {
		mediaAvailable = isUsb;

		if(this.pagerAdapter != null) {
			this.pagerAdapter.clearAdapters();
			this.pagerAdapter.notifyDataSetChanged();
			pagerAdapter.addAdapter(this.internalAdapter);
			if(mediaAvailable) {
				pagerAdapter.addAdapter(this.sdAdapter);
			}
			this.pagerAdapter.notifyDataSetChanged();
		}
	}

	private class CopyContentPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

		private List<ContentListAdapter> adapters = null;
		private Context context = null;

		public CopyContentPagerAdapter(Context context) {
			this.adapters = new ArrayList<ContentListAdapter>();
			this.context = context;
		}

		public void addAdapter(ContentListAdapter adapter) {
			this.adapters.add(adapter);
		}

		public void clearAdapters() {
			this.adapters.clear();
		}

		@Override
		public Object instantiateItem(
				ViewGroup container, int position) {

			// Each page is a fresh layout whose list shows the adapter at this position and
			// reports taps to this pager adapter.
			LinearLayout contentView = (LinearLayout)LayoutInflater.from(context).inflate(
					R.layout.view_screen_panel_copy_list_tabcontent, null);

			ListView listView = (ListView)contentView.findViewById(R.id.listview01);
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapters.get(position));

			container.addView(contentView);

			return contentView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return this.adapters.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object.
			return view.equals(object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and recreate every page on each
			// notifyDataSetChanged, so added or removed adapters always show.
			return POSITION_NONE;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			RecordedContent2 item = null;
			try {
				// The row is resolved against the manager's current list for the selected tab, not
				// the page adapter; an out-of-range position or other failure leaves item null and
				// the tap is ignored.
				if(tabHost.getCurrentTab() == 0) {
					item = RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Internal).get(position);
				} else
				if(tabHost.getCurrentTab() == 1) {
					item = RecordedContentManager2.getInstance().getContents(RecordedContentManager2.StorageType.Sd).get(position);
				}
			} catch(Exception e) {}
			if(item != null) {
				CurrentContent.setAlternateSource(true);
				CurrentContent.setReady(true);
				TunerCommands.setChannelName(null, item.getObjectId());
			}
		}
	}
}
