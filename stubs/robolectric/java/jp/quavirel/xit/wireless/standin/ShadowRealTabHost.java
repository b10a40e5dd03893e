// Host piece: lets the platform's own TabHost run. Robolectric's built-in ShadowTabHost and ShadowTabSpec keep
// tab specs and indicators in lists of their own and never add the indicator views to the TabWidget, which
// the app's tab hosts style (getTabWidget().getChildAt(i)). These shadows implement nothing, so every
// TabHost and TabSpec method is the real one. Registered in src/test/resources/robolectric.properties.
package jp.quavirel.xit.wireless.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
