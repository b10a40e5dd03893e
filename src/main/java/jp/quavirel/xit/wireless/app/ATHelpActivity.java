/*
 * Shows the help pages in a WebView and keeps the reader's place when the screen is rebuilt.
 * onCreate builds the WebView, restores any saved history, then loads either the URL that the last
 * instance stored in the static pageURL during onDestroy, or a help URL chosen by the device model
 * held in preferences. If a load fails on a URL with a '#' part, the page is reloaded without it
 * and onPageFinished jumps to the anchor with JavaScript; any other failure shows an error page
 * and sets errorSeen. The back key walks the WebView history until none is left, then closes the
 * screen. While resumed the screen is kept on, and the screen finishes when SlideStateManager
 * reports isSlideVisible.
 */
package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.quavirel.xit.App;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.AppUtils;

import jp.quavirel.lucastation.wireless.app.R;

/**
 * ヘルプ画面アクティビティ
 */
public class ATHelpActivity extends Activity {

	/**
     *  今のActivityが生きているかどうか
     */
	static boolean activityAlive;

	/**
	 * 画面スクリーンON制御用
	 */
	private WifiLockHolder screenHelper = new WifiLockHolder();

	/**
	 * ユーザ操作で画面から離れたかどうかの判断
	 */
	private PendingFlag activeHolder = new PendingFlag();

	/**
	 * WebView
	 */
	private WebView webView = null;

	/**
	   wantReloadOnPopBackが設定されているかどうかを記憶する
	 *   true : 設定されている
	 */
	boolean setReloadOnPopBack = false;
	/**
	   ハッシュ構造でのリンク移動が発生しているかどうかを記憶する
	 *   true : 発生している
	 */
	boolean pageHashMove = false;

	/**
	 * エラーメッセージ表示中かどうかを表す
	 *  true : 表示中
	 */
	boolean errorSeen = false;

	/**
	 * page移動したときに、page移動後の#HashName
	 */
	String pendingHashName = "";

	/**
	 * 前回表示中だったURL
	 */
	private static String pageURL;

	/**
	 * このアクティビティを表す
	 */
	private static final String THIS_ACTIVITY = "ATHelpActivity";

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ヘルプ画面を表示する
		setContentView(R.layout.activity_help);

		// NavigationBarを透過にする
		AppUtils.setTransparentNavigationBar(this);

		// 自分を生きている
		activityAlive = true;

		// エラーメッセージは出ていない
		errorSeen = false;

		// WebView の初期化
		initWebView();

		// Reset before the restore below, because the restore may set setReloadOnPopBack to true
		// again.
		pageHashMove = false;
		setReloadOnPopBack = false;

		// 再生成した時は前回の状態を復活させる
		if (savedInstanceState != null) {
			if (this.webView != null) {
				// restoreState rebuilds the back/forward list from the bundle that
				// onSaveInstanceState filled; stopLoading cancels the reload it starts, since a
				// URL is loaded explicitly further down.
				this.webView.restoreState(savedInstanceState);
				this.webView.stopLoading();
				// 復活はさせるが、戻れない構造にする
				if (webView.canGoBack()) {
					// Stepping back one entry means the URL loaded below becomes the newest entry.
					// The flag tells canGoBackInHelp to check whether the first two entries are
					// the same page.
					webView.goBack(); // ヒストリを再生成する
					setReloadOnPopBack = true;
				} else {
					// With no earlier entry the history is emptied, so the restored page cannot be
					// returned to.
					this.webView.clearHistory();
				}
				this.webView.clearCache(false);
				this.webView.stopLoading();
			}
		}

		boolean isLoad = false;
		// 以前のURLが記憶されていたらそれを復帰する
		if (pageURL != null && !pageURL.isEmpty() && this.webView != null) {
			// pageURL is static, so it outlives the instance whose onDestroy stored it; it is
			// cleared just after, so only one recreation uses it.
			this.webView.loadUrl(pageURL);
			isLoad = true;
		}

		// 以前のURLをロードしていないときはヘルプのURLをloadする
		if (!isLoad) {
			loadHelpPage();
		}

		// 前回のURLはクリアする。
		pageURL = null;

