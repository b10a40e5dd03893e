package jp.quavirel.stationtv.util;

import jp.quavirel.log.AppLog;

/**
 * ログ出力ヘルパークラス<br/>
 *
 */
public class LogHelper {
	/**
	 * ログ出力(VERBOSE)<br/>
	 *
	 * @param tag   タグ名
	 * @param msg   メッセージ
	 */
	public static void logVerbose(String tag, String msg) {
		// Each method sends "tag msg" with a single space between, e.g. tag "Tv" and msg "start"
		// give "Tv start".
		AppLog.verbose(tag + " " + msg);
	}

	/**
	 * ログ出力(DEBUG)<br/>
	 *
	 * @param tag   タグ名
	 * @param msg   メッセージ
	 */
	public static void logDebug(String tag, String msg) {
		AppLog.debug(tag + " " + msg);
	}

	/**
	 * ログ出力(INFO)<br/>
	 *
	 * @param tag   タグ名
	 * @param msg   メッセージ
	 */
	public static void logInfo(String tag, String msg) {
		AppLog.info(tag + " " + msg);
	}

	/**
	 * ログ出力(WARN)<br/>
	 *
	 * @param tag   タグ名
	 * @param msg   メッセージ
	 */
	public static void logWarn(String tag, String msg) {
		AppLog.warn(tag + " " + msg);
	}

	/**
	 * ログ出力(ERROR)<br/>
	 *
	 * @param tag   タグ名
	 * @param msg   メッセージ
	 */
	public static void logError(String tag, String msg) {
		AppLog.error(tag + " " + msg);
	}
}
