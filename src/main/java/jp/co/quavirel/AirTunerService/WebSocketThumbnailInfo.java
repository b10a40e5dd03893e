package jp.co.quavirel.AirTunerService;

import java.io.ByteArrayOutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Thumbnail request from the WebSocket client (since/until, broadcast type, services, programs)
 * and, in the answer, one thumbnail image per program.
 */
public class WebSocketThumbnailInfo {
	public enum ThumbnailTypeT {
		PIS,
	}

	private long Since_;
	private long Until_;
	/** "tr", "bs" or "cs" */
	private String BroadcastTypeString_;
	private BroadcastTypeT BroadcastType_ = BroadcastTypeT.BROADCAST_TYPE_TR;
	private int[] ServiceIds_;
	private WebSocketThumbnailProgramInfo[] ProgramInfos_;
	private boolean NeedGenreImage_;
	private int ServiceId_;
	private ThumbnailTypeT ThumbnailType_ = ThumbnailTypeT.PIS;
	private byte[] Image_;
	private int ImageWidth_;
	private int ImageHeight_;

	/** Genre image colours, by the program's first genre (0x0..0xF). */
	private static final int[] GENRE_COLORS = {
		0xFF3F6FBF, 0xFF4F9F4F, 0xFFBF7F3F, 0xFFBF3F6F, 0xFF7F5FBF, 0xFF3F9F9F, 0xFFBF3F3F, 0xFF5F7F3F,
		0xFF9F5F3F, 0xFF3F5F7F, 0xFF7F3F5F, 0xFF5F9FBF, 0xFF9F9F3F, 0xFF6F6F6F, 0xFF6F6F6F, 0xFF6F6F6F,
	};

	public long getSince() { return Since_; }
	public long getUntil() { return Until_; }
	public String getBroadcastTypeString() { return BroadcastTypeString_; }
	public BroadcastTypeT getBroadcastType() { return BroadcastType_; }
	public int[] getServiceIds() { return ServiceIds_; }
	public WebSocketThumbnailProgramInfo[] getProgramInfos() { return ProgramInfos_; }
	public boolean getNeedGenreImage() { return NeedGenreImage_; }

	/**
	 * @param broadcastType "tr", "bs" or "cs"
	 */
	public void setBroadcastType(String broadcastType) {
		BroadcastTypeString_ = broadcastType;
		if ("bs".equals(broadcastType)) {
			BroadcastType_ = BroadcastTypeT.BROADCAST_TYPE_BS;
		} else if ("cs".equals(broadcastType)) {
			BroadcastType_ = BroadcastTypeT.BROADCAST_TYPE_CS;
		} else {
			BroadcastType_ = BroadcastTypeT.BROADCAST_TYPE_TR;
		}
	}

	public void setServiceId(int serviceId) { ServiceId_ = serviceId; }
	public void setThumbnailType(ThumbnailTypeT thumbnailType) { ThumbnailType_ = thumbnailType; }
	public byte[] getImage() { return Image_; }
	public void setImage(byte[] image) { Image_ = image; }
	public void setImageWidth(int width) { ImageWidth_ = width; }
	public void setImageHeight(int height) { ImageHeight_ = height; }

	/**
	 * Genre image: a plain picture in the genre's colour, 224x168 (small) or 241x181, as PNG.
	 */
	public static byte[] getGenreImage(Context context, int genre, boolean small) {
		return makeImage(GENRE_COLORS[genre & 0x0f], small);
	}

	/**
	 * Image for a channel whose programs must not be viewed remotely: a plain dark grey picture.
	 */
	public static byte[] getRemoteProhibitImage(Context context, boolean small) {
		return makeImage(Color.DKGRAY, small);
	}

	private static byte[] makeImage(int color, boolean small) {
		Bitmap bitmap = Bitmap.createBitmap(small ? 224 : 241, small ? 168 : 181, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
