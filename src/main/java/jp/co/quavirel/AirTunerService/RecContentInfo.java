package jp.co.quavirel.AirTunerService;

/**
 * Metadata for one recorded item. Object fields start null and numeric fields start at zero,
 * except StorageNumber_ (1) and ViewingState_ (VS_UNPLAYED).
 */
public class RecContentInfo {
	public enum ViewingStateT {
		VS_UNPLAYED(0), /* 未再生 */
		VS_PLAYING(1), /* 再生中 */
		VS_PLAYED(2); /* 再生済 */

		private int mValue;

		private ViewingStateT(int var) {
			mValue = var;
		}

		public int toValue() {
			return mValue;
		}

		/**
		 * Maps a raw int back to a state. An unknown value such as 5 or -1 yields VS_UNPLAYED,
		 * never null or an exception. The loop does not stop at a match, but the values are
		 * distinct, so at most one constant matches.
		 */
		public static ViewingStateT fromValue(int var) {
			ViewingStateT state = VS_UNPLAYED;
			for (ViewingStateT tmp : values()) {
				if (tmp.toValue() == var) {
					state = tmp;
				}
			}
			return state;
		}
	}

	private String Id_;
	private String Title_;
	private String ContentUri_;
	private BroadcastTypeT BroadcastType_;
	private int ServiceId_;
	private String ChannelName_;
	private int ChannelNr_;
	private String ChannelTableID_;
	private String ChannelId_;
	private int GenreCount_;
	private int Genre1_;
	private int Genre2_;
	private int Genre3_;
	/**
	 * Times are whole seconds in an int, while the offsets and sizes below are long.
	 */
	private int ScheduledStartTime_;
	private int ScheduledEndTime_;
	private int Duration_;
	private String Description_;
	private String LongDescription_;
	private int Rating_;
	private int VideoComponentType_;
	private int AudioComponentType_;
	private int CaptionInfo_;
	private int CaProgramInfo_;
	private int CaProgramInfoAvailable_;
	private int CopyCount_;
	private String DesiredRecordQuality_;
	private int Protection_;
	private String Label_;
	private int RecordingState_;
	private int RecordedState_;
	private long ResumeOffset_;
	private long StartOffset_;
	private String RelationTag_;
	private String RelationSiteUri_;
	private String Thumbnail_;
	private int StorageNumber_;
	private ViewingStateT ViewingState_;
	private int CreationTime_;
	private long RecordedSize_;
	private long RecordedTotalSize_;
	private DtcpResInfo DtcpResInfos_[];

	/**
	 * Fields not set here keep Java defaults: strings, BroadcastType_ and DtcpResInfos_ are null,
	 * and the other numbers are 0.
	 */
	public RecContentInfo() {
		ServiceId_ = 0;
		GenreCount_ = 0;
		Genre1_ = 0;
		Genre2_ = 0;
		Genre3_ = 0;
		ScheduledStartTime_ = 0;
		ScheduledEndTime_ = 0;
		Rating_ = 0;
		VideoComponentType_ = 0;
		AudioComponentType_ = 0;
		CaptionInfo_ = 0;
		CaProgramInfo_ = 0;
		CaProgramInfoAvailable_ = 0;
		CopyCount_ = 0;
		// Storage numbering defaults to 1, not 0, so an item whose storage was never set reads as
		// storage 1.
		StorageNumber_ = 1;
		// A new item reads as unplayed. getViewingState returns null only after
		// setViewingState(null).
		ViewingState_ = ViewingStateT.VS_UNPLAYED;
		CreationTime_ = 0;
		RecordedSize_ = 0;
		RecordedTotalSize_ = 0;

	}

	/**
	 * 番組識別IDを設定
	 * 
	 * @param id
	 *            Id_
	 */
	public void setId(String id) {
		this.Id_ = id;
	}

	/**
	 * 番組識別IDを取得
	 * 
	 * @return Id_
	 */
	public String getId() {
		return Id_;
	}

