/*
 * Collects the settings passed to the native manager through setVenenoParams: storage paths,
 * several device identifiers, a product-key flag and a database ID, all Parcelable. The default
 * constructor starts every string as empty rather than null and the flag as false. writeToParcel
 * and the Parcel constructor move the seven fields in one fixed order, with the boolean carried as
 * a one-element array through two private helpers. getApiLevel is not a field: it reads the
 * running device's SDK level on each call and is never written to the parcel.
 */
package jp.co.quavirel.AirTunerService;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class VenenoParams implements Parcelable {

    private String app_data_save_path_;
    private String deviceID_;
    private String serialNumber_;
    private String androidID_;
    private boolean useProductKey_;
    private String contents_database_id_;
    private String sd_card_root_path_;

    //////////////////////////////////////////////////////////////
    // App Data Save Path
    //////////////////////////////////////////////////////////////
    public void  setAppDataSavePath(String _path) {
        app_data_save_path_ = _path;
    }

    public String getAppDataSavePath() {
        return app_data_save_path_;
    }

    //////////////////////////////////////////////////////////////
    // Device ID
    //////////////////////////////////////////////////////////////
    public void   setDeviceID(String _deviceID) {
        deviceID_ = _deviceID;
    }

    public String getDeviceID() {
        return deviceID_;
    }

    //////////////////////////////////////////////////////////////
    // Serial Number
    //////////////////////////////////////////////////////////////
    public void   setSerialNumber(String _serialNumber) {
        serialNumber_ = _serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber_;
    }

    //////////////////////////////////////////////////////////////
    // Android ID
    //////////////////////////////////////////////////////////////
    public void   setAndroidID(String _androidID) {
        androidID_ = _androidID;
    }

    public String getAndroidID() {
        return androidID_;
    }

    //////////////////////////////////////////////////////////////
    // Use Product Key
    //////////////////////////////////////////////////////////////
    public void    setUseProductKey(boolean _useProductKey) {
        useProductKey_ = _useProductKey;
    }

    public boolean getUseProductKey() {
        return useProductKey_;
    }

    //////////////////////////////////////////////////////////////
    // Contents Database ID
    //////////////////////////////////////////////////////////////
    public void   setContentsDatabaseId(String _contents_database_id) {
        contents_database_id_ = _contents_database_id;
    }

    public String getContentsDatabaseId() {
        return contents_database_id_;
    }

    //////////////////////////////////////////////////////////////
    // SD card Root Path
    //////////////////////////////////////////////////////////////
    public void   setSdCardRootPath(String _sd_card_root_path) {
        sd_card_root_path_ = _sd_card_root_path;
    }

    public String getSdCardRootPath() {
        return sd_card_root_path_;
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    // Parcelizing
    public static final Parcelable.Creator<VenenoParams> CREATOR = new Parcelable.Creator<VenenoParams>() {
        public VenenoParams createFromParcel(Parcel in) {
            return new VenenoParams(in);
        }
        public VenenoParams[] newArray(int size) {
            return new VenenoParams[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor; strings set to null are
        // written and read back as null.
        dest.writeString(app_data_save_path_);
        dest.writeString(deviceID_);
        dest.writeString(serialNumber_);
        dest.writeString(androidID_);
        // The boolean sits between androidID_ and contents_database_id_ on both sides; moving it
        // in one place only shifts every later field.
        writeBoolean(dest, useProductKey_);
        dest.writeString(contents_database_id_);
        dest.writeString(sd_card_root_path_);
    }

    /**
     * readBooleanArray fills a caller-sized array and expects the length written to match, so this
     * must stay in step with writeBoolean's one-element array.
     */
    private boolean readBoolean(Parcel in) {
        boolean[] booleanValue = new boolean[1];
        in.readBooleanArray(booleanValue);
        return booleanValue[0];
    }

    /**
     * Wraps the flag in a length-one array so the matching readBoolean can size its buffer to one.
     */
    private void writeBoolean(Parcel out, boolean value) {
        boolean[] booleanValue = new boolean[1];
        booleanValue[0] = value;
        out.writeBooleanArray(booleanValue);
    }

    public VenenoParams() {
        // Empty strings, not null, so a fresh object parcels and reaches callers without null
        // values.
        app_data_save_path_      = "";
        deviceID_                = "";
        serialNumber_            = "";
        androidID_               = "";
        useProductKey_           = false;
        contents_database_id_    = "";
        sd_card_root_path_       = "";
    }

    public VenenoParams(Parcel in) {
        // Reads in exactly the order writeToParcel wrote; a parcel written with a different field
        // layout would misassign values.
        app_data_save_path_   = in.readString();
        deviceID_             = in.readString();
        serialNumber_         = in.readString();
        androidID_            = in.readString();
        useProductKey_        = readBoolean(in);
        contents_database_id_ = in.readString();
        sd_card_root_path_    = in.readString();
    }
}
