/*
 * Copies a font from the APK assets into the app's files directory once, using one resource path
 * as both the asset name and the relative destination. copyFontIfNeeded skips the copy when the
 * destination exists. Otherwise it streams the asset through copyStreamSafely and writeStream,
 * which close their streams and rethrow failures as RuntimeException so the caller can delete a
 * partial file.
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

/**
 * フォントファイル管理クラス。
 * 
 * APKに含まれるフォントファイルを、
 * アプリケーションのプライベート領域へコピーします。
 */
public class FontFileManager {
	/**
	 * フォントファイルのプライベートフォルダへのコピーを試みる。
	 * 
	 * @param context
	 */
	public static void copyFontIfNeeded(Context context, AssetManager assetMgr) {

		// For a path dir/name.ttf, the folder is filesDir/dir and the file is
		// filesDir/dir/name.ttf; mkdir makes only that one level.
		File fontDir = new File(getFontDirPath(context));
		if (!fontDir.exists()) {
			fontDir.mkdir();
		} else {
			File fontFile = new File(getFontFilePath(context));
			// An existing file is never compared or refreshed.
			if (fontFile.exists()) {
				return;
			}
		}

		InputStream input = null;
		try {
			input = assetMgr.open(getFontAssetName(context));
			// writeStream closes the FileOutputStream through its buffer and copyStreamSafely
			// closes the asset stream, on success or failure.
			copyStreamSafely(input, new FileOutputStream(new File(
					getFontDirPath(context), getFontFileName(context))));
		} catch (Exception e) {
			// Deleting the partial file keeps the next call from seeing it and skipping the copy;
			// the failure is not rethrown.
			new File(getFontDirPath(context), getFontFileName(context)).delete();
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * バイトストリームを安全にコピーする。
	 * 
	 * @param input 入力ストリーム
	 * @param output 出力ストリーム
	 */
	private static void copyStreamSafely(final InputStream input, final OutputStream output) {
		BufferedInputStream buffInput = new BufferedInputStream(input);
		try {
			writeStream(buffInput, output);
		} catch (Exception ex) {
			AppLogger.logInfo("StationTV", ex.getMessage());
			throw new RuntimeException(ex);
		} finally {
			try {
				buffInput.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * バイトストリームを出力ストリームに書き込む。
	 * 
	 * @param input 入力ストリーム
	 * @param output 出力ストリーム
	 */
	private static void writeStream(final InputStream input, final OutputStream output) {
		BufferedOutputStream buffOutput = null;
		try {
			buffOutput = new BufferedOutputStream(output);
			byte[] data = new byte[1024];

			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			for (int size = 0; (size = input.read(data, 0, data.length)) > 0;) {
				buffOutput.write(data, 0, size);
			}

			// Flushing here lets a write error propagate, whereas one raised by the close below
			// would be swallowed.
			buffOutput.flush();
		} catch (Exception ex) {
			AppLogger.logInfo("StationTV", "LTFontManager#writeData error : " + ex.getMessage());
			throw new RuntimeException(ex);
		} finally {
			if (buffOutput != null) {
				try {
					buffOutput.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * アプリケーションのプライベートフォルダに保存するフォントファイルのパス。
	 * 
	 * @param context
	 * @return
	 */
	public static String getFontFilePath(Context context) {
		return context.getFilesDir() + File.separator + context.getText(R.string.font_path);
	}

	/**
	 * assetsフォルダ中のフォントファイルへの相対パス。
	 * 
	 * @param context
	 * @return
	 */
	private static String getFontAssetName(Context context) {
		return context.getText(R.string.font_path).toString();
	}

	/**
	 * フォントファイルを保存するアプリケーションのプライベートフォルダ中の、フォントファイルの名前。
	 * 
	 * @param context
	 * @return
	 */
	private static String getFontFileName(Context context) {
		String path = context.getText(R.string.font_path).toString();
		return new File(path).getName();
	}

	/**
	 * フォントファイルを保存するアプリケーションのプライベートフォルダのパス。
	 * 
	 * @param context
	 * @return
	 */
	private static String getFontDirPath(Context context) {
		String path = context.getText(R.string.font_path).toString();
		File fontFile = new File(path);
		return context.getFilesDir() + File.separator + fontFile.getParent();
	}

	private static FontFileManager instance;
}
