/*
 * A ViewFlipper that sets the shared scrollLocked flag while it lays out or switches children.
 * While the flag is set, the horizontal scroll views ignore scroll changes, and the flag is
 * cleared again once the superclass call returns.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class ATChannelFlickCardViewFlipper extends ViewFlipper {

	/**
	 * 標準コンストラクタ
	 */
	public ATChannelFlickCardViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The flag is static, so this freezes every ATChannelFlickCardHorizontalScrollView, not
		// only those inside this flipper.
		ATChannelFlickCardHorizontalScrollView.scrollLocked = true;
		super.onLayout(changed, left, top, right, bottom);
		ATChannelFlickCardHorizontalScrollView.scrollLocked = false;
	}

	@Override
	public void showNext() {
		ATChannelFlickCardHorizontalScrollView.scrollLocked = true;
		super.showNext();
		ATChannelFlickCardHorizontalScrollView.scrollLocked = false;
	}

	@Override
	public void showPrevious() {
		ATChannelFlickCardHorizontalScrollView.scrollLocked = true;
		super.showPrevious();
		ATChannelFlickCardHorizontalScrollView.scrollLocked = false;
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		ATChannelFlickCardHorizontalScrollView.scrollLocked = true;
		super.setDisplayedChild(whichChild);
		ATChannelFlickCardHorizontalScrollView.scrollLocked = false;
	}
}
