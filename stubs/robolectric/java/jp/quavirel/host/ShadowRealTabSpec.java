// Host piece for Robolectric (no product code): goes with ShadowRealTabHost. Robolectric's built-in
// ShadowTabSpec keeps indicator and content in fields of its own, so the framework's TabHost.addTab
// would find no indicator; with this shadow the framework's own TabSpec code runs unchanged.
package jp.quavirel.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
