/*
 * Copies the file named by the pem_path string resource from the app's assets into the app's
 * private files directory, at the same relative path, unless that file already exists.
 * copyPemFromAssets builds the target directory and file name from that one resource through the
 * path helpers. It opens the asset and passes both streams to copyStream, which buffers the input
 * and hands it to writeData for the chunked copy. A failure inside the copy is logged and rethrown
 * unchecked. The caller then deletes the target file, so a partial copy is not taken as present on
 * the next call.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quavirel.lucastation.wireless.app.R;

public class RemotePemManager {
	private static RemotePemManager instance = null;

	/**
	 * Only the existence of the target file is checked, so an existing copy is never compared or
	 * refreshed. A missing directory is created with mkdir, which creates just the last level of
	 * the path.
	 */
	public static void copyPemFromAssets(final Context context, final AssetManager assetManger) {
		File file = new File(getPemDirectory(context));
		if (!file.exists()) {
			file.mkdir();
		} else {
			file = new File(getPemFilePath(context));
			if (file.exists()) {
				return;
			}
		}

		InputStream is = null;
		try {
			is = assetManger.open(getPemPath(context));
			// copyStream closes the asset stream and writeData closes the FileOutputStream. If the
			// copy fails, the asset stream is closed and any partial file is removed below.
			copyStream(is, new FileOutputStream(new File(getPemDirectory(context), getPemFileName(context))));
		} catch (Exception e) {
			// Removing the partial file matters because the early return above treats any existing
			// file as a finished copy.
			new File(getPemDirectory(context), getPemFileName(context)).delete();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * The input is wrapped in a buffer, and closing that wrapper in finally also closes the asset
	 * stream, whether or not writeData throws.
	 */
	private static void copyStream(final InputStream inputStream, final OutputStream outputStream) {
		final BufferedInputStream bis = new BufferedInputStream(inputStream);

		try {
			writeData(bis, outputStream);
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read reports end of stream. Errors are logged and rethrown unchecked.
	 * The output is always closed, and closing the buffered wrapper closes the stream passed in.
	 */
	private static void writeData(final InputStream inputStream, final OutputStream outputStream) {
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(outputStream);
			// ファイル書き込み
			final byte[] buffer = new byte[1024];
			int readSize = 0;
			while ((readSize = inputStream.read(buffer, 0, buffer.length)) > 0) {
				bos.write(buffer, 0, readSize);
			}
			bos.flush();
		} catch (Exception e) {
			AppLogger.logInfo("StationTV", "RemotePemManager#writeData error : " + e.getMessage());
			throw new RuntimeException(e);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ファイルパス取得
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String getPemFilePath(final Context context) {
		// Resolves to the same place that getPemDirectory plus getPemFileName build. For example,
		// pem_path "certs/remote.pem" gives <filesDir>/certs/remote.pem.
		return context.getFilesDir() + File.separator + context.getText(R.string.pem_path);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// pemファイル場所 (assets 内の相対パス)
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static String getPemPath(final Context context) {
		// Used unchanged as the asset path, so the resource value is relative to the assets root.
		return context.getText(R.string.pem_path).toString();
	}

	/**
	 * pemファイル名取得
	 */
	private static String getPemFileName(final Context context) {
		final String path = context.getText(R.string.pem_path).toString();
		final File file = new File(path);
		return file.getName();
	}

	/**
	 * pemファイル格納場所取得
	 */
	private static String getPemDirectory(final Context context) {
		final String path = context.getText(R.string.pem_path).toString();
		File file = new File(path);
		// For pem_path "a/b.pem" this yields <filesDir>/a, the directory that copyPemFromAssets
		// creates before copying.
		return context.getFilesDir() + File.separator + file.getParent();
	}
}
