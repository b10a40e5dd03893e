package jp.co.quavirel.AirTunerService;

import android.os.StatFs;

/**
 * Free space of the file system holding a path.
 */
public class StorageSpace {
	/**
	 * @return free bytes available to the app, 0 when the path cannot be read
	 */
	public static long getFreeBytes(String path) {
		try {
			StatFs stat = new StatFs(path);
			return stat.getAvailableBytes();
		} catch (Exception e) {
			return 0;
		}
	}
}
