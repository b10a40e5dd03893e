/*
 * Carries an operation code and a long option across a Parcel, written as an int then a long and
 * read back in that order.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class WebSurfingOnPreviewControlParam implements Parcelable
{
	/**
	 * Operation codes for mOperation. The class itself stores any int without checking it against
	 * these.
	 */
	public static final int OPERATION_Show = 0x00;
	public static final int OPERATION_Hide = 0x01;


	public static final int HEIGHT_BASE_PERCENT = 10000;

	// フィールド
    private int mOperation = 0;
    private long mOption1 = 0;

	public WebSurfingOnPreviewControlParam(int Operation, long Option1) {
		mOperation = Operation;
		mOption1 = Option1;
	}

	/**
	 * Reads the int and then the long, matching writeToParcel. There is no no-argument
	 * constructor, so every instance starts from explicit values or a Parcel.
	 */
	public WebSurfingOnPreviewControlParam(Parcel source) {
        mOperation = source.readInt();
        mOption1 = source.readLong();
	}

	public int GetOperationt() { return mOperation; }
	public void SetOperation(int value) { mOperation = value;}

	public long GetOption1() { return mOption1; }
	public void SetOption1(long value) { mOption1 = value;}

	
    /**
     * The raw Creator's Object-returning overrides delegate to typed helpers that build one
     * instance from a Parcel or an empty array.
     */
    public static final Creator<WebSurfingOnPreviewControlParam> CREATOR = new Creator() {
        
        @Override
        public Object createFromParcel(Parcel source) {
            return createInstance(source);
        }
        
        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
        
        public WebSurfingOnPreviewControlParam createInstance(Parcel source) {
            return new WebSurfingOnPreviewControlParam(source);
        }

        public WebSurfingOnPreviewControlParam[] createArray(int size) {
            return new WebSurfingOnPreviewControlParam[size];
        }
    };
    
    @Override
    public int describeContents() {
       return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(mOperation);
        dest.writeLong(mOption1);
    }

}
