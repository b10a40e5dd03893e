// Host piece (no device behind it): does the part of the phone's system that installs the app (signed)
// and binds the app's services.
// bindService(new Intent(action).setPackage(app)) reaches the app's own service the manifest declares for
// that action, with a service's lifetime on a phone.
package jp.quavirel.xit.wireless.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

public final class ManifestServices {
    private ManifestServices() {
    }

    /**
     * Installs the app signed; from then on bindService reaches the manifest's own services as on a phone:
     * the first binding creates the service, the last unbinding ends it (onUnbind, onDestroy; its process
     * is gone) and the next binding creates it anew (Robolectric's real bound services).
     */
    public static void bindAll(Application app) {
        // The app is installed signed, as an APK is (a placeholder certificate, not the maker's).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
        System.setProperty("robolectric.bindRealServices", "true");
        // As on a device, unbinding reports no disconnect (the viewing screen's connect unbinds the
        // setup screens' bindings; a reported disconnect would drop the service messenger they share).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