	/**
	 * 番組名を設定
	 * 
	 * @param title
	 *            Title_
	 */
	public void setTitle(String title) {
		this.Title_ = title;
	}

	/**
	 * 番組名を取得
	 * 
	 * @return Title_
	 */
	public String getTitle() {
		return Title_;
	}

	/**
	 * コンテンツURIを設定
	 * 
	 * @param Uri
	 *            ContentUri_
	 */
	public void setContentUri(String Uri) {
		this.ContentUri_ = Uri;
	}

	/**
	 * コンテンツURIを取得
	 * 
	 * @return ContentUri_
	 */
	public String getContentUri() {
		return ContentUri_;
	}

	/**
	 * 放送種別を設定
	 * 
	 * @param type
	 *            BroadcastType_
	 */
	public void setBroadcastType(BroadcastTypeT type) {
		this.BroadcastType_ = type;
	}

	/**
	 * 放送種別を取得
	 * 
	 * @return BroadcastType_
	 */
	public BroadcastTypeT getBroadcastType() {
		return BroadcastType_;
	}

	/**
	 * サービスIDを設定
	 * 
	 * @param id
	 *            ServiceId_
	 */
	public void setServiceId(int id) {
		this.ServiceId_ = id;
	}

	/**
	 * サービスIDを取得
	 * 
	 * @return ServiceId_
	 */
	public int getServiceId() {
		return ServiceId_;
	}

	/**
	 * チャンネル名を設定
	 * 
	 * @param name
	 *            ChannelName_
	 */
	public void setChannelName(String name) {
		this.ChannelName_ = name;
	}

	/**
	 * チャンネル名を取得
	 * 
	 * @return ChannelName_
	 */
	public String getChannelName() {
		return ChannelName_;
	}

	/**
	 * リモコン番号を設定
	 * 
	 * @param number
	 *            ChannelNr_
	 */
	public void setChannelNr(int number) {
		this.ChannelNr_ = number;
	}

	/**
	 * リモコン番号を取得
	 * 
	 * @return ChannelNr_
	 */
	public int getChannelNr() {
		return ChannelNr_;
	}

	/**
	 * Teeterで利用する録画チャンネル固有IDを設定
	 * 
	 * @param channel
	 *            ChannelTableID_
	 */
	public void setChannelTableID(String channel) {
		this.ChannelTableID_ = channel;
	}

	/**
	 * Teeterで利用する録画チャンネル固有IDを取得
	 * 
	 * @return ChannelTableID_
	 */
	public String getChannelTableID() {
		return ChannelTableID_;
	}

	/**
	 * UPnPで利用する録画チャンネル固有IDを設定
	 * 
	 * @param id
	 *            ChannelId_
	 */
	public void setChannelId(String id) {
		this.ChannelId_ = id;
	}

	/**
	 * UPnPで利用する録画チャンネル固有IDを取得
	 * 
	 * @return ChannelId_
	 */
	public String getChannelId() {
		return ChannelId_;
	}

	/**
	 * ジャンル数を設定
	 * 
	 * @param genre
	 *            GenreCount_
	 */
	public void setGenreCount(int genre) {
		this.GenreCount_ = genre;
	}

	/**
	 * ジャンル数を取得
	 * 
	 * @return GenreCount_
	 */
	public int getGenreCount() {
		return GenreCount_;
	}

	/**
	 * ジャンルID1を設定
	 * 
	 * @param genre
	 *            Genre1_
	 */
	public void setGenre1(int genre) {
		this.Genre1_ = genre;
	}

	/**
	 * ジャンルID1を取得
	 * 
	 * @return Genre1_
	 */
	public int getGenre1() {
		return Genre1_;
	}

	/**
	 * ジャンルID2を設定
	 * 
	 * @param genre
	 *            Genre2_
	 */
	public void setGenre2(int genre) {
		this.Genre2_ = genre;
	}

