/*
 * Serializable holder for one recording job's settings and progress, written mostly through
 * setters. Status is stored as a RecordingStatus code and decoded on each read, so isRunning
 * counts both RUNNING and INDEFINITE_END as running. The remaining count is total minus used, and
 * estimateBytes turns bitrate into a byte estimate using DeviceConfig's current rate.
 */
package jp.quavirel.log;

import java.io.Serializable;

public class DownloadState implements Serializable {
    private String name = DeviceConfig.TAG;  // null
    private String filePath = null;
    private int retryCount = 0;
    private int bitrate = 0;
    private int timeout = 0;
    private int progress = 0;
    /**
     * Starts at 1, so a fresh object has 1 remaining; setMaxRetries is the only setter that writes
     * it.
     */
    private int total = 1;
    private int maxRetries = 0;
    private int status = DeviceConfig.RecordingStatus.IDLE.getCode();
    private int channel = 1;
    private String url = null;
    private boolean locked = false;
    private boolean autoRestart = true;
    private int count = 0;
    private String errorMessage = null;
    private boolean paused = false;
    private int offset = 0;
    private int used = 0;
    private int limit = 0;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFilePath(String value) {
        this.filePath = value;
    }

    public void setRetryCount(int value) {
        this.retryCount = value;
    }

    public void setBitrate(int value) {
        this.bitrate = value;
    }

    public void setTimeout(int value) {
        this.timeout = value;
    }

    public void setMaxRetries(int value) {
        // Writes total, which getRemaining counts down from.
        this.total = value;
    }

    public void setHeight(int value) {
        this.maxRetries = value;
    }

    public void setChannel(int value) {
        this.channel = value;
    }

    public void setProgress(int value) {
        this.progress = value;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public DeviceConfig.RecordingStatus getStatus() {
        return DeviceConfig.RecordingStatus.fromCode(status);
    }

    public boolean isRunning() {
        return getStatus() == DeviceConfig.RecordingStatus.RUNNING || getStatus() == DeviceConfig.RecordingStatus.INDEFINITE_END;
    }

    public boolean isPreparing() {
        return getStatus() == DeviceConfig.RecordingStatus.PREPARING;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setLocked(boolean value) {
        this.locked = value;
    }

    public void setAutoRestart(boolean value) {
        this.autoRestart = value;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public void setUsed(int value) {
        this.used = value;
    }

    public void setLimit(int value) {
        this.limit = value;
    }

    public int getRemaining() {
        // A total of 0 means no limit and yields Integer.MAX_VALUE; otherwise e.g. total 10 and
        // used 4 give 6, and used above total gives a negative result.
        return this.total == 0 ? Integer.MAX_VALUE : this.total - this.used;
    }

    public boolean isExpired() {
        // True once used reaches total; never true while total is 0.
        return this.getRemaining() <= 0;
    }

    public long estimateBytes(int keepDays) {
        float rate = DeviceConfig.getRate(keepDays);
        // Computes bitrate * rate * 1024 / 3600, truncated to long; e.g. bitrate 3600 with rate
        // 7.5 (not ATS, not SMB100) gives 3600 * 7.5 * 1024 / 3600 = 7680. keepDays goes to
        // getRate as its speed argument.
        return (long)((long) this.bitrate * rate * 1024.0f / 3600.0);
    }

    public void setPaused(boolean value) {
        this.paused = value;
    }

    public void setOffset(int value) {
        this.offset = value;
    }
}
