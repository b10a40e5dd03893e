package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Stand-in for Crosswalk's XWalkView (the Crosswalk renderer is not available): a frame holding the
 * platform WebView that loads the pages, and the TextureView a Crosswalk view renders into.
 */
public class XWalkView extends FrameLayout {
    private final WebView webView;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new TextureView(context));
        webView = new WebView(context);
        addView(webView);
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
