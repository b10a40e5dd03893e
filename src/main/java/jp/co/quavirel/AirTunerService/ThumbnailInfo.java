/*
 * Wraps one thumbnail byte array, null until set; the reference is kept, not copied.
 */
package jp.co.quavirel.AirTunerService;

public class ThumbnailInfo {

    private byte[] thumbnailData_ = null;

    public void setThumbnailData(byte[] _thumbnailData) {
        thumbnailData_ = _thumbnailData;
    }

    public byte[] getThumbnailData() {
        return thumbnailData_;
    }
}
