/*
 * Preference row whose only difference from the base Preference is how its view looks: getView
 * recolors the title and summary TextViews with one fixed color and lets the title wrap. The
 * constructors keep the Context, and the default-value, initial-value and bind overrides pass
 * straight to the superclass.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// チューナー画面で表示するためだけのクリックできないPreference
public class UnClickablePreference extends Preference {
    Context context;

    public UnClickablePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
    }

    public UnClickablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public UnClickablePreference(Context context) {
        super(context);

        this.context = context;
    }

    @Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }

    @Override
	public View getView(View convertView, ViewGroup parent) {
        View retView = super.getView(convertView, parent);

        // タイトルと概要の文字色を変える
        TextView tv = (TextView) retView.findViewById(android.R.id.title);
        // Each standard id is null-checked, so a layout lacking one simply skips that recoloring.
        if (tv != null) {
            tv.setTextColor(0xffbebebe);
            tv.setSingleLine(false); // 2行用
        }
        tv = (TextView) retView.findViewById(android.R.id.summary);
        if (tv != null) {
            tv.setTextColor(0xffbebebe);
        }

        return retView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
}
