/*
 * Round-trips a DeviceInfo through a Parcel and checks that the UDN, the pairing key, the device
 * type, the second drive's state and the summed storage all survive.
 */
package jp.co.quavirel.AirTunerService.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service runs in its own process: DeviceInfo must arrive whole through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void crossesTheProcessBoundaryWhole() {
        DeviceInfo info = new DeviceInfo("http://127.0.0.1:55000/", "uuid:1");
        info.SetPairingKey(new byte[] { 1, 2 });
        info.SetDeviceType(15);
        info.SetStorageState(DeviceInfo.StrageState.USEABLE);
        // Totals of 500 on the first drive and 200 on the second make the summed total read back
        // 700.
        info.SetStorageTotalByte(500L);
        // The second drive gets its own state, which is read back through getStorageState(2).
        info.setStorageState2(DeviceInfo.StrageState.NOT_INITIALIZED);
        info.setStorageTotalByte2(200L);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the read would begin after the written data.
        parcel.setDataPosition(0);
        DeviceInfo copy = DeviceInfo.CREATOR.createFromParcel(parcel);
        assertEquals("uuid:1", copy.GetUDN());
        assertArrayEquals(new byte[] { 1, 2 }, copy.GetPairingKey());
        assertEquals(15, copy.GetDeviceType());
        assertEquals(DeviceInfo.StrageState.NOT_INITIALIZED, copy.getStorageState(2));
        // both drives count once a second one is attached
        assertEquals(700L, copy.getSumOfStorageTotalByte());
    }
}
