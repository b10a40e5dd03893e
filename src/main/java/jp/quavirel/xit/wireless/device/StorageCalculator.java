/*
 * Static helpers that size device storage from a DeviceInfo. Free bytes count as 0 when a storage
 * is not USEABLE, or when the ContentDao count for it has reached
 * ReservationUtil.getCurrentCount(). A storage counts its total bytes when free is 0 and its used
 * bytes otherwise, and the grand total adds these across every storage number. A null DeviceInfo
 * gives 0 throughout.
 */
package jp.quavirel.xit.wireless.device;

import android.content.Context;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.xit.wireless.app.ContentDao;
import jp.quavirel.xit.wireless.app.ReservationUtil;

public class StorageCalculator {
    /**
     * ストレージの合計バイト数を返す
     */
    public static long getTotalStorageBytes(Context context, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return 0;
        }

        long total = 0;
        // Example: one storage with free 0 and total 32000 adds 32000, and a usable one with used
        // 5000 adds 5000, giving 37000.
        for (Integer i : deviceInfo.getStorageNumberList()) {
            total += getStorageBytes(context, deviceInfo, i.intValue());
        }
        return total;
    }

    /**
     * 指定ストレージの使用バイト数を返す（空きがない場合は総バイト数）
     */
    public static long getStorageBytes(Context context, DeviceInfo deviceInfo, int number) {
        if (deviceInfo == null) {
            return 0;
        }

        final long size;
        long free = getFreeStorageBytes(context, deviceInfo, number);
        if (free == 0) {
            size = deviceInfo.getStorageTotalByte(number);
        } else {
            size = deviceInfo.getStorageUsedByte(number);
        }
        return size;
    }

    /**
     * 指定ストレージの空きバイト数を返す
     */
    public static long getFreeStorageBytes(Context context, DeviceInfo deviceInfo, int number) {
        if (deviceInfo == null) {
            return 0;
        }

        final long free;
        if (deviceInfo.getStorageState(number) != DeviceInfo.StrageState.USEABLE) {
            free = 0;
        } else {
            int storageCount = ContentDao.countByStorage(context, number);
            int currentCount = ReservationUtil.getCurrentCount();
            // With storageCount 10 and currentCount 10, free is 0 even if the device reports bytes
            // left.
            if (storageCount >= currentCount) {
                free = 0;
            } else {
                free = deviceInfo.getStorageFreeByte(number);
            }
        }

        return free;
    }
}
