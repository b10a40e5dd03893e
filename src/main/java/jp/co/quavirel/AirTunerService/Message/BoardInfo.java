/*
 * A Parcelable with no state: nothing is written and nothing is read, so every BoardInfo that
 * passes through a Parcel arrives as an empty instance.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class BoardInfo implements Parcelable {

  public BoardInfo() {}

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel out, int flags ) {
  }

  public static final Parcelable.Creator<BoardInfo> CREATOR = new Parcelable.Creator<BoardInfo>( ) {
    public BoardInfo createFromParcel( Parcel in ) {
      return new BoardInfo( in );
    }

    public BoardInfo[ ] newArray( int size ) {
      return new BoardInfo[ size ];
    }
  };

  public BoardInfo( Parcel in ) {
  }
}
