/*
 * Layout hosting a WebView: initWebView finds it by id, turns on zoom, wide viewport, JavaScript
 * and DOM storage, and sizes the action-key spacer; destroyWebView tears it down.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.quavirel.lucastation.wireless.app.R;

public class WebViewLayout extends LinearLayout {
    public Context context;
    
	protected WebView webView;

    public WebViewLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

	public void initWebView() {
		// Needs the layout's webview and actionkeyblank children in place, so call it after
		// inflation.
		webView = (WebView)findViewById(R.id.webview);

		// WebView内のズームコントロールを有効にする
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// JavaScript実行有効化
		webView.getSettings().setJavaScriptEnabled(true);

        // DOMストレージ有効化
        webSettings.setDomStorageEnabled(true);

		// アクションキー余白の最小の高さを設定
		RelativeLayout view = (RelativeLayout)findViewById(R.id.actionkeyblank);
        int minimumHeight = ScreenUtils.getTouchTargetSize(context);
		// The spacer is at least one touch target tall.
		view.setMinimumHeight(minimumHeight);
	}
	
	public void destroyWebView() {
		// The null check makes repeat calls do nothing; the view is detached and its clients
		// cleared before destroy.
		if (webView != null) {
			webView.stopLoading();
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			
			this.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
}
