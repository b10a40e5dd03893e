/*
 * Holds one reservation's values and passes them between processes as a Parcelable. These are
 * string ids, an event id, a title, type, protection, start time, duration, repeat-day value,
 * record count, time-migration value, label and three further int settings. The no-argument
 * constructor sets strings to empty and ints to zero, and the setters change fields one at a time
 * without checks. writeToParcel and the Parcel constructor share one field order, and CREATOR
 * relies on that order to rebuild instances.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class ReservationInfo implements Parcelable {

	private String mReservationId;
	private String mChannelId;
	private int mEventId;
	private String mTitle;
	private int mReservationType;
	private int mProtection;
	private int mStartTime;
	private int mDuration;
	private int mRepeatDayOfTheWeek;
	private int mRecordCount;
	private int mTimeMigration;
	private String mLabel;
	/**
	 * mDuplicateWeekDay is declared before mIsChild, but both the Parcel constructor and
	 * writeToParcel handle mIsChild first. It is this parcel order, not the declaration order,
	 * that must stay the same on both sides.
	 */
	private int mDuplicateWeekDay;
	private int mIsChild;
	private int mRecQuality;

	/**
	 * Starts every String as empty and every int as zero, so an instance sent without any setter
	 * calls writes no null strings.
	 */
	public ReservationInfo(){
		mReservationId	= "";
		mChannelId		= "";
		mEventId		= 0;
		mTitle			= "";
		mReservationType	= 0;
		mProtection			= 0;
		mStartTime			= 0;
		mDuration			= 0;
		mRepeatDayOfTheWeek	= 0;
		mRecordCount		= 0;
		mTimeMigration		= 0;
		mLabel				= "";
		mDuplicateWeekDay	= 0;
		mIsChild			= 0;
		mRecQuality			= 0;
	}

	/**
	 * Reads the 15 fields in the order writeToParcel writes them, including mIsChild before
	 * mDuplicateWeekDay. A String that was written as null is read back as null.
	 */
	public ReservationInfo(Parcel source) {
		mReservationId	= source.readString();
		mChannelId		= source.readString();
		mEventId		= source.readInt();
		mTitle			= source.readString();
		mReservationType	= source.readInt();
		mProtection			= source.readInt();
		mStartTime			= source.readInt();
		mDuration			= source.readInt();
		mRepeatDayOfTheWeek	= source.readInt();
		mRecordCount 		= source.readInt();
		mTimeMigration		= source.readInt();
		mLabel				= source.readString();
		// Both of these fields are ints. Swapping the order on only one side would not fail; it
		// would silently exchange the two values.
		mIsChild			= source.readInt();
		mDuplicateWeekDay	= source.readInt();
		mRecQuality			= source.readInt();
	}

	public String	GetReservationId() {
		return mReservationId;
	}

	public void		SetReservationId( String in_strReservationId ) {
		mReservationId	= in_strReservationId;
	}

	public String	GetChannelId() {
		return mChannelId;
	}

	public void		SetChannelId( String in_strChannelId ) {
		mChannelId	= in_strChannelId;
	}

	public int		GetEventId() {
		return mEventId;
	}

	public void		SetEventId( int in_nEventId ) {
		mEventId	= in_nEventId;
	}

	public String	GetTitle() {
		return mTitle;
	}

	public void		SetTitle( String in_strTitle ) {
		mTitle	= in_strTitle;
	}

	public int		GetReservationType() {
		return mReservationType;
	}

	public void		SetReservationType( int in_nReservationType ) {
		mReservationType	= in_nReservationType;
	}

	public int		GetProtection() {
		return mProtection;
	}

	public void		SetProtection( int in_nProtection ) {
		mProtection	= in_nProtection;
	}

	public int		GetStartTime() {
		return mStartTime;
	}

	public void		SetStartTime( int in_nStartTime ) {
		mStartTime	= in_nStartTime;
	}

	public int		GetDuration() {
		return mDuration;
	}

	public void		SetDuration( int in_nDuration ) {
		mDuration	= in_nDuration;
	}

	public int		GetRepeatDayOfTheWeek() {
		return mRepeatDayOfTheWeek;
	}

	public void		SetRepeatDayOfTheWeek( int in_nRepeatDayOfTheWeek ) {
		mRepeatDayOfTheWeek	= in_nRepeatDayOfTheWeek;
	}

	public int		GetRecordCount() {
		return mRecordCount;
	}

	public void		SetRecordCount( int in_nRecordCount ) {
		mRecordCount	= in_nRecordCount;
	}

	public int		GetTimeMigration() {
		return mTimeMigration;
	}

	public void		SetTimeMigration( int in_nTimeMigration ) {
		mTimeMigration	= in_nTimeMigration;
	}

	public String	GetLabel() {
		return mLabel;
	}

	public void		SetLabel( String in_strLabel ) {
		mLabel	= in_strLabel;
	}

	/**
	 * The setters take any int or reference as given; no range or null check is applied before the
	 * value is parcelled.
	 */
	public void		SetDuplicateWeekDay( int in_nDuplicateWeekDay ) {
		mDuplicateWeekDay	= in_nDuplicateWeekDay;
	}

	public int		GetDuplicateWeekDay() {
		return mDuplicateWeekDay;
	}

	public void		SetIsChild( int in_nIsChild ) {
		mIsChild	= in_nIsChild;
	}

	public int		GetIsChild() {
		return mIsChild;
	}

	public void		SetRecQuality( int in_nRecQuality ) {
		mRecQuality	= in_nRecQuality;
	}

	public int		GetRecQuality() {
		return mRecQuality;
	}

	/**
	 * Returns 0 because the object holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 15 values: 4 strings (the two ids, the title and the label) and 11 ints, in the order
	 * the Parcel constructor reads them. flags is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( mReservationId );
		dest.writeString( mChannelId );
		dest.writeInt( mEventId );
		dest.writeString( mTitle );
		dest.writeInt( mReservationType );
		dest.writeInt( mProtection );
		dest.writeInt( mStartTime );
		dest.writeInt( mDuration );
		dest.writeInt( mRepeatDayOfTheWeek );
		dest.writeInt( mRecordCount );
		dest.writeInt( mTimeMigration );
		dest.writeString( mLabel );
		// mIsChild is written here, before mDuplicateWeekDay, which keeps this code in step with
		// the read order in the Parcel constructor.
		dest.writeInt( mIsChild );
		dest.writeInt( mDuplicateWeekDay );
		dest.writeInt( mRecQuality );
	}

	/**
	 * Android finds this public static field by name when it unparcels ReservationInfo.
	 * createFromParcel delegates to the Parcel constructor, and newArray returns an array of the
	 * requested length whose slots are null.
	 */
	public static final Parcelable.Creator<ReservationInfo> CREATOR = new Parcelable.Creator<ReservationInfo>() {

		@Override
		public ReservationInfo createFromParcel(Parcel source) {
			return new ReservationInfo(source);
		}

		@Override
		public ReservationInfo[] newArray(int size) {
			return new ReservationInfo[size];
		}
	};
}
