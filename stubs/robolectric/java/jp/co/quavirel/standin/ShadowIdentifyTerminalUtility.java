// Stand-in for the native terminal check of libstationtv_at_px_utility
// (IdentifyTerminalUtility.FunctionTSNNt): whether the terminal is the special tablet that needs
// its own proxy library. Here: the native check looks at the same Build values as the Java side.
package jp.co.quavirel.standin;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.quavirel.stationtv.util.IdentifyTerminalUtility;

@Implements(IdentifyTerminalUtility.class)
public class ShadowIdentifyTerminalUtility {
    @Implementation
    protected static boolean FunctionTSNNt() {
        return "nvidia".equalsIgnoreCase(Build.BRAND) && "SHIELD Tablet".equalsIgnoreCase(Build.MODEL);
    }
}
