/*
 * Carries an int system id and three strings (number, maker id, version) through an Android
 * Parcel. Once built, an instance exposes only getters. The Parcel constructor rebuilds it by
 * reading the fields back in the exact order writeToParcel writes them.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class BCasInfo implements Parcelable
{
  private int     mSystemId;
  private String  mNumber;
  private String  mMakerId;
  private String  mVersion;

  public static final Parcelable.Creator<BCasInfo> CREATOR = new Parcelable.Creator<BCasInfo>( ) {
    public BCasInfo createFromParcel( Parcel in ) {
      return new BCasInfo( in );
    }

    public BCasInfo[ ] newArray( int size ) {
      return new BCasInfo[ size ];
    }
  };

  public int
  GetSystemId() {
    return mSystemId;
  }

  public String
  GetNumber() {
    return mNumber;
  }

  public String
  GetMakerId() {
    return mMakerId;
  }

  public String
  GetVersion() {
    return mVersion;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel out, int flags ) {
    out.writeInt( mSystemId );
    out.writeString( mNumber );
    out.writeString( mMakerId );
    out.writeString( mVersion );
  }

  public BCasInfo( int nSystemId, String number, String maker_id, String version ) {
    mSystemId   = nSystemId;
    mNumber     = number;
    mMakerId    = maker_id;
    mVersion    = version;
  }

  /**
   * Parcel fields are positional, so this read order (int, then number, maker id, version) must
   * match writeToParcel; reordering either side shifts every later field into the wrong member.
   */
  public BCasInfo( Parcel in ) {
    mSystemId   = in.readInt( );
    mNumber     = in.readString( );
    mMakerId    = in.readString( );
    mVersion    = in.readString( );
  }
}
