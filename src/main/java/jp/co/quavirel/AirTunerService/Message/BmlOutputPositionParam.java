/*
 * Holds a rectangle as four long values (x, y, width, height) and passes it through a Parcel.
 * Setters let a holder change any value after construction or after it is read back. Both sides
 * handle the four values as longs in the same fixed order.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class BmlOutputPositionParam implements Parcelable
{
  /**
   * Reference value for the four position fields; nothing in this class reads it, so scaling
   * against it is left to whoever uses the values.
   */
  public final static int POSITION_BASE_PERCENT = 10000;

  private long mXPercent      = 0L;
  private long mYPercent      = 0L;
  private long mWidthPercent  = 0L;
  private long mHeightPercent = 0L;

  public static final Parcelable.Creator<BmlOutputPositionParam> CREATOR = new Parcelable.Creator<BmlOutputPositionParam>( ) {
    public BmlOutputPositionParam createFromParcel( Parcel in ) {
      return new BmlOutputPositionParam( in );
    }

    public BmlOutputPositionParam[ ] newArray( int size ) {
      return new BmlOutputPositionParam[ size ];
    }
  };

  /**
   * No range or sign check is made here or in the setters, so any long, including negative or very
   * large values, is stored and sent unchanged.
   */
  public BmlOutputPositionParam( long x_percent, long y_percent, long wdth_percent, long height_percent ) {
    this.mXPercent       = x_percent;
    this.mYPercent       = y_percent;
    this.mWidthPercent   = wdth_percent;
    this.mHeightPercent  = height_percent;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel( Parcel out, int flags ) {
    out.writeLong( mXPercent );
    out.writeLong( mYPercent );
    out.writeLong( mWidthPercent );
    out.writeLong( mHeightPercent );
  }

  public BmlOutputPositionParam( Parcel in ) {
    mXPercent        = in.readLong( );
    mYPercent        = in.readLong( );
    mWidthPercent    = in.readLong( );
    mHeightPercent   = in.readLong( );
  }

  public long
  GetXPercent( ) {
    return mXPercent;
  }

  public void
  SetXPercent( long xPercent ) {
    mXPercent = xPercent;
  }

  public long
  GetYPercent( ) {
    return mYPercent;
  }

  public void
  SetYPercent( long yPercent ) {
    mYPercent = yPercent;
  }

  public long
  GetWidthPercent( ) {
    return mWidthPercent;
  }

  public void
  SetWidthPercent( long widthPercent ) {
    mWidthPercent = widthPercent;
  }

  public long
  GetHeightPercent( ) {
    return mHeightPercent;
  }

  public void
  SetHeightPercent( long heightPercent ) {
    mHeightPercent = heightPercent;
  }
}