		// ActionBar の設定
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Paired with unregisterActivity in onDestroy.
		SlideStateManager.registerActivity(this);
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Cleared first, so an error page or a missing WebView leaves no stale URL for the next
		// onCreate.
		pageURL = null;
		// エラー表示中でなければ表示中のURLを記憶する
		if (webView != null && !errorSeen) {
			// Must run before releaseWebView, which destroys the WebView and sets the field to
			// null.
			pageURL = webView.getUrl();
		}
		releaseWebView();

		SlideStateManager.unregisterActivity(this);

		super.onDestroy();
	}

	/**
	 * onSaveInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (this.webView != null) {
			// The saved history is read back in onCreate, not in onRestoreInstanceState.
			this.webView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * onRestoreInstanceState
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// onCreateでの復帰処理で行うので、ここではなにもしない
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * onConfigurationChanged
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Webページを表すURLをプリファレンスから取得・生成
	 * @return ヘルプURL
	 */
	private String getHelpUrl() {
		// ヘルプの表示URLを決定する
		SharedPreferences sharedPref = getSharedPreferences(AppPreferences.prefsName, Activity.MODE_PRIVATE);
		// With no stored model the default help URL is used.
		String str = sharedPref.getString("DeviceModelNameKey", null);
		if (str == null) {
			//ヘルプURLの記載
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url);
		}

		// Several model strings share one resource; for example, the first two comparisons both
		// return help_url_321.
		if (str.equals("PIX-BR321")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_321);
		} else if (str.equals("PIX-BR320")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_321);
		} else if (str.equals("PIX-BR310L")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_310l);
		} else if (str.equals("PIX-BR310W")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_310w);
		} else if (str.equals("PIX-PCATS-001")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_pc);
		} else if (str.equals("PIX-DT195")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_mac);
		} else if (str.equals("PIX-PCATS-002")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_pc);
		} else if (str.equals("PIX-MAC-ATS")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_mac);
		} else if (str.equals("PIX-SMB100")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_smb);
		} else if (str.equals("XIT-AIR100W")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_air100w);
		} else if (str.equals("XIT-AIR50")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_air100w);
		} else if (str.equals("XIT-AIR110W")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_air100w);
		} else if (str.equals("IST-BAUL201")) {
			return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url_air100w);
		}
		// Any model string not matched above gets the default help URL.
		return (String) getText(jp.quavirel.lucastation.wireless.app.R.string.help_url);
	}

	// ************************************************************************
	// OptionMenu
	// ************************************************************************

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(jp.quavirel.lucastation.wireless.app.R.menu.menu_help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int menuId = item.getItemId();
		// Both the Up button and the back menu item just finish; the home item reloads the help
		// start page on top of the current history.
		switch (menuId) {
		case android.R.id.home:
			finish();
			break;
		case jp.quavirel.lucastation.wireless.app.R.id.help_home_item:
			loadHelpPage();
			break;
		case jp.quavirel.lucastation.wireless.app.R.id.help_back_item:
			finish();
			break;
		}

		// Returns true for every item id, including ids not handled by the switch.
		return true;
	}

	// ************************************************************************
	// ヘルプ画面の制御
	// ************************************************************************
	/**
	  *     WebView
	  */
	private void initWebView() {
		// Created in code rather than inflated, so it is added to the frame by hand below.
		webView = new WebView(this);

		// ViewのFrame
		FrameLayout webLayout = (FrameLayout) findViewById(R.id.help_webview_frame);
		if (webLayout == null) {
			// If the frame is missing, the WebView stays unattached and gets neither JavaScript
			// nor the client set below.
			return;
		}

		// ViewLayout
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		// WebViewの設定
		webLayout.addView(webView, params);

		if (this.webView != null) {
			// JSの許可
			WebSettings webSet = webView.getSettings();
			if (webSet != null) {
				// JavaScript is needed for the javascript: URL that onPageFinished loads to move
				// to an anchor.
				webSet.setJavaScriptEnabled(true);
			}

			this.webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				// 保留しているページ内リンク#へ移動する
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					try {
						// After a hash move, a finish whose URL still has '#' is ignored. For
						// example, if "p.html#faq" fails, handleLoadError loads "p.html"; that
						// finish has no '#', so the code below sets location.hash to "faq".
						if (pageHashMove == true && url != null && url.indexOf("#") != -1) {
							return;
						}

						if (pendingHashName != null && pendingHashName.equals("") == false) {
							// Setting location.hash scrolls to the anchor without a full reload.
							view.loadUrl("javascript:location.hash=\"" + pendingHashName + "\"");
						}
						// Set to null so that later page loads do not jump to the anchor again;
						// the check above treats null and empty alike.
						pendingHashName = null;
					} catch (Exception e) {
						//例外は無視する
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// The failing URL decides whether the fragment retry or the error page is
					// used.
					handleLoadError(failingUrl);
				}
			});
		}
	}

	/**
	 * ロード失敗時の処理
	 * @param url String
	 */
	private void handleLoadError(String url) {

		// URLにページ内参照が含まれてたら#を除いたurlをロードする
		String pageUrl2 = null;
		String pageRefName = null;
		// For "p.html#faq", pageRefName becomes "faq" and pageUrl2 becomes "p.html". A URL ending
		// in '#' gives an empty name, which still takes the hash path but causes no jump.
		int i = url.indexOf("#");
		if (i != -1) {
			pageRefName = url.substring(i + 1);
			pageUrl2 = url.substring(0, i);
		}

		if (pageRefName != null) {
			// ページ内のHref参照を指定していた場合の処理.
			pageHashMove = true;
			pendingHashName = pageRefName;
			if (pageUrl2 != null) {
				if (webView != null) {
					// The failed load is stopped before the base page is requested.
					webView.stopLoading();
					webView.loadUrl(pageUrl2);
				}
			}
		} else {
			// ページ内参照以外でのエラー
			pendingHashName = null;

			// Until onCreate runs again, this makes canGoBackInHelp return false and stops
			// onDestroy from storing the URL.
			errorSeen = true;
			this.webView.loadUrl((String) getText(jp.quavirel.lucastation.wireless.app.R.string.slide_web_error_address));
		}
	}

	/**
	 * Help画面のロード
	 */
	public void loadHelpPage() {
		// Resolved on each call, so the current preference value is used every time.
		String url = getHelpUrl();
		// URL loading
		if (this.webView != null) {
			this.webView.loadUrl(url);
		}
	}

	/**
	 * WebViewにおける戻る処理 
	 */
	public void goBackInHelp() {
		if (this.webView != null) {
			try {
				if (pageHashMove) {
					//１つ前がハッシュ付きのページの場合は-2で指定して飛び越す
					int back = -1; // デフォルトは一つ前に戻るようにする
					WebBackForwardList bklist = webView.copyBackForwardList();
					// A current index above 1 guarantees that the entry two steps back exists. For
					// example, with [help, p#a, p#b] at index 2, entry 1 holds '#', so back is -2
					// and the help page is shown.
					if (bklist != null && bklist.getSize() > bklist.getCurrentIndex() && bklist.getCurrentIndex() > 1) {
						WebHistoryItem historyItem = bklist.getItemAtIndex(bklist.getCurrentIndex() - 1); //一つ前
						String uri = historyItem.getUrl();
						if (uri.indexOf("#") != -1) {
							//#を含んでいるなら-2
							back = -2;
						}
					}

					// Any exception in this block is swallowed, and the page stays where it is.
					webView.goBackOrForward(back);
				} else {
					webView.goBack();
				}
			} catch (Exception e) {
				//例外は無視する
			}
		}
	}

	/**
	 * WebViewにおける戻れるか確認処理 
	 * @return true:戻れる
	 */
	public boolean canGoBackInHelp() {
		// While the error page is shown, the back key leaves the screen instead of walking the
		// history.
		if (errorSeen) {
			return false;
		}

		if (this.webView != null) {
			boolean b = this.webView.canGoBack();
			if (setReloadOnPopBack && b) {

				// 復活時のリロードで最初の2件が同じURLを指している場合は戻れないようにしておく
				WebBackForwardList bklist = webView.copyBackForwardList();
				// For example, with [help, help] at index 1, this returns false, so the back key
				// closes the screen rather than showing the same page again.
				if (bklist != null && bklist.getSize() > 1 && bklist.getCurrentIndex() == 1
						&& bklist.getItemAtIndex(0).getUrl().equals(bklist.getItemAtIndex(1).getUrl())) {
					return false; // 戻れない
				}
			}
			return b;
		}
		return false;
	}

	/**
	 * WebViewのrelease処理  
	 */
	protected void releaseWebView() {
		// ViewのFrame
		FrameLayout webLayout = (FrameLayout) findViewById(R.id.help_webview_frame);

		if (this.webView != null) {
			// Loading is stopped and the clients are detached before destroy, so the destroyed
			// view does not call back into this activity.
			this.webView.stopLoading();
			this.webView.clearHistory();
			this.webView.clearView();
			this.webView.setWebViewClient(null);
			this.webView.setWebChromeClient(null);
			if (webLayout != null) {
				webLayout.removeAllViews();
			}
			this.webView.removeAllViews();
			this.webView.destroy();
			// Setting the field to null makes the null checks in the other methods skip the
			// WebView.
			this.webView = null;
		}
	}

	/**
	 * onBackPressed
	 */
	@Override
	public void onBackPressed() {
		// WebViewのBack処理可能？
		if (canGoBackInHelp()) {
			goBackInHelp();
		} else {
			// 親の本来の動作へ
			super.onBackPressed();
		}
	}

	// ************************************************************************
	// Activity 制御
	// ************************************************************************
	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		// スクリーンON状態を解除する
		if (screenHelper != null) {
			// Released here and acquired again in onResume, so the lock is held only while the
			// screen is in the foreground.
			screenHelper.releaseWifiLock();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();

		// ユーザ操作で画面から離れた場合
		if (activeHolder != null && activeHolder.isApplied()) {
			SlideStateManager.notifySlideCallback();
			if (SlideStateManager.isSlideVisible()) {
				finish();
			}
		}
	}

	/**
	 * onStop
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// 終了処理中でない場合のみチェックする
		if (isFinishing() == false) {
			App app = (App) getApplication();
			if (app != null) {
				ActivityCounter actCounter = app.getActivityTracker();
				// 開始中のActivityがなければアプリを終了させる
				if (actCounter != null && actCounter.getStartedCount() == 0) {
					AppLogger.logError(THIS_ACTIVITY, "onStop : appWantFinish");
					SlideStateManager.notifySlideCallback();
				}
			}
		}
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Checked first, so a visible slide finishes the screen without taking the lock or the
		// keep-screen-on flag.
		if (true == SlideStateManager.isSlideVisible()) {
			// 終了中ならこの画面を終了させる
			finish();
			return;
		}
		// スクリーンON状態にする
		if (screenHelper != null) {
			// The app name string is passed as the lock tag.
			screenHelper.acquireWifiLock(this, getString(jp.quavirel.lucastation.wireless.app.R.string.app_name));
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (activeHolder != null) {
			// Started again on each resume, so a leave is only recorded since the last time the
			// screen came forward.
			activeHolder.begin();
		}
	}

	/**
	 * onUserLeaveHint
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (activeHolder != null) {
			activeHolder.apply();
		}
	}

	/**
	 * startActivity
	 * @param intent
	 */
	@Override
	public void startActivity(Intent intent) {
		if (activeHolder != null) {
			// Cancelled so that leaving to open another screen from here is not treated as the
			// user leaving in onPause.
			activeHolder.cancel();
		}
		super.startActivity(intent);
	}

	/**
	 * startActivityForResult
	 * @param intent
	 * @param requestCode 
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (activeHolder != null) {
			activeHolder.cancel();
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Lets other code drop the stored URL, so the next onCreate loads the help start page.
	 */
	public static void clearPageUrl() {
		//参照先URLをクリアする
		pageURL = null;
	}

	// 今のActivityが生きていないことを明示的に設定する
	public static void setInactive() {
		// activityAlive is static; onCreate sets it to true, and this method is the only place it
		// is set to false, since onDestroy does not reset it.
		activityAlive = false;
	}

	public static boolean isActive() {
		return activityAlive;
	}

}
