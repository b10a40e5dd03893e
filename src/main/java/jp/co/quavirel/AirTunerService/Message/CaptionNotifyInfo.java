/*
 * Carries a caption language count, an auto-display flag and a caption layout through a Parcel.
 * The flag and layout live in one-element arrays. They are written with writeBooleanArray and
 * writeTypedArray and read back in place into those same arrays by the Parcel constructor.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class CaptionNotifyInfo implements Parcelable
{
  int                   num_languages_                = 0;
  /**
   * Length 1 is required because readBooleanArray and readTypedArray fill an existing array and
   * throw if the length stored in the Parcel differs.
   */
  boolean[]             auto_display_                 = new boolean[1];
  CaptionLayout[]       fullseg_caption_layout_       = new CaptionLayout[1];

  public
  CaptionNotifyInfo( int num_languages,
                     boolean auto_display,
                     CaptionLayout fullseg_caption_layout
  ) {
    num_languages_            = num_languages;
    auto_display_[ 0 ]        = auto_display;
    fullseg_caption_layout_[ 0 ] = fullseg_caption_layout;
  }

  public
  CaptionNotifyInfo( Parcel in ) {
    num_languages_ = in.readInt( );
    in.readBooleanArray( auto_display_ );
    // Each CaptionLayout element is rebuilt through CaptionLayout.CREATOR, which reads one int
    // code per element.
    in.readTypedArray( fullseg_caption_layout_, CaptionLayout.CREATOR );
  }

  public void
  setNumOfLanguage( int value ) {
    num_languages_ = value;
  }
  public int
  getNumOfLanguage( ) {
    return num_languages_;
  }

  public void
  setIsAutoDisplay( boolean value ) {
    auto_display_[0] = value;
  }

  public boolean
  getIsAutoDisplay( ) {
    return auto_display_[0];
  }

  public void
  setFullSegCaptionLayout( CaptionLayout value ) {
    fullseg_caption_layout_[ 0 ] = value;
  }

  public CaptionLayout
  getFullSegCaptionLayout( ) {
    return fullseg_caption_layout_[ 0 ];
  }

  @Override
  public
  int describeContents() {
      return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt( num_languages_ );
    out.writeBooleanArray( auto_display_ );
    // A null layout is written as a null marker and read back as null in the slot, so an unset
    // layout stays null on the receiving side.
    out.writeTypedArray( fullseg_caption_layout_, flags );
  }

  public static final Parcelable.Creator<CaptionNotifyInfo> CREATOR = new Parcelable.Creator<CaptionNotifyInfo>() {
    public CaptionNotifyInfo createFromParcel(Parcel in) {
      return new CaptionNotifyInfo( in );
    }

    public CaptionNotifyInfo[] newArray(int size) {
      return new CaptionNotifyInfo[size];
    }
  };
}
