package jp.quavirel.xit.wireless.app;

import android.view.MotionEvent;

/**
 * 画面に対するタッチ操作を通知するリスナーです。
 */
public interface ScreenTouchListener {
    /**
     * このインターフェースでのイベントハンドラです。
     * @param event タッチイベント
     * @param panel タッチされた領域を示すフラグ
     */
	public void onScreenTouch(MotionEvent event, boolean panel);
}