	/**
	 * ジャンルID2を取得
	 * 
	 * @return Genre2_
	 */
	public int getGenre2() {
		return Genre2_;
	}

	/**
	 * ジャンルID3を設定
	 * 
	 * @param genre
	 *            Genre3_
	 */
	public void setGenre3(int genre) {
		this.Genre3_ = genre;
	}

	/**
	 * ジャンルID3を取得
	 * 
	 * @return Genre3_
	 */
	public int getGenre3() {
		return Genre3_;
	}

	/**
	 * 開始時間[s]を設定
	 * 
	 * @param time
	 *            ScheduledStartTime_
	 */
	public void setScheduledStartTime(int time) {
		this.ScheduledStartTime_ = time;
	}

	/**
	 * 開始時間[s]を取得
	 * 
	 * @return ScheduledStartTime_
	 */
	public int getScheduledStartTime() {
		return ScheduledStartTime_;
	}

	/**
	 * 終了時間[s]を設定
	 * 
	 * @param time
	 *            ScheduledEndTime_
	 */
	public void setScheduledEndTime(int time) {
		this.ScheduledEndTime_ = time;
	}

	/**
	 * 終了時間[s]を取得
	 * 
	 * @return ScheduledEndTime_
	 */
	public int getScheduledEndTime() {
		return ScheduledEndTime_;
	}

	/**
	 * 継続時間[s]を設定
	 * 
	 * @param time
	 *            Duration_
	 */
	public void setDuration(int time) {
		this.Duration_ = time;
	}

	/**
	 * 継続時間[s]を取得
	 * 
	 * @return Duration_
	 */
	public int getDuration() {
		return Duration_;
	}

	/**
	 * 番組詳細を設定
	 * 
	 * @param des
	 *            Description_
	 */
	public void setDescription(String des) {
		this.Description_ = des;
	}

	/**
	 * 番組詳細を取得
	 * 
	 * @return Description_
	 */
	public String getDescription() {
		return Description_;
	}

	/**
	 * 番組詳細を設定
	 * 
	 * @param des
	 *            LongDescription_
	 */
	public void setLongDescription(String des) {
		this.LongDescription_ = des;
	}

	/**
	 * 番組詳細を取得
	 * 
	 * @return LongDescription_
	 */
	public String getLongDescription() {
		return LongDescription_;
	}

	/**
	 * 番組詳細に文字列を追加
	 * 
	 * @param str
	 *            最後に結合したい文字列
	 */
	public void addLongDescription(String str) {
		// When nothing is stored yet, str is taken as-is, so a first call with "abc" gives "abc",
		// not "nullabc".
		if (LongDescription_ == null) {
			LongDescription_ = str;
		} else {
			// String concatenation turns a null str into the text "null", so "abc" plus null gives
			// "abcnull".
			LongDescription_ += str;
		}
	}

	/**
	 * レーティングを設定
	 * 
	 * @param rate
	 *            Rating_
	 */
	public void setRating(int rate) {
		this.Rating_ = rate;
	}

	/**
	 * レーティングを取得
	 * 
	 * @return Rating_
	 */
	public int getRating() {
		return Rating_;
	}

	/**
	 * 映像コンポーネントタイプを設定
	 * 
	 * @param type
	 *            VideoComponentType_
	 */
	public void setVideoComponentType(int type) {
		this.VideoComponentType_ = type;
	}

	/**
	 * 映像コンポーネントタイプを取得
	 * 
	 * @return VideoComponentType_
	 */
	public int getVideoComponentType() {
		return VideoComponentType_;
	}

	/**
	 * 音声コンポーネントタイプを設定
	 * 
	 * @param type
	 *            AudioComponentType_
	 */
	public void setAudioComponentType(int type) {
		this.AudioComponentType_ = type;
	}

