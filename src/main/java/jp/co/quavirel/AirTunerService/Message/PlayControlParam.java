/*
 * Describes one playback command as a Parcelable for crossing a Binder boundary: a target object
 * id, an operation code and two long options. The OPERATION_ constants are the codes for the
 * operation field, but nothing here checks that the stored value is one of them. Parcelling writes
 * string, int, long, long, and the Parcel constructor reads them back in that order.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayControlParam	implements Parcelable	{
	public PlayControlParam( Parcel in ) {
		mObjectId 	= in.readString();
		mOperation	= in.readInt();
		mOption1	= in.readLong();
		mOption2	= in.readLong();
	}
    
	public PlayControlParam( String objectId, int operation, long option1, long option2 ) {
		mObjectId 	= objectId;
		mOperation	= operation;
		mOption1	= option1;
		mOption2	= option2;
	}
	
	public static final int OPERATION_Unknown			= 0;
	public static final int OPERATION_Pause				= 1;
	public static final int OPERATION_Play				= 2;
	public static final int OPERATION_SkipForward		= 3;
	public static final int OPERATION_SkipBackward		= 4;
	public static final int OPERATION_Seek				= 5;
	public static final int OPERATION_NextChapter		= 6;
	public static final int OPERATION_PreviousChapter	= 7;
	public static final int OPERATION_FastForward		= 8;
	public static final int OPERATION_Rewind			= 9;
	public static final int OPERATION_Stop				= 10;
	/**
	 * Falls outside the 0 to 10 run of the other codes, so a range check over 0 to 10 would not
	 * cover it.
	 */
	public static final int OPERATION_LastChannel		= 101;
	
	/**
	 * Base for expressing a position as parts of ten thousand: 2500 against this base is 25%, and
	 * 10000 is the whole.
	 */
	public static final int SEEK_BASE_PERCENT			= 10000;	// 10000分率

	public String
	GetObjectId() {
		return mObjectId;
	}
	public void
	SeObjectId(String objectId) {
		mObjectId	= objectId;
	}
		
	public int
	GetOperationt() {
		return mOperation;
	}
	public void
	SetOperation(int operation) {
		mOperation	= operation;
	}

	public long
	GetOption1() {
		return mOption1;
	}
	public void
	SetOption1( long option1 ) {
		mOption1	= option1;
	}	
	
	public long
	GetOption2() {
		return mOption2;
	}
	public void
	SetOption2( long option2 ) {
		mOption2	= option2;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( mObjectId );
		dest.writeInt( mOperation );
		dest.writeLong( mOption1 );
		dest.writeLong( mOption2 );
	}

    public static final Creator<PlayControlParam> CREATOR = new Parcelable.Creator<PlayControlParam>() {
      public PlayControlParam createFromParcel(Parcel source)
      {
    	return new PlayControlParam(source);
      }

      public PlayControlParam[] newArray(int size)
      {
      	return new PlayControlParam[size];
      }
    };
    
    /**
     * Both constructors overwrite these defaults.
     */
    private	String	mObjectId = "";
    private int		mOperation = 0;
    private long	mOption1 = 0;
    private long	mOption2 = 0;
}
