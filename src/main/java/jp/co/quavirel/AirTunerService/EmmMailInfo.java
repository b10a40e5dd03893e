/*
 * Holds one EMM mail record as a plain mutable value: an object id string, a reading byte, a
 * receive time int, a group id byte, a message id byte and the message text. Each field has its
 * own accessor, and there is no validation or link between fields.
 */
package jp.co.quavirel.AirTunerService;

public class EmmMailInfo {
    /**
     * Until a setter runs, the two strings stay null and the numeric fields stay 0, so readers
     * should treat null and 0 as not yet filled in.
     */
    private String ojbect_id_ = null;
    private byte reading_ = 0;
    private int receive_time_ = 0;
    private byte ca_broadcast_Group_id_ = 0;
    private byte message_id_ = 0;
    private String message_ = null;

    public EmmMailInfo() {
    }

    public void setObjectId(String ojbect_id) {
        ojbect_id_ = ojbect_id;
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

    public void setReceivetime(int receive_time) {
        receive_time_ = receive_time;
    }

    public int getReceivetime() {
        return receive_time_;
    }

    public void setCaBroadcasterGroupId(byte ca_broadcast_Group_id) {
        ca_broadcast_Group_id_ = ca_broadcast_Group_id;
    }

    public byte getCaBroadcasterGroupId() {
        return ca_broadcast_Group_id_;
    }

    public void setMessageId(byte message_id) {
        message_id_ = message_id;
    }

    public byte getMessageId() {
        return message_id_;
    }

    public void setMessage(String message) {
        message_ = message;
    }

    public String getMessage() {
        return message_;
    }
}
