/*
 * A slide bar that hosts five content panels (channel list, web page, program list, recording
 * list, copy list), stacked in the parent's content frame, plus tab hosts and a web control panel
 * in a separate action-key frame on the root view. onCreated inflates and attaches every panel,
 * restores the last mode from shared preferences and applies it through showPanel. onShow detaches
 * them all again and destroys the web view. showPanel is the one path for switching modes: it
 * restyles the buttons, sets visibility, saves the mode and may load a web page. The other methods
 * move the parent layout between normal, hidden and seek-bar positions, keep a static saved URL
 * shared by all instances, and forward refresh calls to the panels.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.SdCardUtility;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.SlideBarView;

/**
 * Mode numbers used throughout are 0 channel list, 1 web, 2 program list, 3 recording list and 4
 * copy list, as chosen in showPanel's switch.
 */
public class ATSplitBar extends SlideBarView implements View.OnTouchListener {
    /**
     * Layout parameters that fill the parent in both width and height.
     */
    public static final LinearLayout.LayoutParams FULL_SIZE_PARAMS = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    /**
     * Context kept from construction and used for inflation, preferences, string resources and the
     * landscape checks.
     */
    private Context context3;
    /**
     * Mode last applied by showPanel. It decides which panel is visible, is written to
     * preferences, and gates onConfigurationChanged and updateCopyBlank.
     */
    private int currentMode = 0;
    /**
     * Refreshed on every onHide, and so also by refreshProgramList.
     */
    public ATSlidChannelBroadcastListView channelListView;
    private ATSlidWebView webView;
    private ATChannelListTabHost channelListTabHost;
    private ATSplitRecContentListView recListView;
    private ATSplitCopyContentListView copyListView;
    private ATSplitCopyContentListTabHost copyListTabHost;
    private ATSplitProgramListView programListView;

    /**
     * When true, showPanel makes every panel and tab host invisible whatever the mode. It is
     * changed only through setRemoveView.
     */
    private boolean allHidden = false;

    /**
     * Control panel for the web view, built in onCreated and placed in the action-key frame. It is
     * told about full-screen changes by hideSplitBar and setNormalWindow.
     */
    private WebSlidePanel webPanel;
    /**
     * 0 after hideSplitBar, 1 after setNormalWindow, 2 after onPanelHidden (the seek bar shows).
     */
    private int windowState = 1;
    /**
     * Static, so it is shared by every instance. saveCurrentUrl sets it, and showPanel reads it
     * when switching to web with isChageWeb true. loadWebUrl and clearSavedUrl reset it to null.
     */
    private static String savedUrl = null;

    /**
     * When 1, onCreated maps a stored mode of 0 or 2 to 3, and showPanel skips saving the mode.
     */
    private int slideMode = 0;
    /**
     * Set only by hideSplitBar in portrait. It is cleared by onCreated and setNormalWindow, and
     * passed to webPanel.
     */
    private boolean fullScreen = false;

    public ATSplitBar(Context context, AttributeSet attr) {
        super(context, attr);
        // The context is kept because the callbacks below inflate views and read preferences long
        // after construction.
        context3 = context;
    }

    /**
     * Tears down what onCreated built. It empties the content frame, detaches the three action-key
     * views and destroys the web view. Nulling webView makes loadWebUrl a no-op and makes
     * showPanel skip its visibility block until onCreated runs again.
     */
    @Override
    public void onShow() {
        LinearLayout parent = (LinearLayout)getParent();
        // The bar may already be detached, so the content frame is looked up only when a parent
        // exists.
        if (parent != null) {
            FrameLayout swipeView = (FrameLayout)parent.findViewById(R.id.content);
            if (swipeView != null)  {
                swipeView.removeAllViews();
            }
        }
        FrameLayout actionKeyView = (FrameLayout)getRootView().findViewById(R.id.action_key_linearlayout);
        if (actionKeyView != null) {
            actionKeyView.removeView(channelListTabHost);
            actionKeyView.removeView(webPanel);
            actionKeyView.removeView(copyListTabHost);
        }
        // Checked so that a second onShow does not destroy an already destroyed view.
        if (webView != null) {
            webView.destroyWebView();
            webView = null;
        }
    }

    @Override
    public void onHide() {
        // Relies on onCreated having built the channel list.
        channelListView.refresh();
    }

