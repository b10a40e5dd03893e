/*
 * Static logging front end that forwards messages to Android's Log through the nested TagLogger,
 * but only while logging is enabled, which it is not until setEnabled(true) is called. The tag
 * lives in TagLogger and is shared by every level, defaulting to "Logger" until setTag changes it.
 * Exceptions are printed with printStackTrace whatever the flag says, while format and setLevel do
 * nothing and the int-returning methods always return 0.
 */
package jp.quavirel.log;

import android.util.Log;

/**
 * - ログ出力の有効／無効を切り替える
 * 
 */
public final class AppLog {
	
	/********************************
	 * static fields ...
	 ********************************/
	private static boolean enabled = false;
	/********************************
	 * static properties ...
	 ********************************/
	public static void setEnabled(boolean value) { enabled = value; }
	
	public static void setTag(String value) { TagLogger.setTag(value); }
	
	public static boolean isEnabled() { return enabled; }
	
	/********************************
	 * static methods
	 ********************************/
	/** エラーログ */
	public static void error(String msg) {
		// The flag is read on every call, so a setEnabled change applies to the very next message.
		if (isEnabled()) TagLogger.error(msg);
	}
	
	/** 警告ログ */
	public static void warn(String msg) {
		if (isEnabled()) TagLogger.warn(msg);
	}
	
	/** 情報ログ */
	public static void info(String msg) {
		if (isEnabled()) TagLogger.info(msg);
	}
	
	/** デバッグログ */
	public static void debug(String msg) {
		if (isEnabled()) TagLogger.debug(msg);
	}
	
	/** 冗長ログ */
	public static void verbose(String msg) {
		if (isEnabled()) TagLogger.verbose(msg);
	}
	
	/** 例外ログ */
	public static final int logException(final Throwable t) {
		if (t != null) t.printStackTrace();
		return 0;
	}
	
	/** フォーマット出力（何もしない） */
	public static final int format(String fmt, Object ...args) {
		return 0;
	}
	
	/** ログレベル設定（何もしない） */
	public static void setLevel(int value) {}
	
	
	/********************************
	 * sub classes ...
	 ********************************/
	/** コンソールロガー（Android） */
	public static final class TagLogger {
		private static String tag = "Logger";
		
		public static void setTag(String value) { tag = value; }
		
		public static void error(String msg) {
			Log.e(tag, msg);
		}
		
		public static void warn(String msg) {
			Log.w(tag, msg);
		}
		
		public static void info(String msg) {
			Log.i(tag, msg);
		}
		
		public static void debug(String msg) {
			Log.d(tag, msg);
		}
		
		public static void verbose(String msg) {
			Log.v(tag, msg);
		}
		
		
	}
}
