/*
 * Carries one tunnel's settings, a port, a host port, an entry kind and a crypto mode, and makes
 * them Parcelable so they can cross process boundaries. writeToParcel and the Parcel constructor
 * move the four ints in the same fixed order, and CREATOR ties the two together for the Android
 * framework.
 */
package jp.co.quavirel.AirTunerService;

import android.os.Parcel;
import android.os.Parcelable;

public class TunnelInfo implements android.os.Parcelable {

    // TunnelEntry type.
    public class TunnelEntry {
        /**
         * Values for the entry field; setTunnelEntry accepts any int and does not check against
         * them.
         */
        public static final int TUNNEL_ENTRY_LOCAL  = 0;
        public static final int TUNNEL_ENTRY_REMOTE = 1;
    }

    // TunnelCrypto.
    public class TunnelCrypto{
        /**
         * Values for the crypto field, likewise unchecked by setTunnelCrypto.
         */
        public static final int TUNNEL_CRYPTO_NONE  = 0;
        public static final int TUNNEL_CRYPTO_READ  = 1;
        public static final int TUNNEL_CRYPTO_WRITE = 2;
    }

    private int    port_;
    private int    hostPort_;
    private int    entry_;
    private int    crypto_;

    public int getPort() {
        return port_;
    }
    public void setPort(int _port) {
        port_ = _port;
    }

    public int getHostPort() {
        return hostPort_;
    }
    public void setHostPort(int _hostPort) {
        hostPort_ = _hostPort;
    }

    public int  getTunnelEntry() {
        return entry_;
    }
    public void setTunnelEntry(int _entry) {
        entry_ = _entry;
    }

    public int  getTunnelCrypto() {
        return crypto_;
    }
    public void setTunnelCrypto(int _crypto) {
        crypto_ = _crypto;
    }

    // Parcelizing
    public static final Parcelable.Creator<TunnelInfo> CREATOR = new Parcelable.Creator<TunnelInfo>() {
        public TunnelInfo createFromParcel(Parcel in) {
            return new TunnelInfo(in);
        }
        public TunnelInfo[] newArray(int size) {
            return new TunnelInfo[size];
        }
    };
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the read order in the Parcel constructor; swapping two lines on
        // one side only would silently swap values on the receiving side.
        dest.writeInt(port_);
        dest.writeInt(hostPort_);
        dest.writeInt(entry_);
        dest.writeInt(crypto_);
    }

    public TunnelInfo() {
    }
    public TunnelInfo(Parcel in) {
        port_     = in.readInt();
        hostPort_ = in.readInt();
        entry_    = in.readInt();
        crypto_   = in.readInt();
    }
}
