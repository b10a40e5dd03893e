/*
 * Holds the attributes of one recorded program as a serializable bean, filled either by setters or
 * by fromCursor, which copies database columns by name into the matching fields. isRecording is
 * derived from recordedState through ReservationUtil and is separate from the recording flag taken
 * from the recordingState column. The cursor's desiredRecordQuality column fills desiredQuality,
 * while getDesiredRecordQualityName returns a different field that only its setter fills. Icon
 * type, visibility, copyable and deleted never come from the cursor and stay at their defaults
 * until set.
 */
package jp.quavirel.xit.wireless.app;

import android.database.Cursor;

import java.io.Serializable;

import jp.co.quavirel.AirTunerService.RecContentInfo;

@SuppressWarnings("nls")
public class RecordedContent2 implements Serializable {

    /**
     * id receives the _id column, but no method here reads it back.
     */
    private int id = 0;
    private String objectId = null;
    private String title = null;
    private int genre = 0;
    private int duration = 0;
    private String label = null;
    private int recordedState = 0;
    private boolean recording = false;
    /**
     * Starts at the VS_UNPLAYED value, so a new object reports isUnplayed as true until a viewing
     * state is set.
     */
    private int viewingState = RecContentInfo.ViewingStateT.VS_UNPLAYED.toValue();
    private boolean protection = false;
    /**
     * Starts as an empty string rather than null and has no getter.
     */
    private String desiredQuality = "";
    private String channelTableId = null;
    private int creationTime = 0;
    private long recordedTotalSize = 0;
    private int rating = 0;
    private int caProgramInfo = 0;
    private int copyCount = 0;
    /**
     * Separate from desiredQuality; fromCursor never writes it.
     */
    private String desiredRecordQuality = null;
    private String sourceName = null;
    /**
     * A new object is not deleted, is copyable and is visible.
     */
    private boolean deleted = false;
    private boolean copyable = true;
    /**
     * serviceId and broadcastType start at -1 and keep that value when the cursor has no such
     * columns.
     */
    private int serviceId = -1;
    private int broadcastType = -1;
    /**
     * flags is stored by setFlags, but nothing here reads it.
     */
    private int flags = 0;

    /**
     * Starts as InfoIcon; only setIconType changes it.
     */
    private IconType iconType = IconType.InfoIcon;

    public static enum IconType {
        Invisible, InfoIcon, CheckIcon, ErrorIcon
    }

    private boolean visible = true;

    public void setId(int id) {
        this.id = id;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }

