/*
 * Holds one playback-stream status event: what kind of event it is, whether it occurred or was
 * canceled, a main code and an int code list. Values are stored and returned unchanged, with no
 * validation.
 */
package jp.co.quavirel.AirTunerService;

public class NotifyStreamStatus {

	public enum InfoType_T {
		FIRST_FRAME_DISPLAYED, /* ディスプレイに最初のフレームがレンダリングされた */
		VIDEO_DISPLAY_REGION_CHANGED, /* ディスプレイ解像度変更 */
		AUDIO_CODINGMODE_CHANGED, /* 音声のモード変化 */
		VIDEO_ASPECTRATIO_CHANGED, /* 映像画角 */
		PLAYBACK_QUALITY_CHANGED, /* 再生中のストリーム品質 */
		END_OF_STREAM, /* ストリーム再生終了 */
		FIRST_AUDIO_RENDERED /* 最初の音声データがレンダリングされた */
		;
	}

	public enum Action_T {
		OCCURRED, CANCELED
	}

	/**
	 * Values fall into three prefix groups (audio coding mode, video aspect ratio and playback
	 * quality), which line up by name with three InfoType_T kinds; nothing here checks that a
	 * stored main code matches the stored info type.
	 */
	public enum MainCode_T {
		AUDIO_CODINGMODE_Unknown, /* 記載無し */
		AUDIO_CODINGMODE_C, /* Centerのみ */
		AUDIO_CODINGMODE_LR, /* 2ch */
		AUDIO_CODINGMODE_LRC, /* 3ch */
		AUDIO_CODINGMODE_LRCMs, /* サラウンド。1/0チャンネル */
		AUDIO_CODINGMODE_LRCLsRs, /* サラウンド。3/0チャンネル */
		AUDIO_CODINGMODE_LRCLFELsRs, /* サラウンド。3/0.1チャンネル */
		AUDIO_CODINGMODE_DualMono, /* DualMono */
		AUDIO_CODINGMODE_LRMs, /* 2/1チャンネル */
		AUDIO_CODINGMODE_LRLsRs, /* 2/2チャンネル */
		VIDEO_ASPECTRATIO_4x3, /* 4:3縦長 */
		VIDEO_ASPECTRATIO_16x9, /* 16:9横長 */
		PLAYBACK_QUALITY_GOOD, /* 良好 */
		PLAYBACK_QUALITY_BAD1, /* 制御信号ありのIフレーム破損 */
		PLAYBACK_QUALITY_BAD2, /* 制御信号ありのIフレームが無い */
		PLAYBACK_QUALITY_BAD3, /* 制御信号無しのIフレーム破損 */
		PLAYBACK_QUALITY_BAD4, /* 制御信号無しのIフレームが無い */
	}

	private InfoType_T infoType_;
	private MainCode_T mainCode_;
	private Action_T action_;
	private int[] codeList_;

	public void setInfoType(InfoType_T infoType) {
		this.infoType_ = infoType;
	}

	public InfoType_T getInfoType() {
		return infoType_;
	}

	public void setMainCode(MainCode_T code) {
		this.mainCode_ = code;
	}

	public MainCode_T getMainCode() {
		return mainCode_;
	}

	public void setAction(Action_T action) {
		this.action_ = action;
	}

	public Action_T getAction() {
		return action_;
	}

	public void setCodeList(int[] codeList) {
		// Keeps the caller's array reference rather than a copy.
		this.codeList_ = codeList;
	}

	public int[] getCodeList() {
		return codeList_;
	}
}