    public void refreshCopyTabs(){
        // Delegates to the copy tab host, which must already exist from onCreated.
        copyListTabHost.showSdcardPermissionDialog(context3);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This listener is registered on the bar's buttons in onUpdated, so their touches go
        // through SlideBarView's handling.
        return super.onTouch(v, event);
    }

    /**
     * Order matters here: every panel and tab host must exist before showPanel runs, because
     * showPanel dereferences all of them. The bar must also already sit in a LinearLayout parent,
     * since that parent's content frame is fetched and used without a null check.
     */
    @Override
    public void onCreated() {
        LayoutInflater inflater = (LayoutInflater)context3.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no root so it can be added to the content frame below with its own layout.
        webView = (ATSlidWebView) inflater.inflate(R.layout.view_screen_panel_web_at, null);
        webView.initWebView();

        webPanel = new WebSlidePanel(context3);
        // Hands the web panel the inner WebView, the touch target size, the progress bar and this
        // bar.
        webPanel.setupPanels(1,
                (WebView)webView.findViewById(R.id.webview),
                ScreenUtils.getTouchTargetSize(context3),
                (ProgressBar)webView.findViewById(R.id.webview_progressBar),
                this);

        WebView webview = (WebView)webView.findViewById(R.id.webview);
        // The check is strictly greater than O. For example, API 27 gets a hardware layer, while
        // API 26 and lower get a software layer.
        if ( Build.VERSION_CODES.O < Build.VERSION.SDK_INT ) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }else{
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 録画リスト画面
        recListView = (ATSplitRecContentListView) inflater.inflate(R.layout.view_screen_panel_content_list, null);
        recListView.refresh();

        // コピ―リスト画面
        copyListView = (ATSplitCopyContentListView) inflater.inflate(R.layout.view_screen_panel_copy_list, null);
        copyListView.refresh();
        copyListTabHost = (ATSplitCopyContentListTabHost) inflater.inflate(R.layout.view_screen_panel_copy_list_tab, null);
        copyListTabHost.setup();
        // The tab host and the pager are linked in both directions, so each can follow the other's
        // page changes.
        copyListTabHost.setViewPager(copyListView.getViewPager());
        copyListView.setTabHost(copyListTabHost);

        // チャンネルリスト画面
        channelListView = (ATSlidChannelBroadcastListView) inflater.inflate(R.layout.slidchannellistview_at, null);
        channelListView.refresh();

        // チャンネルリスト画面の選択タブ
        channelListTabHost = (ATChannelListTabHost) inflater.inflate(R.layout.slidchannellistview_tab_at, null);
        channelListTabHost.setup();
        // チャンネル選択タブとチャンネル選択リストを関連付ける
        channelListTabHost.setViewPager(channelListView.getViewPager());
        channelListView.setTabHost(channelListTabHost);

        LinearLayout parent = (LinearLayout)getParent();
        FrameLayout swipeView = (FrameLayout)parent.findViewById(R.id.content);
        FrameLayout actionKeyView = (FrameLayout)getRootView().findViewById(R.id.action_key_linearlayout);
        // When isNotMode13 is false, the channel list's blank area is removed from the layout.
        if (!DeviceModeConfig.isNotMode13()) {
            channelListView.findViewById(R.id.channel_list_blank).setVisibility(View.GONE);
        }

        /* 番組リスト画面設定 */
        programListView = (ATSplitProgramListView) inflater.inflate(R.layout.view_screen_panel_program_list, null);
        programListView.load();

        // Reset so that a stored mode matching no case in showPanel falls back to 0. For example,
        // a stored "7" leaves currentMode at 0, so the channel list shows and "0" is saved.
        currentMode = 0;

        // モードの取り出し
        SharedPreferences settings = context3.getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
        // The default mode is 1 (web) when nothing is stored yet. A stored value that is not a
        // number makes parseInt throw NumberFormatException.
        int mode = 1;
        String modeStr = settings.getString("preference_key_slide_mode", null);
        if (modeStr != null) {
            mode = Integer.parseInt(modeStr);
        }

        // For example, with slideMode 1 a stored "2" opens the recording list (3) instead of the
        // program list.
        if (slideMode == 1) {
            if (mode == 0 || mode == 2) {
                mode = 3;
            }
        }

        // All five panels share one FrameLayout stack, with webView added last and therefore drawn
        // on top. showPanel's visibility settings decide which panel is seen.
        swipeView.addView(channelListView);
        swipeView.addView(recListView);
        swipeView.addView(copyListView);
        swipeView.addView(programListView);
        swipeView.addView(webView);

        // Tab hosts and the web panel go into the action-key frame. Web mode later detaches the
        // two tab hosts, and the other modes re-add them.
        actionKeyView.addView(channelListTabHost);
        actionKeyView.addView((webPanel));
        actionKeyView.addView((copyListTabHost));

        // isChageWeb is true, so starting in web mode may load the saved URL or the start address.
        showPanel(mode, true);

        fullScreen = false;
    }

