/*
 * Describes a command on a recorded item as a Parcelable for Binder calls: an object id, an
 * operation code and two long options. It uses the same field layout and parcel order (string,
 * int, long, long) as the playback command class. Only two operation codes are defined here, and
 * the operation field accepts any int without checking it.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordContentControlParam	implements Parcelable	{
	public RecordContentControlParam( Parcel in ) {
		mObjectId 	= in.readString();
		mOperation	= in.readInt();
		mOption1	= in.readLong();
		mOption2	= in.readLong();
	}
    
	public RecordContentControlParam( String objectId, int operation, long option1, long option2 ) {
		mObjectId 	= objectId;
		mOperation	= operation;
		mOption1	= option1;
		mOption2	= option2;
	}
	
	public static final int OPERATION_Unknown				= 0;
	public static final int OPERATION_Delete				= 1;
	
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

    public static final Creator<RecordContentControlParam> CREATOR = new Parcelable.Creator<RecordContentControlParam>() {
      public RecordContentControlParam createFromParcel(Parcel source)
      {
    	return new RecordContentControlParam(source);
      }

      public RecordContentControlParam[] newArray(int size)
      {
      	return new RecordContentControlParam[size];
      }
    };
    
    /**
     * Both constructors assign all four fields, so these initial values are always overwritten.
     */
    private	String	mObjectId = "";
    private int		mOperation = 0;
    private long	mOption1 = 0;
    private long	mOption2 = 0;
}
