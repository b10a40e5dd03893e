/*
 * TextView that, when inflated from XML, takes its typeface from FontLoader using the app's
 * assets.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.quavirel.xit.wireless.app.FontLoader;

public class PxTextView extends TextView {

	public PxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(FontLoader.getTypeface(context, this.getResources().getAssets()));
	}

}
