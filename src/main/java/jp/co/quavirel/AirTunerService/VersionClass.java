package jp.co.quavirel.AirTunerService;

/**
 * Firmware version of the tuner, in three parts (major.minor.subminor).
 */
public class VersionClass {
	private int MajorVersion_ = 0;
	private int MinorVersion_ = 0;
	private int SubMinorVersion_ = 0;

	public int getMajorVersion() {
		return MajorVersion_;
	}

	public int getMinorVersion() {
		return MinorVersion_;
	}

	public int getSubMinorVersion() {
		return SubMinorVersion_;
	}
}