	/**
	 * 音声コンポーネントタイプを取得
	 * 
	 * @return AudioComponentType_
	 */
	public int getAudioComponentType() {
		return AudioComponentType_;
	}

	/**
	 * 字幕情報を設定
	 * 
	 * @param info
	 *            CaptionInfo_
	 */
	public void setCaptionInfo(int info) {
		this.CaptionInfo_ = info;
	}

	/**
	 * 字幕情報を取得
	 * 
	 * @return CaptionInfo_
	 */
	public int getCaptionInfo() {
		return CaptionInfo_;
	}

	/**
	 * CA番組情報を設定
	 * 
	 * @param info
	 *            CaProgramInfo_
	 */
	public void setCaProgramInfo(int info) {
		this.CaProgramInfo_ = info;
	}

	/**
	 * CA番組情報を取得
	 * 
	 * @return CaProgramInfo_
	 */
	public int getCaProgramInfo() {
		return CaProgramInfo_;
	}

	/**
	 * CA番組情報の有効フラグを設定
	 * 
	 * @param info
	 *            CaProgramInfoAvailable_
	 */
	public void setCaProgramInfoAvailable(int info) {
		this.CaProgramInfoAvailable_ = info;
	}

	/**
	 * CA番組情報の有効フラグを取得
	 * 
	 * @return CaProgramInfoAvailable_
	 */
	public int getCaProgramInfoAvailable() {
		return CaProgramInfoAvailable_;
	}

	/**
	 * コピー回数
	 * 
	 * @param count
	 *            CopyCount_
	 */
	public void setCopyCount(int count) {
		this.CopyCount_ = count;
	}

	/**
	 * コピー回数
	 * 
	 * @return CopyCount_
	 */
	public int getCopyCount() {
		return CopyCount_;
	}

	/**
	 * 予約した番組の画質を設定
	 * 
	 * @param state
	 *            DesiredRecordQualityを設定
	 */
	public void setDesiredRecordQuality(String state) {
		this.DesiredRecordQuality_ = state;
	}

	/**
	 * 予約した番組の画質を取得
	 * 
	 * @return DesiredRecordQuality_
	 */
	public String getDesiredRecordQuality() {
		return DesiredRecordQuality_;
	}

	/**
	 * 利用禁止を設定
	 * 
	 * @param protection
	 *            Protection_
	 */
	public void setProtection(int protection) {
		this.Protection_ = protection;
	}

	/**
	 * 利用禁止を取得
	 * 
	 * @return Protection_
	 */
	public int getProtection() {
		return Protection_;
	}

	/**
	 * ラベルを設定
	 * 
	 * @param label
	 *            Label_
	 */
	public void setLabel(String label) {
		this.Label_ = label;
	}

	/**
	 * ラベルを取得
	 * 
	 * @return Label_
	 */
	public String getLabel() {
		return Label_;
	}

	/**
	 * 録画中ステータス
	 * 
	 * @param state
	 *            RecordingState_
	 */
	public void setRecordingState(int state) {
		this.RecordingState_ = state;
	}

	/**
	 * 録画中ステータス
	 * 
	 * @return RecordingState_
	 */
	public int getRecordingState() {
		return RecordingState_;
	}

	/**
	 * 録画済ステータス
	 * 
	 * @param state
	 *            RecordedState_
	 */
	public void setRecordedState(int state) {
		this.RecordedState_ = state;
	}

	/**
	 * 録画済ステータス
	 * 
	 * @return RecordedState_
	 */
	public int getRecordedState() {
		return RecordedState_;
	}

	/**
	 * 途中再生可能なオフセット
	 * 
	 * @param offset
	 *            ResumeOffset_
	 */
	public void setResumeOffset(long offset) {
		this.ResumeOffset_ = offset;
	}

	/**
	 * 途中再生可能なオフセット
	 * 
	 * @return ResumeOffset_
	 */
	public long getResumeOffset() {
		return ResumeOffset_;
	}

