/*
 * A GridView that passes every touch event to an optional ScreenTouchListener, marked true, and
 * then handles the event as usual. The listener cannot consume the event, because the superclass
 * result is always returned.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class ATChannelFlickCardGridView extends GridView {
	private ScreenTouchListener touchListener = null;

	/**
	 * コンストラクタ
	 */
	public ATChannelFlickCardGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFlickCardTouchListener(ScreenTouchListener listener) {
		touchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (touchListener != null) {
			// true marks the grid as the source; the horizontal scroll view passes false.
			touchListener.onScreenTouch(e, true);
		}
		return super.onTouchEvent(e);
	}
}
