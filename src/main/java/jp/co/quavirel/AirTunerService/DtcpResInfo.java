package jp.co.quavirel.AirTunerService;

public class DtcpResInfo {
    private String url_;
    private int duration_;
    private int bitrate_;

    /**
     * Until the setters run, getUrl returns null and duration and bitrate return 0, so callers
     * must handle a null URL.
     */
    public DtcpResInfo(){
        url_ = null;
        duration_ = 0;
        bitrate_ = 0;
    }
    /**
     * @param url セットする url
     */
    public void setUrl(String url) {
        this.url_ = url;
    }
    /**
     * @return url_
     */
    public String getUrl() {
        return url_;
    }
    /**
     * @param duration セットする duration
     */
    public void setDuration(int duration) {
        this.duration_ = duration;
    }
    /**
     * @return duration_
     */
    public int getDuration() {
        return duration_;
    }
    /**
     * @param bitrate セットする bitrate
     */
    public void setBitrate(int bitrate) {
        this.bitrate_ = bitrate;
    }
    /**
     * @return bitrate_
     */
    public int getBitrate() {
        return bitrate_;
    }

}
