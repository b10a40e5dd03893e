/*
 * Draws a preference row from its own layout: a title, a summary that is hidden when empty, and a
 * right-hand slot that shows a text label, a button or a switch. getView calls the superclass only
 * to read the title and summary it rendered. It then inflates the custom layout, stores it in
 * layoutView and replays the cached state through setState, updateViews, setEnabled and setChecked
 * before attaching listeners. Every setter writes its field first and touches widgets only once
 * layoutView exists, so values set before the row is shown are applied when getView runs. Each
 * getView call inflates a fresh layout, and setters act on the most recent one.
 */
package jp.quavirel.xit.wireless.app.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;

public class CustomPreferenceScreen extends Preference {
    /**
     * Kept for the inflater service and for the resources used to tint the switch.
     */
    Context             context;
    /**
     * Last layout returned by getView; it is null until the first call, and every widget update
     * below is skipped while it is null.
     */
    View                layoutView;
    
    /**
     * Selects the right-hand widget in setState: 0 shows the text, 1 the button and 2 the switch;
     * any other value leaves visibility unchanged.
     */
    int                 state           = 0;
    String              titleText       = "";
    String              rightText       = "";
    String              summaryText     = "";
    boolean             enabled         = true;
    View.OnClickListener buttonClickListener = null;
    /**
     * Cached switch state, written only by setChecked and reapplied on each getView; user toggles
     * are read back through isChecked instead.
     */
    boolean             checked          = true;
    CompoundButton.OnCheckedChangeListener switchListener = null;
    
    public CustomPreferenceScreen(Context context) {
        super(context);
        this.context = context;
    }

    public CustomPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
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
        // The framework row is built here only as a source of the title and summary text; it is
        // not returned.
        View    parentView = super.getView(convertView, parent);
        
        // layout inflate
        LayoutInflater  inflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the parent supplies layout parameters but the inflater does
        // not add the view to it.
        layoutView = inflater.inflate(R.layout.settings_custom_preference_layout, parent, false);
        
        // get title text view
        TextView titleTextView = (TextView)parentView.findViewById(android.R.id.title);
        // Each call overwrites titleText and summaryText with what the framework row shows.
        if (titleTextView != null) { titleText = (String)titleTextView.getText(); }
        
        // get summary text view
        TextView summaryTextView = (TextView)parentView.findViewById(android.R.id.summary);
        if (summaryTextView != null) { summaryText = (String)summaryTextView.getText(); }
        
        // setup button 
        if (buttonClickListener != null) {
            Button button = (Button)layoutView.findViewById(R.id.right_button);
            if (button != null) {
                button.setOnClickListener(buttonClickListener);
            }
        }
        
        // Visibility is set first, then texts, then the enabled and checked state, all read from
        // fields, so a newly inflated layout matches what the setters asked for earlier.
        setState(state);
        updateViews();
        setEnabled(enabled);
        // The switch is checked before its listener is attached below, so restoring the cached
        // state does not fire the listener.
        setChecked(checked);
        
        // setup switch
        if (switchListener != null) {
            Switch right_switch = (Switch)layoutView.findViewById(R.id.right_switch);
            if (right_switch != null) { right_switch.setOnCheckedChangeListener(switchListener); }
            
            // change switch thumb color 
            if (right_switch != null) {
                // Tints the thumb with SRC_ATOP so its shape is kept while its colour becomes the
                // control colour; any exception from the tinting or the text appearance is dropped
                // and the switch keeps its default look.
                try {
                    Drawable thumb = right_switch.getThumbDrawable();
                    if (thumb != null) { 
                        thumb.setColorFilter(context.getResources().getColor(R.color.at_control_color),
                                PorterDuff.Mode.SRC_ATOP); 
                        right_switch.setThumbDrawable(thumb);
                    }
                    
                    right_switch.setSwitchTextAppearance(
                            context, R.style.SwitchTextAppearance);
                } catch (Exception e) { 
                    ; 
                }
            }
        }
        
