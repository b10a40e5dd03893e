/*
 * Read-only record of one service: identifiers, names, physical tuning values, logo picture data,
 * a device URI and a remote-prohibit value. Only getters are declared and nothing assigns a field
 * after its initializer, so every field but the broadcast type starts null or 0.
 */
package jp.co.quavirel.AirTunerService;

/**
 * One service (channel) as the tuner library reports it.
 */
public class ChannelInfo {
	private String Id_;
	/**
	 * Defaults to terrestrial (BROADCAST_TYPE_TR), so getBroadcastType returns non-null.
	 */
	private BroadcastTypeT BroadcastType_ = BroadcastTypeT.BROADCAST_TYPE_TR;
	private int ServiceId_;
	private String ServiceName_;
	private int PhysicalFrequency_;
	/** Physical channel number text, for example "011-2". */
	private String PhysicalChannelNumber_;
	private int ChannelNumber_;
	private String ChannelLogoPicturePath_;
	private String ChannelLogoPictureSize_;
	private int NetworkId_;
	private int TsId_;
	private int ServiceType_;
	private String UPnPdeviceURI_;
	/**
	 * Kept as a raw int; this class gives its values no meaning.
	 */
	private int RemoteProhibit_;

	public String getId() {
		return Id_;
	}

	public BroadcastTypeT getBroadcastType() {
		return BroadcastType_;
	}

	public int getServiceId() {
		return ServiceId_;
	}

	public String getServiceName() {
		return ServiceName_;
	}

	public int getPhysicalFrequency() {
		return PhysicalFrequency_;
	}

	public String getPhysicalChannelNumber() {
		return PhysicalChannelNumber_;
	}

	public int getChannelNumber() {
		return ChannelNumber_;
	}

	public String getChannelLogoPicturePath() {
		return ChannelLogoPicturePath_;
	}

	public String getChannelLogoPictureSize() {
		return ChannelLogoPictureSize_;
	}

	public int getNetworkId() {
		return NetworkId_;
	}

	public int getTsId() {
		return TsId_;
	}

	public int getServiceType() {
		return ServiceType_;
	}

	public String getUPnPdeviceURI() {
		return UPnPdeviceURI_;
	}

	public int getRemoteProhibit() {
		return RemoteProhibit_;
	}
}
