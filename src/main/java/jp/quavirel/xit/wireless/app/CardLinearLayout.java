/*
 * A LinearLayout that takes the width from its measure spec and its parent's current height, e.g.
 * width 720 in a 400-tall parent measures 720 by 400. While either value is 0, such as before the
 * parent's first layout, the normal LinearLayout measurement stands.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

public class CardLinearLayout extends LinearLayout {

	public CardLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ViewParent parent = getParent();
		if(parent != null) {
			int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
			// This is the parent's height from its last layout, not a measure spec, so after the
			// parent resizes the new height only applies once the parent has laid out again.
			int measureSpecHeight = ((View)parent).getHeight();
			if((measureSpecWidth != 0) && (measureSpecHeight != 0)) {
				setMeasuredDimension(measureSpecWidth, measureSpecHeight);
			}
		}
	}

}
