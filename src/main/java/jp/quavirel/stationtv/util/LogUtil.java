/*
 * Short alias that passes debug messages straight to LogHelper.logDebug.
 */
package jp.quavirel.stationtv.util;

/**
 * 短い名前のログ出力(DEBUG)
 */
public class LogUtil {
	public static void d(String tag, String msg) {
		LogHelper.logDebug(tag, msg);
	}
}
