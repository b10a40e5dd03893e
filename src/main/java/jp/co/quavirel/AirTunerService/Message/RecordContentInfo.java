/*
 * Holds a flat set of string, int and long values that describe one recorded content item, and
 * moves them between Android processes as a Parcelable. Callers fill an instance through the
 * no-argument constructor and the setters. writeToParcel flattens every field into a Parcel in one
 * fixed order, and CREATOR rebuilds an instance through the Parcel constructor, which reads the
 * fields back in that same order. A Parcel stores no field names, so this shared order is the only
 * thing that ties each written value to its field.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain mutable holder: the getters and setters do no checking, so any value can be stored and
 * later written out, including null for the String fields.
 */
public class RecordContentInfo implements Parcelable {

	/**
	 * Every String field defaults to the empty string and every numeric field to zero (see the
	 * no-argument constructor).
	 */
	private String	mRecordContentId;
	private String	mTitle;
	private String	mContentUri;
	private String	mChannelName;
	private int		mChannelNr;
	private String	mChannelTableId;
	private int		mGenre1;
	private int		mGenre2;
	private int		mGenre3;
	/**
	 * The scheduled times and the duration are 32-bit ints in the parcel layout, unlike the two
	 * offsets further down.
	 */
	private int		mScheduledStartTime;
	private int		mScheduledEndTime;
	private int		mDuration;
	private String	mDescription;
	private String	mLongDescription;
	private int		mRating;
	private int		mVideoComponentType;
	private int		mAudioComponentType;
	private int		mCaptionInfo;
	private int		mCaProgramInfo;
	private int		mCaProgramInfoAvailable;
	private int		mCopyCount;
	private String	mDesiredRecordQuality;
	private int		mProtection;
	private String	mLabel;
	private int		mRecordingState;
	private int		mRecordedState;
	private int		mViewingState;
	/**
	 * mResumeOffset and mStartOffset are the only 64-bit fields, and they travel through writeLong
	 * and readLong.
	 */
	private	long	mResumeOffset;
	private long	mStartOffset;
	private String	mRelationTag;
	private String	mRelationSiteUri;
	private String	mThumbnail;

	/**
	 * Sets every String to the empty string and every number to zero. An instance built here and
	 * sent unchanged therefore never puts a null String into the Parcel.
	 */
	public RecordContentInfo(){
		mRecordContentId	= "";
		mTitle				= "";
		mContentUri			= "";
		mChannelName		= "";
		mChannelNr			= 0;
		mChannelTableId		= "";
		mGenre1				= 0;
		mGenre2				= 0;
		mGenre3				= 0;
		mScheduledStartTime	= 0;
		mScheduledEndTime	= 0;
		mDuration			= 0;
		mDescription		= "";
		mLongDescription	= "";
		mRating				= 0;
		mVideoComponentType	= 0;
		mAudioComponentType	= 0;
		mCaptionInfo		= 0;
		mCaProgramInfo		= 0;
		mCaProgramInfoAvailable	= 0;
		mCopyCount			= 0;
		mDesiredRecordQuality	= "";
		mProtection			= 0;
		mLabel				= "";
		mRecordingState		= 0;
		mRecordedState		= 0;
		mViewingState		= 0;
		mResumeOffset		= 0;
		mStartOffset		= 0;
		mRelationTag		= "";
		mRelationSiteUri	= "";
		mThumbnail			= "";
	}

	/**
	 * Used by CREATOR. Reads the fields in exactly the order writeToParcel writes them. Adding,
	 * removing or reordering a read here without the same change in writeToParcel shifts every
	 * later read onto the wrong bytes. A String that was written as null comes back as null, not
	 * as the empty string.
	 */
	public RecordContentInfo(Parcel source) {
		mRecordContentId 		= source.readString();
		mTitle           		= source.readString();
		mContentUri        		= source.readString();
		mChannelName			= source.readString();
		mChannelNr				= source.readInt();
		mChannelTableId			= source.readString();
		mGenre1					= source.readInt();
		mGenre2					= source.readInt();
		mGenre3					= source.readInt();
		// Start time, end time and duration are read as ints, matching their writeInt calls;
		// changing the width of one side alone misaligns everything after it.
		mScheduledStartTime		= source.readInt();
		mScheduledEndTime		= source.readInt();
		mDuration				= source.readInt();
		mDescription			= source.readString();
		mLongDescription		= source.readString();
		mRating					= source.readInt();
		mVideoComponentType		= source.readInt();
		mAudioComponentType		= source.readInt();
		mCaptionInfo			= source.readInt();
		mCaProgramInfo			= source.readInt();
		mCaProgramInfoAvailable	= source.readInt();
		mCopyCount				= source.readInt();
		mDesiredRecordQuality	= source.readString();
		mProtection				= source.readInt();
		mLabel					= source.readString();
		mRecordingState			= source.readInt();
		mRecordedState			= source.readInt();
		mViewingState			= source.readInt();
		// readLong consumes 8 bytes where readInt consumes 4. Reading either offset as an int
		// would leave the following strings reading from the middle of a long.
		mResumeOffset			= source.readLong();
		mStartOffset			= source.readLong();
		mRelationTag			= source.readString();
		mRelationSiteUri		= source.readString();
		mThumbnail             	= source.readString();
	}

