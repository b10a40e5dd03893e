/*
 * Checks that the firmware download sends the image served by a local FirmwareServer to the app's
 * files directory. The test binds the tuner service through TunerServiceManager and waits for the
 * first reply. It then applies a model name and reads that model's FirmwareInfo. Finally it starts
 * the download and compares the stored bytes and the requested path with what the server holds.
 */
package jp.quavirel.xit.wireless.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.quavirel.AirTunerService.Message.FirmwareInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.MessageHandler;
import jp.quavirel.xit.common.TunerServiceManager;
import jp.quavirel.xit.wireless.standin.FirmwareServer;
import jp.quavirel.xit.wireless.standin.ManifestServices;

/** Job 4, download to the phone: the firmware the app's resources point at comes from the stand-in server, with progress. */
@RunWith(RobolectricTestRunner.class)
public class ATDownloadFirmwareUtilityTest {
    private final List<Message> replies = new ArrayList<Message>();
    /**
     * Message.obtain(message) stores a copy, because Android may recycle a dispatched Message once
     * its handler returns.
     */
    private final MessageHandler listener = message -> replies.add(Message.obtain(message));

    private Message await(int what, int arg1) {
        // The supplier returns null until a matching reply has arrived, so Await.value keeps
        // polling under the given label.
        return Await.value("reply " + what + "/" + arg1, () -> {
            // Scanning a snapshot stops a reply added during the loop from breaking the iteration
            // over the live list.
            for (Message m : new ArrayList<Message>(replies)) {
                if (m.what == what && m.arg1 == arg1) {
                    return m;
                }
            }
            return null;
        });
    }

    @After
    public void resetMode() {
        // Runs after each test, failing ones included, and sets DeviceModeConfig back to mode 10
        // so the next test starts from it.
        DeviceModeConfig.setMode(10);
    }

    @Test
    public void downloadsTheFirmwareImageWithProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Try-with-resources closes the server even when an assertion fails.
        try (FirmwareServer server = new FirmwareServer(2, 2, 0)) {
            ManifestServices.bindAll(app);
            TunerServiceManager manager = TunerServiceManager.getInstance();
            // The singleton may hold an earlier test's context, so detaching before attaching ties
            // it to this application.
            manager.detach();
            manager.attach(app);
            manager.bindService(listener, DeviceModeConfig.getMessengerAction());
            // Waits for reply what 0, arg1 0 before the model is set and the download starts.
            await(0, 0);
            // The model name must be applied first: getFirmwareInfo reads the firmware info after
            // it.
            DeviceModeConfig.applyModelName("PIX-BR310L");
            FirmwareInfo info = ATDownloadFirmwareUtility.getFirmwareInfo(app);
            assertEquals(2, info.getAppRequireMajorVersion());

            DeviceConnectionManager.getInstance2().sendDownloadFirmware(null, info);
            // The download must report what 1032 with arg1 0, then what 1033 with arg1 1, before
            // the file is read.
            await(1032, 0);
            await(1033, 1);
            File image = new File(app.getFilesDir(), app.getString(R.string.local_directory_310l) + "/data");
            assertArrayEquals(server.image(), Files.readAllBytes(image.toPath()));
            assertEquals("/firmware/310l/and", server.served.get(0));
        }
    }
}
