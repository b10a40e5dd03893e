/*
 * Pairs an object id string with a copy count and carries them through a Parcel, written and read
 * as the string first, then the int. The no-argument constructor leaves an empty id and a count of
 * zero.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class CopyCountInfo implements Parcelable
{
  private String  mObjectId     = "";
  private int     mCopyCount    = 0;

  public CopyCountInfo( ) {
  }

  public CopyCountInfo( Parcel in ) {
    // A null id written on the sending side comes back as null, replacing the empty-string
    // default.
    mObjectId     = in.readString( );
    mCopyCount    = in.readInt( );
  }

  public String getObejctId( ) {
    return mObjectId;
  }

  public void setObejctId( String objectId ) {
    mObjectId = objectId;
  }

  public int getCopyCount( ) {
    return mCopyCount;
  }

  public void setCopyCount( int copyCount ) {
    mCopyCount = copyCount;
  }

  @Override
  public int describeContents( ) {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel out, int flags ) {
    out.writeString( mObjectId );
    out.writeInt( mCopyCount );
  }

  public static final Parcelable.Creator<CopyCountInfo> CREATOR = new Parcelable.Creator<CopyCountInfo>( ) {
    public CopyCountInfo createFromParcel( Parcel in ) {
      return new CopyCountInfo( in );
    }

    public CopyCountInfo[ ] newArray( int size ) {
      return new CopyCountInfo[ size ];
    }
  };
}
