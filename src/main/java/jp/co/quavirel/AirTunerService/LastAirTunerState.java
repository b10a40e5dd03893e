/*
 * Stores the last known tuner state as a mutable snapshot: the current channel info, the recording
 * state with its broadcast type and service id, two storage states and a firmware version. Each
 * setter replaces one field and no method checks consistency, so a recording service id stays as
 * last set even after the recording state changes.
 */
package jp.co.quavirel.AirTunerService;

public class LastAirTunerState {
    /**
     * Before any setter runs, channel info is null, the recording state and both storage states
     * are UNKNOWN, the broadcast type is BROADCAST_TYPE_TR, and the service id and firmware
     * version are 0.
     */
    private ChannelInfo ChannelInfo_ = null;
    private RecodingStateT RecodingState_ = RecodingStateT.RS_UNKNOWN;
    private BroadcastTypeT RecodingBroadcastType_ = BroadcastTypeT.BROADCAST_TYPE_TR;
    private int RecodingServiceId_ = 0;
    private StorageStateT StorageState_ = StorageStateT.SS_UNKNOWN;
    /**
     * The second storage state has its own setter and getter and is never derived from the first.
     */
    private StorageStateT StorageState2_ = StorageStateT.SS_UNKNOWN;
    private long FirmwareVersion_ = 0;

    public enum RecodingStateT {
        RS_UNKNOWN,
        RS_READY,
        RS_RECORDING,
        RS_INVALID,
    }

    public enum StorageStateT {
        SS_UNKNOWN,
        SS_UNCONNECTED,
        SS_UNINITIALIZED,
        SS_READY,
        SS_DETECTING,
    }

    public void setChannelInfo(ChannelInfo ChannelInfo) {
        ChannelInfo_ = ChannelInfo;
    }

    public ChannelInfo getChannelInfo() {
        return ChannelInfo_;
    }

    public void setRecodingState(RecodingStateT RecodingState) {
        RecodingState_ = RecodingState;
    }

    public RecodingStateT getRecodingState() {
        return RecodingState_;
    }

    public void setRecodingBroadcastType(BroadcastTypeT RecodingBroadcastType) {
        RecodingBroadcastType_ = RecodingBroadcastType;
    }

    public BroadcastTypeT getRecodingBroadcastType() {
        return RecodingBroadcastType_;
    }

    public void setRecodingServiceId(int RecodingServiceId) {
        RecodingServiceId_ = RecodingServiceId;
    }

    public int getRecodingServiceId() {
        return RecodingServiceId_;
    }

    public void setStorageState(StorageStateT StorageState) {
        StorageState_ = StorageState;
    }

    public StorageStateT getStorageState() {
        return StorageState_;
    }

    public void setStorageState2(StorageStateT StorageState2) {
        StorageState2_ = StorageState2;
    }

    public StorageStateT getStorageState2() {
        return StorageState2_;
    }

    public void setFirmwareVersion(long FirmwareVersion) {
        FirmwareVersion_ = FirmwareVersion;
    }

    public long getFirmwareVersion() {
        return FirmwareVersion_;
    }

}
