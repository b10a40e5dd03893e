package jp.co.quavirel.AirTunerService.pis_client.rest.thumbnail;

/**
 * Thumbnail of one program from the program information server. isGenre marks an entry that
 * stands for a genre image instead of a picture.
 */
public class ThumbnailData {
	private int serviceId;
	private int eventId;
	private String broadcastType;
	private byte[] image;
	private int imageWidth;
	private int imageHeight;
	private boolean isGenre;

	public ThumbnailData(int serviceId, int eventId, String broadcastType, byte[] image, int imageWidth, int imageHeight) {
		this.serviceId = serviceId;
		this.eventId = eventId;
		this.broadcastType = broadcastType;
		this.image = image;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public byte[] getImage() { return image; }
	public void setImage(byte[] image) { this.image = image; }
	public boolean isGenre() { return isGenre; }
	public void setIsGenre(boolean isGenre) { this.isGenre = isGenre; }
	public int getServiceId() { return serviceId; }
	public String getBroadcastType() { return broadcastType; }
	public int getImageWidth() { return imageWidth; }
	public int getImageHeight() { return imageHeight; }
}
