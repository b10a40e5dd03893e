/*
 * Shows a preference as a description text plus one button, drawn from its own layout. getView
 * reads the title and summary from the framework row. It uses the title as the button label and
 * the summary as the description unless those fields already hold a value, then applies the cached
 * click listener and enabled flag. Setters store the value and update the button only once
 * layoutView exists, so calls made before the row is shown take effect in getView.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

public class DescriptionButtonEpgScanPreference extends Preference {
    Context             context;
    View                layoutView;
    
    /**
     * Null until setButtonClickListener is called; getView passes it to the button as it is.
     */
    View.OnClickListener buttonClickListener;
    boolean              enabled         = true;
    
    /**
     * Null means unset; the first getView fills these from the title and summary, and later calls
     * keep those values instead of reading the framework row again.
     */
    CharSequence        buttonText = null;
    CharSequence        descriptionText = null;
    
    public DescriptionButtonEpgScanPreference(Context context) {
        super(context);
        this.context = context;
    }

    public DescriptionButtonEpgScanPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DescriptionButtonEpgScanPreference(Context context, AttributeSet attrs, int defStyle) {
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
        // Built only to read the title and summary text; the custom layout is what gets returned.
        View    parentView = super.getView(convertView, parent);
        
        // layout inflate
        LayoutInflater  inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutView = inflater.inflate(R.layout.settings_description_button_epgscan_layout, parent, false);
        
        // get title text view
        String  title   = "";
        String  summary = "";
        
        TextView titleTextView = (TextView)parentView.findViewById(android.R.id.title);
        if (titleTextView != null) { title = (String)titleTextView.getText();  }
        
        // get summary text view
        TextView summaryTextView = (TextView)parentView.findViewById(android.R.id.summary);
        if (summaryTextView != null) { summary = (String)summaryTextView.getText(); }
        
        // setup button
        if (buttonText == null) { buttonText = title; }
        Button button = (Button)layoutView.findViewById(R.id.ok_button);
        if (button != null) { 
            button.setText(buttonText);
            button.setOnClickListener(buttonClickListener);
            // Applies the cached flag, so a setButtonEnabled call made before getView is not lost.
            button.setEnabled(enabled);
        }
        
        // setup summary
        if (descriptionText == null) { descriptionText = summary; }
        TextView description = (TextView)layoutView.findViewById(R.id.description_text_view);
        if (description != null) { description.setText(descriptionText); }
        
        return layoutView;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }


    public void setButtonClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
        if (layoutView == null) { return; }
        
        Button button = (Button)layoutView.findViewById(R.id.ok_button);
        if (button != null) { button.setOnClickListener(buttonClickListener);   }
    }
    
    /**
     * Enables only the button; the Preference's own enabled state is left as it is.
     */
    public void setButtonEnabled(boolean buttonEnabled) {
        enabled = buttonEnabled;
        if (layoutView == null) { return; }
        
        Button button = (Button)layoutView.findViewById(R.id.ok_button);
        if (button != null) { button.setEnabled(enabled); }
    }
}
