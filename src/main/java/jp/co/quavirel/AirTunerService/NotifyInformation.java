package jp.co.quavirel.AirTunerService;

/**
 * One notification: its type, which condition it reports, and whether that condition started or
 * ended. Every field is null until its setter is called.
 */
public class NotifyInformation {
	public enum isOccurredT {
		OCCURRED, /* 発生 */
		FINISHED /* 終了 */
	}

	/**
	 * Grouped by the source that raises each code, as the block comments mark. Inserting or
	 * reordering constants changes ordinal() and the order of values().
	 */
	public enum NotifyDescriptT {
		/* TRMP用 */
		ARIB_ERROR_E200, /* デコーダーエラー */
		ARIB_ERROR_E201, /* スクランブルエラー */
		ARIB_ERROR_E202, /* キーチェンジエラー */
		ARIB_ERROR_E203, /* カードエラー */
		ARIB_ERROR_E204, /* プレフィルタエラー ※暗号化されていないTSを検出 */
		ARIB_ERROR_E209, /* IPsec接続数上限エラー */
		ARIB_ERROR_E210, /* カードタイムアウトエラー */
		ARIB_ERROR_E301, /* カードトランザクションエラー */
		ARIB_ERROR_E400, /* 起動時エラー */
		ARIB_ERROR_E401, /* メモリ不足 */
		ARIB_ERROR_E402, /* IPsec接続失敗 */
		/* BCAS用 */
		BCAS_ERROR_A1FF, /* BCASカード未挿入 */
		BCAS_ERROR_A102, /* BCASカード未サポート */
		BCAS_ERROR_A103, /* BCASカード不正挿入 */
		BCAS_ERROR_8901, /* BCASカード 奇数用MMI */
		BCAS_ERROR_8902, /* BCASカード マルチテスト用MMI */
		BCAS_ERROR_8903, /* BCASカード 未セットアップ用MMI */
		BCAS_ERROR_A104, /* BCASカード エラーR */
		BCAS_ERROR_A105, /* BCASカード エラーS */
		BCAS_ERROR_A106, /* BCASカード エラーT */
		BCAS_ERROR_A107, /* BCASカード エラーU */
		BCAS_ERROR_EC01, /* B-CASカード挿入直後を示すサービスメッセージ */
		BCAS_ERROR_EC02, /* B-CAS 未契約 */
		BCAS_ERROR_ECFF, /* BCASカード未挿入 */
		/* EMMCAT用 */
		CAS_ERROR_EC21, /* CASサービスメッセージ */
		CAS_ERROR_EC22, /* CASサービスメッセージ */
		CAS_ERROR_EC23, /* CASサービスメッセージ */
		/* ATmp用 */
		BCAS_REMOVE, /* BCASカード抜去通知 */
		BCAS_INSERT, /* BCASカード挿入通知 */
		CP_DISCONNECT, /* 接続中のClientPointから切断通知（Serverからの切断通知） */
		CP_TIMEOUT_DISCONNECT, /* 接続中のClientPointからの無通信により切断通知（サーバーからの切断通知) */
		CP_ERR_FAILED_SEND_DISCONNECT, /* ClientPointへ切断通知を出力する処理に失敗 */
		UPNP_SOCKET_ERROR, /* socket error 発生 */
		UPNP_SOCKET_TIMEOUT_ERROR, /* socket timeout 発生 */
		AUTH_TIMEOUT_ERROR, /* 認証タイムアウトによる切断通知 */
		TUNER_BUSY_ERROR, /* BUSYエラー */
		TUNER_URL_ERROR, /* Tunerの設定に失敗 */
		/**
		 * Unlike the other PLAY_ codes, this one reports that an earlier play error has cleared,
		 * not a new error.
		 */
		PLAY_NOERR, /* エラー情報クリア */
		PLAY_ERROR_E202, /* キーチェンジエラー */
		PLAY_ERROR_E203, /* スマートカードエラー */
		PLAY_ERROR_NO_CARD, /* スマートカード未挿入 */
		PLAY_ERROR_NOT_CONTRACT, /* 再生しようとしたデータが未契約 */
		PLAY_ERROR_NOT_COPY, /* コピー禁止チャンネルのIフレームが検出された */
		PLAY_ERROR_I_FRAME, /* コピー禁止以外の理由でIフレームが検出された */
		PLAY_ERROR_NO_TS, /* ストリーム無し */
		PLAY_ERROR_NO_DATA, /* 一定時間以上ストリームが途切れた */
		YBB_CERT_ERROR, /* YBB証明書取得エラー */
        TUNER_TIMEOUT_ERROR, /* Tunerタイムアウト */
        PLAYER_FATAL_ERROR, /* プレイヤー制御不能エラー */
        NOT_REGISTERED, /* 未登録       */
        REMOTE_VIEWING_PROHIBITED, /* リモート視聴禁止 */
        TUNER_RECORDING,    /* 外部アプリが録画中 */
	}

	/**
	 * Package-private, so code outside this package can call the public getNotifyType but cannot
	 * name this type.
	 */
	enum NotifyTypeT {
		MESSAGE, /* ユーザーに表示するのみ */
		CAUTION, /* ユーザーへの注意喚起 */
		UPDATED, /* バージョンアップ通知 */
		TUNER_ERROR /* TUNER状態通知 */
	}

	private NotifyTypeT notifyType_;
	private NotifyDescriptT notifyDescript_;
	private isOccurredT isOccurred_;

	public void setNotifyType(NotifyTypeT type) {
		this.notifyType_ = type;
	}

	public NotifyTypeT getNotifyType() {
		return notifyType_;
	}

	public void setInfoDescript(NotifyDescriptT descript) {
		this.notifyDescript_ = descript;
	}

	public NotifyDescriptT getInfoDescript() {
		return notifyDescript_;
	}

	public void setIsOccurred(isOccurredT isOccurred) {
		this.isOccurred_ = isOccurred;
	}

	public isOccurredT getIsOccurred() {
		return isOccurred_;
	}
}
