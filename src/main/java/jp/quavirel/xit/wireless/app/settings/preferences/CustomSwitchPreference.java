/*
 * Recolors the switch of a SwitchPreference each time its row is bound. The platform switch view
 * is looked up by id, its thumb is tinted with the app control color and its on/off text style is
 * replaced. Any failure in this lookup or styling is ignored, and the default look stays.
 */
package jp.quavirel.xit.wireless.app.settings.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.Switch;

import jp.quavirel.lucastation.wireless.app.R;

/**
 * SwitchPreferenceのスイッチの色と文字の見た目をカスタマイズするためのクラス。
 *
 */
public final class CustomSwitchPreference extends SwitchPreference {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomSwitchPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomSwitchPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context) {
        super(context, null);
    }

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		/**
		 * スイッチのつまみの色を変更
		 */
		try {
			int resourceId = this.getContext().getResources().getIdentifier(
				"switchWidget", "id", "android");
			// getIdentifier returns 0 when the platform does not know the first id name, so the
			// alternative name is tried.
			if (resourceId == 0) {
				resourceId = this.getContext().getResources().getIdentifier(
					"switch_widget", "id", "android");
			}
			View foundView = view.findViewById(resourceId);
			if ((null != foundView) && (foundView instanceof Checkable)) {
				if (foundView instanceof Switch) {
                    final Switch checkableView = (Switch) foundView;
					if (null != checkableView) {
						Drawable drawable = checkableView.getThumbDrawable();

						if (drawable != null) {
							// SRC_ATOP keeps the thumb's shape and alpha while replacing its
							// color, and the tinted drawable is set back on the switch.
							drawable.setColorFilter(this.getContext().getResources().getColor(R.color.at_control_color),
								PorterDuff.Mode.SRC_ATOP);
							checkableView.setThumbDrawable(drawable);
						}
						checkableView.setSwitchTextAppearance(getContext(), R.style.SwitchTextAppearance);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