	public String	GetRecordContentId() {
		return mRecordContentId;
	}

	/**
	 * Each setter stores the given reference as is. A null passed here is accepted and later goes
	 * into the Parcel as a null string.
	 */
	public void		SetRecordContentId( String in_strRecordContentId ) {
		mRecordContentId	= in_strRecordContentId;
	}

	public String	GetTitle() {
		return mTitle;
	}

	public void		SetTitle( String in_strTitle ) {
		mTitle	= in_strTitle;
	}

	public String	GetContentUri() {
		return mContentUri;
	}

	public void		SetContentUri( String in_strContentUri ) {
		mContentUri	= in_strContentUri;
	}

	public String	GetChannelName() {
		return mChannelName;
	}

	public void		SetChannelName( String in_strChannelName ) {
		mChannelName	= in_strChannelName;
	}

	public int		GetChannelNr() {
		return mChannelNr;
	}

	public void		SetChannelNr( int in_nChannelNr ) {
		mChannelNr	= in_nChannelNr;
	}

	public String	GetChannelTableId() {
		return mChannelTableId;
	}

	public void		SetChannelTableId( String in_strChannelTableId ) {
		mChannelTableId	= in_strChannelTableId;
	}

	public int		GetGenre1() {
		return mGenre1;
	}

	public void		SetGenre1( int in_nGenre1 ) {
		mGenre1	= in_nGenre1;
	}

	public int		GetGenre2() {
		return mGenre2;
	}

	public void		SetGenre2( int in_nGenre2 ) {
		mGenre2	= in_nGenre2;
	}

	public int		GetGenre3() {
		return mGenre3;
	}

	public void		SetGenre3( int in_nGenre3 ) {
		mGenre3	= in_nGenre3;
	}

	public int		GetScheduledStartTime() {
		return mScheduledStartTime;
	}

	public void		SetScheduledStartTime( int in_nScheduledStartTime ) {
		mScheduledStartTime	= in_nScheduledStartTime;
	}

	public int		GetScheduledEndTime() {
		return mScheduledEndTime;
	}

	public void		SetScheduledEndTime( int in_nScheduledEndTime ) {
		mScheduledEndTime	= in_nScheduledEndTime;
	}

	public int		GetDuration() {
		return mDuration;
	}

	public void		SetDuration( int in_nDuration ) {
		mDuration	= in_nDuration;
	}

	public String	GetDescription() {
		return mDescription;
	}

	public void		SetDescription( String in_strDescription ) {
		mDescription	= in_strDescription;
	}

	public String	GetLongDescription() {
		return mLongDescription;
	}

	public void		SetLongDescription( String in_strLongDescription ) {
		mLongDescription	= in_strLongDescription;
	}

	public int		GetRating() {
		return mRating;
	}

	public void		SetRating( int in_nRating ) {
		mRating	= in_nRating;
	}

	public int		GetVideoComponentType() {
		return mVideoComponentType;
	}

	public void		SetVideoComponentType( int in_nVideoComponentType ) {
		mVideoComponentType	= in_nVideoComponentType;
	}

	public int		GetAudioComponentType() {
		return mAudioComponentType;
	}

	public void		SetAudioComponentType( int in_nAudioComponentType ) {
		mAudioComponentType	= in_nAudioComponentType;
	}

	public int		GetCaptionInfo() {
		return mCaptionInfo;
	}

	public void		SetCaptionInfo( int in_nCaptionInfo ) {
		mCaptionInfo	= in_nCaptionInfo;
	}

	public int		GetCaProgramInfo() {
		return mCaProgramInfo;
	}

	public void		SetCaProgramInfo( int in_nCaProgramInfo ) {
		mCaProgramInfo	= in_nCaProgramInfo;
	}

	public int		GetCaProgramInfoAvailable() {
		return mCaProgramInfoAvailable;
	}

	public void		SetCaProgramInfoAvailable( int in_nCaProgramInfoAvailable ) {
		mCaProgramInfoAvailable	= in_nCaProgramInfoAvailable;
	}