        return layoutView;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    /**
     * Stores the mode and, once a layout exists, makes one of the three right-hand widgets
     * visible; hidden ones use INVISIBLE, so they still take up their space. Example: setState(1)
     * shows the button and hides the text and switch.
     */
    public void setState(int state) {
        this.state  = state;
        if (layoutView == null) { return; }
        
        switch (this.state) {
            case 0:
            {
                View rightTextView = layoutView.findViewById(R.id.right_text_view);
                if (rightTextView != null) { rightTextView.setVisibility(View.VISIBLE);  }
                
                View button = layoutView.findViewById(R.id.right_button);
                if (button != null) { button.setVisibility(View.INVISIBLE); }
                
                View sw = layoutView.findViewById(R.id.right_switch);
                if (sw != null) { sw.setVisibility(View.INVISIBLE); }
            }
            break;
            
            case 1:
            {
                View rightTextView = layoutView.findViewById(R.id.right_text_view);
                if (rightTextView != null) { rightTextView.setVisibility(View.INVISIBLE); }
                
                View button = layoutView.findViewById(R.id.right_button);
                if (button != null) { button.setVisibility(View.VISIBLE); }
                
                View sw = layoutView.findViewById(R.id.right_switch);
                if (sw != null) { sw.setVisibility(View.INVISIBLE); }
            }
            break;
            
            case 2:
            {
                View rightTextView = layoutView.findViewById(R.id.right_text_view);
                if (rightTextView != null) { rightTextView.setVisibility(View.INVISIBLE); }
                
                View button = layoutView.findViewById(R.id.right_button);
                if (button != null) { button.setVisibility(View.INVISIBLE); }
                
                View sw = layoutView.findViewById(R.id.right_switch);
                if (sw != null) { sw.setVisibility(View.VISIBLE); }
            }
            break;
        }
    }
    
    public void setRightText(String text) {
        this.rightText  = text;
        updateViews();
    }
    
    public void setTitleText(String text) {
        this.titleText  = text;
        updateViews();
    }
    
    /**
     * Pushes titleText, summaryText and rightText into the layout; rightText labels both the right
     * text view and the button, so one value serves whichever slot setState made visible.
     */
    public void updateViews() {
        if (layoutView == null) { return; }
        
        TextView titleTextView = (TextView)layoutView.findViewById(R.id.title_text_view);
        if (titleTextView != null) { titleTextView.setText(titleText);  }
        
        TextView summaryTextView = (TextView)layoutView.findViewById(R.id.title_summary_view);
        if (summaryTextView != null) { 
            summaryTextView.setText(summaryText); 
            // An empty summary is set to GONE rather than INVISIBLE, so it leaves no blank line
            // under the title.
            summaryTextView.setVisibility(summaryText.isEmpty() ? View.GONE : View.VISIBLE);
        }
        
        TextView rightTextView = (TextView)layoutView.findViewById(R.id.right_text_view);
        if (rightTextView != null) { rightTextView.setText(rightText);  }
        
        Button button = (Button)layoutView.findViewById(R.id.right_button);
        if (button != null) { button.setText(rightText); }
    }
    
    /**
     * Besides updating the Preference state, each custom widget is enabled directly, since the
     * returned layout is not the framework row that super.getView bound.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled    = enabled;
        if (layoutView == null) { return; }
        
        View title = layoutView.findViewById(R.id.title_text_view);
        if (title != null) { title.setEnabled(enabled);  }
        
        View rightTextView = layoutView.findViewById(R.id.right_text_view);
        if (rightTextView != null) { rightTextView.setEnabled(enabled); }
        
        View button = layoutView.findViewById(R.id.right_button);
        if (button != null) { button.setEnabled(enabled); }
        
        View sw = layoutView.findViewById(R.id.right_switch);
        if (sw != null) { sw.setEnabled(enabled); }
    }
    
    /**
     * Stored for getView and attached at once if a layout already exists; passing null clears the
     * listener on a live button.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
        if (layoutView == null) { return; }
        
        Button button = (Button)layoutView.findViewById(R.id.right_button);
        if (button != null) { button.setOnClickListener(buttonClickListener);   }
    }
    
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        switchListener  = listener;
        if (layoutView == null) { return; }
        
        Switch sw = (Switch)layoutView.findViewById(R.id.right_switch);
        if (sw != null) { sw.setOnCheckedChangeListener(switchListener); }
    }
    
    /**
     * On a live switch this calls Switch.setChecked, which fires the attached listener when the
     * state actually changes.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        if (layoutView == null) { return; }
        
        Switch sw = (Switch)layoutView.findViewById(R.id.right_switch);
        if (sw != null) { sw.setChecked(checked); }
    }
    
    /**
     * Prefers the live switch so user toggles are seen, and falls back to the cached field before
     * getView or when the layout has no switch.
     */
    public boolean isChecked() {
        if (layoutView == null) { return checked; }
        
        Switch sw = (Switch)layoutView.findViewById(R.id.right_switch);
        if (sw != null) { return sw.isChecked(); }
        
        return checked;
    }
}
