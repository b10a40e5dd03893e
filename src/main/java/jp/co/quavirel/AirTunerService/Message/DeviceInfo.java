/*
 * Parcelable description of one tuner, built either from a URL and UDN or from a Parcel.
 * Connection data, identity data and per-drive figures are set through setters. The numbered
 * accessors pick drive 1 or 2 by number, getStorageNumberList decides from mStorageState2 which
 * drives exist, and getSumOfStorageTotalByte adds totals over that list. writeToParcel and the
 * Parcel constructor move all fields in one fixed order, so both must change together.
 */
package jp.co.quavirel.AirTunerService.Message;

import java.util.ArrayList;
import java.util.List;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tuner as the app knows it: how to reach it (URL, UDN, ports, pairing key), what it is
 * (names, version, MAC addresses) and its two recording drives. Travels under the key "DeviceInfo".
 */
public class DeviceInfo implements Parcelable {

    /**
     * Both drive states travel as ordinals, so the order of these constants is part of the parcel
     * format.
     */
    public enum StrageState {
        NOT_CONNECTED,
        NOT_INITIALIZED,
        USEABLE,
    }

    /**
     * mUrl and mUDN have no setters; only the two constructors assign them.
     */
    private String mUrl;
    private String mUDN;
    private int mDeviceType;
    /**
     * Byte-array setters and getters store and return the caller's array itself, with no copy and
     * no length check.
     */
    private byte[] mClientIpAddress;
    private byte[] mClientMacAddress;
    private byte[] mPairingKey;
    /**
     * No code here checks that mEventingPort lies between mMinEventingPort and mMaxEventingPort.
     */
    private int mEventingPort;
    private int mMinEventingPort;
    private int mMaxEventingPort;
    private int mUpnpPort;
    private int mStreamPort;
    /**
     * Has a getter but no setter, so it stays false unless a Parcel supplies a non-zero value.
     */
    private boolean mAppOutsideService;
    /**
     * Settable and parcelled but with no getter in this class.
     */
    private long[] mPictLevelRange;

    private String mFriendlyName;
    private String mModelName;
    /**
     * mModelNumber likewise has a setter and is parcelled, yet has no getter.
     */
    private String mModelNumber;
    private String mSerialNumber;
    private String mVersion;
    private byte[] mMacAddress2GHz;
    private byte[] mMacAddress5GHz;
    private byte[] mMacAddressEther;
    private boolean mAttenuator;

    private StrageState mStorageState = StrageState.NOT_CONNECTED;
    /**
     * Int counters and long *Byte counts per drive are independent; nothing keeps Used plus Free
     * equal to Total.
     */
    private int mStorageTotal;
    private int mStorageUsed;
    private int mStorageFree;
    private int mStorageAssumedBitrate;
    private long mStorageTotalByte;
    private long mStorageUsedByte;
    private long mStorageFreeByte;
    /**
     * Second-drive state; while it is NOT_CONNECTED, drive 2 is left out of getStorageNumberList
     * and of the total sum.
     */
    private StrageState mStorageState2 = StrageState.NOT_CONNECTED;
    private int mStorageTotal2;
    private int mStorageUsed2;
    private int mStorageFree2;
    private int mStorageAssumedBitrate2;
    private long mStorageTotalByte2;
    private long mStorageUsedByte2;
    private long mStorageFreeByte2;

    /**
     * Every other field starts as 0, false or null, and both drive states start as NOT_CONNECTED.
     */
    public DeviceInfo(String url, String udn) {
        mUrl = url;
        mUDN = udn;
    }

    public String GetUrl() { return mUrl; }
    public String GetUDN() { return mUDN; }
    public int GetDeviceType() { return mDeviceType; }
    public void SetDeviceType(int type) { mDeviceType = type; }
    public byte[] GetClientIpAddress() { return mClientIpAddress; }
    public void SetClientIpAddress(byte[] address) { mClientIpAddress = address; }
    public byte[] GetClientMacAddress() { return mClientMacAddress; }
    public void SetClientMacAddress(byte[] address) { mClientMacAddress = address; }
    public byte[] GetPairingKey() { return mPairingKey; }
    public void SetPairingKey(byte[] key) { mPairingKey = key; }
    public int GetEventingPort() { return mEventingPort; }
    public void SetEventingPort(int port) { mEventingPort = port; }
    public int GetMinEventingPort() { return mMinEventingPort; }
    public void SetMinEventingPort(int port) { mMinEventingPort = port; }
    public int GetMaxEventingPort() { return mMaxEventingPort; }
    public void SetMaxEventingPort(int port) { mMaxEventingPort = port; }
    public int GetUpnpPort() { return mUpnpPort; }
    public void SetUpnpPort(int port) { mUpnpPort = port; }
    public int GetStreamPort() { return mStreamPort; }
    public void SetStreamPort(int port) { mStreamPort = port; }
    public boolean GetAppOutsideService() { return mAppOutsideService; }
    public void SetPictLevelRange(long[] range) { mPictLevelRange = range; }

