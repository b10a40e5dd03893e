/*
 * Shows broadcast channels as list pages in a ViewPager that is kept in step with a tab host.
 * createAdapters builds one adapter per channel list, the pager adapter places each adapter on its
 * own page, and a click switches to the chosen channel. Both the page count and the number of
 * adapters follow DeviceModeConfig.isNotMode13(): three when it is true and one otherwise, so a
 * page never gets an adapter that was not built. Clicks go to an outside listener if one was set,
 * and otherwise to the pager adapter's own handler.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelTabView;

/**
 * 放送-チャンネル一覧
 */
public class ATSlidChannelBroadcastListView extends ChannelTabView {
	public ATSlidChannelBroadcastListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void createAdapters() {
		// One typeface is loaded and shared by every adapter.
		Typeface typeface = FontLoader.getTypeface(context,  context.getResources().getAssets());
		if(DeviceModeConfig.isNotMode13()){
			firstChannelAdapter = new ChannelListAdapter(context, R.layout.slidchannellistview_adapter, ChannelBroadcastListManager.getInstance().getChannelList(0));
			((ChannelListAdapter)firstChannelAdapter).setTypeface(typeface);
			secondChannelAdapter = new ChannelListAdapter(context, R.layout.slidchannellistview_adapter, ChannelBroadcastListManager.getInstance().getChannelList(1));
			((ChannelListAdapter)secondChannelAdapter).setTypeface(typeface);
			thirdChannelAdapter = new ChannelListAdapter(context, R.layout.slidchannellistview_adapter, ChannelBroadcastListManager.getInstance().getChannelList(2));
			((ChannelListAdapter)thirdChannelAdapter).setTypeface(typeface);
		} else {
			firstChannelAdapter = new ChannelListAdapter(context, R.layout.slidchannellistview_adapter, ChannelBroadcastListManager.getInstance().getChannelList(0));
			((ChannelListAdapter)firstChannelAdapter).setTypeface(typeface);
		}		
	}

	private AdapterView.OnItemClickListener itemClickListener = null;


	/**
	 * @param l
	 *            Listener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		// Read when each page is created, so pages that already exist keep the listener they were
		// given.
		itemClickListener = l;
	}

	@Override
	public void setupPager() {
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		BroadcastPagerAdapter adapter = new BroadcastPagerAdapter(this.context);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Swiping to a page selects the matching tab.
				tabHost.setCurrentTab(position);
			}
		});
	}

	private class BroadcastPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

		public BroadcastPagerAdapter(Context ctx) {
			super();
			this.context = ctx;
		}

		private Context context = null;

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// instantiateItem returns the page layout itself, so the key object is the view.
			return v.equals(obj);
		}

		@Override
		public int getCount() {
			if (DeviceModeConfig.isNotMode13()) {
				return 3;
			} else {
				return 1;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int id) {
			LinearLayout layout;
			layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.slidchannellistview_content, null);
			ListView listView;
			listView = (ListView) layout.findViewById(R.id.listview01);
			// An outside listener replaces the adapter's own handler, and then no channel change
			// happens in this class.
			if (itemClickListener != null) {
				listView.setOnItemClickListener(itemClickListener);
			} else {
				listView.setOnItemClickListener(this);
			}
			int index = 0;
			List<ChannelData> list = null;
			switch (id) {
			case 0:
				listView.setAdapter(firstChannelAdapter);
				list = ChannelBroadcastListManager.getInstance().getChannelList(0);
				break;
			case 1:
				listView.setAdapter(secondChannelAdapter);
				list = ChannelBroadcastListManager.getInstance().getChannelList(1);
				break;
			case 2:
				listView.setAdapter(thirdChannelAdapter);
				list = ChannelBroadcastListManager.getInstance().getChannelList(2);
				break;
			default:
				break;
			}
			// Scroll to the first marked channel
			if (list != null) {
				// Example: if the first favourite is at index 4, the list opens with row 4
				// selected; with no favourite the list stays at the top.
				for (ChannelData data : list) {
					if (data.isFavorite()) {
						listView.setSelection(index);
						break;
					}
					index++;
				}
			}
			container.addView(layout);
			
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int id, Object v) {
			((ViewPager) container).removeView((View) v);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row index is used as an index into the list of the current tab, which
			// relies on the adapter showing that same list in the same order.
			ChannelData channel = ChannelBroadcastListManager.getInstance().getChannelList(tabHost.getCurrentTab()).get(position);

			String selectedChannelId = channel.getChannelId();
			if (selectedChannelId != null) {
				// When isMode6To12() is true and a recording is in progress, a click on the
				// current channel is not ignored; in every other case it returns here. A channel
				// without an id is always ignored.
				if(DeviceModeConfig.isMode6To12() && ScheduleManager.isRecordingState()){
					//NOP
				} else {
					String currentChannelId =  ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId();
					if (selectedChannelId.equals(currentChannelId))
						return;
				}
			} else {
				return;
			}

			// After the switch every adapter is notified, so all pages redraw.
			changeChannel(channel);
			notifyAdapters();
		}
	}


}
