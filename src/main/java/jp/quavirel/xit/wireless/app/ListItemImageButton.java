/*
 * An ImageButton that ignores press state coming from a pressed parent row.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * ＜概要＞
 * ImageButtonはリスト項目を押したときにも反応しているように表示される。
 * それを回避するための受け皿。
 */
public class ListItemImageButton extends ImageButton {

	public ListItemImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only a press arriving while the parent is pressed is dropped; releases always reach super,
	 * so the button cannot stay pressed.
	 */
	@Override
	public void setPressed(boolean pressed) {
		if (pressed && (this.getParent() instanceof View) && ((View) this.getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
