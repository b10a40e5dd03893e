/*
 * Builds the toolbar strip shown with a web view in the slide panel and wires it to that WebView.
 * setupPanels lays out weights and, for style 1, creates a navigation panel and a search panel.
 * Large screens show navigation, search and a menu button side by side; smaller screens show
 * navigation only and swap in search through replaceContent. The WebViewClient and WebChromeClient
 * installed here drive the progress bar, the reload/stop swap and the back/forward icon states.
 * The fullScreen flag, set by setFullScreen, picks the menu's full-screen title, and splitBar
 * carries out the full-screen actions.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.common.BaseLinearLayout;
import jp.quavirel.xit.common.ScreenUtils;

/**
 * Webスライドパネル用のビューを提供します。
 */
public class WebSlidePanel extends BaseLinearLayout 
{
    private Context context;

    private View navigationPanel = null;    //ナビゲーション用パネル
    private View searchPanel = null;        //検索用パネル
    private ProgressBar progressBar = null; //Web読み込み中のプログレスバー
    /**
     * Target of the full-screen actions; when it is null, those actions and setFullScreen's button
     * swap do nothing.
     */
    ATSplitBar splitBar = null;                   // スプリットバー

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public WebSlidePanel(Context context) {
        super(context);
        this.context=context;
    }

    /**
     * Shared by all panels; used only by the menu's web interlock item, whose call is wrapped in a
     * catch.
     */
    static ATScreenActivity screenActivity;
    static void setATScreenActivity(ATScreenActivity activity) {
        screenActivity = activity;
    }
    
    /**
     * メインのビューと、子パネルのビューを生成します。
     * @param viewStyle 表示スタイル指定
     * @param view 表示パネルに含まれるコンテンツ用ビュー
     * @param height 親画面側の高さ指定
     */
    public void setupPanels(int viewStyle, View view, int height, View progress, ATSplitBar splitBar) {
        super.applyWeights(viewStyle, view, height);
        // Only style 1 treats the content view as a WebView; for other styles no child panels are
        // built here.
        if (viewStyle == 1) {
            //WebViewを操作するパネルを作成
            WebView webView = (WebView) view;
            searchPanel = createSearchPanel(webView, height);
            navigationPanel = createNavigationPanel(webView, height);
        }

        this.splitBar = splitBar;
        progressBar = (ProgressBar) progress;
        // Matches WebChromeClient progress, which runs from 0 to 100.
        progressBar.setMax(100);

        //各パネルごとの子ビューを追加する
        if (navigationPanel == null)
            return;
        addView(navigationPanel, WEIGHT_WIDTH_PARAMS);
        // Large screens put the search panel and menu button beside navigation; small screens keep
        // the menu button inside the navigation panel and reach search through replaceContent.
        if (ScreenUtils.isLargeScreen(context)) {
            addView(searchPanel, WEIGHT_WIDTH_PARAMS);
            addView(menuButton,WRAP_WIDTH_PARAMS);
        }
    }

