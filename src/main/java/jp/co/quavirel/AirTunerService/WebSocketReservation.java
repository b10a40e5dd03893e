/*
 * Holds one recording or preview reservation: state, type, target, quality, timing, repeat
 * settings and error state, with references to a WebSocketService and a WebSocketProgram. The
 * instance members are setters and getters with no validation. The static methods convert raw
 * codes to another numbering: an id to a hex string, and integer or string codes to reservation
 * state, record type, record quality and error state. They use no instance state and can be called
 * in any order.
 */
package jp.co.quavirel.AirTunerService;

import jp.quavirel.stationtv.util.LogHelper;

/**
 * Manage recording and preview schedule information.
 */
public class WebSocketReservation {
    /**
     * String codes accepted by toRecordQuality, which maps "0" through "3" to 1 through 4.
     */
    public static final String REC_QUALITY_DR_STR = "0";
    public static final String REC_QUALITY_AVC_HI_RES_STR = "1";
    public static final String REC_QUALITY_AVC_MID_RES_STR = "2";
    public static final String REC_QUALITY_AVC_LOW_RES_STR = "3";

    /**
     * These equal the values toRecordType returns for inputs 2 and 1.
     */
    public static final int RECORD_TYPE_EPG = 2;
    public static final int RECORD_TYPE_MANUAL = 3;

    public void setObjectId(long objectId) {
        this.ObjectId_ = objectId;
    }

    public long getObjectId() {
        return this.ObjectId_;
    }

    public void setReservationState(int reservationState) {
        this.ReservationState_ = reservationState;
    }

    public int getReservationState() {
        return this.ReservationState_;
    }

    public void setRecordType(int recordType) {
        this.RecordType_ = recordType;
    }

    public int getRecordType() {
        return this.RecordType_;
    }

    public void setRecordTargetId(long recordTargetId) {
        this.RecordTargetId_ = recordTargetId;
    }

    public long getRecordTargetId() {
        return this.RecordTargetId_;
    }

    public void setServiceInfo(WebSocketService serviceInfo) {
        this.ServiceInfo_ = serviceInfo;
    }

    public WebSocketService getServiceInfo() {
        return this.ServiceInfo_;
    }

    public void setProgram(WebSocketProgram program) {
        this.ProgramInfo_ = program;
    }

    public WebSocketProgram getProgram() {
        return this.ProgramInfo_;
    }

    public void setRecordQuality(int recordQuality) {
        this.RecordQuality_ = recordQuality;
    }

    public int getRecordQuality() {
        return this.RecordQuality_;
    }

    public void setStartDate(long startDate) {
        this.StartDate_ = startDate;
    }

    public long getStartDate() {
        return this.StartDate_;
    }

    public void setDuration(long duration) {
        this.Duration_ = duration;
    }

    public long getDuration() {
        return this.Duration_;
    }

    public void setDuplication(boolean duplication) {
        this.Duplication_ = duplication;
    }

    public boolean getDuplication() {
        return this.Duplication_;
    }

    public void setDetachable(boolean detachable) {
        this.Detachable_ = detachable;
    }

    public boolean getDetachable() {
        return this.Detachable_;
    }

    public void setRecErrorState(int recErrorState) {
        this.RecErrorState_ = recErrorState;
    }

    public int getRecErrorState() {
        return this.RecErrorState_;
    }

    public void setType(int type) {
        this.Type_ = type;
    }

    public int getType() {
        return this.Type_;
    }

    public void setReserveDayOfWeek(int reserveDayOfWeek) {
        this.ReserveDayOfWeek_ = reserveDayOfWeek;
    }

    public int getReserveDayOfWeek() {
        return this.ReserveDayOfWeek_;
    }

    public void setSearchKey(String searchKey) {
        this.SearchKey_ = searchKey;
    }

    public String getSearchKey() {
        return this.SearchKey_;
    }

    public void setRepeatMaxCount(int repeatMaxCount) {
        this.RepeatMaxCount_ = repeatMaxCount;
    }

    public int getRepeatMaxCount() {
        return this.RepeatMaxCount_;
    }

    public void setRepeatCount(int repeatCount) {
        this.RepeatCount_ = repeatCount;
    }

    public int getRepeatCount() {
        return this.RepeatCount_;
    }

    public void setChannelTableID(String channelTableID) {
        this.ChannelTableID_ = channelTableID;
    }

