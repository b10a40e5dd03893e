/*
 * Gets a SHA-1 MessageDigest from the installed security providers, returning null instead of
 * throwing when none offers SHA-1, so callers must check for null.
 */
package jp.quavirel.stationtv.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * メッセージダイジェスト取得ヘルパークラス
 */
public class DigestHelper {
	/**
	 * @return SHA-1 のダイジェスト。使えない場合は null
	 */
	public static MessageDigest getSha1Digest() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
