/*
 * Describes one locally stored recording so it can be passed between Android components. It
 * carries content metadata (title, genres, channel, times, descriptions), object and server ids,
 * protection and playback values, and storage paths. It implements Parcelable: writeToParcel
 * writes every field in a fixed order, the Parcel constructor reads them back in that same order,
 * and CREATOR is the entry point Android uses to rebuild an instance. The no-arg constructor sets
 * defaults for a new item, while the Parcel path takes every value from the stream.
 */
package jp.co.quavirel.AirTunerService;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalContentsParams implements Parcelable {
    /**
     * These are the values for the media format field, and new objects default to AVC_TS_JP_AAC_T.
     * Nothing here checks that a stored format is one of these two.
     */
    public final static int MPEG_TS_JP_T = 1;
    public final static int AVC_TS_JP_AAC_T = 2;

    public void setParentID(String ParentID) {
        parentID_ = ParentID;
    }

    public String getParentID() {
        return parentID_;
    }

    public void setUpnpClass(String Upnp_class) {
        upnp_class_ = Upnp_class;
    }

    public String getUpnpClass() {
        return upnp_class_;
    }

    public void setTitle(String Title) {
        title_ = Title;
    }

    public String getTitle() {
        return title_;
    }

    /**
     * The array is stored as given, not copied, so later changes made by the caller, or made
     * through the array returned by getGenreCodes, show up in this object.
     */
    public void setGenreCodes(int[] Genre_codes) {
        genreCodes_ = Genre_codes;
    }

    public int[] getGenreCodes() {
        return genreCodes_;
    }

    public void setChannelName(String Channel_name) {
        channel_name_ = Channel_name;
    }

    public String getChannelName() {
        return channel_name_;
    }

    public void setChannelNumber(String Channel_number) {
        channel_number_ = Channel_number;
    }

    public String getChannelNumber() {
        return channel_number_;
    }

    public void setCreationTime(long Creation_time) {
        creation_time_ = Creation_time;
    }

    public long getCreationTime() {
        return creation_time_;
    }

    public void setDescription(String Description) {
        description_ = Description;
    }

    public String getDescription() {
        return description_;
    }

    public void setLongDescription(String LongDescription) {
        long_description_ = LongDescription;
    }

    public String getLongDescription() {
        return long_description_;
    }

    public void setCaProgramInfo(int ca_program_info) {
        ca_program_info_ = ca_program_info;
    }

    public int getCaProgramInfo() {
        return ca_program_info_;
    }

    /**
     * The size is kept as a String rather than a number, and it is carried through parcels as a
     * string without being parsed.
     */
    public void setSupposedMoveSize(String supposed_move_size) {
        supposed_move_size_ = supposed_move_size;
    }

    public String getSupposedMoveSize() {
        return supposed_move_size_;
    }

    public void setUrl(String url) {
        url_ = url;
    }

    public String getUrl() {
        return url_;
    }

    public void setMediaFormat(int mediaFormat) {
        media_format_ = mediaFormat;
    }

    public int getMediaFormat() {
        return media_format_;
    }

    public void setDuration(int duration) {
        duration_ = duration;
    }

    public int getDuration() {
        return duration_;
    }

    public void setDlnaObjectID(String dlnaObjectID) {
        dlna_object_id_ = dlnaObjectID;
    }

    public String getDlnaObjectID() {
        return dlna_object_id_;
    }

    public void setServiceID(int serviceID) {
        service_id_ = serviceID;
    }

    public int getServiceID() {
        return service_id_;
    }

    public void setBroadcastType(int broadcastType) {
        broadcast_type_ = broadcastType;
    }

    public int getBroadcastType() {
        return broadcast_type_;
    }

    public void setChannelTableID(String channel_tableID) {
        channel_table_id_ = channel_tableID;
    }

    public String getChannelTableID() {
        return channel_table_id_;
    }

    public void setServerID(String serverID) {
        server_id_ = serverID;
    }

    public String getServerID() {
        return server_id_;
    }

    public void setLabel(String label) {
        label_ = label;
    }

    public String getLabel() {
        return label_;
    }

    public void setOffset(int offset) {
        offset_ = offset;
    }

    public int getOffset() {
        return offset_;
    }

    public void setRating(int rating) {
        rating_ = rating;
    }

    public int getRating() {
        return rating_;
    }

    public void setCopyQuality(int copyQuality) {
        copy_quality_ = copyQuality;
    }

    public int getCopyQuality() {
        return copy_quality_;
    }

    public void setProtection(int protection) {
        protection_ = protection;
    }

    public int getProtection() {
        return protection_;
    }

    public void setResumePos(int resumePos) {
        resume_pos_ = resumePos;
    }

    public int getResumePos() {
        return resume_pos_;
    }

    public void setDbPath(String dbPath) {
        db_path_ = dbPath;
    }

    public String getDbPath() {
        return db_path_;
    }

    public void setFilePath(String filePath) {
        file_path_ = filePath;
    }

    public String getFilePath() {
        return file_path_;
    }

    private int ca_program_info_ = 0;

    private String parentID_;
    private String upnp_class_;
    private String title_;
    private int[] genreCodes_;
    private String channel_name_;
    private String channel_number_;
    private long creation_time_;
    private String description_;
    private String long_description_;

    private String supposed_move_size_;
    private String url_;
    private int media_format_ = 0;

    private String dlna_object_id_;

    private int service_id_ = 0;

    private int broadcast_type_ = 0;

    private int duration_;

    private String channel_table_id_;
    private String server_id_;

    private String label_;

    private int offset_ = 0;

    private int rating_ = 0;

    private int copy_quality_ = 0;

    private int protection_ = 0;

    private int resume_pos_ = 0;

    /**
     * db_path_ starts as an empty string, but the Parcel constructor replaces it with whatever was
     * written, which is null if the sender held null.
     */
    private String db_path_ = "";

    private String file_path_;

    /**
     * Sets the defaults for a new item: media format AVC_TS_JP_AAC_T, parent id "20" and the video
     * item class string. All other fields keep their initializers, which means null strings and
     * array, 0 for numbers and an empty db path. Objects rebuilt from a Parcel never get these
     * defaults.
     */
    public LocalContentsParams() {
        this.media_format_ = AVC_TS_JP_AAC_T;
        parentID_ = "20";
        upnp_class_ = "object.item.videoItem";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method but not the other shifts every later read. For example, duration_ is
     * read after resume_pos_ and before db_path_, which matches its write position rather than its
     * declaration position.
     */
    public LocalContentsParams(Parcel source) {
        parentID_ = (source.readString());
        upnp_class_ = (source.readString());
        title_ = (source.readString());
        // createIntArray returns null when a null array was written, so a null genre list comes
        // back as null after the round trip.
        genreCodes_ = (source.createIntArray());
        channel_name_ = (source.readString());
        channel_number_ = (source.readString());
        creation_time_ = source.readLong();
        description_ = source.readString();
        long_description_ = source.readString();
        ca_program_info_ = source.readInt();
        supposed_move_size_ = source.readString();
        url_ = source.readString();
        media_format_ = source.readInt();
        dlna_object_id_ = source.readString();
        service_id_ = source.readInt();

        broadcast_type_ = source.readInt();

        channel_table_id_ = source.readString();
        server_id_ = source.readString();

        label_ = source.readString();
        offset_ = source.readInt();
        rating_ = source.readInt();
        copy_quality_ = source.readInt();
        protection_ = source.readInt();
        resume_pos_ = source.readInt();
        duration_ = source.readInt();
        db_path_ = source.readString();
        file_path_ = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parentID_);
        dest.writeString(upnp_class_);
        dest.writeString(title_);
        dest.writeIntArray(genreCodes_);
        dest.writeString(channel_name_);
        dest.writeString(channel_number_);
        dest.writeLong(creation_time_);
        dest.writeString(description_);
        dest.writeString(long_description_);
        dest.writeInt(ca_program_info_);
        dest.writeString(supposed_move_size_);
        dest.writeString(url_);
        dest.writeInt(media_format_);
        dest.writeString(dlna_object_id_);
        dest.writeInt(service_id_);
        dest.writeInt(broadcast_type_);
        dest.writeString(channel_table_id_);
        dest.writeString(server_id_);
        dest.writeString(label_);
        dest.writeInt(offset_);
        dest.writeInt(rating_);
        dest.writeInt(copy_quality_);
        dest.writeInt(protection_);
        dest.writeInt(resume_pos_);
        dest.writeInt(duration_);
        dest.writeString(db_path_);
        dest.writeString(file_path_);
    }

    /**
     * Lets Android's parcel readers, such as Parcel.readParcelable, rebuild instances through the
     * Parcel constructor. newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<LocalContentsParams> CREATOR = new Creator<LocalContentsParams>() {
        public LocalContentsParams createFromParcel(Parcel source) {
            return new LocalContentsParams(source);
        }

        public LocalContentsParams[] newArray(int size) {
            return new LocalContentsParams[size];
        }
    };
}
