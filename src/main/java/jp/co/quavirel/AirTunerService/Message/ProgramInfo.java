/*
 * Carries one program's metadata across a Binder boundary as a Parcelable. It holds the title,
 * three genres, scheduled start and end, short and long descriptions, rating, video and audio
 * component types, and caption, CA and copy information, plus an event id and the next event's id.
 * The large constructor sets almost every field, and the getters expose them; only the two event
 * ids have setters. writeToParcel flattens all seventeen fields in declaration order, and the
 * Parcel constructor reads them back in that same order, which CREATOR relies on.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgramInfo	implements Parcelable	{
	/**
	 * タイトル取得処理
	 * 
	 * @return 録画予約番組名
	 */
	public String
	GetTitle() {
		return mTitle;
	}
	
	/**
	 * ジャンル取得処理
	 * 
	 * @return 番組ジャンル
	 */
	public int
	GetGenre1() {
		return mGenre1;
	}
	

	/**
	 * ジャンル取得処理
	 * 
	 * @return 番組ジャンル
	 */
	public int
	GetGenre2() {
		return mGenre2;
	}
	
	/**
	 * ジャンル取得処理
	 * 
	 * @return 番組ジャンル
	 */
	public int
	GetGenre3() {
		return mGenre3;
	}
	
	/**
	 * 開始予定時間取得処理
	 * 
	 * @return 開始予定時間
	 */
	public int
	GetScheduledStartTime() {
		return mScheduledStartTime;
	}
	
	/**
	 * 終了予定時間取得処理
	 * 
	 * @return 終了予定時間
	 */
	public int
	GetScheduledEndTime() {
		return mScheduledEndTime;
	}
	
	/**
	 * 予約番組説明文取得処理
	 * 
	 * @return 予約番組説明文
	 */
	public String
	GetDescription() {
		return mDescription;
	}
	
	/**
	 * 長文予約番組説明文取得処理
	 * 
	 * @return 長文予約番組説明文
	 */
	public String
	GetLongDescription() {
		return mLongDescription;
	}
	
	/**
	 * レーティング取得処理
	 * 
	 * @return レーティング
	 */
	public int
	GetRating() {
		return mRating;
	}
	
	/**
	 * ビデオコンポーネントタイプ取得処理
	 * 
	 * @return ビデオコンポーネントタイプ
	 */
	public int
	GetVideoComponentType() {
		return mVideoComponentType;
	}
	
	/**
	 * オーディオコンポーネントタイプ取得処理
	 * 
	 * @return オーディオコンポーネントタイプ
	 */
	public int
	GetAudioComponentType() {
		return mAudioComponentType;
	}
	
	/**
	 * キャプション情報取得処理
	 * 
	 * @return キャプション情報
	 */
	public int
	GetCaptionInfo() {
		return mCaptionInfo;
	}
	
	/**
	 * CA情報取得処理
	 * 
	 * @return CA情報
	 */
	public int
	GetCaProgramInfo() {
		return mCaProgramInfo;
	}
	
	/**
	 * CA情報提供指示取得処理
	 * 
	 * @return CA情報提供指示
	 */
	public int
	GetCaProgramInfoAvailable() {
		return mCaProgramInfoAvailable;
	}
	
	/**
	 * コピー許可情報取得処理
	 * 
	 * @return コピー許可情報
	 */
	public int
	GetCopyCount() {
		return mCopyCount;
	}
	
	/**
	 * イベントID取得処理
	 * 
	 * @return イベントID
	 */
	public int
	GetEventId() {
		return mEventId;
	}
	
	/**
	 * イベントID設定処理
	 * 
	 * @param 	イベントID
	 */
	public void
	SetEventId(int id) {
		// The field constructor never assigns mEventId or mNextEventId. Apart from reading a
		// parcel, this setter and SetNextEventId are the only way to give them a non-zero value.
		mEventId = id;
	}
	
	/**
	 * 次イベントID取得処理
	 * 
	 * @return 次イベントID
	 */
	public int
	GetNextEventId() {
		return mNextEventId;
	}
	
	/**
	 * 次イベントID設定処理
	 * 
	 * @param 	イベントID
	 */
	public void
	SetNextEventId(int id) {
		mNextEventId = id;
	}
   
	
	/**
	 * Writes seventeen values, with strings and ints mixed. The Parcel constructor must read them
	 * position for position in this order, or every later field receives shifted data. writeString
	 * accepts null, so a null title or description comes back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString( mTitle );
		dest.writeInt( mGenre1 );
		dest.writeInt( mGenre2 );
		dest.writeInt( mGenre3 );
		dest.writeInt( mScheduledStartTime );
		dest.writeInt( mScheduledEndTime );
		dest.writeString( mDescription );
		dest.writeString( mLongDescription );
		dest.writeInt( mRating );
		dest.writeInt( mVideoComponentType );
		dest.writeInt( mAudioComponentType );
		dest.writeInt( mCaptionInfo );
		dest.writeInt( mCaProgramInfo );
		dest.writeInt( mCaProgramInfoAvailable );
		dest.writeInt( mCopyCount );
		dest.writeInt( mEventId );
		dest.writeInt( mNextEventId );
	}
    
	/**
	 * Takes fifteen values. The event id and next event id are not parameters, so they stay at the
	 * int default 0 until their setters are called; writeToParcel still writes them.
	 */
	public ProgramInfo(
			String title, 
			int genre1, 
			int genre2,  
			int genre3, 
			int scheduledStartTime,
			int scheduledEndTime,
			String description,
			String longDescription,
			int rating,
			int videoComponentType,
			int audioComponentType,
			int captionInfo,
			int caProgramInfo,
			int caProgramInfoAvailable,
			int copyCount
			)	
	{
		mTitle = title; 
		mGenre1 = genre1; 
		mGenre2 = genre2;  
		mGenre3 = genre3; 
		mScheduledStartTime = scheduledStartTime;
		mScheduledEndTime = scheduledEndTime;
		mDescription = description;
		mLongDescription = longDescription;
		mRating = rating;
		mVideoComponentType = videoComponentType;
		mAudioComponentType = audioComponentType;
		mCaptionInfo = captionInfo;
		mCaProgramInfo = caProgramInfo;
		mCaProgramInfoAvailable = caProgramInfoAvailable;
		mCopyCount = copyCount;
	}
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    public static final Creator<ProgramInfo> CREATOR = new Parcelable.Creator<ProgramInfo>() {
        public ProgramInfo createFromParcel(Parcel source)
        {
        	return new ProgramInfo(source);
        }
        public ProgramInfo[] newArray(int size)
        {
        	return new ProgramInfo[size];
        }
    };
    /**
     * Reads in exactly the writeToParcel order, including the two event ids that the field
     * constructor skips. A parcelled copy therefore keeps any ids set through the setters.
     */
    public ProgramInfo(Parcel in)	
    {
    	mTitle 					= in.readString();
    	mGenre1 				= in.readInt();
    	mGenre2 				= in.readInt();
    	mGenre3 				= in.readInt();
    	mScheduledStartTime 	= in.readInt();
    	mScheduledEndTime 		= in.readInt();
    	mDescription 			= in.readString();
    	mLongDescription 		= in.readString();
    	mRating 				= in.readInt();
    	mVideoComponentType 	= in.readInt();
    	mAudioComponentType 	= in.readInt();
    	mCaptionInfo 			= in.readInt();
    	mCaProgramInfo 			= in.readInt();
    	mCaProgramInfoAvailable = in.readInt();
    	mCopyCount				= in.readInt();
    	mEventId				= in.readInt();
    	mNextEventId			= in.readInt();
    } 
    
    /**
     * These fields have no initializers, and the class has no no-argument constructor. Every
     * instance is built either from the fifteen arguments or from a parcel, and the string fields
     * hold whatever was passed, null included.
     */
    private String	mTitle;
    private	int		mGenre1;
    private	int		mGenre2;
    private	int		mGenre3;
    private	int		mScheduledStartTime;
    private	int		mScheduledEndTime;
    private String	mDescription;
    private String	mLongDescription;
    private	int		mRating;
    private	int		mVideoComponentType;
    private	int		mAudioComponentType;
    private	int		mCaptionInfo;
    private	int		mCaProgramInfo;
    private	int		mCaProgramInfoAvailable;
    private	int		mCopyCount;
    private	int		mEventId;
    private	int		mNextEventId;
}
