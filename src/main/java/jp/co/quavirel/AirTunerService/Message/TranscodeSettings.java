/*
 * Bundles an output resolution choice and four bit-rate integers into a Parcel for transfer. The
 * resolution goes over as its int code and the four rates as raw ints, in the fixed order
 * resolution, conformance, max, min, average. The Parcel constructor reads them back in that order
 * and maps the code back to an enum. No check ties the rates to one another, so a minimum above
 * the maximum is carried as given.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class TranscodeSettings implements Parcelable
{
    //==========================================================================
    // local definitions
    //--------------------------------------------------------------------------
    // 列挙型
    //--------------------------------------------------------------------------
    public enum StreamResolutionT {
        /**
         * The int codes in parentheses are what cross the Parcel; they follow declaration order
         * from 0 to 3.
         */
        RESOLUTION_1280x720p(0),      /*<    1280 x 720        */
        RESOLUTION_720x480p(1),       /*<    720 x 480         */
        RESOLUTION_704x480p(2),       /*<    704 x 480         */
        RESOLUTION_320x240p(3);       /*<    320 x 240         */
        
        private int mValue;

        private StreamResolutionT( final int value )
        {
            mValue = value;
        }

        public int toValue()
        {
            return mValue;
        }

        /**
         * Returns the constant whose code equals value. Any code outside 0 to 3, such as 9 or -1,
         * falls back to RESOLUTION_1280x720p, which matches the field's default.
         */
        public static StreamResolutionT fromValue( final int value )
        {
            StreamResolutionT ret = RESOLUTION_1280x720p;
            for ( StreamResolutionT resolution : StreamResolutionT.values() )
            {
                if ( resolution.toValue() == value )
                {
                    ret = resolution;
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
    private StreamResolutionT streamResolution_ = StreamResolutionT.RESOLUTION_1280x720p;
    /**
     * The four rates default to 0 until set. Their unit is not fixed by this class, which stores
     * and transfers them unchanged.
     */
    private int conformanceBitRate_;
    private int maxBitRate_;
    private int minBitRate_;
    private int aveBitRate_;

    //==========================================================================
    // local functions
    //--------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------
    public TranscodeSettings(){}

    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public static final Creator< TranscodeSettings > CREATOR
        = new Creator()
    {
        // The raw Creator's overrides return Object types and hand off to the typed helpers, which
        // build one instance from the Parcel or an empty array of the requested size.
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
        public TranscodeSettings createInstance( Parcel source )
        {
            return new TranscodeSettings( source );
        }
        public TranscodeSettings[] createArray( int size )
        {
            return new TranscodeSettings[size];
        }
    };
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public TranscodeSettings( Parcel source )
    {
        // Read order must mirror writeToParcel. Since the four rates are all ints, a mismatch
        // would shift values into the wrong fields without any error.
        this.streamResolution_ = StreamResolutionT.fromValue( source.readInt() );
        this.conformanceBitRate_ = source.readInt();
        this.maxBitRate_ = source.readInt();
        this.minBitRate_ = source.readInt();
        this.aveBitRate_ = source.readInt();
    }

    //--------------------------------------------------------------------------
    // メンバアクセス
    //--------------------------------------------------------------------------
    public void setStreamResolution( final StreamResolutionT val )
    {
        // Null is accepted here, but writeToParcel calls toValue on it, so a resolution must be
        // set before parceling.
        streamResolution_ = val;
    }
    public StreamResolutionT getStreamResolution()
    {
        return streamResolution_;
    }

    /**
     * Like the other rate setters, this stores the value with no range check, so negative rates
     * are kept and parceled.
     */
    public void setConformanceBitRate( int conformanceBitRate )
    {
        this.conformanceBitRate_ = conformanceBitRate;
    }
    public int getConformanceBitRate()
    {
        return conformanceBitRate_;
    }

    public void setMaxBitRate( int maxBitRate )
    {
        this.maxBitRate_ = maxBitRate;
    }
    public int getMaxBitRate()
    {
        return maxBitRate_;
    }

    public void setMinBitRate( int minBitRate )
    {
        this.minBitRate_ = minBitRate;
    }
    public int getMinBitRate()
    {
        return minBitRate_;
    }

    public void setAveBitRate( int aveBitRate )
    {
        this.aveBitRate_ = aveBitRate;
    }
    public int getAveBitRate()
    {
        return aveBitRate_;
    }

    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    @Override
    public int describeContents()
    {
        // Zero means no file descriptors are written.
        return 0;
    }
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Writes the resolution code first, then the conformance, max, min and average rates, for
        // five ints in total.
        dest.writeInt( this.streamResolution_.toValue() );
        dest.writeInt( this.conformanceBitRate_ );
        dest.writeInt( this.maxBitRate_ );
        dest.writeInt( this.minBitRate_ );
        dest.writeInt( this.aveBitRate_ );
    }
}
