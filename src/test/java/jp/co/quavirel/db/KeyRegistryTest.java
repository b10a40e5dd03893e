/*
 * Checks KeyRegistry and SignatureUtil with two installed packages: the app itself with one
 * signature, and another package with a different one. The app's own key registers and activates
 * the app. The other package doesn't activate, doesn't validate against that key and can't
 * register a key of its own.
 */
package jp.co.quavirel.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider admits only packages signed with the app's own certificate. */
@RunWith(RobolectricTestRunner.class)
public class KeyRegistryTest {
    @Test
    public void onlyTheRegisteredSignedPackagePasses() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.signatures = new Signature[] { new Signature(new byte[] { 0x30, 0x09 }) };
        shadowOf(app.getPackageManager()).installPackage(other);

        KeyRegistry registry = new KeyRegistry();
        // The key is read from the app's own signature, so registering it for the app is accepted.
        assertTrue(registry.setKey(app.getPackageName(), SignatureUtil.getKey(app, app.getPackageName())));
        assertTrue(registry.activate(app, app.getPackageName()));
        assertFalse(registry.activate(app, "org.example.other"));
        // another package signed with another certificate does not match the app's key
        assertFalse(SignatureUtil.validate(app, "org.example.other", SignatureUtil.getKey(app, app.getPackageName())));
        // Registering a key for the other package is refused.
        assertFalse(registry.setKey("org.example.other", "12"));
    }
}