	public int		GetCopyCount() {
		return mCopyCount;
	}

	public void		SetCopyCount( int in_nCopyCount ) {
		mCopyCount	= in_nCopyCount;
	}

	public String	GetDesiredRecordQuality() {
		return mDesiredRecordQuality;
	}

	public void		SetDesiredRecordQuality( String in_strDesiredRecordQuality ) {
		mDesiredRecordQuality	= in_strDesiredRecordQuality;
	}

	public int		GetProtection() {
		return mProtection;
	}

	public void		SetProtection( int in_nProtection ) {
		mProtection	= in_nProtection;
	}

	public String	GetLabel() {
		return mLabel;
	}

	public void		SetLabel( String in_strLabel ) {
		mLabel	= in_strLabel;
	}

	public int		GetRecordingState() {
		return mRecordingState;
	}

	public void		SetRecordingState( int in_nRecordingState ) {
		mRecordingState	= in_nRecordingState;
	}

	public int		GetRecordedState() {
		return mRecordedState;
	}

	public void		SetRecordedState( int in_nRecordedState ) {
		mRecordedState	= in_nRecordedState;
	}

	public int		GetViewingState() {
		return mViewingState;
	}

	public void		SetViewingState( int in_nViewingState ) {
		mViewingState	= in_nViewingState;
	}

	public long		GetResumeOffset() {
		return mResumeOffset;
	}

	public void		SetResumeOffset( long in_nResumeOffset ) {
		mResumeOffset	= in_nResumeOffset;
	}

	public long		GetStartOffset() {
		return mStartOffset;
	}

	public void		SetStartOffset( long in_nStartOffset ) {
		mStartOffset	= in_nStartOffset;
	}

	public String	GetRelationTag() {
		return mRelationTag;
	}

	public void		SetRelationTag( String in_strRelationTag ) {
		mRelationTag	= in_strRelationTag;
	}

	public String	GetRelationSiteUri() {
		return mRelationSiteUri;
	}

	public void		SetRelationSiteUri( String in_strRelationSiteUri ) {
		mRelationSiteUri	= in_strRelationSiteUri;
	}

	public String	GetThumbnail() {
		return mThumbnail;
	}

	public void		SetThumbnail( String in_strThumbnail ) {
		mThumbnail	= in_strThumbnail;
	}

	/**
	 * Returns 0 because no field is a file descriptor, so the Parcel carries no special objects.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes all 32 fields in the order the Parcel constructor reads them: strings with
	 * writeString, ints with writeInt, and the two offsets with writeLong. flags is not consulted,
	 * so the output is the same for every write mode.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString( mRecordContentId );
		dest.writeString( mTitle );
		dest.writeString( mContentUri );
		dest.writeString( mChannelName);
		dest.writeInt( mChannelNr );
		dest.writeString( mChannelTableId );
		dest.writeInt( mGenre1 );
		dest.writeInt( mGenre2 );
		dest.writeInt( mGenre3 );
		dest.writeInt( mScheduledStartTime );
		dest.writeInt( mScheduledEndTime );
		dest.writeInt( mDuration );
		dest.writeString( mDescription );
		dest.writeString( mLongDescription );
		dest.writeInt( mRating );
		dest.writeInt( mVideoComponentType );
		dest.writeInt( mAudioComponentType );
		dest.writeInt( mCaptionInfo );
		dest.writeInt( mCaProgramInfo );
		dest.writeInt( mCaProgramInfoAvailable );
		dest.writeInt( mCopyCount );
		dest.writeString( mDesiredRecordQuality );
		dest.writeInt( mProtection );
		dest.writeString( mLabel );
		dest.writeInt( mRecordingState );
		dest.writeInt( mRecordedState );
		dest.writeInt( mViewingState );
		// These two writeLong calls must stay paired with the two readLong calls in the Parcel
		// constructor.
		dest.writeLong( mResumeOffset );
		dest.writeLong( mStartOffset );
		dest.writeString( mRelationTag );
		dest.writeString( mRelationSiteUri );
		dest.writeString( mThumbnail );
	}

	/**
	 * Android locates this public static field by name when it unparcels the type, so it must keep
	 * that name and modifiers. createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<RecordContentInfo> CREATOR = new Parcelable.Creator<RecordContentInfo>() {

		@Override
		public RecordContentInfo createFromParcel(Parcel source) {
			return new RecordContentInfo(source);
		}

		@Override
		public RecordContentInfo[] newArray(int size) {
			// Returns an array of the requested length whose slots are all null; the Parcel
			// machinery fills them itself.
			return new RecordContentInfo[size];
		}
	};

}
