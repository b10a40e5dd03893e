package jp.quavirel.xit.wireless.service.upnpdevicesearchservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.app.Await;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.standin.ManifestServices;
import jp.quavirel.xit.wireless.standin.UpnpTunerResponder;

@RunWith(RobolectricTestRunner.class)
public class UpnpDeviceSearchServiceTest {
    private final List<Message> replies = new ArrayList<Message>();
    /**
     * Message.obtain(message) takes a copy because Android recycles a dispatched Message once its
     * handler returns, which would clear the stored fields.
     */
    private final MessageHandler listener = message -> replies.add(Message.obtain(message));

    private Message await(int what) {
        return Await.value("reply " + what, () -> {
            // The loop works on a copy because the listener can add replies while this search
            // runs.
            for (Message m : new ArrayList<Message>(replies)) {
                if (m.what == what) {
                    return m;
                }
            }
            return null;
        });
    }

    /** The protocol of the search screen: bind -> 0, 1001 -> 1101, 1000 -> 1100 with the devices found over SSDP. */
    @Test
    public void searchFindsTheStandInTunerAndReadsItsDescription() throws Exception {
        try (UpnpTunerResponder tuner = UpnpTunerResponder.start(0)) {
            Application app = RuntimeEnvironment.getApplication();
            ManifestServices.bindAll(app);
            TunerServiceManager manager = TunerServiceManager.getInstance();
            // TunerServiceManager is a process-wide singleton, so detaching first drops any
            // attachment left from an earlier test before this one attaches.
            manager.detach();
            manager.attach(app);
            manager.bindService(listener, DeviceModeConfig.getUpnpMessengerAction());
            await(0);

            manager.sendMessageWithParcel(null, 1001, 0, 5, null, null, null);
            assertEquals(0, await(1101).arg1);
            manager.sendMessageWithParcel(null, 1000, 0, 0, null, null, null);
            Message list = await(1100);
            // The Bundle needs this class loader to unparcel the app's own UpnpDeviceListResult
            // type.
            list.getData().setClassLoader(getClass().getClassLoader());
            UpnpDeviceListResult result = list.getData().getParcelable("GET_DEVICE_LIST");

            assertEquals(1, result.getDeviceCount());
            assertEquals("IST-BAUL201", result.getModelName(0));
            assertEquals("IST-BAUL201-0123", result.getFriendlyName(0));
            assertEquals("BAUL2010000123", result.getSerialNumber(0));
            assertEquals("uuid:4d696e69-5475-6e65-7242-6f7830303031", result.getUdn(0));
            assertEquals(tuner.getLocation(), result.getDeviceUrl(0));
            assertEquals(1, tuner.answered);
            manager.unbindAll();
        }
    }
}
