/*
 * Holds seven read-only values that are set once, either by the full constructor or from a Parcel;
 * only getters are offered. writeToParcel emits them as an int, three longs, then three ints, and
 * the Parcel constructor reads the same sequence back.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class TunerInfo implements Parcelable
{
    private char mStatus;
    private long mCN;
    private long mBER;
    private long mPER;
    private int  mRfAgc;
    private int  mIfAgc;
    private int  mReceiveLevel;

    public char GetStatus()         { return mStatus; }
    public long GetCN()             { return mCN; }
    public long GetBER()            { return mBER; }
    public long GetPER()            { return mPER; }
    public int GetRfAgc()          { return mRfAgc; }
    public int GetIfAgc()          { return mIfAgc; }
    public int GetReceiveLevel()   { return mReceiveLevel; }


    public static final Creator<TunerInfo> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return createInstance(source);
        }
        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
        public TunerInfo createInstance(Parcel source) {
            return new TunerInfo(source);
        }
        public TunerInfo[] createArray(int size) {
            return new TunerInfo[size];
        }
    };
    
    @Override
    public int describeContents() {
       return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The char is widened to an int here and cast back to char on read. Any char value
        // survives the round trip because it fits in an int.
        dest.writeInt(mStatus);
        dest.writeLong(mCN);
        dest.writeLong(mBER);
        dest.writeLong(mPER);
        dest.writeInt(mRfAgc);
        dest.writeInt(mIfAgc);
        dest.writeInt(mReceiveLevel);
    }


    public TunerInfo( final char status, final long cn, final long ber, final long per, final int rfgc, final int ifgc, final int receivelevel ) {
        mStatus = status;
        mCN = cn;
        mBER = ber;
        mPER = per;
        mRfAgc = rfgc;
        mIfAgc = ifgc;
        mReceiveLevel = receivelevel;
    }
    /**
     * Must read in writeToParcel's order: one int, three longs, three ints. Swapping a readInt
     * with a readLong would misalign every later field.
     */
    public TunerInfo(Parcel source) {
        mStatus = (char)source.readInt();
        mCN = source.readLong();
        mBER = source.readLong();
        mPER = source.readLong();
        mRfAgc = source.readInt();
        mIfAgc = source.readInt();
        mReceiveLevel = source.readInt();
    }

}
