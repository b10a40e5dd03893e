/*
 * Holds a network configuration and moves it through a Parcel. It covers a mode, a DHCP flag, four
 * 4-byte address arrays, a 2 GHz and a 5 GHz channel, an SSID and passphrase, and a band choice.
 * Setters fill an instance, and writeToParcel flattens the fields in declaration order. The Parcel
 * constructor reads them back in that same order, turning enum codes and the flag back into typed
 * values. Both enums decode unknown codes to their first constant, so a bad int never throws.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiSettings implements Parcelable
{
    //==========================================================================
    // local definitions
    //--------------------------------------------------------------------------
    // 列挙型
    //--------------------------------------------------------------------------
    public enum ModeSettingT
    {
        /**
         * The codes in parentheses are what cross the Parcel; fromValue below maps them back.
         */
        AUTO_MODE( 0 ),           /* 自動判別 */
        STAND_ALONE_MODE( 1 ),    /* STAND ALONEモード */
        AP_MODE( 2 ),             /* AP モード */
        ST_MODE( 3 );             /* ST モード */

        private int mValue;
        private ModeSettingT( final int value )
        {
            mValue = value;
        }
        /**
         * Private, yet still callable from writeToParcel, because an enclosing class may use
         * private members of its nested enum.
         */
        private int toValue()
        {
            return mValue;
        }
        /**
         * Matches by code and defaults to AUTO_MODE. For example, 3 gives ST_MODE while 4 gives
         * AUTO_MODE.
         */
        public static ModeSettingT fromValue( final int value )
        {
            ModeSettingT ret = AUTO_MODE;
            for ( ModeSettingT mode : ModeSettingT.values() )
            {
                if ( mode.toValue() == value )
                {
                    ret = mode;
                }
            }
            return ret;
        }
    }

    public enum StModeConnectingFreqT
    {
        CONNECTING_2GHz( 0 ),     /* ST モード時ターゲット2GHz接続 */
        CONNECTING_5GHz( 1 );     /* ST モード時ターゲット5GHz接続 */

        private int mValue;
        private StModeConnectingFreqT( final int value )
        {
            mValue = value;
        }
        public int toValue()
        {
            return mValue;
        }
        /**
         * Only codes 0 and 1 are defined. Anything else, such as 2, decodes to CONNECTING_2GHz,
         * the field's default.
         */
        public static StModeConnectingFreqT fromValue( final int value )
        {
            StModeConnectingFreqT ret = CONNECTING_2GHz;
            for ( StModeConnectingFreqT mode : StModeConnectingFreqT.values() )
            {
                if ( mode.toValue() == value )
                {
                    ret = mode;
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
    private ModeSettingT mode_ = ModeSettingT.AUTO_MODE;
    /**
     * Defaults used by the no-argument constructor are DHCP on, four zero-filled byte arrays,
     * channels 6 and 40, the 2 GHz band, and a null SSID and passphrase.
     */
    private boolean isAirTunerUseDhcpServer_ = true;
    private byte[] ipAddress_ = new byte[4];
    private byte[] subnetMask_ = new byte[4];
    private byte[] gateway_ = new byte[4];
    private byte[] dns_ = new byte[4];
    private int wifiChannelOf2GHz_ = 6;
    private int wifiChannelOf5GHz_ = 40;
    private String connectingSSID_;
    private String connectingApPassPhrase_;
    private StModeConnectingFreqT stModeConnectingFreq_ = StModeConnectingFreqT.CONNECTING_2GHz;

    //==========================================================================
    // local functions
    //--------------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------------
    public WiFiSettings(){}

    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public static final Creator< WiFiSettings > CREATOR
        = new Creator()
    {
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
        public WiFiSettings createInstance( Parcel source )
        {
            return new WiFiSettings( source );
        }
        public WiFiSettings[] createArray( int size )
        {
            return new WiFiSettings[size];
        }
    };
    //--------------------------------------------------------------------------
    // インターフェース実装（Parcelable)
    //--------------------------------------------------------------------------
    public WiFiSettings( Parcel source )
    {
        this.mode_ = ModeSettingT.fromValue( source.readInt() );
        // Booleans travel as an int: writeToParcel writes 1 or 0, and any nonzero value reads back
        // as true.
        this.isAirTunerUseDhcpServer_ = (source.readInt() != 0) ? true : false;
        // Each array is preallocated at length 4 because readByteArray fills an existing array and
        // throws if the written length differs. Every address must therefore be exactly four bytes
        // when written.
        this.ipAddress_ = new byte[ 4 ];
        source.readByteArray( this.ipAddress_ );
        this.subnetMask_ = new byte[ 4 ];
        source.readByteArray( this.subnetMask_ );
        this.gateway_ = new byte[ 4 ];
        source.readByteArray( this.gateway_ );
        this.dns_ = new byte[ 4 ];
        source.readByteArray( this.dns_ );
        this.wifiChannelOf2GHz_ = source.readInt();
        this.wifiChannelOf5GHz_ = source.readInt();
        // Either string may be null; writeString marks it, and readString returns null.
        this.connectingSSID_ = source.readString();
        this.connectingApPassPhrase_ = source.readString();
        this.stModeConnectingFreq_
            = StModeConnectingFreqT.fromValue( source.readInt() );
    }

    //--------------------------------------------------------------------------
    // メンバアクセス
    //--------------------------------------------------------------------------
    public void setMode( final ModeSettingT val )
    {
        mode_ = val;
    }
    public ModeSettingT getMode()
    {
        return mode_;
    }

    public void setIsUseDhcp( final boolean val )
    {
        isAirTunerUseDhcpServer_ = val;
    }
    public boolean getIsUseDhcp()
    {
        return isAirTunerUseDhcpServer_;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes by the caller show up here.
     * The array must be 4 bytes long for the Parcel constructor to read it back.
     */
    public void setIpAddress( final byte[] val )
    {
        ipAddress_ = val;
    }
    /**
     * Returns the live array, so edits by the caller alter the stored address.
     */
    public byte[] getIpAddress()
    {
        return ipAddress_;
    }

    /**
     * The same four-byte rule as setIpAddress applies to this setter and to the gateway and DNS
     * setters.
     */
    public void setSubnetMask( final byte[] val )
    {
        subnetMask_ = val;
    }
    public byte[] getSubnetMask()
    {
        return subnetMask_;
    }

    public void setGateway( final byte[] val )
    {
        gateway_ = val;
    }
    public byte[] getGateway()
    {
        return gateway_;
    }

    public void setDns( final byte[] val )
    {
        dns_ = val;
    }
    public byte[] getDns()
    {
        return dns_;
    }

    public void setWiFiChannelOf2GHz( final int val )
    {
        wifiChannelOf2GHz_ = val;
    }
    public int getWiFiChannelOf2GHz()
    {
        return wifiChannelOf2GHz_;
    }

    public void setWiFiChannelOf5GHz( final int val )
    {
        wifiChannelOf5GHz_ = val;
    }
    public int getWiFiChannelOf5GHz()
    {
        return wifiChannelOf5GHz_;
    }

    public void setSsidOfStMode( final String val )
    {
        connectingSSID_ = val;
    }
    public String getSsidOfStMode()
    {
        return connectingSSID_;
    }

    public void setApPassPhraseOfStMode( final String val )
    {
        connectingApPassPhrase_ = val;
    }
    public String getApPassPhraseOfStMode()
    {
        return connectingApPassPhrase_;
    }

    public void setStModeConnectingFreq( final StModeConnectingFreqT val )
    {
        stModeConnectingFreq_ = val;
    }
    public StModeConnectingFreqT getStModeConnectingFreq()
    {
        return stModeConnectingFreq_;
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
        // Field order here is the wire layout. The Parcel constructor reads the same eleven values
        // in the same order, so adding a field means editing both places together.
        dest.writeInt( this.mode_.toValue() );
        dest.writeInt( this.isAirTunerUseDhcpServer_ ? 1 : 0 );
        dest.writeByteArray( ipAddress_ );
        dest.writeByteArray( subnetMask_ );
        dest.writeByteArray( gateway_ );
        dest.writeByteArray( dns_ );
        dest.writeInt( this.wifiChannelOf2GHz_ );
        dest.writeInt( this.wifiChannelOf5GHz_ );
        dest.writeString( this.connectingSSID_ );
        dest.writeString( this.connectingApPassPhrase_ );
        // Calls toValue on the enum, so setStModeConnectingFreq must not have been given null; the
        // same holds for mode_ above.
        dest.writeInt( this.stModeConnectingFreq_.toValue() );
    }
}
