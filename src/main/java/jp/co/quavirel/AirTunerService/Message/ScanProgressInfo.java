/*
 * Carries a scan's state plus its current and total progress counts through a Parcel. Setters fill
 * an instance on the sending side. writeToParcel flattens the state as its int code, followed by
 * the two counts. CREATOR rebuilds an instance through the Parcel constructor, which reads the
 * same three ints in the same order. Because the state travels as a number, it is mapped back to
 * an enum on read.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanProgressInfo implements Parcelable
{
    //==========================================================================
    // local definitions
    //--------------------------------------------------------------------------
    // 列挙型
    //--------------------------------------------------------------------------
    public enum ProgressState
    {
        /**
         * Each constant carries the int code that crosses the Parcel, and fromValue relies on
         * these codes being distinct.
         */
        UNKNOWN      (0),      /*<  0 : 不明                     */
        IN_PROGRESS  (1),      /*<  1 : スキャン実施中           */
        COMPLETE     (2),      /*<  2 : スキャン完了             */
        CANCELED     (3);      /*<  3 : スキャンキャンセル完了   */
        
        private int mValue;
        private ProgressState( final int value )
        {
            mValue = value;
        }
        public int toValue()
        {
            return mValue;
        }
        /**
         * Checks every constant and keeps the last one whose code matches. An unmatched code, such
         * as 7, yields UNKNOWN, so a bad int from a Parcel never throws.
         */
        public static ProgressState fromValue( final int value )
        {
            ProgressState ret = UNKNOWN;
            for ( ProgressState state : ProgressState.values() )
            {
                if ( state.toValue() == value )
                {
                    ret = state;
                }
            }
            return ret;
        }
    }

    //==========================================================================
    // variables
    //--------------------------------------------------------------------------
    // メンバ
    //--------------------------------------------------------------------------
    /**
     * 進捗状態
     */
    private ProgressState ProgressState_ = ProgressState.UNKNOWN;
    /**
     * 現在の進捗状況
     */
    private int ProgressCurrent_  = 0;
    /**
     * 進捗状況最大値
     */
    private int ProgressTotal_ = 0;

    //==========================================================================
    // local functions
    //--------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------
    public ScanProgressInfo(){}
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public static final Creator<ScanProgressInfo> CREATOR
        = new Creator() {
        // The raw Creator type makes these overrides return Object. They delegate to the typed
        // helpers below, which build one instance from the Parcel or an empty array of the
        // requested size.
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
        public ScanProgressInfo createInstance( Parcel source )
        {
            return new ScanProgressInfo( source );
        }
        public ScanProgressInfo[] createArray( int size )
        {
            return new ScanProgressInfo[size];
        }
    };
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public ScanProgressInfo( Parcel source )
    {
        // Reads must follow writeToParcel's order exactly: state code, then current, then total.
        // Since all three are plain ints, swapping two reads would silently exchange values.
        this.ProgressState_ = ProgressState.fromValue( source.readInt() );
        this.ProgressCurrent_ = source.readInt();
        this.ProgressTotal_ = source.readInt();
    }
    //--------------------------------------------------------------------------
    // メンバアクセス
    //--------------------------------------------------------------------------
    public void setProgressState( final ProgressState val )
    {
        // A null state is accepted here, but writeToParcel calls toValue on it, so the field must
        // be non-null before parceling.
        ProgressState_ = val;
    }
    public ProgressState getProgressState()
    {
        return ProgressState_;
    }
    
    public void setProgressCurrent( final int val )
    {
        ProgressCurrent_ = val;
    }
    public int getProgressCurrent()
    {
        return ProgressCurrent_;
    }
    public void setProgressTotal( final int val )
    {
        ProgressTotal_ = val;
    }
    public int getProgressTotal()
    {
        return ProgressTotal_;
    }

    // public functions
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    @Override
    public int describeContents()
    {
        // Zero declares that no file descriptors are among the contents.
        return 0;
    }
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Writes the enum's numeric code rather than its name, matching the fromValue read in the
        // Parcel constructor.
        dest.writeInt( this.ProgressState_.toValue() );
        dest.writeInt( this.ProgressCurrent_ );
        dest.writeInt( this.ProgressTotal_ );
    }
}
