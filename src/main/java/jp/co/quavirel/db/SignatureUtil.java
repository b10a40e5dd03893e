package jp.co.quavirel.db;

import java.security.MessageDigest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Signing-certificate check for partner apps: the key of a package is the SHA-256 of its first
 * signing certificate as 64 upper-case hex digits.
 */
public class SignatureUtil {

	/**
	 * @return the package's key, or null when the package or its signature is not found
	 */
	public static String getKey(Context context, String packageName) {
		if (context == null || packageName == null) return null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) return null;
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return true when the package named is signed with the certificate the key was made from
	 */
	public static boolean validate(Context context, String name, String key) {
		if (key == null) return false;
		return key.equalsIgnoreCase(getKey(context, name));
	}
}