    public String GetFriendlyName() { return mFriendlyName; }
    public void SetFriendlyName(String name) { mFriendlyName = name; }
    public String GetModelName() { return mModelName; }
    public void SetModelName(String name) { mModelName = name; }
    public void SetModelNumber(String number) { mModelNumber = number; }
    public String GetSerialNumber() { return mSerialNumber; }
    public void SetSerialNumber(String number) { mSerialNumber = number; }
    public String GetVersion() { return mVersion; }
    public void SetVersion(String version) { mVersion = version; }
    public byte[] GetMacAddress2GHz() { return mMacAddress2GHz; }
    public void SetMacAddress2GHz(byte[] address) { mMacAddress2GHz = address; }
    public byte[] GetMacAddress5GHz() { return mMacAddress5GHz; }
    public void SetMacAddress5GHz(byte[] address) { mMacAddress5GHz = address; }
    public byte[] GetMacAddressEther() { return mMacAddressEther; }
    public void SetMacAddressEther(byte[] address) { mMacAddressEther = address; }
    public boolean GetAttenuator() { return mAttenuator; }
    public void SetAttenuator(boolean attenuator) { mAttenuator = attenuator; }

    public StrageState GetStorageState() { return mStorageState; }
    public void SetStorageState(StrageState state) { mStorageState = state; }
    public int GetStorageTotal() { return mStorageTotal; }
    public void SetStorageTotal(int value) { mStorageTotal = value; }
    public int GetStorageUsed() { return mStorageUsed; }
    public void SetStorageUsed(int value) { mStorageUsed = value; }
    public int GetStorageFree() { return mStorageFree; }
    public void SetStorageFree(int value) { mStorageFree = value; }
    public int GetStorageAssumedBitrate() { return mStorageAssumedBitrate; }
    public void SetStorageAssumedBitrate(int value) { mStorageAssumedBitrate = value; }
    public long GetStorageTotalByte() { return mStorageTotalByte; }
    public void SetStorageTotalByte(long value) { mStorageTotalByte = value; }
    public long GetStorageUsedByte() { return mStorageUsedByte; }
    public void SetStorageUsedByte(long value) { mStorageUsedByte = value; }
    public long GetStorageFreeByte() { return mStorageFreeByte; }
    public void SetStorageFreeByte(long value) { mStorageFreeByte = value; }

    /**
     * Drive-2 values have lower-case setters and no named getters; they are read only through the
     * numbered accessors such as getStorageTotalByte(2).
     */
    public void setStorageState2(StrageState state) { mStorageState2 = state; }
    public void setStorageTotal2(int value) { mStorageTotal2 = value; }
    public void setStorageUsed2(int value) { mStorageUsed2 = value; }
    public void setStorageFree2(int value) { mStorageFree2 = value; }
    public void setStorageAssumedBitrate2(int value) { mStorageAssumedBitrate2 = value; }
    public void setStorageTotalByte2(long value) { mStorageTotalByte2 = value; }
    public void setStorageUsedByte2(long value) { mStorageUsedByte2 = value; }
    public void setStorageFreeByte2(long value) { mStorageFreeByte2 = value; }

    /**
     * Drive numbers as recordings carry them (storageNumber): 1 always, 2 when a second drive is
     * attached.
     */
    public Iterable<Integer> getStorageNumberList() {
        // A fresh list is built on each call, so callers may change it without touching this
        // object.
        List<Integer> list = new ArrayList<Integer>();
        list.add(1);
        // NOT_INITIALIZED counts as attached too; only NOT_CONNECTED drops drive 2, giving [1] or
        // [1, 2].
        if (mStorageState2 != StrageState.NOT_CONNECTED) {
            list.add(2);
        }
        return list;
    }

    public StrageState getStorageState(int number) {
        // Any number other than 2, including 0, 1, 3 or a negative one, selects drive 1.
        return (number == 2) ? mStorageState2 : mStorageState;
    }

    /**
     * Same selection rule as getStorageState(int): 2 picks the second drive, anything else the
     * first.
     */
    public long getStorageTotalByte(int number) {
        return (number == 2) ? mStorageTotalByte2 : mStorageTotalByte;
    }

    public long getStorageUsedByte(int number) {
        return (number == 2) ? mStorageUsedByte2 : mStorageUsedByte;
    }

    public long getStorageFreeByte(int number) {
        return (number == 2) ? mStorageFreeByte2 : mStorageFreeByte;
    }

