/*
 * Holds one maker-ID string plus a list of entries, each pairing a maker ID with a name and an int
 * ID, and flattens them into a Parcel. writeToParcel emits the single string, then the entry
 * count, then each entry's three fields. The Parcel constructor reads the count first and uses it
 * to drive its loop, so both sides must keep that layout. Entries are only ever appended, either
 * via SetTsRmpMakerId or while unparceling.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SoftCasInfo implements Parcelable
{
    //==========================================================================
    // local definitions
    //--------------------------------------------------------------------------
    public class TsRmpMakerIdInfo
    {
        public String MakerId;
        public String TsName;
        public int TsId;
    }


    //==========================================================================
    // variables
    //--------------------------------------------------------------------------
    // メンバ
    //--------------------------------------------------------------------------
    private String originalRmpMakerId_;
    /**
     * Keeps insertion order, which is preserved across parceling. Duplicates are not filtered, so
     * adding the same triple twice yields two entries.
     */
    private List<TsRmpMakerIdInfo> tsRmpMakerIdDict_ = new ArrayList<TsRmpMakerIdInfo>();

    //==========================================================================
    // local functions
    //--------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------
    public SoftCasInfo(){}
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public static final Creator<SoftCasInfo> CREATOR
            = new Creator() {
        @Override
        public Object createFromParcel( Parcel source )
        {
            return createInstance( source );
        }
        @Override
        public Object[] newArray( int size )
        {
            return createArray( size );
        }
        public SoftCasInfo createInstance( Parcel source )
        {
            return new SoftCasInfo( source );
        }
        public SoftCasInfo[] createArray( int size )
        {
            return new SoftCasInfo[size];
        }
    };
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public SoftCasInfo( Parcel source )
    {
        this.originalRmpMakerId_ = source.readString();
        // The count written first tells the loop how many triples follow. With zero, the loop is
        // skipped and the list stays empty.
        final int numOfDict = source.readInt();
        for ( int i = 0; i < numOfDict; i++ )
        {
            final TsRmpMakerIdInfo info = new TsRmpMakerIdInfo();
            info.MakerId = source.readString();
            info.TsName = source.readString();
            info.TsId = source.readInt();
            tsRmpMakerIdDict_.add( info );
        }
    }

    //--------------------------------------------------------------------------
    // メンバアクセス
    //--------------------------------------------------------------------------
    public void SetOriginalRmpMakerId( final String val )
    {
        originalRmpMakerId_ = val;
    }
    public String GetOriginalRmpMakerId()
    {
        return originalRmpMakerId_;
    }

    /**
     * Appends a new entry on every call rather than replacing an existing one, so three calls give
     * GetNumOfTsRmpMakerId a result of three.
     */
    public void SetTsRmpMakerId( final String makerId, final String tsName, final int tsId )
    {
        final TsRmpMakerIdInfo info = new TsRmpMakerIdInfo();
        info.MakerId = makerId;
        info.TsName = tsName;
        info.TsId = tsId;
        tsRmpMakerIdDict_.add( info );
    }

    public int GetNumOfTsRmpMakerId()
    {
        return tsRmpMakerIdDict_.size();
    }

    /**
     * Returns the backing list itself, so additions or removals by the caller change what
     * writeToParcel later emits.
     */
    public List<TsRmpMakerIdInfo> GetTsRmpMakerIdInfo()
    {
        return tsRmpMakerIdDict_;
    }


    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // A null string is allowed here: Parcel writes a null marker, and readString returns null
        // on the other side.
        dest.writeString( this.originalRmpMakerId_ );
        dest.writeInt( tsRmpMakerIdDict_.size() );
        for ( TsRmpMakerIdInfo info : tsRmpMakerIdDict_ )
        {
            dest.writeString( info.MakerId );
            dest.writeString( info.TsName );
            dest.writeInt( info.TsId );
        }
    }
}
