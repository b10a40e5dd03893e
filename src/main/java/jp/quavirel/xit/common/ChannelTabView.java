/*
 * Shows up to three channel lists as pages of a ViewPager kept in step with a BroadcastTabHost.
 * refresh builds one ProgramAdapter per list from ChannelBroadcastListManager, then installs a
 * pager adapter that hands each page its list. Selecting a page switches the tab, and the tab
 * index later picks which list a tap reads from. A tap on a new channel while nothing records
 * sends the tune command and renotifies the adapters. setTabHost must be called before pages are
 * selected or tapped.
 */
package jp.quavirel.xit.common;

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

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.ScheduleManager;

public class ChannelTabView extends LinearLayout {
    public Context context;
    public BroadcastTabHost tabHost;
    /**
     * Null until createAdapters runs; outside mode 13 all three are built, otherwise only this
     * one, and the other two keep whatever value they had.
     */
    public ProgramAdapter firstChannelAdapter = null;
    public ProgramAdapter secondChannelAdapter = null;
    public ProgramAdapter thirdChannelAdapter = null;

    public ChannelTabView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    /**
     * 再セットアップ
     */
    public void refresh() {
        // Adapters must exist before setupPager, since the pager reads these fields when it
        // instantiates pages.
        createAdapters();
        setupPager();
    }

    public void setTabHost(BroadcastTabHost tabHost) {
        this.tabHost = tabHost;
    }

    public ViewPager getViewPager() {
        return (ViewPager)findViewById(R.id.viewpager);
    }

    /**
     * The null checks let this run before createAdapters or when mode 13 built only the first
     * adapter.
     */
    public void notifyAdapters() {
        if (firstChannelAdapter != null)
            firstChannelAdapter.notifyDataSetChanged();
        if (secondChannelAdapter != null)
            secondChannelAdapter.notifyDataSetChanged();
        if (thirdChannelAdapter != null)
            thirdChannelAdapter.notifyDataSetChanged();
    }

    /**
     * Calls getChannelId on each built adapter, discarding the results, then redraws them all
     * through notifyAdapters.
     */
    public void reloadAdapters() {
        if (firstChannelAdapter != null)
            firstChannelAdapter.getChannelId();
        if (secondChannelAdapter != null)
            secondChannelAdapter.getChannelId();
        if (thirdChannelAdapter != null)
            thirdChannelAdapter.getChannelId();

        notifyAdapters();
    }

    public void changeChannel(ChannelData channel) {
        // チャンネル変更の指示をする
        TunerCommands.tuneChannel(null, channel, true);
    }

    public void createAdapters() {
        // Mode 13 gets one list (index 0), matching the single page getCount reports; other modes
        // get lists 0, 1 and 2.
        if (DeviceModeConfig.isNotMode13()) {
            firstChannelAdapter =
                    new ProgramAdapter(context, R.layout.slidchannellistview_adapter, 
                        ChannelBroadcastListManager.getInstance().getChannelList(0));
            secondChannelAdapter =
                    new ProgramAdapter(context, R.layout.slidchannellistview_adapter, 
                        ChannelBroadcastListManager.getInstance().getChannelList(1));
            thirdChannelAdapter =
                    new ProgramAdapter(context, R.layout.slidchannellistview_adapter, 
                        ChannelBroadcastListManager.getInstance().getChannelList(2));
        }
        else {
            firstChannelAdapter =
                    new ProgramAdapter(context, R.layout.slidchannellistview_adapter, 
                        ChannelBroadcastListManager.getInstance().getChannelList(0));
        }
    }

    public void setupPager() {
        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);

        ChannelPagerAdapter channelpageradapter = new ChannelPagerAdapter(context);

        pager.setAdapter(channelpageradapter);

        //ページが切り替わったときのイベントリスナを登録
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Keeps the tab in step with a swipe; a null tabHost here would throw.
            @Override
            public void onPageSelected(int position) {
                //ページが切り替わったとき、TabHostも切り替える
                tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds each page on demand from the adapter fields and turns list taps into channel changes.
     */
    private class ChannelPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {
        private Context context;

        public ChannelPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container below; the returned view is
            // also the page key that isViewFromObject compares.
            LinearLayout scroll =
                    (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.slidchannellistview_content, null);

            ListView listView = (ListView)scroll.findViewById(R.id.listview01);

            // OnClickリスナーを登録
            listView.setOnItemClickListener(this);

            // Positions 0 to 2 map to the first, second and third adapter; any other position
            // leaves the list without an adapter.
            switch (position) {
                case 0:
                    listView.setAdapter(firstChannelAdapter);
                    break;
                case 1:
                    listView.setAdapter(secondChannelAdapter);
                    break;
                case 2:
                    listView.setAdapter(thirdChannelAdapter);
                    break;
            }

            container.addView(scroll);

            return scroll;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
            // チャンネル変更
            ChannelData channel = ChannelBroadcastListManager.getInstance().getChannelList(tabHost.getCurrentTab()).get(position);

            // The list index comes from the tab host's current tab, not from the page, so tab and
            // page must agree; e.g. tab 1 and row 4 read getChannelList(1).get(4).
            String channelId = channel.getChannelId();

            if (channelId == null) {
                return;
            }

            // すでに選択されているチャンネルかどうかの判定
            String currentChannelId = ChannelBroadcastListManager.getInstance().getCurrentChannel().getChannelId();

            if (channelId.equals(currentChannelId)) {
            	// すでに選択されたチャンネルが選択された場合は何もしない
                return;
            }

            // すでに録画中の場合はチャンネル変更をさせない
            if (ScheduleManager.isRecordingState()) {
            	// チャンネルが選択できないことをメッセージで表示する。
                AppUtils.showShortToast(context,R.string.message_recording_select_channel_err);
                return;
            }

            // Reached only for a different channel while nothing records; because the id checks
            // run first, a tap on the current channel never shows the recording toast.
            changeChannel(channel);

            // CurrentChannelが更新されるので、通知する
            notifyAdapters();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager)container;
            View view = (View)object;
            pager.removeView(view);
        }

        @Override
        public int getCount() {
            // Must stay in step with createAdapters: three pages outside mode 13, one inside it.
            if (DeviceModeConfig.isNotMode13()) {
                return 3;
            }
            else {
                return 1;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
