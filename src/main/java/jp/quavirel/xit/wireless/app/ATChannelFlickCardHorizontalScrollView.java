/*
 * A HorizontalScrollView whose scrolling can be frozen by a static flag shared with
 * ATChannelFlickCardViewFlipper. It passes touches to a ScreenTouchListener marked false, and
 * after a resize it restores a pending scroll position.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ATChannelFlickCardHorizontalScrollView extends
		HorizontalScrollView {
	/**
	 * Static, so a single flag blocks scrollTo, setScrollX and onScrollChanged in every instance
	 * at once.
	 */
	public static boolean scrollLocked = false;

	private ScreenTouchListener touchListener = null;
	/**
	 * -1 means no position is waiting to be restored.
	 */
	private int restoreScrollPos = -1;

	public ATChannelFlickCardHorizontalScrollView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFlickCardTouchListener(ScreenTouchListener listener) {
		touchListener = listener;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollLocked) {
			return;
		}

		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (scrollLocked) {
			return;
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void setScrollX(int value) {
		if (scrollLocked) {
			return;
		}

		super.setScrollX(value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (touchListener != null) {
			touchListener.onScreenTouch(e, false);
		}
		return super.onTouchEvent(e);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (restoreScrollPos != -1){
			// Waits 10 ms so that the new size is in place before scrolling.
			postDelayed(new Runnable(){
				@Override
				public void run() {
					restoreScrollPosition();
				}
			}, 10);
		}
	}

	public void setRestoreScrollPos(int pos) {
		restoreScrollPos = pos;
	}

	private void restoreScrollPosition() {
		if (restoreScrollPos != -1){
			// setScrollX follows the lock, and the pending value is cleared either way, so it is
			// applied at most once.
			setScrollX(restoreScrollPos);
			restoreScrollPos = -1;
		}
	}
}