    /**
     * Registers this bar as touch listener on each image button and tab button found in the
     * current layout. Buttons missing from the layout are skipped, so a layout may carry either
     * set or both.
     */
    @Override
    public void onUpdated() {
        ImageButton b;
        b = (ImageButton) findViewById(R.id.buttonchannellist);
        if (b != null)
            b.setOnTouchListener(this);
        b = (ImageButton) findViewById(R.id.buttonweb);
        if (b != null)
            b.setOnTouchListener(this);
        b = (ImageButton) findViewById(R.id.buttonprogramlist);
        if (b != null)
            b.setOnTouchListener(this);
        b = (ImageButton) findViewById(R.id.buttonrecordlist);
        if (b != null)
            b.setOnTouchListener(this);
        b = (ImageButton) findViewById(R.id.buttoncopylist);
        if (b != null)
            b.setOnTouchListener(this);

        Button rb;
        rb = (Button) findViewById(R.id.buttonchannellist_tab);
        if (rb != null)
            rb.setOnTouchListener(this);
        rb = (Button) findViewById(R.id.buttonweb_tab);
        if (rb != null)
            rb.setOnTouchListener(this);
        rb = (Button) findViewById(R.id.buttonprogramlist_tab);
        if (rb != null)
            rb.setOnTouchListener(this);
        rb = (Button) findViewById(R.id.buttonrecordlist_tab);
        if (rb != null)
            rb.setOnTouchListener(this);
        rb = (Button) findViewById(R.id.buttoncopylist_tab);
        if (rb != null)
            rb.setOnTouchListener(this);
    }

    /**
     * ボタンタッチ
     */
    @Override
    public void onTapped(View v) {
        switch (v.getId()) {
            case R.id.buttonchannellist:
                showPanel(0, true);
                break;
            case R.id.buttoncopylist:
                showPanel(4, true);
                break;
            case R.id.buttonweb:
                showPanel(1, true);
                break;
            case R.id.buttonprogramlist:
                showPanel(2, true);
                break;
            case R.id.buttonrecordlist:
                showPanel(3, true);
                break;
            case R.id.buttonrecordlist_tab:
                showPanel(3, true);
                break;
            case R.id.buttonchannellist_tab:
                showPanel(0, true);
                break;
            case R.id.buttoncopylist_tab:
                showPanel(4, true);
                break;
            case R.id.buttonweb_tab:
                showPanel(1, true);
                break;
            case R.id.buttonprogramlist_tab:
                showPanel(2, true);
                break;
            default:
                break;
        }
    }

    /**
     * 現在のブロードキャストの位置を設定する
     */
    public void setCurrentBroadcast(int b) {
        // Does nothing before onCreated has built the channel tab host.
        if ( channelListTabHost !=  null ) {
            channelListTabHost.setCurrentBroadcast(b);
        }
    }

    /**
     * Webページを設定する
     */
    public void openWebPage(String url) {
        // isChageWeb is false so that the saved or start URL is not loaded over the requested
        // page. loadWebUrl then clears savedUrl.
        showPanel(1, false);
        loadWebUrl(url);
    }

    /**
     * Webページを設定する
     */
    public void loadWebUrl(String url) {
        // Does nothing when the web view has been destroyed by onShow. savedUrl is cleared first
        // so that a later switch to web does not replace the page loaded here.
        if (webView != null) {
            savedUrl = null;

            // Without a connection, the error page address from resources is loaded instead of the
            // given URL.
            if (!ATSlidWebView.isConnected(context3)) {
                webView.loadPage((String) context3.getText(R.string.slide_web_error_address));
            } else {
                webView.loadPage(url);
            }
        }
    }

