/*
 * Bundles a content URL, a long offset and a service id into a Parcelable so a play request can
 * pass across a Binder boundary. The Parcel constructor and writeToParcel move the three fields in
 * the order string, long, int.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayContentParam	implements Parcelable	{
	public PlayContentParam( Parcel in ) {
		mContentUrl 	= in.readString();
		mOffset			= in.readLong();
		mServiceId		= in.readInt();
	}
	
	public PlayContentParam( String contentUrl, long offset, int serviceId ) {
		mContentUrl 	= contentUrl;
		mOffset			= offset;
		mServiceId 		= serviceId;
	}

	public String
	GetContentUrl() {
		return mContentUrl;
	}
	public void
	SetContentUrl(String url) {
		mContentUrl	= url;
	}
	
	public long
	GetOffset() {
		return mOffset;
	}
	public void
	SetOffset( long offset ) {
		mOffset	= offset;
	}
	
	public int
	GetServiceId() {
		return mServiceId;
	}
	public void
	SetServiceId(int serviceId) {
		mServiceId	= serviceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor. writeString accepts a null URL.
		dest.writeString( mContentUrl );
		dest.writeLong( mOffset );
		dest.writeInt( mServiceId );
	}

    public static final Creator<PlayContentParam> CREATOR = new Parcelable.Creator<PlayContentParam>() {
      public PlayContentParam createFromParcel(Parcel source)
      {
    	return new PlayContentParam(source);
      }

      public PlayContentParam[] newArray(int size)
      {
      	return new PlayContentParam[size];
      }
    };
   
    /**
     * These initial values never survive construction, because both constructors assign all three
     * fields.
     */
    private String		mContentUrl						= "";
    private long		mOffset							= -1;
    private int			mServiceId						= -1;
}
