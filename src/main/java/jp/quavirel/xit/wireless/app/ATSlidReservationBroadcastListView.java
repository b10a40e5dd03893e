/*
 * Shows swipeable channel lists, one page per tab: three pages normally, or one when
 * DeviceModeConfig.isNotMode13() is false. Each page is a ListView backed by an ItemListAdapter
 * built from the matching ChannelBroadcastListManager list (0, 1 or 2). init() must run once the
 * child with R.id.viewpager exists, and setTabHost must be called before the user swipes or taps,
 * since both use tabController. Swiping moves the tab host to the same page. Tapping a row stores
 * the channel as currentChannelData, re-marks the row with the matching channel id in every built
 * adapter, then passes the click on to the listener set from outside.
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

import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.BroadcastTabHost;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;

public class ATSlidReservationBroadcastListView extends LinearLayout {

	public Context context;
	private AdapterView.OnItemClickListener onItemClickListener = null;
	public BroadcastTabHost tabController;
	public ItemListAdapter tabOneAdapter = null;
	public ItemListAdapter tabTwoAdapter = null;
	public ItemListAdapter tabThreeAdapter = null;
	/**
	 * Selection shared by all tabs; each tab finds its own row for it by comparing channel ids,
	 * not by list position.
	 */
	private ChannelData currentChannelData = null;

	public ATSlidReservationBroadcastListView(Context context, AttributeSet attrs){
		super(context, attrs);

		this.context = context;
	}

	/**
	 * Order matters: the pager's instantiateItem reads the adapter fields, so the adapters must
	 * exist before the pager adapter is set.
	 */
	public void init(){
		createAdapters();
		setupViewPager();
	}

	public void setTabHost(BroadcastTabHost controller){
		tabController = controller;
	}

	public ViewPager getViewPager(){
		return (ViewPager)findViewById(R.id.viewpager);
	}

	public void setCurrentChannelData(ChannelData channelData){
		// Only stores the value; rows are re-marked when a page is instantiated or an item is
		// tapped.
		currentChannelData = channelData;
	}

	public ChannelData getCurrentChannelData(){
		return currentChannelData;
	}


	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void createAdapters(){

		// Same mode check as getCount: in single-tab mode only tabOneAdapter is built, and the
		// other two stay null, which refreshAdapters checks for.
		if(DeviceModeConfig.isNotMode13()){
			tabOneAdapter = new ItemListAdapter(context, R.layout.dialog_channel_list_item, ChannelBroadcastListManager.getInstance().getChannelList(0));
			tabTwoAdapter = new ItemListAdapter(context, R.layout.dialog_channel_list_item, ChannelBroadcastListManager.getInstance().getChannelList(1));
			tabThreeAdapter = new ItemListAdapter(context, R.layout.dialog_channel_list_item, ChannelBroadcastListManager.getInstance().getChannelList(2));
		}else{
			tabOneAdapter = new ItemListAdapter(context, R.layout.dialog_channel_list_item, ChannelBroadcastListManager.getInstance().getChannelList(0));
		}
	}

	public void setupViewPager(){

		ViewPager viewpager = (ViewPager)findViewById(R.id.viewpager);
		// pagerAdapterの作成
        ReservationPagerAdapter adapter = new ReservationPagerAdapter(this.context);

        // layoutにadapterを設定
        viewpager.setAdapter(adapter);

        // Keeps the tab host on the same index as the visible page, which onItemClick relies on to
        // pick the right channel list.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				tabController.setCurrentTab(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});



	}


    // PagerAdapter
    private class ReservationPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener{

        private Context context;

        // Constructor
        public ReservationPagerAdapter(Context context) {
            this.context = context;
        }

        // PagerAdapterが管理するViewの数を返す
        // 基本的にPagerAdapterが管理するViewの数は、固定
        @Override
        public int getCount() {
        	if(DeviceModeConfig.isNotMode13()){
        		return 3;
        	}
            return 1;
        }

        // ViewPagerが現在表示しているViewかどうかを返す
        // 基本的に引数のObjectをキャストして、instantiateItemの第2引数のViewと
        // 比較すればOK
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page itself as the key, so the view and the key
            // are the same object.
            return view.equals(object);
        }

        // Viewを生成
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // viewをには各ページで表示するViewを設定する

            // LinearLayoutの生成
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;

            // A fresh page is inflated on every call with no reuse; it is attached to the
            // container only after its list is set up.
            LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.slidchannellistview_content, null);
            ListView listView = (ListView)(linearLayout.findViewById(R.id.listview01));

            // Every page's list sends its clicks to this pager adapter, so onItemClick serves all
            // tabs.
            listView.setOnItemClickListener(this);

			switch (position) {
			case 0:
				listView.setAdapter(tabOneAdapter);
				break;
			case 1:
				listView.setAdapter(tabTwoAdapter);
				break;
			case 2:
				listView.setAdapter(tabThreeAdapter);
				break;
			default:
				break;
			}

			// Marks the current channel's row on the page being built, so a page created later
			// still shows the selection.
			updateSelection(position);

            // ViewPagerにLinearLayoutを追加
            container.addView(linearLayout);

            // 生成したViewを返す
            return linearLayout;
        }

        // 表示されていないViewを破棄する
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        //selectedPosition修正
        public void updateSelection(int tabIndex){
        	// idx counts the rows before the first match, and after the loop it is turned into -1
        	// when nothing matched. Example: with 4 rows and a match in the third, the loop breaks
        	// at idx 2; with no match it ends at 4, which is not below the size, so it becomes -1.
        	int idx =0;

        	switch (tabIndex) {
			case 0:
				List<ChannelData> list = ChannelBroadcastListManager.getInstance().getChannelList(0);
				if(list != null && currentChannelData != null){
					for(ChannelData data :list){
						if(data != null && data.getChannelId() != null && data.getChannelId().equals(currentChannelData.getChannelId())){
							break;
						}
						idx++;
					}
					// 見つからなければ未選択
					if(idx >= list.size()){
						idx = -1;
					}
				}else{
					idx = -1;
				}
				tabOneAdapter.setSelectedPosition(idx);
				break;
			case 1:
				List<ChannelData> list2 = ChannelBroadcastListManager.getInstance().getChannelList(1);
				// This tab also requires a non-null current channel id; in the other tabs a null
				// id matches no row and also ends in -1.
				if(list2 != null && currentChannelData != null && currentChannelData.getChannelId() != null){
					for(ChannelData data :list2){
						if(data != null && data.getChannelId() != null && data.getChannelId().equals(currentChannelData.getChannelId())){
							break;
						}
						idx++;
					}
					// 見つからなければ未選択
					if(idx >= list2.size()){
						idx = -1;
					}
				}else{
					idx = -1;
				}
				tabTwoAdapter.setSelectedPosition(idx);
				break;

			case 2:
				List<ChannelData> list3 = ChannelBroadcastListManager.getInstance().getChannelList(2);
				if(list3 != null && currentChannelData != null){
					for(ChannelData data :list3){
						if(data != null && data.getChannelId() != null && data.getChannelId().equals(currentChannelData.getChannelId())){
							break;
						}
						idx++;
					}
					// 見つからなければ未選択
					if(idx >= list3.size()){
						idx = -1;
					}
				}else{
					idx = -1;
				}
				tabThreeAdapter.setSelectedPosition(idx);
				break;

			default:
				break;
			}
        }


        /**
         * Runs after a tap so the chosen channel is marked in every tab, not only the one tapped.
         * Adapters left null in single-tab mode are skipped.
         */
        private void refreshAdapters(){
        	if(tabOneAdapter != null){
        		updateSelection(0);
        		tabOneAdapter.notifyDataSetChanged();
        	}
        	if(tabTwoAdapter != null){
        		updateSelection(1);
        		tabTwoAdapter.notifyDataSetChanged();
        	}
        	if(tabThreeAdapter != null){
        		updateSelection(2);
        		tabThreeAdapter.notifyDataSetChanged();
        	}
        }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The row position indexes the list of the tab host's current tab, which
			// onPageSelected keeps equal to the visible page.
			int channelIndex = tabController.getCurrentTab();

			currentChannelData = ChannelBroadcastListManager.getInstance().getChannelList(channelIndex).get(position);

			//タブ間の選択状態を合わせ、表示を更新
			refreshAdapters();

			// コールバック
			if (onItemClickListener != null) {
				// Called after the selection state is updated, so the listener can read the new
				// value through getCurrentChannelData().
				onItemClickListener.onItemClick(parent, view, position, id);
			}

		}
    }



}