	/**
	 * 録画開始からのオフセット
	 * 
	 * @param offset
	 *            StartOffset_
	 */
	public void setStartOffset(long offset) {
		this.StartOffset_ = offset;
	}

	/**
	 * 録画開始からのオフセット
	 * 
	 * @return StartOffset_
	 */
	public long getStartOffset() {
		return StartOffset_;
	}

	/**
	 * 関連タグを設定
	 * 
	 * @param relation
	 *            RelationTag_
	 */
	public void setRelationTag(String relation) {
		this.RelationTag_ = relation;
	}

	/**
	 * 関連タグを取得
	 * 
	 * @return RelationTag_
	 */
	public String getRelationTag() {
		return RelationTag_;
	}

	/**
	 * 関連サイトURIを設定
	 * 
	 * @param tag
	 *            RelationSiteUri_
	 */
	public void setRelationSiteUri(String tag) {
		this.RelationSiteUri_ = tag;
	}

	/**
	 * 関連サイトURIを取得
	 * 
	 * @return RelationSiteUri_
	 */
	public String getRelationSiteUri() {
		return RelationSiteUri_;
	}

	/**
	 * サムネイルを設定
	 * 
	 * @param tag
	 *            Thumbnail_
	 */
	public void setThumbnail(String tag) {
		this.Thumbnail_ = tag;
	}

	/**
	 * サムネイルを取得
	 * 
	 * @return Thumbnail_
	 */
	public String getThumbnail() {
		return Thumbnail_;
	}

	/**
	 * 録画先ストレージ番号
	 * 
	 * @param number
	 *            録画先ストレージ番号
	 */
	public void setStorageNumber(int number) {
		this.StorageNumber_ = number;
	}

	/**
	 * 録画先ストレージ番号
	 * 
	 * @return 録画先ストレージ番号
	 */
	public int getStorageNumber() {
		return StorageNumber_;
	}

	/**
	 * 再生中ステータス
	 * 
	 * @param state
	 *            ViewingState_
	 */
	public void setViewingState(ViewingStateT state) {
		this.ViewingState_ = state;
	}

	/**
	 * 再生中ステータス
	 * 
	 * @return ViewingState_
	 */
	public ViewingStateT getViewingState() {
		return ViewingState_;
	}

	/**
	 * 録画開始時間[s]
	 * 
	 * @param time
	 *            CreationTime_
	 */
	public void setCreationTime(int time) {
		this.CreationTime_ = time;
	}

	/**
	 * 録画開始時間[s]
	 * 
	 * @return CreationTime_
	 */
	public int getCreationTime() {
		return CreationTime_;
	}

	/**
	 * 録画済のサイズ[byte]
	 * 
	 * @param size
	 *            RecordedSize_
	 */
	public void setRecordedSize(long size) {
		this.RecordedSize_ = size;
	}

	/**
	 * 録画済サイズ[byte]
	 * 
	 * @return RecordedSize_
	 */
	public long getRecordedSize() {
		return RecordedSize_;
	}

	/**
	 * 録画全ストリームサイズ[byte]
	 * 
	 * @param size
	 *            RecordedTotalSize_
	 */
	public void setRecordedTotalSize(long size) {
		this.RecordedTotalSize_ = size;
	}

	/**
	 * 録画全ストリームサイズ[byte]
	 * 
	 * @return RecordedTotalSize_
	 */
	public long getRecordedTotalSize() {
		return RecordedTotalSize_;
	}

	/**
	 * DTCPのリソース情報を設定
	 * 
	 * @param infos
	 *            DtcpResInfos_
	 */
	public void setDtcpResInfos(DtcpResInfo infos[]) {
		this.DtcpResInfos_ = infos;
	}

	/**
	 * DTCPのリソース情報を取得
	 * 
	 * @return DtcpResInfos_
	 */
	public DtcpResInfo[] getDtcpResInfos() {
		return DtcpResInfos_;
	}
}
