package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Message to notify EPG update.
 */
public class EpgUpdateInfo implements Parcelable {
	private BroadcastType mBroadcastType;			/** The EPG update broadcast type */
	private int[] mChangedServiceIdList;			/** Service ID list where the EPG info has changed */
	private boolean mAfterScan;						/** after scan? */

	/**
	 * Set the EPG update broadcast type. 
	 * @param broadcastType The EPG update broadcast type
	 */
	public void SetBroadcastType(BroadcastType broadcastType) {
		mBroadcastType = broadcastType;
	}

	/**
	 * Get the EPG update broadcast type. 
	 * @return The EPG update broadcast type
	 */
	public BroadcastType GetBroadcastType() {
		return mBroadcastType;
	}

	/**
	 * Set the service ID list where the EPG info has changed. 
	 * @param list Service ID list where the EPG info has changed
	 */
	public void SetChangedServiceIdList(int[] list) {
		mChangedServiceIdList = list;
	}

	/**
	 * Get the service ID list where the EPG info has changed. 
	 * @return Service ID list where the EPG info has changed
	 */
	public int[] GetChangedServiceIdList() {
		return mChangedServiceIdList;
	}

	/**
	 * Set after scan flag. 
	 * @param isAfterScan check after scan
	 */
	public void SetAfterScan(boolean isAfterScan) {
		mAfterScan = isAfterScan;
	}

	/**
	 * Get after scan flag. 
	 * @return check after scan
	 */
	public boolean GetAfterScan() {
		return mAfterScan;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor exactly. mBroadcastType and
		// mChangedServiceIdList are dereferenced here, so both must be set before writing.
		dest.writeInt(mBroadcastType.toValue());
		// The count goes ahead of the array so the reader can allocate it. writeIntArray adds its
		// own length, so 3 IDs take 1 + 1 + 3 ints.
		dest.writeInt(mChangedServiceIdList.length);
		dest.writeIntArray(mChangedServiceIdList);
		dest.writeInt(mAfterScan ? 1 : 0);
	}

	/**
	 * Compatibility with Parcelable.Creator<EpgUpdateInfo>
	 */
	public static final Creator<EpgUpdateInfo> CREATOR = new Creator<EpgUpdateInfo>() {
		public EpgUpdateInfo createFromParcel(Parcel in) {
			return new EpgUpdateInfo(in);
		}

		public EpgUpdateInfo[] newArray(int size) {
			return new EpgUpdateInfo[size];
		}
	};

	/**
	 * Constructor
	 */
	public EpgUpdateInfo() {
	}

	/**
	 * Constructor
	 * @param p Parcel
	 */
	public EpgUpdateInfo(Parcel p) {
		mBroadcastType = BroadcastType.fromValue(p.readInt());
		// readIntArray needs this array's length to match the stored length, so the size must come
		// from the count written first.
		mChangedServiceIdList = new int[p.readInt()];
		p.readIntArray(mChangedServiceIdList);
		// Only 1 reads as true. The writer only ever emits 1 or 0.
		mAfterScan = p.readInt() == 1 ? true : false;
	}
}
