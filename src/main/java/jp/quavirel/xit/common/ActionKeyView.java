/*
 * Abstract action-key image: the constructor takes its icon from getIconResource (-1 unless
 * overridden) and picks a background by platform level.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ImageView;

import jp.quavirel.lucastation.wireless.app.R;

/**
 *
 * アクションキー操作に関するクラス。
 *
 */
public abstract class ActionKeyView extends ImageView {
	public ActionKeyView(Context context, WebView webView, int type) {
		super(context);

		// Runs inside the constructor, so an override cannot use subclass fields yet.
		setImageResource(getIconResource(type));

		if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT)
			setBackgroundResource(R.drawable.selector_action_key);
		else
			setBackgroundResource(R.color.selector_action_key);
	}

    /**
     * アイコンリソース取得
     */
	public int getIconResource(int type) {
        return -1;
	}
}
