/*
 * Serializable holder of one program's listing data: times, titles, series, description, channel,
 * reminder flag, priority, image URL, count, rating and duration. It has no logic: every setter
 * stores its argument without checks and every getter returns the field as is, so any range rules
 * live with the callers.
 */
package jp.quavirel.xit.common;

import java.io.Serializable;

public class ProgramInfo2 implements Serializable {

    /**
     * Times are int, not long like the millisecond values in JstDateUtils; their unit is whatever
     * the code filling them uses.
     */
    private int startTime;
    private int endTime;
    private String title;
    private String subtitle;
    private int seriesId;
    private String description;
    /**
     * When unset, reminder is false and the String fields are null.
     */
    private boolean reminder;
    private int channel;
    /**
     * These four start at 0 explicitly; the other int fields also default to 0.
     */
    private int priority = 0;
    /**
     * Kept as a plain string; nothing here parses it.
     */
    private String imageUrl;
    private int count = 0;
    private int rating = 0;
    private int duration = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public boolean isReminder() {
        return reminder;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(int seriesId) {
        this.seriesId = seriesId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