    public String getChannelTableID() {
        return this.ChannelTableID_;
    }

    public void setTitle(String title) {
        this.Title_ = title;
    }

    public String getTitle() {
        return this.Title_;
    }

    public void setDesiredPriority(int desiredPriority) {
        this.DesiredPriority_ = desiredPriority;
    }

    public int getDesiredPriority() {
        return this.DesiredPriority_;
    }

    private long ObjectId_;
    /**
     * This field and several below are package-private, so other classes in this package can read
     * or write them without the setters.
     */
    int ReservationState_;
    int RecordType_;
    long RecordTargetId_;
    private WebSocketService ServiceInfo_;
    WebSocketProgram ProgramInfo_;
    int RecordQuality_;
    long StartDate_;
    long Duration_;
    boolean Duplication_;
    boolean Detachable_;
    int RecErrorState_;
    int Type_;
    int ReserveDayOfWeek_;
    String SearchKey_;
    int RepeatMaxCount_;
    int RepeatCount_;
    private String ChannelTableID_;
    private String Title_;
    private int DesiredPriority_;

    /**
     * convert long to hex. string
     */
    public static String toReservationId(long resId) {
        // Formats "0x" plus lowercase hex padded to at least eight digits, so 255 gives
        // "0x000000ff". A negative id prints its 64-bit two's-complement form with sixteen digits.
        // Returns "" if formatting or logging throws.
        try {
            String result = String.format("0x%08x", new Object[] {
                Long.valueOf(resId)
            });
            // The log tag is "ControlInterface", not this class's name.
            LogHelper.logInfo("ControlInterface", "toReservationId : " + result);
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps 0 to 1, 1 to 2, both 2 and 3 to 4, and 4 to 5; any other input, including negatives,
     * yields 0.
     */
    public static int toReservationState(int state) {
        switch (state) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
            case 3:
                return 4;
            case 4:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Input 1 maps to RECORD_TYPE_MANUAL, 2 to RECORD_TYPE_EPG, 0 to 1, and anything else falls
     * through to 0.
     */
    public static int toRecordType(int type) {
        switch (type) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 2;
        }
        return 0;
    }

    /**
     * sLevel must be non-null, since equals is called on it. An unrecognized string gets the same
     * result as REC_QUALITY_DR_STR, which is 1.
     */
    public static int toRecordQuality(String sLevel) {
        int iRet = 1;
        if (sLevel.equals(REC_QUALITY_DR_STR))
            iRet = 1;
        else if (sLevel.equals(REC_QUALITY_AVC_HI_RES_STR))
            iRet = 2;
        else if (sLevel.equals(REC_QUALITY_AVC_MID_RES_STR))
            iRet = 3;
        else if (sLevel.equals(REC_QUALITY_AVC_LOW_RES_STR))
            iRet = 4;
        else
            iRet = 1;
        return iRet;
    }

    /**
     * Zero flags give 1. Otherwise the first bit found in the order 4, 2, 8, 16, 1, 32, then the
     * sign bit, decides, so 6 (bits 4 and 2) yields 12, not 13. Exactly 1024 yields 2, but 1024
     * with other bits falls through to the later checks: 1088 (1024 plus 64) yields 19. Flags with
     * none of the tested bits, such as 2048, yield 0.
     */
    public static int toReservationErrorState(int errorStateFlag) {
        int errorState = 0;
        if (errorStateFlag == 0) {
            errorState = 1; /* no error */
        } else if ((errorStateFlag & 4) != 0) {
            errorState = 12;
        } else if ((errorStateFlag & 2) != 0) {
            errorState = 13;
        } else if ((errorStateFlag & 8) != 0) {
            errorState = 14;
        } else if ((errorStateFlag & 16) != 0) {
            errorState = 6;
        } else if ((errorStateFlag & 1) != 0) {
            errorState = 3;
        } else if ((errorStateFlag & 32) != 0) {
            errorState = 9;
        } else if ((errorStateFlag & 0x80000000) != 0) {
            errorState = 0;
        } else if (1024 == errorStateFlag) {
            errorState = 2;
        } else if ((errorStateFlag & 64) != 0) {
            errorState = 19;
        } else if ((errorStateFlag & 128) != 0) {
            errorState = 10;
        } else if ((errorStateFlag & 256) != 0) {
            errorState = 11;
        } else if ((errorStateFlag & 512) != 0) {
            errorState = 29;
        }
        return errorState;
    }
}
