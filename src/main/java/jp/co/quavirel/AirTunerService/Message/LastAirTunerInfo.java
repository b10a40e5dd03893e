/*
 * Carries a snapshot of tuner status across an Android Binder boundary as a Parcelable: a channel
 * id, a recording state, the broadcast type and service id being recorded, and a storage state.
 * Callers fill it through the setters. writeToParcel flattens the five fields into one string and
 * four ints. CREATOR rebuilds a copy by reading them back in the same order through the Parcel
 * constructor. The two nested enums turn their constants into ints and back so they can cross the
 * parcel.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class LastAirTunerInfo	implements Parcelable
{
	/**
	 * Gives each state a fixed int for parcelling; fromValue is the inverse, so the codes must
	 * stay unique.
	 */
	public enum RecodingState
	{
		RS_UNKNOWN(0),
		RS_READY(1),
		RS_RECORDING(2),
		RS_INVALID(3);
		
		private int		mVal		= 0;
		
		RecodingState(int val)
		{
			this.mVal	= val;
		}
		
		
		public int
		toValue()
		{
			return mVal;
		}
		
		/**
		 * Scans every constant and keeps the one that matches; a code with no match falls back to
		 * RS_UNKNOWN, e.g. fromValue(7) returns RS_UNKNOWN rather than throwing.
		 */
		public static RecodingState
		fromValue(int val)
		{
			RecodingState	result	= RS_UNKNOWN;
			
			for (RecodingState state : RecodingState.values()) {
				if (state.toValue() == val) {
					result	= state;
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Uses the same int mapping as RecodingState; an unmatched code such as 9 yields SS_UNKNOWN.
	 */
	public enum StorageState
	{
		SS_UNKNOWN(0),
		SS_UNCONNECTED(1),
		SS_UNINITIALIZED(2),
		SS_READY(3),
		SS_DETECTING(4);
		
		private int		mVal		= 0;
		
		StorageState(int val)
		{
			this.mVal	= val;
		}
		
		
		public int
		toValue()
		{
			return mVal;
		}
		
		public static StorageState
		fromValue(int val)
		{
			StorageState	result	= SS_UNKNOWN;
			
			for (StorageState state : StorageState.values()) {
				if (state.toValue() == val) {
					result	= state;
				}
			}
			
			return result;
		}
	}
	
	
	
	/**
	 * These defaults apply only to the no-argument constructor, because the Parcel constructor
	 * overwrites all five fields.
	 */
	private	String				mChannelId					= "";
	private RecodingState		mRecodingState				= RecodingState.RS_UNKNOWN;
	private BroadcastType		mRecodingBroadcastType		= BroadcastType.TR;
	private int					mRecodingServiceId			= 0;
	private StorageState		mStorageState				= StorageState.SS_UNKNOWN;
	
	
	public void
	SetChannelId(String channelId)
	{
		mChannelId	= channelId;
	}
	
	public String
	GetChannelId()
	{
		return mChannelId;
	}
	
	public void
	SetRecodingState(RecodingState state)
	{
		mRecodingState	= state;
	}
	
	public RecodingState
	GetRecodingState()
	{
		return mRecodingState;
	}
	
	public void
	SetRecodingBroadcastType(BroadcastType broadcasttype)
	{
		mRecodingBroadcastType	= broadcasttype;
	}
	
	public BroadcastType
	GetRecodingBroadcastType()
	{
		return mRecodingBroadcastType;
	}
	
	public void
	SetRecodingServiceId(int serviceId)
	{
		mRecodingServiceId	= serviceId;
	}
	
	public int
	GetRecodingServiceId()
	{
		return mRecodingServiceId;
	}
	
	public void
	setStorageState(StorageState state)
	{
		mStorageState	= state;
	}
	
	public StorageState
	getStorageState()
	{
		return mStorageState;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor exactly. Each enum field is dereferenced
	 * through toValue, so none may be null when this runs.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mChannelId);
		dest.writeInt(mRecodingState.toValue());
		dest.writeInt(mRecodingBroadcastType.toValue());
		dest.writeInt(mRecodingServiceId);
		dest.writeInt(mStorageState.toValue());
	}
	
	public static final Creator<LastAirTunerInfo> CREATOR = new Parcelable.Creator<LastAirTunerInfo>() {  
		public LastAirTunerInfo createFromParcel(Parcel source)	{
        	return new LastAirTunerInfo(source);
        }
        public LastAirTunerInfo[] newArray(int size) {
        	return new LastAirTunerInfo[size];
        }
	};
	
	
    /**
     * Reads the string and then the four ints, mirroring writeToParcel. State codes with no
     * matching constant become the UNKNOWN constants.
     */
    public LastAirTunerInfo(Parcel in)
    {
    	mChannelId                  = in.readString();
    	mRecodingState              = RecodingState.fromValue(in.readInt());
    	mRecodingBroadcastType      = BroadcastType.fromValue(in.readInt());
    	mRecodingServiceId          = in.readInt();
    	mStorageState               = StorageState.fromValue(in.readInt());
    }
    
    
    public LastAirTunerInfo()
    {
    }
}
