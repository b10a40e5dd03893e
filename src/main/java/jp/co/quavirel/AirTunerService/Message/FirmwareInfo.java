package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Firmware information.
 */
public class FirmwareInfo implements Parcelable {

    /**
     * The required app version is kept as three separate parts. For example, 2.10.3 is major 2,
     * minor 10, subminor 3.
     */
    private int app_require_major_version_;
    private int app_require_minor_version_;
    private int app_require_subminor_version_;

    /** Directory to save firmware-file */
    private String save_directory_;
    /** Firmware file url for AND Tuner if necessary */
    private String and_url_;
    /** Firmware file url for Root Tuner if necessary */
    private String root_url_;

    /** Network direct tuner firmware flag */
    private boolean direct_tuner_firmware_;

    /**
     * Constructor.
     */
    public FirmwareInfo() {
        // These defaults hold until the setters are called: version 0.0.0, no directory or URLs,
        // and not a network direct tuner firmware.
        app_require_major_version_ = 0;
        app_require_minor_version_ = 0;
        app_require_subminor_version_ = 0;
        save_directory_ = null;
        and_url_ = null;
        root_url_ = null;
        direct_tuner_firmware_ = false;
    }

    /**
     * Set required App version.
     * @param major_version major version
     * @param minor_version minor version
     * @param subminor_version subminor version
     */
    public void setAppRequireVersion(int major_version, int minor_version, int subminor_version) {
        // All three parts are replaced together, so no version part keeps an older value.
        app_require_major_version_ = major_version;
        app_require_minor_version_ = minor_version;
        app_require_subminor_version_ = subminor_version;
    }
    /*
     * Get App Require Major Version
     */
    public int getAppRequireMajorVersion() {
        return app_require_major_version_;
    }
    /*
     * Get App Require Minor Version
     */
    public int getAppRequireMinorVersion() {
        return app_require_minor_version_;
    }
    /*
     * Get App Require Subminor Version
     */
    public int getAppRequireSubminorVersion() {
        return app_require_subminor_version_;
    }

    /**
     * Set Firmware File Directory.
     * @param url directory
     */
    public void SetSaveDirectory(String url) {
        save_directory_ = url;
    }
    /*
     * Get Save Directory
     */
    public String getSaveDirectory() {
        return save_directory_;
    }


    /**
     * Set firmware file url for AND Tuner.
     * @param fw_url url
     */
    public void setAndUrl(String fw_url) {
        and_url_ = fw_url;
    }
    /*
     * Get firmware file url for AND Tuner
     */
    public String getAndUrl() {
        return and_url_;
    }

    /**
     * Set firmware file url for Root Tuner.
     * @param fw_url url
     */
    public void setRootUrl(String fw_url) {
        root_url_ = fw_url;
    }
    /*
     * Get firmware file url for Root Tuner
     */
    public String getRootUrl() {
        return root_url_;
    }

    /**
     * Set DirectTunerFirmware.
     * @param direct_tuner_firmware flag
     */
    public void setNetworkDirectTunerFirmware(boolean direct_tuner_firmware) {
        direct_tuner_firmware_ = direct_tuner_firmware;
    }
    /*
     * Get DirectTunerFirmware
     */
    public boolean isNetworkDirectTunerFirmware() {
        return direct_tuner_firmware_;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field. A new field must go at
        // the same position in both.
        dest.writeInt(app_require_major_version_);
        dest.writeInt(app_require_minor_version_);
        dest.writeInt(app_require_subminor_version_);
        // writeString accepts null, so an unset directory or URL is sent as null and read back as
        // null.
        dest.writeString(save_directory_);
        dest.writeString(and_url_);
        dest.writeString(root_url_);
        // The flag travels as an int: 1 for true, 0 for false.
        dest.writeInt(direct_tuner_firmware_ ? 1 : 0);
    }

    /**
     * Compatibility with Parcelable.Creator<FirmwareInfo>
     */
    public static final Parcelable.Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
        public FirmwareInfo createFromParcel(Parcel in) {
            return new FirmwareInfo(in);
        }

        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };

    /**
     * Constructor
     * @param in Parcel
     */
    public FirmwareInfo(Parcel in) {
        app_require_major_version_ = in.readInt();
        app_require_minor_version_ = in.readInt();
        app_require_subminor_version_ = in.readInt();
        save_directory_ = in.readString();
        and_url_ = in.readString();
        root_url_ = in.readString();
        // Any nonzero value reads as true, which matches the 1 written for true.
        direct_tuner_firmware_ = (in.readInt() != 0) ? true : false;
    }
}
