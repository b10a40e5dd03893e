/*
 * Parcelable bundle of the settings for moving one recording: a destination directory, the
 * LocalContentsParams describing the content, the free space required there, and a flag for the
 * copy URL. writeToParcel and the Parcel constructor must keep the same field order. The nested
 * content object travels through writeParcelable and readParcelable.
 */
package jp.co.quavirel.AirTunerService;

import android.os.Parcel;
import android.os.Parcelable;

public class MoveParams implements Parcelable {

	private String contents_save_path_ = "";	//保存先ディレクトリ
	/**
	 * Starts as a new LocalContentsParams with its defaults, so the getter returns non-null unless
	 * a caller sets null or a parcel carried null.
	 */
	LocalContentsParams local_contents_params_ = new LocalContentsParams();
	private long required_free_disk_space_ = 0;	//保存先ディレクトリに必要な空き容量
	private boolean add_client_id_to_copy_url_ = false; //コンテンツコピーの際に_clientが付くようにする
	
	public void setContentsSavePath(String contents_save_path) {
		contents_save_path_ = contents_save_path;
	}
	
	public String getContentsSavePath() {
		return contents_save_path_;
	}
	
	public void setLocalContentsParams(LocalContentsParams local_contents_params) {
		local_contents_params_ = local_contents_params;
	}
	
	public LocalContentsParams getLocalContentsParams() {
		return local_contents_params_;
	}
	
	public void setRequiredFreeDiskSpace(long required_free_disk_space) {
		required_free_disk_space_ = required_free_disk_space;
	}

	public long getRequiredFreeDiskSpace() {
		return required_free_disk_space_;
	}

	public void setAddClientIdToCopyUrl(boolean add_client_id_to_copy_url) {
		add_client_id_to_copy_url_ = add_client_id_to_copy_url;
	}
	
	public boolean getAddClientIdToCopyUrl() {
		return add_client_id_to_copy_url_;
	}

	public MoveParams() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contents_save_path_);
		dest.writeParcelable(local_contents_params_, flags);
		dest.writeLong(required_free_disk_space_);
		// The flag is written as an int, 1 or 0, and the Parcel constructor reads any nonzero
		// value back as true.
		dest.writeInt(add_client_id_to_copy_url_ ? 1 : 0);
	}

	public static final Creator<MoveParams> CREATOR = new Creator<MoveParams>() {
		@Override
		public MoveParams createFromParcel(final Parcel in) {
			return new MoveParams(in);
		}

		@Override
		public MoveParams[] newArray(final int size) {
			return new MoveParams[size];
		}
	};

	public MoveParams(Parcel in) {
		contents_save_path_ = in.readString();
		/* writeParcelable()でLocalContentsParamsオブジェクトをParcelに書いているので
		 * readParcelableでLocalContentsParamに読む必要があります。
		 * readStringで読み出すと、"Unmarshalling unknown type code"エラーが
		 * 発生して、クラッシュします。 */
		try {
			// The class loader of LocalContentsParams lets readParcelable resolve the class name
			// that writeParcelable stored. If reading throws, the stack trace is printed and the
			// field keeps the default instance from its initializer.
			ClassLoader loader = LocalContentsParams.class.getClassLoader();
			local_contents_params_ = in.readParcelable(loader); 
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		required_free_disk_space_ = in.readLong();
		add_client_id_to_copy_url_ = (in.readInt() != 0);
	}
}
