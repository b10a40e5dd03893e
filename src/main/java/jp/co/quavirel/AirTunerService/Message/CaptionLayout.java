/*
 * Lists five caption layouts, each with an int code from 0 to 4, and converts between those codes,
 * the CaptionLayoutT constants and Parcels. Only the int code is written to a Parcel. CREATOR
 * rebuilds it through fromValue, so the receiving side gets the shared enum constant, not a new
 * object.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

import jp.co.quavirel.AirTunerService.CaptionLayoutT;

public enum CaptionLayout implements Parcelable
{
  Layout960x540_16x9( 0 ),    // FULLSEG_CAPTION_LAYOUT_960x540_16x9
  Layout720x480_16x9( 1 ),    // FULLSEG_CAPTION_LAYOUT_720x480_16x9
  Layout720x480_4x3( 2 ),     // FULLSEG_CAPTION_LAYOUT_720x480_4x3
  Layout12x4( 3 ),            // ONESEG_SUBTITLE_LAYOUT_12x4
  Layout16x3( 4 ),            // ONESEG_SUBTITLE_LAYOUT_16x3
  ;

  private int
      mValue  = 0;

  CaptionLayout( int value ) {
    mValue = value;
  }

  public int
  toValue( ) {
    return mValue;
  }

  public CaptionLayoutT
  toCaptionLayoutT( ) {
    // Stays null only for a code outside 0 to 4, and none of the five constants holds such a code.
    CaptionLayoutT  result = null;
    if ( mValue == 0 ) {
      result = CaptionLayoutT.FullsegCaptionLayout960x540_16x9;
    }
    else if ( mValue == 1 ) {
      result = CaptionLayoutT.FullsegCaptionLayout720x480_16x9;
    }
    else if ( mValue == 2 ) {
      result = CaptionLayoutT.FullsegCaptionLayout720x480_4x3;
    }
    else if ( mValue == 3 ) {
      result = CaptionLayoutT.OnesegSubtitleLayout12x4;
    }
    else if ( mValue == 4 ) {
      result = CaptionLayoutT.OnesegSubtitleLayout16x3;
    }
    return result;
  }

  public static CaptionLayout
  fromCaptionLayoutT( CaptionLayoutT value ) {
    // Null for a null or unmatched argument, unlike fromValue, which never returns null.
    CaptionLayout result = null;

    if ( value == CaptionLayoutT.FullsegCaptionLayout960x540_16x9 ) {
      result = CaptionLayout.Layout960x540_16x9;
    }
    else if ( value == CaptionLayoutT.FullsegCaptionLayout720x480_16x9 ) {
      result = CaptionLayout.Layout720x480_16x9;
    }
    else if ( value == CaptionLayoutT.FullsegCaptionLayout720x480_4x3 ) {
      result = CaptionLayout.Layout720x480_4x3;
    }
    else if ( value == CaptionLayoutT.OnesegSubtitleLayout12x4 ) {
      result = CaptionLayout.Layout12x4;
    }
    else if ( value == CaptionLayoutT.OnesegSubtitleLayout16x3 ) {
      result = CaptionLayout.Layout16x3;
    }
    return result;
  }

  public static CaptionLayout
  fromValue( int value ) {
    // An unknown code falls back to the first layout: fromValue(9) scans all five constants,
    // matches none and returns Layout960x540_16x9.
    CaptionLayout result = CaptionLayout.Layout960x540_16x9;
    for ( CaptionLayout e: CaptionLayout.values( ) ) {
      if ( e.toValue( ) == value ) {
        result = e;
      }
    }
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Writes only the code; CREATOR reads it back with fromValue, so the write and read sides each
    // handle a single int.
    out.writeInt( mValue );
  }

  public static final Parcelable.Creator<CaptionLayout> CREATOR = new Parcelable.Creator<CaptionLayout>() {
    public CaptionLayout createFromParcel(Parcel in) {
      return fromValue( in.readInt( ) );
    }

    public CaptionLayout[] newArray(int size) {
      return new CaptionLayout[size];
    }
  };
}
