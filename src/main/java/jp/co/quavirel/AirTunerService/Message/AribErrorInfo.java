/*
 * Carries a pair of enum values, a descriptor and an occurrence state, across process boundaries
 * as an Android Parcelable. The sender fills both fields through the setters, and writeToParcel
 * flattens them into two ints. The receiving side goes through CREATOR to the Parcel constructor,
 * which reads the ints back in the same order and maps them to constants with fromValue.
 */
package jp.co.quavirel.AirTunerService.Message;

import android.os.Parcel;
import android.os.Parcelable;

public class AribErrorInfo implements Parcelable {
	public enum NotifyDescript {
		ARIB_ERROR_E200(0),
		ARIB_ERROR_E201(1),
		ARIB_ERROR_E202(2),
		ARIB_ERROR_E203(3),
		ARIB_ERROR_E204(4),
		ARIB_ERROR_E209(5),
		ARIB_ERROR_E210(6),
		ARIB_ERROR_E301(7),
		ARIB_ERROR_E400(8),
		ARIB_ERROR_E401(9),
		ARIB_ERROR_E402(10),
		BCAS_ERROR_A1FF(11),
		BCAS_ERROR_A102(12),
		BCAS_ERROR_A103(13),
		BCAS_ERROR_8901(14),
		BCAS_ERROR_8902(15),
		BCAS_ERROR_8903(16),
		BCAS_ERROR_A104(17),
		BCAS_ERROR_A105(18),
		BCAS_ERROR_A106(19),
		BCAS_ERROR_A107(20),
		BCAS_ERROR_EC01(21),
		BCAS_ERROR_EC02(22),
		BCAS_ERROR_ECFF(23),
		BCAS_REMOVE(24),
		BCAS_INSERT(25),
		CP_DISCONNECT(26),
		CP_TIMEOUT_DISCONNECT(27),
		CP_ERR_FAILED_SEND_DISCONNECT(28),
		UPNP_SOCKET_ERROR(29),
		UPNP_SOCKET_TIMEOUT_ERROR(30),
		AUTH_TIMEOUT_ERROR(31),
		TUNER_BUSY_ERROR(32),
		TUNER_URL_ERROR(33),
		PLAY_NOERR(34),
		PLAY_ERROR_E202(35),
		PLAY_ERROR_E203(36),
		PLAY_ERROR_NO_CARD(37),
		PLAY_ERROR_NOT_CONTRACT(38),
        PLAY_ERROR_NOT_COPY(39),
        PLAY_ERROR_I_FRAME(40),
        PLAY_ERROR_NO_TS(41),
        PLAY_ERROR_NO_DATA(42),
        TUNER_TIMEOUT_ERROR(43),
        CAS_ERROR_EC21(44),
        CAS_ERROR_EC22(45),
        CAS_ERROR_EC23(46),
        YBB_CERT_ERROR(47),
        PLAYER_FATAL_ERROR(48),
        NOT_REGISTERED(49),
        REMOTE_VIEWING_PROHIBITED(50),
        TUNER_RECORDING(51);
		NotifyDescript(int value) {mValue = value;}
		public int toValue() {return mValue;}
		/**
		 * The scan keeps any match, and ints outside 0 to 51, such as 52 or -1, give
		 * ARIB_ERROR_E200, so a bad value decodes as that constant instead of failing.
		 */
		public static NotifyDescript fromValue(int value) {
			NotifyDescript result_value = ARIB_ERROR_E200;
			for (NotifyDescript type: values()) {
				if (type.toValue() == value) result_value = type;
			}
			return result_value;
		}
		private int mValue;
	}
	public enum OccurredType {
		OCCURRED(0),
		FINISHED(1);
		OccurredType(int value) {mValue = value;}
		public int toValue() {return mValue;}
		/**
		 * Any int other than 0 or 1 gives OCCURRED, so 2 reads as OCCURRED.
		 */
		public static OccurredType fromValue(int value) {
			OccurredType result_value = OCCURRED;
			for (OccurredType type: values()) {
				if (type.toValue() == value) result_value = type;
			}
			return result_value;
		}
		private int mValue;
	}

	private NotifyDescript mNotifyDescript;
	public NotifyDescript GetNotifyDescript(){ return mNotifyDescript;}
	public void SetNotifyDescript(NotifyDescript notifyDescript){ mNotifyDescript = notifyDescript;}


	private OccurredType mOccurredType;
	public OccurredType GetOccurredType(){ return mOccurredType;}
	public void SetOccurredType(OccurredType occurredType){ mOccurredType = occurredType;}


	/**
	 * パラメータをパーセルに格納する
	 * 
	 * @param dest
	 *            格納用パーセル
	 * @param flags
	 *            フラグ（未使用）
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Both fields must be set first; a null field makes toValue throw NullPointerException.
		// The write order must match the reads in the Parcel constructor.
		dest.writeInt(mNotifyDescript.toValue());
		dest.writeInt(mOccurredType.toValue());
	}// end of writeToParcel()

	/**
	 * Leaves both fields null, so both setters must be called before the object is written to a
	 * parcel.
	 */
	public AribErrorInfo() {
	}

	/**
	 * パーセルからエラー情報を読み取る
	 * 
	 * @param in
	 *            格納用パーセル
	 */
	public AribErrorInfo(Parcel in) {

		// Reads in the same order as writeToParcel; swapping these two lines would decode the
		// occurrence int as the descriptor.
		mNotifyDescript = NotifyDescript.fromValue(in.readInt());
		mOccurredType = OccurredType.fromValue(in.readInt());

	}// end of AribErrorInfo()

	/**
	 * 特殊なオブジェクトの説明（未使用）
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android needs this static CREATOR field to rebuild instances from a parcel; newArray only
	 * sizes an array of nulls.
	 */
	public static final Parcelable.Creator<AribErrorInfo> CREATOR = new Parcelable.Creator<AribErrorInfo>() {
		/**
		 * Creator クラス インスタンス生成
		 */
		@Override
		public AribErrorInfo createFromParcel(Parcel in) {
			return new AribErrorInfo(in);
		}

		/**
		 * 配列取得
		 */
		@Override
		public AribErrorInfo[] newArray(int size) {
			return new AribErrorInfo[size];
		}
	};
}
