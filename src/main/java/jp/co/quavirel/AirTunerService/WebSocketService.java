/*
 * Stores one broadcast service's attributes: identifiers, network and channel numbers, name,
 * visibility, preview values, channel table ID and a remote-prohibit value. WebSocketProgram and
 * WebSocketReservation hold it by reference through their setServiceInfo methods. Every member is
 * a plain field with a setter and getter, with no validation or derived values.
 */
package jp.co.quavirel.AirTunerService;

/**
 * Manage service infomation.
 */
public class WebSocketService {
    /**
     * ObjectId is an int here, while the program and reservation classes use a long.
     */
    public void setObjectId(int objectId) {
        this.ObjectId_ = objectId;
    }
    public int getObjectId() {
        return this.ObjectId_;
    }
    public void setVisible(boolean visible) {
        this.Visible_ = visible;
    }
    public boolean getVisible() {
        return this.Visible_;
    }
    /**
     * Previewing is an int here, unlike the boolean previewing flag in WebSocketProgram.
     */
    public void setPreviewing(int previewing) {
        this.Previewing_ = previewing;
    }
    public int getPreviewing() {
        return this.Previewing_;
    }
    public void setBroadcastType(int broadcastType) {
        this.BroadcastType_ = broadcastType;
    }
    public int getBroadcastType() {
        return this.BroadcastType_;
    }
    public void setServiceId(int serviceId) {
        this.ServiceId_ = serviceId;
    }
    public int getServiceId() {
        return this.ServiceId_;
    }
    public void setOriginalNetworkId(int originalNetworkId) {
        this.OriginalNetworkId_ = originalNetworkId;
    }
    public int getOriginalNetworkId() {
        return this.OriginalNetworkId_;
    }
    public void setDigitalNumber(int digitalNumber) {
        this.DigitalNumber_ = digitalNumber;
    }
    public int getDigitalNumber() {
        return this.DigitalNumber_;
    }
    public void setBranchNumber(int branchNumber) {
        this.BranchNumber_ = branchNumber;
    }
    public int getBranchNumber() {
        return this.BranchNumber_;
    }
    public void setServiceName(String serviceName) {
        this.ServiceName_ = serviceName;
    }
    public String getServiceName() {
        return this.ServiceName_;
    }
    private int ObjectId_;
    private boolean Visible_;
    private int Previewing_;
    private int BroadcastType_;
    private int ServiceId_;
    private int OriginalNetworkId_;
    private int DigitalNumber_;
    private int BranchNumber_;
    private String ServiceName_;
    public void setPreviewPoint(int previewPoint) {
        this.PreviewPoint_ = previewPoint;
    }
    public int getPreviewPoint() {
        return this.PreviewPoint_;
    }
    private int PreviewPoint_;
    /**
     * Each of the three classes keeps its own channel table ID field, and nothing here keeps them
     * in sync.
     */
    public void setChannelTableID(String channelTableID) {
        this.ChannelTableID_ = channelTableID;
    }
    public String getChannelTableID() {
        return this.ChannelTableID_;
    }
    private String ChannelTableID_;
    public void setRemoteProhibit(int remoteprohibit){
    	this.RemoteProhibit_ = remoteprohibit;
    }
    public int getRemoteProhibit(){
    	return this.RemoteProhibit_;
    }
    /**
     * Explicitly starts at 0; the other numeric fields also start at Java's default of 0, and the
     * Strings start as null.
     */
    private int RemoteProhibit_ = 0;
}