    /**
     * 別のスライドバーの表示とボタン表示を変更する
     */
    public void showPanel(int mode,boolean isChageWeb) {
        ImageButton b;
        b = (ImageButton) findViewById(R.id.buttonchannellist);
        ImageButton b_web;
        b_web = (ImageButton) findViewById(R.id.buttonweb);
        ImageButton b_progList;
        b_progList = (ImageButton) findViewById(R.id.buttonprogramlist);
        ImageButton b_recList;
        b_recList = (ImageButton) findViewById(R.id.buttonrecordlist);
        ImageButton b_copyList;
        b_copyList = (ImageButton) findViewById(R.id.buttoncopylist);

        TextView channelListTextView = (TextView) findViewById(R.id.buttonchannellist_tab_textview);
        ImageView channelListImageView = (ImageView) findViewById(R.id.buttonchannellist_tab_imageview);
        TextView webTextView = (TextView) findViewById(R.id.buttonweb_tab_textview);
        ImageView webImageView = (ImageView) findViewById(R.id.buttonweb_tab_imageview);
        TextView programListTextView = (TextView) findViewById(R.id.buttonprogramlist_tab_textview);
        ImageView programListImageView = (ImageView) findViewById(R.id.buttonprogramlist_tab_imageview);
        TextView recordListTextView = (TextView) findViewById(R.id.buttonrecordlist_tab_textview);
        ImageView recordListImageView = (ImageView) findViewById(R.id.buttonrecordlist_tab_imageview);
        TextView copyListTextView = (TextView) findViewById(R.id.buttoncopylist_tab_textview);
        ImageView copyListImageView = (ImageView) findViewById(R.id.buttoncopylist_tab_imageview);

        // The parent must be an attached LinearLayout. The action-key frame comes from the root
        // view, not from the parent.
        LinearLayout parent = (LinearLayout)getParent();
        FrameLayout swipeView = (FrameLayout)parent.findViewById(R.id.content);
        FrameLayout actionKeyView = (FrameLayout)getRootView().findViewById(R.id.action_key_linearlayout);

        // Each case reattaches the tab hosts if they are detached (web detaches them instead),
        // gives the chosen mode's button and tab the selected image and highlight color, and
        // resets the other four to normal. A mode outside 0 to 4 changes nothing here and keeps
        // the previous currentMode.
        switch (mode) {
            // チャンネルリスト
            case 0:
                // Checked because adding a view that already has a parent throws
                // IllegalStateException.
                if (channelListTabHost.getParent() == null) {
                    actionKeyView.addView(channelListTabHost);
                }
                if (copyListTabHost.getParent() == null) {
                    actionKeyView.addView(copyListTabHost);
                }
                if (b != null) {
                    b.setImageResource(R.drawable.btn_ch_sel);
                }
                if (b_web != null) {
                    b_web.setImageResource(R.drawable.btn_web_nml);
                }
                if (b_progList != null) {
                    b_progList.setImageResource(R.drawable.btn_list_nml);
                }
                if (b_recList != null) {
                    b_recList.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (b_copyList != null) {
                    b_copyList.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (channelListImageView != null) {
                    channelListImageView.setImageResource(R.drawable.btn_ch_sel);
                }
                if (channelListTextView != null) {
                    channelListTextView.setTextColor(getResources().getColor(R.color.highlightblue));
                }
                if (webImageView != null) {
                    webImageView.setImageResource(R.drawable.btn_web_nml);
                }
                if (webTextView != null) {
                    webTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (programListImageView != null) {
                    programListImageView.setImageResource(R.drawable.btn_list_nml);
                }
                if (programListTextView != null) {
                    programListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (recordListImageView != null) {
                    recordListImageView.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (recordListTextView != null) {
                    recordListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (copyListImageView != null) {
                    copyListImageView.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (copyListTextView != null) {
                    copyListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                DeviceModeConfig.isNotMode13();
                currentMode = 0;
                break;
            // Web
            case 1:
                // Only the two tab hosts leave the action-key frame in web mode; webPanel stays
                // attached and is shown below.
                if (channelListTabHost.getParent() != null) {
                    actionKeyView.removeView((channelListTabHost));
                }
                if (copyListTabHost.getParent() != null) {
                    actionKeyView.removeView((copyListTabHost));
                }
                if (b_web != null) {
                    b_web.setImageResource(R.drawable.btn_web_sel);
                }
                if (b != null) {
                    b.setImageResource(R.drawable.btn_ch_nml);
                }
                if (b_progList != null) {
                    b_progList.setImageResource(R.drawable.btn_list_nml);
                }
                if (b_recList != null) {
                    b_recList.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (b_copyList != null) {
                    b_copyList.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (channelListImageView != null) {
                    channelListImageView.setImageResource(R.drawable.btn_ch_nml);
                }
                if (channelListTextView != null) {
                    channelListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (webImageView != null) {
                    webImageView.setImageResource(R.drawable.btn_web_sel);
                }
                if (webTextView != null) {
                    webTextView.setTextColor(getResources().getColor(R.color.highlightblue));
                }
                if (programListImageView != null) {
                    programListImageView.setImageResource(R.drawable.btn_list_nml);
                }
                if (programListTextView != null) {
                    programListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (recordListImageView != null) {
                    recordListImageView.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (recordListTextView != null) {
                    recordListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (copyListImageView != null) {
                    copyListImageView.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (copyListTextView != null) {
                    copyListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                currentMode = 1;
                break;
            // 録画リスト
            case 3:
                if (channelListTabHost.getParent() == null) {
                    actionKeyView.addView(channelListTabHost);
                }
                if (copyListTabHost.getParent() == null) {
                    actionKeyView.addView(copyListTabHost);
                }
                if (b_recList != null) {
                    b_recList.setImageResource(R.drawable.btn_reclist_sel);
                }
                if (b_copyList != null) {
                    b_copyList.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (b != null) {
                    b.setImageResource(R.drawable.btn_ch_nml);
                }
                if (b_web != null) {
                    b_web.setImageResource(R.drawable.btn_web_nml);
                }
                if (b_progList != null) {
                    b_progList.setImageResource(R.drawable.btn_list_nml);
                }
                if (channelListImageView != null) {
                    channelListImageView.setImageResource(R.drawable.btn_ch_nml);
                }
                if (channelListTextView != null) {
                    channelListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (webImageView != null) {
                    webImageView.setImageResource(R.drawable.btn_web_nml);
                }
                if (webTextView != null) {
                    webTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (programListImageView != null) {
                    programListImageView.setImageResource(R.drawable.btn_list_nml);
                }
                if (programListTextView != null) {
                    programListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (recordListImageView != null) {
                    recordListImageView.setImageResource(R.drawable.btn_reclist_sel);
                }
                if (recordListTextView != null) {
                    recordListTextView.setTextColor(getResources().getColor(R.color.highlightblue));
                }
                if (copyListImageView != null) {
                    copyListImageView.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (copyListTextView != null) {
                    copyListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                currentMode = 3;
                break;
            // コピーリスト
            case 4:
                if (channelListTabHost.getParent() == null) {
                    actionKeyView.addView(channelListTabHost);
                }
                if (copyListTabHost.getParent() == null) {
                    actionKeyView.addView(copyListTabHost);
                }
                if (b_recList != null) {
                    b_recList.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (b_copyList != null) {
                    b_copyList.setImageResource(R.drawable.btn_copyprog_sel);
                }
                if (b != null) {
                    b.setImageResource(R.drawable.btn_ch_nml);
                }
                if (b_web != null) {
                    b_web.setImageResource(R.drawable.btn_web_nml);
                }
                if (b_progList != null) {
                    b_progList.setImageResource(R.drawable.btn_list_nml);
                }
                if (channelListImageView != null) {
                    channelListImageView.setImageResource(R.drawable.btn_ch_nml);
                }
                if (channelListTextView != null) {
                    channelListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (webImageView != null) {
                    webImageView.setImageResource(R.drawable.btn_web_nml);
                }
                if (webTextView != null) {
                    webTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (programListImageView != null) {
                    programListImageView.setImageResource(R.drawable.btn_list_nml);
                }
                if (programListTextView != null) {
                    programListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (recordListImageView != null) {
                    recordListImageView.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (recordListTextView != null) {
                    recordListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (copyListImageView != null) {
                    copyListImageView.setImageResource(R.drawable.btn_copyprog_sel);
                }
                if (copyListTextView != null) {
                    copyListTextView.setTextColor(getResources().getColor(R.color.highlightblue));
                }
                // The external SD flag is true only on mode 9 devices where an external SD card
                // path is found, and false everywhere else.
                boolean extsd_flg;
                if (DeviceModeConfig.isMode9()) {
                    String extsdpath = SdCardUtility.getExternalSdCardPath();
                    extsd_flg = !(extsdpath == null);
                }else{
                    extsd_flg = false;
                }
                // currentMode is set before updateCopyBlank, which acts only when currentMode is
                // already 4.
                currentMode = 4;
                updateCopyBlank(extsd_flg);
                break;
            // 番組リスト
            case 2:
                if (channelListTabHost.getParent() == null) {
                    actionKeyView.addView(channelListTabHost);
                }
                if (copyListTabHost.getParent() == null) {
                    actionKeyView.addView(copyListTabHost);
                }
                if (b_progList != null) {
                    b_progList.setImageResource(R.drawable.btn_list_sel);
                }
                if (b_web != null) {
                    b_web.setImageResource(R.drawable.btn_web_nml);
                }
                if (b != null) {
                    b.setImageResource(R.drawable.btn_ch_nml);
                }
                if (b_recList != null) {
                    b_recList.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (b_copyList != null) {
                    b_copyList.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (channelListImageView != null) {
                    channelListImageView.setImageResource(R.drawable.btn_ch_nml);
                }
                if (channelListTextView != null) {
                    channelListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (webImageView != null) {
                    webImageView.setImageResource(R.drawable.btn_web_nml);
                }
                if (webTextView != null) {
                    webTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (programListImageView != null) {
                    programListImageView.setImageResource(R.drawable.btn_list_sel);
                }
                if (programListTextView != null) {
                    programListTextView.setTextColor(getResources().getColor(R.color.highlightblue));
                }
                if (recordListImageView != null) {
                    recordListImageView.setImageResource(R.drawable.btn_reclist_nml);
                }
                if (recordListTextView != null) {
                    recordListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                if (copyListImageView != null) {
                    copyListImageView.setImageResource(R.drawable.btn_copyprog_nml);
                }
                if (copyListTextView != null) {
                    copyListTextView.setTextColor(getResources().getColor(R.color.splitbar_normal_text_color));
                }
                currentMode = 2;
                break;

        }
        // Copy mode leaves the action-key frame's visibility as updateCopyBlank set it. Every
        // other mode shows the frame again, undoing a GONE set by onConfigurationChanged or
        // updateCopyBlank.
        if (currentMode != 4) {
            actionKeyView.setVisibility(View.VISIBLE);
        }

        // Unless allHidden is set, only the panel of currentMode and its tab host become visible.
        if (webView != null) {
            if (!allHidden) {
                channelListView.setVisibility(currentMode == 0 ? View.VISIBLE : View.INVISIBLE);
                recListView.setVisibility(currentMode == 3 ? View.VISIBLE : View.INVISIBLE);
                copyListView.setVisibility(currentMode == 4 ? View.VISIBLE : View.INVISIBLE);
                programListView.setVisibility(currentMode == 2 ? View.VISIBLE : View.INVISIBLE);
                webView.setVisibility(currentMode == 1 ? View.VISIBLE : View.INVISIBLE);

                // Tab hosts use GONE so that hidden ones take no space in the action-key frame,
                // while panels only turn INVISIBLE. In copy mode this makes the copy tab host
                // VISIBLE even after updateCopyBlank set it to GONE, but the frame keeps
                // updateCopyBlank's visibility.
                channelListTabHost.setVisibility(currentMode == 0 ? View.VISIBLE : View.GONE);
                webPanel.setVisibility(currentMode == 1 ? View.VISIBLE : View.GONE);
                copyListTabHost.setVisibility(currentMode == 4 ? View.VISIBLE : View.GONE);
            } else {
                channelListView.setVisibility(View.INVISIBLE);
                recListView.setVisibility(View.INVISIBLE);
                copyListView.setVisibility(View.INVISIBLE);
                programListView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);

                // With allHidden, the tab hosts become INVISIBLE rather than GONE, so they keep
                // their space.
                channelListTabHost.setVisibility(View.INVISIBLE);
                webPanel.setVisibility(View.INVISIBLE);
                copyListTabHost.setVisibility(View.INVISIBLE);
            }
        }

        // The mode shown is saved. commit writes synchronously.
        if (slideMode == 0) {
            // モードの保存
            SharedPreferences settings = context3.getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stored as a string, which onCreated parses back with Integer.parseInt.
            editor.putString("preference_key_slide_mode", Integer.toString(currentMode));
            editor.commit();
        }

        // Only a switch to web requested with isChageWeb true loads anything. A non-empty savedUrl
        // is reloaded, and an empty one loads nothing. A null savedUrl loads the start address
        // only when the WebView has no current URL.
        if ((currentMode == 1) && isChageWeb) {
            if (savedUrl != null) {
                if (!savedUrl.isEmpty())
                    loadWebUrl(savedUrl);
            } else {
                // 前回表示していたページがロードされていなければロードする.
                WebView webView = (WebView)parent.findViewById(R.id.webview);
                String url = null;
                if (webView != null) {
                    try {
                        url = webView.getUrl();
                    }
                    catch(Exception e) {
                    }
                }
                if (url == null || url.isEmpty()) {
                    String startupUrl = (String) context3.getText(R.string.slide_web_start_address);
                    // An empty start address string means no page is loaded.
                    if (!startupUrl.isEmpty()) {
                        loadWebUrl(startupUrl);
                    }
                }
            }
            // Cleared here as well, which also covers the empty-string case that loadWebUrl never
            // sees.
            savedUrl = null;
        }
    }

    public void onModeSelected(int mode) {

    }

    /**
     * パネルの非表示状態を切り替える.
     *
     * @param removeView 全パネルを非表示にするか否か.
     */
    public void setRemoveView(boolean removeView) {
        // showPanel is re-run only when the flag actually changes, with isChageWeb false so that
        // no page is loaded.
        if (allHidden != removeView) {
            allHidden = removeView;
            showPanel(currentMode,false);
        }
    }

    /**
     * 現在表示しているURLを保存する.
     */
    public void saveCurrentUrl() {
        // Stores the inner WebView's URL in the static savedUrl. When the parent or the WebView is
        // missing, or getUrl throws, the previous value is kept. A null from getUrl makes the next
        // web switch fall back to the current-page check.
        LinearLayout parent = (LinearLayout)getParent();
        if (parent != null) {
            WebView webView = (WebView)parent.findViewById(R.id.webview);
            if (webView != null) {
                try {
                    savedUrl = webView.getUrl();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * 現在保存されているURLを消去する.
     */
    public static void clearSavedUrl() {
        // Static, so it clears the URL for every instance.
        savedUrl = null;
    }

    /**
     * The parent is placed at screen height plus the default thumbnail size. For example, with
     * 1000 and 120 it sits at y 1120.
     */
    public void onPanelHidden() {
        // The seek bar shows right below the picture (ATScreenPlayControllerKeyView.updateSeekBarLayout), where this
        // bar is: the bar and its panels move below it until setNormalWindow; state 2 keeps the tap's
        // onChangeScreen(5) from moving them back up (isAtScreenHeight).
        windowState = 2;
        ((LinearLayout) getParent()).setY(getScreenHeight() + ScreenUtils.getDefaultThumbnailSize(context3));
    }

    @Override
    public void updateLayout() {
        // Every layout update ends in resetWindow, which sets windowState to 1. This discards a
        // hidden or seek-bar position set earlier.
        super.updateLayout();
        resetWindow();

        if (null != webPanel) {
            webPanel.updateFullScreenButtons();
        }
    }

    /**
     * Moves the parent to y 0, collapses the blank area to zero height and hides this bar, leaving
     * windowState 0. Only in portrait does it set fullScreen and hide the action bar and the
     * anchor view. In landscape, fullScreen keeps its previous value.
     */
    public void hideSplitBar() {
        windowState = 0;

        LinearLayout parent = (LinearLayout)getParent();
        RelativeLayout blank = (RelativeLayout)parent.findViewById(R.id.blank);

        if (!ScreenUtils.isLandscape(context3)) {
            fullScreen = true;
            if (actionBar != null) {
                actionBar.hide();
            }
            if (anchorView != null) {
                anchorView.setVisibility(View.GONE);
            }
        }

        parent.setY(0 );
        blank.setMinimumHeight(0);
        // The layout parameters are re-applied so that the changed minimum height takes effect.
        parent.updateViewLayout(blank, fullWidthParams);
        setVisibility(GONE);
        if (null != webPanel) {
            webPanel.setFullScreen(fullScreen);
        }
    }

    /**
     * The same as setNormalWindow(false).
     */
    public void resetWindow() {
        setNormalWindow(false);
    }

    /**
     * Shows the bar and places the parent at screen height, with the blank area at least one
     * screen height tall. This leaves windowState 1 and clears fullScreen.
     */
    public void setNormalWindow(boolean disableTransition) {
        windowState = 1;

        LinearLayout parent = (LinearLayout)getParent();
        RelativeLayout blank = (RelativeLayout)parent.findViewById(R.id.blank);

        fullScreen = false;
        setVisibility(VISIBLE);
        int y = getScreenHeight();
        parent.getY();
        parent.setY(y );
        // The blank area fills the screen above the bar, which is why the parent sits at screen
        // height.
        blank.setMinimumHeight(getScreenHeight());
        parent.updateViewLayout(blank, fullWidthParams);
        if (null != webPanel) {
            webPanel.setFullScreen(fullScreen);
        }
    }

    /**
     * In landscape this always reports false, whatever fullScreen holds.
     */
    public boolean isFullScreen() {
        if (!ScreenUtils.isLandscape(context3)) {
            return fullScreen;
        }
        return false;
    }
    @Override
    public boolean isAtScreenHeight() {
        // Seek-bar state 2 always reports true. States 0 and 1 defer to SlideBarView.
        if (windowState == 2) {
            return true;
        }
        return super.isAtScreenHeight();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies only in channel mode, in portrait, on devices where isNotMode13 is false. The
        // action key frame is hidden until showPanel next shows a panel other than the copy list.
        if (    ( currentMode == 0 ) &&
                (!DeviceModeConfig.isNotMode13()) &&
                (!ScreenUtils.isLandscape(context3)) ) {
            FrameLayout actionKeyView = (FrameLayout) getRootView().findViewById(R.id.action_key_linearlayout);
            actionKeyView.setVisibility(View.GONE);
        }
    }

    /**
     * 録画リスト再取得
     */
    public void refreshRecList() {
        // Does nothing before onCreated has built the recording list.
        if(recListView != null) {
            recListView.refresh();
        }
    }

    /**
     * Acts only in copy mode and in portrait; otherwise nothing changes. When enabled is true, it
     * shows the copy tab host, the action-key frame and the copy blank area; when false, it sets
     * all three to GONE. Views missing from the root are skipped.
     */
    private void updateCopyBlank(boolean enabled){
        View rv = getRootView();
        if(rv == null) {return;}

        FrameLayout actionKeyView = (FrameLayout) rv.findViewById(R.id.action_key_linearlayout);
        View v = rv.findViewById(R.id.copy_list_blank);
        if((currentMode == 4) && (!ScreenUtils.isLandscape(context3))) {
            if (enabled) {
                if (copyListTabHost != null) {
                    copyListTabHost.setVisibility(View.VISIBLE);
                }
                if (actionKeyView != null) {
                    actionKeyView.setVisibility(View.VISIBLE);
                }
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (copyListTabHost != null) {
                    copyListTabHost.setVisibility(View.GONE);
                }
                if (actionKeyView != null) {
                    actionKeyView.setVisibility(View.GONE);
                }
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates the blank area first, then rebuilds the copy list's pager adapters for the new state
     * and notifies them.
     */
    public void setCopyListEnabled(boolean enabled) {
        updateCopyBlank(enabled);

        if(copyListView != null) {
            copyListView.refreshPagerAdapters(enabled);
            copyListView.notifyAdapters();
        }
    }

    public void refreshProgramList(){
        // Refreshes the channel list through onHide before the program list.
        onHide();
        if(programListView!=null) {
            programListView.refresh();
        }
    }

    public void setCurrentCopyTab(int item){
        // Does nothing before onCreated has built the copy tab host.
        if(copyListTabHost!=null){
            copyListTabHost.setCurrentTab(item);
        }
    }
}
