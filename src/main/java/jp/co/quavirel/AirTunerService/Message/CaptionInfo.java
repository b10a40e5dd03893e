/*
 * Bundles the settings for drawing captions into an output Surface and carries them through a
 * Parcel. These are the target Surface and Rect, the layout, two background colors, a bordering
 * flag, a line count, and a font path and type. Surface, Rect and CaptionLayout go through
 * writeValue and readValue, so each is tagged with its type and may be null. The remaining fields
 * follow as plain ints and one string.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

public class CaptionInfo implements Parcelable
{
  private Surface           mOutputSurface;
  private Rect              mRect;
  private CaptionLayout     mCaptionLayout;
  private int               mBackgroundColor;
  private int               mBackgroundColorEmpty;
  private boolean           mBordering;
  private int               mLineCount;
  /**
   * Defaults kept by the seven-argument constructor, which sets neither field; SetFontPath and
   * SetFontType fill them in afterward.
   */
  private String            mFontPath = "";
  private int               mFontType = -1;

  public CaptionInfo( Parcel in ) {
    // Read order mirrors writeToParcel: the three tagged values, then background color, bordering,
    // line count, empty-caption background color, font path and font type; the empty-caption color
    // comes after line count, not beside the other color.
    mOutputSurface = ( Surface )in.readValue( Surface.class.getClassLoader( ) );
    mRect = ( Rect )in.readValue( Rect.class.getClassLoader( ) );
    mCaptionLayout = ( CaptionLayout )in.readValue( CaptionLayout.class.getClassLoader( ) );
    mBackgroundColor = in.readInt( );
    // Bordering travels as an int: 1 reads back as true, and any other value as false.
    mBordering = ( in.readInt( ) == 1 );
    mLineCount = in.readInt( );
    mBackgroundColorEmpty = in.readInt( );
    mFontPath = in.readString( );
    mFontType = in.readInt( );
  }

  public CaptionInfo( Surface surface, Rect rect, CaptionLayout captionLayout, int backgroundColor, boolean bordering,
                      int lineCount, int backgroundColorNoCaption ) {

    this.mOutputSurface = surface;
    this.mRect = rect;
    this.mCaptionLayout = captionLayout;
    this.mBackgroundColor = backgroundColor;
    this.mBordering = bordering;
    this.mLineCount = lineCount;
    // The constructor argument backgroundColorNoCaption is stored as mBackgroundColorEmpty, the
    // value GetBackgroundColorEmpty returns.
    this.mBackgroundColorEmpty = backgroundColorNoCaption;
  }

  public Surface GetOutputSurface() {
    return mOutputSurface;
  }

  public Rect GetRect() {
    return mRect;
  }

  public CaptionLayout GetCaptionLayout() {
    return mCaptionLayout;
  }

  public int GetBackgroundColor() {
    return mBackgroundColor;
  }

  public int GetBackgroundColorEmpty() {
    return mBackgroundColorEmpty;
  }

  public boolean GetBordering() {
    return mBordering;
  }

  public int GetLineCount() {
    return mLineCount;
  }

  public String GetFontPath( ) {
    return mFontPath;
  }

  public void SetFontPath( String value ) {
    mFontPath = value;
  }

  public int GetFontType( ) {
    return mFontType;
  }

  public void SetFontType( int value ) {
    mFontType = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {

    out.writeValue( mOutputSurface );
    out.writeValue( mRect );
    out.writeValue( mCaptionLayout );
    out.writeInt( mBackgroundColor );
    out.writeInt( mBordering ? 1 : 0 );
    out.writeInt( mLineCount );
    out.writeInt( mBackgroundColorEmpty );
    out.writeString( mFontPath );
    out.writeInt( mFontType );
  }

  public static final Parcelable.Creator<CaptionInfo> CREATOR = new Parcelable.Creator<CaptionInfo>() {
      public CaptionInfo createFromParcel(Parcel in) {
          return new CaptionInfo(in);
      }

      public CaptionInfo[] newArray(int size) {
          return new CaptionInfo[size];
      }
  };
}
