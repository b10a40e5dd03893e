/*
 * Holds one receiver message record: object ID, read flag, receive time, message kind and body
 * text, all plain fields with setters and getters.
 */
package jp.co.quavirel.AirTunerService;

public class ReceiverMessageInfo {

	public enum MessageType {
		ICOMMAND, /* iコマンド */
		DOWNLOAD, /* DLダイアログ */
		UNKNOWN  /* 不明 */
	}

	private String ojbect_id_ = null; /* ObjectID */

	private byte reading_ = 0; /* 未読／既読 */

	private int receive_time_ = 0; /* 受信日時 */

	/**
	 * Defaults to UNKNOWN rather than null, so getReceiverMessageType returns a value even before
	 * any set call; setReceiverMessageType can still store null.
	 */
	private MessageType receiver_message_type_ = MessageType.UNKNOWN; /* メッセージ種別 */

	private String message_ = null; /* 本文 */


	public void setObjectId(String objectId) {
		ojbect_id_ = objectId;
	}

	public String getObjectId() {
		return ojbect_id_;
	}

	public void setReading(byte reading) {
		reading_ = reading;
	}

	public byte getReading() {
		return reading_;
	}

	public void setReceivetime(int time) {
		receive_time_ = time;
	}

	public int getReceivetime() {
		return receive_time_;
	}

	public void setReceiverMessageType(MessageType type) {
		receiver_message_type_ = type;
	}

	public MessageType getReceiverMessageType() {
		return receiver_message_type_;
	}

	public void setMessage(String message) {
		message_ = message;
	}

	public String getMessage() {
		return message_;
	}

}
