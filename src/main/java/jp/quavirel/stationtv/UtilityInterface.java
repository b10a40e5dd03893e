/*
 * Loads a native library when the class loads and offers two checks of whether a driver feature
 * should be called. One is decided entirely in native code; the other reads five CPU fields from
 * /proc/cpuinfo and matches them against a fixed set of values.
 */
package jp.quavirel.stationtv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class UtilityInterface {
	
	static {
		// ライブラリ名とは libstationtv_at_px_utility.so の事を表す。
		System.loadLibrary("stationtv_at_px_utility");
	}
	
	/**
	 * ネイティブ側で判定する。
	 * @param なし
	 * @return true : 本機能ドライバー-呼び出しは可能だと考えられる
	 * @return false : 本機能ドライバーを呼び出すべきではない
	 */
	public static boolean isFunctionAvailable() {
		// The result comes straight from the native FunctionNt.
		return FunctionNt();
	}
	/**
	 * /proc/cpuinfo の CPU 情報が特定の値と一致するかを判定する。
	 * @param なし
	 * @return true : 本機能ドライバー-呼び出しは可能だと考えられる
	 * @return false : 本機能ドライバーを呼び出すべきではない
	 */
	public static boolean isCortexA9Cpu() {
		boolean ret = false;

		String ImplementerString = null;
		String ArchitectureString = null;
		String VariantString = null;
		String PartString = null;
		String RevisionString = null;
		
		// Without /proc/cpuinfo the check is false.
		boolean existCpuinfo   = (new File("/proc/cpuinfo")).exists();
		if(existCpuinfo) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				// Later matching lines overwrite earlier ones, so with several processor blocks
				// the last block's values are compared.
				for (String line = null; (line = br.readLine()) != null;) {
					if(line.startsWith("CPU implementer")) {
						// Takes the text two characters past the colon, which assumes a ": "
						// separator.
						ImplementerString = line.substring(line.indexOf(":")+2);
					}
					else if(line.startsWith("CPU architecture")) {
						ArchitectureString = line.substring(line.indexOf(":")+2);
					}
					else if(line.startsWith("CPU variant")) {
						VariantString = line.substring(line.indexOf(":")+2);
					}
					else if(line.startsWith("CPU part")) {
						PartString = line.substring(line.indexOf(":")+2);
					}
					else if(line.startsWith("CPU revision")) {
						RevisionString = line.substring(line.indexOf(":")+2);
					}
				}
				// A read error is swallowed, leaving whichever fields were already read; any field
				// still null then makes the result false.
				br.close();
			} catch (Exception e) {
			}

			//ここで本機能ドライバー
			//呼び出し可否をチェックする
			if( ImplementerString == null || ArchitectureString == null || VariantString == null || PartString == null || RevisionString == null ){
				ret = false;
			}else{
				// All five must match exactly as strings, with no trimming.
				if(ImplementerString.equals("0x41") && ArchitectureString.equals("7") && VariantString.equals("0x2") && PartString.equals("0xc09") && RevisionString.equals("9")){
					ret = true;
				}else{
					ret = false;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	private native static boolean FunctionNt();
	
}
