package jp.co.quavirel.AirTunerService;

/**
 * Network interface mode handed to the tuner library with the communication info. The order
 * follows the device types 0..15 that select them (TunerServiceHandler).
 */
public enum NetworkInterfaceModeT {
	NetworkInterface_Retail,
	NetworkInterface_YBB,
	NetworkInterface_BR310L,
	NetworkInterface_BR310W,
	NetworkInterface_PCATS001,
	NetworkInterface_DT195,
	NetworkInterface_PCATS002,
	NetworkInterface_MAC_ATS,
	NetworkInterface_POE_MP4000,
	NetworkInterface_AIR100W,
	NetworkInterface_SMB100,
	NetworkInterface_AIR50,
	NetworkInterface_AIR110W,
	NetworkInterface_BAUL201,
}
