/*
 * Describes one recorded content item as a mutable bean: an object ID, its WebSocketProgram,
 * recording start and length, playback and resume state, reservation and auto-record links,
 * protection, record and error states, quality and last play time. Two static helpers map raw
 * inputs to int codes: toRecordQuality takes a quality string and toRecErrorState takes an error
 * bit field.
 */
package jp.co.quavirel.AirTunerService;

public class WebSocketContentInfo {
    /**
     * Quality strings "0" to "3", matched by toRecordQuality and mapped to 1 to 4.
     */
    public static final String REC_QUALITY_DR_STR      = "0";
    public static final String REC_QUALITY_AVC_HI_RES_STR     = "1";
    public static final String REC_QUALITY_AVC_MID_RES_STR    = "2";
    public static final String REC_QUALITY_AVC_LOW_RES_STR   = "3";

    private long    ObjectId_;
    /**
     * Apart from ObjectId_ and StartDate_, fields have package access, so other classes in this
     * package can read or set them without the accessors.
     */
    WebSocketProgram ProgramInfo_;
    private long    StartDate_;
    int    RecDuration_;
    int    PlaybackState_;
    int    ResumeOffset_;
    int    ReservationId_;
    int    AutoRecordConditionId_;
    boolean DeleteProtected_;
    int    RecordState_;
    int    RecErrorState_;
    int    RecordQuality_;
    int    LastPlayTime_;

    public WebSocketContentInfo() {
    }
    public void setObjectId   (long _objectId) {
        ObjectId_ = _objectId;
    }
    public long getObjectId   () {
        return ObjectId_;
    }
    public void setProgram    (WebSocketProgram _programInfo) {
        ProgramInfo_ = _programInfo;
    }
    public WebSocketProgram getProgram    () {
        return ProgramInfo_;
    }
    public void setRecStartDate      (long _startDate) {
        StartDate_ = _startDate;
    }
    public long getRecStartDate      () {
        return StartDate_;
    }
    public void setRecDuration (int _recDuration) {
        RecDuration_ = _recDuration;
    }
    public int  getRecDuration () {
        return RecDuration_;
    }
    public void setPlaybackState(int _playbackState) {
        PlaybackState_ = _playbackState;
    }
    public int  getPlaybackState() {
        return PlaybackState_;
    }
    public void setResumeOffset(int _resumeOffset) {
        ResumeOffset_ = _resumeOffset;
    }
    public int  getResumeOffset() {
        return ResumeOffset_;
    }
    public void setReservationId(int _reservationId) {
        ReservationId_ = _reservationId;
    }
    public int  getReservationId() {
        return ReservationId_;
    }
    public void setAutoRecordConditionId(int _autoRecordConditionId) {
        AutoRecordConditionId_ = _autoRecordConditionId;
    }
    public int  getAutoRecordConditionId() {
        return AutoRecordConditionId_;
    }
    public void setDeleteProtected    (boolean _deleteProtected) {
        DeleteProtected_ = _deleteProtected;
    }
    public boolean getDeleteProtected    () {
        return DeleteProtected_;
    }
    public void setRecordState(int _recordState) {
        RecordState_ = _recordState;
    }
    public int  getRecordState() {
        return RecordState_;
    }
    public void setRecErrorState(int _recErrorState) {
        RecErrorState_ = _recErrorState;
    }
    public int  getRecErrorState() {
        return RecErrorState_;
    }
    public void setRecordQuality(int _recordQuality) {
        RecordQuality_ = _recordQuality;
    }
    public int  getRecordQuality() {
        return RecordQuality_;
    }
    public void setLastPlayTime(int _lastPlayTime) {
        LastPlayTime_ = _lastPlayTime;
    }
    public int  getLastPlayTime() {
        return LastPlayTime_;
    }


    /**
     * Maps by exact string match: "0" gives 1, "1" gives 2, "2" gives 3, "3" gives 4. Any other
     * string, such as "9", falls back to 1, the same as "0". A null argument throws
     * NullPointerException at the first equals call.
     */
    public static int toRecordQuality(String _recQualityStr) {
        int result = 1;

        if( _recQualityStr.equals(REC_QUALITY_DR_STR) ) {
            result = 1;
        }
        else if( _recQualityStr.equals(REC_QUALITY_AVC_HI_RES_STR) ) {
            result = 2;
        }
        else if( _recQualityStr.equals(REC_QUALITY_AVC_MID_RES_STR) ) {
            result = 3;
        }
        else if( _recQualityStr.equals(REC_QUALITY_AVC_LOW_RES_STR) ) {
            result = 4;
        }

        return result;
    }

    /**
     * Checks run in a fixed order and the first match wins, so priority follows the branch order,
     * not bit value. Zero maps to 1, and exactly 0x400 alone maps to 2; 0x400 combined with any
     * other bit falls through to the bit tests. Example: 0x6 has both 0x2 and 0x4 set and yields
     * 13 because 0x2 is tested first; 0x401 yields 3 from bit 0x1.
     */
    public static int toRecErrorState(int _errInfo){
        // Stays 0 when no branch matches, for example a value set only in bits not tested here,
        // such as 0x800.
        int nMappedErrorStatus = 0;

        if(_errInfo == 0)
        {
            nMappedErrorStatus = 1;
        }
        else if(0x00000400 == _errInfo)
        {
            nMappedErrorStatus = 2;
        }
        else if((_errInfo & 0x00000002) != 0)
        {
            nMappedErrorStatus = 13;
        }
        else if((_errInfo & 0x00000004) != 0)
        {
            nMappedErrorStatus = 12;
        }
        else if((_errInfo & 0x00000001) != 0)
        {
            nMappedErrorStatus = 3;
        }
        else if((_errInfo & 0x00000020) != 0)
        {
            nMappedErrorStatus = 9;
        }
        else if((_errInfo & 0x00000200) != 0)
        {
            nMappedErrorStatus = 29;
        }
        else if((_errInfo & 0x00000100) != 0)
        {
            nMappedErrorStatus = 11;
        }
        else if((_errInfo & 0x00000040) != 0)
        {
            nMappedErrorStatus = 19;
        }
        else if((_errInfo & 0x00000080) != 0)
        {
            nMappedErrorStatus = 10;
        }
        else if((_errInfo & 0x80000000) != 0)
        {
            nMappedErrorStatus = 0;
        }
        else if((_errInfo & 0x00000010) != 0)
        {
            nMappedErrorStatus = 6;
        }
        else if((_errInfo & 0x00000008) != 0)
        {
            nMappedErrorStatus = 14;
        }

        return nMappedErrorStatus;
    }

}
