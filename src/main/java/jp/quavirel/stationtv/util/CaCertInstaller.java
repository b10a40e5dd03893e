/*
 * Copies a PEM certificate bundled in the app's assets into the app's private files directory, and
 * skips the copy when the target file already exists. installCertificate builds the destination
 * from the asset-relative path and streams the bytes through copyStream and copyBytes. If any step
 * throws, it deletes the partly written file. getCertificateFilePath gives callers the same
 * location that the copy writes to, and getInstance returns the one shared instance.
 */
package jp.quavirel.stationtv.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CA証明書をインストールするクラス
 */
public class CaCertInstaller {
	/*********************************** メンバ変数 *****************************************/
	private final static CaCertInstaller INSTANCE = new CaCertInstaller();

	/**
	 * Private, so the static INSTANCE created when the class loads is the only instance.
	 */
	private CaCertInstaller() {

	}

	public static CaCertInstaller getInstance() {
		return INSTANCE;
	}

	/**
	 * CA証明書を私有データ領域へインストールする<br/>
	 * CA証明書のファイルが存在しない時のみ処理を行う<br/>
	 * @param context AP内で必要なContext
	 * @param assetManager CA証明書を読み込むAssetManager
	 */
	public void installCertificate(Context context, AssetManager assetManager) {
		// フォルダ存在判定
		File directory = new File(getCertificateDirectory(context));
		// A missing pem directory is created and the copy goes ahead. When the directory exists,
		// an existing target file ends the call, so an installed file is never overwritten. A
		// failed mkdir shows up as an exception when the output stream is opened below.
		if (!directory.exists()) {
			directory.mkdir();
		} else if(new File(getCertificateFilePath(context)).exists()){
			return;
		}
		// assetsにあるpemファイルをfileに書き出し
		try {
			// The asset stream is opened first, then the output file. Either failure, or a copy
			// error rethrown as RuntimeException, lands in the catch below.
			copyStream(
					assetManager.open(getCertificateAssetPath(context)),
					new FileOutputStream(new File(getCertificateDirectory(context), getCertificateFileName(context)))
			);
		} catch (Exception e) {
			e.printStackTrace();
			// Removes whatever was partly written, so the existence check above does not treat a
			// truncated file as installed on the next call.
			new File(getCertificateFilePath(context)).delete();
		}
	}

	/**
	 * Buffers the input and hands it to copyBytes, which closes the output stream. The input is
	 * closed in finally whether or not the copy fails, and a close error is ignored.
	 */
	private void copyStream(InputStream is, OutputStream os) {
		final BufferedInputStream bis = new BufferedInputStream(is);
		try {
			copyBytes(bis, os);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
			}
		}
	}

	private void copyBytes(InputStream is, OutputStream os) {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(os);
			byte[] data = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, which ends the loop; each chunk is at most 1024
			// bytes.
			while (0 < (len = is.read(data, 0, data.length))) {
				bos.write(data, 0, len);
			}
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Closing the buffered stream also closes the FileOutputStream it wraps.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public String getCertificateFilePath(Context context) {
		return context.getFilesDir() + File.separator + getCertificateAssetPath(context);
	}

	private String getCertificateFileName(Context context) {
		final String path = getCertificateAssetPath(context);
		return new File(path).getName();
	}

	private String getCertificateDirectory(Context context) {
		final String path = getCertificateAssetPath(context);
		final File file = new File(path);
		// For the asset path pem/cacert.pem the parent is pem, which gives <filesDir>/pem.
		// getCertificateFileName gives cacert.pem, so directory plus name equals
		// getCertificateFilePath.
		return context.getFilesDir() + File.separator + file.getParent();
	}

	private String getCertificateAssetPath(Context context) {
		return "pem/cacert.pem";
	}
}
