/*
 * Carries one recording-control request, an int operation code plus three long option values,
 * between processes as a Parcelable. The four-argument constructor or the setters fill it.
 * writeToParcel writes the int and then the three longs, and the Parcel constructor reads them
 * back in that same order.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordingControlParam implements Parcelable {

	/**
	 * These are values for mOperation. Neither the constructor nor SetOperation restricts the
	 * value to these two constants.
	 */
	public static final int OPERATION_Recording		= 0;
	public static final int OPERATION_RecordStop	= 1;

	private int		mOperation;
	private	long	mOption1;
	private	long	mOption2;
	private	long	mOption3;

	/**
	 * The first argument, in_option, becomes the operation code. The three option values are
	 * stored unchanged.
	 */
	public RecordingControlParam(int in_option, long in_option1, long in_option2, long in_option3){
		mOperation	= 0;
		mOption1	= 0;
		mOption2	= 0;
		mOption3	= 0;

		mOperation	= in_option;
		mOption1	= in_option1;
		mOption2	= in_option2;
		mOption3	= in_option3;
	}

	/**
	 * Reads one int and then three longs, matching writeToParcel. Changing the order on only one
	 * side misaligns all four values.
	 */
	public RecordingControlParam(Parcel source) {
		mOperation		= source.readInt();
		mOption1		= source.readLong();
		mOption2		= source.readLong();
		mOption3		= source.readLong();
	}

	public int	GetOperationt() {
		return mOperation;
	}

	public void		SetOperation( int in_nOperation ){
		mOperation	= in_nOperation;
	}

	public long	GetOption1() {
		return mOption1;
	}

	public void		SetOption1( long in_nOption1 ){
		mOption1	= in_nOption1;
	}

	public long	GetOption2() {
		return mOption2;
	}

	public void		SetOption2( long in_nOption2 ){
		mOption2	= in_nOption2;
	}

	public long	GetOption3() {
		return mOption3;
	}

	public void		SetOption3( long in_nOption3 ){
		mOption3	= in_nOption3;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt( mOperation );
		dest.writeLong( mOption1 );
		dest.writeLong( mOption2 );
		dest.writeLong( mOption3 );
	}

	public static final Parcelable.Creator<RecordingControlParam> CREATOR = new Parcelable.Creator<RecordingControlParam>() {

		@Override
		public RecordingControlParam createFromParcel(Parcel source) {
			return new RecordingControlParam(source);
		}

		@Override
		public RecordingControlParam[] newArray(int size) {
			return new RecordingControlParam[size];
		}
	};

}
