/*
 * Shows a preference as one description text drawn from its own layout. getView reads the summary
 * from the framework row, copies it into descriptionText the first time that field is null, and
 * returns the inflated layout showing that text.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

public class DescriptionPreference extends Preference {
    Context             context;
    View                layoutView;
    /**
     * Null until the first getView fills it from the summary; later calls show the stored text
     * unchanged.
     */
    CharSequence        descriptionText = null;
    
    public DescriptionPreference(Context context) {
        super(context);
        this.context = context;
    }

    public DescriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DescriptionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)  {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object i)  {
        super.onSetInitialValue(restoreValue, i);
    }
    
    @Override
    public View getView(View convertView, ViewGroup parent) {
        // Used only as the source of the summary text; this framework row is not what getView
        // returns.
        View    parentView = super.getView(convertView, parent);
        
        // layout inflate
        LayoutInflater  inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated afresh on every call without attaching to the parent, which only provides
        // layout parameters.
        layoutView = inflater.inflate(R.layout.settings_description_layout, parent, false);
        
        // setup summary
        String  summary = "";
        TextView summaryTextView = (TextView)parentView.findViewById(android.R.id.summary);
        if (summaryTextView != null) { summary = (String)summaryTextView.getText(); }
        
        // The fallback applies only while the field is null, so the summary captured on the first
        // call wins.
        if (descriptionText == null) { descriptionText = summary; }
        TextView description = (TextView)layoutView.findViewById(R.id.description_text_view);
        if (description != null) { description.setText(descriptionText); }
        
        return layoutView;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }
}
