/*
 * Carries a local and a remote address string across process boundaries as an Android Parcelable.
 * writeToParcel stores both strings, and the Parcel constructor reads them back in the same order.
 * CREATOR is the hook the framework uses to rebuild instances and arrays on the receiving side.
 */
package jp.co.quavirel.AirTunerService;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudLoginInfo implements Parcelable {

    /**
     * The framework looks this static field up by name; createFromParcel and newArray only
     * delegate to read and allocate.
     */
    public static final Creator<CloudLoginInfo> CREATOR = new Creator<CloudLoginInfo>() {
        public CloudLoginInfo[] allocate (int size) {
            return new CloudLoginInfo[size];
        }

        public CloudLoginInfo read (Parcel in) {
            return new CloudLoginInfo(in);
        }

        @Override
        public CloudLoginInfo createFromParcel(Parcel source) {
            return read(source);
        }

        @Override
        public CloudLoginInfo[] newArray(int size) {
            return allocate(size);
        }
    };

    /*
     * (非 Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    private String localAddr_;
    private String remoteAddr_;

    /**
     * @return local address
     */
    public String getLocalAddress() {
        return localAddr_;
    }

    /**
     * @param localAddr: local address
     */
    public void setLocalAddress(String localAddr) {
        this.localAddr_ = localAddr;
    }

    /**
     * @return remote address
     */
    public String getRemoteAddress() {
        return remoteAddr_;
    }

    /**
     * @param remoteAddr: remote address
     */
    public void setRemoteAddress(String remoteAddr) {
        this.remoteAddr_ = remoteAddr;
    }

    public CloudLoginInfo() {}

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Write order must match the read order in the Parcel constructor, local first then
        // remote, otherwise the two addresses come back swapped.
        dest.writeString(localAddr_);
        dest.writeString(remoteAddr_);
    }

    public CloudLoginInfo(Parcel in) {
        this.localAddr_= in.readString();
        this.remoteAddr_ = in.readString();
    }
}
