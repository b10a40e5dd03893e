/*
 * Holds four int values, res, clnum, date and remaining, and moves them across a Binder boundary
 * as a Parcelable. The setters and getters only store and return the fields. writeToParcel writes
 * the four ints, and the Parcel constructor reads them back in the same order; CREATOR uses that
 * constructor to rebuild the object on the receiving side.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class NexTvForumInfo	implements Parcelable	{
	
	
	/*--------------------------------------------------------------*/
	/*  Runtime parameter 											*/
	/*--------------------------------------------------------------*/
	int res_ 			= 0;
	/**
	 * Like res_, these fields have package access, so code in the same package can read or write
	 * them without the accessors. Each starts at 0 until it is set or read from a parcel.
	 */
	int clnum_ 			= 0;
	int date_ 			= 0;
	int remaining_	 	= 0;

	
	/*--------------------------------------------------------------*/
	/*  Set function 												*/
	/*--------------------------------------------------------------*/
	public void setRes( int res )	{
		res_ = res;
	}
	public int	getRes()	{
		return res_;
	}
	public void setClnum( int clnum )	{
		clnum_ = clnum;
	}
	public int	getClnum()	{
		return clnum_;
	}
	public void setDate( int date )	{
		date_ = date;
	}
	public int	getDate()	{
		return date_;
	}
	public void setRemaining( int remaining )	{
		remaining_ = remaining;
	}
	public int	getRemaining()	{
		return remaining_;
	}
	
	
	/*--------------------------------------------------------------*/
	/*  Parcelable                                                  */
	/*--------------------------------------------------------------*/
    @Override
    public void writeToParcel(Parcel dest1, int flags)
	{
    	// Keep the order res, clnum, date, remaining identical to the Parcel constructor. A new
    	// field must be added at the same position in both places.
    	dest1.writeInt(res_);
    	dest1.writeInt(clnum_);
    	dest1.writeInt(date_);
    	dest1.writeInt(remaining_);
	}
    public static final Creator<NexTvForumInfo> CREATOR = new Parcelable.Creator<NexTvForumInfo>() {
        public NexTvForumInfo createFromParcel(Parcel source)
        {
        	return new NexTvForumInfo(source);
        }
        public NexTvForumInfo[] newArray(int size)
        {
        	return new NexTvForumInfo[size];
        }
    };
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Coinstractor
     * 
     * @param in parcel
     */
    public NexTvForumInfo(Parcel in)	
    {
    	res_ 			= in.readInt();
    	clnum_ 			= in.readInt();
    	date_	 		= in.readInt();
    	remaining_	 	= in.readInt();
    }
    /**
     * Coinstractor
     */
    public NexTvForumInfo()	
    {
    	
    }
}