    public int getGenre() {
        return this.genre;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setRecordedState(int recordedState) {
        this.recordedState = recordedState;
    }

    public int getRecordedState() {
        return recordedState;
    }

    /**
     * Ignores the recording field and derives the result from recordedState, so it can differ from
     * isRecordingFlag.
     */
    public boolean isRecording() {
        return ReservationUtil.isRecordingOk(getRecordedState());
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Holds whether the recordingState column was non-zero when last read.
     */
    public boolean isRecordingFlag() {
        return this.recording;
    }

    public void setViewingState(int viewingState) {
        this.viewingState = viewingState;
    }

    public int getViewingState() {
        return this.viewingState;
    }

    /**
     * Compares against the numeric value of VS_UNPLAYED, so any other number, known state or not,
     * counts as played.
     */
    public boolean isUnplayed() {
        return this.viewingState == RecContentInfo.ViewingStateT.VS_UNPLAYED.toValue();
    }

    public void setProtection(boolean protection) {
        this.protection = protection;
    }

    public boolean isProtected() {
        return this.protection;
    }

    public void setDesiredQuality(String desiredQuality) {
        this.desiredQuality = desiredQuality;
    }

    public void setChannelTableId(String channelTableId) {
        this.channelTableId = channelTableId;
    }

    public String getChannelTableId() {
        return this.channelTableId;
    }

    public void setCreationTime(int creationTime) {
        this.creationTime = creationTime;
    }
    
    public int getCreationTime() {
        return this.creationTime;
    }

    public void setRecordedTotalSize(long recordedTotalSize) {
        this.recordedTotalSize = recordedTotalSize;
    }

    public long getRecordedTotalSize() {
        return this.recordedTotalSize;
    }

    public void setRating (int rating) {
        this.rating = rating;
    }

    public int getRating () {
        return this.rating;
    }

    public void setCaProgramInfo(int caProgramInfo) {
        this.caProgramInfo = caProgramInfo;
    }
    
    public int getCaProgramInfo() {
        return this.caProgramInfo;
    }

    public int getCopyCount() {
        return this.copyCount;
    }

    public void setCopyCount(int copyCount) {
        this.copyCount = copyCount;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    public boolean isCopyable() {
        return this.copyable;
    }

    public void setCopyable(boolean bValue) {
        this.copyable = bValue;
    }

    public void setDeleted(boolean bValue) {
        this.deleted = bValue;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * sourceName is stored, but no getter returns it.
     */
    public void setSourceName(String name) {
        this.sourceName = name;
    }

    public int getServiceId() {
        return this.serviceId;
    }
    
    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void setBroadcastType(int broadcastType) {
        this.broadcastType = broadcastType;
    }
    
    public int getBroadcastType() {
            return this.broadcastType;
    }

    public IconType getIconType() {
        return this.iconType;
    }

    public void setIconType(IconType iconType) {
        this.iconType = iconType;
    }
    
    /**
     * Returns the field set by setDesiredRecordQuality, not the value fromCursor reads from the
     * desiredRecordQuality column.
     */
    public String getDesiredRecordQualityName() {
        return desiredRecordQuality;
    }

    public void setDesiredRecordQuality(String value) {
        this.desiredRecordQuality  = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * copy the attribute values of the cursor to this.
     * 
     * @param cursor
     *            the cursor to get the attribute values
     * @return true if all columns were read without an exception
     */
    public boolean fromCursor(Cursor cursor) {
        // Stays false unless every step completes; an exception from the cursor leaves the fields
        // already set changed and returns false.
        boolean flag = false;

        try {
            int columnIndex;

            // getColumnIndex returns -1 for a column the cursor lacks, so each missing column is
            // skipped and its field keeps its current value; a cursor with only some of these
            // columns still succeeds.
            columnIndex = cursor.getColumnIndex("_id");
            if (columnIndex != -1) {
                setId(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("objectId");
            if (columnIndex != -1) {
                setObjectId(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("title");
            if (columnIndex != -1) {
                setTitle(cursor.getString(columnIndex));
            }

            // Only the genre1 column feeds genre.
            columnIndex = cursor.getColumnIndex("genre1");
            if (columnIndex != -1) {
                setGenre(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("duration");
            if (columnIndex != -1) {
                setDuration(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("label");
            if (columnIndex != -1) {
                setLabel(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("recordedState");
            if (columnIndex != -1) {
                setRecordedState(cursor.getInt(columnIndex));
            }

            // Any non-zero value counts as recording; for example 2 gives true and 0 gives false.
            columnIndex = cursor.getColumnIndex("recordingState");
            if (columnIndex != -1) {
                setRecording(cursor.getInt(columnIndex) != 0);
            }

            columnIndex = cursor.getColumnIndex("viewingState");
            if (columnIndex != -1) {
                setViewingState(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("protection");
            if (columnIndex != -1) {
                setProtection(cursor.getInt(columnIndex) != 0);
            }

            // This column fills desiredQuality, not desiredRecordQuality.
            columnIndex = cursor.getColumnIndex("desiredRecordQuality");
            if (columnIndex != -1) {
                setDesiredQuality(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("channelTableID");
            if (columnIndex != -1) {
                setChannelTableId(cursor.getString(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("creationTime");
            if (columnIndex != -1) {
                setCreationTime(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("recordedTotalSize");
            if (columnIndex != -1) {
                // Read with getLong because the field is a long and may exceed the int range.
                setRecordedTotalSize(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("rating");
            if (columnIndex != -1) {
                setRating(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("caProgramInfo");
            if (columnIndex != -1) {
                setCaProgramInfo(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("copyCount");
            if (columnIndex != -1) {
                setCopyCount(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("serviceId");
            if (columnIndex != -1) {
                setServiceId(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("broadcastType");
            if (columnIndex != -1) {
                setBroadcastType(cursor.getInt(columnIndex));
            }

            // Reached only if no read threw, so the cursor must already sit on a row; an
            // unpositioned cursor makes the reads throw and the method return false.
            flag = true;
        } catch (Exception e) {
        }
        return flag;
    }
    
}
