package jp.quavirel.stationtv.util;

import android.os.Build;

/**
 * 端末判定クラス
 */
public class IdentifyTerminalUtility {
	/**
	 * 特殊端末を認識するためのbuild値(BRAND, HARDWARE, MODELの順)
	 */
	private static final String[] TARGET_SPECIAL_TERMINAL_BUILD_ARRAY = {
		"hp",						// Build.BRAND
		"tegratab",					// Build.HARDWARE
		"HP Slate 7 Beats Special Edition",	// Build.MODEL
	};

	/**
	 * 特殊端末判別処理<br/>
	 *
	 * @return native側で特殊端末と判定されたかどうか
	 */
	public static boolean isSpecialTerminal() {
		// 特殊端末判定処理
		return getTerminalType() == 2;
	}

	/**
	 * 特殊端末判別処理(Native側)<br/>
	 *
	 * @return 特殊端末かどうか
	 */
	private static native boolean FunctionTSNNt();

	static {
		// The native library loads when the class initializes, so FunctionTSNNt is bound before
		// getTerminalType can call it.
		System.loadLibrary("stationtv_at_px_utility");
	}

	/**
	 * 端末検出<br/>
	 *
	 * @return 0:その他端末、1:build値が一致した特殊端末、2:native側で判定した特殊端末
	 */
	public static int getTerminalType() {
		// A Build match returns 1 without calling native code. isSpecialTerminal is true only for
		// 2, so a Build-matched device is not reported special there.
		int terminalType;

		// 特殊対象端末グループと比べる
		if (matchesDeviceInfo(
				new String[]{Build.BRAND, Build.HARDWARE, Build.MODEL},
				TARGET_SPECIAL_TERMINAL_BUILD_ARRAY)) {
			// BuildクラスのBRAND, HARDWARE, MODELがTARGET_SPECIAL_TERMINAL_BUILD_ARRAYの文字列と一致している
			terminalType = 1;
		} else {
			// 端末が特殊端末かチェックする
			if (IdentifyTerminalUtility.FunctionTSNNt()) {
				// native側で判定した端末タイプが特殊端末
				terminalType = 2;
			} else {
				// その他の端末
				terminalType = 0;
			}
		}

		return terminalType;
	}

	/**
	 * 端末に紐付いているデバイス情報と引数の端末情報の一致を判定する
	 * @param deviceInfo ３つの端末情報
	 * @param expectedValues 一致判定する端末情報
	 * @return true 一致　　false 不一致
	 */
	private static boolean matchesDeviceInfo(String[] deviceInfo, String[] expectedValues) {
		boolean matches = false;
		// Exactly three entries are compared, case-sensitively and in order. Any mismatch ends the
		// loop with false.
		for(int i = 0; i < 3; i++) {
			if(deviceInfo[i].equals(expectedValues[i])) {
				matches = true;
			} else {
				matches = false;
				break;
			}
		}
		return matches;
	}
}