    /**
     * Example: drive 1 total 500 and drive 2 total 1000 with drive 2 USEABLE gives 1500; with
     * drive 2 NOT_CONNECTED it gives 500, whatever mStorageTotalByte2 holds.
     */
    public long getSumOfStorageTotalByte() {
        long sum = 0;
        for (Integer i : getStorageNumberList()) {
            sum += getStorageTotalByte(i.intValue());
        }
        return sum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeString(mUrl);
        dest.writeString(mUDN);
        dest.writeInt(mDeviceType);
        // writeByteArray records null as a length of -1, and createByteArray turns that back into
        // null, so unset arrays round-trip as null.
        dest.writeByteArray(mClientIpAddress);
        dest.writeByteArray(mClientMacAddress);
        dest.writeByteArray(mPairingKey);
        dest.writeInt(mEventingPort);
        dest.writeInt(mMinEventingPort);
        dest.writeInt(mMaxEventingPort);
        dest.writeInt(mUpnpPort);
        dest.writeInt(mStreamPort);
        // Booleans go as 1 or 0; the reader treats any non-zero int as true.
        dest.writeInt(mAppOutsideService ? 1 : 0);
        // A null range round-trips as null through writeLongArray and createLongArray.
        dest.writeLongArray(mPictLevelRange);
        dest.writeString(mFriendlyName);
        dest.writeString(mModelName);
        dest.writeString(mModelNumber);
        dest.writeString(mSerialNumber);
        dest.writeString(mVersion);
        dest.writeByteArray(mMacAddress2GHz);
        dest.writeByteArray(mMacAddress5GHz);
        dest.writeByteArray(mMacAddressEther);
        dest.writeInt(mAttenuator ? 1 : 0);
        // The state is written as its ordinal; see the StrageState note on constant order.
        dest.writeInt(mStorageState.ordinal());
        dest.writeInt(mStorageTotal);
        dest.writeInt(mStorageUsed);
        dest.writeInt(mStorageFree);
        dest.writeInt(mStorageAssumedBitrate);
        dest.writeLong(mStorageTotalByte);
        dest.writeLong(mStorageUsedByte);
        dest.writeLong(mStorageFreeByte);
        // The second-drive block follows the first in the same field order, so both halves read
        // back symmetrically.
        dest.writeInt(mStorageState2.ordinal());
        dest.writeInt(mStorageTotal2);
        dest.writeInt(mStorageUsed2);
        dest.writeInt(mStorageFree2);
        dest.writeInt(mStorageAssumedBitrate2);
        dest.writeLong(mStorageTotalByte2);
        dest.writeLong(mStorageUsedByte2);
        dest.writeLong(mStorageFreeByte2);
    }

    /**
     * Android uses CREATOR to rebuild instances, including arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a mismatch silently shifts every
     * later value.
     */
    public DeviceInfo(Parcel in) {
        mUrl = in.readString();
        mUDN = in.readString();
        mDeviceType = in.readInt();
        mClientIpAddress = in.createByteArray();
        mClientMacAddress = in.createByteArray();
        mPairingKey = in.createByteArray();
        mEventingPort = in.readInt();
        mMinEventingPort = in.readInt();
        mMaxEventingPort = in.readInt();
        mUpnpPort = in.readInt();
        mStreamPort = in.readInt();
        mAppOutsideService = in.readInt() != 0;
        mPictLevelRange = in.createLongArray();
        mFriendlyName = in.readString();
        mModelName = in.readString();
        mModelNumber = in.readString();
        mSerialNumber = in.readString();
        mVersion = in.readString();
        mMacAddress2GHz = in.createByteArray();
        mMacAddress5GHz = in.createByteArray();
        mMacAddressEther = in.createByteArray();
        mAttenuator = in.readInt() != 0;
        // An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException instead of falling back to
        // a default state.
        mStorageState = StrageState.values()[in.readInt()];
        mStorageTotal = in.readInt();
        mStorageUsed = in.readInt();
        mStorageFree = in.readInt();
        mStorageAssumedBitrate = in.readInt();
        mStorageTotalByte = in.readLong();
        mStorageUsedByte = in.readLong();
        mStorageFreeByte = in.readLong();
        // The drive 2 state is read the same way; its value then decides getStorageNumberList for
        // the rebuilt object.
        mStorageState2 = StrageState.values()[in.readInt()];
        mStorageTotal2 = in.readInt();
        mStorageUsed2 = in.readInt();
        mStorageFree2 = in.readInt();
        mStorageAssumedBitrate2 = in.readInt();
        mStorageTotalByte2 = in.readLong();
        mStorageUsedByte2 = in.readLong();
        mStorageFreeByte2 = in.readLong();
    }
}
