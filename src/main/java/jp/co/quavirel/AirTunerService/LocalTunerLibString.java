package jp.co.quavirel.AirTunerService;

/**
 * Names of the native libraries loaded for a LOCAL_TUNER (a tuner built into the terminal).
 */
public class LocalTunerLibString {
	public static String getLocalTunerStreamLibString() {
		return "stationtv_lt_stream";
	}

	public static String getLocalTunerControlLibString() {
		return "stationtv_lt_control";
	}
}
