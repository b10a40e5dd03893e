package jp.co.quavirel.AirTunerService;

/**
 * One program whose thumbnail the WebSocket client asks for (built by the tuner library).
 */
public class WebSocketThumbnailProgramInfo {
	private int[] Genres_;
	/** "tr", "bs" or "cs" */
	private String BroadcastTypeString_;
	private int ServiceId_;
	private int EventId_;

	public int[] getGenres() {
		return Genres_;
	}

	public String getBroadcastTypeString() {
		return BroadcastTypeString_;
	}

	public int getServiceId() {
		return ServiceId_;
	}

	public int getEventId() {
		return EventId_;
	}
}