    WebToolbarButton stopButton;
    WebToolbarButton reloadButton;
    WebToolbarButton enterFullScreenButton;
    WebToolbarButton exitFullScreenButton;
    private boolean fullScreen = false;
    WebToolbarButton menuButton;

    
    /**
     * ナビゲーションパネル用のビューを作成します。
     * @param webView 操作対象
     * @param height 親画面側の高さ指定
     * @return ナビゲーションパネル用ビュー
     */
    private View createNavigationPanel(WebView webView, int height) {
        LinearLayout panel = new LinearLayout(context);
        panel.setMinimumHeight(height);
        
        //ビューを生成する
        final WebToolbarButton backButton = new WebToolbarButton(context, webView, 0);
        final WebToolbarButton forwardButton = new WebToolbarButton(context, webView, 1);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    // Checks two steps back to tell whether the back icon stays enabled after this
                    // single goBack; forward becomes enabled because going back always leaves a
                    // page ahead. With history A, B, C at C, -2 reaches A, so the icon stays
                    // enabled after moving to B.
                    if (webView.canGoBackOrForward(-2)) {
                        backButton.setBackButtonIcon(webView, true);       //戻り
                    } else {
                        backButton.setBackButtonIcon(webView, false);     //戻り不可
                    }
                    forwardButton.setForwardButtonIcon(webView, true); //進み
                    webView.goBack();
                }
            }
        });
        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    // Mirrors the back handler: checking two steps ahead decides whether forward
                    // stays enabled after goForward, and back becomes enabled.
                    if (webView.canGoBackOrForward(2)) {
                        forwardButton.setForwardButtonIcon(webView, true);      //進み
                    } else {
                        forwardButton.setForwardButtonIcon(webView, false);     //進み不可
                    }
                    backButton.setBackButtonIcon(webView, true);            //戻り
                    webView.goForward();
                }
            }
        });
        reloadButton = new WebToolbarButton(context, webView, 2);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        stopButton = new WebToolbarButton(context, webView, 13);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.stopLoading();
            }
        });
        final WebToolbarButton favoriteButton = new WebToolbarButton(context, webView, 10);
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity for this cast. In landscape the full-screen
                // window flag is cleared before the favorites list opens with request code 1.
                Activity activity = (Activity) context;
                if (ScreenUtils.isLandscape(context)) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                activity.startActivityForResult(new Intent(activity, ATFavoritePageListActivity.class), 1);
            }
        });
        final WebToolbarButton favoritePageAddButton = new WebToolbarButton(context, webView, 11);
        favoritePageAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = webView.getUrl();
                String title = webView.getTitle();
                if (url != null && title != null) {
                    // Loads first so add compares against the stored list, and saves only when the
                    // add neither hit a duplicate nor exceeded the maximum; a toast then reports
                    // the outcome. A page with no URL or title gets the error toast instead.
                    FavoritePageStore.load(context);
                    FavoritePageStore.AddResult result = FavoritePageStore.add(context, title, url);

                    //結果メッセージ表示
                    int resId = R.string.slide_favoritepage_append_success;;
                    if (result.equals(FavoritePageStore.AddResult.ALREADY_APPENDED)) {
                        resId = R.string.slide_favoritepage_append_already_appended;
                    } else if (result.equals(FavoritePageStore.AddResult.OVER_MAX_NUM)) {
                        resId = R.string.slide_favoritepage_append_maxerror;
                    } else {
                        FavoritePageStore.save(context);
                    }
                    AppUtils.showShortToast(context, resId);
                } else {
                    AppUtils.showShortToast(context, R.string.slide_favoritepage_append_error);
                }
            }
        });
        

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself. A new navigation leaves a
                // page behind and clears what was ahead, so back turns on and forward turns off.
                backButton.setBackButtonIcon(webView, true);       //戻り
                forwardButton.setForwardButtonIcon(webView, false);    //進み不可
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                // Hides progress and swaps stop back to reload, then loads the error page from the
                // slide_web_error_address string resource.
                progressBar.setVisibility(View.INVISIBLE);
                reloadButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                AlphaAnimation animation = new AlphaAnimation(0.8f, 0.0f);
                animation.setDuration(500);
                progressBar.startAnimation(animation);
                webView.loadUrl((String) context.getText(R.string.slide_web_error_address));
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Loading the error page itself shows no progress bar, so a failure does not flash
                // the bar again; the comparison ignores case.
                if (((String) context.getText(R.string.slide_web_error_address)).compareToIgnoreCase(url) != 0) {
                    //エラー画面ロード直後以外はプログレスバーを表示
                    progressBar.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 0.8f);
                    animation.setDuration(500);
                    progressBar.startAnimation(animation);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fades the bar out, then syncs both icons with the real history, correcting any
                // guess made in the click handlers.
                progressBar.setVisibility(View.INVISIBLE);
                reloadButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                AlphaAnimation animation = new AlphaAnimation(0.8f, 0.0f);
                animation.setDuration(500);
                progressBar.startAnimation(animation);

                if (webView.canGoBack()) {
                    backButton.setBackButtonIcon(webView, true);       //戻り
                } else {
                    backButton.setBackButtonIcon(webView, false);     //戻り不可
                }
                if (webView.canGoForward()) {
                    forwardButton.setForwardButtonIcon(webView, true);         //進み
                } else {
                    forwardButton.setForwardButtonIcon(webView, false);       //進み不可
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        
        enterFullScreenButton = new WebToolbarButton(context, webView, 7);
        enterFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the split bar and scrolls the page to the top; this handler leaves the
                // button swap to setFullScreen.
                if (splitBar != null) {
                    splitBar.hideSplitBar();
                    webView.setScrollY(0);
                }
            }
        });
        
        exitFullScreenButton = new WebToolbarButton(context, webView, 8);
        exitFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (splitBar != null) {
                    splitBar.resetWindow();
                    webView.setScrollY(0);
                }
            }
        });
        menuButton= new WebToolbarButton(context, webView, 12);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup is rebuilt on each tap. The tablet menu is used on large screens, and
                // the full-screen item's title follows the fullScreen flag.
                PopupMenu popup = new PopupMenu(context, menuButton);
                if (ScreenUtils.isLargeScreen(context)) {
                    popup.inflate(R.menu.action_key_options_at_tablet);
                } else {
                    popup.inflate(R.menu.action_key_options_at);
                }
                Menu menu = popup.getMenu();

                if (menu != null) {
                	MenuItem item = menu.findItem(R.id.menu_item_web_fullscreen);
                	if (item != null) {
                		item.setTitle(fullScreen ? R.string.label_re_fullscreen : R.string.label_fullscreen);
                	}
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                        case R.id.menu_item_find:
                            // On large screens replaceContent does nothing, because the search
                            // panel is already shown.
                            replaceContent(searchPanel);
                            break;
                        case R.id.menu_item_web_favorite_page_add:
                            String url = webView.getUrl();
                            String title = webView.getTitle();
                            if (url != null && title != null) {
                                FavoritePageStore.load(context);
                                FavoritePageStore.AddResult result = FavoritePageStore.add(context, title, url);

                                //結果メッセージ表示
                                int resId = R.string.slide_favoritepage_append_success;;
                                if (result.equals(FavoritePageStore.AddResult.ALREADY_APPENDED)) {
                                    resId = R.string.slide_favoritepage_append_already_appended;
                                } else if (result.equals(FavoritePageStore.AddResult.OVER_MAX_NUM)) {
                                    resId = R.string.slide_favoritepage_append_maxerror;
                                } else {
                                    FavoritePageStore.save(context);
                                }
                                AppUtils.showShortToast(context, resId);
                            } else {
                                AppUtils.showShortToast(context, R.string.slide_favoritepage_append_error);
                            }
                            break;
                        case R.id.menu_item_web_fullscreen:
                            // Runs the same actions as the full-screen buttons, chosen by the
                            // current fullScreen flag.
                            if (fullScreen) {
                                if (splitBar != null) {
                                    splitBar.resetWindow();
                                    webView.setScrollY(0);
                                }
                            } else {
                                if (splitBar != null) {
                                    splitBar.hideSplitBar();
                                    webView.setScrollY(0);
                                }
                            }
                            break;
                        case R.id.dtv_web_interlock__item:
                            // Any exception here, including one from screenActivity not yet being
                            // set, is caught and ignored.
                            try {
                                screenActivity.searchTitleOnWeb();
                            } catch (Exception e) {
                            }

                            break;
                        }
                        // Returning false reports each menu click as not consumed.
                        return false;
                    }
                });
                popup.show();
            }
        });
        
        //パネル上にビューを配置する
        panel.addView(backButton, WEIGHT_WIDTH_PARAMS);
        panel.addView(forwardButton, WEIGHT_WIDTH_PARAMS);
        panel.addView(reloadButton, WEIGHT_WIDTH_PARAMS);
        panel.addView(stopButton, WEIGHT_WIDTH_PARAMS);
        panel.addView(favoriteButton, WEIGHT_WIDTH_PARAMS);
        // Stop starts hidden, so reload shows until a page starts loading; fullScreen starts off.
        stopButton.setVisibility(View.GONE);
        fullScreen = false;
        if (ScreenUtils.isLargeScreen(context)) {
            panel.addView(favoritePageAddButton, WEIGHT_WIDTH_PARAMS);
            panel.addView(enterFullScreenButton,WEIGHT_WIDTH_PARAMS);
            panel.addView(exitFullScreenButton,WEIGHT_WIDTH_PARAMS);

            // Only the enter button shows at first; setFullScreen swaps the pair.
            exitFullScreenButton.setVisibility(View.GONE);
        } else {
            panel.addView(menuButton,WEIGHT_WIDTH_PARAMS);
        }
        return panel;
    }
    
    /**
     * Restores the not-full-screen button pair without touching the fullScreen flag, so the menu
     * title still follows the last setFullScreen call.
     */
    public void updateFullScreenButtons() {

        if (enterFullScreenButton != null)
            enterFullScreenButton.setVisibility(View.VISIBLE);
        if (exitFullScreenButton != null)
            exitFullScreenButton.setVisibility(View.GONE);

    }

    /**
     * Swaps the enter/exit buttons only when a split bar is set, but always records the flag that
     * the popup menu reads.
     */
    public void setFullScreen(boolean enter) {
    	if (enter== false) {
    		if (splitBar != null) {
    			exitFullScreenButton.setVisibility(View.GONE);
    			enterFullScreenButton.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (splitBar != null) {
    			exitFullScreenButton.setVisibility(View.VISIBLE);
    			enterFullScreenButton.setVisibility(View.GONE);
    		}
    	}
    	fullScreen = enter;

    }
    /**
     * 検索用パネル用のビューを作成します。
     * @param webView 操作対象
     * @param height 親画面側の高さ指定
     * @return 検索用パネル ビュー
     */
    private View createSearchPanel(WebView webView, int height) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; setupPanels adds it on large screens.
        LinearLayout panel = (LinearLayout) inflater.inflate(R.layout.view_screen_panel_web_search, null);
        panel.setMinimumHeight(height);

        final EditText searchEditText = (EditText) panel.findViewById(R.id.edit);     //テキスト入力部分
        final TextView cancelButton = (TextView) panel.findViewById(R.id.cancel_button);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The field is cleared and the keyboard hidden before anything loads; empty input
                // only returns to navigation.
                String searchURL = searchEditText.getText().toString();
                searchEditText.getEditableText().clear();
                hideKeyboard(v);
                if (searchURL != null && !searchURL.isEmpty()) {
                    //接続チェック
                    if (!ATSlidWebView.isConnected(context)) {
                        webView.loadUrl((String) context.getText(R.string.slide_web_error_address));
                        return true;
                    }
                    // Input that passes isUrl loads as is; anything else is appended unchanged to
                    // a Google search query.
                    if (isUrl(searchURL))
                        webView.loadUrl(searchURL);
                    else {
                        //URLでない場合はGoogleでキーワード検索する
                        webView.loadUrl("https://www.google.co.jp/search?q=" + searchURL);
                    }
                }
                 // Swaps back to the navigation panel after a search on small screens; on large
                 // ones this does nothing.
                 replaceContent(navigationPanel);
                return true;
            }
        });
        searchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard.
                if (hasFocus == false) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.getEditableText().clear();
                hideKeyboard(v);
                replaceContent(navigationPanel);
            }
        });
        // Large screens keep the search panel always visible, so there is nothing to cancel back
        // to.
        if (ScreenUtils.isLargeScreen(context)) {
            //キャンセルを非表示とする
            cancelButton.setVisibility(View.GONE);
        }
        ImageButton searchDelete = (ImageButton) panel.findViewById(R.id.clear_button);    //検索文字列のクリア用ボタン
        if (searchDelete != null) {
            searchDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEditText.getEditableText().clear();
                }
            });
        }
        return panel;
    }

    /**
     * URLが適切かを判断します。
     * @param url チェック対象
     * @return 適切ならtrue
     */
    private boolean isUrl(String url) {
        Pattern pattern = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+");
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }
    
    @Override
    public void replaceContent(View replaceView) {
        // Large screens show navigation and search side by side, so swapping content is suppressed
        // there.
        if(ScreenUtils.isLargeScreen(context))
            return;
        super.replaceContent(replaceView);
    }

}
