/*
 * Holds iCommand account credentials, a polling interval, remote-control options, a last sync time
 * and three error codes, each set and read through plain accessors, so they can cross Android
 * process boundaries as a Parcelable. writeToParcel and the Parcel constructor form one fixed wire
 * format: both must handle the fields in the same order and with the same types, and CREATOR
 * routes unmarshalling through that constructor.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class iCommandSettings implements Parcelable{
	private String userName_;
    private String password_;
    private int interval_;
    private boolean remoteControlUsing_;
    private int remoteControlAccountLength_;
    private long lastSyncTime_;
    private int iCommandError_;
    private int networkError_;
    private int airTunerError_;
    
    public void setiCommandUserName(String user){
    	userName_ = user;
    	return;
    }
    public String getiCommandUserName(){
    	return userName_;
    }
    public void setiCommandPassword(String password){
    	password_ = password;
    	return;
    }
    public String getiCommandPassword(){
    	return password_;
    }
    /**
     * The value is stored as given, with no range check.
     */
    public void setiCommandInterval(int minutes){
    	interval_ = minutes;
    	return;
    }
    public int getiCommandInterval(){
    	return interval_;
    }
    @Override
    public int describeContents() {
    	return 0;
    }
	@Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The write order here is the wire format; any change must be mirrored in the Parcel
    	// constructor, or every later field would be read from the wrong position.
    	dest.writeString(userName_);
    	dest.writeString(password_);
    	dest.writeInt(interval_);
    	// The boolean goes out as one byte, 1 for true and 0 for false.
    	if ( remoteControlUsing_ ) {
	    	dest.writeByte((byte)1);
    	}
    	else {
	    	dest.writeByte((byte)0);
    	}
    	dest.writeInt(remoteControlAccountLength_);
    	dest.writeLong(lastSyncTime_);
    	dest.writeInt(iCommandError_);
    	dest.writeInt(networkError_);
    	dest.writeInt(airTunerError_);
    }
	/**
	 * Android looks up this static CREATOR field to rebuild instances; newArray only allocates an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<iCommandSettings> CREATOR
	= new Parcelable.Creator<iCommandSettings>() {
		public iCommandSettings createFromParcel(Parcel in){
			return new iCommandSettings(in);
		}
		
		public iCommandSettings[] newArray(int size){
			return new iCommandSettings[size];
		}
	};
	
	/**
	 * Leaves both strings null and all numbers and the flag at zero or false until setters run.
	 */
	public iCommandSettings(){}
	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public iCommandSettings(Parcel in){
		userName_ = in.readString();
		password_ = in.readString();
		interval_ = in.readInt();
		byte using = in.readByte();
		// Only the byte 1 decodes as true; any other value yields false.
		remoteControlUsing_ = ( using == 1 ) ? true : false;
		remoteControlAccountLength_ = in.readInt();
		lastSyncTime_ = in.readLong();
		iCommandError_ = in.readInt();
		networkError_ = in.readInt();
		airTunerError_ = in.readInt();
	}
	
	public void setRemoteControlUsing(boolean using){
		remoteControlUsing_ = using;
		return;
	}
	public boolean getRemoteControlUsing(){
		return remoteControlUsing_;
	}
	public void setRemoteControlAccountLength(int length){
		remoteControlAccountLength_ = length;
		return;
	}
	public int getRemoteControlAccountLength(){
		return remoteControlAccountLength_;
	}
	public void setLastSyncTime(long lastSyncTime){
		lastSyncTime_ = lastSyncTime;
		return;
	}
	public long getLastSyncTime(){
		return lastSyncTime_;
	}
	
	public void setICommandError(int errorCode){
		iCommandError_ = errorCode;
		return;
	}
	public int getICommandError(){
		return iCommandError_;
	}
	
	public void setNetworkError(int errorCode){
		networkError_ = errorCode;
		return;
	}
	public int getNetworkError(){
		return networkError_;
	}
	
	public void setAirTunerError(int errorCode){
		airTunerError_ = errorCode;
		return;
	}
	public int getAirTunerError(){
		return airTunerError_;
	}
}
