// Stand-in for the native check of libstationtv_at_px_utility (UtilityInterface.FunctionNt):
// whether the terminal is safe to run the tuner functions on. Here: no "su" binary in the
// usual places (a rooted terminal is refused).
package jp.co.quavirel.standin;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.quavirel.stationtv.UtilityInterface;

@Implements(UtilityInterface.class)
public class ShadowUtilityInterface {
    private static final String[] SU = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su" };

    @Implementation
    protected static boolean FunctionNt() {
        for (String path : SU) {
            if (new File(path).exists()) {
                return false;
            }
        }
        return true;
    }
}
