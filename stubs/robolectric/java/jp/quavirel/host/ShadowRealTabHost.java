// Host piece for Robolectric (no product code): Robolectric's built-in ShadowTabHost keeps tabs in a
// list of its own, never builds the tab indicators, and answers getTabWidget() only from the activity's
// content view. The viewing screen's split bar inflates its tab hosts detached and styles the indicator
// titles (ATSplitCopyContentListTabHost, BroadcastTabHost), so tests of that screen use this shadow
// instead: the framework's own TabHost code runs unchanged.
package jp.quavirel.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
