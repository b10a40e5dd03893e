/*
 * Sets up the base class's tabs when DeviceModeConfig.isNotMode13() is true; otherwise it adds
 * only the tab at index 0 and hides the tab strip.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.quavirel.xit.common.BroadcastTabHost;

public class ATChannelListTabHost extends BroadcastTabHost {

	public ATChannelListTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupTabs() {
    	if (DeviceModeConfig.isNotMode13()) {
    		super.setupTabs();
    	} else {
        	addTabAt(0);
			getTabWidget().setVisibility(View.GONE);
    	}
    }
	
    public void showFirstTabTitle() {
    	// Any exception, such as a missing tab or title view, is swallowed, so the call then does
    	// nothing.
    	try {
			View tabView = getTabWidget().getChildAt(0);
			TextView tv = (TextView)tabView.findViewById(android.R.id.title);
			tv.setVisibility(View.VISIBLE);
    	} catch(Exception ex) {
	    }
    }
}
