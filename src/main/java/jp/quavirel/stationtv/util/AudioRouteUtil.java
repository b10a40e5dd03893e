/*
 * Reports which external audio output is connected by reading the kernel switch state file for
 * each name in SWITCHES, HDMI first. The first name whose first line is present and not "0" is
 * returned, and a file that can't be opened or read counts as disconnected.
 */
package jp.quavirel.stationtv.util;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 外部音声出力先(HDMI / USB オーディオ)の接続判定
 */
public class AudioRouteUtil {
	private static final String[] SWITCHES = { "hdmi", "usb_audio" };

	/**
	 * @return 接続中の出力先の名前("hdmi" / "usb_audio")。無ければ null
	 */
	public static String getConnectedDevice() {
		for (String name : SWITCHES) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader("/sys/class/switch/" + name + "/state"));
				String state = reader.readLine();
				if (state != null && !state.trim().equals("0")) {
					return name;
				}
			} catch (Exception e) {
				// 切替スイッチが無い端末
			} finally {
				try { if (reader != null) reader.close(); } catch (Exception e) { }
			}
		}
		return null;
	}
}
