/*
 * A lazily created singleton that keeps the latest DeviceInfo received in a Message. dispatch
 * sends what 1006 to storeDeviceInfo and ignores every other value. storeDeviceInfo reads the
 * parcelable stored under the key "DeviceInfo" in the message bundle, with a class loader chosen
 * by getParcelable, and replaces the stored value under a lock.
 */
package jp.quavirel.xit.wireless.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;

/**
 * DeviceInfo 情報を統括する
 */
public class DeviceInfoManager {
    private static String TAG = DeviceInfoManager.class.getSimpleName() + " ";
    private static DeviceInfoManager instance;
    private DeviceInfo deviceInfo;
    private Context context;

    private DeviceInfoManager() {
    }

    public static DeviceInfoManager getInstance() {
        if (instance == null) {
            instance = new DeviceInfoManager();
        }
        return instance;
    }

    /**
     * メッセージのディスパッチ
     */
    public void dispatch(Message msg) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            // This is the only message code handled; any other what is ignored.
            case 1006 :
                storeDeviceInfo(msg);
                break;
        }
    }

    private Parcelable getParcelable(Message msg, String key) {
        // While context is null, the class loader of DeviceInfo is used.
        ClassLoader loader = DeviceInfo.class.getClassLoader();
        if (context != null) {
            loader = context.getClassLoader();
        }

        Bundle bundle = msg.getData();
        if (bundle == null) {
            return null;
        }

        // The class loader must be set before getParcelable so the Bundle can rebuild the
        // DeviceInfo class.
        bundle.setClassLoader(loader);
        return bundle.getParcelable(key);
    }

    /**
     * メッセージを元にDeviceInfoの情報を保存する
     */
    private void storeDeviceInfo(Message msg) {
        DeviceInfo deviceinfo = (DeviceInfo) getParcelable(msg, "DeviceInfo");
        // A missing bundle or key leaves the earlier DeviceInfo in place.
        if (deviceinfo == null) {
            return;
        }

        // Locks on the singleton, which exists by this point because dispatch is reached through
        // getInstance.
        synchronized(instance) {
            deviceInfo = deviceinfo;
        }
    }
}
