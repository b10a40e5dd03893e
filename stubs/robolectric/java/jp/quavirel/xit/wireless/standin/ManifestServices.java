// Host piece (no device behind it): does the part of the phone's system that installs the app (signed)
// and binds the app's services.
// Each service the manifest declares is created in Robolectric, and every action of its intent filters
// is bound to it, so bindService(new Intent(action).setPackage(app)) reaches the app's own service.
package jp.quavirel.xit.wireless.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;

public final class ManifestServices {
    private ManifestServices() {
    }

    /** Creates and binds every declared service; returns the services that could be created. */
    @SuppressWarnings("unchecked")
    public static List<Service> bindAll(Application app) throws Exception {
        // The app is installed signed, as an APK is (a placeholder certificate, not the maker's).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 0x30, 0x01, 0x02, 0x03 }) };
        // As on a device, unbinding reports no disconnect (the viewing screen's connect unbinds the
        // setup screens' bindings; a reported disconnect would drop the service messenger they share).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        List<Service> services = new ArrayList<Service>();
        ServiceInfo[] infos = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
            ComponentName name = new ComponentName(app.getPackageName(), info.name);
            Service service;
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.name)).create().get();
            } catch (Throwable e) {
                System.err.println("service not bound: " + info.name + " (" + e + ")");
                continue;
            }
            services.add(service);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(name)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext();) {
                    Intent intent = new Intent(actions.next()).setPackage(app.getPackageName());
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
                }
            }
        }
        return services;
    }
}
